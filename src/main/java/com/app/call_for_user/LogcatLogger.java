/*
 * Sends LogDispatcher events to Android logcat, using the thread name as the tag. Only debug
 * events pass their throwable along, and fatal events are written at error level.
 */
package com.app.call_for_user;

import android.util.Log;

import app.logging.LogDispatcher;
import app.logging.LogEvent;

public class LogcatLogger
        extends LogDispatcher
{
    @Override
    protected void logInfo(LogEvent le) {
        Log.i(le.threadName, le.message);
    }

    @Override
    protected void logDebug(LogEvent le)
    {
        if (le.throwable != null) {
            Log.d(le.threadName, le.message, le.throwable);
        } else {
            Log.d(le.threadName, le.message);
        }
    }

    @Override
    protected void logTrace(LogEvent le) {
        Log.v(le.threadName, le.message);
    }

    @Override
    protected void logWarn(LogEvent le) {
        Log.w(le.threadName, le.message);
    }

    @Override
    protected void logError(LogEvent le) {
        Log.e(le.threadName, le.message);
    }

    @Override
    protected void logFatal(LogEvent le) {
        Log.e(le.threadName, le.message);
    }
}
