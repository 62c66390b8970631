package org.pjsip.pjsua2;

/** Stand-in for pjsua2's EpConfig (pjsip is not served here): the endpoint's settings. */
public class EpConfig {
    private final LogConfig logConfig = new LogConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
