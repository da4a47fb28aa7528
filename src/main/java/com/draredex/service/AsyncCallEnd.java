package com.draredex.service;

import android.os.AsyncTask;

/**
 * Sends the hang-up for the current call off the calling thread.
 */
class AsyncCallEnd extends AsyncTask<Void, Void, Void> {
	final DraredexVoip service;

	AsyncCallEnd(DraredexVoip xservice) {
		service = xservice;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// doInBackground runs on the AsyncTask worker thread, so the send never blocks the caller.
		service.doSendHangUpMessage();
		return null;
	}
}
