/*
 * AsyncTask that runs activity.clearFilesOnRestart on a background thread and returns no result.
 */
package com.draredex.mimgulf;

import android.os.AsyncTask;

class HomeRefreshTask extends AsyncTask<Void, Void, Void> {
    HomeRefreshTask(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    protected Void doInBackground(final Void... params) {
        this.activity.clearFilesOnRestart();
        return null;
    }
}
