// Stand-in for Google Play Services' GoogleCloudMessaging (GCM client), which can't be had here.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	final Context context;

	GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * Play Services hands back one shared instance; this stub makes a new one each call.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The registration id is derived from the package and the sender ids, so the same app and
	 * senders always get the same id.
	 */
	public String register(String... senderIds) throws IOException {
		String key = context.getPackageName() + ":" + Arrays.toString(senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
