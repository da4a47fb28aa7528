package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

/**
 * Verify button of the number panel: asks to confirm the local verification SMS when the input has
 * at least one digit.
 */
class VerifyNumberButtonListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;

	VerifyNumberButtonListener ( PbxActivity activity, EditText text )
	{
		this.activity = activity;
		this.input = text;
	}

	@Override
	public void onClick ( View v )
	{
		// Only the kept digits are checked, so input with no digits at all is refused.
		String number = activity.helper.digitsOnly ( input.getText ( ).toString ( ) );
		activity.helper.hideKeyboard ( input );
		if ( !number.equals ( "" ) )
		{
			activity.showLocalSmsConfirm ( number );
		}
		else
		{
			activity.showError ( activity.getString ( R.string.MinNumberNotice ) );
		}
	}

}
