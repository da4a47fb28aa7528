package com.draredex.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import com.draredex.mimgulf.R;

class GSLContentObserver extends ContentObserver {
	final GSLContactService service;

	/**
	 * A null handler means onChange is delivered on an arbitrary thread.
	 */
	public GSLContentObserver(GSLContactService s) {
		super(null);
		service = s;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Broadcast at most once per second
		if (System.currentTimeMillis() - service.lastInvokeTime > 1 * 1000) {

			// The timestamp lives on the service so the throttle holds across all changes, not per
			// observer.
			service.lastInvokeTime = System.currentTimeMillis();

			Intent intent = new Intent(service.getString(R.string.contactbroadcast));
			service.sendBroadcast(intent);

		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		// Relies on the service having created pbxHelper in onStartCommand before any change
		// arrives.
		service.pbxHelper.logTagged("Contact changed uri", "CONTACTS");
	}

}
