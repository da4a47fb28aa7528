package com.draredex.mimgulf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

class HideDialpadClickListener implements View.OnClickListener {
	final CommonCallControl callControl;
	private final LinearLayout dialpadLayout;
	private final Button backButton;
	private final LinearLayout keypadLayout;
	private final ImageView dialpadIcon;
	private final ImageButton toggleButton;
	HideDialpadClickListener(CommonCallControl xcallControl,LinearLayout action,Button abutton,LinearLayout alsr, ImageView imgk,ImageButton abtn) {
		callControl=xcallControl;
		dialpadLayout=action;
		backButton=abutton;
		keypadLayout=alsr;
		dialpadIcon=imgk;
		toggleButton=abtn;
	}

	@Override
	public void onClick(View v) {
		// Ignored while the proximity sensor has the screen covered.
		if (callControl.containerHidden) {return;}
		dialpadLayout.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);
		// Any digits typed earlier are cleared when the panel is shown again.
		if (callControl.numberInput!=null){callControl.numberInput.setText("");}
		keypadLayout.setVisibility(View.GONE);
		
		dialpadLayout.startAnimation(callControl.slideUpAnimation);
		dialpadIcon.setImageResource(R.drawable.dialpad);
		// The toggle button is hidden while this panel is open; the back button is hidden too.
		toggleButton.setVisibility(View.GONE);
		
	}

}
