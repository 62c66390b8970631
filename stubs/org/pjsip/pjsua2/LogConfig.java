package org.pjsip.pjsua2;

/** Stand-in for pjsua2's LogConfig (pjsip is not served here): where the engine's log goes. */
public class LogConfig {
    private LogWriter writer;

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public LogWriter getWriter() {
        return writer;
    }
}
