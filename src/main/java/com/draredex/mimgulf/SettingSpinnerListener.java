/*
 * Handles selections in the incoming-calls spinner. It marks the selected row in the adapter and
 * sends a DND status only when the selected code differs from the stored one. codes is indexed by
 * spinner position, and labels sets how many rows get a flag.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SettingSpinnerListener implements AdapterView.OnItemSelectedListener
{

	final PbxActivity activity;
	private final ArrayList codes;
	private final ArrayList labels;

	SettingSpinnerListener ( PbxActivity activity, ArrayList codes, ArrayList labels) {
		 this.activity = activity;
		 this.codes = codes;
		 this.labels = labels;
	}

	@Override
	public void onItemSelected ( AdapterView < ? > parent, View view,
			int position, long id )
	{
		// currently stored incoming setting
		String storedCode = PbxHelper.prefs.getString ( "val"
				+ activity.getString ( R.string.chkIncoming ), "" );
		// Any stored value other than Y or F, including an empty or missing one, is treated as N.
		if ( !storedCode.equalsIgnoreCase ( "Y" ) && !storedCode.equalsIgnoreCase ( "F" ) )
		{
			storedCode = "N";
		}

		// The position is read from the spinner itself, not from the callback's position argument.
		String selectedCode = ( String ) codes.get ( activity.incomingSpinner
				.getSelectedItemPosition ( ) );

		activity.helper.logTagged("vchk "
						+ storedCode,
				 "SETTINGLIST" );
		activity.helper.logTagged("list "
						+ selectedCode,
				 "SETTINGLIST" );

		// Rebuilds the flag list with "1" at the selected index and "0" everywhere else. For
		// example, three labels with position 1 give 0, 1, 0.
		activity.incomingValues.clear ( );
		for ( int i = 0 ; i < labels.size ( ) ; i++ )
		{
			activity.incomingValues
					.add ( i == activity.incomingSpinner
							.getSelectedItemPosition ( ) ? "1" : "0" );
		}

		activity.incomingAdapter.setValues ( activity.incomingValues );

		// send update
		if ( !storedCode.equals ( selectedCode ) )
		{
			activity.sendDndStatus ( selectedCode );
		}
	}

	@Override
	public void onNothingSelected ( AdapterView < ? > parent )
	{
	}

}
