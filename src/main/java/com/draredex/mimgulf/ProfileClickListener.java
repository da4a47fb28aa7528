/*
 * On click, opens or closes the activity's profile panel through toggleProfile.
 */
package com.draredex.mimgulf;

import android.view.View;

class ProfileClickListener implements View.OnClickListener
{

	final PbxActivity activity;

	ProfileClickListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{
		activity.toggleProfile ( );
	}

}
