package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;

/**
 * Long press on an extension row opens the extension menu with the row's extension, full name and
 * nick, read from the tags ExtensionAdapter set.
 */
class ExtensionLongClickListener implements AdapterView.OnItemLongClickListener
{

	final PbxActivity activity;

	ExtensionLongClickListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick ( AdapterView < ? > parent, View v, int position, long id )
	{
		String userid = v.findViewById ( R.id.txtExt ).getTag ( ).toString ( );
		String name = v.findViewById ( R.id.ExtensionName ).getTag ( ).toString ( );
		String nick = v.findViewById ( R.id.ExtensionNumber ).getTag ( ).toString ( );
		activity.showExtensionMenu ( userid, name, nick );
		// Returning true consumes the long press, so the row's click listener does not also place
		// a call.
		return true;
	}

}
