package com.draredex.mimgulf;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * A tap on a call log row asks whether to call that row's number.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	final CallLog callLog;

	ItemClickListener(CallLog callLog) {
		this.callLog = callLog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// SectionAdapter disables its headers, so a click only arrives for a row map holding
		// "callitem".
		CallItem item = (CallItem) ((HashMap) parent.getItemAtPosition(position)).get("callitem");
		// An empty name makes the number serve as the label in the confirmation.
		callLog.confirmCall(item.number, item.name.length() == 0 ? item.number : item.name);
	}
}
