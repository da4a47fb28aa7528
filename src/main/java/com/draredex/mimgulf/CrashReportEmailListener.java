/*
 * Dialog button handler that opens an email chooser prefilled with the stored crash report as the
 * body and a fixed subject.
 */
package com.draredex.mimgulf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class CrashReportEmailListener implements DialogInterface.OnClickListener {
    CrashReportEmailListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "crash.report@mailhost.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crash Report on Draredex Dialer");
        emailIntent.putExtra(Intent.EXTRA_TEXT, PbxHelper.prefs.getString("crashreport", ""));
        // The report is cleared as soon as the chooser starts, so it is gone even if the user
        // backs out without sending.
        this.activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        PbxHelper.prefsEditor.putString("crashreport", "");
        PbxHelper.prefsEditor.commit();
    }
}
