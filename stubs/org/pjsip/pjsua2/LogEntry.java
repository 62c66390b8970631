package org.pjsip.pjsua2;

/** Stand-in for pjsua2's LogEntry (pjsip is not served here): one line of the engine's log. */
public class LogEntry {
    private final String msg;

    LogEntry(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
