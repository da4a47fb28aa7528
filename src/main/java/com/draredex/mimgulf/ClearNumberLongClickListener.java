/*
 * A long press on its view clears the whole dialed-number field on the call control screen.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class ClearNumberLongClickListener implements View.OnLongClickListener {
	final CommonCallControl callControl;
	ClearNumberLongClickListener(CommonCallControl xcallControl) {
		callControl=xcallControl;
	}

	@Override
	public boolean onLongClick(View arg0) {
		EditText txtNumber = (EditText) callControl.findViewById(R.id.txtShowNumber);
		txtNumber.setText("");
		// Returning false leaves the long press unconsumed for the view.
		return false;
	}
}
