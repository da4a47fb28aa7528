/*
 * Call log tab: hosts the CallLog screen as its first child, under the id "CallLog".
 */
package com.draredex.mimgulf;

import android.content.Intent;
import android.os.Bundle;

public class TabCallLog extends TabGroupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("CallLog", new Intent(this, CallLog.class));
	}
}
