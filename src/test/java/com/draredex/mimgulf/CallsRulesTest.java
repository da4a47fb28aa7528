/*
 * Checks the rules the call tests rely on, each from a fresh launch and using CallsJobsTest's
 * helpers. The first test covers how the call log adapter places day headers and type icons. The
 * second covers which pushes start an incoming call. The third covers when the ringer stops by
 * itself.
 */
package com.draredex.mimgulf;

import static com.draredex.mimgulf.CallsJobsTest.DAY;
import static com.draredex.mimgulf.CallsJobsTest.callPush;
import static com.draredex.mimgulf.CallsJobsTest.ringing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules jobs 6-7 rest on: call log sections and type icons, call push dispatch, the ringer timeout. */
@RunWith(RobolectricTestRunner.class)
public class CallsRulesTest {

	@Test
	public void callLogPutsOneHeaderBeforeEachDayAndAnIconForEachCallType() {
		HomeActivity home = AndroidHost.launch();
		long now = System.currentTimeMillis();
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		// Six rows spread over four days, one of them a year ago, inserted out of order; the types
		// are 0 out, 1 in and 2 missed.
		CallsJobsTest.logCall("15551239000", "", lastYear.getTimeInMillis(), "0");
		CallsJobsTest.logCall("100120001", "Alice", now - 3 * DAY, "1");
		CallsJobsTest.logCall("100130003", "Carol", now - 3 * DAY, "0");
		CallsJobsTest.logCall("100130004", "Dave", now - DAY, "2");
		CallsJobsTest.logCall("15551239001", "", now, "1");
		CallsJobsTest.logCall("100120001", "Alice", now, "0");
		home.getTabHost().setCurrentTab(2);
		AndroidHost.run(300);
		ListView list = (ListView) ((CallLog) CallsJobsTest.child(home, "Call Log", "CallLog")).findViewById(R.id.section_list_view);
		ListAdapter rows = list.getAdapter();
		SimpleDateFormat day = new SimpleDateFormat("MM-dd-yyyy");
		String shown = "";
		// The test walks the adapter rather than the views on screen, so every row is checked.
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			View view = rows.getView(i, null, list);
			// Header rows are String items and cannot be selected. Call rows are HashMaps that
			// hold a CallItem under the key callitem.
			if (row instanceof String) {
				assertFalse(rows.isEnabled(i));
				shown += "[" + row + "] ";
			} else {
				assertTrue(rows.isEnabled(i));
				ImageView type = (ImageView) view.findViewById(R.id.imgCallType);
				shown += ((CallItem) ((HashMap) row).get("callitem")).number + ":"
						+ shadowOf(type.getDrawable()).getCreatedFromResId() + " ";
			}
		}
		int out = android.R.drawable.sym_call_outgoing;
		int in = android.R.drawable.sym_call_incoming;
		int missed = android.R.drawable.sym_call_missed;
		// The newest day comes first, and within a day the later-inserted row comes first; days
		// older than yesterday are shown as MM-dd-yyyy.
		assertEquals("[Today] 100120001:" + out + " 15551239001:" + in + " [Yesterday] 100130004:" + missed + " ["
				+ day.format(new Date(now - 3 * DAY)) + "] 100130003:" + out + " 100120001:" + in + " ["
				+ day.format(lastYear.getTime()) + "] 15551239000:" + out + " ", shown);
	}

	@Test
	public void callPushRingsOnlyWithAPbxLoginAndIsKnownByItsTypeInAnyCase() {
		HomeActivity home = AndroidHost.launch();
		// Before the PBX login, a valid call push starts no screen and does not ring.
		AndroidHost.push(callPush("in1", "100120001", "Alice", "30"));
		assertNull(AndroidHost.follow(CommonCallControl.class));
		assertFalse(ringing());

		CallsJobsTest.loginPbx(home);
		// valCallBack is a different type, so nothing starts.
		AndroidHost.push(callPush("in2", "100120001", "Alice", "30").replace("valCall", "valCallBack"));
		assertNull(AndroidHost.follow(CommonCallControl.class));
		assertFalse(ringing());
		// VALCALL in upper case still starts a call, so the type is matched regardless of case.
		AndroidHost.push(callPush("in3", "100120001", "Alice", "30").replace("valCall", "VALCALL"));
		CommonCallControl call = AndroidHost.follow(CommonCallControl.class);
		assertEquals("Incoming Call", call.statusText.getText().toString());
		assertTrue(ringing());
		((ViewGroup) call.findViewById(R.id.linIncoming)).getChildAt(1).performClick();
	}

	@Test
	public void ringerStopsAfterThePushedRingTimeOrFiftySecondsWhenItIsNoNumber() {
		CallsJobsTest.loginPbx(AndroidHost.launch());
		// An RTT of "soon" is not a number, yet the phone is still ringing after 1.5 s, and
		// declining stops it.
		AndroidHost.push(callPush("in1", "100120001", "Alice", "soon"));
		CommonCallControl call = AndroidHost.follow(CommonCallControl.class);
		AndroidHost.run(1500);
		assertTrue(ringing());
		((ViewGroup) call.findViewById(R.id.linIncoming)).getChildAt(1).performClick();
		AndroidHost.waitFor(() -> call.statusText.getText().toString().equals("Call Ended"));
		assertFalse(ringing());

		// With an RTT of 5, the ringing stops by itself within waitFor's 20 s, while the screen
		// stays open and still reads Incoming Call.
		AndroidHost.push(callPush("in2", "100130004", "Dave", "5"));
		CommonCallControl timed = AndroidHost.follow(CommonCallControl.class);
		assertTrue(ringing());
		AndroidHost.waitFor(() -> !ringing());
		assertEquals("Incoming Call", timed.statusText.getText().toString());
		assertFalse(timed.isFinishing());
		((ViewGroup) timed.findViewById(R.id.linIncoming)).getChildAt(1).performClick();
	}
}
