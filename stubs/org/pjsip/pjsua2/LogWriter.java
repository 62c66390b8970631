package org.pjsip.pjsua2;

/** Stand-in for pjsua2's LogWriter (pjsip is not served here): receives the engine's log lines. */
public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
