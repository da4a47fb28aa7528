package com.draredex.mimgulf;

import static com.draredex.mimgulf.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.draredex.service.DraredexAlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Jobs 9-12 of JOBS.md, run from the app's start against the stand-in server (stubs/gsip/server.txt): Robolectric's
 * phone is Bob (1001-20002, friend Alice 20001); a phone with another device id is unknown to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxJobsTest {

	/**
	 * Set by openPbx and shared with the helpers PbxRulesTest uses.
	 */
	static HomeActivity home;
	static PbxActivity pbx;

	/** Job 9: an unknown phone gets the sign-up form; a name (cut to 20) and cell create the account and the activated page. */
	@Test
	public void signUpAndLogin() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// This device id is unknown to the server, so the sign-up form shows.
		openPbx("355000000000099");
		assertTrue(text(pbx.getWindow().getDecorView()).contains("Name\nPhone Number\nCreate Account"));
		pbx.findViewById(R.id.addPbx).performClick();
		expectDialog("Name can not be empty");
		// "Evangeline Montgomery" has 21 characters and is cut to 20, "Evangeline Montgomer". The
		// cell keeps only its digits, 5551239876.
		signUp("Evangeline Montgomery", "555 123-9876");
		expectDialog("Your Phone number : 5551239876 is verified now");
		assertEquals("Evangeline Montgomer\n+1 (555) 013-0005\nEx: 30005\n", text(home.findViewById(R.id.pbxHeader)));
		assertEquals("No extensions added yet.\nAdd Extension\n", text(pbx.findViewById(R.id.linFriendList)));
		// the user leaves right after opening the tab, before the service is bound
		home = AndroidHost.launch();
		home.getTabWidget().getChildAt(home.pbxTabIndex).performClick();
		// The test passes if stopping the tab before the service is bound throws nothing.
		home.getLocalActivityManager().dispatchStop();
	}

	/** Job 10: the code SMS sent to one's own number comes back and verifies it; the name goes to the header. */
	@Test
	public void verifyNumberAndName() {
		openPbx("355000000000098");
		// An empty cell leaves the number unverified, so the verify section shows.
		signUp("Eve", "");
		pbx.findViewById(R.id.btnVerifyNumber).performClick();
		expectDialog("Please enter a phone number.");
		((EditText) pbx.findViewById(R.id.etverifyNumber)).setText("555-123-9876");
		pbx.findViewById(R.id.btnVerifyNumber).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.run(200);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551239876", sms.getDestinationAddress());
		// The code coming back from another number verifies nothing.
		deliverSms("+15551230001", sms.getText());
		assertEquals("", PbxHelper.prefs.getString("Verified_Num", ""));
		// From the own number with "+1" it verifies, and the number is stored with the leading 1.
		deliverSms("+1" + sms.getDestinationAddress(), sms.getText());
		expectDialog("Your Phone number : 5551239876 is verified now");
		assertEquals("15551239876", PbxHelper.prefs.getString("Verified_Num", ""));
		assertEquals(View.GONE, pbx.findViewById(R.id.linVerifyNumber).getVisibility());
		pbxMenu(R.id.linActivateName);
		((EditText) pbx.dialog.findViewById(R.id.etPhone)).setText("Eve Adams");
		pbx.dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> text(home.findViewById(R.id.pbxHeader)).startsWith("Eve Adams\n"));
	}

	/** Job 11: Bob's list with presence, adding (known, unknown, own), search, nickname, delete and tap to call. */
	@Test
	public void extensionList() {
		// With no device id set, the phone is Bob.
		openPbx(null);
		waitFor(() -> rows() == 1);
		assertEquals("alice (Alice)\n15551230001\n20001\n", text(pbx.extensionList));
		addExtension("30003", "caro");
		expectDialog("Extension 30003 added.");
		addExtension("39999", "");
		expectDialog("Extension 39999 not found.");
		addExtension("20002", "");
		expectDialog("You cannot add your own extension.");
		// Only 30003 was added, so there are two rows.
		waitFor(() -> rows() == 2);
		((EditText) pbx.findViewById(R.id.etSearch)).setText("car");
		waitFor(() -> text(pbx.extensionList).equals("caro\n30003\n"));
		((EditText) pbx.findViewById(R.id.etSearch)).setText("");
		// Carol is offline: the core alarm's presence poll (at most one in 5 s) dims her row.
		waitFor(() -> {
			// The poll runs at most once in 5 s, so the alarm is sent again on every try.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), DraredexAlarmReceiver.class));
			AndroidHost.run(500);
			return rows() == 2 && row("100130003").getAlpha() < 1 && row("100120001").getAlpha() == 1;
		});
		menuOf("100120001").findViewById(R.id.AddNick).performClick();
		((EditText) pbx.dialog.findViewById(R.id.etPhone)).setText("al");
		pbx.dialog.findViewById(R.id.btnOk).performClick();
		expectDialog("Nickname saved.");
		waitFor(() -> text(pbx.extensionList).startsWith("al (Alice)\n"));
		// a changed nick keeps the 10-character limit
		menuOf("100120001").findViewById(R.id.AddNick).performClick();
		((EditText) pbx.dialog.findViewById(R.id.etPhone)).setText("alice liddell");
		pbx.dialog.findViewById(R.id.btnOk).performClick();
		expectDialog("Nickname can be at most 10 characters.");
		// A refused nick leaves the dialog open, so it is closed by hand.
		pbx.dialog.dismiss();
		menuOf("100120001").findViewById(R.id.linDelete).performClick();
		expectDialog("Extension 20001 removed.");
		waitFor(() -> text(pbx.extensionList).equals("caro\n30003\n"));
		pbx.extensionList.performItemClick(row("100130003"), 0, 0);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommonCallControl.class.getName(), call.getComponent().getClassName());
		// A tap calls the row's user id under its nick.
		assertEquals("100130003 caro", call.getStringExtra("dialnum") + " " + call.getStringExtra("dialname"));
	}

	/** Job 12: the profile panel, the incoming-call setting sent and shown, a recovery code made and sent. */
	@Test
	public void profileAndIncomingSetting() {
		openPbx(null);
		waitFor(() -> pbx.extensionAdapter != null);
		pbxMenu(R.id.linProfile);
		assertTrue(text(pbx.profileLayout).contains("User ID\n1001-20002\nName\nBob\nGroup\n1001\nPhone Number\n"
				+ "+1 (555) 123-0002\nExtension\n20002\nCell Number\n15551230002\n"));
		assertEquals("From Anyone", pbx.incomingSpinner.getSelectedItem());
		String[] shown = { "", "Only From Friend List", "From No One" };
		for (int i = 2; i > 0; i--) {
			int choice = i;
			pbx.incomingSpinner.setSelection(choice);
			// Choice 2 stores "Y" and choice 1 stores "F".
			waitFor(() -> PbxHelper.prefs.getString("valchkIncoming", "").equals("NFY".substring(choice, choice + 1)));
			assertEquals(shown[choice], pbx.incomingSpinner.getSelectedItem());
		}
		pbx.findViewById(R.id.linRecoveryGenerate).performClick();
		String code = ((android.widget.TextView) pbx.findViewById(R.id.txtRGCODE)).getText().toString();
		assertEquals(8, code.length());
		expectDialog("Receovery Code : " + code);
		// The recovery code must be queued in the service's requests under the fRECCode key.
		assertTrue(pbx.voipService.messageReqList.values().stream()
				.anyMatch(q -> code.equals(((HashMap) q).get(pbx.getString(R.string.fRECCode)))));
		// Back leaves the profile panel for the extension list.
		pbx.onBackPressed();
		assertEquals(View.VISIBLE, pbx.findViewById(R.id.linFriendList).getVisibility());
	}

	/** Launches the app and opens its "Social PBX" tab; a device id makes the phone one the server does not know. */
	static void openPbx(String deviceId) {
		home = AndroidHost.launch();
		home.getTabWidget().getChildAt(home.pbxTabIndex).performClick();
		// The PBX tab activity is looked up by appName.
		pbx = ((TabPBX) home.getLocalActivityManager().getActivity(home.appName)).pbxActivity;
		if (deviceId != null) {
			TelephonyManager phone = (TelephonyManager) pbx.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(phone).setDeviceId(deviceId);
			// For example, "355000000000099" gives "310260000000099": the id from its seventh
			// character on.
			shadowOf(phone).setSubscriberId("310260" + deviceId.substring(6));
		}
		waitFor(() -> pbx.pbxLoaded);
	}

	/** Fills the sign-up form and waits for the activated page. */
	static void signUp(String name, String cell) {
		((EditText) pbx.findViewById(R.id.etUserName)).setText(name);
		((EditText) pbx.findViewById(R.id.etCell)).setText(cell);
		pbx.findViewById(R.id.addPbx).performClick();
		// The adapter exists once the activated page is built.
		waitFor(() -> pbx.extensionAdapter != null);
	}

	/** Opens the PBX menu with the option logo and taps one of its items. */
	static void pbxMenu(int item) {
		home.findViewById(R.id.imgOptionLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		// Gives the chosen item's dialog time to open.
		AndroidHost.run(300);
	}

	static void addExtension(String extension, String nick) {
		pbxMenu(R.id.linAddExtension);
		((EditText) pbx.dialog.findViewById(R.id.etPhone)).setText(extension);
		((EditText) pbx.dialog.findViewById(R.id.etPhoneNick)).setText(nick);
		pbx.dialog.findViewById(R.id.btnOk).performClick();
	}

	/** Long-presses a row and returns the extension menu it opens. */
	static Dialog menuOf(String userid) {
		// The listener is called directly with the row's view. The position passed is always 0.
		pbx.extensionList.getOnItemLongClickListener().onItemLongClick(pbx.extensionList, row(userid), 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	static int rows() {
		// -1 before the list exists, so a wait for a count can't match early.
		return pbx.extensionList == null ? -1 : pbx.extensionList.getChildCount();
	}

	static View row(String userid) {
		for (int i = 0; i < rows(); i++) {
			// The txtExt tag holds the row's user id.
			if (userid.equals(pbx.extensionList.getChildAt(i).findViewById(R.id.txtExt).getTag())) {
				return pbx.extensionList.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits until a dialog with this text shows, then closes it as the user would. */
	static void expectDialog(String message) {
		// Only showing dialogs match, so one already dismissed with the same text is not found
		// again.
		waitFor(() -> shown(message) != null);
		shown(message).dismiss();
	}

	static Dialog shown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && text(dialog.getWindow().getDecorView()).contains(message)) {
				return dialog;
			}
		}
		return null;
	}

	static String text(View view) {
		return AndroidHost.visibleText(view);
	}

	/** An SMS arrives as Android delivers it: SMS_RECEIVED with a 3GPP SMS-DELIVER PDU (7-bit text). */
	static void deliverSms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Address length counts digits, not bytes.
		String digits = from.replace("+", "");
		// Zero-length service-centre address.
		pdu.write(0);
		pdu.write(4);
		pdu.write(digits.length());
		// 0x91 marks an international number when it starts with "+".
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are swapped in pairs and an odd count pads the high half with 0xF.
			// "15551230001" ends in 0xF1.
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | digits.charAt(i) - '0');
		}
		pdu.write(new byte[] { 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0 }, 0, 9);
		// The length counts characters (septets), not bytes.
		pdu.write(body.length());
		int bits = 0, septets = 0;
		for (char c : body.toCharArray()) {
			// Each character is packed as its low 7 bits, so only characters the GSM 7-bit
			// alphabet shares with ASCII (letters, digits, space) arrive unchanged. "hi" packs to
			// 0xE8 0x34.
			septets |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) {
				pdu.write(septets & 0xff);
			}
		}
		// Writes the last partial byte.
		if (bits > 0) {
			pdu.write(septets);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		AndroidHost.run(300);
	}
}
