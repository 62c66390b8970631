package com.app.call_for_user;

/**
 * Whether the call screen has been shown in this run.
 */
public class RunFlags {
    public static boolean started;

    /**
     * Only ever set to true; nothing here clears it, so it stays set until the process ends.
     */
    public static void setStarted() {
        started = true;
    }
}
