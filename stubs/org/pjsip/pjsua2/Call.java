package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for pjsua2's Call (pjsip is not served here). An outgoing call goes CALLING, EARLY
 * (180) and, when the remote party answers, CONFIRMED; an incoming one waits in INCOMING for
 * answer or hangup. Durations are measured from the moment the call is confirmed, and a connected
 * outgoing call is charged when it ends. State and media callbacks run on the endpoint's worker
 * thread, except that answer reports the state it sets (180, or 200's CONNECTING) before it
 * returns, in the caller's thread, as pjsua does.
 */
public class Call {
    private final Account account;
    private int id;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private pjsip_status_code lastStatus = pjsip_status_code.PJSIP_SC_TRYING;
    private pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    private String remoteUri = "";
    private long connectedAt;
    private long endedAt;
    private boolean held;
    private boolean charged;
    private final AudioMedia audio = new AudioMedia();
    /** The DTMF digits sent on this call, in order. */
    public final List<String> dtmfSent = new CopyOnWriteArrayList<>();

    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        Endpoint endpoint = Endpoint.instance;
        if (callId >= 0 && endpoint != null && endpoint.incoming.containsKey(callId)) {
            remoteUri = endpoint.incoming.remove(callId);
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            endpoint.calls.put(callId, this);
        }
    }

    public int getId() {
        return id;
    }

    public synchronized CallInfo getInfo() throws Exception {
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, held
                    ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        long end = endedAt != 0 ? endedAt : System.currentTimeMillis();
        return new CallInfo(state, lastStatus, role, remoteUri, new TimeVal(connectedAt == 0 ? 0 : end - connectedAt), media);
    }

    /**
     * Any index gives the one audio port here; pjsua2 gives null for an index past the call's
     * streams.
     */
    public Media getMedia(long index) {
        return audio;
    }

    public void makeCall(String uri, CallOpParam prm) throws Exception {
        Endpoint endpoint = Endpoint.get();
        id = endpoint.newCallId();
        remoteUri = uri;
        endpoint.calls.put(id, this);
        endpoint.log("Making call to " + uri + " as " + SettingsTunnel.callerId);
        change(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING);
        endpoint.later(() -> {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING);
                if (RemoteParty.answersCalls)
                    endpoint.later(this::remoteAnswered, RemoteParty.answerMillis);
            }
        }, RemoteParty.ringMillis);
    }

    public void answer(CallOpParam prm) throws Exception {
        Endpoint endpoint = Endpoint.get();
        // A final code other than 200, such as 486 or 603, is ignored here, where pjsua2 rejects
        // the call with it.
        if (prm.getStatusCode() == pjsip_status_code.PJSIP_SC_OK) {
            endpoint.log("Answering call " + id);
            change(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK, false);
            endpoint.post(this::confirm);
        } else if (prm.getStatusCode() != null && prm.getStatusCode().swigValue() < 200) {
            change(state, prm.getStatusCode(), false);
        }
    }

    /** The call ends when the remote party's reply arrives, replyMillis later. */
    public void hangup(CallOpParam prm) throws Exception {
        Endpoint endpoint = Endpoint.get();
        endpoint.log("Hanging up call " + id);
        charge();
        pjsip_status_code status = prm.getStatusCode() != null ? prm.getStatusCode() : pjsip_status_code.PJSIP_SC_DECLINE;
        endpoint.later(() -> end(status), RemoteParty.replyMillis);
    }

    /** With the unhold flag set, the call leaves hold and its media is reported again. */
    public void reinvite(CallOpParam prm) throws Exception {
        // Without the unhold flag this stub does nothing, where pjsua2 still sends a re-INVITE.
        if ((prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0)
            hold(false, "resumed from hold");
    }

    public void setHold(CallOpParam prm) throws Exception {
        hold(true, "put on hold");
    }

    /** Puts the call on hold or takes it off, and reports its media again. */
    private void hold(boolean onHold, String what) throws Exception {
        Endpoint endpoint = Endpoint.get();
        synchronized (this) {
            held = onHold;
        }
        endpoint.log("Call " + id + " " + what);
        endpoint.post(() -> onCallMediaState(new OnCallMediaStateParam()));
    }

    public void dialDtmf(String digits) throws Exception {
        Endpoint.get().log("Sending DTMF " + digits + " on call " + id);
        dtmfSent.add(digits);
    }

    /**
     * A call deleted while still incoming is turned away as busy (486), and the engine logs its
     * caller as a missed call.
     */
    public void delete() {
        Endpoint endpoint = Endpoint.instance;
        if (endpoint == null)
            return;
        // No hangup is sent here, unlike pjsua2, whose Call destructor hangs up a call that is
        // still active.
        endpoint.calls.remove(id);
        if (state() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            SettingsTunnel.userName = remoteUser();
            endpoint.log("Call " + id + " from " + SettingsTunnel.userName + " answered 486 Busy Here");
            endpoint.log("Adding Missed Call Number " + SettingsTunnel.userName);
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    synchronized pjsip_inv_state state() {
        return state;
    }

    /** The number part of the remote URI. */
    private String remoteUser() {
        return remoteUri.replaceFirst("^sip:", "").replaceFirst("@.*$", "");
    }

    void remoteAnswered() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            change(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK);
            confirm();
        }
    }

    private void confirm() {
        synchronized (this) {
            connectedAt = System.currentTimeMillis();
        }
        change(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK);
        Endpoint endpoint = Endpoint.instance;
        if (endpoint != null) {
            endpoint.log("Audio channel update: call " + id + " media active");
            endpoint.post(() -> onCallMediaState(new OnCallMediaStateParam()));
        }
    }

    void end(pjsip_status_code status) {
        synchronized (this) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                return;
            endedAt = System.currentTimeMillis();
        }
        charge();
        change(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, status);
    }

    /**
     * Once a connected outgoing call ends, here or when the app hangs up, the switch reports its
     * dialled number and connected seconds (rounded up) to be charged.
     */
    private void charge() {
        long millis;
        synchronized (this) {
            if (charged || connectedAt == 0 || role != pjsip_role_e.PJSIP_ROLE_UAC)
                return;
            charged = true;
            millis = System.currentTimeMillis() - connectedAt;
        }
        account.reportCall(remoteUser(), (millis + 999) / 1000);
    }

    private void change(pjsip_inv_state newState, pjsip_status_code status) {
        change(newState, status, true);
    }

    /** Sets the state and reports it on the worker thread, or else at once in the caller's thread. */
    private void change(pjsip_inv_state newState, pjsip_status_code status, boolean onWorker) {
        synchronized (this) {
            state = newState;
            lastStatus = status;
        }
        Endpoint endpoint = Endpoint.instance;
        if (!onWorker)
            onCallState(new OnCallStateParam());
        else if (endpoint != null)
            endpoint.post(() -> onCallState(new OnCallStateParam()));
    }

    static pjsip_status_code status(int code) {
        for (pjsip_status_code value : pjsip_status_code.values())
            if (value.swigValue() == code)
                return value;
        return pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR;
    }
}
