package com.draredex.mimgulf;

import static com.draredex.mimgulf.PbxJobsTest.addExtension;
import static com.draredex.mimgulf.PbxJobsTest.expectDialog;
import static com.draredex.mimgulf.PbxJobsTest.menuOf;
import static com.draredex.mimgulf.PbxJobsTest.openPbx;
import static com.draredex.mimgulf.PbxJobsTest.rows;
import static com.draredex.mimgulf.PbxJobsTest.text;
import static com.draredex.mimgulf.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules jobs 9-12 rest on: reply codes, presence, the list's order and search, and the request timeout. */
@RunWith(RobolectricTestRunner.class)
public class PbxRulesTest {

	/** A code other than Res_Ok / Res_NotFound is shown and changes nothing; Res_NotFound to MEDIT still saves the nick. */
	@Test
	public void replyCodes() {
		openPbx("355000000000097");
		((EditText) PbxJobsTest.pbx.findViewById(R.id.etUserName)).setText("   ");
		PbxJobsTest.pbx.findViewById(R.id.addPbx).performClick();
		expectDialog("Please enter your name.");
		assertFalse(PbxHelper.prefs.getBoolean("PBXACTIVATED", false));
		PbxJobsTest.signUp("Eve", "");
		// Dave added Eve: the push puts him in her list, but she has no link to him on the server.
		AndroidHost.push("{\"fType\":\"valFRIENDS\",\"rUserid\":\"100130004\",\"CName\":\"Dave\",\"rCell_number\":\"15551230004\","
				+ "\"rPresence\":\"1\",\"rApproved\":\"Y\",\"rNick\":\"\"}");
		waitFor(() -> text(PbxJobsTest.pbx.extensionList).startsWith("Dave\n"));
		menuOf("100130004").findViewById(R.id.AddNick).performClick();
		((EditText) PbxJobsTest.pbx.dialog.findViewById(R.id.etPhone)).setText("dd");
		PbxJobsTest.pbx.dialog.findViewById(R.id.btnOk).performClick();
		// The server answers Res_NotFound, yet the nick is still saved.
		expectDialog("Extension 30004 is not in your list.");
		waitFor(() -> text(PbxJobsTest.pbx.extensionList).startsWith("dd (Dave)\n"));
	}

	/** Presence chars follow the rows in fid order, only "1" is online; a count mismatch fetches the list again. */
	@Test
	public void presence() {
		openPbx(null);
		waitFor(() -> rows() == 1);
		addExtension("30003", "aaa");
		expectDialog("Extension 30003 added.");
		waitFor(() -> rows() == 2);
		PbxActivity pbx = PbxJobsTest.pbx;
		// The characters follow the rows in fid order. "0" dims 100120001 and "1" lights
		// 100130003.
		pbx.processSyncData("01", "2");
		waitFor(() -> alpha("100120001") < 1 && alpha("100130003") == 1);
		// Only "1" is online. "2" still dims Alice and is stored under her user id.
		pbx.processSyncData("21", "2");
		waitFor(() -> alpha("100120001") < 1 && PbxHelper.prefs.getString("100120001", "").equals("2"));
		// The count "3" does not match the two rows, so nothing is stored and the list is fetched
		// again.
		pbx.processSyncData("11", "3");
		// Nothing is stored; the list fetched again stores the server's "1" (Alice) and "0" (Carol).
		waitFor(() -> alpha("100120001") == 1 && alpha("100130003") < 1);
	}

	/** Rows sort by nick, else name (approved), else extension, unapproved without nick last; search skips hidden names. */
	@Test
	public void sortingAndSearch() {
		openPbx(null);
		waitFor(() -> rows() == 1);
		PbxActivity pbx = PbxJobsTest.pbx;
		ArrayList friends = new ArrayList();
		String[][] rows = { { "100130003", "Carol", "15551230003", "", "" }, { "100130004", "Dave", "15551230004", "", "Y" },
				{ "100130005", "", "15551230005", "", "Y" }, { "100130006", "Zed", "15551230006", "bee", "" } };
		for (String[] row : rows) {
			HashMap friend = new HashMap();
			String[] keys = { "fid", "name", "cell", "nick", "approve" };
			for (int i = 0; i < keys.length; i++) {
				friend.put(keys[i], row[i]);
			}
			// Every friend belongs to Bob, extension 20002.
			friend.put("uid", "20002");
			friends.add(friend);
		}
		pbx.helper.insertFriends(friends);
		pbx.loadExtensions();
		// Sort keys ignore case: "30005" (no name, approved), "Alice", "bee" (nick), "Dave". Carol
		// is unapproved without a nick and so comes last.
		assertEquals("100130005 100120001 100130006 100130004 100130003", order(pbx));
		((EditText) pbx.findViewById(R.id.etSearch)).setText("ZED");
		// Zed is unapproved, so his hidden name does not match.
		assertEquals("", order(pbx));
		((EditText) pbx.findViewById(R.id.etSearch)).setText("1555123000");
		// Unapproved Carol and Zed are not matched by their cells.
		assertEquals("100130005 100120001 100130004", order(pbx));
		((EditText) pbx.findViewById(R.id.etSearch)).setText("0003");
		assertEquals("100130003", order(pbx));
	}

	/** postMap: offline the request times out at once and frees the link; online the reply cancels the 6 s timeout. */
	@Test
	public void requestTimeout() {
		openPbx(null);
		waitFor(() -> rows() == 1);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Offline with the same network type.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, online.getType(), 0, true,
				NetworkInfo.State.DISCONNECTED));
		addExtension("30003", "");
		expectDialog("Request timed out. Please try again.");
		// The timed-out request frees the link.
		assertFalse(PbxJobsTest.pbx.busy);
		network(online);
		addExtension("30003", "");
		expectDialog("Extension 30003 added.");
		// Runs past the 6 s timeout. The reply cancelled it, so no timeout dialog shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static void network(NetworkInfo info) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Gives the connectivity receiver time to run.
		AndroidHost.run(500);
	}

	static float alpha(String userid) {
		// -1 when no row with this id is shown.
		return PbxJobsTest.row(userid) == null ? -1 : PbxJobsTest.row(userid).getAlpha();
	}

	/** The user ids of the list's entries, in shown order. */
	static String order(PbxActivity pbx) {
		String ids = "";
		for (int i = 0; i < pbx.extensionAdapter.getCount(); i++) {
			// Entries hold their user id under the rUserid string.
			ids += " " + ((ExtensionEntry) pbx.extensionAdapter.getItem(i)).extras.get(pbx.getString(R.string.rUserid));
		}
		return ids.trim();
	}
}
