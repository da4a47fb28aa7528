/*
 * Makes the cursor visible in the call control's number field when the field is tapped.
 */
package com.draredex.mimgulf;

import android.view.View;

class ShowNumberFieldClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	ShowNumberFieldClickListener(CommonCallControl xcallControl) {
		callControl=xcallControl;
	}

	@Override
	public void onClick(View v) {callControl.numberInput.setCursorVisible(true);
	
	}

}
