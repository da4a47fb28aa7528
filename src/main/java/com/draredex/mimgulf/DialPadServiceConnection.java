/*
 * Tracks the dial pad's binding to the local VoIP service. On connect it stores the service, sets
 * the registration text from the service state and requests a balance update. On disconnect it
 * clears voipService.
 */
package com.draredex.mimgulf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;

import com.draredex.service.DraredexVoip;

class DialPadServiceConnection implements ServiceConnection {
    final DialPad dialPad;

    DialPadServiceConnection(DialPad dialPad) {
        this.dialPad = dialPad;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        dialPad.helper.logMessage("service connection disconnected");
        dialPad.voipService = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        DraredexVoip.LocalBinder binder = (DraredexVoip.LocalBinder) service;
        dialPad.voipService = binder.getServerInstance();
        dialPad.helper.logMessage("service connection successful");
        // Text choice: no_network when the service is not connected, blank when it is connected
        // but brandcode is empty, otherwise the service's regStat.
        dialPad.registrationText.setText(dialPad.voipService.isConnected ? (dialPad.voipService.brandcode
                .equalsIgnoreCase("") ? "" : dialPad.voipService.regStat) : dialPad
                .getString(R.string.no_network));
        // Only the no_network text gets the red background, the same rule DialPadBroadcastReceiver
        // applies.
        if (dialPad.registrationText.getText().toString()
                .equalsIgnoreCase(dialPad.getString(R.string.no_network)))
            dialPad.registrationText.setBackgroundColor(Color.parseColor(dialPad
                    .getString(R.color.red)));
        else
            dialPad.registrationText.setBackgroundDrawable(null);
        dialPad.updateBalance();
    }
}
