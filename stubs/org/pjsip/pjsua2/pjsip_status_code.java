// Stand-in for pjsua2's SIP status codes (the pjsip stack is not served): the codes that the
// stand-in user agent reports.
package org.pjsip.pjsua2;

/**
 * Only five codes exist here, so swigToEnum throws for many codes that pjsua2 would map.
 */
public enum pjsip_status_code {
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_SERVICE_UNAVAILABLE(503);

    private final int code;

    pjsip_status_code(int code) {
        this.code = code;
    }

    public static pjsip_status_code swigToEnum(int code) {
        for (pjsip_status_code value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("No status code " + code);
    }
}
