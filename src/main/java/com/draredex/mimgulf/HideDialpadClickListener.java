/*
 * Hides the in-call keypad and brings the call controls back with the slide-up animation. It also
 * clears the dialed digits and restores the dialpad icon. This reverses what
 * ToggleLayoutClickListener shows, using the same views.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

class HideDialpadClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	private final LinearLayout controlsLayout;
	private final Button hideKeypadButton;
	private final LinearLayout keypadLayout;
	private final ImageView keypadIcon;
	private final ImageButton backspaceButton;
	HideDialpadClickListener(CommonCallControl xcallControl,LinearLayout controls,Button hideKeypad,LinearLayout keypad, ImageView keypadIcon,ImageButton backspace) {
		callControl=xcallControl;
		controlsLayout=controls;
		hideKeypadButton=hideKeypad;
		keypadLayout=keypad;
		this.keypadIcon=keypadIcon;
		backspaceButton=backspace;
	}

	@Override
	public void onClick(View v) {
		// Does nothing while the call control reports its container hidden, so the layout stays
		// unchanged.
		if (callControl.containerHidden) {return;}
		controlsLayout.setVisibility(View.VISIBLE);
		hideKeypadButton.setVisibility(View.GONE);
		if (callControl.numberInput!=null){callControl.numberInput.setText("");}
		keypadLayout.setVisibility(View.GONE);
		
		// The animation runs on the controls layout that was made visible above, not on the
		// keypad.
		controlsLayout.startAnimation(callControl.slideUpAnimation);
		keypadIcon.setImageResource(R.drawable.dialpad);
		// The backspace button is hidden while the controls are shown; the hide button is hidden too.
		backspaceButton.setVisibility(View.GONE);
		
	}

}
