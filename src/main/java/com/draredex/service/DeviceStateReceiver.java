/*
 * Reacts to mobile-data and connectivity broadcasts by scheduling the core alarm 3 seconds ahead.
 * It does this only when the stored preferences show the app activated, page access set to "Y" and
 * a GCM registration id present, more than pingPeriod has passed since the stored last GCM ping
 * time, and the device has a connected active network. Any exception raised along the way is
 * swallowed, so a failed check simply means no alarm.
 */
package com.draredex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draredex.mimgulf.PbxHelper;
import com.draredex.mimgulf.R;

public class DeviceStateReceiver extends BroadcastReceiver {
	private final static String ACTION_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";
	private static final String THIS_FILE = "Device State";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour; a stored ping time younger than this blocks
	 * rescheduling.
	 */
	public int pingPeriod = 60 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		try {
			if (action.equals(ACTION_DATA_STATE_CHANGED) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				PbxHelper pbxHelper = new PbxHelper(context);

				// Defaults to 0, so with no stored ping time the elapsed time is the whole epoch
				// clock and the period check passes.
				long lastGcmPingTime = PbxHelper.prefs.getLong(context.getString(R.string.LASTGCMPINGTIME), 0);

				String pbxPageAccess = PbxHelper.prefs.getString("PBX_PAGE", "Y");
				boolean isAppActivated = PbxHelper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED), false);
				String gcmRegistrationId = PbxHelper.prefs.getString(context.getString(R.string.GCM_REG_ID), "");

				if (isAppActivated && pbxPageAccess.equalsIgnoreCase("Y") && !gcmRegistrationId.equalsIgnoreCase(""))
					if (System.currentTimeMillis() - lastGcmPingTime > pingPeriod) {

						ConnectivityManager cm =
								(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						// getActiveNetworkInfo returns null when no network is active, so the null
						// check comes before isConnected.
						boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
						if (isConnected) {
							pbxHelper.logTagged("SETIING OS ALARM FROM DEVICE STATE RECEIVER", "CONNECTIVITY");
							pbxHelper.scheduleCoreAlarm(3000);

						}
					}
			}

		} catch (Exception e) {

		}

	}
}
