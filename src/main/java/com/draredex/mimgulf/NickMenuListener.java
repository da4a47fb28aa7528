package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

/**
 * Add/change nick item of the extension menu: opens the nick dialog and closes the menu.
 */
class NickMenuListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final String userid;
	private final String nick;
	private final Dialog dialog;

	NickMenuListener ( PbxActivity activity, String userid, String nick, Dialog dialog )
	{
		this.activity = activity;
		this.userid = userid;
		this.nick = nick;
		this.dialog = dialog;
	}

	@Override
	public void onClick ( View v )
	{
		// The nick dialog gets the extension and its current nick, and the menu closes after it
		// opens.
		activity.showNickDialog ( userid, nick );
		dialog.dismiss ( );
	}

}
