/*
 * Confirm answer of the call dialog. It holds the number and display name chosen when the dialog
 * was built. It closes the dialog before dialing through the call log's dialer utilities.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

/**
 * Places the confirmed call.
 */
class CallConfirmPositiveListener implements DialogInterface.OnClickListener {
	final CallLog callLog;
	private final String num;
	private final String name;

	CallConfirmPositiveListener(CallLog callLog, String num, String name) {
		this.callLog = callLog;
		this.num = num;
		this.name = name;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		callLog.dialerUtils.callWithName(num, name);
	}
}
