/*
 * Dismisses the dialog held by the activity's utils and then finishes the activity.
 */
package com.draredex.mimgulf;

import android.view.View;

class HomeFinishClickListener implements View.OnClickListener {
    HomeFinishClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final View v) {
        this.activity.utils.dismissDialog();
        this.activity.finish();
    }
}
