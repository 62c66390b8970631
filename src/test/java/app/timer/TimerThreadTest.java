/*
 * Schedules a task with a 250 ms period and checks that at least four runs arrive with trigger
 * times 250 ms or more apart, and that the timer logged its start through RecordingLog.
 */
package app.timer;

import static org.junit.Assert.assertTrue;

import app.logging.RecordingLog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class TimerThreadTest {

    @Test
    public void runsAScheduledTaskByItsPeriod() throws Exception {
        RecordingLog log = RecordingLog.install();
        List<Long> runs = new CopyOnWriteArrayList<>();
        TimerTask task = new TimerTask() {
            @Override
            public void tick() {
                runs.add(triggerTime);
            }
        };
        task.period = 250;
        TimerThread.schedule(task);
        // Waits at most 300 rounds of 10 ms, three seconds, stopping once four runs are in.
        for (int i = 0; i < 300 && runs.size() < 4; i++)
            Thread.sleep(10);
        assertTrue(runs.size() >= 4);
        for (int i = 1; i < runs.size(); i++)
            assertTrue("runs " + runs, runs.get(i) - runs.get(i - 1) >= 250);
        assertTrue(log.awaitLine("TimerThread Started"));
    }
}
