package com.draredex.mimgulf;

import android.content.DialogInterface;

class LocalSmsConfirmListener implements android.content.DialogInterface.OnClickListener {
    LocalSmsConfirmListener(PbxActivity pbxActivity, String name) {
        super();
        this.activity = pbxActivity;
        this.name = name;
    }
    
    private final String name;
    final PbxActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        activity.sendVerificationSms(this.name, false);
        dialog.dismiss();
    }
}
