package app.timer;

/**
 * Base class for tasks run by {@link TimerThread} <br/>
 * 1. Override 'tick()' method
 * 2. Set period in milliseconds
 *
 */
public abstract class TimerTask {

    /**
     * period is in milliseconds and is compared with now - lastRun. A lastRun of 0 makes the first
     * check pass at once.
     */
    public long period;
    public long lastRun;
    public long triggerTime;

    protected TimerThread timer;

    public abstract void tick();

    public void setTimer(TimerThread timer) {
        this.timer = timer;
    }

}
