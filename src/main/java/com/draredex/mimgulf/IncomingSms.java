/*
 * For each incoming SMS broadcast, first sends the contact broadcast action, then checks every
 * message in the "pdus" extra. A message verifies the number when its sender ends with the stored
 * "localno" and its body equals the verification_code string plus the stored "random" value,
 * ignoring case. It must also arrive within 15 seconds of "randomtstamp". On a match the sender is
 * stored as "Verified_Num", "Vlocal" is set and ACTION_SMS_VERIFIED is broadcast.
 */
package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class IncomingSms extends BroadcastReceiver {
	final SmsManager smsManager = SmsManager.getDefault();

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent broadcast = new Intent(context.getString(R.string.contactbroadcast));
		context.sendBroadcast(broadcast);
		Bundle bundle = intent.getExtras();
		PbxHelper helper = new PbxHelper(context);
		SmsMessage[] msgs = null;
		try {
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					String phoneNumber = msgs[i].getDisplayOriginatingAddress();
					String message = msgs[i].getDisplayMessageBody();
					String verficationNo = PbxHelper.prefs.getString("localno", "");
					String random = PbxHelper.prefs.getString("random", "");
					Long randomTime = PbxHelper.prefs.getLong("randomtstamp", 0);

					helper.logMessage("local " + phoneNumber + " message  "
							+ message);
					helper.logMessage("local " + verficationNo + " message  "
							+ random);
				
					// endsWith lets a sender with a country prefix match a locally stored number.
					if (phoneNumber.endsWith(verficationNo)
							&& message
									.equalsIgnoreCase(context
											.getString(R.string.verification_code)
											+ random)) {
						long currentTime = System.currentTimeMillis();
						long timeDiff = currentTime - randomTime;
						// Example: with randomtstamp 1000 and the message at 14000, the difference
						// of 13000 passes; at 16500 it is rejected and logged.
						if (timeDiff < 15000) {
							helper.logMessage("Match found");
							PbxHelper.prefsEditor.putString("Verified_Num",phoneNumber);
							PbxHelper.prefsEditor.putBoolean("Vlocal", true);
							PbxHelper.prefsEditor.commit();
							helper.logMessage("Number Verified");
							context.sendBroadcast(new Intent(context.getString(R.string.ACTION_SMS_VERIFIED)));
							// Clearing the code and zeroing the timestamp makes any later message
							// fail the 15-second window, so verification happens once.
							PbxHelper.prefsEditor.putString("random", "");
							PbxHelper.prefsEditor.putLong("randomtstamp", 0);
							PbxHelper.prefsEditor.commit();
						} else {
							helper.logMessage("time exceeded "
									+ (currentTime - randomTime));
						}
					} else {
						 helper.logMessage("Match not found");
					}

				}

			}
		} catch (Exception e) {
			helper.logMessage(e.getMessage() + "");

		}
	}

}
