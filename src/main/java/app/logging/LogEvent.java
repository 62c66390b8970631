/*
 * Carries one log record between the calling thread and the dispatcher, and recycles records
 * through a shared static pool. obtain either builds a new event or takes a pooled one and refills
 * its fields. The caller's thread name is stamped into the message at that moment. release clears
 * an event and puts it back into the pool. Every pool access locks on the pool list itself.
 */
package app.logging;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

public class LogEvent {
    public LogDispatcher.Level level;
    public String threadName;
    public String message;
    public Throwable throwable;
    public Object argument;

    private boolean inUse;
    /**
     * A shared free list guarded by synchronizing on itself. It grows to the largest number of
     * events that were outstanding at the same time.
     */
    public static LinkedList<LogEvent> pool = new LinkedList<>();
    /**
     * Atomic, so constructors running on different threads get distinct increasing numbers.
     */
    private static AtomicLong sequence = new AtomicLong(0);

    private long sequenceNumber;

    private LogEvent(LogDispatcher.Level level, Object argument, String msg, Throwable throwable) {
        this.level = level;
        this.sequenceNumber = sequence.incrementAndGet();
        this.threadName = Thread.currentThread().getName();
        // Example: on thread "main", msg "disk full" becomes "[main] - disk full".
        this.message = "[" + this.threadName + "] - " + msg;
        this.argument = argument;
        this.throwable = throwable;
        this.inUse = true;
    }

    private LogEvent(LogDispatcher.Level level, String msg, Throwable throwable) {
        this.level = level;
        this.sequenceNumber = sequence.incrementAndGet();
        this.threadName = Thread.currentThread().getName();
        this.message = "[" + this.threadName + "] - " + msg;
        this.throwable = throwable;
        this.inUse = true;
    }

    /**
     * The whole check-and-remove happens under the pool lock, so two callers never take the same
     * pooled event. Every field is overwritten, so nothing from the event's last use is kept.
     */
    public static LogEvent obtain(LogDispatcher.Level level, Object argument, String msg, Throwable throwable) {
        synchronized (pool) {
            if (pool.isEmpty()) {
                return new LogEvent(level, argument, msg, throwable);
            }

            LogEvent logEvent = pool.remove();
            logEvent.markInUse();
            logEvent.level = level;
            logEvent.threadName = Thread.currentThread().getName();
            logEvent.message = "[" + logEvent.threadName + "] - " + msg;
            logEvent.argument = argument;
            logEvent.throwable = throwable;

            return logEvent;
        }
    }

    /**
     * Leaves argument untouched. A pooled event has it as null after reset(), and a new one starts
     * with null.
     */
    public static LogEvent obtain(LogDispatcher.Level level, String msg, Throwable throwable) {
        synchronized (pool) {
            if (pool.isEmpty()) {
                return new LogEvent(level, msg, throwable);
            }

            LogEvent logEvent = pool.remove();
            logEvent.markInUse();
            logEvent.level = level;
            logEvent.threadName = Thread.currentThread().getName();
            logEvent.message = "[" + logEvent.threadName + "] - " + msg;
            logEvent.throwable = throwable;

            return logEvent;
        }
    }

    public void markInUse() {
        this.inUse = true;
    }

    /**
     * Clears the references so that an event waiting in the pool does not keep old messages or
     * throwables reachable.
     */
    public void reset() {
        this.level = LogDispatcher.Level.NONE;
        this.message = null;
        this.throwable = null;
        this.threadName = null;
        this.argument = null;
    }

    /**
     * reset() runs before the event is added to the pool, so any caller of obtain only ever takes
     * a cleared event.
     */
    public void release() {
        reset();
        synchronized(pool) {
            this.inUse = false;
            pool.add(this);
        }
    }
}
