/*
 * Serves as the shared helper of an Android calling app. It wraps one SharedPreferences store, a
 * private SQLite database holding call log, contact and friend rows, notification posting,
 * one-shot alarms, call launching, request-map building and a confirm dialog. Account identity
 * comes from the stored user name: its first four characters are the area prefix and the rest is
 * the extension. Together they form the key that Crypto uses to encrypt friend name and cell when
 * they are inserted and to decrypt them when they are read, so reads only succeed under the same
 * user name that did the writes. Debug logging goes both to logcat and to a local text file, and
 * is switched on or off by a string resource read in the constructor.
 */
package com.draredex.mimgulf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draredex.service.DraredexAlarmReceiver;
import com.draredex.service.DraredexCustomAlarm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods use only the stored context, but showConfirmDialog casts it to Activity, so that
 * method needs an instance built from an Activity.
 */
@SuppressLint("NewApi")
public class PbxHelper {
	/**
	 * Supplies resources, system services, the preferences file, the database and the target for
	 * startActivity and sendBroadcast in every method.
	 */
	public Context context;
	/**
	 * Static and reassigned by each constructor call, so every instance reads the same private
	 * "gplexpbx" file through whichever instance was created last.
	 */
	public static SharedPreferences prefs;
	/**
	 * Shared editor; resetUserData, setUserData, clearCredentials and applySettings each commit it
	 * after writing their keys.
	 */
	public static SharedPreferences.Editor prefsEditor;

	public String userPrefix = "";
	/**
	 * The initial true is always overwritten by the constructor from the debug resource.
	 */
	public boolean debugEnabled = true;
	/**
	 * Logcat tag used by logMessage; logTagged uses the tag given by its caller instead.
	 */
	private String debugTag = "";

	public String secretKey = "";
	/**
	 * Replaced with a new list on every parseJsonList call, so it refers to the result of the
	 * latest parse.
	 */
	public ArrayList resultList;
	public String userSuffix = "";
	
	/**
	 * Builds the UPDATE and DELETE statements run by updateContactsSynced, updateFriend,
	 * clearFriends and deleteFriend.
	 */
	public SqlQueryBuilder sqlBuilder;
	
	/**
	 * showDialogView and showAlertMessage only configure this builder; the caller still has to
	 * create and show the dialog from it.
	 */
	public AlertDialog.Builder dialogBuilder;
	/**
	 * Holds the last inflated view; when showDialogView gets resource 0 it attaches whatever view
	 * is already stored here, which is null if nothing was ever inflated.
	 */
	public View dialogView; 
	/**
	 * Fixed notification id, so each registration notice replaces the previous one instead of
	 * stacking.
	 */
	public int registrationNoticeId = 60;
	/**
	 * A different id from registrationNoticeId, so the PBX notice and the registration notice can
	 * be shown at the same time.
	 */
	public int pbxNoticeId = 59;
	public static int notificationId = 100;
	
	public int lastCounter = 0;
	
	public static int eventCodeOne = 107;
	public static int eventCodeTwo = 110;
	public static int eventCodeThree = 111;
	public static int eventCodeFour = 112;
	public static int eventCodeFive = 200;
	
	public static int eventCodeSix = 113;
	public static int eventCodeSeven = 105;
	public static int eventCodeEight = 108;
	
