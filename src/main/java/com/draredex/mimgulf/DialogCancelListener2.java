package com.draredex.mimgulf;

import android.content.DialogInterface;

class DialogCancelListener2 implements DialogInterface.OnClickListener {
    DialogCancelListener2(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int sumthin) {
        dlg.cancel();
    }
}
