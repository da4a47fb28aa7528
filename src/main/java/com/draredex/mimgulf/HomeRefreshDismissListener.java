/*
 * Opens the phone menu through the activity and only afterwards dismisses the captured dialog that
 * launched it.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class HomeRefreshDismissListener implements View.OnClickListener {
    HomeRefreshDismissListener(HomeActivity homeActivity, final Dialog dialog) {
        this.activity = homeActivity;
        this.dialog = dialog;
    }

    private final Dialog dialog;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.showPhoneMenu();
        this.dialog.dismiss();
    }
}
