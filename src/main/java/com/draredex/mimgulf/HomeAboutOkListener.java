/*
 * Dialog button handler that only dismisses its own dialog; the held activity reference is never
 * read.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class HomeAboutOkListener implements DialogInterface.OnClickListener {
    HomeAboutOkListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int which) {
        dlg.dismiss();
    }
}
