package com.draredex.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push and hands it to GcmIntentService, which releases the wake lock when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// An explicit component, so the push goes to this package's GcmIntentService and nowhere
		// else.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The wake lock taken here stays held until the service completes the wakeful intent.
		startWakefulService(context, intent.setComponent(comp));
		// RESULT_OK marks the broadcast as handled for its sender.
		setResultCode(Activity.RESULT_OK);
	}
}
