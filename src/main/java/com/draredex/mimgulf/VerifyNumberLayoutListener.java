package com.draredex.mimgulf;

import android.view.View;

/**
 * Click handler of the verify-number panel: it consumes the click; the panel's button does the work.
 */
class VerifyNumberLayoutListener implements View.OnClickListener
{

	final PbxActivity activity;

	VerifyNumberLayoutListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	/**
	 * The body is empty: a tap on the panel outside its button does nothing.
	 */
	@Override
	public void onClick ( View v )
	{
	}

}
