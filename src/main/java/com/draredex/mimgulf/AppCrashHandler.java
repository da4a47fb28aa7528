/*
 * Uncaught-exception handler that passes the crashing thread and its throwable to the
 * application's reportCrash method.
 */
package com.draredex.mimgulf;

class AppCrashHandler implements Thread.UncaughtExceptionHandler {
    final GApplication application;

    AppCrashHandler(GApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        application.reportCrash(thread, ex);
    }
}
