package org.pjsip.pjsua2;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Stand-in for the engine's tunnel settings (pjsip is not served here): it keeps what the app
 * sets (caller id, media socket, the signal tunnel's state) and tells it back in its log. Its
 * secret key is random for each run.
 */
public final class SettingsTunnel {
    private static final String secretKey = new BigInteger(128, new SecureRandom()).toString(36);
    static volatile String callerId = "";
    static volatile String userName = "";
    static volatile String mediaAddress = "";
    static volatile boolean signalTunnelUp = true;

    private SettingsTunnel() {
    }

    public static void setCallerId(String id) {
        callerId = id == null ? "" : id;
        log("Caller id set to " + callerId);
    }

    /** The number of the last remote party the engine reported as missed. */
    public static String getUserName() {
        return userName;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static void destroySignalTunnel() {
        signalTunnelUp = false;
        log("Signal tunnel destroyed");
    }

    public static void createSignalTunnelAgain() {
        signalTunnelUp = true;
        log("Signal tunnel created");
    }

    public static void updateMediaSocket(String ip, int length) {
        mediaAddress = ip.substring(0, Math.min(length, ip.length()));
        log("Media socket bound to " + mediaAddress);
    }

    /** 1 while an outgoing call is ringing (EARLY after 180), else 0. */
    public static int playRBT() {
        Endpoint endpoint = Endpoint.instance;
        if (endpoint != null) {
            for (Call call : endpoint.calls.values()) {
                try {
                    CallInfo info = call.getInfo();
                    if (info.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && info.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY
                            && info.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING)
                        return 1;
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }

    private static void log(String msg) {
        Endpoint endpoint = Endpoint.instance;
        if (endpoint != null)
            endpoint.log(msg);
    }
}
