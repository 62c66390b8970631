package org.pjsip.pjsua2;

/** Stand-in for pjsua2's LogEntry (pjsip is not served here): one line of the engine's log. */
public class LogEntry {
    private final int level;
    private final String msg;

    public LogEntry(int level, String msg) {
        this.level = level;
        this.msg = msg;
    }

    public int getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }
}
