/*
 * A fixed snapshot of a call; its state text is the enum name less the PJSIP_INV_STATE_ prefix, so
 * a disconnected call reads DISCONNECTED, where pjsip writes DISCONNCTD.
 */
package org.pjsip.pjsua2;

/** Stand-in for pjsua2's CallInfo (pjsip is not served here): a snapshot of a call. */
public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final pjsip_role_e role;
    private final String remoteUri;
    private final TimeVal connectDuration;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, pjsip_status_code lastStatusCode, pjsip_role_e role, String remoteUri,
             TimeVal connectDuration, CallMediaInfoVector media) {
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.role = role;
        this.remoteUri = remoteUri;
        this.connectDuration = connectDuration;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
