package com.draredex.service;

import android.os.AsyncTask;

import com.draredex.mimgulf.R;

import java.util.HashMap;

/**
 * On a connected PBX call, looks the peer up in the friend table and, when it is not there, asks
 * the server to add it silently (MPAGE / MADD with fSilent).
 */
class AsyncExtensionCheck extends AsyncTask<Void, Void, Void> {
	final DraredexVoip service;
	private final String cli;
	private final String name;
	private final String number;
	private final boolean isIncoming;

	AsyncExtensionCheck(DraredexVoip xservice, String xcli, String xname, String xnumber, boolean xincoming) {
		service = xservice;
		cli = xcli;
		name = xname;
		number = xnumber;
		isIncoming = xincoming;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The caller id may be the bare 5-digit extension; friends are stored with the area prefix.
		String extension = cli.length() == 5 ? service.draredexUtil.getAreaPrefix() + cli : cli;
		// For example, a cli of 20001 is looked up as the area prefix followed by 20001; ids of
		// any other length are used unchanged.
		service.draredexUtil.logTagged("checking friend " + extension + " for call " + number, "friends");
		// Peers already in the friend table are left alone; only unknown ones produce a request.
		if (!service.draredexUtil.findFriend(extension).found) {
			// An incoming call is approved outright; an outgoing one only when queryCallLog finds
			// a match for the extension.
			boolean approve = isIncoming || service.draredexUtil.queryCallLog(extension, "1", "2");
			HashMap map = service.draredexUtil.buildFullEventRequest(extension, name,
					service.getString(R.string.MADD), approve, true);
			service.sendDataToServer(map, 1);
		}
		return null;
	}
}
