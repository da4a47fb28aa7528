/*
 * View click handler that opens the activity's menu dialog through showMenuDialog.
 */
package com.draredex.mimgulf;

import android.view.View;

class HomeDirectClickListener implements View.OnClickListener {
    HomeDirectClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final View v) {
        this.activity.showMenuDialog();
    }
}
