package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

/**
 * Edit item of the extension menu: it has no action of its own and closes the menu.
 */
class EditMenuListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final Dialog dialog;

	EditMenuListener ( PbxActivity activity, Dialog dialog )
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick ( View v )
	{
		// Closing the menu is the whole action; no row data is passed in.
		dialog.dismiss ( );
	}

}
