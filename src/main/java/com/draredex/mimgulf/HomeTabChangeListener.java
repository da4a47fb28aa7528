/*
 * Refreshes the header and the two presence icons when the tab changes.
 */
package com.draredex.mimgulf;

import android.widget.ImageView;
import android.widget.TabHost;

class HomeTabChangeListener implements TabHost.OnTabChangeListener {
    HomeTabChangeListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public void onTabChanged(final String tabId) {
        int imageResource = android.R.drawable.presence_online;
        // This is a reference comparison with ==, so the PBX header shows only when tabId is the
        // same String object as appName; otherwise updateHeader runs.
        if (tabId == this.activity.appName) {
            this.activity.showPbxHeader();
        }
        else {
            this.activity.updateHeader();
        }
        // Icons are left untouched until the service is bound.
        if (this.activity.voipService != null) {
            final ImageView pbxIcon = this.activity.pbxRegistrationIcon;
            int imageResource2;
            if (this.activity.voipService.isPRegistered) {
                imageResource2 = imageResource;
            }
            else {
                imageResource2 = android.R.drawable.presence_offline;
            }
            pbxIcon.setImageResource(imageResource2);
            final ImageView regIcon = this.activity.registrationIcon;
            // imageResource starts as the online drawable and switches to offline only when
            // isRegistered is false.
            if (!this.activity.voipService.isRegistered) {
                imageResource = android.R.drawable.presence_offline;
            }
            regIcon.setImageResource(imageResource);
        }
    }
}