	/**
	 * At most one confirm dialog is tracked; showConfirmDialog dismisses the old one before
	 * replacing it, and dismissDialog closes the current one.
	 */
	private Dialog confirmDialog;
	/**
	 * Preferences are bound first because checkSecretKey and every later call depend on the static
	 * prefs and editor.
	 */
	public PbxHelper(Context ct) {
		this.context = ct;
		prefs = ct.getSharedPreferences("gplexpbx", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		debugTag = context.getResources().getString(R.string.debugtag);
		// Only the exact value "1", compared without regard to case, turns logging on; any other
		// value turns it off.
		if (context.getResources().getString(R.string.debug).equalsIgnoreCase("1")) {
			debugEnabled = true;
		} else {
			debugEnabled = false;
		}
		
		sqlBuilder = new SqlQueryBuilder();
		
		checkSecretKey();
		
		
	}
	
	/**
	 * Tries the store app through the market scheme first; if no activity handles that intent, it
	 * opens the web details page instead. An ActivityNotFoundException from that second start is
	 * not caught.
	 */
	public void openMarket(String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ packageName)));
		}
	}
	
	/**
	 * Exceptions are swallowed, so calling this after the dialog's window is gone, or twice, has
	 * no effect.
	 */
	public void dismissDialog(){
		try {
			if (confirmDialog!=null)confirmDialog.dismiss();

		} catch (Exception e) {
		}
	}

	/**
	 * Computes two substrings and discards them; no field is changed. Any exception is swallowed,
	 * for example a StringIndexOutOfBoundsException when secretKey is shorter than 24 characters.
	 */
	public void checkSecretKey() {
		try {

			secretKey.substring(8, 24);
			md5Hex("SECRET_PLACEHOLDER").substring(8, 24);
		} catch (Exception e) {
		}
	}

	/**
	 * Plain broadcast with the action "exitapp"; nothing happens unless a receiver registered for
	 * that action exists.
	 */
	public void broadcastExitApp() {
		Intent broadcast = new Intent("exitapp");
		context.sendBroadcast(broadcast);
	}

	/**
	 * Plain broadcast with the action "showmenu", handled the same way as broadcastExitApp.
	 */
	public void broadcastShowMenu() {
		Intent broadcast = new Intent("showmenu");
		context.sendBroadcast(broadcast);
	}

	/**
	 * Sets a one-shot RTC_WAKEUP alarm delayMillis from now. The request code 0 and
	 * FLAG_UPDATE_CURRENT make repeated calls reuse an equal PendingIntent, and AlarmManager.set
	 * replaces an alarm with an equal PendingIntent, so only the latest call's delay stands.
	 * Example: calls with 5000 and then 10000 leave one alarm about 10 s ahead.
	 */
	public void scheduleCoreAlarm(int delayMillis) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context.getApplicationContext(),
				DraredexAlarmReceiver.class);
		alarmIntent.putExtra("isSchSrv", true);
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT); 
		logTagged("Alarm set core" +delayMillis, "drareDexAlarm");
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis,
				pendingAlarmIntent);
	}
	/**
	 * Works the same way as scheduleCoreAlarm, but its intent targets a different receiver class,
	 * so its PendingIntent does not match the core one and both alarms can be pending together.
	 */
	public void scheduleCustomAlarm(int delayMillis) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context.getApplicationContext(),
				DraredexCustomAlarm.class);
		alarmIntent.putExtra("isSchSrv", true);
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT); 
		logTagged("Alarm set ", "drareDexAlarm");
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis,
				pendingAlarmIntent);
	}

	/**
	 * Parses sec as an int, so non-numeric text throws NumberFormatException. Example: "3725"
	 * gives hours 1, minutes 2 and seconds 5, so the result is "01:02:05" with hr true and "02:05"
	 * with hr false. Without hr the hours are dropped, not added to the minutes.
	 */
	public String formatSeconds(String sec, boolean hr) {
		int s = new Integer(sec);
		int hours = s / 3600;

		int minutes = (s % 3600) / 60;

		int seconds = (s) % 60;

		String hh = "";
		String mm = "";
		String ss = "";
		String timestr;
		if (hr) {
			// Pads each part to two digits only when it is below 10, so hours of 100 or more print
			// with three digits.
			hh = (hours < 10) ? "0" : "";
			hh += hours;
			mm = (minutes < 10) ? "0" : "";
			mm += minutes;
			ss = (seconds < 10) ? "0" : "";
			ss += seconds;
			timestr = hh + ":" + mm + ":" + ss;
		} else {
			mm = (minutes < 10) ? "0" : "";
			mm += minutes;
			ss = (seconds < 10) ? "0" : "";
			ss += seconds;
			timestr = mm + ":" + ss;
		}
		return timestr;
	}

	/**
	 * Returns 32 lowercase hex characters, two for each of the 16 digest bytes. The text is
	 * encoded with the platform default charset. Returns null only if MD5 is unavailable.
	 */
	public String md5Hex(String message) {
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] b = md.digest(message.getBytes());

			int size = b.length;

			StringBuffer h = new StringBuffer();

			for (int i = 0; i < size; i++) {

				// Masking turns the signed byte into 0..255; without it a negative byte would give
				// eight hex digits.
				int u = b[i] & 255;

				if (u < 16) {
					// Adding 256 forces a three-digit hex string whose first digit is dropped,
					// which pads the value with a zero. Example: u = 10 gives "10a" and then "0a".
					h.append(Integer.toHexString(256 + u).substring(1, 3));
				} else {
					h.append(Integer.toHexString(u));
				}
			}

			return h.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Encodes the UTF-8 bytes with NO_WRAP, so the result has no line breaks. It stays "" only if
	 * UTF-8 is reported unsupported.
	 */
	public String base64Encode(String data) {

		String base64 = "";
		try {
			base64 = Base64.encodeToString(data.getBytes("UTF-8"),
					Base64.NO_WRAP);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base64;
	}

	/**
	 * nextInt(90000000) gives 0..89999999, so the result is always an eight-digit number from
	 * 10000000 to 99999999.
	 */
	public int randomId() {
		Random rnd = new Random();
		return 10000000 + rnd.nextInt(90000000);
	}

	/**
	 * Decodes with DEFAULT flags and builds the string with the platform default charset. Input
	 * that is not valid Base64 throws IllegalArgumentException, which is caught, so the method
	 * returns "".
	 */
	public String base64Decode(String data) {
		String base64 = "";
		try {
			byte[] decoded = Base64.decode(data, Base64.DEFAULT);
			base64 = new String(decoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return base64;
	}

	/**
	 * Before Honeycomb, View.setAlpha does not exist, so a zero-length AlphaAnimation from alpha
	 * to alpha, with fillAfter set, keeps the view drawn at that alpha.
	 */
	public void setViewAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			final AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		} else {
			view.setAlpha(alpha);
		}
	}

	/**
	 * Turns each object in the named array into a map from key to getString value, so numbers and
	 * nested objects arrive as their JSON text. On a JSONException the maps added so far are still
	 * returned. Example: {"a":[{"x":1}]} with arr "a" gives a one-element list holding the map
	 * {x="1"}.
	 */
	public ArrayList parseJsonList(String json, String arr) {
		JSONArray jsonArray;
		resultList = new ArrayList();
		try {
			jsonArray = new JSONObject(json).getJSONArray(arr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				HashMap tempMap = new HashMap<String, String>();
				for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
					String key = String.valueOf(iterator.next());
					String value = jsonObject.getString(key);
					tempMap.put(key, value);
				}
				resultList.add(tempMap);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * Returns "" when the data is not a JSON object or the key is missing; non-string values are
	 * returned as their text.
	 */
	public String getJsonString(String data, String item) {
		JSONObject json;
		String rtval = "";
		try {
			json = new JSONObject(data);
			rtval = json.getString(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rtval;
	}

	/**
	 * Posts a legacy-style notification under registrationNoticeId, with a green icon on success
	 * and a red one on failure. The app name string becomes the title line and the status text the
	 * detail line.
	 */
	public void notifyRegistration(boolean successful, Intent notificationIntent) {

		String ns = Context.NOTIFICATION_SERVICE;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		int icon = R.drawable.gtalk_grn;

		CharSequence contentTitle = "Ready For Call"; 
		if (!successful) {
			icon = R.drawable.gtalk_red;
			contentTitle = "Ragistration Failed"; 
		}

		CharSequence tickerText = context.getString(R.string.running_background);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		// Replaces any flags already set on the caller's intent, and the caller's Intent object
		// itself is changed.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		CharSequence contentText = context.getString(R.string.app_name);

		notification.setLatestEventInfo(context, contentText, contentTitle,
				contentIntent);

		notificationManager.notify(registrationNoticeId, notification);

		logMessage("notified " + successful);
	}

	/**
	 * Mirrors notifyRegistration, but uses pbxNoticeId and the pbx_name string, so it updates its
	 * own notice without touching the registration one.
	 */
	public void notifyPbxRegistration(boolean successful,
			Intent notificationIntent) {

		String ns = Context.NOTIFICATION_SERVICE;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		int icon = R.drawable.gtalk_grn;

		CharSequence contentTitle = "Ready For Call"; 
		if (!successful) {
			icon = R.drawable.gtalk_red;
			contentTitle = "Ragistration Failed"; 
		}

		CharSequence tickerText = context.getString(R.string.running_background);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Intent appIntent = context
				.getPackageManager()
				.getLaunchIntentForPackage(
						context.getApplicationContext().getPackageName());

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		CharSequence contentText = context.getString(R.string.pbx_name);

		notification.setLatestEventInfo(context, contentText, contentTitle,
				contentIntent);

		notificationManager.notify(pbxNoticeId, notification);

		logMessage("notified " + successful);
	}

	/**
	 * Returns false both when the key is absent and when the data is not valid JSON.
	 */
	public boolean hasJsonKey(String data, String key) {
		boolean rtval = false;
		try {
			JSONObject jo = new JSONObject(data);
			if (jo.has(key)) {
				rtval = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rtval;
	}

	/**
	 * Writes only when debugging is on and the message is non-empty; any failure, including a null
	 * message or a file error, is swallowed.
	 */
	public void logMessage(String msg) {

		try {
			if (debugEnabled && msg.length() != 0) {
				Log.d(debugTag, msg);
				appendToLiteFile(msg);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Like logMessage, but logs under the caller's tag and prefixes that tag to the line written
	 * to the file.
	 */
	public void logTagged(String msg,String tag) {

		try {
			if (debugEnabled && msg.length() != 0) {
				Log.d(tag, msg);
				appendToLiteFile(tag + " : " + msg);
			}
		} catch (Exception e) {
		}
	}

	public void showToast(String msg) {
		// Uses the application context, so the toast does not keep a reference to an Activity.
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A non-null title also adds the launcher icon; a null title leaves both title and icon unset.
	 */
	public void showDialogView(int resource , String title){
		dialogBuilder= new AlertDialog.Builder(context);
		if( title!=null)dialogBuilder.setTitle(title);
		if (title != null) dialogBuilder.setIcon(R.drawable.ic_launcher);
		 if (resource != 0){
			 LayoutInflater inflater = LayoutInflater.from(context);
			  dialogView = inflater.inflate(resource , null);
			  
	    }
		 dialogBuilder.setView(dialogView );
		
	}
	
	/**
	 * Only configures dialogBuilder with title, icon and message; nothing is shown until the
	 * caller shows it.
	 */
	public void showAlertMessage(String message , String title) {
		dialogBuilder= new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setMessage(message);
	}

	/**
	 * A five-character input counts as an extension and gets the area prefix in front. Example:
	 * with stored user name "100120345", "20346" becomes "100120346". Dialing the user's own
	 * "100120345" only shows a toast. A nine-character number needs the "pregStatus" flag and any
	 * other length needs "regStatus"; without the right flag a not-registered toast is shown.
	 */
	public void callNumber(String dn) {
		boolean regstat = prefs.getBoolean("regStatus", false);
		boolean regpstat = prefs.getBoolean("pregStatus", false);
		String dialnum = dn;

		if (dialnum.length() == 5) {
			dialnum = getAreaPrefix() + dialnum;
		}

		if (dialnum.equalsIgnoreCase(getAreaPrefix() + getExtension())) {
			showToast(context.getString(R.string.SelfExtensionCallNotice));
		} else if (dialnum.length() == 9 ? regpstat : regstat) {

			// Keeps letters, digits, '*', '#' and '.', so spaces, dashes and '+' are removed
			// before the number goes into the intent extra.
			dialnum = dialnum.replaceAll("[^A-Za-z0-9\\*#.]", "").trim();
			logMessage("calling to : " + dialnum);
			if (dialnum.startsWith("+")) {
				dialnum = dialnum.substring(1);
			}
			Intent callIntent = new Intent(context, CommonCallControl.class);
			callIntent.putExtra("dialnum", dialnum);
			context.startActivity(callIntent);
		} else {
			showToast(context.getString(R.string.not_registered));
		}

	}

/**
 * Follows the same steps and rules as callNumber.
 */
public void dialNumber(String dn) {
		boolean regstat = prefs.getBoolean("regStatus", false);
		boolean regpstat = prefs.getBoolean("pregStatus", false);
		String dialnum = dn;
		
		
		
		if (dialnum.length() == 5) {
			dialnum = getAreaPrefix() + dialnum;
		}

		if (dialnum.equalsIgnoreCase(getAreaPrefix() + getExtension())) {
			showToast(context.getString(R.string.SelfExtensionCallNotice));
		} else if (dialnum.length() == 9 ? regpstat : regstat) {

			
			dialnum = dialnum.replaceAll("[^A-Za-z0-9\\*#.]", "").trim();
			logMessage("calling to : " + dialnum);
			if (dialnum.startsWith("+")) {
				dialnum = dialnum.substring(1);
			}
			Intent callIntent = new Intent(context, CommonCallControl.class);
			callIntent.putExtra("dialnum", dialnum);
			context.startActivity(callIntent);
		} else {
			showToast(context.getString(R.string.not_registered));
		}
		
	}
	
	
	/**
	 * Deletes each of the listed characters wherever it appears, then trims the ends.
	 */
	public String stripUnsafeChars(String input){
		
		return input.replaceAll("[|?*<\":_>+\\[\\]/']", "").trim();
		
	}
	
	/**
	 * Keeps letters, digits, '*', '#', '@', '_', '.' and spaces; the phone argument does not
	 * change the result.
	 */
	public String keepPhoneChars(String input , boolean phone){
	
		return input.replaceAll("[^A-Za-z0-9\\*#@_. ]", "").trim();
		
	}
	
	/**
	 * Drops every non-digit character. Example: "+1 (212) 555" becomes "1212555".
	 */
	public String digitsOnly(String input){
		
		return input.replaceAll("[^0-9]", "").trim();
	
	}

	/**
	 * Follows the same steps as callNumber and also passes dname unchanged as the "dialname"
	 * extra.
	 */
	public void callWithName(String dn , String dname) {
		boolean regstat = prefs.getBoolean("regStatus", false);
		boolean regpstat = prefs.getBoolean("pregStatus", false);
		String dialnum = dn;

		if (dialnum.length() == 5) {
			dialnum = getAreaPrefix() + dialnum;
		}

		if (dialnum.equalsIgnoreCase(getAreaPrefix() + getExtension())) {
			showToast(context.getString(R.string.SelfExtensionCallNotice));
		} else if (dialnum.length() == 9 ? regpstat : regstat) {

			dialnum = dialnum.replaceAll("[^A-Za-z0-9\\*#.]", "").trim();
			logMessage("calling to : " + dialnum);
			if (dialnum.startsWith("+")) {
				dialnum = dialnum.substring(1);
			}
			Intent callIntent = new Intent(context, CommonCallControl.class);
			callIntent.putExtra("dialnum", dialnum);
			callIntent.putExtra("dialname", dname);
			context.startActivity(callIntent);
		} else {
			showToast(context.getString(R.string.not_registered));
		}

	}

	/**
	 * Always posts under id 0, so each call replaces the previous notice. It cancels itself when
	 * tapped and plays no default sound, vibration or light.
	 */
	public void showNotification(String title, String content, String ticker,
			Intent notificationIntent) {
		String ns = Context.NOTIFICATION_SERVICE;

		int NOTICE_ID = 0;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		int icon = R.drawable.ic_launcher;

		CharSequence tickerText = ticker;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults = 0;

		CharSequence contentTitle = title;
		CharSequence contentText = content;

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		notificationManager.notify(NOTICE_ID, notification);
	}

	/**
	 * The caller picks the id. perm adds FLAG_ONGOING_EVENT, so the notice cannot be swiped away,
	 * and DEFAULT_ALL turns on the default sound, vibration and lights.
	 */
	public void showNotificationWithId(String title, String content,
			String ticker, Intent notificationIntent, boolean perm, int id) {
		String ns = Context.NOTIFICATION_SERVICE;

		int NOTICE_ID = id;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		int icon = R.drawable.ic_launcher;

		CharSequence tickerText = ticker;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if (perm) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		notification.defaults = Notification.DEFAULT_ALL;

		CharSequence contentTitle = title;
		CharSequence contentText = content;

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		notificationManager.notify(NOTICE_ID, notification);
	}

	/**
	 * Below Jelly Bean it builds a legacy notification; from Jelly Bean on it uses
	 * Notification.Builder with BigTextStyle, so long text can expand. Either way, a non-empty
	 * prefix turns the content into "prefix: content". Example: prefix "Ann" and content "hi" give
	 * "Ann: hi".
	 */
	@SuppressLint("NewApi")
	public void showStyledNotification(String title, String content,
			String ticker, Intent notificationIntent, boolean perm, int id,
			String prefix) {
		String ns = Context.NOTIFICATION_SERVICE;

		int NOTICE_ID = id;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			int icon = R.drawable.ic_launcher;

			CharSequence tickerText = ticker;
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			if (perm) {
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			notification.defaults = Notification.DEFAULT_ALL;

			CharSequence contentTitle = title;
			CharSequence contentText = content;

			if (!prefix.equalsIgnoreCase("")) {
				contentText = prefix + ": " + content;
			}
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);

			notificationManager.notify(NOTICE_ID, notification);
		} else {

			logMessage("build is " + Build.VERSION.SDK_INT + " &  newstyle included ");

			if (!prefix.equalsIgnoreCase("")) {
				content = prefix + ": " + content;
			}

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			Notification noti = new Notification.Builder(context)
					.setContentTitle(title).setContentText(content)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(contentIntent).setTicker(ticker)
					.setStyle(new Notification.BigTextStyle().bigText(content))
					.setWhen(System.currentTimeMillis()).build();

			// Assigning flags replaces any flags the builder had already set.
			noti.flags = Notification.FLAG_AUTO_CANCEL;
			if (perm) {
				noti.flags |= Notification.FLAG_ONGOING_EVENT;
			}

			noti.defaults = Notification.DEFAULT_ALL;
			notificationManager.notify(NOTICE_ID, noti);
		}
	}

	public void cancelNotification(int number) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		notificationManager.cancel(number);
	}

	public void cancelAllNotifications() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		notificationManager.cancelAll();
	}

	/**
	 * Asks queryCallLog with an empty alt, so only entries whose duration is greater than '0'
	 * match.
	 */
	public boolean hasCallLog(String num, String type) {

		return queryCallLog(num, type, "");
	}

	/**
	 * With an empty alt, the query matches number and type and requires a duration greater than
	 * '0'. With a non-empty alt, either type matches and duration is ignored. Any exception gives
	 * false, and the database is closed on every path.
	 */
	public boolean queryCallLog(String num, String type, String alt) {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			String rawSql = "";
			String[] args;
			if (alt.equalsIgnoreCase("")) {
				rawSql = "select _id from calllog where number = ? and type = ? and duration > '0'  limit 1 ";
				args = new String[] { String.valueOf(num), String.valueOf(type) };

			} else {
				rawSql = "select _id from calllog where number = ? and ( type = ? or type = ?)   limit 1 ";
				args = new String[] { String.valueOf(num), String.valueOf(type), alt };

			}

			Cursor cursor = db.rawQuery(rawSql, args);

			if (cursor.getCount() > 0) {
				cursor.close();
				db.close();
				return true;
			} else {

				cursor.close();
				db.close();
				return false;
			}
		} catch (Exception e) {
		}
		if (db != null) {
			db.close();
		}

		return false;
	}

	/**
	 * Looks up the first friend row by FID and decrypts cell and name with the current user's key;
	 * the approve value is returned as stored. A missing row or any error gives a FriendRecord
	 * built with its no-argument constructor.
	 */
	public FriendRecord findFriend(String query) {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			String rawSql = "select * from "
					+ context.getString(R.string.dbTabFriend) + " where "
					+ context.getString(R.string.dbColFID) + " = ? limit 1 ";

			Cursor cursor = db.rawQuery(rawSql, new String[] { String.valueOf(query) });
			if (cursor.getCount() > 0) {
				logTagged("found friend for query " + query, "friends");

				cursor.moveToFirst();

				int indexCellC = cursor.getColumnIndex(context
						.getString(R.string.dbColCell));
				int indexName = cursor.getColumnIndex(context
						.getString(R.string.dbColName));

				int indexApprove = cursor.getColumnIndex(context
						.getString(R.string.dbColApprove));

				String cell = cursor.getString(indexCellC);
				String name = cursor.getString(indexName);
				String approve = cursor.getString(indexApprove);

				// decrypt name and cell

				String dnumber = decryptText(cell);
				String dname = decryptText(name);
				
				cursor.close();
				db.close();
				FriendRecord rcd = new FriendRecord(true, true, dname,
						dnumber, approve);
				return rcd;
			} else {
				logTagged("not found friend for query " + query, "friends");

				cursor.close();
				db.close();
				FriendRecord rcd = new FriendRecord();
				return rcd;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (db != null) {
			db.close();
		}
		logTagged("returning false", "friends");

		FriendRecord rcd = new FriendRecord();
		return rcd;
	}

	/**
	 * Blanks the stored credentials and verification keys, resets "PTI" and "PTP" to "0", commits,
	 * and then calls clearFriends. After this, getAreaPrefix and getExtension return "", so the
	 * Crypto key changes.
	 */
	public void resetUserData() {
		prefsEditor.putString(context.getString(R.string.puser_name), "");
		prefsEditor.putString(context.getString(R.string.pauth_id), "");
		prefsEditor.putString(context.getString(R.string.ppassword), "");
		prefsEditor.putString("PTI", "0");
		prefsEditor.putString("PTP", "0");
		prefsEditor.putString("Verified_Num", "");
		prefsEditor.putString(context.getString(R.string.btn), "");
		prefsEditor.putBoolean("serverVerified", false);
		prefsEditor.putString(context.getString(R.string.extlist), "");
		prefsEditor.putBoolean(context.getString(R.string.PBXACTIVATED), false);
		prefsEditor.commit();
		clearFriends();

	}

	/**
	 * Returns the decrypted cell of the first friend with that FID, or "" if no row is found or
	 * any step fails.
	 */
	public String getFriendCell(String query) {
		String fCell = "";

		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			String rawSql = "select * from "
					+ context.getString(R.string.dbTabFriend) + " where "
					+ context.getString(R.string.dbColFID) + " = ? limit 1 ";

			Cursor cursor = db.rawQuery(rawSql, new String[] { String.valueOf(query) });
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				int indexCellC = cursor.getColumnIndex(context
						.getString(R.string.dbColCell));
				String cell = cursor.getString(indexCellC);
				fCell = decryptText(cell);
				cursor.close();
				db.close();
				return fCell;
			} else {

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (db != null) {
			db.close();
		}
		return fCell;
	}

	/**
	 * With nick true it returns the stored nickname even if empty. Otherwise it prefers a
	 * non-empty nickname over the decrypted name. Nicknames are stored unencrypted by
	 * insertFriends, so they are not decrypted. A missing row or any error gives "".
	 */
	public String getFriendName(String query, boolean nick) {
		String name = "";
		String fNick = "";
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			String rawSql = "select * from "
					+ context.getString(R.string.dbTabFriend) + " where "
					+ context.getString(R.string.dbColFID) + " = ? limit 1 ";

			Cursor cursor = db.rawQuery(rawSql, new String[] { String.valueOf(query) });
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				int indexNameC = cursor.getColumnIndex(context
						.getString(R.string.dbColName));
				String iname = cursor.getString(indexNameC);
				name = decryptText(iname);
				int indexNickC = cursor.getColumnIndex(context
						.getString(R.string.dbColNick));
				String nname = cursor.getString(indexNickC);

				fNick = nname;
				cursor.close();
				db.close();
				if (nick) {
					return fNick;

				}
				if (!fNick.equalsIgnoreCase("")) {
					return fNick;
				} else {
					return name;
				}
			} else {

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (db != null) {
			db.close();
		}
		return "";
	}

	/**
	 * Inserts one row, then deletes that uid's rows outside the 300 newest by date. "gTalkCallLog"
	 * is broadcast after the try block, so it is sent whether or not the insert succeeded.
	 */
	public void insertCallLog(HashMap templog) {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			ContentValues cv = new ContentValues();

			cv.put("uid", (String) templog.get("uid"));
			cv.put("number", (String) templog.get("number"));
			cv.put("name", (String) templog.get("name"));
			cv.put("date", (String) templog.get("date"));
			cv.put("duration", (String) templog.get("duration"));
			cv.put("type", (String) templog.get("type"));
			long row = db.insertOrThrow("calllog", null, cv);
			// keep only the newest 300 entries of this user
			db.execSQL("delete from calllog where uid = ?"
					+ " and  _id not in ( select _id from calllog where uid = ?"
					+ " order by date desc limit 300)",
					new Object[] { String.valueOf((String) templog.get("uid")),
							String.valueOf((String) templog.get("uid")) });
			db.close();
			logMessage("inserted record " + row);
		} catch (SQLiteException e) {
			if (db != null) {
				db.close();
			}
		}
		Intent broadcast = new Intent("gTalkCallLog");
		context.sendBroadcast(broadcast);

	}

	/**
	 * Opens the database once and inserts each contact on its own; a row whose insert throws is
	 * logged and skipped, and the loop goes on with the next.
	 */
	public void insertContacts(ArrayList contactList) {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			for (int c = 0; c < contactList.size(); c++) {
				HashMap contact = (HashMap) contactList.get(c);
				ContentValues cv = new ContentValues();

				cv.put(context.getString(R.string.dbColName),
						(String) contact.get("name"));
				cv.put(context.getString(R.string.dbColCell),
						(String) contact.get("cell"));
				cv.put(context.getString(R.string.dbColSynched),
						(String) contact.get("synced"));

				try {
					long row = db.insertOrThrow(
							context.getString(R.string.dbTabContact), null, cv);
					logTagged(
							"inserted record " + row + " : "
									+ (String) contact.get("cell"), "DATABASE");
				} catch (SQLException insEx) {
					logMessage("can not add error occured");
					logMessage(String.valueOf(insEx.getMessage()));
				}

			}
			db.close();

		} catch (SQLiteException e) {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Encrypts name and cell with the current user's key before storing them, so findFriend,
	 * getFriendCell and getFriendName can only read them back under the same user name. Missing
	 * values are stored as "". Each failed insert is logged and skipped, and "gTalkCallLog" is
	 * broadcast at the end.
	 */
	public void insertFriends(ArrayList friendsList) {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE,
					null);
			for (int c = 0; c < friendsList.size(); c++) {
				HashMap friend = (HashMap) friendsList.get(c);
				ContentValues cv = new ContentValues();

				cv.put(context.getString(R.string.dbColUID),
						(String) friend.get("uid"));
				cv.put(context.getString(R.string.dbColFID),
						(String) friend.get("fid"));

				cv.put(context.getString(R.string.dbColName),
						friend.get("name") == null ? ""
								: encryptText((String) friend.get("name")));

				cv.put(context.getString(R.string.dbColCell),
						friend.get("cell") == null ? ""
								: encryptText((String) friend.get("cell")));

				cv.put(context.getString(R.string.dbColNick),
						friend.get("nick") == null ? "" : (String) friend
								.get("nick"));
				cv.put(context.getString(R.string.dbColApprove),
						friend.get("approve") == null ? "" : (String) friend
								.get("approve"));
				cv.put(context.getString(R.string.dbColFav),
						friend.get("fav") == null ? "" : (String) friend
								.get("fav"));
				cv.put(context.getString(R.string.dbColConfig),
						friend.get("config") == null ? "" : (String) friend
								.get("config"));

				try {
					long row = db.insertOrThrow("friend", null, cv);
					logMessage("inserted record " + row);
					logTagged("inserted record " + (String) friend.get("fid"),"SQL");
				} catch (SQLException insEx) {
					logTagged("can not add error occured" + (String) friend.get("fid"),"SQL");
					logMessage("can not add error occured");
					logMessage(String.valueOf(insEx.getMessage()));
				}

			}
			db.close();
		} catch (SQLiteException e) {
			if (db != null) {
				db.close();
			}
		}
		Intent broadcast = new Intent("gTalkCallLog");
		context.sendBroadcast(broadcast);
	}

	/**
	 * Returns "" when the key is absent, because the NullPointerException from toString on null is
	 * swallowed.
	 */
	public String getMapValue(HashMap map, int resId) {
		String str = "";
		try {
			str = map.get(context.getString(resId)).toString();
		} catch (Exception e) {
		}

		return str;
	}

	/**
	 * Marks contacts as synched when their SQLID is strictly between minid and maxid, with both
	 * ends excluded. Example: minid "10" and maxid "20" update ids 11 to 19. The ids are escaped
	 * as quoted SQL literals, and "AND" joins the two conditions.
	 */
	public void updateContactsSynced(String minid, String maxid) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(
					context.getString(R.string.dbRName), Context.MODE_PRIVATE,
					null);

			String table = context.getString(R.string.dbTabContact);
			List wheres = new ArrayList();
			List vals = new ArrayList();
			List logic = new ArrayList();

			wheres.add(context.getString(R.string.dbColSQLID) + " > "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(minid)));
			wheres.add(context.getString(R.string.dbColSQLID) + " < "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(maxid)));
			logic.add("AND");
			vals.add(context.getString(R.string.dbColSynched) + " = '1'");

			String sql = sqlBuilder.updateSql(table, vals, wheres, logic);
			logTagged("update query " + sql, "CONTACT");
			try {

				db.execSQL(sql);
			} catch (Exception updEx) {
			}
			db.close();
		} catch (SQLException e) {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * values holds the SET entries and goes to updateSql unchanged; only fid is escaped by this
	 * method. Errors from execSQL are swallowed.
	 */
	public void updateFriend(String fid, List values) {

		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(
					context.getString(R.string.dbRName), Context.MODE_PRIVATE,
					null);

			String table = context.getString(R.string.dbTabFriend);
			List wheres = new ArrayList();
			List logic = new ArrayList();
			wheres.add(context.getString(R.string.dbColFID) + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(fid)));
			String sql = sqlBuilder.updateSql(table, values, wheres, logic);
			try {

				db.execSQL(sql);
			} catch (Exception updEx) {
			}
			db.close();
		} catch (SQLException e) {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Passes empty where and logic lists to deleteSql for the friend table and runs the resulting
	 * statement.
	 */
	protected void clearFriends() {

		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase(
					context.getString(R.string.dbRName), Context.MODE_PRIVATE,
					null);
			String table = context.getString(R.string.dbTabFriend);

			List wheres = new ArrayList();
			List logic = new ArrayList();

			String sql = sqlBuilder.deleteSql(table, wheres, logic);
			db.execSQL(sql);
			db.close();
		} catch (SQLException e) {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Deletes friend rows whose FID equals the escaped fid.
	 */
	protected void deleteFriend(String fid) {

		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase(
					context.getString(R.string.dbRName), Context.MODE_PRIVATE,
					null);
			String table = context.getString(R.string.dbTabFriend);

			List wheres = new ArrayList();
			List logic = new ArrayList();
			wheres.add(context.getString(R.string.dbColFID) + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(fid)));

			String sql = sqlBuilder.deleteSql(table, wheres, logic);
			db.execSQL(sql);
			db.close();
		} catch (SQLException e) {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Strings longer than 10 characters skip the first character and use the next ten. Example:
	 * "12125551234" becomes "(212) 555-1234". A 10-character string formats from its start, so
	 * "2125551234" gives the same result. Shorter strings come back unchanged, and characters past
	 * the eleventh are dropped.
	 */
	public String formatPhoneNumber(String number) {

		String nbr = number;

		if (number.length() > 10) {

			nbr = String.format("(%s) %s-%s", number.substring(1, 4),
					number.substring(4, 7), number.substring(7, 11));
		} else if (number.length() == 10) {
			nbr = String.format("(%s) %s-%s", number.substring(0, 3),
					number.substring(3, 6), number.substring(6, 10));
		}

		return nbr;

	}

	public void deleteLiteFile() {
		// The path is relative, so it resolves against the process working directory.
		File f = new File("sdcard/lite.txt");
		if (f.exists()) {
			try {
				f.delete();
			} catch (Exception e) {

			}

		}

	}

	/**
	 * Creates the file if needed, then opens it in append mode, writes one line and closes it on
	 * every call, so each log call costs a full file open.
	 */
	public void appendToLiteFile(String data) {
		File f = new File("sdcard/lite.txt");

		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(f, true));
			bw.append(data + "");

			bw.newLine();
			bw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the stored user name after its first four characters. Example: "100120345" gives
	 * "20345". A name of four or fewer characters gives "".
	 */
	public String getExtension() {
		String val = "";

		try {
			val = prefs.getString(context.getString(R.string.puser_name), "").substring(4);
			
		
		} catch (Exception e) {
		}
		return val;
	}

	public String getVerifiedName() {
		return prefs.getString("Verified_name", "");
	}

	/**
	 * Returns the first four characters of the stored user name, or "" if the name is shorter than
	 * four (the exception is swallowed).
	 */
	public String getAreaPrefix() {
		String val = "";

		try {

			
			val = prefs.getString(context.getString(R.string.puser_name), "").substring(0, 4);

		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * Removes only a leading "2#". Example: "2#20345" becomes "20345".
	 */
	public String stripPrefixTwo(String number) {
		String newnr = number;
		if (newnr.startsWith("2#")) {
			newnr = newnr.substring(2);
		}
		return newnr;
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must be attached to a window for this to hide
		// the keyboard.
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	public void doNothing(String str) {

	}

	/**
	 * Removes the area prefix only from nine-character numbers whose first four characters match
	 * the user's prefix, ignoring case. Example: with prefix "1001", "100120346" becomes "20346".
	 */
	public String stripAreaPrefix(String number) {
		String newnr = number;
		int pfxLen = 4;
		if (newnr.length() == 9) {
			String apfx = getAreaPrefix();

			if (newnr.substring(0, pfxLen).equalsIgnoreCase(apfx)) {
				newnr = newnr.substring(pfxLen);
			}
		}

		return newnr;
	}

	public String getUserData() {
		String rt = prefs.getString("userdata", "");
		return rt;
	}

	public void setUserData(String data) {
		logMessage("replacing user data ");
		prefsEditor.putString("userdata", data);
		prefsEditor.commit();
	}

	/**
	 * Keeps only the digits and parses them. Example: "a12b3" gives 123. No digits, or a value
	 * above Integer.MAX_VALUE, gives -1.
	 */
	public int parseIntSafe(String numStr) {
		int num = -1;
		try {
			numStr = digitsOnly(numStr);
			num = Integer.parseInt(numStr);
		} catch (NumberFormatException nfe) {
			Log.d("debug4", nfe.getMessage());
		} catch (Exception e) {
		}
		return num;
	}

	/**
	 * Clears a different set of keys from resetUserData (auth_id, user_name and password rather
	 * than the p-prefixed ones), also resets lasttab to 0 and the logged-in flag to false, then
	 * commits.
	 */
	public void clearCredentials() {

		String username = "";
		String password = "";
		prefsEditor.putString(context.getString(R.string.auth_id), "");
		prefsEditor.putString(context.getString(R.string.user_name),
				username);
		prefsEditor.putString(context.getString(R.string.password), password);
		prefsEditor.putInt("lasttab", 0);

		prefsEditor.putBoolean(context.getString(R.string.MLoggedIn), false);
		prefsEditor.commit();
	}

	/**
	 * Builds a page-method request whose event is the approve string resource. It is always marked
	 * silent and carries the digits of the extension, the stored user name, the decrypted device
	 * id and application_version.
	 */
	public HashMap buildApproveRequest(String extension) {
		String username = prefs.getString(context.getString(R.string.puser_name), "");

		HashMap map = new HashMap();
		String device_id = getDeviceId();
		map.put(context.getString(R.string.METHOD), context.getString(R.string.MPAGE));
		map.put(context.getString(R.string.EVENT), context.getString(R.string.MAPPROVE));
		map.put(context.getString(R.string.fExtn), digitsOnly(extension));
		map.put(context.getString(R.string.MUSER), username);
		map.put(context.getString(R.string.fdevice_id), device_id);
		map.put(context.getString(R.string.fSilent), "1");
		map.put(context.getString(R.string.MVersion),
				context.getString(R.string.application_version));

		return map;
	}

	/**
	 * The stored pauth_id value is decrypted with the current user's key; an empty stored value
	 * comes back as "".
	 */
	public String getDeviceId() {
		String rval = "";
		String device_id =  prefs.getString(context.getString(R.string.pauth_id), "");
		
		rval = decryptText(device_id);
		return rval;
	}

	/**
	 * The key is getAreaPrefix() + getExtension(), which equals the stored user name when it has
	 * at least four characters. An empty input is returned as is, and if decryption fails the
	 * input text is returned unchanged.
	 */
	public String decryptText(String enc) {
		if (!enc.equalsIgnoreCase("")) {
			String dec = enc;
			try {
				Crypto crypto = new Crypto(getAreaPrefix()+getExtension(), true);
				byte[] b = crypto.decrypt(enc);
				dec = new String(b);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return dec;
		}
		return enc;
	}

	/**
	 * Returns the encrypted bytes as hex text. An empty input is returned as is, and if encryption
	 * fails the plain text is returned unchanged.
	 */
	public String encryptText(String dec) {
		if (!dec.equalsIgnoreCase("")) {
			Crypto c = new Crypto(getAreaPrefix()+getExtension(), true);

			String enc = dec;
			try {
				enc = Crypto.toHex(c.encrypt(dec));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return enc;
		}
		return dec;

	}

	/**
	 * Delegates to buildLookupRequest with the extension method selected.
	 */
	public HashMap buildExtensionRequest(String extension, boolean silent) {
		return buildLookupRequest(extension, true, silent);
	}

	/**
	 * Picks the extension or number lookup method. The index is left out when number is empty and
	 * the silent flag is added only when silent is true. This builder uses the app_version
	 * resource, while the event builders use application_version.
	 */
	public HashMap buildLookupRequest(String number, boolean extension,
			boolean silent) {
		String username = prefs.getString(context.getString(R.string.puser_name), "");

		HashMap map = new HashMap();
		String device_id = getDeviceId();
		String method = "";
		if (extension) {
			method = context.getString(R.string.MGETEXTENSION);
		} else {
			method = context.getString(R.string.MGETNUMBER);
		}
		map.put(context.getString(R.string.METHOD), method);
		map.put(context.getString(R.string.fPageID),
				context.getString(R.string.fSocial));
		map.put(context.getString(R.string.MUSER), username);
		map.put(context.getString(R.string.fdevice_id), device_id);
		if (!number.equalsIgnoreCase("")) {
			map.put(context.getString(R.string.fIndex), number);
		}
		if (silent) {
			map.put(context.getString(R.string.fSilent), "1");
		}
		map.put(context.getString(R.string.MVersion),
				context.getString(R.string.app_version));

		return map;
	}

	/**
	 * Passes silent as both the approve and silent arguments, so every silent event request also
	 * carries approve "Y".
	 */
	public HashMap buildEventRequest(String extension, String nick,
			String event, boolean silent) {
		return buildFullEventRequest(extension, nick, event, silent,
				silent);
	}

	/**
	 * Sends the sync payload with the start offset and limit written as decimal strings. Example:
	 * limitS 0 and limitE 50 give "0" and "50".
	 */
	public HashMap buildSyncRequest(String data, boolean silent, int limitS,
			int limitE) {
		String username = prefs.getString(context.getString(R.string.puser_name), "");

		HashMap map = new HashMap();
		String device_id = getDeviceId();
		String method = context.getString(R.string.MCONTACTSYNC);

		map.put(context.getString(R.string.METHOD), method);

		map.put(context.getString(R.string.fData), data);
		if (silent) {
			map.put(context.getString(R.string.fSilent), "1");
		}
		map.put(context.getString(R.string.fStart), "" + limitS);
		map.put(context.getString(R.string.flimit), "" + limitE);

		map.put(context.getString(R.string.MUSER), username);
		map.put(context.getString(R.string.fdevice_id), device_id);

		map.put(context.getString(R.string.MVersion),
				context.getString(R.string.app_version));

		return map;
	}

	/**
	 * Reduces extension to its digits and leaves out nick when empty. The approve and silent flags
	 * each add their field only when true.
	 */
	public HashMap buildFullEventRequest(String extension, String nick,
			String event, boolean approve, boolean silent) {
		String username = prefs.getString(context.getString(R.string.puser_name), "");

		HashMap map = new HashMap();
		String device_id = getDeviceId();
		map.put(context.getString(R.string.METHOD), context.getString(R.string.MPAGE));
		map.put(context.getString(R.string.EVENT), event);
		map.put(context.getString(R.string.fExtn), digitsOnly(extension));
		map.put(context.getString(R.string.MUSER), username);
		map.put(context.getString(R.string.fdevice_id), device_id);
		if (silent) {
			map.put(context.getString(R.string.fSilent), "1");
		}
		if (approve) {
			map.put(context.getString(R.string.fApprove), "Y");
		}
		if (!nick.equalsIgnoreCase("")) {
			map.put(context.getString(R.string.fNick), nick);
		}
		map.put(context.getString(R.string.MVersion),
				context.getString(R.string.application_version));

		return map;
	}

	/**
	 * Stores each top-level key as a string preference; nested values are stored as their JSON
	 * text, and keys not in the message keep their old values. Invalid JSON fails at parsing,
	 * before any write, so nothing changes.
	 */
	public void applySettings(String message) {
		try {
			JSONObject json = new JSONObject(message);
			Iterator keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				prefsEditor.putString(key, json.getString(key));
			}
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends two system heartbeat broadcasts, one after the other, with no extras.
	 */
	public void sendHeartbeats() {
		context.sendBroadcast(new Intent(
				"com.google.android.intent.action.GTALK_HEARTBEAT"));
		context.sendBroadcast(new Intent(
				"com.google.android.intent.action.MCS_HEARTBEAT"));

	}

	/**
	 * getLaunchIntentForPackage returns null when the package has no launcher activity, so callers
	 * must handle null.
	 */
	public Intent getLaunchIntent() {
		return context
				.getPackageManager()
				.getLaunchIntentForPackage(
						context.getApplicationContext().getPackageName());
	}
	
	/**
	 * Dismisses any dialog still showing and builds a new one with no title, at least 90% of the
	 * visible frame wide. Example: a 1080-pixel frame gives a 972-pixel minimum width. A null
	 * okListener hides the OK button and its divider, and a null cancelListener puts an
	 * AppSettingsClickListener on Cancel. back sets whether the back key can cancel the dialog.
	 */
	public void showConfirmDialog(String msg, String head, boolean back, String ok,
			String cancel, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		
		try {
			if (confirmDialog!=null && confirmDialog.isShowing()){
				confirmDialog.dismiss();
			}
			
			
		} catch (Exception e) {
		}
		confirmDialog = new Dialog(context);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		Rect displayRectangle = new Rect();
		Window window = ((Activity) context).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.customconfirmmessage, null);

		layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

		// Before Lollipop the dialog window gets a black background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			confirmDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.BLACK));
		}
		// Content must be set before the findViewById calls below, because they search this
		// layout.
		confirmDialog.setContentView(layout);

		TextView footNote = (TextView) confirmDialog.findViewById(R.id.footNote);
		TextView upNote = (TextView) confirmDialog.findViewById(R.id.upNote);
		TextView heading = (TextView) confirmDialog.findViewById(R.id.txtHeader);
		
		LinearLayout linDivier = (LinearLayout) confirmDialog.findViewById(R.id.linDivider);

		Button btnOk = (Button) confirmDialog.findViewById(R.id.btnOk);

		
		footNote.setVisibility(View.GONE);

		upNote.setText(msg);
		heading.setText(head);
		
		btnOk.setText(ok);

		Button btnCancel = (Button) confirmDialog.findViewById(R.id.btnCancel);

		
		btnCancel.setText(cancel);
		
		if (okListener == null) {
			btnOk.setVisibility(View.GONE);
			linDivier.setVisibility(View.GONE);
		} else {
			btnOk.setOnClickListener(okListener);
		}

		if (cancelListener == null) {
			btnCancel.setOnClickListener(new AppSettingsClickListener(this));
		} else {
			btnCancel.setOnClickListener(cancelListener);
		}

		
		confirmDialog.setCancelable(back);

		// The dialog stays in confirmDialog, so a button listener can close it later through
		// dismissDialog.
		confirmDialog.show();

	}



}
