package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

/**
 * Confirms deletion of the call log record for the number given at construction.
 */
class CallLogDialogAltListener implements View.OnClickListener {
	final CallLog callLog;
	private final String number;
	private final Dialog dialog;
	CallLogDialogAltListener(CallLog xcallLog,String xnumber, Dialog xdialog) {
		callLog=xcallLog;
		number=xnumber;
		dialog=xdialog;
		
	}

	@Override
	public void onClick(View arg0) {
		callLog.deleteRecord(number);
		dialog.dismiss();
	}
}
