/*
 * Unlike pjsua2, the contact here is the sender URI and the content type is always text/plain.
 */
package org.pjsip.pjsua2;

/** Stand-in for pjsua2's OnInstantMessageParam (pjsip is not served here): an instant message. */
public class OnInstantMessageParam {
    private final String fromUri;
    private final String toUri;
    private final String msgBody;

    public OnInstantMessageParam(String fromUri, String toUri, String msgBody) {
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.msgBody = msgBody;
    }

    public String getFromUri() {
        return fromUri;
    }

    public String getToUri() {
        return toUri;
    }

    public String getContactUri() {
        return fromUri;
    }

    public String getContentType() {
        return "text/plain";
    }

    public String getMsgBody() {
        return msgBody;
    }
}
