/*
 * Dispatches broadcasts for the call control screen by action. Connectivity changes refresh the
 * no-network indicator, and bluetooth broadcasts either dim or set the bluetooth control. Call
 * status broadcasts update the status text and then either mark the call connected or finish it
 * after a delay. GSL message replies to hold or unhold requests update the hold state and icon,
 * while registration broadcasts change nothing.
 */
package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashMap;

	class CallControlReceiver extends BroadcastReceiver{
		final CommonCallControl callControl;
		CallControlReceiver(CommonCallControl xcallControl) {
			callControl=xcallControl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			callControl.helper.logMessage("found message from broadcastwith action"+intent.getAction());

			if (intent.getAction().equalsIgnoreCase(callControl.getString(R.string.registrationaction))) {
					// registration broadcasts need no handling here
			}else if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
				callControl.updateNoNetworkVisibility();
			}else if(intent.getAction().equalsIgnoreCase(callControl.getString(R.string.bluetoothaction))) {
				callControl.helper.logMessage("got bluetooth action broadcast");
				// A missing key in the extras reads as false, so a broadcast without "bluetooth"
				// dims the control.
				boolean bluetoothAvailable = intent.getExtras().getBoolean("bluetooth");
				boolean bluetoothEnabled = intent.getExtras().getBoolean("bluetoothstatus");
				if (!bluetoothAvailable)
				{callControl.showBluetoothDim();}else
				{callControl.setBluetoothState(bluetoothEnabled);}
			}else if (intent.getAction().equalsIgnoreCase(callControl.getString(R.string.callbroadcast))) {
				callControl.helper.logMessage("received callback call");
				int code = intent.getExtras().getInt("code");
				String status=intent.getExtras().getString("msg");
			if (callControl.statusText!=null && callControl.statusText.length()>0){ callControl.statusText.setText(status);}
			// Code 200 means connected. For an incoming call, bluetooth and the stored
			// speakerphone setting are applied before onCallConnected runs.
			if (code==200)
					{
			if (callControl.incoming) {
												callControl.voip.checkAndStartBluetooth();
												callControl.voip.audioManager.setSpeakerphoneOn(callControl.voip.speakerOn);
				}
			callControl.onCallConnected();
					}else if (code==900 || code==901 || code==400 || code==500||code==600){
				Thread delayThread = new Thread(new DelayedUiRunnable(this));
				delayThread.start();
			}

				}else if (intent.getAction().equalsIgnoreCase(callControl.getString(R.string.ACTION_GSLMESSAGE))){
					// Any failure while reading the reply, such as a missing parameter map or
					// method, is swallowed and the broadcast is ignored.
					try{
			String message=	intent.getExtras().getString(callControl.getString(R.string.GSLMESSAGE));
			// The reply's sequence value looks up the parameters of the request it answers, and
			// their method says whether that request was a hold or an unhold.
			String seq=callControl.helper.getJsonString(message, callControl.getString(R.string.MSEQ));
			HashMap params=callControl.voip.getRequestedParameters(seq);
			String method= (String) params.get(callControl.getString(R.string.METHOD));
			if (method.equalsIgnoreCase(callControl.getString(R.string.MHOLD)) || method.equalsIgnoreCase(callControl.getString(R.string.MUNHOLD))){
				callControl.helper.logMessage("got hold response");
			String rcode=callControl.helper.getJsonString(message, callControl.getString(R.string.MResCode));
			if (rcode.equalsIgnoreCase(callControl.getString(R.string.Res_Ok))){
				callControl.helper.logMessage("hold data "+message);;
				// onHold becomes true for a hold reply and false for an unhold reply, and only
				// when the result code is OK.
				callControl.onHold=method.equalsIgnoreCase(callControl.getString(R.string.MHOLD));
				callControl.updateHoldIcon();
			}
			}
					}catch (Exception e){}
			}
		}
	}
