package app.timer;

import app.logging.LogDispatcher;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Synchronized Timer Companion Thread <br/>
 * Look into method <code>tick()</code>
 *
 */
public class TimerThread extends Thread {

    /**
     * Timer Thread is singleton, to ensure that multiple timer threads doesn't exists.
     */
    private static TimerThread instance;
    public static Object lock = new Object();
    /**
     * We need to concurrent set cuz at runtime new tasks are added,
     * and we don't want to break the tasks running by thread
     */
    private final Set<TimerTask> tasks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * It is Hardcoded and initialized inside run method
     */
    private static long sleepMillis;
    private static boolean running;

    /**
     * Ensure TimerThread if running
     */
    public static synchronized void ensureStarted() {
        // instance must be assigned before startCounter runs, because startCounter calls schedule,
        // which calls ensureStarted again. With instance already set, that inner call does not
        // create a second thread.
        if (instance == null) {
            instance = new TimerThread();
            instance.start();
            TickCounter.startCounter();
        }
    }

    public static void schedule(TimerTask task) {
        ensureStarted();
        instance.addTask(task);
    }

    /**
     * Add new tasks into set
     *
     * @param task new task (subclass of timertask)
     */
    public void addTask(TimerTask task) {
        // The concurrent set lets tasks be added while run() iterates over it. A task added during
        // a pass may or may not run in that pass.
        tasks.add(task);
        task.setTimer(this);
    }

    @Override
    public void run() {
        setName("Timer Thread-" + this.getId());
        running = true;
        sleepMillis = 100;
        LogDispatcher.instance.info("TimerThread Started");

        while (running) {
            try {

                // Tasks are checked only every 100 ms, so a period effectively rounds up: a 150 ms
                // period fires about every 200 ms.
                Thread.sleep(sleepMillis);
                for (TimerTask task : this.tasks) {
                    // The time is read per task, so a slow tick shifts the timestamps seen by
                    // tasks later in the pass.
                    long now = System.currentTimeMillis();
                    if (now - task.lastRun >= task.period) {
                        /* execute task */
                        task.triggerTime = now;
                        // lastRun is taken from before the tick, so the tick's own duration does
                        // not push back its next run.
                        task.tick();
                        /* set last run */
                        task.lastRun = now;
                    }
                }
            } catch (Exception ex) {
                // Catching inside the loop keeps the thread alive, but the rest of the tasks in
                // that pass are skipped.
                LogDispatcher.instance.error("Exception", ex);
            }
        }

        LogDispatcher.instance.info("Timer Thread Closed");
    }
}
