/*
 * TimerTask that calls sendNumberUpdate with the captured number directly on the timer thread, not
 * on the UI thread.
 */
package com.draredex.mimgulf;

import java.util.TimerTask;

class VerificationTask extends TimerTask {
    VerificationTask(PbxActivity pbxActivity, String number) {
        this.activity = pbxActivity;
        this.number = number;
    }
    
    private final String number;
    final PbxActivity activity;
    
    @Override
    public void run() {
        activity.sendNumberUpdate(this.number);
    }
}
