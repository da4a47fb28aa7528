/*
 * Each click deletes the character just before the cursor in the dialed-number field and keeps the
 * cursor where that character was.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class BackspaceClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	BackspaceClickListener(CommonCallControl xcallControl) {
		callControl=xcallControl;
	}

	@Override
	public void onClick(View arg0) {
		EditText txtNumber = (EditText) callControl.findViewById(R.id.txtShowNumber);
		txtNumber.setCursorVisible(true);
		String number = txtNumber.getText().toString();
		// With empty text there is nothing to delete, and substring(0, -1) is never reached.
		if (number.length() == 0) {return;}
		int pos = txtNumber.getSelectionStart();
		// With "12345" and the cursor at 5, the result is "1234" with the cursor at the end. With
		// the cursor at 2, the result is "1345" with the cursor at 1.
		if (pos == number.length()) {
			number = number.substring(0, pos - 1);
			txtNumber.setText(number);
			txtNumber.setSelection(txtNumber.getText().length());
		} else if (pos == 0) {return;} else {
			String new_number = number.substring(0, pos - 1);
			new_number += number.substring(pos);
			txtNumber.setText(new_number);
			txtNumber.setSelection(pos - 1);
		}
	}
}
