package com.draredex.mimgulf;

/**
 * Runs on the UI thread: it logs the request and calls sendExtensionData with an empty string.
 */
class PbxExtensionPollRunnable implements Runnable {
    PbxExtensionPollRunnable(ExtensionFetchTask task) {
        this.task = task;
    }
    
    final ExtensionFetchTask task;
    
    @Override
    public void run() {
        this.task.activity.helper.logTagged("Requesting extension data 0", "SQL");
        this.task.activity.sendExtensionData("");
    }
}
