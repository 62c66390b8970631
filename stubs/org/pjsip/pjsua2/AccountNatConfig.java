package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AccountNatConfig (pjsip is not served here): NAT settings (kept, not used: there is no media path). */
public class AccountNatConfig {
    private boolean iceEnabled;

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }
}
