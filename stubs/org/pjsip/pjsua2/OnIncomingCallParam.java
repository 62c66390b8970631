package org.pjsip.pjsua2;

/** Stand-in for pjsua2's OnIncomingCallParam (pjsip is not served here): an incoming call's id. */
public class OnIncomingCallParam {
    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
