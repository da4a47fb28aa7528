package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Long press on a call log row opens the extension menu for that row's id and number.
 */
class CallLogItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final CallLog callLog;
	CallLogItemLongClickListener(CallLog xcallLog) {
		callLog=xcallLog;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
	TextView nameText=(TextView) v.findViewById(R.id.txtName);
	TextView numberText=(TextView) v.findViewById(R.id.txtNum);
	// The tags, not the displayed text, carry the row id and raw number that the adapter stored.
	String rowId=nameText.getTag().toString();
	String number=numberText.getTag().toString();
	// A five-digit number is taken as a short extension and gets the area prefix in front, so the
	// menu always receives the full number.
	if (number.length()==5){number=callLog.dialerUtils.getAreaPrefix() + number;}
	callLog.showExtensionMenu(rowId, number);
	return true;
	}
}
