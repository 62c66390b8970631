package org.pjsip.pjsua2;

/** Stand-in for pjsua2's Buddy (pjsip is not served here): a buddy; presence is never reported. */
public class Buddy {
    /** There is no presence server, so no subscription ever becomes active. */
    public BuddyInfo getInfo() throws Exception {
        return new BuddyInfo(pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL,
                new PresenceStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN, ""));
    }

    public void onBuddyState() {
    }
}
