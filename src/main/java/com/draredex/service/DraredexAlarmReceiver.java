/*
 * Handles alarm and boot broadcasts using flags read from the shared preferences. On boot it
 * schedules a custom alarm 40 seconds out, except in premium builds, and does nothing else. On any
 * other broadcast, when the app is activated, page access is "Y" and the incoming flag is not "Y",
 * it sends heartbeats and the NAT broadcast, then re-arms the core alarm 298 seconds ahead.
 * Otherwise it only logs.
 */
package com.draredex.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draredex.mimgulf.PbxHelper;
import com.draredex.mimgulf.R;

public class DraredexAlarmReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		
		PbxHelper gpbxHelper = new PbxHelper(context);
		gpbxHelper.logTagged("ON RECEIVE", "BOOT");

		try
		{
			
			String pbxPageAccess = PbxHelper.prefs.getString("PBX_PAGE","Y");
			boolean activated = PbxHelper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED),false);
			String incoming = PbxHelper.prefs.getString("val"+context.getString(R.string.chkIncoming),"");		
			

			// Marks a boot delivery so the heartbeat path below is skipped for it.
			boolean bootCompleted = false;
			try
			{
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED))
				{
					bootCompleted = true;
					// isPremium is a string resource, fixed when the app is built; only a value of
					// "1" skips the boot alarm.
					if(!context.getString(R.string.isPremium).equalsIgnoreCase("1"))
					{
						gpbxHelper.logTagged("setting boot os to 40000","BOOT");
						gpbxHelper.scheduleCustomAlarm(40000);						
					}
				}
			}
			catch (Exception e)
			{
				
			}

			if(activated && pbxPageAccess.equalsIgnoreCase("Y") && !incoming.equalsIgnoreCase("Y"))
				{
					if (!bootCompleted) {
						gpbxHelper.sendHeartbeats();
						context.sendBroadcast(new Intent(context.getString(R.string.natbroadcast)));
						gpbxHelper.logTagged("SETTING OS ALARM draredex alarm","ALARM");
						
						// 298000 ms is 4 minutes 58 seconds.
						gpbxHelper.scheduleCoreAlarm(298000);
						gpbxHelper.logTagged("GCM HEARTBEAT & NAT SENT "+System.currentTimeMillis(),"drareDexAlarm");
						gpbxHelper.logTagged("GCM NAT BOOT","BOOT");
						
					}
				}else
				gpbxHelper.logTagged("Force close set to true,not setting timer ","drareDexAlarm");
				
			
		}
		catch (Exception e) {
		
		}

	}

	/**
	 * Compares the fully qualified class name against each running service reported by
	 * ActivityManager and returns on the first match.
	 */
	private boolean isMyServiceRunning(Context context, Class serviceclass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceclass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
