/*
 * On click, asks the activity to show its phone validation prompt again. It keeps no other state.
 */
package com.draredex.mimgulf;

import android.view.View;

class ExtensionClickListener implements View.OnClickListener
{

	final PbxActivity activity;
	
	ExtensionClickListener ( PbxActivity activity ) {
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{
		activity.showValidatePhoneAgain ( );
	}

}
