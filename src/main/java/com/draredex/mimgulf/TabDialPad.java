package com.draredex.mimgulf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Dial pad tab. The dial layout is inflated with this activity's context, so its android:onClick
 * handlers land here and are handed to the dial pad.
 */
public class TabDialPad extends TabGroupActivity {

	/**
	 * Never assigned here; every handler below dereferences it, so a click that arrives before it
	 * is set throws.
	 */
	public DialPad dialPad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("DialPad", new Intent(this, DialPad.class));
	}

	public void onBtnClicked(View view) {
		dialPad.onBtnClicked(view);
	}

	public void onCallClicked(View view) {
		dialPad.onCallClicked(view);
	}

	public void onAlphaBtnClicked(View view) {
		dialPad.onAlphaBtnClicked(view);
	}
}
