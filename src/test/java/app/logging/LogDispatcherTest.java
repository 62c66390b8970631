/*
 * Checks the log dispatcher through the shared RecordingLog: a call made on the test thread is
 * handled on the dispatcher thread and tagged with the caller's thread name, an event queued while
 * the dispatcher is still entering its wait is not lost, and the static threshold drops less
 * severe levels.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LogDispatcherTest {

    /**
     * The threshold is static, so each test puts it back to ALL; otherwise WARN would carry into
     * later tests.
     */
    @After
    public void restoreThreshold() {
        LogDispatcher.setThreshold(LogDispatcher.Level.ALL);
    }

    @Test
    public void callsAreHandledOnTheDispatcherThreadWithTheCallersName() throws Exception {
        RecordingLog log = RecordingLog.install();
        log.info("id=", 42);
        assertTrue(log.awaitLine("INFO [" + Thread.currentThread().getName() + "] - id=42"));
        // The dispatcher is itself the thread, so the newest handler thread recorded must be log.
        assertEquals(log, log.handlerThreads.get(log.handlerThreads.size() - 1));
    }

    @Test
    public void anEventQueuedBetweenThePollAndTheWaitIsHandled() throws Exception {
        RecordingLog log = new RecordingLog();
        log.setDaemon(true);
        synchronized (log) {
            log.start();
            // BLOCKED means the started thread is stuck entering a monitor, here log's, held by
            // this block, so the event below is queued before the dispatcher can wait.
            while (log.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            log.info("queued before the wait");
        }
        assertTrue(log.awaitLine("queued before the wait"));
    }

    @Test
    public void thresholdDropsLessSevereLevels() throws Exception {
        RecordingLog log = RecordingLog.install();
        LogDispatcher.setThreshold(LogDispatcher.Level.WARN);
        log.debug("dropped debug", null, null);
        log.info("dropped info");
        log.warn("kept warn");
        log.error("kept error");
        assertTrue(log.awaitLine("kept error"));
        assertTrue(log.awaitLine("WARN"));
        for (String line : log.lines)
            assertFalse(line, line.contains("dropped"));
    }
}
