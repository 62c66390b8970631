package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AccountConfig (pjsip is not served here): an account's identity, registrar, credentials and proxies. */
public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public String getIdUri() {
        return idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    /**
     * Only idUri and the registrar URI are persisted here; pjsua2 also reads and writes
     * credentials, proxies and NAT settings.
     */
    public void readObject(ContainerNode node) throws Exception {
        ContainerNode own = node.readContainer("AccountConfig");
        idUri = own.readString("idUri");
        regConfig.setRegistrarUri(own.readString("registrarUri"));
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode own = node.writeNewContainer("AccountConfig");
        own.writeString("idUri", idUri);
        own.writeString("registrarUri", regConfig.getRegistrarUri());
    }
}
