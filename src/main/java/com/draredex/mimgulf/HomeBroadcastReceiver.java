/*
 * Hands each broadcast to HomeActivity according to its action. Matching ignores case, except for
 * the screen on/off actions. Depending on the action the receiver updates preferences or flags,
 * switches tabs, restarts or exits the app, refreshes headers and registration icons, or opens
 * dialogs and screens. Some actions are fixed strings and others come from string resources.
 */
package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives broadcasts and performs the matching actions on the home screen.
class HomeBroadcastReceiver extends BroadcastReceiver {
    final HomeActivity homeActivity;

    HomeBroadcastReceiver(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        homeActivity.utils.logMessage("found message from broadcast" + "with action" + intent.getAction());

        // The number is committed to the doDial preference before tab 0 is selected; a missing
        // number does nothing.
        if (intent.getAction().equalsIgnoreCase("setTabDialPad")) {
            homeActivity.utils.logMessage("got dialpad broadcast");
            String number = intent.getExtras().getString("number");
            if (number != null) {
                PbxHelper.prefsEditor.putString("doDial", number);
                PbxHelper.prefsEditor.commit();
                homeActivity.getTabHost().setCurrentTab(0);

            }
        } else if (intent.getAction().equalsIgnoreCase(
                "DRAREDEX_MIGRATE_SERVICE_RESPONSE")) {
            // arg4 is base64-decoded only for this log line; the whole bundle goes to
            // migrateFromBundle.
            homeActivity.utils.logTagged("got response in broadcast " + homeActivity.utils.base64Decode(intent.getExtras().getString("arg4")),
                    "Migrate");
            homeActivity.migrateFromBundle(intent.getExtras());
        } else if (intent.getAction().equalsIgnoreCase(homeActivity.getString(R.string.ActionPbxBrandUpdate))) {
            // Refresh signal for PBX page
            homeActivity.showPbxHeader();
        } else if (intent.getAction().equalsIgnoreCase(homeActivity.getString(R.string.pbxaddremovebroadcast))) {
            // PBX_PAGE defaults to Y. A restart happens only when the stored value disagrees with
            // pbxTabEnabled, e.g. Y is stored but the PBX tab is absent.
            boolean isOn = PbxHelper.prefs.getString("PBX_PAGE", "Y").equalsIgnoreCase("Y");
            if (isOn != homeActivity.pbxTabEnabled) {
                // Restart the application so the tabs are built again
                homeActivity.finish();
                // After finishing this activity, the app relaunches through the package's launch
                // intent.
                Intent i = homeActivity.getPackageManager().getLaunchIntentForPackage(homeActivity.getApplicationContext().getPackageName());
                homeActivity.startActivity(i);
            }

        } else if (intent.getAction().equalsIgnoreCase("menusetting")) {
            homeActivity.openSettings(); // Setting selected from menu dialog
        } else if (intent.getAction().equalsIgnoreCase("menuabout")) {
            homeActivity.showAboutDialog(false); // About selected from menu dialog
        } else if (intent.getAction().equalsIgnoreCase(homeActivity.getString(R.string.updateavailable))) {
            // Calling toString on get("path") throws if the path extra is missing.
            String apkPath = intent.getExtras().get("path").toString();
            homeActivity.showNewVersionDialog(apkPath);
        } else if (intent.getAction().equalsIgnoreCase(homeActivity.getString(R.string.socialupdateavailable))) {
            String response = intent.getExtras().get("data").toString();
            homeActivity.checkForUpdate(response);
        } else if (intent.getAction().equalsIgnoreCase("brandpin")) {
            homeActivity.openBrandPin();
        } else if (intent.getAction().equalsIgnoreCase(homeActivity.getString(R.string.registrationaction))) {
            // A netproblem extra of any value sets both icons offline without reading the status
            // flags.
            if (intent.hasExtra("netproblem")) {
                homeActivity.registrationIcon.setImageResource(android.R.drawable.presence_offline);
                homeActivity.pbxRegistrationIcon.setImageResource(android.R.drawable.presence_offline);
            } else {
                // Otherwise GCM registration is requested and each icon follows its own flag:
                // pstatus for the PBX icon and status for the main icon. A missing flag reads as
                // false, which shows offline.
                homeActivity.registerGcm();
                homeActivity.pbxRegistrationIcon.
                        setImageResource(intent.getExtras().getBoolean("pstatus") ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
                homeActivity.registrationIcon.
                        setImageResource(intent.getExtras().getBoolean("status") ? android.R.drawable.presence_online
                                : android.R.drawable.presence_offline);
            }
        } else if (intent.getAction().equalsIgnoreCase("exitapp")) {
            if (homeActivity.getTabHost().getCurrentTab() == homeActivity.pbxTabIndex) {
            }
            try {
                // With the PBX tab on and a PBX user set, only this activity closes; otherwise
                // exitApp runs. Any exception, such as from a null voipService, falls back to
                // finish.
                if (homeActivity.pbxTabEnabled && !homeActivity.voipService.puser.equalsIgnoreCase(""))
                    homeActivity.finish();
                else
                    homeActivity.exitApp();
            } catch (Exception e) {
                homeActivity.finish();
            }
        } else if (intent.getAction()
                .equalsIgnoreCase(homeActivity.getString(R.string.brandbroadcast))) {
            // The brand header is refreshed only while the PBX tab is not the current tab.
            if (homeActivity.getTabHost().getCurrentTab() != homeActivity.pbxTabIndex) {
                homeActivity.updateHeader();
            }
        } else if (intent.getAction().equalsIgnoreCase("showalert")) {

            // showalert needs a msg extra; its string value is shown in a message dialog.
            String msg = intent.getExtras().get("msg").toString();
            homeActivity.showMessageDialog(msg);
        } else if (intent.getAction().equalsIgnoreCase("showAlphaPin")) {

            homeActivity.showCallPinDialog();
        } else if (intent.getAction().equalsIgnoreCase("showmenu")) {
            homeActivity.showMenuDialog();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            homeActivity.screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            homeActivity.screenOn = true;
        }
    }
}
