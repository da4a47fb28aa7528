/*
 * Opens the about dialog in PBX or non-PBX mode, chosen by the isPbx flag captured at
 * construction, and then dismisses the captured dialog.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class HomeToggleDismissListener implements View.OnClickListener {
    HomeToggleDismissListener(HomeActivity homeActivity, final boolean isPbx, final Dialog dialog) {
        this.activity = homeActivity;
        this.isPbx = isPbx;
        this.dialog = dialog;
    }

    private final Dialog dialog;
    private final boolean isPbx;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.showAboutDialog(this.isPbx);
        this.dialog.dismiss();
    }
}
