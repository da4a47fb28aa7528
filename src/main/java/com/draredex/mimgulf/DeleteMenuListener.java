/*
 * Builds the delete request from the extension id, the saved PBX user name, this device's id and
 * the app version. It hands the request to the activity's postMap, then closes the menu at once
 * instead of waiting for the reply.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

import java.util.HashMap;

/**
 * Delete item of the extension menu: asks the server to remove the friend (MPAGE / MDEL); the reply
 * deletes the row and reloads the list.
 */
class DeleteMenuListener implements View.OnClickListener
{

	final PbxActivity activity;
	private final String userid;
	private final Dialog dialog;

	DeleteMenuListener ( PbxActivity activity, String userid, Dialog dialog )
	{
		this.activity = activity;
		this.userid = userid;
		this.dialog = dialog;
	}

	@Override
	public void onClick ( View v )
	{
		// When no PBX user name is saved, the name is empty and the request is still sent.
		String puser_name = PbxHelper.prefs.getString ( activity.getString ( R.string.puser_name ), "" );
		HashMap<String,String> dataToSend = new HashMap<String,String> ( );
		dataToSend.put ( activity.getString ( R.string.METHOD ), activity.getString ( R.string.MPAGE ) );
		dataToSend.put ( activity.getString ( R.string.EVENT ), activity.getString ( R.string.MDEL ) );
		dataToSend.put ( activity.getString ( R.string.fExtn ), userid );
		dataToSend.put ( activity.getString ( R.string.MUSER ), puser_name );
		dataToSend.put ( activity.getString ( R.string.fdevice_id ), activity.helper.getDeviceId ( ) );
		dataToSend.put ( activity.getString ( R.string.MVersion ), activity.getString ( R.string.app_version ) );
		activity.postMap ( dataToSend, 1 );
		// The menu closes right after posting. Removing the row is left to the server's reply.
		dialog.dismiss ( );
	}

}
