/*
 * View click handler that first dismisses the dialog utils is tracking and then shows a
 * "Cancelled" toast.
 */
package com.draredex.mimgulf;

import android.view.View;

class HomeCancelNoticeListener implements View.OnClickListener {
    HomeCancelNoticeListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(View v)
    {
        this.activity.utils.dismissDialog();
        this.activity.utils.showToast("Cancelled");
    }
}
