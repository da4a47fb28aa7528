/*
 * Validates the add-account form and decides whether to log in or to show an error. The click
 * copies the name and number fields into the activity's pendingName and pendingNumber fields,
 * trimmed and length-capped, but only once pbxLoaded is true. It then chooses between
 * sendLogin(false) when the PBX is not loaded, sendLogin(true), and one of two error messages.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class AddAccountClickListener implements android.view.View.OnClickListener {
    AddAccountClickListener(PbxActivity pbxActivity, EditText nameInput, EditText numberInput) {
        this.activity = pbxActivity;
        this.nameInput = nameInput;
        this.numberInput = numberInput;
    }
    
    private final EditText nameInput;
    private final EditText numberInput;
    final PbxActivity activity;
    
    @Override
    public void onClick(View v) {
        // The form is read only after the PBX has loaded, so an earlier click leaves pendingName
        // and pendingNumber as they were.
        if (activity.pbxLoaded) {
            activity.pendingName = nameInput.getText().toString();
            activity.pendingNumber = numberInput.getText().toString();
            activity.pendingNumber = activity.helper.digitsOnly(activity.pendingNumber);
            // The name is capped at 20 characters and the number at 15, so a 25-character name
            // keeps its first 20.
            if (activity.pendingName.length() > 20) {
                activity.pendingName = activity.pendingName.substring(0, 20);
            }
            if (activity.pendingNumber.length() > 15) {
                activity.pendingNumber = activity.pendingNumber.substring(0, 15);
            }
        }
        // sendLogin receives pbxLoaded itself, so this branch always passes false and the branches
        // below always pass true.
        if (!activity.pbxLoaded) {
            activity.sendLogin(activity.pbxLoaded);
        }
        else if (activity.pbxLoaded && !activity.voipService.getGCMId().equalsIgnoreCase("")) {
            if (!activity.pendingName.equalsIgnoreCase("")) {
                activity.sendLogin(activity.pbxLoaded);
            }
            else {
                activity.showError("Name can not be empty");
            }
        }
        else {
            activity.showError("Google push service is not available for this device.");
        }
    }
}
