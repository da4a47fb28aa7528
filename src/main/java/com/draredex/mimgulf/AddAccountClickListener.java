package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class AddAccountClickListener implements android.view.View.OnClickListener {
    AddAccountClickListener(PbxActivity pbxActivity, EditText name, EditText number) {
        super();
        this.activity = pbxActivity;
        this.nameInput = name;
        this.nicknameInput = number;
    }
    
    private final EditText nameInput;
    private final EditText nicknameInput;
    final PbxActivity activity;
    
    @Override
    public void onClick(View v) {
        if (activity.pbxLoaded) {
            activity.pendingName = nameInput.getText().toString();
            activity.pendingNumber = nicknameInput.getText().toString();
            activity.pendingNumber = activity.helper.digitsOnly(AddAccountClickListener.this.activity.pendingNumber);
            if (activity.pendingName.length() > 20) {
                activity.pendingName = activity.pendingName.substring(0, 20);
            }
            if (AddAccountClickListener.this.activity.pendingNumber.length() > 15) {
                AddAccountClickListener.this.activity.pendingNumber = AddAccountClickListener.this.activity.pendingNumber.substring(0, 15);
            }
        }
        if (!AddAccountClickListener.this.activity.pbxLoaded) {
            AddAccountClickListener.this.activity.sendLogin(AddAccountClickListener.this.activity.pbxLoaded);
        }
        else if (AddAccountClickListener.this.activity.pbxLoaded && !AddAccountClickListener.this.activity.voipService.getGCMId().equalsIgnoreCase("")) {
            if (!AddAccountClickListener.this.activity.pendingName.equalsIgnoreCase("")) {
                AddAccountClickListener.this.activity.sendLogin(AddAccountClickListener.this.activity.pbxLoaded);
            }
            else {
                AddAccountClickListener.this.activity.showError("Name can not be empty");
            }
        }
        else {
            AddAccountClickListener.this.activity.showError("Google push service is not available for this device.");
        }
    }
}
