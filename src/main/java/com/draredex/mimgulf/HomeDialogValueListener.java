package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeDialogValueListener implements DialogInterface.OnClickListener {
    HomeDialogValueListener(HomeActivity homeActivity, final String value) {
        this.activity = homeActivity;
        this.value = value;
    }

    private final String value;
    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int sumthin) {
        this.activity.sendDownloadService(this.value);
    }
}
