package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;

/**
 * Tap on an extension row calls that extension. The row tags set by ExtensionAdapter carry the
 * extension (txtExt), the full name (ExtensionName, empty when not approved) and the nick
 * (ExtensionNumber); the nick is shown first, as in the list.
 */
class ExtensionItemClickListener implements AdapterView.OnItemClickListener
{

	final PbxActivity activity;

	ExtensionItemClickListener ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick ( AdapterView < ? > parent, View v, int position, long id )
	{
		String extension = v.findViewById ( R.id.txtExt ).getTag ( ).toString ( );
		String name = v.findViewById ( R.id.ExtensionName ).getTag ( ).toString ( );
		String nick = v.findViewById ( R.id.ExtensionNumber ).getTag ( ).toString ( );
		// An empty nick falls back to the full name. That name is itself empty for an unapproved
		// extension, so the call can carry no name.
		activity.helper.callWithName ( extension, nick.equals ( "" ) ? name : nick );
	}

}
