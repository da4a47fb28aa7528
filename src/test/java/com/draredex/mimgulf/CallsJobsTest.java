/*
 * Drives the app from launch through AndroidHost against the gsip server and checks three user
 * flows end to end: incoming calls, the call log, and phone contacts. Each test calls launch,
 * which resets the host, and then logs in through the PBX tab so the service is registered before
 * anything else happens. Call pushes arrive as GCM broadcasts, and the call screen is picked up
 * with follow. Results are read back from the shown text, dialogs, toasts and the calllog table of
 * the gtalkpbx database.
 */
package com.draredex.mimgulf;

import static com.draredex.mimgulf.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-8 of JOBS.md: incoming call, call log, contacts; run from the app's start against the stand-in (Bob's device). */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used to date log rows to
	 * yesterday and to three days back.
	 */
	static final long DAY = 86400000L;

	/** The PBX tab logs the device in (the stand-in knows it as Bob, extension 20002). */
	static HomeActivity loginPbx(HomeActivity home) {
		// Selecting tab 1 starts the login; waitFor then polls for up to 20 s until the service
		// reports both activation and registration.
		home.getTabHost().setCurrentTab(1);
		waitFor(() -> AndroidHost.voip().isPbxActivated && AndroidHost.voip().isPRegistered);
		// The extra 500 ms lets work queued after registration run before the test goes on.
		AndroidHost.run(500);
		return home;
	}


	/** The call push the server sends when cli calls this device (fields of PROTOCOL.md section 12). */
	static String callPush(String id, String cli, String name, String rtt) {
		// The JSON is built by concatenation, so the arguments must hold no quotes or backslashes.
		// rtt stays a string so that a test can push a value that is not a number.
		return "{\"fType\":\"valCall\",\"ID\":\"" + id + "\",\"CLI\":\"" + cli + "\",\"User\":\"" + cli + "\",\"CNAME\":\""
				+ name + "\",\"RTP_IP\":\"127.0.0.1\",\"RTP_Port\":\"4000\",\"Local_IP\":\"10.0.0.5\",\"Local_SIG_Port\":\"5060\","
				+ "\"Local_RTP_Port\":\"4002\",\"EN\":\"PCMU\",\"RTT\":\"" + rtt + "\"}";
	}

	static boolean ringing() {
		// Vibration stands for ringing here, because Ringer vibrates in every ringer mode except
		// silent.
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	static String text(View view) {
		return AndroidHost.visibleText(view);
	}

	/** The activity id shows inside the tab tab (a TabGroupActivity). */
	static Object child(HomeActivity home, String tab, String id) {
		// Looks up two levels: first the tab's group from HomeActivity's LocalActivityManager,
		// then the child by id from that group's own manager.
		return ((ActivityGroup) home.getLocalActivityManager().getActivity(tab)).getLocalActivityManager().getActivity(id);
	}

	/** number|name|type of each call log row, oldest first. */
	static String calls() {
		// Opens the app's database directly and reads calllog ordered by _id. Type 0 is outgoing,
		// 1 incoming and 2 missed, as the icon test in CallsRulesTest shows.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("select number, name, type from calllog order by _id", null);
		String rows = "";
		while (c.moveToNext()) {
			rows += c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "\n";
		}
		c.close();
		db.close();
		return rows;
	}

	/** A call made earlier on this phone, written the way the call screen writes one. */
	static void logCall(String number, String name, long date, String type) {
		// insertCallLog takes a raw HashMap. date is epoch ms written as a string, and a duration
		// of 65 s is shown as 00:01:05.
		HashMap row = new HashMap();
		row.put("uid", "");
		row.put("number", number);
		row.put("name", name);
		row.put("date", String.valueOf(date));
		row.put("duration", "65");
		row.put("type", type);
		new PbxHelper(RuntimeEnvironment.getApplication()).insertCallLog(row);
	}

	@Test
	public void incomingCallRingsAnswersDeclinesAndEndsWhenTheCallerHangsUp() {
		loginPbx(AndroidHost.launch());
		// The push for call in1 comes from caller 100120001; follow waits 300 ms and builds the
		// call screen only if that is the next activity started.
		AndroidHost.push(callPush("in1", "100120001", "Alice", "30"));
		CommonCallControl call = AndroidHost.follow(CommonCallControl.class);
		assertTrue(ringing());
		// The shown text lists, in layout order, the name, the caller id, the status and the two
		// buttons.
		assertTrue(text(call.getWindow().getDecorView()).startsWith("Alice\n100120001\nIncoming Call\nAnswer\nDecline\n"));
		ViewGroup answerDecline = (ViewGroup) call.findViewById(R.id.linIncoming);
		// Child 0 of linIncoming is Answer and child 1 is Decline, matching the text order above.
		answerDecline.getChildAt(0).performClick();
		AndroidHost.run(300);
		assertEquals("Connected", call.statusText.getText().toString());
		assertFalse(ringing());
		// Dave calls too while the call runs: the service ignores that push.
		AndroidHost.push(callPush("in2", "100130004", "Dave", "30"));
		// null means no activity was started for the second push.
		assertNull(AndroidHost.follow(CommonCallControl.class));
		call.findViewById(R.id.btnEndCall).performClick();
		// Ending the call from the device finishes the screen at once, but the status text changes
		// later, so the test waits for it.
		assertTrue(call.isFinishing());
		waitFor(() -> call.statusText.getText().toString().equals("Call Ended"));

		AndroidHost.push(callPush("in3", "100130003", "Carol", "30"));
		CommonCallControl declined = AndroidHost.follow(CommonCallControl.class);
		((ViewGroup) declined.findViewById(R.id.linIncoming)).getChildAt(1).performClick();
		assertTrue(declined.isFinishing());
		AndroidHost.run(1000);
		assertFalse(ringing());

		AndroidHost.push(callPush("in4", "100130004", "Dave", "30"));
		CommonCallControl missed = AndroidHost.follow(CommonCallControl.class);
		// The server hangs up in4 before anyone answers, so this call must be handled as missed.
		gsip.Engine.hangUp("in4");
		waitFor(missed::isFinishing);
		assertEquals("Call Ended", missed.statusText.getText().toString());
		assertFalse(ringing());
		// The answered call is logged as type 1, and the declined and unanswered calls as type 2.
		// The ignored second push leaves no row.
		assertEquals("100120001|Alice|1\n100130003|Carol|2\n100130004|Dave|2\n", calls());
	}

	@Test
	public void callLogGroupsByDayCallsAddsAFriendAndDeletes() {
		HomeActivity home = loginPbx(AndroidHost.launch());
		long now = System.currentTimeMillis();
		logCall("100120001", "Alice", now - 3 * DAY, "1");
		logCall("100130003", "", now - DAY, "2");
		home.getTabHost().setCurrentTab(2);
		AndroidHost.run(300);
		CallLog callLog = (CallLog) child(home, "Call Log", "CallLog");
		ListView list = (ListView) callLog.findViewById(R.id.section_list_view);
		String older = new java.text.SimpleDateFormat("MM-dd-yyyy").format(new java.util.Date(now - 3 * DAY));
		// The newest day comes first. An empty name shows nothing, and each number shows as its
		// last five digits (100130003 becomes 30003). The .* lines are left unchecked.
		assertTrue(text(list).matches("Yesterday\n30003\n00:01:05\n.*\n" + older + "\nAlice\n20001\n00:01:05\n.*\n"));

		// Tap Carol's row, which has no name: the confirmation names the number it shows.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call to 30003?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Tap Alice -> confirm -> the call is placed, answered and hung up, and shows under Today.
		list.performItemClick(list.getChildAt(3), 3, 3);
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call to Alice?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CommonCallControl call = AndroidHost.follow(CommonCallControl.class);
		waitFor(() -> call.statusText.getText().toString().equals("Connected"));
		call.findViewById(R.id.btnEndCall).performClick();
		AndroidHost.run(300);
		// The finished call adds a row under a new Today header, which moves Carol's row to
		// position 3.
		assertTrue(text(list).startsWith("Today\nAlice\n20001\n"));
		assertTrue(text(list).contains("Yesterday\n30003\n"));

		// Long press Carol's row -> add as friend; first typing one's own extension, which is refused.
		touch(list, 3, 10, 1000);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Add To Friend List\nDelete\n", text(menu.getWindow().getDecorView()));
		menu.findViewById(R.id.AddNick).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		EditText extension = (EditText) add.findViewById(R.id.etPhone);
		// The dialog is prefilled with the number as the row shows it.
		assertEquals("30003", extension.getText().toString());
		extension.setText("20002");
		add.findViewById(R.id.btnOk).performClick();
		// 20002 is this device's own extension, so the add is refused.
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You cannot add your own extension."));
		touch(list, 3, 10, 1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.AddNick).performClick();
		// The second try sends the prefilled 30003. The confirmation depends on the server's
		// reply, which is why the test waits for it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		waitFor(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Extension 30003 added."));
		// The friend is stored under the full number, 100130003.
		assertTrue(callLog.dialerUtils.findFriend("100130003").found);

		// Now a friend, the menu offers only Delete, which removes the record.
		touch(list, 3, 10, 1000);
		menu = ShadowDialog.getLatestDialog();
		assertEquals("Delete\n", text(menu.getWindow().getDecorView()));
		menu.findViewById(R.id.linDelete).performClick();
		assertEquals("1 record deleted ", ShadowToast.getTextOfLatestToast());
		assertFalse(text(list).contains("30003"));
		// Deleting removes Carol's row from the log, leaving the seeded incoming row and the
		// outgoing call just made.
		assertEquals("100120001|Alice|1\n100120001|Alice|0\n", calls());
	}

	static ContactsNumber open(HomeActivity home, ListView contacts, int row) {
		// A plain item click, followed by 300 ms, opens the number screen inside the Contacts tab.
		contacts.performItemClick(contacts.getChildAt(row), row, row);
		AndroidHost.run(300);
		return (ContactsNumber) child(home, "Contacts", "ContactsNumber");
	}

	/** A finger down on a row of list, held ms, moved to x and lifted (Robolectric's clock moves only when told). */
	static void touch(ListView list, int row, float x, long ms) {
		// Event times come from uptimeMillis. idleFor advances Robolectric's clock by ms, so a
		// long-press check sees the hold.
		long t = SystemClock.uptimeMillis();
		// The touch lands 5 px below the row's top, starting at x 10.
		float y = list.getChildAt(row).getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		// Another 200 ms lets any click or long-press callbacks posted after the lift run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AndroidHost.run(300);
	}

	@Test
	public void contactsShowNumbersCallAndGoBack() {
		AndroidHost.PhoneContacts phone = Robolectric.setupContentProvider(AndroidHost.PhoneContacts.class, ContactsContract.AUTHORITY);
		// Contact 1 has no phone flag and is not listed. Contact 2's only number is this device's
		// 20002.
		phone.db.execSQL("insert into contacts values (1, 'Zoe Nonumber', '0'), (2, 'Bob Me', '1'), (3, 'Alice', '1')");
		// data2 is the phone type, shown later as 3 Work and 2 Mobile; contact 3 has one number of
		// each.
		phone.db.execSQL("insert into data values (1, 2, '20002', 2), (2, 3, '20001', 3), (3, 3, '(555) 123-0001', 2)");
		HomeActivity home = loginPbx(AndroidHost.launch());
		home.getTabHost().setCurrentTab(3);
		AndroidHost.run(300);
		ListView contacts = ((Contacts) child(home, "Contacts", "Contacts")).contactList;
		// The list is in name order, and Zoe is left out.
		assertEquals("Alice\nBob Me\n", text(contacts));

		// Bob's own number: calling oneself is refused.
		ContactsNumber own = open(home, contacts, 1);
		// Opening a contact hides the list, so the list shows no text.
		assertEquals("", text(contacts));
		// A 190 px move within 50 ms, a swipe rather than a long press, asks to call the row's
		// number; for 20002 a toast refuses it.
		touch((ListView) own.findViewById(R.id.numberList), 0, 200, 50);
		assertEquals("You cannot call your own extension.", ShadowToast.getTextOfLatestToast());
		assertNull(AndroidHost.follow(CommonCallControl.class));
		own.onBackPressed();
		AndroidHost.run(300);
		// Back finishes the number screen and shows the list again.
		assertTrue(own.isDestroyed());
		assertEquals("Alice\nBob Me\n", text(contacts));

		ContactsNumber alice = open(home, contacts, 0);
		ListView numbers = (ListView) alice.findViewById(R.id.numberList);
		assertEquals("Alice\n20001\nWork\n(555) 123-0001\nMobile\nCall\n", text(alice.getWindow().getDecorView()));
		touch(numbers, 0, 200, 50);
		CommonCallControl call = AndroidHost.follow(CommonCallControl.class);
		// The call screen shows the five-digit number expanded to 100120001.
		assertTrue(text(call.getWindow().getDecorView()).startsWith("Alice\n100120001\n"));
		waitFor(() -> call.statusText.getText().toString().equals("Connected"));
		call.findViewById(R.id.btnEndCall).performClick();

		// A plain tap hands the number to the dial pad.
		numbers.performItemClick(numbers.getChildAt(1), 1, 1);
		AndroidHost.run(300);
		assertEquals(0, home.getTabHost().getCurrentTab());
		assertTrue(text(home.getWindow().getDecorView()).contains("(555) 123-0001\n1\n2\n3\n"));
	}
}
