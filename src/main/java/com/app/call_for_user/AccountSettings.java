/*
 * Saves and loads one SIP account and its buddy list through a pjsua2 ContainerNode tree. The
 * account fields are stored in an "Account" container, and a "buddies" array is nested inside it.
 * readFrom must walk the nodes in the same order that writeTo creates them.
 */
package com.app.call_for_user;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

class AccountSettings {

    public AccountConfig accountConfig = new AccountConfig();
    public ArrayList<BuddyConfig> buddyConfigs = new ArrayList<BuddyConfig>();

    /**
     * Any exception is swallowed. A failure partway through can leave accountConfig already loaded
     * while buddyConfigs is empty or only partly filled.
     */
    public void readFrom(ContainerNode node) {
        try {
            ContainerNode accNode = node.readContainer("Account");

            accountConfig.readObject(accNode);

            ContainerNode budsNode = accNode.readArray("buddies");

            // The list is cleared first, so reading again replaces the buddies instead of
            // appending duplicates.
            buddyConfigs.clear();
            // Each readObject call takes the next unread element of the array, so the loop ends
            // once every stored buddy has been read.
            while (budsNode.hasUnread()) {
                BuddyConfig buddyConfig = new BuddyConfig();
                buddyConfig.readObject(budsNode);
                buddyConfigs.add(buddyConfig);
            }
        } catch (Exception ignored) {
        }
    }

    public void writeTo(ContainerNode node) {
        try {
            ContainerNode accNode = node.writeNewContainer("Account");

            accountConfig.writeObject(accNode);

            ContainerNode budsNode = accNode.writeNewArray("buddies");
            for (int i=0; i < buddyConfigs.size(); i++) {
                buddyConfigs.get(i).writeObject(budsNode);
            }
        } catch (Exception ignored) {
        }
    }
}
