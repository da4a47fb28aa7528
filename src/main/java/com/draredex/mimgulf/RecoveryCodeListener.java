/*
 * On click, creates a random code and stores it in preferences with the current time. It then
 * refreshes the profile, shows the code to the user, and asks the activity to send it.
 */
package com.draredex.mimgulf;

import android.view.View;

class RecoveryCodeListener implements View.OnClickListener
{

	final PbxActivity activity;
	
	RecoveryCodeListener ( PbxActivity activity ) { 
		
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{
		// generate, store and show a recovery code

		int randomId = activity.helper.randomId ( );
		PbxHelper.prefsEditor.putString ( "gencode",
				randomId + "" );
		// The creation time is stored in epoch milliseconds next to the code under its own key.
		PbxHelper.prefsEditor.putLong ( "gencodetime",
				System.currentTimeMillis ( ) );
		PbxHelper.prefsEditor.commit ( );
		activity.populateProfile ( );
		activity.showError ( "Receovery Code : "
				+ randomId
				+ "\nthis will be valid for the next 3 minutes" );
		activity.sendRecoveryCode ( );
	}

}
