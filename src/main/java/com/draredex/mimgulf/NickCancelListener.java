/*
 * Hides the soft keyboard tied to the nickname field and then dismisses activity.dialog, the
 * shared dialog field read at click time.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class NickCancelListener implements View.OnClickListener {
    NickCancelListener(PbxActivity pbxActivity, EditText nickInput) {
        this.activity = pbxActivity;
        this.input = nickInput;
    }
    
    private final EditText input;
    final PbxActivity activity;
    
    @Override
    public void onClick(View v) {
        this.activity.helper.hideKeyboard(this.input);
        this.activity.dialog.dismiss();
    }
}
