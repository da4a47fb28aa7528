package com.draredex.mimgulf;

/**
 * Runs on the UI thread for a RetryTask and calls sendLogin(false) on that task's activity.
 */
class PbxRefreshRunnable implements Runnable {
    PbxRefreshRunnable(RetryTask task) {
        this.task = task;
    }
    
    final RetryTask task;
    
    @Override
    public void run() {
        this.task.activity.sendLogin(false);
    }
}
