/*
 * Receives the call screen's binding to the VoIP service. It copies the service instance into the
 * screen's voip field and clears it again on disconnect.
 */
package com.draredex.mimgulf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import com.draredex.service.DraredexVoip;

/**
 * Binds the call screen to the service; an outgoing call is placed once the service is there.
 */
class CallControlServiceConnection implements ServiceConnection {
	final CommonCallControl callControl;

	CallControlServiceConnection(CommonCallControl xcallControl) {
		callControl = xcallControl;
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		callControl.helper.logMessage("call screen service disconnected");
		callControl.voip = null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		DraredexVoip.LocalBinder binder = (DraredexVoip.LocalBinder) service;
		callControl.voip = binder.getServerInstance();
		callControl.helper.logMessage("call screen service connected");
		// The service picks the in-call audio stream. The volume keys and the audio focus request
		// both use that stream, so the keys change the call's own volume.
		int stream = callControl.voip.getInCallStream();
		callControl.setVolumeControlStream(stream);
		callControl.audioManager.requestAudioFocus(callControl.focusListener, stream, AudioManager.AUDIOFOCUS_GAIN);
		callControl.updateNoNetworkVisibility();
		// An incoming call waits for the answer button. Only an outgoing call is dialed here,
		// because placeCall needs voip to be set first.
		if (!callControl.incoming) {
			callControl.placeCall();
		}
	}
}
