package org.pjsip.pjsua2;

/** Stand-in for pjsua2's PresenceStatus (pjsip is not served here): a buddy's presence. */
public class PresenceStatus {
    private final pjsua_buddy_status status;
    private final String statusText;

    PresenceStatus(pjsua_buddy_status status, String statusText) {
        this.status = status;
        this.statusText = statusText;
    }

    public pjsua_buddy_status getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }
}
