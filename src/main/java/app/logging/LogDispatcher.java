/*
 * Runs logging on a background thread so that callers only filter, package and queue an event,
 * never write it themselves. Each public logging method checks the shared static threshold, gets a
 * pooled LogEvent, adds it to a concurrent queue and wakes the dispatcher with notify. run() polls
 * that queue in order, hands each event to the subclass handler for its level, and returns the
 * event to the pool. When the queue is empty, it waits on this object's monitor until a producer
 * notifies it. start() must have been called on the instance before any queued event is delivered.
 */
package app.logging;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LogDispatcher extends Thread {
    /**
     * Static, so one threshold filters every dispatcher. A call passes when threshold.priority >=
     * its level's priority; the default ALL (7) lets every level through.
     */
    private static Level threshold = Level.ALL;
    /**
     * When true, the multi-argument overloads put their first argument in the event's argument
     * field and join only the rest into the message. No method in this class sets it, so it stays
     * false and the concatenating branch runs.
     */
    private static boolean includeLocation = false;

    /**
     * Example: with WARN (3), info (4) is dropped because 3 >= 4 fails, while error (2) passes.
     * NONE (0) drops every level.
     */
    public static void setThreshold(Level level) {
        threshold = level;
    }

    /**
     * Unbounded, so a producer on any thread adds without blocking. Only run() takes events out,
     * which keeps them in enqueue order.
     */
    private final Queue<LogEvent> queue = new ConcurrentLinkedQueue<>();
    private final Queue<String> recentMessages = new ConcurrentLinkedDeque<>();

    /**
     * A null return means the queue is empty, which run() treats as the signal to wait.
     */
    private LogEvent nextEvent() {
        return queue.poll();
    }

    /**
     * Unlike most overloads, this one ignores includeLocation and always uses the four-argument
     * obtain with an empty argument.
     */
    public void info(String msg) {
        // The check comes before obtain, so a filtered call takes nothing from the pool and builds
        // no string.
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = LogEvent.obtain(Level.INFO, "", msg, null);
            // The event is queued before notify. A dispatcher that wakes, or that checks isEmpty
            // under the monitor, therefore already sees it.
            queue.add(logEvent);
            // notify needs this object's monitor, or it throws IllegalMonitorStateException. It
            // wakes the one thread waiting in run().
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void trace(String msg) {
        if (threshold.priority >= Level.TRACE.priority) {
            // Example with includeLocation false: trace("x") gets the message "x", and LogEvent
            // then prefixes the caller's thread name.
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.TRACE, "", msg, null) : LogEvent.obtain(Level.TRACE, msg, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void debug(String msg) {
        if (threshold.priority >= Level.DEBUG.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.DEBUG, "", msg, null) : LogEvent.obtain(Level.DEBUG, msg, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * "" + o turns a null argument into the text "null" instead of throwing.
     */
    public void warn(Object o) {
        if (threshold.priority >= Level.WARN.priority) {
            LogEvent logEvent = LogEvent.obtain(Level.WARN, "", "" + o, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void error(Object o) {
        if (threshold.priority >= Level.ERROR.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.ERROR, "", "" + o, null) : LogEvent.obtain(Level.ERROR, "" + o, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Example with includeLocation false: error("code ", 42, "!") joins to "code 42!". With it
     * true, "code " becomes the argument and the message is "42!".
     */
    public void error(Object o, Object o1, Object o2) {
        if (threshold.priority >= Level.ERROR.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.ERROR, o, "" + o1 + o2, null) : LogEvent.obtain(Level.ERROR, "" + o + o1 + o2, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Here the false branch still calls the four-argument obtain with an empty argument, joining o
     * and o1 into the message.
     */
    public void info(Object o, Object o1) {
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.INFO, o, "" + o1, null) : LogEvent.obtain(Level.INFO, "", "" + o + o1, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void info(Object o, Object o1, Object o2) {
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.INFO, o, "" + o1 + o2, null) : LogEvent.obtain(Level.INFO, "" + o + o1 + o2, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void warn(Object o, Object o1, Object o2) {
        if (threshold.priority >= Level.WARN.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.WARN, o, "" + o1 + o2, null) : LogEvent.obtain(Level.WARN, "" + o + o1 + o2, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void warn(Object o, Object o1, Object o2, Object o3) {
        if (threshold.priority >= Level.WARN.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.WARN, o, "" + o1 + o2 + o3, null) : LogEvent.obtain(Level.WARN, "" + o + o1 + o2 + o3, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void debug(Object o, Object o1, Object o2) {
        if (threshold.priority >= Level.DEBUG.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.DEBUG, o, "" + o1 + o2, null) : LogEvent.obtain(Level.DEBUG, "" + o + o1 + o2, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void warn(Object o, Object o1, Object o2, Object o3, Object o4) {
        if (threshold.priority >= Level.WARN.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.WARN, o, "" + o1 + o2 + o3 + o4, null) : LogEvent.obtain(Level.WARN, "" + o + o1 + o2 + o3 + o4, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void debug(Object o, Object o1, Object o2, Object o3, Object o4) {
        if (threshold.priority >= Level.DEBUG.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.DEBUG, o, "" + o1 + o2 + o3 + o4, null) : LogEvent.obtain(Level.DEBUG, "" + o + o1 + o2 + o3 + o4, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void error(Object o, Object o1, Object o2, Object o3, Object o4) {
        if (threshold.priority >= Level.ERROR.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.ERROR, o, "" + o1 + o2 + o3 + o4, null) : LogEvent.obtain(Level.ERROR, "" + o + o1 + o2 + o3 + o4, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void info(Object o, Object o1, Object o2, Object o3, Object o4) {
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.INFO, o, "" + o1 + o2 + o3 + o4, null) : LogEvent.obtain(Level.INFO, "" + o + o1 + o2 + o3 + o4, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void error(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        if (threshold.priority >= Level.ERROR.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.ERROR, o, "" + o1 + o2 + o3 + o4 + o5 + o6, null) : LogEvent.obtain(Level.ERROR, "" + o + o1 + o2 + o3 + o4 + o5 + o6, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void info(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.INFO, o, "" + o1 + o2 + o3 + o4 + o5 + o6, null) : LogEvent.obtain(Level.INFO, "" + o + o1 + o2 + o3 + o4 + o5 + o6, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void debug(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        if (threshold.priority >= Level.DEBUG.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.DEBUG, o, "" + o1 + o2 + o3 + o4 + o5 + o6, null) : LogEvent.obtain(Level.DEBUG, "" + o + o1 + o2 + o3 + o4 + o5 + o6, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void debug(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8) {
        if (threshold.priority >= Level.DEBUG.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.DEBUG, o, "" + o1 + o2 + o3 + o4 + o5 + o6 + o7 + o8, null) : LogEvent.obtain(Level.DEBUG, "" + o + o1 + o2 + o3 + o4 + o5 + o6 + o7 + o8, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void info(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8) {
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.INFO, o, "" + o1 + o2 + o3 + o4 + o5 + o6 + o7 + o8, null) : LogEvent.obtain(Level.INFO, "" + o + o1 + o2 + o3 + o4 + o5 + o6 + o7 + o8, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * The widest overload. Its arguments are joined left to right with no separators, so callers
     * supply any spacing themselves.
     */
    public void info(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9, Object o10, Object o11, Object o12, Object o13, Object o14) {
        if (threshold.priority >= Level.INFO.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.INFO, o, "" + o1 + o2 + o3 + o4 + o5 + o6 + o7 + o8 + o9 + o10 + o11 + o12 + o13 + o14, null) : LogEvent.obtain(Level.INFO, "" + o + o1 + o2 + o3 + o4 + o5 + o6 + o7 + o8 + o9 + o10 + o11 + o12 + o13 + o14, null);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * The throwable is stored on the event unchanged, and only o is turned into the message text.
     */
    public void debug(Object o, Throwable throwable) {
        if (threshold.priority >= Level.DEBUG.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.DEBUG, "", "" + o, throwable) : LogEvent.obtain(Level.DEBUG, "" + o, throwable);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void error(Object o, Throwable throwable) {
        if (threshold.priority >= Level.ERROR.priority) {
            LogEvent logEvent = includeLocation ? LogEvent.obtain(Level.ERROR, "", "" + o, throwable) : LogEvent.obtain(Level.ERROR, "" + o, throwable);
            queue.add(logEvent);
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Each handler runs on the dispatcher thread, one event at a time in queue order. run()
     * releases the event straight after the handler returns, and the event is then cleared and may
     * be reused, so a handler must copy anything it needs later.
     */
    protected abstract void logTrace(LogEvent logEvent);

    protected abstract void logDebug(LogEvent logEvent);

    protected abstract void logInfo(LogEvent logEvent);

    protected abstract void logWarn(LogEvent logEvent);

    protected abstract void logError(LogEvent logEvent);

    protected abstract void logFatal(LogEvent logEvent);

    /**
     * Only stores the reference. The thread runs run() only after start() is called on it.
     */
    public static void setInstance(LogDispatcher instance) {
        LogDispatcher.instance = instance;
    }

    /**
     * A global holder that setInstance fills. Nothing in this class reads it.
     */
    public static LogDispatcher instance;

    @Override
    public void run() {
        // Reassigned on every pass by nextEvent(), so it is null on a waiting pass and the finally
        // block then releases nothing.
        LogEvent logEvent = null;

        while (true) {
            try {
                if ((logEvent = nextEvent()) != null) {
                    // An event whose level is NONE or ALL matches no case. It is skipped, but
                    // still released below.
                    switch (logEvent.level) {
                        case TRACE:
                            logTrace(logEvent);
                            break;
                        case DEBUG:
                            logDebug(logEvent);
                            break;
                        case INFO:
                            logInfo(logEvent);
                            break;
                        case WARN:
                            logWarn(logEvent);
                            break;
                        case ERROR:
                            logError(logEvent);
                            break;
                        case FATAL:
                            logFatal(logEvent);
                            break;
                    }
                } else {
                    synchronized (this) {
                        // Sleeps until a logging call notifies this object, unless one queued an
                        // event after the poll above. An interrupt lands in the catch below and the
                        // loop continues.
                        if (queue.isEmpty())
                            this.wait();
                    }
                }
            } catch (Exception e) {
                // ignored so the dispatcher keeps running
            } finally {
                // Releasing in finally returns the event to the pool even when a handler throws.
                // The catch handles only Exception, so an Error still runs this block and then
                // ends the loop.
                if (logEvent != null) {
                    logEvent.release();
                }
            }
        }
    }

    /**
     * A lower priority number means more severe. NONE and ALL are threshold settings that sit at
     * the two ends of the scale.
     */
    public static enum Level {
        NONE(0),
        FATAL(1),
        ERROR(2),
        WARN(3),
        INFO(4),
        DEBUG(5),
        TRACE(6),
        ALL(7);

        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }
}
