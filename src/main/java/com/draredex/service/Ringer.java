/*
 * Starts and stops the incoming-call alert. ring chooses sound and vibration from the current
 * ringer mode and sets the flag that isRinging reports. stopRing clears that flag and halts both
 * the sound and the vibration.
 */
package com.draredex.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * Plays the default ringtone and vibrates for an incoming call, as the ringer mode allows.
 */
class Ringer {
	final DraredexVoip service;
	private Ringtone ringtone;
	private Vibrator vibrator;
	private boolean ringing = false;

	Ringer(DraredexVoip xservice) {
		service = xservice;
		vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void ring(String cli) {
		service.draredexUtil.logTagged("ringing for " + cli, "RINGER");
		ringing = true;
		int mode = service.audioManager.getRingerMode();
		// Only normal mode plays the ringtone. In vibrate mode the phone vibrates without sound,
		// and in silent mode it does neither.
		if (mode == AudioManager.RINGER_MODE_NORMAL) {
			ringtone = RingtoneManager.getRingtone(service, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (mode != AudioManager.RINGER_MODE_SILENT) {
			// The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms; repeat index 0 loops it
			// until cancel.
			vibrator.vibrate(new long[] { 0, 1000, 1000 }, 0);
		}
	}

	public boolean isRinging() {
		return ringing;
	}

	public void stopRing() {
		service.draredexUtil.logTagged("ringer stopped", "RINGER");
		ringing = false;
		// ringtone is still null if ring never ran in normal mode or if no ringtone could be
		// loaded.
		if (ringtone != null) {
			ringtone.stop();
		}
		vibrator.cancel();
	}
}
