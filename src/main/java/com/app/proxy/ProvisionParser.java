package com.app.proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the provisioning reply into ProxyManager.torProxy and the balance into pinCode.
 */
public class ProvisionParser {
    /** Set once a provisioning reply has been read. */
    public static boolean responseSeen;
    /** True when the signalling arrays, not switchPort, give the SIP address. */
    public static boolean switchDetails;
    /** The balance shown in the menu. */
    public static String pinCode;
    /** Set when a reply brought a different balance; cleared by the screens that show it. */
    public static boolean pinChanged;

    /**
     * Returns 0 when the reply was read, the server's refusal (its status) otherwise, and 15 for a
     * reply that cannot be read.
     */
    public static int parse(String reply) {
        if (reply == null) {
            return 15;
        }
        try {
            JSONObject json = new JSONObject(reply);
            int status = json.getInt("status");
            // A non-zero status is returned as it is and leaves all stored state unchanged.
            if (status != 0) {
                return status;
            }
            // A single signalling server at index 1; sip_port fills both the array and switchPort.
            ProxyManager proxy = new ProxyManager(1);
            proxy.signallingIp[0] = json.getString("sip_ip");
            proxy.signallingPortStart[0] = json.getInt("sip_port");
            proxy.switchPort = json.getInt("sip_port");
            // Missing brand or footer keys give null.
            proxy.brandName = json.optString("brand_name", null);
            proxy.footerText = json.optString("footer_text", null);
            String balance = json.getString("balance");
            // The first balance read never counts as a change.
            pinChanged = pinCode != null && !pinCode.equals(balance);
            pinCode = balance;
            // Every required key has been read by now, so a reply that throws leaves the previous
            // torProxy in place.
            ProxyManager.torProxy = proxy;
            switchDetails = true;
            responseSeen = true;
            return 0;
        } catch (JSONException e) {
            return 15;
        }
    }
}
