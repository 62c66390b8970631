package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AuthCredInfo (pjsip is not served here): digest credentials. */
public class AuthCredInfo {
    private final String username;
    private final String data;

    /**
     * The scheme, realm and dataType are dropped.
     */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.username = username;
        this.data = data;
    }

    public String getUsername() {
        return username;
    }

    public String getData() {
        return data;
    }
}
