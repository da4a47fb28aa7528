/*
 * Alarm receiver that applies the same activated, page-access and incoming-flag checks from
 * preferences. When they pass, it schedules the core alarm 10 seconds out and starts DraredexVoip
 * marked as a boot start.
 */
package com.draredex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draredex.mimgulf.PbxHelper;
import com.draredex.mimgulf.R;

public class DraredexCustomAlarm extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, Intent intent)
	{

		PbxHelper gpbxHelper = new PbxHelper(context);

		gpbxHelper.logTagged("DRAREDEX CUSTOM RECEIVE", "BOOT");

		try
		{
			String pbxPageAccess = PbxHelper.prefs.getString("PBX_PAGE","Y");
			boolean activated = PbxHelper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED),false);
			String incoming = PbxHelper.prefs.getString("val"+context.getString(R.string.chkIncoming),"");
					
			if(activated && pbxPageAccess.equalsIgnoreCase("Y") && !incoming.equalsIgnoreCase("Y"))
			{// start
				// alarm for ping/force close
				gpbxHelper.scheduleCoreAlarm(10000);
				Intent startgplex = new Intent(context, DraredexVoip.class);
				// Tells DraredexVoip that this start comes from the boot path rather than a push
				// message.
				startgplex.putExtra("isBoot",true);
				context.startService(startgplex);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
