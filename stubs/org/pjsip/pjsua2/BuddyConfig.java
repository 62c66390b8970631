package org.pjsip.pjsua2;

/** Stand-in for pjsua2's BuddyConfig (pjsip is not served here): a buddy's address. */
public class BuddyConfig {
    private String uri = "";
    private boolean subscribe;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode own = node.readContainer("BuddyConfig");
        uri = own.readString("uri");
        subscribe = Boolean.parseBoolean(own.readString("subscribe"));
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode own = node.writeNewContainer("BuddyConfig");
        own.writeString("uri", uri);
        own.writeString("subscribe", String.valueOf(subscribe));
    }
}
