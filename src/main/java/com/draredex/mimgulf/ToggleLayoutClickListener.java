/*
 * Swaps the call controls for the in-call keypad by showing the backspace and hide-keypad buttons
 * and animating the keypad in. HideDialpadClickListener reverses this with the same views.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

class ToggleLayoutClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	private final ImageButton backspaceButton;
	private final LinearLayout controlsLayout;
	private final Button hideKeypadButton;
	private final LinearLayout keypadLayout;
	ToggleLayoutClickListener(CommonCallControl xcallControl,ImageButton backspaceButton, LinearLayout controlsLayout, Button hideKeypadButton, LinearLayout keypadLayout) {
		callControl=xcallControl;
		this.backspaceButton=backspaceButton;
		this.controlsLayout=controlsLayout;
		this.hideKeypadButton=hideKeypadButton;
		this.keypadLayout=keypadLayout;
		
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while the container is hidden or while the call control has no voip
		// object.
		if (callControl.containerHidden|| callControl.voip==null){return;}
		backspaceButton.setVisibility(View.VISIBLE);
		controlsLayout.setVisibility(View.GONE);
		hideKeypadButton.setVisibility(View.VISIBLE);
		keypadLayout.setVisibility(View.VISIBLE);
		// Hides the controls, shows both buttons, and slides the keypad in.
		keypadLayout.startAnimation(callControl.slideUpAnimation);
	}

}
