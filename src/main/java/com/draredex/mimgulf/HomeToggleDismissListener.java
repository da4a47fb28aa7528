package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class HomeToggleDismissListener implements View.OnClickListener {
    HomeToggleDismissListener(HomeActivity homeActivity, final boolean toggle, final Dialog dialog) {
        this.activity = homeActivity;
        this.enabled = toggle;
        this.dialog = dialog;
    }

    private final Dialog dialog;
    private final boolean enabled;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.showAboutDialog(this.enabled);
        this.dialog.dismiss();
    }
}
