package org.pjsip.pjsua2;

/**
 * Part of the pjsua2 stand-in: the far end of calls, for a run or a test. It rings the app's
 * account, gives up before an answer, hangs up, answers outgoing calls after
 * answerMillis while answersCalls is set, and replies to a hangup after replyMillis.
 */
public final class RemoteParty {
    public static volatile long ringMillis = 300;
    public static volatile long answerMillis = 1500;
    /** How long the far end takes to reply to a hangup. */
    public static volatile long replyMillis = 100;
    public static volatile boolean answersCalls = true;

    private RemoteParty() {
    }

    /** Rings the first account from the given number and returns the new call's id. */
    public static int ring(String number) throws Exception {
        Endpoint endpoint = Endpoint.get();
        if (endpoint.accounts.isEmpty())
            throw new Exception("No account to ring");
        Account account = endpoint.accounts.get(0);
        int id = endpoint.newCallId();
        endpoint.incoming.put(id, "sip:" + number + "@remote");
        endpoint.log("Incoming call " + id + " from " + number);
        endpoint.post(() -> account.onIncomingCall(new OnIncomingCallParam(id)));
        return id;
    }

    /** The caller gives up before the call is answered: the call ends with 487. */
    public static void giveUp(int callId) throws Exception {
        Call call = Endpoint.get().calls.get(callId);
        if (call == null || call.state().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
            return;
        call.end(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
    }

    public static void hangUp(int callId) throws Exception {
        Call call = Endpoint.get().calls.get(callId);
        if (call != null)
            call.end(pjsip_status_code.PJSIP_SC_OK);
    }

    public static void answer(int callId) throws Exception {
        Call call = Endpoint.get().calls.get(callId);
        if (call != null)
            Endpoint.get().post(call::remoteAnswered);
    }

    /** The call of the given id while the engine keeps it, else null. */
    public static Call call(int callId) {
        Endpoint endpoint = Endpoint.instance;
        return endpoint == null ? null : endpoint.calls.get(callId);
    }

    /** Writes a line to the engine's log, as the engine itself would. */
    public static void log(String msg) throws Exception {
        Endpoint.get().log(msg);
    }
}
