/*
 * Keeps CallLog's voipService field in step with the local VoIP service binding. The field is set
 * from the binder on connect and cleared on disconnect, and each event is logged.
 */
package com.draredex.mimgulf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draredex.service.DraredexVoip;

class CallLogServiceConnection implements ServiceConnection {
    final CallLog callLog;

    CallLogServiceConnection(CallLog callLog) {
        this.callLog = callLog;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        callLog.dialerUtils.logMessage("service connection disconnected");
        // Users of callLog.voipService must allow for null, because it is cleared here.
        callLog.voipService = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast throws ClassCastException unless the binder is a DraredexVoip.LocalBinder.
        DraredexVoip.LocalBinder binder = (DraredexVoip.LocalBinder) service;
        callLog.voipService = binder.getServerInstance();
        callLog.dialerUtils.logMessage("service connection successful");
    }
}
