/*
 * Dismisses activity.callPinDialog, read at click time, so it closes whichever dialog that field
 * holds then.
 */
package com.draredex.mimgulf;

import android.view.View;

class HomeDismissDialogListener implements View.OnClickListener {
    HomeDismissDialogListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.callPinDialog.dismiss();
    }
}
