/*
 * Dispatches on the intent action, matched case-insensitively against string resources. The
 * registration action copies the "msg" extra into registrationText, colours it red for the
 * no_network message and refreshes the company name. The balance action shows "msg" in
 * balanceText. The brand action asks the connected service for a fresh balance.
 */
package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

// Receive notifications about registration or balance from network and displays accordingly.
class DialPadBroadcastReceiver extends BroadcastReceiver {
    final DialPad dialPad;

    DialPadBroadcastReceiver(DialPad dialPad) {
        this.dialPad = dialPad;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dialPad.helper.logMessage("DIAL PAD found message from broadcast"
                + "with action" + intent.getAction());
        if (intent.getAction().equalsIgnoreCase(
                dialPad.getString(R.string.registrationaction))) {
            String brandCode = PbxHelper.prefs.getString(
                    dialPad.getString(R.string.brand_code), "");
            // Without a stored brand code the status text is blanked instead of showing the
            // message.
            if (!brandCode.equalsIgnoreCase("")) {
                dialPad.registrationText.setText(intent.getExtras()
                        .getString("msg"));
            } else
                dialPad.registrationText.setText("");
            dialPad.helper.logTagged(
                    "broadcast received DIAL PAD "
                            + intent.getExtras().getString("msg"), "REGDEBUG");
            dialPad.helper.logMessage("broadcast received ");
            // The red background depends on the message matching the no_network text exactly,
            // ignoring case. Any other message removes a red background left by an earlier
            // no-network message.
            if (intent.getExtras().getString("msg")
                    .equalsIgnoreCase(dialPad.getString(R.string.no_network)))
                dialPad.registrationText.setBackgroundColor(Color
                        .parseColor(dialPad.getString(R.color.red)));
            else
                dialPad.registrationText.setBackgroundDrawable(null);
            dialPad.showCompanyName();
        } else if (intent.getAction().equalsIgnoreCase(
                dialPad.getString(R.string.balanceaction))) {
            dialPad.balanceText.setText(intent.getExtras().getString("msg"));
            dialPad.helper.logTagged(
                    "broadcast received balance", "critical");
        } else if (intent.getAction().equalsIgnoreCase(
                dialPad.getString(R.string.brandbroadcast))) {
            // on brand update get and update balance
            if (dialPad.voipService != null)
                dialPad.voipService.getBalance();
        }

    }

}
