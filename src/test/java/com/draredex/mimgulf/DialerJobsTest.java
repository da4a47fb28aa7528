/*
 * Drives the dialer screens end to end under Robolectric. Each test seeds or inherits the shared
 * preferences, launches HomeActivity through AndroidHost, then clicks views and checks texts,
 * drawables, preferences, broadcasts and the gtalkpbx SQLite tables. The static helpers reach into
 * the activity tree (the Dial Pad tab's DialPad, the option menu dialog, the Registration screens
 * it starts) and read back the call states the service broadcast. Tests that need a registered
 * account call signedIn before launch, because the account must already be stored when the app
 * starts.
 */
package com.draredex.mimgulf;

import static com.draredex.mimgulf.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draredex.service.DraredexVoip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 of JOBS.md, each run from the launcher against the engine stand-in (stubs/gsip/server.txt). */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {

	/**
	 * Runs before each test. DraredexVoip.in_call is a static field that no single test's activity
	 * owns, so it is zeroed here and no test starts with a call marked as running.
	 */
	@Before
	public void noCallRunning() {
		DraredexVoip.in_call = 0;
	}

	@Test
	public void job1_startShowsTabsBindsServiceCreatesTablesAndShowsRegistration() {
		// Brand 5678 with its account is stored before launch, so the very first start registers
		// and the header later shows that brand's name.
		signedIn("5678", "300101", "secret2");
		HomeActivity home = AndroidHost.launch();
		// Registration finishes asynchronously, so the test waits on the icon's source resource id
		// instead of asserting right after launch.
		waitFor(() -> registrationIcon(home) == android.R.drawable.presence_online);
		assertTrue(home.voipService.isRegistered);
		// endsWith is used because the decor view's visible text has other lines before the four
		// tab labels, each label followed by a newline.
		assertTrue(shown(home).endsWith("Dial Pad\nSocial PBX\nCall Log\nContacts\n"));
		assertEquals("Second Brand", ((TextView) home.findViewById(R.id.txtHeader)).getText().toString());
		// assertSame checks identity: the host's bound service, the activity's field and the dial
		// pad's field must be one object.
		assertSame(AndroidHost.voip(), home.voipService);
		assertSame(home.voipService, dialPad(home).voipService);
		assertTrue(PbxHelper.prefs.getBoolean("serviceRunning", false));
		SQLiteDatabase db = home.openOrCreateDatabase("gtalkpbx", 0, null);
		// The name filter keeps only these three tables, so indexes or other tables in
		// sqlite_master cannot change the count.
		Cursor tables = db.rawQuery("select name from sqlite_master where name in ('calllog', 'friend', 'contact')", null);
		assertEquals(3, tables.getCount());
		tables.close();
		db.close();
	}

	@Test
	public void job2_brandAndSettingRegisterThroughTheEngine() {
		HomeActivity home = AndroidHost.launch();
		DialPad pad = dialPad(home);
		// openFromMenu taps the option logo, then the menu entry, and returns the Registration
		// activity that the tap started.
		Registration brand = openFromMenu(home, R.id.linBrand);
		((EditText) brand.findViewById(R.id.etBrand)).setText("1234");
		brand.findViewById(R.id.btnSave).performClick();
		// The header changes only after the engine answers for brand 1234, hence a wait rather
		// than an assert.
		waitFor(() -> ((TextView) home.findViewById(R.id.txtHeader)).getText().toString().equals("Mimgulf Talk"));

		Registration setting = openFromMenu(home, R.id.linSetting);
		((EditText) setting.findViewById(R.id.etAccount)).setText("300100");
		setting.findViewById(R.id.btnSave).performClick();
		// Saving with an account but no password is refused with a toast, and the screen stays
		// open.
		assertEquals("Enter Password", ShadowToast.getTextOfLatestToast());
		assertFalse(setting.isFinishing());
		((EditText) setting.findViewById(R.id.etPassword)).setText("wrong");
		setting.findViewById(R.id.btnSave).performClick();
		// A wrong password still brings the brand's company text from the engine, but leaves the
		// pad unregistered and the icon offline.
		waitFor(() -> text(pad, R.id.txtCompany).equals("www.example.com"));
		assertEquals("Not Registered", text(pad, R.id.txtReg));
		assertEquals(android.R.drawable.presence_offline, registrationIcon(home));

		// Only the password is typed this time; the account saved in the earlier attempt must
		// still be in effect for registration to succeed.
		setting = openFromMenu(home, R.id.linSetting);
		((EditText) setting.findViewById(R.id.etPassword)).setText("secret1");
		setting.findViewById(R.id.btnSave).performClick();
		waitFor(() -> text(pad, R.id.txtReg).equals("Registered"));
		assertEquals(android.R.drawable.presence_online, registrationIcon(home));
		// The saved values are read back under keys taken from the string resources, the same keys
		// signedIn writes.
		assertEquals("1234", PbxHelper.prefs.getString(home.getString(R.string.brand_code), ""));
		assertEquals("300100", PbxHelper.prefs.getString(home.getString(R.string.auth_id), ""));
		assertEquals("secret1", PbxHelper.prefs.getString(home.getString(R.string.password), ""));

		brand = openFromMenu(home, R.id.linBrand);
		((EditText) brand.findViewById(R.id.etBrand)).setText("9999");
		brand.findViewById(R.id.btnSave).performClick();
		waitFor(() -> ((TextView) home.findViewById(R.id.txtHeader)).getText().toString().equals("INVALID BRAND"));
		// Lets queued work run before the check, so a late registration update cannot settle the
		// assertion by timing.
		AndroidHost.run(1000);
		assertEquals("Not Registered", text(pad, R.id.txtReg));
	}

	@Test
	public void job3_dialPadKeysEditAtTheCursorAndEmptyCallRecallsTheLastNumber() {
		HomeActivity home = AndroidHost.launch();
		DialPad pad = dialPad(home);
		EditText field = pad.dialField;
		// Types 1, 5, *, # in turn, giving 15*# with the cursor at the end.
		for (int id : new int[] { R.id.p1, R.id.p5, R.id.pstars, R.id.phash }) {
			pad.findViewById(id).performClick();
		}
		// Moves the cursor after the first character, so the next key inserts there: 1|5*# plus 9
		// gives 195*#.
		field.setSelection(1);
		pad.findViewById(R.id.p9).performClick();
		assertEquals("195*#", field.getText().toString());
		// px1 deletes the character before the cursor, here the 9 just typed, leaving 15*# with
		// the cursor still after the 1.
		pad.findViewById(R.id.px1).performClick();
		assertEquals("15*#", field.getText().toString());

		pad.findViewById(R.id.imgDialPadChange).performClick();
		View letters = pad.findViewById(R.id.linDialPadAlpha);
		assertTrue(letters.isShown());
		// After a layout pass, the switch icon's bottom edge (top plus height) must not reach
		// below the top of the tab bar in window coordinates.
		AndroidHost.run(100);
		View padSwitch = pad.findViewById(R.id.imgDialPadChange);
		assertTrue(windowTop(padSwitch) + padSwitch.getHeight() <= windowTop(home.findViewById(android.R.id.tabs)));
		button(letters, "a").performClick();
		pad.findViewById(R.id.pUpperLower).performClick();
		// The case key affects one letter only: after B the pad shows lower case again, so "c" is
		// found. Typed at the cursor after 1, the three letters give 1aBc5*#.
		button(letters, "B").performClick();
		button(letters, "c").performClick();
		assertEquals("1aBc5*#", field.getText().toString());
		// A long press on delete clears the whole field instead of one character.
		pad.findViewById(R.id.px1).performLongClick();
		assertEquals("", field.getText().toString());

		pad.findViewById(R.id.imgDialPadChange).performClick();
		for (int id : new int[] { R.id.p5, R.id.p0, R.id.p7 }) {
			pad.findViewById(id).performClick();
		}
		// Calling while not registered only shows a toast and leaves 507 in the field.
		pad.findViewById(R.id.pstar1).performClick();
		assertEquals("Not Registered", ShadowToast.getTextOfLatestToast());
		pad.findViewById(R.id.px1).performLongClick();
		// With the field empty, the call key refills it with the last number, 507, instead of
		// calling.
		pad.findViewById(R.id.pstar1).performClick();
		assertEquals("507", field.getText().toString());
	}

	@Test
	public void job4_outgoingCallFromTheDialPad() {
		signedIn("1234", "300100", "secret1");
		HomeActivity home = AndroidHost.launch();
		DialPad pad = dialPad(home);
		waitFor(() -> text(pad, R.id.txtReg).equals("Registered"));
		// Each digit is found by its button label on the number pad, so the keys are tested as the
		// user sees them.
		for (char digit : "15551239000".toCharArray()) {
			button(pad.numberPad, String.valueOf(digit)).performClick();
		}
		pad.findViewById(R.id.pstar1).performClick();
		CommonCallControl call = AndroidHost.follow(CommonCallControl.class);
		waitFor(() -> call.statusText.getText().toString().equals("Connected"));
		// callStates returns every call broadcast sent so far in order, so the whole sequence must
		// be exactly these three once Connected shows.
		assertEquals(Arrays.asList("Trying", "Ringing", "Connected"), callStates());

		call.findViewById(R.id.btnMute).performClick();
		assertTrue(DraredexVoip.getMicMute());
		button(call.findViewById(R.id.linControls), "Speaker").performClick();
		assertTrue(call.voip.speakerOn);
		call.findViewById(R.id.imgKeypad).performClick();
		button(call.findViewById(R.id.linKeypad), "5").performClick();
		assertEquals("5", text(call, R.id.txtShowNumber));
		call.findViewById(R.id.btnHold).performClick();
		// Hold is confirmed asynchronously, so the toggle's checked state is waited on.
		waitFor(() -> ((ToggleButton) call.findViewById(R.id.btnHold)).isChecked());

		call.findViewById(R.id.btnEndCall).performClick();
		// End call finishes the screen at once; the Call Ended broadcast may arrive later, hence
		// the wait that follows.
		assertTrue(call.isFinishing());
		waitFor(() -> callStates().contains("Call Ended"));
		assertFalse(call.voip.isCallRunning());
		SQLiteDatabase db = home.openOrCreateDatabase("gtalkpbx", 0, null);
		Cursor log = db.rawQuery("select number, type from calllog", null);
		assertTrue(log.moveToFirst());
		assertEquals("15551239000", log.getString(0));
		// The log row holds the dialled number and type "0" for this outgoing call.
		assertEquals("0", log.getString(1));
		log.close();
		db.close();
	}

	@Test
	public void job5_starKeyAsksTheBalanceOrCallsTheBrandsNumber() {
		signedIn("1234", "300100", "secret1");
		HomeActivity home = AndroidHost.launch();
		DialPad pad = dialPad(home);
		// Waits for the first balance text after registration and lets pending work finish; the
		// text is then cleared to check that nothing refills it unasked.
		waitFor(() -> pad.balanceText.getText().toString().startsWith("Balance"));
		AndroidHost.run(1000);
		pad.balanceText.setText("");
		AndroidHost.run(500);
		assertEquals("", pad.balanceText.getText().toString());
		// The star key asks for the balance again; the reply text has two spaces after the colon.
		pad.findViewById(R.id.pstar).performClick();
		waitFor(() -> pad.balanceText.getText().toString().equals("Balance :  12.50"));

		Registration brand = openFromMenu(home, R.id.linBrand);
		((EditText) brand.findViewById(R.id.etBrand)).setText("5678");
		brand.findViewById(R.id.btnSave).performClick();
		// Both the new company text and registration are awaited, since the star key behaves per
		// brand and per registration.
		waitFor(() -> text(pad, R.id.txtCompany).equals("voice.example.net") && home.voipService.isRegistered);
		// For brand 5678 the star key starts CommonCallControl with the brand's number 5550199
		// instead of asking the balance.
		pad.findViewById(R.id.pstar).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommonCallControl.class.getName(), call.getComponent().getClassName());
		assertEquals("5550199", call.getStringExtra("dialnum"));
	}

	/** What an earlier sign-in leaves behind. */
	static void signedIn(String brand, String account, String password) {
		Context c = RuntimeEnvironment.getApplication();
		// Writes the gplexpbx file in private mode (0) with keys from the string resources; the
		// account goes into both user_name and auth_id, and commit writes synchronously so the
		// following launch sees the values.
		c.getSharedPreferences("gplexpbx", 0).edit().putString(c.getString(R.string.brand_code), brand)
				.putString(c.getString(R.string.user_name), account).putString(c.getString(R.string.auth_id), account)
				.putString(c.getString(R.string.password), password).commit();
	}

	static Registration openFromMenu(HomeActivity home, int entry) {
		home.findViewById(R.id.imgOptionLogo).performClick();
		// Reads the latest dialog, so the menu opened by the logo tap must be the last dialog
		// shown.
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		return AndroidHost.follow(Registration.class);
	}

	static DialPad dialPad(HomeActivity home) {
		// The tab activity is looked up by its id "Dial Pad", the same text as the tab's label.
		return ((TabDialPad) home.getLocalActivityManager().getActivity("Dial Pad")).dialPad;
	}

	/**
	 * Depth-first search for the first Button whose text equals text exactly: the root before its
	 * children, the children in index order. Returns null when none matches, so a missing label
	 * fails the test at the click.
	 */
	public static Button button(View root, String text) {
		if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
			return (Button) root;
		}
		// For a view that is not a ViewGroup the instanceof test in the loop condition ends the
		// loop before any child is read.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			Button found = button(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static int windowTop(View view) {
		int[] at = new int[2];
		// Element 1 of the location array is the y offset of the view's top in its window; element
		// 0 is x.
		view.getLocationInWindow(at);
		return at[1];
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String shown(Activity activity) {
		return AndroidHost.visibleText(activity.getWindow().getDecorView());
	}

	static int registrationIcon(HomeActivity home) {
		// Returns the resource id the icon's drawable was created from, so it can be compared with
		// the platform presence drawables.
		return shadowOf(((ImageView) home.findViewById(R.id.imgRegistration)).getDrawable()).getCreatedFromResId();
	}

	/** The call states the service has broadcast to the call screen, in order. */
	public static List<String> callStates() {
		// Keeps the msg extra of every broadcast whose action equals the callbroadcast string and
		// skips all others; a state sent twice appears twice.
		List<String> states = new ArrayList<String>();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (RuntimeEnvironment.getApplication().getString(R.string.callbroadcast).equals(sent.getAction())) {
				states.add(sent.getStringExtra("msg"));
			}
		}
		return states;
	}

}
