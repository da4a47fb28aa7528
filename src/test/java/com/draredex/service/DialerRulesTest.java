/*
 * Checks how DraredexVoip reads engine replies passed to its callBack, and how the dial pad edits
 * its field. Each reply is built as the numeric code followed by the body, encoded as bytes and
 * sent with a call id and a PBX flag. The call states that DialerJobsTest.callStates reports pile
 * up through a test, so later indexes count the states of earlier steps. The voip object and its
 * static in_call are shared by every step of a test.
 */
package com.draredex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;

import com.draredex.mimgulf.AndroidHost;
import com.draredex.mimgulf.DialPad;
import com.draredex.mimgulf.DialerJobsTest;
import com.draredex.mimgulf.HomeActivity;
import com.draredex.mimgulf.PbxHelper;
import com.draredex.mimgulf.R;
import com.draredex.mimgulf.TabDialPad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules jobs 1-5 rest on: engine replies as DraredexVoip reads them, and the dial field's editing. */
@RunWith(RobolectricTestRunner.class)
public class DialerRulesTest {

	HomeActivity home;
	DraredexVoip voip;

	@Before
	public void start() {
		// in_call is static, so a value left by another test would otherwise leak into this one.
		DraredexVoip.in_call = 0;
		home = AndroidHost.launch();
		voip = AndroidHost.voip();
		// the start's brand reply (no brand yet: INVALID BRAND) is in before a test feeds its own replies
		for (int i = 0; i < 30 && PbxHelper.prefs.getString("BNAME", "").equals(""); i++) {
			AndroidHost.run(100);
		}
	}

	@Test
	public void registrationRepliesSetStatusBrandUrlBalanceAndTtl() {
		voip.isRegistered = false;
		try {
			// A 201 body with only two fields throws before isRegistered changes.
			reply(201, "Registered|x", "", 0);
			fail("a 201 reply needs three fields");
		} catch (ArrayIndexOutOfBoundsException e) {
			assertFalse(voip.isRegistered);
		}
		// Fields are status|brand URL|empty|balance|TTL. A TTL of 8 is stored as 8, a non-numeric
		// TTL keeps the last value, and 120 is stored as 110.
		reply(201, "Ready|brand.example.org||4.00|8|x", "", 0);
		assertEquals(8, voip.regTTLTime);
		reply(201, "Ready|brand.example.org||4.00|soon|x", "", 0);
		assertEquals(8, voip.regTTLTime);
		reply(201, "Ready|brand.example.org||4.00|120|x", "", 0);
		assertTrue(voip.isRegistered);
		assertEquals("Ready", voip.regStat);
		assertEquals("brand.example.org", PbxHelper.prefs.getString("BURL", ""));
		assertEquals("4.00", voip.balance);
		assertEquals(110, voip.regTTLTime);

		// With the PBX flag set, only pregStat and isPRegistered change; BURL, balance and TTL
		// keep the standard account's values.
		reply(201, "PBX ready|pbx.example.org||9.99|60|x", "", 1);
		assertEquals("PBX ready", voip.pregStat);
		assertTrue(voip.isPRegistered);
		assertEquals("brand.example.org", PbxHelper.prefs.getString("BURL", ""));
		assertEquals("4.00", voip.balance);
		assertEquals(110, voip.regTTLTime);

		// A 401 clears registration but still stores its second field as BURL.
		reply(401, "Refused|other.example.org||x", "", 0);
		assertFalse(voip.isRegistered);
		assertEquals("Refused", voip.regStat);
		assertEquals("other.example.org", PbxHelper.prefs.getString("BURL", ""));
	}

	@Test
	public void trimCodeDropsALeadingNumericPrefixAndCode() {
		// The leading three-digit code is dropped. "100900x100" loses both "100" and "900". A body
		// with no leading digits is left as it is.
		assertEquals("Registered|x", voip.trimCode(201, "201Registered|x"));
		assertEquals("BAL 12021", voip.trimCode(202, "202BAL 12021"));
		assertEquals("x100", voip.trimCode(900, "100900x100"));
		assertEquals("abc212def", voip.trimCode(212, "abc212def"));
		try {
			// A reply shorter than three characters throws.
			voip.trimCode(201, "20");
			fail("a reply needs three characters");
		} catch (StringIndexOutOfBoundsException e) {
		}
	}

