/*
 * A call log dialog button that opens the add-extension dialog for the number it was built with
 * and then closes its own dialog.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class CallLogDialogAcceptListener implements View.OnClickListener {
	final CallLog callLog;
	private final String number;
	private final Dialog dialog;
	CallLogDialogAcceptListener(CallLog xcallLog,String xnumber, Dialog xdialog) {
		callLog=xcallLog;
		number=xnumber;
		dialog=xdialog;
		
	}

	@Override
	public void onClick(View arg0) {
		callLog.showAddExtensionDialog(number);
		dialog.dismiss();
		
	}
}
