package com.draredex.mimgulf;

import android.content.DialogInterface;

/**
 * Dismiss listener that, once its dialog closes, posts a TaskRunnable wrapping this poller onto
 * the CallLog activity's UI thread.
 */
class PbxPoller implements DialogInterface.OnDismissListener {
    PbxPoller(CallLog callLog) {
        this.callLog = callLog;
    }

    final CallLog callLog;

    @Override
    public void onDismiss(final DialogInterface dialog) {
        this.callLog.runOnUiThread(new TaskRunnable(this));
    }
}
