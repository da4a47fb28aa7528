/*
 * A click handler with no effect. It keeps the activity reference but never uses it.
 */
package com.draredex.mimgulf;

import android.view.View;

class EmptyClickListener implements View.OnClickListener
{

	final PbxActivity activity;
	
	EmptyClickListener ( PbxActivity activity ) {
		
		this.activity = activity;
	}

	@Override
	public void onClick ( View v )
	{
		// intentionally does nothing
	}

}
