/*
 * Dialog button handler that sends a verification SMS to the captured number with the flag false
 * and then dismisses the dialog.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class LocalSmsConfirmListener implements DialogInterface.OnClickListener {
    LocalSmsConfirmListener(PbxActivity pbxActivity, String number) {
        this.activity = pbxActivity;
        this.number = number;
    }
    
    private final String number;
    final PbxActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendVerificationSms(this.number, false);
        dialog.dismiss();
    }
}
