package org.pjsip.pjsua2;

/** Stand-in for pjsua2's pjsua_buddy_status (pjsip is not served here): buddy presence. */
public enum pjsua_buddy_status {
    PJSUA_BUDDY_STATUS_UNKNOWN(0),
    PJSUA_BUDDY_STATUS_ONLINE(1),
    PJSUA_BUDDY_STATUS_OFFLINE(2);

    private final int value;

    pjsua_buddy_status(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
