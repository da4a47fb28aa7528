/*
 * Reads the number field and either rejects it or dials it. An empty field shows a "Number Empty"
 * toast and leaves callPinDialog open.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class HomeNumberSubmitListener implements View.OnClickListener {
    HomeNumberSubmitListener(HomeActivity homeActivity, final EditText phoneInput) {
        this.activity = homeActivity;
        this.input = phoneInput;
    }

    private final EditText input;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        final String phoneNumber = this.input.getText().toString();
        // Only a zero-length string is rejected, so input of just spaces is passed on to
        // dialNumber.
        if (phoneNumber != null && phoneNumber.length() == 0) {
            this.activity.utils.showToast("Number Empty");
        }
        else {
            this.activity.utils.dialNumber(phoneNumber);
            // The pin dialog closes only after a dial is attempted.
            activity.callPinDialog.dismiss();
        }
    }
}
