/*
 * Dialog button handler that discards the stored crash report by writing an empty "crashreport"
 * preference through the shared PbxHelper editor and committing it synchronously.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;

class CrashReportClearListener implements DialogInterface.OnClickListener {
    CrashReportClearListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        PbxHelper.prefsEditor.putString("crashreport", "");
        PbxHelper.prefsEditor.commit();
    }
}
