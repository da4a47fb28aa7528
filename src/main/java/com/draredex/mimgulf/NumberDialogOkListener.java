/*
 * Handles the OK button of the number dialog. It reduces the entry with digitsOnly and sends a
 * verification SMS request when the result is not empty; otherwise it shows a notice. The dialog
 * closes either way.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class NumberDialogOkListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;

	NumberDialogOkListener ( PbxActivity activity, EditText text ) {
		
		this.activity = activity;
		this.input = text;
	}

	@Override
	public void onClick ( View v )
	{

		String number = input.getText ( ).toString ( );

		activity.helper.hideKeyboard ( input );

		String num = activity.helper.digitsOnly ( number );
		// An empty result shows the minimum-number notice instead of sending a request.
		if ( !num.equals ( "" ) )
		{
			activity.sendVerificationSms ( num, false );
		}
		else
		{

			activity.showError ( activity
					.getString ( R.string.MinNumberNotice ) );
		}

		activity.dialog.dismiss ( );

	}

}
