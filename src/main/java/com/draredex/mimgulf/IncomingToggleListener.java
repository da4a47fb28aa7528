/*
 * On click, sends the opposite of the stored incoming-calls preference as a DND update. A missing
 * preference counts as true, so the first toggle sends false.
 */
package com.draredex.mimgulf;

import android.view.View;

class IncomingToggleListener implements View.OnClickListener
{

	final PbxActivity activity;
	
	IncomingToggleListener ( PbxActivity activity ) {
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{

		boolean flag = !PbxHelper.prefs.getBoolean (
				activity.getString ( R.string.chkIncoming ), true );
		activity.sendDndUpdate ( flag );
	}

}
