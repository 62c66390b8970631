package app.timer;

import app.logging.LogDispatcher;

/**
 * A Simple subclass for {@link TimerTask} <br/>
 * This class holds a unique variable: <br/>
 * {@link TickCounter#ticks}  --> Counters for number of timeChecks, cycles in {@link TickCounter#period} duration
 *
 */
public class TickCounter extends TimerTask {

    private static long ticks;
    private static TickCounter instance;

    /**
     * A 100 ms period makes ticks count roughly tenths of a second since the counter started.
     */
    TickCounter() {
        LogDispatcher.instance.trace("CurrentTime Timer added into TimerThread");
        lastRun = System.currentTimeMillis();
        period = 100;
        ticks = 0;
    }

    public static void startCounter() {
        // Only the first call creates and schedules the counter.
        if (instance == null) {
            instance = new TickCounter();
            TimerThread.schedule(instance);
        }
    }

    @Override
    public void tick() {
        ticks++;
        // Resets to 0 if the long ever overflows to a negative value.
        if (ticks <= 0) {
            ticks = 0;
        }
    }
}
