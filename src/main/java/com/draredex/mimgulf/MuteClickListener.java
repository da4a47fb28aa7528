/*
 * Forwards each mute button click to the call control's toggleMute after logging it.
 */
package com.draredex.mimgulf;

import android.view.View;

class MuteClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	MuteClickListener(CommonCallControl xcallControl) {
		callControl=xcallControl;
	}

	@Override
	public void onClick(View v) {
		callControl.helper.logMessage("on click mute");
		callControl.toggleMute();
	}

}
