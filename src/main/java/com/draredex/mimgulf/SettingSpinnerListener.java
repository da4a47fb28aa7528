package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Spinner listener that marks the selected incoming option and sends it to the server only when it
 * differs from the stored value.
 */
class SettingSpinnerListener implements AdapterView.OnItemSelectedListener
{

	final PbxActivity activity;
	private final ArrayList names;
	private final ArrayList values;

	SettingSpinnerListener ( PbxActivity activity, ArrayList names, ArrayList values) {
		 this.activity = activity;
		 this.names = names;
		 this.values = values;
	}

	@Override
	public void onItemSelected ( AdapterView < ? > parent, View view,
			int position, long id )
	{
		// currently stored incoming setting
		String vchk = PbxHelper.prefs.getString ( "val"
				+ activity.getString ( R.string.chkIncoming ), "" );
		// Any stored value other than "Y" or "F", including empty, is treated as "N".
		if ( !vchk.equalsIgnoreCase ( "Y" ) && !vchk.equalsIgnoreCase ( "F" ) )
		{
			vchk = "N";
		}

		String list = ( String ) names.get ( activity.incomingSpinner
				.getSelectedItemPosition ( ) );

		activity.helper.logTagged("vchk "
						+ vchk,
				 "SETTINGLIST" );
		activity.helper.logTagged("list "
						+ list,
				 "SETTINGLIST" );

		// Rebuilds the flags so that only the selected position has "1"; for example, with three
		// values and index 1 selected, the list is 0,1,0.
		activity.incomingValues.clear ( );
		for ( int i = 0 ; i < values.size ( ) ; i++ )
		{
			activity.incomingValues
					.add ( i == activity.incomingSpinner
							.getSelectedItemPosition ( ) ? "1" : "0" );
		}

		activity.incomingAdapter.setValues ( activity.incomingValues );

		// send update
		if ( !vchk.equals ( list ) )
		{
			activity.sendDndStatus ( list );
		}
	}

	@Override
	public void onNothingSelected ( AdapterView < ? > parent )
	{
	}

}
