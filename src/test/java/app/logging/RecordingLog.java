/*
 * Captures dispatched events in memory: install starts one daemon RecordingLog and makes it the
 * dispatcher instance, every level handler appends "LEVEL message" with the running thread, and
 * tests poll the lines with awaitLine.
 */
package app.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A started dispatcher that keeps what its handlers were given, with the thread they ran on. */
public class RecordingLog extends LogDispatcher {
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final List<Thread> handlerThreads = new CopyOnWriteArrayList<>();

    public static RecordingLog install() {
        // An installed RecordingLog is reused, so lines collect across all tests in the process
        // and a check can match an earlier test's line.
        if (!(instance instanceof RecordingLog)) {
            RecordingLog log = new RecordingLog();
            log.setDaemon(true);
            log.start();
            setInstance(log);
        }
        return (RecordingLog) instance;
    }

    public boolean awaitLine(String part) throws InterruptedException {
        // Polls 200 times, 10 ms apart, about two seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            for (String line : lines)
                if (line.contains(part))
                    return true;
            Thread.sleep(10);
        }
        return false;
    }

    private void record(LogEvent event) {
        handlerThreads.add(Thread.currentThread());
        lines.add(event.level + " " + event.message);
    }

    protected void logTrace(LogEvent e) { record(e); }
    protected void logDebug(LogEvent e) { record(e); }
    protected void logInfo(LogEvent e) { record(e); }
    protected void logWarn(LogEvent e) { record(e); }
    protected void logError(LogEvent e) { record(e); }
    protected void logFatal(LogEvent e) { record(e); }
}
