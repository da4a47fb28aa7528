/*
 * Handles the name panel's verify click. It filters the typed text with keepPhoneChars and hides
 * the keyboard, then either shows an error or passes the name to sendNameUpdate. A name is sent
 * only if it has 1 to 20 characters after filtering.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

/**
 * Verify button of the name panel: filters the name, checks its length and sends it.
 */
class VerifyNameButtonListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;

	VerifyNameButtonListener ( PbxActivity activity, EditText text )
	{
		this.activity = activity;
		this.input = text;
	}

	@Override
	public void onClick ( View v )
	{
		String safeName = activity.helper.keepPhoneChars ( input.getText ( ).toString ( ), true );
		activity.helper.hideKeyboard ( input );
		if ( safeName.length ( ) == 0 )
		{
			activity.showError ( activity.getString ( R.string.MinNameNotice ) );
		}
		else if ( safeName.length ( ) > 20 )
		{
			// A name of 21 or more filtered characters ends here; exactly 20 is still sent.
			activity.showError ( activity.getString ( R.string.MaXNameNotice ) );
		}
		else
		{
			activity.sendNameUpdate ( safeName, false );
		}
	}

}
