package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Long press on a call log row opens the extension menu for that row's name and number.
 */
class CallLogItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final CallLog callLog;
	CallLogItemLongClickListener(CallLog xcallLog) {
		callLog=xcallLog;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
	TextView ui=(TextView) v.findViewById(R.id.txtName);
	TextView uii=(TextView) v.findViewById(R.id.txtNum);
	// The tags, not the displayed text, carry the raw name and number that the adapter stored.
	String name=ui.getTag().toString();
	String number=uii.getTag().toString();
	// A five-digit number is taken as a short extension and gets the area prefix in front, so the
	// menu always receives the full number.
	if (number.length()==5){number=new StringBuilder(String.valueOf(callLog.dialerUtils.getAreaPrefix())).append(number).toString();}
	callLog.showExtensionMenu(name, number);
	return true;
	}
}
