/*
 * Dialog button handler that hands the download URL captured at construction time to
 * activity.sendDownloadService when the button is pressed.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeDialogValueListener implements DialogInterface.OnClickListener {
    HomeDialogValueListener(HomeActivity homeActivity, final String downloadUrl) {
        this.activity = homeActivity;
        this.downloadUrl = downloadUrl;
    }

    private final String downloadUrl;
    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int which) {
        this.activity.sendDownloadService(this.downloadUrl);
    }
}
