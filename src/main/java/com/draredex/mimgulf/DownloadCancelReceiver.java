package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives cancel event for downloading of software update and sets cancel flag accordingly.
class DownloadCancelReceiver extends BroadcastReceiver {
    final DownloadService downloadService;

    DownloadCancelReceiver(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as not cancelled, so it can clear an earlier cancel.
        downloadService.isCancelled = intent.getBooleanExtra("isCancelled", false);
        downloadService.helper.logMessage("cancelled received");

    }
}
