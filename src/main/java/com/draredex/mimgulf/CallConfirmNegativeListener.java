/*
 * Cancel answer of the call confirmation dialog: it closes the dialog and dials nothing.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class CallConfirmNegativeListener implements DialogInterface.OnClickListener {
	final CallLog callLog;

	CallConfirmNegativeListener(CallLog callLog) {
		this.callLog = callLog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
