package com.draredex.mimgulf;

import android.view.View;

class HomeSyncClickListener implements View.OnClickListener {
    HomeSyncClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        // Closes the open dialog before the app exits.
        this.activity.utils.dismissDialog();
        this.activity.exitApp();
    }
}
