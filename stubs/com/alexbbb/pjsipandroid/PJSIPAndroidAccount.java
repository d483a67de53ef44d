// Stand-in for the pjsip Android wrapper (not served): one SIP account on its own TCP connection.
// Registration answers a 401 challenge with an MD5 digest of the password; a call is an INVITE
// that a 200 confirms and an ACK completes. Only TCP is spoken, and no audio flows.
package com.alexbbb.pjsipandroid;

import android.content.Intent;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PJSIPAndroidAccount {

    private final PJSIPAccountData data;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Socket socket;
    private BufferedReader in;
    private int cseq;
    private int callCount;

    PJSIPAndroidAccount(PJSIPAccountData data) {
        this.data = data;
    }

    void register() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                pjsip_status_code code;
                try {
                    socket = new Socket(data.host, (int) data.port);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String uri = "sip:" + data.host;
                    Map<String, String> reply = request("REGISTER", uri, data.getIdUri(), null);
                    if (status(reply) == 401) {
                        Matcher nonce = Pattern.compile("nonce=\"([^\"]*)\"").matcher(reply.get("www-authenticate"));
                        nonce.find();
                        String response = md5(md5(data.username + ":" + data.realm + ":" + data.password)
                                + ":" + nonce.group(1) + ":" + md5("REGISTER:" + uri));
                        reply = request("REGISTER", uri, data.getIdUri(), "Digest username=\"" + data.username
                                + "\", realm=\"" + data.realm + "\", nonce=\"" + nonce.group(1) + "\", uri=\"" + uri
                                + "\", response=\"" + response + "\"");
                    }
                    code = pjsip_status_code.swigToEnum(status(reply));
                } catch (Exception e) {
                    code = pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE;
                }
                PJSIPAndroid.broadcast(new Intent(PJSIPAndroid.ACTION_REGISTRATION)
                        .putExtra("accountID", data.getIdUri()).putExtra("code", code.name()));
            }
        });
    }

    public PJSIPAndroidCall addOutgoingCall(final String numberToDial) {
        final PJSIPAndroidCall call = new PJSIPAndroidCall(++callCount);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                callState(call, pjsip_inv_state.PJSIP_INV_STATE_CALLING);
                pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
                try {
                    String uri = "sip:" + numberToDial + "@" + data.host;
                    // The call goes from CALLING straight to CONFIRMED or DISCONNECTED. pjsip also
                    // reports intermediate invite states such as CONNECTING.
                    if (status(request("INVITE", uri, uri, null)) == 200) {
                        request("ACK", uri, uri, null);
                        state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callState(call, state);
            }
        });
        return call;
    }

    void close() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        worker.shutdown();
    }

    private void callState(PJSIPAndroidCall call, pjsip_inv_state state) {
        PJSIPAndroid.broadcast(new Intent(PJSIPAndroid.ACTION_CALL_STATE).putExtra("accountID", data.getIdUri())
                .putExtra("callID", call.getId()).putExtra("state", state.name()));
    }

    /** Sends a request and reads its final reply; an ACK gets none. */
    private Map<String, String> request(String method, String uri, String to, String authorization) throws IOException {
        socket.getOutputStream().write((method + " " + uri + " SIP/2.0\r\nFrom: <" + data.getIdUri() + ">\r\nTo: <" + to
                + ">\r\nCSeq: " + (++cseq) + " " + method + "\r\n"
                + (authorization != null ? "Authorization: " + authorization + "\r\n" : "")
                + "Content-Length: 0\r\n\r\n").getBytes("UTF-8"));
        if (method.equals("ACK")) {
            return null;
        }
        Map<String, String> reply = new HashMap<String, String>();
        // The first reply read is taken as the final one, so a provisional 1xx such as 100 Trying
        // would become the status here; pjsip waits past provisional replies for the final
        // response.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            reply.put(reply.isEmpty() ? "" : line.substring(0, colon).trim().toLowerCase(),
                    reply.isEmpty() ? line : line.substring(colon + 1).trim());
        }
        if (reply.isEmpty()) {
            throw new EOFException("SIP connection closed");
        }
        return reply;
    }

    private static int status(Map<String, String> reply) {
        return Integer.parseInt(reply.get("").split(" ")[1]);
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
