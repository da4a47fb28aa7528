/*
 * Dialog button handler that only dismisses the local SMS dialog; the activity reference is never
 * read.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class LocalSmsCancelListener implements DialogInterface.OnClickListener {
    LocalSmsCancelListener(PbxActivity pbxActivity) {
        this.activity = pbxActivity;
    }
    
    final PbxActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
