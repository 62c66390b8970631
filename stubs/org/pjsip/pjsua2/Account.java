package org.pjsip.pjsua2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for pjsua2's Account (pjsip is not served here). Registering asks the registrar (the
 * backend stand-in, over HTTP at the registrar URI's host and port) whether the credentials are
 * good, and reports 200, 403 or 404; 408 when it cannot be reached or the signal tunnel is down.
 * Connected calls are reported there too, to be charged.
 */
public class Account {
    private volatile AccountConfig config;

    public void create(AccountConfig config) throws Exception {
        create(config, true);
    }

    /**
     * makeDefault is ignored; pjsua2 makes the account the default one when it is true.
     */
    public void create(AccountConfig config, boolean makeDefault) throws Exception {
        Endpoint endpoint = Endpoint.get();
        this.config = config;
        endpoint.accounts.add(this);
        register(endpoint);
    }

    public void modify(AccountConfig config) throws Exception {
        this.config = config;
        register(Endpoint.get());
    }

    public void delete() {
        Endpoint endpoint = Endpoint.instance;
        if (endpoint != null)
            endpoint.accounts.remove(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    private void register(Endpoint endpoint) {
        final String registrar = config.getRegConfig().getRegistrarUri();
        if (registrar == null || registrar.isEmpty())
            return;
        AuthCredInfoVector creds = config.getSipConfig().getAuthCreds();
        final String user = user();
        final String password = creds.isEmpty() ? "" : creds.get(0).getData();
        final String idUri = config.getIdUri();
        endpoint.post(() -> {
            int code;
            if (!SettingsTunnel.signalTunnelUp) {
                endpoint.log("Signal not created: registration of " + idUri + " timed out");
                code = 408;
            } else {
                code = askRegistrar(registrar, "sip_register?user=" + encode(user) + "&password=" + encode(password));
            }
            pjsip_status_code status = Call.status(code);
            endpoint.log("Registration of " + idUri + " at " + registrar + ": " + code + " " + reason(status));
            onRegState(new OnRegStateParam(status, reason(status), 300));
        });
    }

    /** Reports a connected call to the backend beside the registrar, which charges this account for it. */
    void reportCall(String number, long seconds) {
        int code = askRegistrar(config.getRegConfig().getRegistrarUri(),
                "sip_call?user=" + encode(user()) + "&number=" + encode(number) + "&seconds=" + seconds);
        Endpoint endpoint = Endpoint.instance;
        if (endpoint != null)
            endpoint.log("Call to " + number + " of " + seconds + " s reported: " + code);
    }

    /** The user name of the account's first credentials, or "". */
    private String user() {
        AuthCredInfoVector creds = config.getSipConfig().getAuthCreds();
        return creds.isEmpty() ? "" : creds.get(0).getUsername();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Sends the path and query to the registrar URI's host and port over HTTP; 408 when it cannot be reached. */
    private static int askRegistrar(String registrar, String pathAndQuery) {
        try {
            String hostPort = registrar.replaceFirst("^sips?:", "").replaceFirst(";.*$", "");
            URL url = new URL("http://" + hostPort + "/" + pathAndQuery);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (Exception e) {
            return 408;
        }
    }

    /**
     * The reason text comes from this table, not from the registrar's reply as in pjsua2.
     */
    static String reason(pjsip_status_code status) {
        switch (status) {
            case PJSIP_SC_OK:
                return "OK";
            case PJSIP_SC_FORBIDDEN:
                return "Forbidden";
            case PJSIP_SC_NOT_FOUND:
                return "Not Found";
            case PJSIP_SC_REQUEST_TIMEOUT:
                return "Request Timeout";
            default:
                return status.name();
        }
    }
}
