/*
 * Sticky service that watches the contacts vCard URI through a GSLContentObserver. The observer is
 * registered on the first start and unregistered on destroy. The observer reads lastInvokeTime and
 * pbxHelper from this service and writes lastInvokeTime back to it.
 */
package com.draredex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.draredex.mimgulf.PbxHelper;

public class GSLContactService extends Service {

	private GSLContentObserver contentObserver;
	public PbxHelper pbxHelper;
	public boolean receiverAdded = false;
	/**
	 * Time of the last contact broadcast, in epoch ms; the observer uses it to throttle.
	 */
	public long lastInvokeTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Do nothing as not using binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created lazily because onStartCommand runs on every start while the instance lives.
		if (pbxHelper == null)
			pbxHelper = new PbxHelper(getApplicationContext());
		pbxHelper.logTagged("Contact ONSTART CALLED", "CONTACTS");
		// Repeated starts would otherwise register one more observer each time.
		if (!receiverAdded) {
			contentObserver = new GSLContentObserver(this);
			pbxHelper.logTagged("Contact CHANGED RECEIVER ADDED", "CONTACTS");
			// false means changes under descendant URIs are not reported, only this exact URI.
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, false,
					contentObserver);

			receiverAdded = true;
		}

		return Service.START_STICKY; // Means that if android system kills service, it'll try to recreate it.
	}

	@Override
	public void onDestroy() {
		try {
			if (contentObserver != null)
				getContentResolver().unregisterContentObserver(contentObserver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
