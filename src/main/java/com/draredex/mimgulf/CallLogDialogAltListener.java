package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

/**
 * Confirms deletion of the call log record for the row id given at construction.
 */
class CallLogDialogAltListener implements View.OnClickListener {
	final CallLog callLog;
	private final String rowId;
	private final Dialog dialog;
	CallLogDialogAltListener(CallLog xcallLog,String rowId, Dialog xdialog) {
		callLog=xcallLog;
		this.rowId=rowId;
		dialog=xdialog;
		
	}

	@Override
	public void onClick(View arg0) {
		callLog.deleteRecord(rowId);
		dialog.dismiss();
	}
}
