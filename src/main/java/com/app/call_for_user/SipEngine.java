package com.app.call_for_user;

import app.logging.LogDispatcher;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.Endpoint;

import java.util.ArrayList;

/**
 * Owns the SIP endpoint and the app's accounts, and passes the engine's events to the listener
 * given to init. The engine's log goes through SipLogWriter.
 */
public class SipEngine {
    public static Endpoint endpoint;
    public static SipEventListener listener;
    public static boolean started;

    public ArrayList<SipAccount> accounts = new ArrayList<>();
    private final SipLogWriter logWriter = new SipLogWriter();

    /** Starts the endpoint; dir is the app's files folder. */
    public void init(SipEventListener listener, String dir) {
        // Set before the endpoint starts, so events raised while starting already reach the
        // listener.
        SipEngine.listener = listener;
        try {
            endpoint = new Endpoint();
            endpoint.libCreate();
            EpConfig config = new EpConfig();
            config.getLogConfig().setWriter(logWriter);
            endpoint.libInit(config);
            endpoint.libStart();
            // Set only once libStart has returned; after any exception started keeps its old value
            // and the error is only logged.
            started = true;
            LogDispatcher.instance.info("SIP engine started, files in " + dir);
        } catch (Exception e) {
            LogDispatcher.instance.error("SIP engine failed to start", e);
        }
    }

    /** Returns null when the engine refuses the account. */
    public SipAccount createAccount(AccountConfig config) {
        // A refused account is never added to accounts, so stop never deletes it.
        SipAccount account = new SipAccount(config);
        try {
            account.create(config);
        } catch (Exception e) {
            LogDispatcher.instance.error("Account not created", e);
            return null;
        }
        accounts.add(account);
        return account;
    }

    public void stop() {
        // Accounts are deleted first, then the library is destroyed.
        for (SipAccount account : accounts) {
            account.delete();
        }
        accounts.clear();
        try {
            // Needs the endpoint that init created.
            endpoint.libDestroy();
        } catch (Exception e) {
            LogDispatcher.instance.error("SIP engine stop failed", e);
        }
        // Cleared even when libDestroy threw.
        endpoint = null;
        started = false;
    }
}
