/*
 * Tracks the binding between the home activity and the VoIP service. On connect it stores the
 * service in activity.voipService and sets the two presence icons from isPRegistered and
 * isRegistered. If the service is running it then either registers now or schedules a later
 * registration. It always ends by calling sendGcmDataIfNeeded. On disconnect it clears
 * voipService, so other code must check it for null.
 */
package com.draredex.mimgulf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ImageView;

import com.draredex.service.DraredexVoip;

class HomeServiceConnection implements ServiceConnection {
    HomeServiceConnection(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        this.activity.utils.logMessage("service connection disconnected");
        this.activity.voipService = null;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder binder) {
        final DraredexVoip.LocalBinder localBinder = (DraredexVoip.LocalBinder)binder;
        this.activity.voipService = localBinder.getServerInstance();
        this.activity.utils.logMessage("bind service connected home activity");
        final ImageView pbxIcon = this.activity.pbxRegistrationIcon;
        int imageResource;
        if (this.activity.voipService.isPRegistered) {
            imageResource = android.R.drawable.presence_online;
        }
        else {
            imageResource = android.R.drawable.presence_offline;
        }
        pbxIcon.setImageResource(imageResource);
        final ImageView regIcon = this.activity.registrationIcon;
        int imageResource2;
        if (this.activity.voipService.isRegistered) {
            imageResource2 = android.R.drawable.presence_online;
        }
        else {
            imageResource2 = android.R.drawable.presence_offline;
        }
        regIcon.setImageResource(imageResource2);
        if (this.activity.serviceRunning) {
            try {
                // A missing "lastRegTime" reads as 0, which makes timePassed the whole clock value
                // and forces an immediate registration request.
                final long regTimeStamp = PbxHelper.prefs.getLong("lastRegTime", 0L);
                // regTTLTime is scaled by 1000, so it is treated as seconds. For example, a TTL of
                // 300 gives 300000 ms, and with a last registration 120000 ms ago the register is
                // posted 180000 ms later.
                final long ttl = this.activity.voipService.regTTLTime * 1000;
                final long timePassed = System.currentTimeMillis() - regTimeStamp;
                // Register now if the last registration expired, otherwise schedule it for when it does
                if (timePassed > ttl) {
                    this.activity.voipService.sendRegistrationRequest();
                }
                else {
                    this.activity.voipService.postScheduledRegister((int)(ttl - timePassed));
                }
            }
            catch (Exception ex) {}
        }
        this.activity.sendGcmDataIfNeeded();
    }
}
