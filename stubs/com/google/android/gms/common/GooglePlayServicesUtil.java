// Stand-in for Google Play Services' GooglePlayServicesUtil, which can't be had here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	/**
	 * The stand-in is always present, so the answer is success (0).
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/**
	 * Missing (1), update required (2), disabled (3) and invalid (9) can be fixed by the user.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	/**
	 * requestCode is ignored here; Play Services starts its fix with it.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
