package org.pjsip.pjsua2;

/** Stand-in for pjsua2's pjsip_role_e (pjsip is not served here): the side that started the call (UAC) or received it (UAS). */
public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
