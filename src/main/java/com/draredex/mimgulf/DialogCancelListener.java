/*
 * Hides the soft keyboard tied to the dialog's input field, then dismisses the activity's shared
 * dialog field without reading the input.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class DialogCancelListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;

	DialogCancelListener ( PbxActivity activity, EditText text ) {
		 this.activity = activity;
		 this.input  = text;
	}

	@Override
	public void onClick ( View v )
	{
		activity.helper.hideKeyboard ( input );
		activity.dialog.dismiss ( );
	}

}
