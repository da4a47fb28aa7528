/*
 * Dismisses the captured dialog first and then calls exitApp, so the dialog is closed before the
 * app shuts down.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class HomeDismissThenOpenListener implements View.OnClickListener {
    HomeDismissThenOpenListener(HomeActivity homeActivity, final Dialog dialog) {
        this.activity = homeActivity;
        this.dialog = dialog;
    }

    private final Dialog dialog;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.dialog.dismiss();
        this.activity.exitApp();
    }
}
