/*
 * Turns contact-change callbacks into an app broadcast, throttled to at most one per second.
 * Exactly one of service and voip is non-null, and the constructor used decides which. That owner
 * supplies the lastInvokeTime stamp, the Context used to send the broadcast, and the logging
 * helper.
 */
package com.draredex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import com.draredex.mimgulf.R;

class GSLContentObserver extends ContentObserver {
	final GSLContactService service;
	final DraredexVoip voip;

	public GSLContentObserver(GSLContactService service) {
		// A null Handler means callbacks arrive on a binder thread, not the main thread.
		super(null);
		this.service = service;
		voip = null;
	}

	/**
	 * The same observer for DraredexVoip, which keeps its own lastInvokeTime and helper.
	 */
	public GSLContentObserver(DraredexVoip voip) {
		super(null);
		service = null;
		this.voip = voip;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Broadcast at most once per second
		if (System.currentTimeMillis() - (service != null ? service.lastInvokeTime : voip.lastInvokeTime) > 1 * 1000) {

			if (service != null)
				service.lastInvokeTime = System.currentTimeMillis();
			else
				voip.lastInvokeTime = System.currentTimeMillis();

			Service owner = service != null ? service : voip;
			Intent intent = new Intent(owner.getString(R.string.contactbroadcast));
			owner.sendBroadcast(intent);

		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// The base onChange(boolean, Uri) forwards to onChange(boolean), so the throttled
		// broadcast also runs on this path.
		super.onChange(selfChange, uri);
		(service != null ? service.pbxHelper : voip.draredexUtil).logTagged("Contact changed uri", "CONTACTS");
	}

}
