/*
 * Exercises the app's upkeep paths from the trigger that starts each one: menu and key events,
 * JSON pushes through AndroidHost.push, update offers through gsip.Server and a local HTTP file
 * server, boot and connectivity broadcasts with the alarms they schedule, the uncaught exception
 * handler, and the migration broadcasts. The helpers read state back from Robolectric shadows:
 * broadcasts the application sent, posted notifications, scheduled alarms, the gplexpbx
 * preferences and the friend table in gtalkpbx. Broadcast and alarm lists build up during a test,
 * so several helpers count, clear or cancel them around each step to see only what that step
 * caused.
 */
package com.draredex.mimgulf;

import static com.draredex.mimgulf.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draredex.service.DraredexAlarmReceiver;
import com.draredex.service.DraredexCustomAlarm;
import com.draredex.service.DraredexVoip;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 13-18 (JOBS.md), each run from the trigger Android or the user gives it. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepJobsTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// Mode 0 is private; this is the file the account keys are stored in.
		return app().getSharedPreferences("gplexpbx", 0);
	}

	/** The launcher start, then the PBX tab: this device signs in as Bob (server.txt), whose list holds Alice. */
	static HomeActivity pbxLogin() {
		HomeActivity home = AndroidHost.launch();
		// setCurrentTab selects the PBX tab directly, without a tab click.
		home.getTabHost().setCurrentTab(home.pbxTabIndex);
		waitFor(() -> AndroidHost.visibleText(home.getWindow().getDecorView()).contains("alice (Alice)"));
		// the list's first presence poll is answered, so that its answer comes before what a test does next
		waitFor(() -> serverReplies().contains("\"rCount\""));
		AndroidHost.run(100);
		return home;
	}

	/** The server replies the service has broadcast so far. */
	static String serverReplies() {
		// Joins the GSLMESSAGE extra of every ACTION_GSLMESSAGE broadcast, one per line, so
		// callers can search all replies at once with contains.
		String replies = "";
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if ("com.draredex.mimgulf.ACTION_GSLMESSAGE".equals(i.getAction())) {
				replies += i.getStringExtra("GSLMESSAGE") + "\n";
			}
		}
		return replies;
	}

	static String notifications() {
		String text = "";
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// One "title: text" line per posted notification; a missing title or text shows as
			// null through string concatenation.
			text += n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
		}
		return text;
	}

	static List<String> friendIds() {
		SQLiteDatabase db = app().openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
		// Ordering by fid gives a fixed order that tests can compare with an expected list.
		Cursor c = db.rawQuery("select fid from friend order by fid", null);
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		db.close();
		return ids;
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The scheduled alarm whose PendingIntent goes to receiver, or null. */
	static ScheduledAlarm alarm(Class<?> receiver) {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			// Matches by the class name of the component in the intent saved in the alarm's
			// PendingIntent and returns the first match.
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				return a;
			}
		}
		return null;
	}

	static void cancelAlarms() {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			// Cancelling every alarm lets later checks see only the alarms armed after this point.
			alarmManager().cancel(a.operation);
		}
	}

	static List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	/** The alpha of the list row that shows text. */
	static float rowAlpha(View view, String text) {
		// On a TextView with exactly this text, climbs to the ancestor directly under the
		// ListView, which is the row, and returns that row's alpha. Alpha is never negative, so -1
		// means no match, and alpha >= 0 below marks a hit.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			while (!(view.getParent() instanceof ListView)) {
				view = (View) view.getParent();
			}
			return view.getAlpha();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			float alpha = rowAlpha(((ViewGroup) view).getChildAt(i), text);
			if (alpha >= 0) {
				return alpha;
			}
		}
		return -1;
	}

	static void storeAccount(String user, String pass) {
		// Brand code is always 1234 here; the account id goes into both auth_id and user_name.
		prefs().edit().putString("brand_code", "1234").putString("auth_id", user).putString("user_name", user)
				.putString("password", pass).commit();
	}

	@Test
	public void job13MenusAndDialogs() {
		storeAccount("300100", "secret1");
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added before launch so the service finds a sensor at start; the test
		// later checks that the service itself is the registered listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		HomeActivity home = AndroidHost.launch();
		DraredexVoip voip = home.voipService;
		waitFor(() -> voip.isRegistered);
		assertTrue(shadowOf(sensors).hasListener(voip));
		// option logo -> app menu; a menu dismissed with back does nothing
		home.findViewById(R.id.imgOptionLogo).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Brand PIN\nSettings\nAbout\nExit\n", AndroidHost.visibleText(menu.getWindow().getDecorView()));
		// Back closes the menu without starting any activity, as the null next-activity check
		// confirms.
		menu.onBackPressed();
		assertFalse(menu.isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The same dialog object is shown again, so its About entry can be tapped.
		menu.show();
		menu.findViewById(R.id.linAbout).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AndroidHost.visibleText(about.getWindow().getDecorView()).contains("About\nMimgulf\nMake low cost calls over the internet."));
		// the menu key opens the same menu: brand and settings open Registration
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Lets the menu key's dialog show before the latest dialog is read.
		AndroidHost.run(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.linBrand).performClick();
		// Brand PIN and Settings start an activity whose intent carries the brandpin or setting
		// flag respectively.
		assertTrue(shadowOf(app()).getNextStartedActivity().getBooleanExtra("brandpin", false));
		home.findViewById(R.id.imgOptionLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linSetting).performClick();
		assertTrue(shadowOf(app()).getNextStartedActivity().getBooleanExtra("setting", false));
		// on the PBX tab the menu is the PBX menu
		home.getTabHost().setCurrentTab(home.pbxTabIndex);
		waitFor(() -> AndroidHost.visibleText(home.getWindow().getDecorView()).contains("alice (Alice)"));
		home.findViewById(R.id.imgOptionLogo).performClick();
		Dialog pbxMenu = ShadowDialog.getLatestDialog();
		// On the PBX tab the same logo opens a different menu with these five entries.
		assertEquals("Profile\nChange Name\nAdd Extension\nAbout Social PBX\nExit\n", AndroidHost.visibleText(pbxMenu.getWindow().getDecorView()));
		pbxMenu.findViewById(R.id.linAbout).performClick();
		assertTrue(AndroidHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Call your friends by extension for free."));
		home.findViewById(R.id.imgOptionLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linProfile).performClick();
		AndroidHost.run(200);
		assertTrue(AndroidHost.visibleText(home.getWindow().getDecorView()).contains("User ID\n1001-20002"));
		home.findViewById(R.id.imgOptionLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linActivateName).performClick();
		AndroidHost.run(200);
		assertTrue(AndroidHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Change Name\nName\nBob"));
		home.findViewById(R.id.imgOptionLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linAddExtension).performClick();
		AndroidHost.run(200);
		assertTrue(AndroidHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Add Extension"));
		// exit: unregisters, stops the service, closes
		home.findViewById(R.id.imgOptionLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linExit).performClick();
		AndroidHost.run(300);
		// voip was captured before exit, so its fields can still be read after the host lets go of
		// its controller.
		assertFalse(voip.isRegistered);
		assertNull(AndroidHost.voipController);
		assertFalse(shadowOf(sensors).hasListener(voip));
		assertTrue(home.isFinishing());
		// The last step of exit is starting ClearActivity.
		assertEquals(ClearActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job14Pushes() {
		HomeActivity home = pbxLogin();
		View screen = home.getWindow().getDecorView();
		// friend added: a row and a notification
		AndroidHost.push("{\"fType\":\"valFRIENDS\",\"rUserid\":\"100130004\",\"rCell_number\":\"15551230004\",\"rPresence\":\"1\","
				+ "\"rApproved\":\"\",\"rNick\":\"dave\",\"CName\":\"Dave\"}");
		// The test checks right after push returns: the friend table now holds both ids in fid
		// order, and the new row is labelled with its nick.
		assertEquals(Arrays.asList("100120001", "100130004"), friendIds());
		assertTrue(notifications().contains("New friend added: dave has just  joined Social PBX."));
		// Presence "1" gives the row full alpha.
		assertEquals(1f, rowAlpha(screen, "dave"), 0);
		// presence update: the list is drawn again with Alice offline
		AndroidHost.push("{\"fType\":\"valPresenseUpdate\",\"rUserid\":\"100120001\",\"rPresence\":\"0\"}");
		// Presence "0" dims the row to about 0.3; the 0.01 delta allows for float rounding.
		assertEquals(0.3f, rowAlpha(screen, "alice (Alice)"), 0.01);
		// friend sync: the silent list fetch brings the server's presence (Alice online) back
		AndroidHost.push("{\"fType\":\"valFRIENDSYNC\"}");
		// The sync fetches the list from the server, so the restored alpha is waited on, not
		// asserted at once.
		waitFor(() -> rowAlpha(screen, "alice (Alice)") == 1f);
		// update available: the dialog
		AndroidHost.push("{\"fType\":\"valUpdateAvailable\",\"version_code\":\"5\",\"version\":\"1.5\",\"package\":\"com.draredex.mimgulf\","
				+ "\"app_name\":\"Mimgulf\",\"force\":\"0\"}");
		// The message shows the version field, 1.5, not version_code.
		assertEquals("New version (1.5) available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// notify-remove: the value must match exactly, then the PBX data is reset
		String remove = "{\"fType\":\"valNotify\",\"fMsg\":\"%s\",\"MUSER\":\"100120002\",\"AuthPIN\":\"73914026\"}";
		// Only fMsg differs between the two pushes: lower-case valremove leaves the PBX activated.
		AndroidHost.push(String.format(remove, "valremove"));
		assertTrue(prefs().getBoolean("PBXACTIVATED", false));
		AndroidHost.push(String.format(remove, "valRemove"));
		assertFalse(prefs().getBoolean("PBXACTIVATED", false));
		// The default "?" tells an emptied value from a missing key, so this passes only if
		// puser_name was set to "".
		assertEquals("", prefs().getString("puser_name", "?"));
		assertEquals(Arrays.asList(), friendIds());
	}

	/** A file server on this machine; a file whose name holds "slow" waits at gate after its first 2 KB. */
	static HttpServer fileServer(byte[] file, CountDownLatch gate) throws Exception {
		// Port 0 lets the system pick a free port; callers read it back from getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The full length is sent up front, so the client knows the total size before any
			// pause.
			exchange.sendResponseHeaders(200, file.length);
			OutputStream out = exchange.getResponseBody();
			// The first 2048 bytes are written and flushed before any wait; of a 5000-byte file
			// that is 40.96 %, shown as 40 %.
			out.write(file, 0, 2048);
			out.flush();
			try {
				// Only paths containing slow wait on the gate; once the latch is counted down it
				// never blocks again.
				if (exchange.getRequestURI().getPath().contains("slow")) {
					gate.await();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the pool thread still sees the interruption.
				Thread.currentThread().interrupt();
			}
			out.write(file, 2048, file.length - 2048);
			out.close();
		});
		// A cached pool lets one request block on the gate while others are still served.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	/** The engine offers url on the next registration, which a connectivity change brings; returns the dialog shown. */
	static AlertDialog offerUpdate(String url) {
		// The latest dialog is kept so a dialog shown before this offer is not mistaken for a new
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		String registered = "com.draredex.mimgulf.registrationaction";
		// Counts registration broadcasts so far; the wait below needs at least one more.
		int registrations = Collections.frequency(broadcastActions(), registered);
		gsip.Server.update = url;
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> Collections.frequency(broadcastActions(), registered) > registrations);
		AndroidHost.run(300);
		// Null means no new alert dialog appeared, which is how a rejected offer shows.
		return ShadowAlertDialog.getLatestAlertDialog() == before ? null : ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void job15UpdateDownload() throws Exception {
		byte[] file = new byte[5000];
		for (int i = 0; i < file.length; i++) {
			// i * 7 cut to a byte gives a varying pattern, so a truncated or reordered download
			// fails Arrays.equals; for example i = 37 gives 259, stored as 3.
			file[i] = (byte) (i * 7);
		}
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer http = fileServer(file, gate);
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// The download is checked in the Mimgulf folder under external storage.
		File folder = new File(Environment.getExternalStorageDirectory(), "Mimgulf");
		try {
			storeAccount("300100", "secret1");
			AndroidHost.launch();
			waitFor(() -> AndroidHost.voip().isRegistered);
			// a file of another brand is no update for this app
			assertNull(offerUpdate(base + "5678_2.apk"));
			// an update -> Update Now -> the file is downloaded, with its notification
			AlertDialog offer = offerUpdate(base + "00000_2.apk");
			// The version in the message, 2, matches the number after the underscore in the file
			// name.
			assertEquals("New version (2) available.", shadowOf(offer).getMessage());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> notifications().contains("Downloaded Successfully"));
			assertTrue(Arrays.equals(file, Files.readAllBytes(new File(folder, "00000_2.apk").toPath())));
			// a second update, cancelled while it downloads: it stops, leaves no file and reports no download
			String downloaded = "com.draredex.mimgulf.updatedownloaded";
			offer = offerUpdate(base + "00000_3slow.apk");
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// 40 % is the 2048 of 5000 bytes sent before the server waits at the gate.
			waitFor(() -> notifications().contains("40 % downloaded"));
			// The cancel is sent while the server is blocked; the gate opens only afterwards, so
			// the remaining bytes arrive after the cancel.
			app().sendBroadcast(new Intent("DownloadCancel").putExtra("isCancelled", true));
			AndroidHost.run(100);
			gate.countDown();
			waitFor(() -> !new File(folder, "00000_3slow.apk").exists());
			AndroidHost.run(300);
			// The notification keeps the last progress, and the downloaded broadcast was sent only
			// once, for the first file.
			assertTrue(notifications().contains("40 % downloaded"));
			assertEquals(1, Collections.frequency(broadcastActions(), downloaded));
		} finally {
			// Opening the gate again lets a blocked server thread finish before stop(0) returns.
			gate.countDown();
			http.stop(0);
		}
	}

	@Test
	public void job16BackgroundUpkeep() throws Exception {
		// A contacts provider registered under the contacts authority; the test writes its rows
		// straight into its db.
		AndroidHost.PhoneContacts phone = Robolectric.setupContentProvider(AndroidHost.PhoneContacts.class, ContactsContract.AUTHORITY);
		// boot on a phone whose PBX was never activated: the custom alarm starts nothing
		AndroidHost.reset();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AndroidHost.run(100);
		// The custom alarm is fired by sending its PendingIntent directly, as the alarm manager
		// would.
		alarm(DraredexCustomAlarm.class).operation.send();
		AndroidHost.run(300);
		assertNull(alarm(DraredexAlarmReceiver.class));
		assertNull(AndroidHost.voipController);
		HomeActivity home = pbxLogin();
		// a connectivity change arms the core alarm within seconds
		cancelAlarms();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AndroidHost.run(100);
		// The core alarm must be due within 3000 ms of now.
		assertTrue(alarm(DraredexAlarmReceiver.class).triggerAtTime <= System.currentTimeMillis() + 3000);
		// a contacts change: the new contacts are synced, and Carol, whose number it is, joins the list
		phone.db.execSQL("insert into contacts values (7, 'Carol C', '1'), (8, 'Short', '1')");
		phone.db.execSQL("insert into data values (1, 7, '+1 555 123 0003', 2), (2, 8, '555-1', 2)");
		// A change notified on the contacts vCard URI is the trigger for the sync that follows.
		app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_VCARD_URI, null);
		waitFor(() -> friendIds().contains("100130003"));
		// boot (the service is gone): the custom alarm, then the service with the core alarm
		AndroidHost.voipController.destroy();
		AndroidHost.voipController = null;
		cancelAlarms();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AndroidHost.run(100);
		// Right after boot only the custom alarm is armed, not the core one.
		assertNull(alarm(DraredexAlarmReceiver.class));
		alarm(DraredexCustomAlarm.class).operation.send();
		AndroidHost.run(300);
		assertTrue(AndroidHost.voipController != null);
		// the core alarm: heartbeats and a NAT ping, and it is armed again
		int pings = gsip.Engine.natPings;
		// Clears earlier broadcasts so the check below sees only what this alarm sent.
		shadowOf(app()).clearBroadcastIntents();
		alarm(DraredexAlarmReceiver.class).operation.send();
		AndroidHost.run(300);
		assertTrue(broadcastActions().containsAll(Arrays.asList("com.google.android.intent.action.GTALK_HEARTBEAT",
				"com.google.android.intent.action.MCS_HEARTBEAT", "com.draredex.mimgulf.natbroadcast")));
		assertTrue(gsip.Engine.natPings > pings);
		// After firing, the core alarm is armed again more than 200 s ahead.
		assertTrue(alarm(DraredexAlarmReceiver.class).triggerAtTime > System.currentTimeMillis() + 200000);
	}

	@Test
	public void job17CrashReport() {
		GApplication app = (GApplication) app();
		List<Throwable> killed = new ArrayList<Throwable>();
		app.defaultHandler = (thread, ex) -> killed.add(ex); // the runtime's own handler, which ends the process
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The app installed AppCrashHandler as the default handler before this test ran.
		assertTrue(handler instanceof AppCrashHandler);
		// a crash, the next start offers the mail
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
		// The handler passes the exception on to the default handler exactly once.
		assertEquals(1, killed.size());
		// The stored report starts with the exception's toString.
		assertTrue(prefs().getString("crashreport", "").startsWith("java.lang.IllegalStateException: first crash"));
		AndroidHost.launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Application crashed last time unexpectedly,mail error report?", shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.run(100);
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("first crash"));
		// The default "?" proves the report key is still there but now empty.
		assertEquals("", prefs().getString("crashreport", "?"));
		// another crash, cancelled: cleared, no mail, and the start after it asks nothing
		handler.uncaughtException(new Thread(), new RuntimeException("second crash"));
		AndroidHost.launch();
		offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.run(100);
		// Cancelling starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", prefs().getString("crashreport", "?"));
		AndroidHost.launch();
		// No new dialog on the third launch: the latest is still the one cancelled before.
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The account this app answers a DRAREDEX_MIGRATE_SERVICE broadcast with, as the old dialer would. */
	static Intent migrateAnswer(String appInfo) {
		// Clears earlier broadcasts so only the answer to this request is found.
		shadowOf(app()).clearBroadcastIntents();
		app().sendBroadcast(new Intent("DRAREDEX_MIGRATE_SERVICE").putExtra("appInfo", appInfo));
		AndroidHost.run(100);
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if ("DRAREDEX_MIGRATE_SERVICE_RESPONSE".equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void job18Migration() {
		// the answering side: a standard account, then one with the PBX activated
		storeAccount("300100", "secret1");
		// A request with appInfo com.other gets no answer; com.draredex does.
		assertNull(migrateAnswer("com.other"));
		Intent standard = migrateAnswer("com.draredex");
		prefs().edit().putString("auth_id", "300101").putString("user_name", "300101").putString("password", "secret2")
				.putString("puser_name", "100130003").putString("pauth_id", "c0de").putString("ppassword", "5ec7")
				.putString("btn", "5551230003").putBoolean("PBXACTIVATED", true).commit();
		Intent pbx = migrateAnswer("com.draredex");
		// arg6 carries the PBX user name.
		assertEquals("100130003", pbx.getStringExtra("arg6"));
		// the importing side: a fresh phone with the old dialer installed
		prefs().edit().clear().commit();
		PackageInfo old = new PackageInfo();
		old.packageName = "com.draredex.gplexdialer";
		// The old dialer package being installed makes launch show the uninstall dialog.
		shadowOf(app().getPackageManager()).installPackage(old);
		AndroidHost.launch();
		Dialog uninstall = ShadowDialog.getLatestDialog();
		assertTrue(AndroidHost.visibleText(uninstall.getWindow().getDecorView()).contains("An older version of this app is installed."));
		// Replays the captured answer as if the old dialer sent it; puser_name stays empty for a
		// standard account.
		app().sendBroadcast(standard);
		AndroidHost.run(100);
		assertEquals(Arrays.asList("1234", "300100", "300100", "secret1", ""), Arrays.asList(prefs().getString("brand_code", ""),
				prefs().getString("auth_id", ""), prefs().getString("user_name", ""), prefs().getString("password", ""),
				prefs().getString("puser_name", "")));
		app().sendBroadcast(pbx);
		AndroidHost.run(100);
		// The PBX answer overwrites the account and adds the PBX values and the activated flag.
		assertEquals(Arrays.asList("300101", "secret2", "100130003", "c0de", "5551230003"), Arrays.asList(prefs().getString("auth_id", ""),
				prefs().getString("password", ""), prefs().getString("puser_name", ""), prefs().getString("pauth_id", ""),
				prefs().getString("btn", "")));
		assertTrue(prefs().getBoolean("PBXACTIVATED", false));
		uninstall.findViewById(R.id.btnOk).performClick();
		Intent delete = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The delete intent names the old package with a package: URI.
		assertEquals("package:com.draredex.gplexdialer", delete.getData().toString());
	}
}
