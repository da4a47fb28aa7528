/*
 * TimerTask that, on each tick, posts a PbxRefreshRunnable to the activity's UI thread, so the
 * retry login runs on the main thread.
 */
package com.draredex.mimgulf;

import java.util.TimerTask;

class RetryTask extends TimerTask {
    RetryTask(PbxActivity pbxActivity) {
        this.activity = pbxActivity;
    }
    
    final PbxActivity activity;
    
    @Override
    public void run() {
        this.activity.runOnUiThread(new PbxRefreshRunnable(this));
    }
}
