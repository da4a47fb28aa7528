/*
 * Does the same as the cancel listener: it hides the keyboard for its input field, then dismisses
 * the activity's shared dialog without reading the text.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class DialogDismissListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final EditText input;
	
	DialogDismissListener ( PbxActivity activity, EditText text) {
		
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
