/*
 * Registers the device for Google Cloud Messaging on a background thread. It creates the
 * GoogleCloudMessaging instance only once and reuses it. The returned id is stored in
 * activity.gcmRegId.
 */
package com.draredex.mimgulf;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class HomeRegisterTask extends AsyncTask<Void, Void, Void> {
    HomeRegisterTask(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    protected Void doInBackground(final Void... params) {
        this.activity.utils.logTagged("Async start " + this.activity.gcmRegId, "GCM");
        try {
            if (this.activity.gcmInstance == null) {
                this.activity.gcmInstance = GoogleCloudMessaging.getInstance(this.activity.getApplicationContext());
            }
            this.activity.gcmRegId = this.activity.gcmInstance.register(HomeActivity.gcmSenderId);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        final String msg = "Device registered, registration ID=" + this.activity.gcmRegId;
        this.activity.utils.logTagged(msg, "GCM");
        // The id is saved only when it is non-empty.
        if (!this.activity.gcmRegId.equalsIgnoreCase("")) {
            this.activity.saveGcmRegId();
        }
        return null;
    }
}
