package org.pjsip.pjsua2;

/** Stand-in for pjsua2's BuddyInfo (pjsip is not served here): a buddy's subscription and presence. */
public class BuddyInfo {
    private final pjsip_evsub_state subState;
    private final PresenceStatus presStatus;

    BuddyInfo(pjsip_evsub_state subState, PresenceStatus presStatus) {
        this.subState = subState;
        this.presStatus = presStatus;
    }

    public pjsip_evsub_state getSubState() {
        return subState;
    }

    public PresenceStatus getPresStatus() {
        return presStatus;
    }
}
