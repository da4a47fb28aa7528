/*
 * A cancel handler for the call log's pin dialog that hides the soft keyboard from the given field
 * and then dismisses the dialog without reading the entered text.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class ClearInputDismissListener implements View.OnClickListener {
	final CallLog callLog;
	private final EditText inputField;
	ClearInputDismissListener(CallLog xcallLog, EditText inputField) {
		callLog=xcallLog;
		this.inputField=inputField;
		
	}

	@Override
	public void onClick(View v) {
		callLog.dialerUtils.hideKeyboard(inputField);
		callLog.pinDialog.dismiss();
		
	}

}
