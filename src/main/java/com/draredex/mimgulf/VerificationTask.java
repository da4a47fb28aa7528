package com.draredex.mimgulf;

import java.util.TimerTask;

class VerificationTask extends TimerTask {
    VerificationTask(PbxActivity pbxActivity, String number) {
        super();
        this.activity = pbxActivity;
        this.message = number;
    }
    
    private final String message;
    final PbxActivity activity;
    
    @Override
    public void run() {
        activity.sendNumberUpdate(this.message);
    }
}