	@Test
	public void callStatesFollowOnlyTheCurrentCall() {
		CallItem older = new CallItem("c1", "555", "555", "", false, false);
		// The older call started 5 s earlier, so its end is reported at once and is not delayed.
		older.initiateTime -= 5000;
		voip.CallItemList.add(older);
		voip.lastCid = "c1";
		DraredexVoip.in_call = 1;
		// c0 is not lastCid, so its reply adds no state.
		reply(180, "Ringing", "c0", 0);
		assertEquals(Arrays.asList(), DialerJobsTest.callStates());
		reply(100, "Trying", "c1", 0);
		assertTrue(voip.GOT_INVITE);
		reply(180, "Ringing", "c1", 0);
		reply(200, "OK", "c1", 0);
		assertTrue(voip.isLastCallConnected);
		reply(900, "Call Ended", "c1", 0);
		assertEquals(Arrays.asList("Trying", "Ringing", "Connected", "Call Ended"), DialerJobsTest.callStates());
		assertEquals(0, DraredexVoip.in_call);
		assertNull(voip.getCallItem("c1"));

		// a call that ends within 2 s of its start is told 800 ms later, so that its screen is up
		voip.CallItemList.add(new CallItem("c2", "556", "556", "", false, false));
		voip.lastCid = "c2";
		reply(900, "Call Ended", "c2", 0);
		assertEquals(4, DialerJobsTest.callStates().size());
		for (int i = 0; i < 30 && DialerJobsTest.callStates().size() == 4; i++) {
			AndroidHost.run(100);
		}
		assertEquals(5, DialerJobsTest.callStates().size());

		// c3 has no item in the list, yet its 600 is still reported at index 5 and in_call drops
		// to 0.
		voip.lastCid = "c3";
		DraredexVoip.in_call = 1;
		reply(600, "Busy Here", "c3", 0);
		assertEquals("Busy Here", DialerJobsTest.callStates().get(5));
		assertEquals(0, DraredexVoip.in_call);
		// a PBX call's 200 after its item is gone from the list
		reply(200, "OK", "c3", 1);
		assertEquals("Connected", DialerJobsTest.callStates().get(6));
	}

	@Test
	public void balanceTextComesFromTheStandardAccountOnly() {
		DialPad pad = ((TabDialPad) home.getLocalActivityManager().getActivity("Dial Pad")).dialPad;
		voip.isRegistered = true;
		// A standard 202 reply is formatted as "Balance :  " plus the amount, and it reaches the
		// pad's text view after a run.
		reply(202, "BAL 3.40", "", 0);
		AndroidHost.run(100);
		assertEquals("Balance :  3.40", voip.balance);
		assertEquals("Balance :  3.40", ((android.widget.TextView) pad.findViewById(R.id.txtBalance)).getText().toString());
		reply(202, "BAL 9.99", "", 1);
		assertEquals("Balance :  3.40", voip.balance);
		reply(201, "Ready|u||7.10|120|x", "", 0);
		assertEquals("7.10", voip.balance);
		// An empty balance field leaves the earlier 7.10 in place.
		reply(201, "Ready|u|||120|x", "", 0);
		assertEquals("7.10", voip.balance);

		// asked while not registered: asked of the engine once registered
		voip.isRegistered = false;
		voip.pin = "300100";
		// Not registered, so the query is only marked pending in doCheckBalance. The 12.50 comes
		// from the engine's answer to the query sent after the 201 below.
		voip.getBalance();
		assertTrue(voip.doCheckBalance);
		reply(201, "Ready|u|||120|x", "", 0);
		for (int i = 0; i < 30 && voip.doCheckBalance; i++) {
			AndroidHost.run(100);
		}
		assertEquals("Balance :  12.50", voip.balance);
	}

	@Test
	public void dialFieldLimitsBackspaceAtStartCaseLockAndRecallPrefix() {
		DialPad pad = ((TabDialPad) home.getLocalActivityManager().getActivity("Dial Pad")).dialPad;
		EditText field = (EditText) pad.findViewById(R.id.dialNumField);
		for (int i = 0; i < 20; i++) {
			pad.findViewById(R.id.p8).performClick();
		}
		// Twenty presses give 18 digits, so the field stops at 18.
		assertEquals(18, field.length());
		field.setSelection(0);
		// With the cursor at the start, this press deletes nothing. The long press below empties
		// the field, which is why the text later is exactly "ABcd".
		pad.findViewById(R.id.px1).performClick();
		assertEquals(18, field.length());
		pad.findViewById(R.id.px1).performLongClick();

		pad.findViewById(R.id.imgDialPadChange).performClick();
		View letters = pad.findViewById(R.id.linDialPadAlpha);
		// After two presses of the case key, A and B come out upper case. One more press gives
		// lower-case c. Switching pads away and back leaves d in lower case.
		pad.findViewById(R.id.pUpperLower).performClick();
		pad.findViewById(R.id.pUpperLower).performClick();
		DialerJobsTest.button(letters, "A").performClick();
		DialerJobsTest.button(letters, "B").performClick();
		pad.findViewById(R.id.pUpperLower).performClick();
		DialerJobsTest.button(letters, "c").performClick();
		pad.findViewById(R.id.pUpperLower).performClick();
		pad.findViewById(R.id.imgDialPadChange).performClick();
		pad.findViewById(R.id.imgDialPadChange).performClick();
		DialerJobsTest.button(letters, "d").performClick();
		assertEquals("ABcd", field.getText().toString());

		pad.findViewById(R.id.px1).performLongClick();
		PbxHelper.prefsEditor.putString("lastDial", "2#321").commit();
		// A stored lastDial of "2#321" is recalled as "321", the part after '#'.
		pad.findViewById(R.id.pstar1).performClick();
		assertEquals("321", field.getText().toString());
	}

	/** An engine callback as the stand-in sends it: the body behind its code. */
	void reply(int code, String body, String cid, int isPBX) {
		// The byte length, not the character count, is passed, matching the UTF-8 buffer. isPBX is
		// 0 for the standard account and 1 for the PBX.
		byte[] text = (code + body).getBytes(StandardCharsets.UTF_8);
		voip.callBack(text, code, text.length, cid.getBytes(StandardCharsets.UTF_8), isPBX);
	}
}
