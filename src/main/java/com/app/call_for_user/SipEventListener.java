/*
 * Callbacks the pjsua2 subclasses use, through SipEngine.listener, to report registration,
 * incoming calls, call states and buddy presence.
 */
package com.app.call_for_user;

import org.pjsip.pjsua2.pjsip_status_code;

interface SipEventListener {
    void onRegState(pjsip_status_code code, String reason, int expiration);
    void onCallIncoming(SipCall call);
    void onCallState(SipCall call);
    void onBuddyState(BuddyEntry buddy);
}
