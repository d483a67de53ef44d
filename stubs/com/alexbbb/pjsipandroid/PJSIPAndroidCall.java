// Stand-in for the pjsip Android wrapper (not served): one outgoing call of an account.
package com.alexbbb.pjsipandroid;

public class PJSIPAndroidCall {

    private final int id;

    PJSIPAndroidCall(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
