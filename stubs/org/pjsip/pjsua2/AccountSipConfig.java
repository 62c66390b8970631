package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AccountSipConfig (pjsip is not served here): credentials and outbound proxies. */
public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private final StringVector proxies = new StringVector();

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public StringVector getProxies() {
        return proxies;
    }
}
