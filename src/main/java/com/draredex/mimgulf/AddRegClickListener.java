package com.draredex.mimgulf;

import android.view.View;

/**
 * Click handler of the add button shown when the list is empty: opens the add-extension dialog.
 */
class AddRegClickListener implements View.OnClickListener
{

	/**
	 * The activity that owns the empty-list add button; every click hands over to it.
	 */
	final PbxActivity activity;

	AddRegClickListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{
		activity.showAddExtensionAgain ( );
	}

}
