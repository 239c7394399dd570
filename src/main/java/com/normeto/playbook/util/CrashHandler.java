/*
 * Installs itself as the process-wide handler for uncaught exceptions when it is constructed, so
 * there is no separate registration call. On a crash it logs the throwable with the thread's name
 * and sets a preference flag. It then passes the same thread and throwable to the handler it found
 * at install time.
 */
package com.normeto.playbook.util;

import com.normeto.playbook.BookApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Becomes the default handler for uncaught exceptions. It writes the crash to the log, marks
 * "isUnCaughtException" in the application preferences so EventReportAPI uploads the logs on the
 * next start, then hands the crash on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static Logger logger = LoggerFactory.getLogger(CrashHandler.class);

    private BookApplication mApplication;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(BookApplication application) {
        mApplication = application;
        // For example, with system handler S, a first CrashHandler A keeps S. A second one, B,
        // finds A installed and takes A's S instead, so a crash goes from B straight to S and is
        // logged and flagged once.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A handler installed by an earlier application instance is skipped, so they never chain.
        mDefaultHandler = previous instanceof CrashHandler ? ((CrashHandler) previous).mDefaultHandler : previous;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logger.error("uncaught exception in thread " + thread.getName(), ex);
        // commit, not apply: the process is about to end.
        mApplication.getPreferences().edit().putBoolean("isUnCaughtException", true).commit();
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
