package com.draredex.mimgulf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

class ToggleLayoutClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	private final ImageButton showButton;
	private final LinearLayout dialpadLayout;
	private final Button hideButton;
	private final LinearLayout controlsLayout;
	ToggleLayoutClickListener(CommonCallControl xcallControl,ImageButton ash, LinearLayout alsr, Button anch, LinearLayout ancls) {
		callControl=xcallControl;
		showButton=ash;
		dialpadLayout=alsr;
		hideButton=anch;
		controlsLayout=ancls;
		
	}

	@Override
	public void onClick(View v) {
		// Does nothing while the screen is covered or when no call session exists.
		if (callControl.containerHidden|| callControl.voip==null){return;}
		showButton.setVisibility(View.VISIBLE);
		dialpadLayout.setVisibility(View.GONE);
		hideButton.setVisibility(View.VISIBLE);
		controlsLayout.setVisibility(View.VISIBLE);
		// Hides the dialpad, shows both buttons, and slides the controls panel in.
		controlsLayout.startAnimation(callControl.slideUpAnimation);
	}

}
