package com.draredex.mimgulf;

import android.view.View;

// Default Cancel button of the confirm dialog: dismisses the dialog on click.
class AppSettingsClickListener implements View.OnClickListener {
    /**
     * Helper that owns the confirm dialog.
     */
    final PbxHelper helper;

    AppSettingsClickListener(PbxHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        helper.dismissDialog();
    }
}
