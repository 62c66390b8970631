package org.pjsip.pjsua2;

/** Stand-in for pjsua2's CallOpParam (pjsip is not served here): the settings and status code of a call operation. */
public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;

    public CallSetting getOpt() {
        return opt;
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }
}
