/*
 * Checks, under Robolectric, the rules behind update offers, remove pushes and the arming of the
 * core and custom alarms. Each test drives the app through AndroidHost, then reads the results
 * from shared preferences, the latest alert dialog, started activities and services, and pending
 * alarms, using helpers from UpkeepJobsTest. Preferences written in one step stay in force for the
 * next step of the same test, so the order of steps matters. The two helpers cancel all alarms
 * first, so they see only an alarm their own step armed.
 */
package com.draredex.mimgulf;

import static com.draredex.mimgulf.UpkeepJobsTest.alarm;
import static com.draredex.mimgulf.UpkeepJobsTest.app;
import static com.draredex.mimgulf.UpkeepJobsTest.broadcastActions;
import static com.draredex.mimgulf.UpkeepJobsTest.cancelAlarms;
import static com.draredex.mimgulf.UpkeepJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.draredex.service.DraredexAlarmReceiver;
import com.draredex.service.DraredexCustomAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules jobs 14-16 rest on: update version checks, push filters, alarm conditions. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepRulesTest {

	/**
	 * Values are pasted into the JSON unescaped, so they must hold no quotes. The version is the
	 * code plus ".0", so code "5" is shown as "5.0" in the dialog text.
	 */
	static String update(String pkg, String name, String code, String force) {
		return "{\"fType\":\"valUpdateAvailable\",\"version_code\":\"" + code + "\",\"version\":\"" + code + ".0\",\"package\":\"" + pkg
				+ "\",\"app_name\":\"" + name + "\",\"force\":\"" + force + "\"}";
	}

	@Test
	public void updateOffersFollowTheVersionAndThePackage() {
		AndroidHost.launch();
		// The dialog from launch is the baseline: if the latest dialog is still this same object
		// after a push, the push opened no dialog.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// this app, not newer than the installed one: no dialog, the offer is dropped
		AndroidHost.push(update("com.draredex.mimgulf", "Mimgulf", "1", "0"));
		assertSame(none, ShadowAlertDialog.getLatestAlertDialog());
		// The "?" default tells a missing key apart from one that is stored: a dropped offer
		// leaves "updatedata" stored as "".
		assertEquals("", prefs().getString("updatedata", "?"));
		// a forced update cannot be dismissed, only exited, and is offered again at the next start
		AndroidHost.push(update("com.draredex.mimgulf", "Mimgulf", "5", "1"));
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals("Exit", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// A second launch shows the forced offer again, which proves it was kept in preferences.
		AndroidHost.launch();
		assertEquals("New version (5.0) available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Clears the stored forced offer so that it does not show again in the steps below.
		prefs().edit().putString("updatedata", "").commit();
		// another app that is not installed: offered for install from the market
		AndroidHost.push(update("com.example.tool", "Tool", "2", "0"));
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Tool(2.0).", shadowOf(install).getMessage());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the click run before the started activity is read.
		AndroidHost.run(100);
		assertEquals("market://details?id=com.example.tool", shadowOf(app()).getNextStartedActivity().getData().toString());
		// another app that is installed: nothing to offer
		PackageInfo tool = new PackageInfo();
		tool.packageName = "com.example.tool";
		// Registers the package with the shadow package manager, so the app sees it as installed.
		shadowOf(app().getPackageManager()).installPackage(tool);
		AndroidHost.push(update("com.example.tool", "Tool", "3", "0"));
		assertSame(install, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", prefs().getString("updatedata", "?"));
	}

	@Test
	public void removePushActsOnlyForThisAccount() {
		UpkeepJobsTest.pbxLogin();
		String remove = "{\"fType\":\"%s\",\"fMsg\":\"valRemove\",\"MUSER\":\"%s\",\"AuthPIN\":\"%s\"}";
		// The PIN matches but MUSER is another account's, so the account stays active. The next
		// push has the right user and the wrong PIN, with the same result.
		AndroidHost.push(String.format(remove, "valNotify", "100120001", "73914026"));
		AndroidHost.push(String.format(remove, "valNotify", "100120002", "73914025"));
		assertTrue(prefs().getBoolean("PBXACTIVATED", false));
		assertEquals("100120002", prefs().getString("puser_name", ""));
		// the type itself is matched ignoring case
		AndroidHost.push(String.format(remove, "VALNOTIFY", "100120002", "73914026"));
		assertFalse(prefs().getBoolean("PBXACTIVATED", false));
	}

	/** Arms the core alarm the app's way, fires it, and tells whether it sent its heartbeats and armed itself again. */
	static boolean coreAlarmBeats() throws Exception {
		// Cancels all alarms, so the lookups below can only find the alarm armed here.
		cancelAlarms();
		new PbxHelper(app()).scheduleCoreAlarm(1000);
		// Clears earlier broadcasts, so only those sent by this firing are counted.
		shadowOf(app()).clearBroadcastIntents();
		// Fires the alarm's PendingIntent directly instead of waiting for its trigger time.
		alarm(DraredexAlarmReceiver.class).operation.send();
		AndroidHost.run(50);
		// triggerAtTime is in wall-clock milliseconds, so this asks whether the next firing is
		// more than 200 s away.
		boolean rearmed = alarm(DraredexAlarmReceiver.class).triggerAtTime > System.currentTimeMillis() + 200000;
		boolean beats = broadcastActions().contains("com.google.android.intent.action.MCS_HEARTBEAT")
				&& broadcastActions().contains("com.draredex.mimgulf.natbroadcast");
		// Heartbeats and re-arming must go together, so a firing that does only one of them fails
		// the test.
		assertEquals(beats, rearmed);
		return beats;
	}

	@Test
	public void alarmsRunOnlyForAnActivatedPbxThatTakesCalls() throws Exception {
		AndroidHost.reset();
		// Not activated: no heartbeats. Activated with valchkIncoming "Y": none. With "F" and
		// PBX_PAGE "N": none. Only "F" together with PBX_PAGE "Y" beats.
		assertFalse(coreAlarmBeats());
		prefs().edit().putBoolean("PBXACTIVATED", true).putString("valchkIncoming", "Y").commit();
		assertFalse(coreAlarmBeats());
		prefs().edit().putString("valchkIncoming", "F").putString("PBX_PAGE", "N").commit();
		assertFalse(coreAlarmBeats());
		prefs().edit().putString("PBX_PAGE", "Y").commit();
		assertTrue(coreAlarmBeats());
		// boot arms the custom alarm and sends no heartbeat itself
		cancelAlarms();
		shadowOf(app()).clearBroadcastIntents();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AndroidHost.run(50);
		assertFalse(broadcastActions().contains("com.draredex.mimgulf.natbroadcast"));
		// the custom alarm starts nothing when no one may call
		prefs().edit().putString("valchkIncoming", "Y").commit();
		alarm(DraredexCustomAlarm.class).operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());
		assertNull(alarm(DraredexAlarmReceiver.class));
	}

	/** A connectivity change; tells whether it armed the core alarm. */
	static boolean connectivityArmsAlarm() {
		cancelAlarms();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast before the alarm is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return alarm(DraredexAlarmReceiver.class) != null;
	}

	@Test
	public void connectivityArmsTheAlarmOnlyWhenAPingIsDue() {
		AndroidHost.reset();
		prefs().edit().putBoolean("PBXACTIVATED", true).commit();
		// Activated but with no GCM_REG_ID, so nothing is armed.
		assertFalse(connectivityArmsAlarm());
		prefs().edit().putString("GCM_REG_ID", "reg-1").putLong("LASTGCMPINGTIME", System.currentTimeMillis()).commit();
		assertFalse(connectivityArmsAlarm());
		// A last ping 2 × 3600 × 1000 = 7,200,000 ms ago makes a ping due. With no active network,
		// the same state arms nothing.
		prefs().edit().putLong("LASTGCMPINGTIME", System.currentTimeMillis() - 2 * 3600 * 1000).commit();
		assertTrue(connectivityArmsAlarm());
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(connectivityArmsAlarm());
	}
}
