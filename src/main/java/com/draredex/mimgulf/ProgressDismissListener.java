package com.draredex.mimgulf;

import android.content.DialogInterface;

/**
 * Restores the dimmed background when the progress dialog goes away.
 */
class ProgressDismissListener implements DialogInterface.OnDismissListener
{

	final PbxActivity activity;

	ProgressDismissListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onDismiss ( DialogInterface dialog )
	{
		// Runs on every dismissal of the progress dialog, whatever closed it.
		activity.fadeInBackground ( );
	}

}
