/*
 * Answers a migration request. When the incoming intent has "appInfo" equal, ignoring case, to
 * "com.draredex", it reads stored account settings from PbxHelper.prefs. It sends them back in a
 * "DRAREDEX_MIGRATE_SERVICE_RESPONSE" broadcast that only receivers holding
 * "com.draredex.permission.MIGRATE" get. The extras are positional, arg1 to arg12, plus this app's
 * package name.
 */
package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DraredexMigrate extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	
		// hasExtra is checked first, so the string comparison only runs when the extra is present.
		if(intent.hasExtra("appInfo") && intent.getExtras().getString("appInfo").equalsIgnoreCase("com.draredex"))
		{
			PbxHelper helper = new PbxHelper(context);
			String auth = PbxHelper.prefs.getString(
					context.getString(R.string.auth_id), "");
			String brand = PbxHelper.prefs.getString(
					context.getString(R.string.brand_code), "");
			String pass = PbxHelper.prefs.getString(
					context.getString(R.string.password), "");
			
			String verifiedName = PbxHelper.prefs.getString(context.getString(R.string.verified_name), "");
			String verifiedNumber = PbxHelper.prefs.getString(
					context.getString(R.string.verified_num), "");
			// Missing keys default differently: serverVerified to true, pbxActivated to false, the
			// strings to empty.
			boolean serverVerified=PbxHelper.prefs.getBoolean("serverVerified", true);
			boolean pbxActivated = PbxHelper.prefs.getBoolean(context.getString(R.string.PBXACTIVATED), false);
			String pUserName = PbxHelper.prefs.getString(
					context.getString(R.string.puser_name), "");
			String pAuthId = PbxHelper.prefs.getString(context.getString(R.string.pauth_id), "");
			
			String pPassword = PbxHelper.prefs.getString(context.getString(R.string.ppassword), "");
			String pBurl = PbxHelper.prefs.getString(context.getString(R.string.btn), "");
			
			Intent draredexMigrate = new Intent("DRAREDEX_MIGRATE_SERVICE_RESPONSE");
			// auth, brand and pass go out only as lengths here; their text travels packed in arg4.
			draredexMigrate.putExtra("arg1", auth.length());
			draredexMigrate.putExtra("arg2", brand.length());
			draredexMigrate.putExtra("arg3", pass.length());
			
			draredexMigrate.putExtra("arg5", verifiedName);
			draredexMigrate.putExtra("arg6", pUserName);
			draredexMigrate.putExtra("arg7", pPassword);
			draredexMigrate.putExtra("arg8", pBurl);
			draredexMigrate.putExtra("arg9", verifiedNumber);
			draredexMigrate.putExtra("arg10", serverVerified);
			draredexMigrate.putExtra("arg11", pbxActivated);
			draredexMigrate.putExtra("arg12", pAuthId);
			
			draredexMigrate.putExtra("package", context.getApplicationContext().getPackageName());
			// arg4 concatenates brandLength, auth, passLength, brand, authLength and pass before
			// encoding. For brand "ab", auth "x" and pass "pq" the input is "2x2ab1pq".
			draredexMigrate.putExtra("arg4", helper.base64Encode(brand.length()+auth+pass.length()+brand+auth.length()+pass));
			context.sendBroadcast(draredexMigrate, "com.draredex.permission.MIGRATE");
			

			Log.d("debug4", "broadcast sent from lite");

		}
	}
}
