package org.pjsip.pjsua2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for pjsua2's Endpoint (pjsip is not served here): a plain in-process engine. It keeps
 * the accounts and calls, and every callback and log line runs on its own worker thread.
 */
public class Endpoint {
    static volatile Endpoint instance;

    final List<Account> accounts = new CopyOnWriteArrayList<>();
    final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    /** Remote addresses of incoming calls that the app has not yet taken up, by call id. */
    final Map<Integer, String> incoming = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallId = new AtomicInteger();
    private final AudDevManager audDevManager = new AudDevManager();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "pjsua-worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile LogWriter logWriter;

    public void libCreate() {
        instance = this;
    }

    public void libInit(EpConfig config) {
        logWriter = config.getLogConfig().getWriter();
    }

    public void libStart() {
        log("pjsua version 2 stand-in started");
    }

    public void libDestroy() {
        log("pjsua destroyed");
        worker.shutdown();
        accounts.clear();
        // Calls are dropped here without being ended or reported, whereas pjsua2 hangs up every
        // call on destroy.
        calls.clear();
        if (instance == this)
            instance = null;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    static Endpoint get() throws Exception {
        Endpoint endpoint = instance;
        if (endpoint == null)
            throw new Exception("pjsua is not created");
        return endpoint;
    }

    int newCallId() {
        return nextCallId.getAndIncrement();
    }

    void post(Runnable task) {
        later(task, 0);
    }

    void later(Runnable task, long millis) {
        if (!worker.isShutdown())
            worker.schedule(task, millis, TimeUnit.MILLISECONDS);
    }

    void log(String msg) {
        LogWriter writer = logWriter;
        if (writer != null)
            post(() -> writer.write(new LogEntry(msg)));
    }
}
