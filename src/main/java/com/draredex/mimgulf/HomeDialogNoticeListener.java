/*
 * Dialog button handler that opens the market page for the package name captured when the dialog
 * was built, via utils.openMarket.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeDialogNoticeListener implements DialogInterface.OnClickListener {
    HomeDialogNoticeListener(HomeActivity homeActivity, final String packageName) {
        this.activity = homeActivity;
        this.packageName = packageName;
    }

    private final String packageName;
    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int which) {
        this.activity.utils.openMarket(this.packageName);
    }
}
