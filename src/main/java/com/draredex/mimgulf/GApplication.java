/*
 * Installs an app-wide uncaught-exception handler at startup. It keeps the previous default so
 * reportCrash can store the stack trace under "crashreport" and then hand the crash on to it.
 */
package com.draredex.mimgulf;

import android.app.Application;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GApplication extends Application {
	public Thread.UncaughtExceptionHandler defaultHandler;
	public PbxHelper helper;

	@Override
	public void onCreate() {
		super.onCreate();
		// Captured before the replacement, so reportCrash chains to the earlier handler and not to
		// itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler(this));

	}

	public void reportCrash(Thread thread, Throwable ex) {
		helper = new PbxHelper(getApplicationContext());
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		Log.d("debug4", errors.toString());
		PbxHelper.prefsEditor.putString("crashreport", errors.toString());
		// commit writes synchronously, so the report is saved before the default handler ends the
		// process.
		PbxHelper.prefsEditor.commit();
		defaultHandler.uncaughtException(thread, ex);
	}

}
