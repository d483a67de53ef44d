// Stand-in for the pjsip Android wrapper (not served; its SIP stack and audio device are native):
// a small SIP user agent over TCP. Each account registers with digest authentication and places
// calls on its own connection; no audio device is opened. Results reach
// PJSIPAndroidBroadcastReceiver as broadcasts.
package com.alexbbb.pjsipandroid;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PJSIPAndroid {

    static final String ACTION_REGISTRATION = "com.alexbbb.pjsipandroid.REGISTRATION";
    static final String ACTION_CALL_STATE = "com.alexbbb.pjsipandroid.CALL_STATE";

    /** The context that broadcasts go out through, set when a receiver registers. */
    static Context context;
    private static final Map<String, PJSIPAndroidAccount> accounts = new ConcurrentHashMap<String, PJSIPAndroidAccount>();

    public static void add(PJSIPAccountData data) {
        PJSIPAndroidAccount account = new PJSIPAndroidAccount(data);
        accounts.put(data.getIdUri(), account);
        account.register();
    }

    public static PJSIPAndroidAccount get(String accountID) {
        return accounts.get(accountID);
    }

    public static void shutdown() {
        for (PJSIPAndroidAccount account : accounts.values()) {
            account.close();
        }
        accounts.clear();
    }

    static void broadcast(Intent intent) {
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
