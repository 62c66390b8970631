/*
 * A pjsua2 Buddy that pairs a stored config with a readable presence string. It also forwards
 * presence changes to the shared SipEngine.listener.
 */
package com.app.call_for_user;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

class BuddyEntry extends Buddy {
    public BuddyConfig config;

    /**
     * Returns "?" if the buddy info cannot be read. It returns an empty string while the
     * subscription is not active. Otherwise it returns the online status text (falling back to
     * "Online"), "Offline" or "Unknown".
     */
    String presenceText() {
        String text;
        BuddyInfo bi = null;
        try {
            bi = getInfo();
        } catch (Exception ignored) {
            return "?";
        }

        text = "";
        if (bi.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
            if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
                text = bi.getPresStatus().getStatusText();
                if (text == null || text.length() == 0)
                    text = "Online";
            } else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                text = "Offline";
            } else {
                text = "Unknown";
            }
        }

        return text;
    }

    @Override
    public void onBuddyState() {
        SipEngine.listener.onBuddyState(this);
    }
}
