/*
 * Runs as a repeating timer task that tears down the pjsua2 signal tunnel. It fires only while the
 * VPN is active, the signal tunnel is flagged active, and a provisioning response has been seen.
 */
package com.app.call_for_user;

import android.content.Context;
import android.util.Log;

import app.logging.LogDispatcher;
import app.timer.TimerTask;

import com.app.proxy.ProvisionParser;

import org.pjsip.pjsua2.SettingsTunnel;

public class SignalTunnelResetTask extends TimerTask {

    SignalTunnelResetTask(Context context) {
        this.context = context;
        // The period is 2000 ms. lastRun starts at construction time, measured from the wall
        // clock.
        this.period = 2000L;
        this.lastRun = System.currentTimeMillis();
    }

    Context context = null;

    @Override
    public void tick() {

        try {
            // Each tick that meets all three conditions starts a new destroy thread. Any exception
            // from the checks themselves is swallowed.
            if(MainActivity.isVpnActive(context) && MainActivity.signalTunnelActive && ProvisionParser.responseSeen) {
                     // The tunnel is destroyed on its own thread so the native call does not block
                     // the timer tick; failures are only logged.
                     Thread resetT = new Thread() {
                        @Override
                        public void run() {
                            try {
                                SettingsTunnel.destroySignalTunnel();
                            } catch (Exception ex) {
                                LogDispatcher.instance.info( Log.getStackTraceString(ex));
                            }
                        }
                    };
                LogDispatcher.instance.info( "[NETWORK] : About to destroy signal tunnel");
                resetT.start();
            }
        }
        catch(Exception ex) {
        }
    }
}
