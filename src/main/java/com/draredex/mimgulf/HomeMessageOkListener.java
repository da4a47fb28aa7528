/*
 * Dialog button handler that cancels its dialog rather than dismissing it, so any cancel listener
 * on that dialog also runs.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeMessageOkListener implements DialogInterface.OnClickListener {
    HomeMessageOkListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int which) {
        dlg.cancel();
    }
}
