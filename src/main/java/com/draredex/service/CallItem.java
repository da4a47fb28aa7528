package com.draredex.service;

/**
 * One call the service knows of, outgoing or incoming; initiateTime is when it was created (ms).
 */
public class CallItem {
	public String callId;
	public String number;
	public String CLI;
	public String name;
	public boolean isIncoming;
	public boolean isPbxCall;
	public long initiateTime;

	public CallItem(String xcallId, String xnumber, String xcli, String xname, boolean xincoming, boolean xpbx) {
		callId = xcallId;
		number = xnumber;
		CLI = xcli;
		name = xname;
		isIncoming = xincoming;
		isPbxCall = xpbx;
		// Wall-clock time; compare it only with other currentTimeMillis values, since it moves
		// when the device clock changes.
		initiateTime = System.currentTimeMillis();
	}
}
