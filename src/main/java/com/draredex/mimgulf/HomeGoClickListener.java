/*
 * View click handler that opens the activity's header menu via showHeaderMenu.
 */
package com.draredex.mimgulf;

import android.view.View;

class HomeGoClickListener implements View.OnClickListener {
    HomeGoClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final View v) {
        this.activity.showHeaderMenu();
    }
}
