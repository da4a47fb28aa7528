package com.draredex.mimgulf;

import android.view.View;

// Dismisses the settings dialog on click.
class AppSettingsClickListener implements View.OnClickListener {
    /**
     * Handler for the settings dialog.
     */
    final PbxHelper appSettings;

    AppSettingsClickListener(PbxHelper appSettings) {
        this.appSettings = appSettings;
    }

    @Override
    public void onClick(View v) {
        appSettings.dismissDialog();
    }
}
