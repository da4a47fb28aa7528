/*
 * Handles the OK button of the name dialog. It filters the typed name, then does one of three
 * things: closes the dialog if the name is unchanged, shows a length error, or sends a name
 * update.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class NameDialogOkListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;

	NameDialogOkListener ( PbxActivity activity, EditText text ) {
		 this.activity = activity;
		 this.input = text;
	}

	@Override
	public void onClick ( View v )
	{
		String value = input.getText ( ).toString ( );
		String safeName = activity.helper.keepPhoneChars ( value, true );
		activity.helper.hideKeyboard ( input );

		// If the filtered name equals the verified name, no request is needed, so the dialog just
		// closes.
		if ( activity.helper.getVerifiedName ( ).equals ( safeName ) )
		{
			activity.dialog.dismiss ( );
		}
		else
		{

			// After filtering, a name must be 1 to 20 characters long. On an error the dialog is
			// not dismissed here, so the user can correct the entry.
			if ( safeName.length ( ) == 0 || safeName.length ( ) > 20 )
			{
				String errorMessage;
				if ( safeName.length ( ) == 0 )
				{
					errorMessage = activity.getString ( R.string.MinNameNotice );
				}
				else
				{
					errorMessage = activity.getString ( R.string.MaXNameNotice );
				}

				activity.showError ( errorMessage );
			}
			else
			{

				// False is passed here, while the login handler in the broadcast receiver passes
				// true for a name that was queued before login.
				activity.sendNameUpdate ( safeName, false );
				activity.dialog.dismiss ( );
			}
		}
	}

}
