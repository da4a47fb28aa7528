/*
 * Opens the add-extension menu through the activity and only afterwards dismisses the captured
 * dialog that launched it.
 */
package com.draredex.mimgulf;

import android.app.Dialog;
import android.view.View;

class HomeEnterDismissListener implements View.OnClickListener {
    HomeEnterDismissListener(HomeActivity homeActivity, final Dialog dialog) {
        this.activity = homeActivity;
        this.dialog = dialog;
    }

    private final Dialog dialog;
    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.showAddExtensionMenu();
        this.dialog.dismiss();
    }
}
