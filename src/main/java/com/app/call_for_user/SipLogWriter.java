/*
 * Writes every pjsua2 log line to LogDispatcher and also scans each line for marker substrings.
 * These trigger app actions: a call-limit notice, recreating the signal tunnel, logging a missed
 * call, and stopping the early ringback. The checks are separate ifs, so one line can trigger more
 * than one.
 */
package com.app.call_for_user;

import android.os.Message;
import android.util.Log;

import app.logging.LogDispatcher;

import com.app.proxy.ProvisionParser;
import com.app.proxy.ProxyManager;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SettingsTunnel;

class SipLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
        try {
            LogDispatcher.instance.info(entry.getMsg());
            // Message 17 is sent to the main handler only while CallActivity.callEnded is true.
            // Resetting the flag first means that later call-limit lines do not post it again
            // until the flag is set once more.
            if (entry.getMsg().contains("STATUS_CALL_LIMIT_REACHED")){
                if(CallActivity.callEnded) {
                    CallActivity.callEnded = false;
                    Message.obtain(MainActivity.mainHandler, 17).sendToTarget();
                }
            }

            if (entry.getMsg().contains("Signal not created")){
                LogDispatcher.instance.info(" RECREATE ");
                // Recovery happens only when a proxy exists. The proxy is restarted first, then
                // the signal tunnel is recreated, and then the account registers again.
                if(ProxyManager.torProxy != null) {
                    ProxyManager.torProxy.restart(ProxyManager.torProxy);
                    SettingsTunnel.createSignalTunnelAgain();
                    MainActivity.registerAccount();
                }
            }
            if(entry.getMsg().contains("Adding Missed Call Number")){
                LogDispatcher.instance.info( "Call is busy ");
                // The number logged as missed comes from SettingsTunnel.getUserName(), not from
                // the log text.
                String callBusyNumber = SettingsTunnel.getUserName();
                LogDispatcher.instance.info( "Call is busyyyyyyyyy " + callBusyNumber);
                CallActivity.logMissedCall(callBusyNumber);

            }
            if(entry.getMsg().contains("Audio channel update")) {
                // Clearing earlyState ends RingbackTonePlayer's loop at its next check, unless
                // ProvisionParser.switchDetails is set.
                if(!ProvisionParser.switchDetails) {
                    MainActivity.earlyState = false;
                }
            }
        }
        catch(Exception e){
            // Any failure while handling a line is logged at error level, so logging continues.
            LogDispatcher.instance.error("exception in Log" + Log.getStackTraceString(e));
        }
    }
}
