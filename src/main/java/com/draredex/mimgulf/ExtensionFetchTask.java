/*
 * TimerTask that forwards each tick to the activity's UI thread as a PbxExtensionPollRunnable, so
 * the extension request runs on the main thread.
 */
package com.draredex.mimgulf;

import java.util.TimerTask;

class ExtensionFetchTask extends TimerTask {
    ExtensionFetchTask(PbxActivity act) {
        this.activity = act;
    }
    
    final PbxActivity activity;
    
    @Override
    public void run() {
        this.activity.runOnUiThread(new PbxExtensionPollRunnable(this));
    }
}
