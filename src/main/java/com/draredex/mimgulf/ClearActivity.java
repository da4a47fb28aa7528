/*
 * Finishes itself as soon as it resumes, logging that the app is being killed.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.util.Log;

public class ClearActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("debug4", "killing app");
		finish();
	}
}
