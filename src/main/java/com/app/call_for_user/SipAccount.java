/*
 * Bridges pjsua2 account callbacks to the app. Each incoming call ID is wrapped in a SipCall tied
 * to this account and handed on. Registration results arrive as status code, reason text and
 * expiration.
 */
package com.app.call_for_user;

import java.util.ArrayList;

import app.logging.LogDispatcher;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * Account subclass that passes registration and incoming-call events to SipEngine.listener.
 * Instant messages are only logged.
 */
class SipAccount extends Account {
    SipAccount(AccountConfig config) {
        this.config = config;
    }

    /**
     * Holds the config given to the constructor.
     */
    public AccountConfig config;
    /**
     * Nothing in this class adds to the list.
     */
    public ArrayList<BuddyEntry> buddies = new ArrayList<BuddyEntry>();

    @Override
    public void onRegState(OnRegStateParam prm) {
        SipEngine.listener.onRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        LogDispatcher.instance.info("======== Incoming call ======== ");
        // A new SipCall is created for each incoming call, and the listener receives it as the
        // only handle to that call.
        SipCall call = new SipCall(this, prm.getCallId());
        SipEngine.listener.onCallIncoming(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        LogDispatcher.instance.info("======== Incoming pager ======== ");
        LogDispatcher.instance.info("From \t\t: " + prm.getFromUri());
        LogDispatcher.instance.info("To\t\t\t: " + prm.getToUri());
        LogDispatcher.instance.info("Contact\t\t: " + prm.getContactUri());
        LogDispatcher.instance.info("Mimetype\t: " + prm.getContentType());
        LogDispatcher.instance.info("Body\t\t: " + prm.getMsgBody());
    }

}
