// Stand-in for pjsua2's call states (the pjsip stack is not served).
package org.pjsip.pjsua2;

/**
 * Unlike pjsua2, the NULL, INCOMING, EARLY and CONNECTING states are absent.
 */
public enum pjsip_inv_state {
    PJSIP_INV_STATE_CALLING,
    PJSIP_INV_STATE_CONFIRMED,
    PJSIP_INV_STATE_DISCONNECTED
}
