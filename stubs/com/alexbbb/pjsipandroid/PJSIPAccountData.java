// Stand-in for the pjsip Android wrapper (not served): the settings of one SIP account.
package com.alexbbb.pjsipandroid;

public class PJSIPAccountData {

    String username;
    String password;
    String host;
    String realm;
    long port = 5060;
    boolean tcpTransport;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public void setTcpTransport(boolean tcpTransport) {
        this.tcpTransport = tcpTransport;
    }

    String getIdUri() {
        return "sip:" + username + "@" + host;
    }
}
