/*
 * Opens the profile menu through the activity and only afterwards dismisses the captured dialog
 * that launched it.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class HomeHandleDismissListener implements View.OnClickListener {
    HomeHandleDismissListener(HomeActivity homeActivity, final Dialog dialog) {
        this.activity = homeActivity;
        this.dialog = dialog;
    }

    private final Dialog dialog;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.showProfileMenu();
        this.dialog.dismiss();
    }
}
