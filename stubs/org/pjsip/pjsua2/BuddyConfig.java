package org.pjsip.pjsua2;

/** Stand-in for pjsua2's BuddyConfig (pjsip is not served here): a buddy's address. */
public class BuddyConfig {
    private String uri = "";

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode own = node.readContainer("BuddyConfig");
        uri = own.readString("uri");
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode own = node.writeNewContainer("BuddyConfig");
        own.writeString("uri", uri);
    }
}
