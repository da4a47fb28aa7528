/*
 * On click, asks the activity to show the change-name dialog again.
 */
package com.draredex.mimgulf;

import android.view.View;

class NameClickListener implements View.OnClickListener
{

	final PbxActivity activity;

	NameClickListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{
		activity.showChangeNameAgain ( );
	}

}
