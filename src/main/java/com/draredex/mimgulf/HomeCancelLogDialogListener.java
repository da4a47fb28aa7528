/*
 * Dialog button handler for the log dialog; it shows a "Cancelled" toast through the activity's
 * utils and does nothing else.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeCancelLogDialogListener implements DialogInterface.OnClickListener {
    HomeCancelLogDialogListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int which) {
        this.activity.utils.showToast("Cancelled");
    }
}
