// Stand-in for the pjsip Android wrapper (not served): receives the user agent's broadcasts and
// hands them to the callbacks that a subclass overrides.
package com.alexbbb.pjsipandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJSIPAndroidBroadcastReceiver extends BroadcastReceiver {

    private Context receiverContext;

    protected Context getReceiverContext() {
        return receiverContext;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(PJSIPAndroid.ACTION_REGISTRATION);
        filter.addAction(PJSIPAndroid.ACTION_CALL_STATE);
        context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        receiverContext = context;
        PJSIPAndroid.context = context.getApplicationContext();
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        receiverContext = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String accountID = intent.getStringExtra("accountID");
        if (PJSIPAndroid.ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistration(accountID, pjsip_status_code.valueOf(intent.getStringExtra("code")));
        } else if (PJSIPAndroid.ACTION_CALL_STATE.equals(intent.getAction())) {
            onCallState(accountID, intent.getIntExtra("callID", -1), pjsip_inv_state.valueOf(intent.getStringExtra("state")));
        }
    }

    public void onRegistration(String accountID, pjsip_status_code registrationStateCode) {
    }

    /**
     * No broadcast in this stub ever reaches onIncomingCall, because its user agent only places
     * calls. The library's receiver calls it for each incoming call.
     */
    public void onIncomingCall(String accountID, int callID, String displayName, String remoteUri) {
    }

    public void onCallState(String accountID, int callID, pjsip_inv_state callStateCode) {
    }
}
