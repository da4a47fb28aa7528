/*
 * Rebuilds the activity's extension list each time the search text changes. The before and after
 * hooks do nothing.
 */
package com.draredex.mimgulf;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher
{

	final PbxActivity activity;

	SearchTextWatcher ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onTextChanged ( CharSequence s, int start, int before,
			int count )
	{
		// refresh list
		if ( activity.extensionAdapter == null )
			return;
		// Text can change before the adapter exists, so the refresh is skipped until it is set.
		activity.refreshList ( );

	}

	@Override
	public void beforeTextChanged ( CharSequence s, int start, int count,
			int after )
	{
	}

	@Override
	public void afterTextChanged ( Editable s )
	{
	}
}
