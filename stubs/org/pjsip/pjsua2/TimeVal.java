package org.pjsip.pjsua2;

/** Stand-in for pjsua2's TimeVal (pjsip is not served here): a duration in seconds and milliseconds. */
public class TimeVal {
    private final long sec;
    private final long msec;

    public TimeVal() {
        this(0);
    }

    TimeVal(long millis) {
        sec = millis / 1000;
        msec = millis % 1000;
    }

    public long getSec() {
        return sec;
    }

    public long getMsec() {
        return msec;
    }
}
