package com.draredex.mimgulf;

import android.content.DialogInterface;

class LocalSmsCancelListener implements android.content.DialogInterface.OnClickListener {
    LocalSmsCancelListener(PbxActivity pbxActivity) {
        super();
        this.activity = pbxActivity;
    }
    
    final PbxActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
    }
}
