/*
 * Switches the tab host to the captured index and then tells the rest of the app which page is
 * active.
 */
package com.draredex.mimgulf;

import android.view.View;

class HomeTabClickListener implements View.OnClickListener {
    HomeTabClickListener(HomeActivity homeActivity, final int tabIndex) {
        this.activity = homeActivity;
        this.tabIndex = tabIndex;
    }

    private final int tabIndex;
    final HomeActivity activity;

    @Override
    public void onClick(final View v) {
        this.activity.getTabHost().setCurrentTab(this.tabIndex);
        this.activity.utils.logTagged("SETTING ON TAB CLICK ", "GCMPING");
        // The PBX tab sends a broadcast with pbxTabIndex. Any other tab resets
        // voipService.currentPage to 0.
        if (this.tabIndex == this.activity.pbxTabIndex) {
            this.activity.sendPbxMenuBroadcast(this.activity.pbxTabIndex);
        }
        else {
            try {
                this.activity.utils.logTagged("SETTING  current page home ", "GCMPING");
                this.activity.voipService.currentPage = 0;
            }
            catch (Exception ex) {}
        }
    }
}
