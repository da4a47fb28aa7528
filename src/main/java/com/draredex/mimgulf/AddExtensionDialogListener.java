/*
 * Checks an extension typed into the add-extension dialog, then either asks the activity to send
 * an add request with the filtered nickname or shows a notice. The dialog is closed afterwards on
 * every path.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class AddExtensionDialogListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText numberInput;
	private final EditText nicknameInput;
	
	AddExtensionDialogListener ( PbxActivity activity, EditText numberInput, EditText nicknameInput ) {
		
		 this.activity = activity;
		 this.numberInput  = numberInput;
		 this.nicknameInput = nicknameInput;
		 
	}

	@Override
	public void onClick ( View v )
	{
		
		String number = numberInput.getText ( ).toString ( );

		String nickname = nicknameInput.getText ( ).toString ( );

		// The nickname is filtered with keepPhoneChars before it is sent. The number is reduced
		// with digitsOnly below, so spaces or signs typed in the number do not count toward its
		// length.
		nickname = activity.helper.keepPhoneChars ( nickname, true );

		// hide virtual
		activity.helper.hideKeyboard ( numberInput );
		String extension = activity.helper.digitsOnly ( number );
		// A five-character entry gets the area prefix in front of it. For example, if the prefix
		// is four characters, 12345 becomes nine characters long and passes the length check
		// below.
		if ( extension.length ( ) == 5 )
		{
			extension = activity.helper.getAreaPrefix ( ) + extension;
		}

		// check if already self

		if ( !extension.equalsIgnoreCase ( activity.helper.getAreaPrefix ( )
				+ activity.helper.getExtension ( ) ) )
		{

			// check if length 9
			if ( (extension).length ( ) == 9 )
			{
				// add request
				activity.sendExtensionEntry ( extension,
						 nickname,
						activity.getString ( R.string.MADD ) );
			}
			else
			{
				activity.showError ( activity
						.getString ( R.string.MinExtensionNotice ) );
			}
		}
		else
		{
			activity.showError ( activity
					.getString ( R.string.SelfExtensionNotice ) );
		}

		// Dismissing here also closes the dialog after an error notice, so the user reopens it to
		// try again.
		activity.dialog.dismiss ( );
	}

}
