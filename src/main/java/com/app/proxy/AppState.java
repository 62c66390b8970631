package com.app.proxy;

import android.os.Message;

import com.app.call_for_user.MainActivity;
import com.app.call_for_user.ProvisionTask;

/**
 * Keeps the shown account state current: after a call or a top-up the balance is fetched again and
 * the menu is told (message 11).
 */
public class AppState {

    /** Clears the call flags left from before a new registration. */
    public void reset() {
        MainActivity.earlyState = false;
        MainActivity.ringingFlag = false;
    }

    public void onCallFinished() {
        refresh();
    }

    public void refresh() {
        // Reuses the last provisioning task, so a refresh posts the same identity; before the
        // first provisioning it does nothing.
        final ProvisionTask task = ProvisionTask.lastTask;
        if (task == null) {
            return;
        }
        // The request runs on its own thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Message 11 is sent only when the reply was read and the handler exists; a failed
                // refresh sends nothing.
                if (task.sendRequest(ProvisionTask.bssCount) == 0 && MainActivity.mainHandler != null) {
                    Message.obtain(MainActivity.mainHandler, 11).sendToTarget();
                }
            }
        }).start();
    }
}
