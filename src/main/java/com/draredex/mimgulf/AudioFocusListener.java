/*
 * An audio focus listener for the call control screen whose callback leaves every focus change
 * without effect.
 */
package com.draredex.mimgulf;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final CommonCallControl callControl;
	AudioFocusListener(CommonCallControl xcallControl) {
		callControl=xcallControl;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {}

}
