package com.draredex.mimgulf;

import android.content.DialogInterface;

class DialogDismissListener2 implements DialogInterface.OnClickListener {
    DialogDismissListener2(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dlg, final int sumthin) {
        dlg.dismiss();
    }
}
