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
        final Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "crash.report@mailhost.example", (String)null));
        emailIntent.putExtra("android.intent.extra.SUBJECT", "Crash Report on Draredex Dialer");
        emailIntent.putExtra("android.intent.extra.TEXT", PbxHelper.prefs.getString("crashreport", ""));
        this.activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        PbxHelper.prefsEditor.putString("crashreport", "");
        PbxHelper.prefsEditor.commit();
    }
}
