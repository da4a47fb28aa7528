/*
 * Runs when a request's timeout expires. If the call log is still busy and the request id is still
 * pending, it drops the request, clears the busy and pending-request flags, shows a timeout notice
 * and dismisses the progress indicator.
 */
package com.draredex.mimgulf;

import java.util.HashMap;

class RequestTimeoutRunnable implements Runnable {
		final CallLog callLog;
		private final int requestId;
		private final HashMap requestParams;
		RequestTimeoutRunnable(CallLog xcallLog, int id,HashMap map) {
			callLog=xcallLog;
			requestId=id;
			requestParams=map;
		}

		@Override
		public void run() {
		if (callLog.busy){
			// Pending requests are keyed by the id's decimal string, so a request already answered
			// and removed is left alone.
			if (callLog.pendingRequests.containsKey(String.valueOf(requestId))){
				callLog.busy=false;
				callLog.pendingRequests.remove(String.valueOf(requestId));
				callLog.dialerUtils.logTagged("timed out "+requestParams.toString(), "TIMED_OUT");
				callLog.showMessage(callLog.getString(R.string.reqtimeout),true);
				callLog.dismissProgress();
				callLog.hasPendingRequest=false;
				PbxHelper.prefs.getBoolean(callLog.getString(R.string.PBXACTIVATED), false);
			}
		}
		}

	}
