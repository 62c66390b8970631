package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AccountRegConfig (pjsip is not served here): the registrar to register with. */
public class AccountRegConfig {
    private String registrarUri = "";

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }
}
