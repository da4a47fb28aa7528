package com.draredex.mimgulf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test-side host shared by the start command and every test: it plays the part of Android that Robolectric leaves
 * out (tab content started by the real TabHost, services created when they are started or bound) and no more.
 * Its shadows are listed in robolectric.properties, so that every run shares one sandbox (libgsip loads once).
 */
public class AndroidHost {

	/** LocalActivityManager asks whether an intent belongs to the SDK sandbox; there is none here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// No intent is ever a sandbox intent, so every tab intent takes the ordinary start
			// path.
			return false;
		}
	}

	/** The real TabHost runs, so each tab's Intent starts in the LocalActivityManager. */
	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	/**
	 * An empty shadow lets the real TabSpec code run instead of Robolectric's.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	/** getParent() answers the mParent that LocalActivityManager gives a child activity. */
	@Implements(Activity.class)
	public static class ShadowChildActivity extends ShadowActivity {
		@RealObject
		Activity child;

		@Implementation
		protected Activity getParent() {
			// Read by reflection: mParent is the field LocalActivityManager fills for a child.
			return ReflectionHelpers.getField(child, "mParent");
		}

		/** A child's finish goes to its parent, as on Android; Robolectric's own only marks it finished. */
		@Implementation
		protected void finish() {
			// Only a child has a parent; a top-level activity finishes as Robolectric does.
			if (getParent() != null) {
				getParent().finishFromChild(child);
			} else {
				super.finish();
			}
		}
	}

	@Implements(ActivityGroup.class)
	public static class ShadowChildActivityGroup extends ShadowChildActivity {
	}

	@Implements(TabActivity.class)
	public static class ShadowChildTabActivity extends ShadowChildActivity {
	}

	/** Robolectric lists a bind among the started services; the host remembers binds so as not to start them. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ShadowBindingContext extends ShadowContextImpl {
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			// Kept by identity, so an equal Intent sent with startService is still treated as a
			// start.
			binds.add(intent);
			return super.bindService(intent, connection, flags);
		}
	}

	/**
	 * An identity set, because two equal intents from a bind and a start must be told apart.
	 */
	static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	static ServiceController<DraredexVoip> voipController;
	/**
	 * Counts the start commands delivered since the last reset; the first one gets 1.
	 */
	static int startId;

	/** The running VoIP service, created as Android would on the first start or bind. */
	public static DraredexVoip voip() {
		// Created once per test; serve() sets it back to null when the service is stopped.
		if (voipController == null) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DraredexVoip.class);
			voipController = Robolectric.buildService(DraredexVoip.class, intent).create();
			// Registers the binder, so a bindService from the app connects to this same instance.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), DraredexVoip.class),
					voipController.get().onBind(intent));
		}
		return voipController.get();
	}

	/** A fresh device for each test: no service yet, the last one's engine gone, the stand-in server back to its data file. */
	public static void reset() {
		// Dropping the controller makes the next voip() call build a fresh service.
		voipController = null;
		startId = 0;
		binds.clear();
		// A new test is a new app process: the timers of the last one die with it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by class name, because TimerThread is not public.
			if (thread.getClass().getName().equals("java.util.TimerThread")) {
				Object queue = ReflectionHelpers.getField(thread, "queue");
				synchronized (queue) {
					// With no new tasks allowed and an empty queue, the woken thread leaves its
					// loop and ends.
					ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
					ReflectionHelpers.callInstanceMethod(queue, "clear");
					queue.notify();
				}
			}
		}
		// A static that would otherwise carry the last test's call state into this one.
		DraredexVoip.in_call = 0;
		gsip.Engine.ReleaseCoreEngine();
		gsip.Server.load();
	}

	/** Starts the launcher activity the way the launcher does, with the service created first. */
	public static HomeActivity launch() {
		reset();
		// The service must exist before the home activity starts, as in the launcher's order.
		voip();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		// Gives startup work, such as starting and binding the service, time to finish before the
		// test looks.
		run(1500);
		return home.get();
	}

	/** Delivers started and stopped services and lets the main looper and the engine's thread run for ms. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so run(0) still makes one pass of delivering services and idling the looper.
		do {
			serve();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The real sleep gives the engine's thread time to run between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		// A last pass delivers whatever the final sleep left queued.
		serve();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android's part when the app starts an activity: builds the next started one if it is a cls, else null. */
	public static <T extends Activity> T follow(Class<T> cls) {
		// Lets the start request reach the queue first; otherwise the next started activity could
		// still be null.
		run(300);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The intent is taken off the queue even when it names another class, so it is not seen
		// again.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			return null;
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		run(300);
		return activity;
	}

	/** Lets the app and the stand-in's thread run until state holds, at most 20 s; fails if it never comes. */
	public static void waitFor(BooleanSupplier state) {
		// At most 100 waits of 200 ms, which is the 20 s limit.
		for (int i = 0; i < 100 && !state.getAsBoolean(); i++) {
			run(200);
		}
		assertTrue("the state did not come", state.getAsBoolean());
	}

	/** A GCM data message as Google Play Services delivers it: a RECEIVE broadcast with the JSON under "message". */
	public static void push(String json) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
				.setPackage(context.getPackageName()).putExtra("message", json);
		context.sendBroadcast(intent);
		run(500);
		// GcmIntentService works on its own thread and releases the push's wake lock when done; then what it started runs.
		for (int i = 0; i < 100 && ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
			run(100);
		}
		// One pass more, so the activities and services that GcmIntentService started are
		// delivered.
		run(0);
	}

	/** The text of every shown TextView under view, one per line, in layout order. */
	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		// Only shown views with non-empty text count; hidden ones and blank labels add no line.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(visibleText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@SuppressWarnings("unchecked")
	static void serve() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Stops are handled before starts, so a stop and a new start in the same pass leave a
		// fresh service.
		while ((intent = app.getNextStoppedService()) != null) {
			if (voipController != null && DraredexVoip.class.getName().equals(intent.getComponent().getClassName())) {
				voipController.destroy();
				voipController = null;
			}
		}
		while ((intent = app.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (DraredexVoip.class.getName().equals(name)) {
				voip();
				// An intent found among the binds only creates the service; no start command is
				// sent for it.
				if (!binds.remove(intent)) {
					voipController.withIntent(intent).startCommand(0, ++startId);
				}
			} else {
				try {
					// Any other service is built fresh for each start and always gets start id 1.
					Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** The phone's contacts, as the contacts provider serves them (an in-memory SQLite behind ContactsContract). */
	public static class PhoneContacts extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, which is lost when the provider goes.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number text)");
			db.execSQL("create table data (_id integer primary key, contact_id integer, data1 text, data2 integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query(uri.getPathSegments().get(0), columns, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, updates and deletes are not kept; the tests write rows straight into db.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
