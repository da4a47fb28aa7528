package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * "gTalkCallLog" reloads the list. A server reply answers the call log's own pending request: its
 * timeout is cancelled and the reply's message shown. Replies to other screens' requests are left
 * alone.
 */
class CallLogReceiver extends BroadcastReceiver {
	final CallLog callLog;

	CallLogReceiver(CallLog callLog) {
		this.callLog = callLog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("gTalkCallLog")) {
			callLog.loadCallLog();
		} else if (intent.getAction().equalsIgnoreCase(callLog.getString(R.string.ACTION_GSLMESSAGE))) {
			// Any exception while reading the reply is printed, and the broadcast is dropped.
			try {
				String message = intent.getExtras().getString(callLog.getString(R.string.GSLMESSAGE));
				String seq = callLog.dialerUtils.getJsonString(message, callLog.getString(R.string.MSEQ));
				if (callLog.pendingRequests.containsKey(seq)) {
					// remove both takes the entry and returns its timeout task. The timeout can
					// then no longer fire, and a second reply with the same seq is ignored.
					callLog.handler.removeCallbacks((Runnable) callLog.pendingRequests.remove(seq));
					callLog.busy = false;
					callLog.hasPendingRequest = false;
					callLog.dismissProgress();
					callLog.showMessage(callLog.dialerUtils.getJsonString(message, callLog.getString(R.string.RES_MSG)), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
