package org.pjsip.pjsua2;

/** Stand-in for pjsua2's pjsip_evsub_state (pjsip is not served here): presence subscription states. */
public enum pjsip_evsub_state {
    PJSIP_EVSUB_STATE_NULL(0),
    PJSIP_EVSUB_STATE_ACTIVE(4),
    PJSIP_EVSUB_STATE_TERMINATED(5);

    private final int value;

    pjsip_evsub_state(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
