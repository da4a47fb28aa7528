/*
 * Binds the PBX activity to the VoIP service. On connect it stores the service and updates the
 * no-register view. It loads extensions only if the activity was waiting for the service. For a
 * valid PBX it marks the current page as the PBX page and sends a push ping unless the last ping
 * status already equals the PRESENSEPBX string. On disconnect it clears voipService.
 */
package com.draredex.mimgulf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draredex.service.DraredexVoip;

class PbxServiceConnection implements ServiceConnection {
    PbxServiceConnection(final PbxActivity activity) {
        this.activity = activity;
    }
    
    final PbxActivity activity;
    
    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        this.activity.helper.logMessage("service connection disconnected");
        this.activity.voipService = null;
    }
    
    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.activity.voipService = ((DraredexVoip.LocalBinder)binder).getServerInstance();
        this.activity.helper.logMessage("service connection successful");
        this.activity.updateNoRegisterVisibility();
        // Extension loading waits until the service is bound, because loadExtensions runs here
        // only when the activity flagged that it was waiting.
        if (this.activity.waitingForService) {
            this.activity.loadExtensions();
        }
        if (this.activity.voipService.isValidPBX()) {
            this.activity.voipService.currentPage = DraredexVoip.PBX_PAGE;
            this.activity.helper.logTagged("CHECKING LAST PING", "GCMPING");
            if (!this.activity.voipService.lastPingStatus.equalsIgnoreCase(this.activity.getString(R.string.PRESENSEPBX))) {
                this.activity.helper.logTagged("LAST PING " + this.activity.voipService.lastPingStatus, "GCMPING");
                this.activity.voipService.sendGCMPING(true);
            }
        }
    }
}
