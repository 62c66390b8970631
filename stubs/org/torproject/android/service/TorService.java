/*
 * A START with the status not ON broadcasts STARTING and then ON within one call, with no
 * bootstrap in between. The status is static, so it outlives the service object. STOP still
 * broadcasts ON at once, and OFF follows only from onDestroy.
 */
package org.torproject.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Stand-in for Orbot's Tor service (not served here): it starts no Tor. It answers START, STATUS,
 * STOP and signal_hup with the status and log broadcasts the app listens to.
 */
public class TorService extends Service {
    public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
    public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";
    private static String status = "OFF";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("org.torproject.android.intent.action.START".equals(action)) {
            if (!"ON".equals(status)) {
                setStatus("STARTING");
                log("NOTICE: Bootstrapped 0%: Starting");
                setStatus("ON");
                log("NOTICE: Bootstrapped 100%: Done");
            }
        } else if ("org.torproject.android.intent.action.STOP".equals(action)) {
            stopSelf();
        } else if ("signal_hup".equals(action)) {
            log("NOTICE: Received reload signal (hup). Reloading config.");
        }
        sendStatus();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        setStatus("OFF");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setStatus(String newStatus) {
        status = newStatus;
        sendStatus();
    }

    private void sendStatus() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, status));
    }

    private void log(String line) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("log").putExtra("log", line));
    }
}
