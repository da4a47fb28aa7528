/*
 * Handles GCM intents on the IntentService worker thread and filters them by message type. Send
 * errors and deleted-message notices become prefixed strings, and normal messages pass on their
 * "message" extra. Each string goes to handleMessage, which dispatches on its fType field. Calls
 * and friend lists go to DraredexVoip, update and presence data go to preferences plus a
 * broadcast, and a matching remove notice resets user data. The wake lock is released for every
 * intent, whether or not it was handled.
 */
package com.draredex.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draredex.mimgulf.PbxHelper;
import com.draredex.mimgulf.R;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	Notification.Builder builder;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of
			// unparcelling Bundle
			/**
			 * Filter messages based on message type; any other message
			 * types are ignored.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				handleMessage("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				handleMessage("Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// A regular message without a "message" key is dropped, but the wake lock below is
				// still released.
				if (extras.containsKey("message")) {
					String msg = extras.get("message").toString();
					handleMessage(msg);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Dispatch the message according to its type field.
	private void handleMessage(String msg) {

		PbxHelper pbxHelper = new PbxHelper(getApplicationContext());

		pbxHelper.logTagged("got message : " + msg, "GCM");


		// Each branch parses fType again and compares case-insensitively; the first match wins,
		// and an unmatched type is only logged.
		if (pbxHelper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(getString(R.string.valCall))) // incoming calls
			startBackendService(pbxHelper, msg);
		else if (pbxHelper.getJsonString(msg, getString(R.string.fType))
				.equalsIgnoreCase(getString(R.string.valFRIENDS))) // send friends list
			ProcessFriendsData(pbxHelper, msg, false);
		else if (pbxHelper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(
				getString(R.string.valFRIENDSYNC))) // sends friends list
			ProcessFriendsData(pbxHelper, msg, true);
		else if (pbxHelper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(
				getString(R.string.valUpdateAvailable))) // new version notification
			ProcessUpdateData(pbxHelper, msg);
		else if (pbxHelper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(
				getString(R.string.valPresenseUpdate))) // send presence updates
			ProcessPresenseData(pbxHelper, msg);
		else if (pbxHelper.getJsonString(msg, getString(R.string.fType)).equalsIgnoreCase(
				getString(R.string.valNotify))) // remove user from server
		{
			// Unlike the type check, this comparison is case-sensitive.
			if (pbxHelper.getJsonString(msg, getString(R.string.fMsg)).equals(
					getString(R.string.valRemove))) {

				String muser = pbxHelper.getJsonString(msg, getString(R.string.MUSER));
				String authPin = pbxHelper.getJsonString(msg, getString(R.string.AuthPIN));
				String puserName = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
				// The stored auth id is kept encrypted and is decrypted before it is compared with
				// the pin in the message.
				String AuthId = pbxHelper.decryptText(PbxHelper.prefs.getString(getString(R.string.pauth_id), ""));

				// Both the user name and the pin must match, so a remove notice for another
				// account is ignored.
				if (muser.equals(puserName) && AuthId.equals(authPin)) {
					// Stored user data is reset before DraredexVoip is started with the remove
					// flag and the raw message.
					pbxHelper.resetUserData();
					Intent backendService = new Intent(getApplicationContext(), DraredexVoip.class);
					backendService.putExtra(getString(R.string.ExtraGCMRemove), true);
					backendService.putExtra("data", msg);
					startService(backendService);
				}
			}
		}

	}

	private void ProcessPresenseData(PbxHelper pbxHelper, String data) {
		String userid = pbxHelper.getJsonString(data, getString(R.string.rUserid));
		String presence = pbxHelper.getJsonString(data, getString(R.string.rPresence));
		pbxHelper.logTagged("GOT PUSH PRESENSE DATA " + userid + ":" + presence, "GCMPING");

		// The presence value is stored under the user id itself as key, so each user keeps only
		// the latest value.
		PbxHelper.prefsEditor.putString(userid, presence);
		// commit writes synchronously, so the value is saved before the list-update broadcast goes
		// out.
		PbxHelper.prefsEditor.commit();

		sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
		pbxHelper.logTagged("sent update broadcast " + userid + ":" + presence, "GCMPING");
	}

	private void ProcessUpdateData(PbxHelper pbxHelper, String data) {
		Intent serviceIntent = new Intent(getString(R.string.socialupdateavailable));
		serviceIntent.putExtra("data", data);
		// The latest update payload is also saved under "updatedata", so it remains available
		// after the broadcast.
		PbxHelper.prefsEditor.putString("updatedata", data);
		PbxHelper.prefsEditor.commit();

		sendBroadcast(serviceIntent);
	}

	/**
	 * isSync picks which extra key carries "Y", telling DraredexVoip whether this is a friend sync
	 * or a plain friend list.
	 */
	private void ProcessFriendsData(PbxHelper pbxHelper, String data, boolean isSync) {
		Intent backendService = new Intent(getApplicationContext(), DraredexVoip.class);
		if (isSync)
			backendService.putExtra(getString(R.string.ExtraFriendsSYNC), "Y");
		else
			backendService.putExtra(getString(R.string.ExtraFriends), "Y");
		backendService.putExtra("data", data);
		startService(backendService);
	}

	private void startBackendService(PbxHelper gpbxHelper, String msg) {
		// The whole push payload is passed as "data" with the incoming flag set to "Y".
		Intent backendService = new Intent(getApplicationContext(), DraredexVoip.class);
		backendService.putExtra(getString(R.string.ExtraIncoming), "Y");
		backendService.putExtra("data", msg);
		startService(backendService);
	}

}
