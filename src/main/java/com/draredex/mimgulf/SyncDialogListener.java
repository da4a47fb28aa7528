/*
 * On click, hides the keyboard, closes the dialog, and starts the service's sync with an empty
 * argument. The text in the input field is not read.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class SyncDialogListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;

	SyncDialogListener ( PbxActivity activity, EditText text ) {
		
		this.activity = activity;
		this.input = text;
	}

	@Override
	public void onClick ( View v )
	{

		activity.helper.hideKeyboard ( input );
		activity.dialog.dismiss ( );
		activity.voipService.doProcessSyncData ( "" );
	}

}
