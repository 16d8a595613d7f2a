/*
 * Uncaught-exception hook that writes the throwable to the SDK log and then passes it on to the
 * handler captured at construction.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Logs an uncaught throwable through EDebug, then hands it to the handler that was installed
 * before this one, so the usual crash handling still runs.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        // Construct this before installing it: the default handler at that moment becomes
        // previous, and if this handler were already the default it would keep calling itself.
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Makes sure the crash also reaches the log file.
        EDebug.initWritableLogs(context);
        EDebug.l(throwable, "@@@ CrashHandler: uncaught in thread " + thread.getName());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
