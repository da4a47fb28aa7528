/*
 * Logs a fixed message through PbxHelper on creation and shows the demoview layout.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.os.Bundle;

public class ExceptionHandling extends Activity {
	PbxHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new PbxHelper(this);
		helper.logMessage("Actiovity exception");
		setContentView(R.layout.demoview);
	}
}
