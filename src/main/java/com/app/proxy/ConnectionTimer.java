package com.app.proxy;

import android.os.Message;

import com.app.call_for_user.CallUtils;
import com.app.call_for_user.MainActivity;

/**
 * Runs while the app waits for a network: a connection found within the wait ends it quietly
 * (NetworkChangeReceiver then provisions again); otherwise the server is reported unreachable (22).
 */
public class ConnectionTimer implements Runnable {
    private static final long WAIT_MILLIS = 60000;

    @Override
    public void run() {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // Polls every half second and stops once the dialog flag clears or 60 s have passed.
        while (CallUtils.networkDialogShown && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the wait without reporting anything.
                return;
            }
        }
        // Reports 22 only if the dialog is still shown after the wait.
        if (CallUtils.networkDialogShown && MainActivity.mainHandler != null) {
            Message.obtain(MainActivity.mainHandler, 22).sendToTarget();
        }
    }
}
