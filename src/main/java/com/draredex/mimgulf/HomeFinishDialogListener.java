/*
 * Dialog button handler that finishes the home activity when the button is pressed.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeFinishDialogListener implements DialogInterface.OnClickListener {
    HomeFinishDialogListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int which) {
        this.activity.finish();
    }
}
