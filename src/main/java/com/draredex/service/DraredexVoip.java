/*
 * Runs the dialer's background Android service around a native SIP engine loaded from the "gsip"
 * library. Once the network is up it starts the engine, registers the standard and PBX accounts,
 * places and answers calls, and turns engine replies into broadcasts for the UI. The native side
 * calls back into callBack, BrandInfoCb, UpdateRegStat and UpdateTsCb, and callBack dispatches on
 * a numeric code to update registration flags, call state and balance. Server requests are built
 * as key maps and go out through sendDataToServer, which stamps a sequence number and keeps the
 * map so that code 212 replies can be routed by method. Timers held in fields drive
 * re-registration, NAT pings, ringer timeouts, delayed hang-up, contact and extension sync and the
 * background self-stop. Settings live in PbxHelper's shared prefs, and getSavedValue reloads them
 * into fields before registration and engine start.
 */
package com.draredex.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.draredex.mimgulf.CommonCallControl;
import com.draredex.mimgulf.PbxHelper;
import com.draredex.mimgulf.R;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so that onSensorChanged receives the accelerometer registered in
 * registerReceiver and can stop the ringer when the phone is turned face down.
 */
public class DraredexVoip extends Service implements SensorEventListener {

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the LocalBinder built over this instance, so they call the running
        // service's methods directly in the same process.
        return mBinder;
    }

	/**
	 * Hands the running service to activities bound from this process.
	 */
	public static class LocalBinder extends Binder {
		/**
		 * The binder keeps this reference for its lifetime, and getServerInstance returns it
		 * unchanged to the bound client.
		 */
		final DraredexVoip service;
		LocalBinder(DraredexVoip xservice) {
			service=xservice;
		}
		public DraredexVoip getServerInstance() {
			return service;
		}
	}
    
	/**
	 * Number of consecutive accelerometer events whose z value has the opposite sign to the
	 * baseline before onSensorChanged accepts a flip, so a single noisy reading never stops the
	 * ringer.
	 */
	private static final int MAX_COUNT_GZ_CHANGE = 10;

	/**
	 * Values passed as the isPBX flag: STANDARD selects user/pin/pass and PBX selects
	 * puser/ppin/ppass. sendUnRegistrationRequest treats 2 like 0, and sendGCMPING compares
	 * PBX_PAGE with currentPage.
	 */
	public static final int STANDARD = 0;
	public static final int PBX = 1;
	public static final int PBX_PAGE = 2;

	static boolean isPlayingAsset = false;
	static boolean isPlayingUri = false;
	static int numChannelsUri = 0;

	public AudioManager audioManager;
	private BluetoothAdapter bluetoothAdapter;

	static {
		// Loaded in a static initializer so the native methods below are bound before any instance
		// exists or calls them.
		System.loadLibrary("gsip");
	}
	
	/*native method*/
	public static native int sendNatPing(int isPBX);

	/**
	 * The service instance is passed in so the engine has an object to invoke callBack,
	 * BrandInfoCb and the other callbacks on. The server values come from getSavedValue, or are
	 * all "0" right after an app update.
	 */
	public static native boolean InitCoreEngine(DraredexVoip service,String tri1,String tri2,String ti,String tp,String pti,String ptp,String brand_code,String brand_name,String brand_url,String brand_ivr,int tresolver_ip_indx, String tresolver_ts,String app_version,int last_reg_stat,int master_ip_indx,String senderID);
	/**
	 * Returns the new call's id. sendInviteRequest only adds a CallItem when this is non-null, but
	 * stores it in lastCid either way.
	 */
	public static native String sendInvite(String user, String ppin, String ppass,String puid, String vnumber,String cname, String ip,String rtp_port, String mcc, int isPBX);
	public static native String sendRegister(String user,String pin,String pass,String localip,String imsi,String mcc,int isPBX);
	public static native boolean getBalance(String user,int isPBX);
	public static native boolean sendGUIMessage(String user,String msgbody,int isPBX);
	public static native boolean sendBye(String user,String cid,int isPBX);
	public static native int SendTEXTData(String vnumber,String msg,int count);
	public static native boolean sendAnswer(String user,String cid,String rtp_port,int isPBX);
	public static native boolean sendDTMF(String user,String cid, int key, int isPBX);
	public static native boolean sendRinging(String user, String cid, String port, String mediaip, int sig_port,int media_port, String apptype, String codec,int vbr, int isPBX);
	public static native void RefreshTurboInfo();
	public static native void ReleaseCoreEngine();
	public static native boolean SyncCallId(String user, String cid,int isPBX);
	public static native boolean setMicMute(int isMute);
	public static native boolean getMicMute();
	
	/*core engine instance and respective flags*/
	boolean GOT_BRANDINFO = true;
	/**
	 * Each GOT_ flag is cleared when its request goes out and set again by the matching reply.
	 * postScheduledResponseCheck retries while the flag is false, up to the matching maxTry count,
	 * then gives up and resets the try counter.
	 */
	int tryBrand = 0;
	int maxTryBrand = 3;
	boolean GOT_INVITE = true;
	int tryInvite = 0;
	/**
	 * Zero invite retries means the first unanswered invite check ends the call with code 900
	 * instead of resending.
	 */
	int maxTryInvite = 0;
	boolean GOT_ENGINE = true;
	int tryEngine = 0;
	int maxTryEngine = 0;
	boolean GOT_REGISTER = true;
	int tryRegister = 0;
	int maxTryRegister = 3;
	/**
	 * Id of the call the UI is showing. Call-state codes in callBack only act when the engine's
	 * cid equals this value.
	 */
	public String lastCid = "";

	/* sound and audio settings */
	public int spVolume = 8;
	public int mcVolume = 8;

	/* timer intervals */
	public int refreshTurboIPTime = 1000 * 60 * 6;

	/* engine stats */
	public static int in_call = 0;
	/**
	 * Set at the end of initiateEngine and cleared in onDestroy. The registration and NAT timers
	 * are only scheduled while it is true.
	 */
	private boolean engineCreated = false;
	private boolean receiverCreated = false;
	/**
	 * Set when a balance is wanted while not registered. sendRegisterBroadcast then requests the
	 * balance on its next run.
	 */
	boolean doCheckBalance = false;
	/* user details */
	public String regStat="";
	public boolean isRegistered = false;
	public String pregStat="";
	public boolean isPRegistered = false;
	public String user="";
	public String pin="";
	public String pass="";
	public String puser="";
	public String ppin="";
	public String ppass="";
	public String brandcode="";
	public String tresolver_ts="";
	public int last_reg_stat=  0;
	public int tresolver_ip_indx =0;
	public int master_ip_indx = 0;
	public String tri1 = "";
	public String tri2 = "";
	public String ti = "";
	public String tp = "";
	public String pti="";
	public String ptp="";
	public String brand_name="";
	public String brand_url="";
	public String brand_ivr="";
	/**
	 * Refreshed by updateIpAndImsi, and cleared by getNetworkStatus when there is no connection.
	 */
	String localIp;
	/**
	 * Either the SIM operator code from findDeviceID or the literal "wifi" when the Wi-Fi network
	 * is connected; sent with each registration.
	 */
	private String imsi;
	public String countryCode = "";
	public String balance ="";
	public boolean speakerOn = false;
	public boolean firstDefaultReq = true;
	public boolean doSendBrandMessage = false;
	public boolean isBluetoothOn =false;
	/**
	 * Default ringing time in seconds for an incoming call whose push message has no numeric RTT
	 * field.
	 */
	private int ringTimeOut = 50;
	/**
	 * Seconds until the next standard re-registration. A 201 reply sets it to the server TTL minus
	 * 10.
	 */
	public int regTTLTime = 60;
	private int regPBXTTLTime = 40;
	/**
	 * Delay in seconds used by postScheduledReRegister.
	 */
	int regReRegisterTime = 20;
	boolean scheduledTTL = false;
	boolean scheduledNAT = false;
	private boolean scheduledPBXTTL = false;
	boolean scheduledPBXNAT = false;
	/**
	 * Next request sequence number. sendDataToServer wraps it from 9999 back to 1000, so the
	 * values used run 1000 to 9998 and always have four digits, as checkResponseData expects.
	 */
	public int reqSeqval = 1000;
	/**
	 * Id of the latest call, taken from the "ID" field of an incoming push message.
	 */
	public String callId = "0";
	public String lastCalNumber = "";
	public boolean isLastCallConnected = false;
	
	/**
	 * Times in milliseconds of the last 201 reply for each account. The "ttl" and "ttlpbx" alarm
	 * checks in updateReceiver measure elapsed time from them.
	 */
	public long prevTtlTime =0;
	public long prevPBXTtlTime = 0;
	public long lastRegTime = 0;
	public int natPingTry = 0;
	public int guiRegTry = 0;
	/**
	 * Set by hangUpcall and read by the delayed task from postScheduleByeCheck about 200 ms later.
	 * Cleared only after a bye has been sent.
	 */
	boolean sendHangUp = false;
	/**
	 * True only when the PBX server values PTI and PTP are both neither empty nor "0".
	 * postScheduledPBXNatPing needs it to be true.
	 */
	public boolean initPbx = false;
	public boolean isPbxCall = false;
	public boolean isPbxActivated = false;
	
	/**
	 * One CallItem per live call. Outgoing calls are added in sendInviteRequest and incoming ones
	 * in sendIncomingBroadcast. Items are removed on codes 900 and 901 or on hang-up, and
	 * getCallItem("") returns the oldest.
	 */
	public ArrayList CallItemList = new ArrayList();
	/**
	 * Maps a request's sequence number, as a string, to the parameter map that was sent, so
	 * replies can be matched to their method.
	 */
	public HashMap messageReqList= new HashMap();
	
	private AsyncCallEnd byeTask;
	Ringer ringer;
	
	/*service state */
    public boolean isConnected;
    /**
     * While true, the timer set by postScheduledServiceStop may stop the service.
     * setStopSelf(false) both clears it and cancels that timer.
     */
    public boolean stopSelf = false;
    
    /* device flip detection */
    private float mGZ = 0;
	/**
	 * Counts consecutive events whose z sign differs from the baseline mGZ. It resets whenever an
	 * event agrees with the baseline again.
	 */
	private int mEventCountSinceGZChanged = 0;
	
	private TimerTask lastRegTask;
	private Timer lastTimer;
	
	private TimerTask lastPBXRegTask;
	private Timer lastPBXTimer;
	private Timer timerScheduledStop;
    private TimerTask taskScheduledStop;
    private Timer extensionRefreshTimer;
    private TimerTask extensionRefreshTask;
    /**
     * Once true, onStartCommand stops scheduling the core alarm. It is set when the service is
     * started with the "isBoot" extra.
     */
    public boolean gcmHeartbeatSet = false;
    private GSLContentObserver contentObserver;
    
    IBinder mBinder = new LocalBinder(this);
    /**
     * Marks a pending extension-list download. It is cleared when the last page of the extension
     * reply arrives, and updateConnectionState retries the download while it stays set.
     */
    boolean doSyncFriendsData = false;
    public long lastInvokeTime =0;
    public boolean isContactReceiverAdded = false;
    public boolean killProcess = false;
    public boolean createLocalCOntact = false;
    public boolean doSendgCMPING = false;
    /**
     * Compared with PBX_PAGE in sendGCMPING to pick the presence status sent while the app is in
     * front.
     */
    public int currentPage =0;
    public String lastPingStatus = "";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created before anything else because every later step logs or reads prefs through this
		// helper.
		if(draredexUtil==null){
			draredexUtil = new PbxHelper(getApplicationContext());
		}
    	draredexUtil.logTagged("service started", "SERVICE");
		// Reloads credentials and server values so the PTI/PTP test below sees what is stored now.
		getSavedValue();
    	PbxHelper.prefsEditor.putBoolean("serviceRunning", true);
    	PbxHelper.prefsEditor.commit();
    	if(!pti.equalsIgnoreCase("") && !pti.equalsIgnoreCase("0") && !ptp.equalsIgnoreCase("")&& !ptp.equalsIgnoreCase("0")){
			initPbx = true;
		}
    	// Each extra is checked in its own try so that a null intent or a bad extra skips only
    	// that step.
    	try{
    		if(intent.hasExtra("isBoot")){
    			// On a boot start, a presence ping is sent once the engine exists. The heartbeat
    			// flag also stops the core alarm from being scheduled further down.
    			doSendgCMPING = true;
    			gcmHeartbeatSet = true;
    		}
    	}catch(Exception e){
    		
    	}
    	draredexUtil.logTagged("on start", "SERVICE");
    	// false marks this as no network change, so a registration is only sent if the account is
    	// not yet registered.
    	updateConnectionState(false);
    	try {
    		if(intent.hasExtra("stop")){
    			draredexUtil.logTagged("stop command found", "SERVICE");
    			// stopSelf only asks the system to stop the service; the rest of this method still
    			// runs.
    			stopSelf();
    		}
		} catch (Exception e) {
			if(draredexUtil!=null){
				draredexUtil.logTagged(String.valueOf(e.getMessage()), "SERVICE");
			}
		}
    	registerReceiver();
    	// A new start command cancels any pending background self-stop.
    	setStopSelf(false);
		try {
			 // An incoming push is handled only when no call is active. Its payload is read only
			 // once the engine exists, so before that msg stays null.
			 if (intent.hasExtra(getString(R.string.ExtraIncoming)) && in_call==0) {
				 String msg = null;
				 if(engineCreated){
					 if(intent.hasExtra("data")){
						 msg = intent.getExtras().get("data").toString();
					 }
				 }
				 draredexUtil.logTagged("from voip "+msg, "GCM");
				 receivedIncomingCallBack(msg);
			 }
		} catch (Exception e) {
		
		}
		
		try {
			if(intent.hasExtra(getString(R.string.ExtraFriends))){
				doProcessFriendsData(intent.getExtras().get("data").toString());
			}
		} catch (Exception e) {
			
		}
		
		try {
			if(intent.hasExtra(getString(R.string.ExtraFriendsSYNC))){
				doProcessSyncData(intent.getExtras().get("data").toString());
			}
		} catch (Exception e) {
			
		}
		
		try {
			if(intent.hasExtra("GCMPING")){
				draredexUtil.logTagged("got gcm alarm", "GCM");
			}
		} catch (Exception e) {
			
		}
		
		try {
			// On a push-removal extra, a companion PBX app with version code above 9 turns the PBX
			// page off. The UI is then told if the app is in front; otherwise a background stop is
			// checked 5 seconds later.
			if(intent.hasExtra(getString(R.string.ExtraGCMRemove))){
				draredexUtil.logTagged("got gcm remove", "GCM");
				int versionCode = getFullPbxVersionCode();
				if(versionCode >9){
					PbxHelper.prefsEditor.putString("PBX_PAGE", "N");
					PbxHelper.prefsEditor.commit();
				}
				if(isRunning(getApplicationContext())){
					sendPBXAddRemoveBroadCast();
				}else{
					stopServiceIfInBAckground(5000);
				}
			}
		} catch (Exception e) {
			
		}
		// With push enabled, a start while the app is not in front arms the LifeTime self-stop.
		if(isGCMEnabled()){
			if(!isRunning(getApplicationContext())){
				setStopSelf(true);
				postScheduledServiceStop();
			}
		}
		
		if(!gcmHeartbeatSet){
			draredexUtil.scheduleCoreAlarm(298000);
		}
		
		// The contact-change observer is registered only when a PBX user name is stored.
		if(!puser.equalsIgnoreCase("")){
			startContactSyncService();
		}
		
		// When incoming calls are turned off, the service checks after 60 seconds whether it can
		// stop.
		if(!isIncomingCallEnabled()){
			stopServiceIfInBAckground(60000);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Turns a pushed friend record into one friend row, stores the friend's presence under a pref
	 * keyed by user id, asks the list UI to refresh and posts a notification.
	 */
	private void doProcessFriendsData(String data) {
		
		String mobile = draredexUtil.getJsonString(data, getString(R.string.rCell_number));
		String userId = draredexUtil.getJsonString(data, getString(R.string.rUserid));
		String pres = draredexUtil.getJsonString(data, getString(R.string.rPresence));
		String app = draredexUtil.getJsonString(data, getString(R.string.rApproved));
		String nick = draredexUtil.getJsonString(data, getString(R.string.rNick));
		String name = draredexUtil.getJsonString(data, getString(R.string.CName));
		
		
		HashMap map = new HashMap();
		map.put("uid", draredexUtil.getExtension());
		map.put("fid", userId);
		map.put("name", name);
		map.put("cell", mobile);
		map.put("nick", nick);
		map.put("approve", app);
		map.put("fav", "");
		map.put("config","");
		 ArrayList list= new ArrayList();
		 list.add(map);
		// Presence is stored as "0" or "1": any value other than "0", including an empty one,
		// becomes "1".
		if(!pres.equalsIgnoreCase("0")){
			pres = "1";
		}
		
		PbxHelper.prefsEditor.putString(userId, pres);
		PbxHelper.prefsEditor.commit();
		draredexUtil.logTagged("EXTENSION DATA SAVING "+userId+" : "+pres, "EXTSTATUS");
		
		 draredexUtil.logTagged("friends adding "+map.toString(), "friends");
		 draredexUtil.insertFriends(list);
		 Intent intent = new Intent(getString(R.string.updatepbxlist));
		 sendBroadcast(intent);
		String title = "New friend added";
		String message = nick+" has just  joined "+getString(R.string.pbx_name)+".";
		// The post-increment gives each friend notification its own id, so earlier ones are not
		// replaced.
		draredexUtil.showStyledNotification(title, message, message, draredexUtil.getLaunchIntent(), false,
				PbxHelper.notificationId++, "");
		
	}

	/**
	 * The flag is kept so that, if offline now, updateConnectionState downloads the list once the
	 * engine and network are ready.
	 */
	public void doProcessSyncData(String data) {
		doSyncFriendsData = true;
		if(isConnected){
			getExtensionList("");
		}
		
	}

	public void startContactSyncService(){
		
		draredexUtil.logTagged("Contact SYNC SERVICE START REQUEST", "CONTACTS");
		// The guard keeps the observer from being registered twice. onDestroy unregisters it.
		if(!isContactReceiverAdded){
			contentObserver = new GSLContentObserver(this);
			draredexUtil.logTagged("Contact CHANGED RECEIVER ADDED", "CONTACTS");
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, false,contentObserver);
			isContactReceiverAdded = true;
		}
	}

	private void receivedIncomingCallBack(String msg) {
		// Every pushed incoming call is treated as a PBX call, so when isValidPBX is false the
		// call is dropped with no ringing or UI.
		isPbxCall = true;
		if(isPbxCall){
			if(!isValidPBX()){
				return;
			}
			
		}
		 callId = draredexUtil.getJsonString(msg, "ID");
		 // The call id is stored before ringing and broadcasting so that later callBack codes for
		 // this cid match lastCid.
		 lastCid = callId;		    			
		draredexUtil.logTagged("function incoming  = "+msg,"INCOMING");
		 in_call = 1;
		 speakerOn=false;
		 startNatPing(isPbxCall?1:0);
		 startIncomingRinger(msg);
		 sendIncomingBroadcast(msg,callId, isPbxCall);
	}


	public boolean isGCMEnabled() {
		// Push handling is switched on by the string resource being "1".
		return getString(R.string.GCMENABLED).equalsIgnoreCase("1");
	}
	
	/**
	 * Called from the native engine. response holds a reply whose first three characters are a
	 * numeric prefix that trimCode removes along with the code digits. cidBytes holds the call id that
	 * the call-state codes compare with lastCid.
	 */
	void callBack(byte[] response, int code, int length, byte[] cidBytes,int isPBX) {

		draredexUtil.logMessage("callback called");
		String responseText = getStringValue(response);
		String cid = getStringValue(cidBytes);
		String returnStr = "";
		// M only carries a status text for the final log line; it is filled in along the way but
		// never sent to a handler.
		Message M = Message.obtain();
		
		
		String msg = trimCode(code, responseText);
		draredexUtil.logMessage("Callback = " + msg + ": " + code+"appidentity "+ getResources().getInteger(R.integer.AppIdentity));
		draredexUtil.logTagged("Callback = "+ msg + ": " + code,"CALLBACK");
		 
		// Balance reply. Only the standard account stores it. "BAL" is replaced by a label, for
		// example "BAL 5.00" becomes "Balance : 5.00".
		if (code == 202) {
			returnStr = msg;
			M.obj = returnStr;
			if(isPBX==0){
				balance = returnStr;
				draredexUtil.logTagged("Callback Balance = "+balance, "critical");
				draredexUtil.logTagged("Setting balance "+balance+",202 code ispbx"+isPBX, "BALANCE");
				balance =  balance.replace("BAL", "Balance : ");
				sendBalanceBroadcast();
				doCheckBalance = false;
			}
		} else if (code == 201) {
			GOT_REGISTER = true;
			draredexUtil.logTagged("response received 201 : "+isPBX+" at "+Calendar.getInstance().getTime(), "REGDEBUG");
			M.obj =  getString(R.string.ready_for_call);
			
			// The 201 body is pipe-separated: status, brand url, update host, an optional balance,
			// and later the TTL as the second-to-last field. parts[1] and parts[2] are read
			// without a check, so the reply must have at least three fields.
			String parts[] = msg.split("\\|");
			if(isPBX == 1){
				pregStat = parts[0];
			}else{
				regStat = parts[0];
			}
			String burl = parts[1];
			String rurl = parts[2];
			String balance = null;
			try{
				balance = parts[3];
			}catch(Exception e){
				
			}
			// A non-empty update host is turned into an http URL, and sendUpdateBroadcast only
			// passes it on if the file name matches the brand.
			if(rurl !=null && rurl.length()>0){
				sendUpdateBroadcast("http://"+rurl);
			}
			if(isPBX==0){
				if(burl !=null){
					PbxHelper.prefsEditor.putString("BURL", burl);
					PbxHelper.prefsEditor.commit();
				}
				if(balance!=null && !balance.equalsIgnoreCase("")){
					draredexUtil.logTagged("Setting balance "+balance+", isPBXRES "+isPBX, "BALANCE");
					draredexUtil.logTagged("Setting balance "+balance+", isPBXRES "+isPBX, "BALANCE");
					this.balance = balance;
					sendBalanceBroadcast();
				}
			}
			
			draredexUtil.logTagged("Callback registration success ","CALLBACK");
			if (isPBX == 1) {
				isPRegistered = true;
			} else {
				isRegistered = true;
			}
			
			sendRegisterBroadcast();
			
			// Example: "OK|b|r|5|120|x" splits into six fields. The balance is "5" and parts[4]
			// gives the TTL 120, which is stored as 110 seconds.
			String ttlTime = "0";
			try {
				ttlTime=  parts[parts.length-2];       									
				draredexUtil.logMessage("ttlTime initial string = "+ttlTime);
				
				// A non-numeric TTL throws here and the previous TTL value stays.
				int nowttl = Integer.parseInt(ttlTime);
				// The "ttl" and "ttlpbx" alarm branches of updateReceiver compare against
				// prevTtlTime and prevPBXTtlTime.
				if(isPBX==1){
					prevPBXTtlTime = System.currentTimeMillis();
					regPBXTTLTime = nowttl;
					// The timer fires 10 seconds before the server TTL runs out. A TTL of 10 or
					// less is used unchanged.
					if(regPBXTTLTime>10){
						regPBXTTLTime = regPBXTTLTime -10;
					}
				}else{
					prevTtlTime = System.currentTimeMillis();
					regTTLTime = nowttl;
					if(regTTLTime>10){
						regTTLTime = regTTLTime -10;
					}
				}
				draredexUtil.logMessage("ttlTime = "+nowttl);
			} catch (NumberFormatException e) {
				draredexUtil.logMessage(e.getMessage());
				e.printStackTrace();
			}
			
			try {
				// The pending register timer for this account is cancelled. Only the standard
				// account gets a new one below, so after a PBX 201 no PBX timer remains.
				if (isPBX == 1) {
					if (lastPBXRegTask != null) {
						lastPBXRegTask.cancel();
					}
					if(lastPBXTimer !=null){
						lastPBXTimer.cancel();
					}
				} else {
					if (lastRegTask != null) {
						lastRegTask.cancel();
					}
					if(lastTimer!=null){
						lastTimer.cancel();
					}
				}
				
			} catch (Exception e) {

				e.printStackTrace();
			}
			
			if(isPBX !=1){
				draredexUtil.logTagged("Sending timed out broadcast callback","TIMEDOUTCHECK");
				
				if(isPBX==0){
					postScheduledRegister(regTTLTime);
				}
			}
			
		}else if(code == 212){
			draredexUtil.logMessage("received code 212");
			returnStr = msg;
			M.obj = returnStr;
			String msg2show = returnStr.trim();
			
			if(checkResponseData(msg2show)){
				
				boolean isSingle = false;
				if(msg2show.endsWith("~")){
					// A split message is routed by the four-digit sequence before its "~", and the
					// parts joined under "buffer" replace the raw text.
					String tmpseq = getSeqNumber(msg2show);
			
					HashMap tmpmap = getRequestedParameters(tmpseq);
					if(tmpmap.containsKey("buffer")){
						msg2show = (String) tmpmap.get("buffer");
					}
					isSingle = true;
				}
				if(!isSingle){
					msg2show = draredexUtil.base64Decode(msg2show.trim());
				}
				draredexUtil.logMessage("Callback msg 212  = "+msg2show);
				sendCallBackAlertBroadcast(msg2show);
			}
			
		}else if(code==211){
			
		}else if(code==700){
			returnStr = msg;
			M.obj = returnStr;
			draredexUtil.logTagged("Callback update  = "+returnStr, "critical");
			
			sendUpdateBroadcast(msg);
		}else if(code==100){			
			if(cid.equals(lastCid)){
				M.obj = "Trying";
				GOT_INVITE = true;
				sendCallBroadcast(cid,msg,code);
			}
		}
		else if(code==183){			
			if(cid.equals(lastCid)){
				GOT_INVITE = true;
				M.obj = "Session In Progress";
				sendCallBroadcast(cid,msg,code);
			}
		}
		else if(code==180){			
			if(cid.equals(lastCid)){
				GOT_INVITE = true;
				M.obj = "Ringing";
				sendCallBroadcast(cid,msg,code);
			}
		}
		else if(code==200){
			
			if(cid.equals(lastCid)){
				M.obj = "Connected";
				sendCallBroadcast(cid,M.obj.toString(),code);
				isLastCallConnected = true;
				
				// For PBX calls, once connected, the caller's details go to AsyncExtensionCheck.
				if(isPBX ==1){
					CallItem item = getCallItem(cid);
					draredexUtil.logTagged("CHECKING FOR FRIEND LIST ", "friends");
					// getCallItem gives null when the call is no longer in the list.
					if(item!=null){
						new AsyncExtensionCheck(this,item.CLI,item.name,item.number,item.isIncoming).execute();
					}
					
				}
				
			}
		}
		else if (code == 400 || code == 500 || code == 600) {
			if(cid.equals(lastCid)){
				returnStr = msg;
				M.obj = returnStr;
				GOT_INVITE = true;
				in_call = 0;
				setBluetoothOn(false);
				sendCallBroadcast(cid,msg,code);
			}
			
		}
		else if(code==401){
			draredexUtil.logTagged("response received 401 : "+isPBX+" at "+Calendar.getInstance().getTime(), "REGDEBUG");
			GOT_REGISTER = true;
			M.obj = "Not ready.";
			in_call = 0;
			String parts[] = msg.split("\\|");
			
			if(isPBX == 1){
				pregStat = parts[0];
			}else{
				regStat = parts[0];
			}
			String burl = parts[1];
			String rurl = parts[2];
			if(rurl !=null && rurl.length()>0){
				sendUpdateBroadcast("http://"+rurl);
			}
			if(isPBX==0){
				if(burl !=null){
					PbxHelper.prefsEditor.putString("BURL", burl);
					PbxHelper.prefsEditor.commit();
				}
			}
			if(isPBX==1){
				isPRegistered = false;
			}else{
				isRegistered = false;
			}
			draredexUtil.logTagged("Callback registration failure 401 ",
					"REGDEBUG");
			sendRegisterBroadcast();
			
			// Builds with a non-zero AppIdentity log out fully on a 401, which clears credentials
			// and stops the service.
			if(getResources().getInteger(R.integer.AppIdentity)!=0){
				sendLogOutBroadCast();
			}
			
		}else if(code == 900){
			if(cid.equals(lastCid)){
				M.obj = "Call Ended";
				in_call = 0;
				setBluetoothOn(false);
				stopRinger();
				draredexUtil.logTagged("SENT CALL ENDED "+cid, "CALL");
					
				CallItem item = getCallItem(cid);
				try {
					if(item!=null && System.currentTimeMillis()-item.initiateTime <=2000){
						draredexUtil.logMessage("delaying");
						postScheduleCallBack(cid,M.obj.toString(),code,800);
					}else{
						sendCallBroadcast(cid,M.obj.toString(),code);
					}
				} catch (Exception e) {
					sendCallBroadcast(cid,M.obj.toString(),code);
				}
				
			}
		}
		else if(code == 901){
			if(cid.equals(lastCid)){
				returnStr = msg;
				M.obj = returnStr;
				in_call = 0;
				stopRinger();
				setBluetoothOn(false);
				sendCallBroadcast(cid,"Call Ended",code);
			}
		}
		else if(code == 902){
			draredexUtil.logTagged("response received 902 : "+isPBX+" at "+Calendar.getInstance().getTime(), "REGDEBUG");
			returnStr = msg;
			M.obj = returnStr;
			in_call = 0;
			stopRinger();
			if(isPBX==0){
				isRegistered= false;
				setBluetoothOn(false);
				regStat = returnStr;
				draredexUtil.logTagged("SEnding from calBACK","TIMEDOUTCHECK");
				postScheduledRegister(20);
			}
			
			sendRegisterBroadcast();
			
		}
		else if(code == 903){
			
			if(isPBX==0){
				isRegistered= false;
				setBluetoothOn(false);
				regStat = msg;
				draredexUtil.logTagged("Sending from callBACK","TIMEDOUTCHECK");
				postScheduledRegister(60);
			}
			sendRegisterBroadcast();
		}
		else if(code==1002){
			returnStr = msg;
			M.obj = returnStr;
			draredexUtil.logTagged("call id = "+returnStr,"critical");
		}
		else {
			M.obj = "Unknown.";

		}
		
		draredexUtil.logTagged(M.toString(), "critical");
	}
	
	
	/**
	 * Helper for prefs, JSON parsing, logging and notifications. onStartCommand assigns it, and
	 * every other method assumes it is already set.
	 */
	PbxHelper draredexUtil;

	public SQLiteDatabase db;
	public SQLiteDatabase openDatabase(){
		// The shared handle is reopened when closed, so callers always get an open database.
		// onDestroy closes it.
		if(db==null || !db.isOpen()){
			db = openOrCreateDatabase("gtalkpbx", MODE_PRIVATE, null);
		}
		return db;
	}
	
	public void closeDatabase(){
		if(db !=null && db.isOpen()){
			db.close();
		}
	}
	
	private TimerTask ringTimerTask;
	private Timer ringerTimer;

	/**
	 * time is in seconds. Cancelling first keeps only the latest timeout, and the ringer is
	 * stopped only if it is still ringing when the timer fires.
	 */
	public void postScheduleRingerStop(int time) {
		try {
			if (ringTimerTask != null) {
				ringTimerTask.cancel();
			}
			if (ringerTimer != null) {
				ringerTimer.cancel();
			}
		} catch (Exception e) {

		}
		
		ringerTimer = new Timer();
		ringTimerTask = new TimerTask() {
			public void run() {
				draredexUtil.logTagged("RINGER TIMER TASK WAITING ", "RINGER");
				if(ringer !=null){
					if(ringer.isRinging()){
						draredexUtil.logTagged("RINGER TIMER TASK ", "RINGER");
						stopRinger();
					}				
				}
			}
		};

		ringerTimer.schedule(ringTimerTask, time * 1000);
	}
	
	
	Timer tmpHangUpTimer;
	TimerTask tmpHangUpTask;
	/**
	 * Hang-up runs 200 ms later on a timer thread, and only if sendHangUp is still set. If
	 * creating or scheduling the tracked timer throws, an untracked timer is used instead.
	 */
	public void postScheduleByeCheck() {
		try {
			if (tmpHangUpTask != null) {
				tmpHangUpTask.cancel();
			}
			if (tmpHangUpTimer != null) {
				tmpHangUpTimer.cancel();
			}
		} catch (Exception e) {

		}
		try{
			tmpHangUpTask = new TimerTask() {
				@Override
				public void run() {
					draredexUtil.logMessage("post hang up check");
					if(sendHangUp)
						doSendHangUpMessage();
				}
		
			};
			tmpHangUpTimer = new Timer();
			tmpHangUpTimer.schedule(tmpHangUpTask, 200);
		}catch(Exception e){
			try{
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						draredexUtil.logMessage("post hang up check");
						if(sendHangUp)
							doSendHangUpMessage();
					}
			
				};
	            new Timer().schedule(task, 200);
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		
		
	}
	
	public void postScheduleRegMessageSend(final int isPBX) {
		// Default delay of 50 ms.
		postScheduleRegMessageSend(isPBX,50);
	}
	
	public void postScheduleRegMessageSend(final int isPBX,int delay) {
		
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				
				// PBX side: with the companion app above version 9, an activated PBX is
				// unregistered and its page is hidden. Otherwise it re-registers only when the PBX
				// pin and password are both set.
				if(isPBX ==1){
					int versionCode = getFullPbxVersionCode();
					if(versionCode >9){
						if(isPbxActivated){
							sendUnRegistrationRequest(PBX);
							PbxHelper.prefsEditor.putString("PBX_PAGE", "N");
							PbxHelper.prefsEditor.commit();
						}
					}else{
						if(isPbxActivated &&  !ppin.equalsIgnoreCase("") && !ppass.equalsIgnoreCase("")){
							sendRegistrationRequest();
						}
					}
				}else{
					sendRegistrationRequest();
				}
			}
	
		};
	    new Timer().schedule(task, delay);
	}
	
	/**
	 * Sends the call broadcast later on a timer thread, so on codes 900 and 901 the item is also
	 * removed only then.
	 */
	public void postScheduleCallBack(final String cid,final String message,final int code,int delay) {
		
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				sendCallBroadcast(cid, message, code);
			}
	
		};
	    new Timer().schedule(task, delay);
	}

	/**
	 * Ends the oldest call in the list. The item is removed before the bye, and the bye uses that
	 * item's account. With an empty list only the flags and ringer are reset, no bye goes out and
	 * sendHangUp stays set.
	 */
	public void doSendHangUpMessage() {
		CallItem item = getCallItem("");
		in_call = 0;
		stopRinger();
		if(item!=null){
			removeFromCallList(item.callId);
			draredexUtil.logTagged("Async hangup enter", "HANGUP");
			setBluetoothOn(false);
			cancelAudioFocus();
			draredexUtil.logTagged("TMP HANGUP CALL ID SENT = "+item.callId, "OUTGOING");
			draredexUtil.logTagged("TMP HANGUP CALL ID LAST = "+lastCid, "OUTGOING");
			sendBye(item.isPbxCall?puser:user, item.callId, item.isPbxCall?1:0);
			sendHangUp = false;
			draredexUtil.logTagged("Async hangup close", "HANGUP");
		}
	}
	
	private TimerTask uploadContactTask;
	private Timer uploadContactTimer;
	/**
	 * A 3-second debounce: each contact change restarts it. The task either rebuilds the local
	 * contact table or syncs from row 0 in pages of 50.
	 */
	public void postScheduledUploadContact () {
		draredexUtil.logMessage("post service extension check");
		if (uploadContactTask != null) {
			uploadContactTask.cancel();
		}
		if (uploadContactTimer != null) {
			uploadContactTimer.cancel();
		}
		
		uploadContactTimer = new Timer();
		uploadContactTask = new TimerTask() {
			@Override
			public void run() {
				if(createLocalCOntact) createLocalCOntact(); else syncContactList(0, 50);
			}
	
		};
		uploadContactTimer.schedule(uploadContactTask, 3000);
	}

	/**
	 * Same 3-second restartable delay before downloading the first extension page.
	 */
	public void postScheduledExtensionRefresh() {
		draredexUtil.logMessage("post service extension check");
		if (extensionRefreshTask != null) {
			extensionRefreshTask.cancel();
		}
		if (extensionRefreshTimer != null) {
			extensionRefreshTimer.cancel();
		}
		
		extensionRefreshTimer = new Timer();
		extensionRefreshTask = new TimerTask() {
			@Override
			public void run() {
				getExtensionList("");
			}
		};
		extensionRefreshTimer.schedule(extensionRefreshTask, 3000);
	}

	public void postScheduledServiceStop() {
		draredexUtil.logMessage("post service destroy check");
		if (taskScheduledStop != null) {
			taskScheduledStop.cancel();
		}
		if (timerScheduledStop != null) {
			timerScheduledStop.cancel();
		}
		// The stop timer is armed only with push enabled. It fires after LifeTime seconds and
		// stops the service only if stopSelf is still set and the app is not in front.
		if(isGCMEnabled()){
			timerScheduledStop = new Timer();
			taskScheduledStop = new TimerTask() {
				@Override
				public void run() {
					if(stopSelf && !isRunning(getApplicationContext())){
						DraredexVoip.this.stopSelf();
					}
				}
			};
			timerScheduledStop.schedule(taskScheduledStop, getResources().getInteger(R.integer.LifeTime) * 1000);
		}
	}

	/**
	 * One-shot timer that re-arms the helper's core alarm after delay milliseconds.
	 */
	public void postScheduleGCMPing(long delay) {
		draredexUtil.logTagged("start SETTING OS ALARM POST SCHEDULE", "ALARM");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				draredexUtil.scheduleCoreAlarm(298000);
			}
		};
		new Timer().schedule(task, delay);
	}

	public void checkAndStop() {
		// Only a service without a valid PBX is checked for a background stop, 10 seconds from
		// now.
		if(!isValidPBX()){
			draredexUtil.logMessage("Scheduling service to stop in background");
			stopServiceIfInBAckground(10000);
		}
	}

	public int getInCallStream() {
		int streamType;
		
		String brand = Build.BRAND;
	    String device = Build.DEVICE;
	    
	    // One specific brand and device pair plays call audio on the music stream; every other
	    // device uses the voice-call stream.
	    if (brand.equalsIgnoreCase("archos") && device.equalsIgnoreCase("g7a")) {
			draredexUtil.logMessage("stream music");
			streamType = AudioManager.STREAM_MUSIC;
		} else {
			draredexUtil.logMessage("stream voice");
			streamType = AudioManager.STREAM_VOICE_CALL;
		}
	    
		return streamType;
	}

	
	public void doSendNatPing(int isPBX){
		
		draredexUtil.logTagged("sending nat ping", "NATPING");
		// The try counter is reset each time a ping is actually sent.
		natPingTry = 0;
		DraredexVoip.sendNatPing(isPBX);
	}

	/*phone information & network information fetch methods*/
	
	public void updateConnectionState(boolean isNetworkUpdate) {
		// Runs on each start and each connectivity broadcast. It reads the network state,
		// registers or redoes a pending brand change, downloads pending extensions, creates the
		// engine on the first connection, then broadcasts the registration state.
		draredexUtil.logTagged("*******************Update Connection info**************", "critical");
		
		getNetworkStatus();
		draredexUtil.logTagged("network connection info fetched", "NETWORK");
		
		// Registers when online with an engine and either unregistered or after a network change.
		// While a brand change is pending, the brand request is resent instead.
		if((!isRegistered & isConnected & engineCreated) || (isConnected & isNetworkUpdate &  engineCreated )){
			draredexUtil.logTagged("sending registration request", "NETWORK");
			if(!doSendBrandMessage){
				sendRegistrationRequest();
			}else{
				settingChanged(true);
			}
		}
		if(isConnected && doSyncFriendsData && engineCreated && isValidPBX()){
			getExtensionList("");
		}
		
		draredexUtil.logTagged("1st check complete", "NETWORK");
		// The engine is created after the registration check, so on the first connection
		// registration comes from initiateEngine itself.
		if(isConnected && !engineCreated){
			draredexUtil.logTagged("creatinng engine", "NETWORK");
			initiateEngine();
		}
		draredexUtil.logTagged("2nd check up complete", "NETWORK");
		sendRegisterBroadcast();
		draredexUtil.logTagged("registration broadcast done", "NETWORK");
	}
	
	
	public void getNetworkStatus() {
		 ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
		    .getSystemService(CONNECTIVITY_SERVICE);

		 NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		 
		 if (activeNetwork == null) {
		        isConnected = false;
		 } else {
		        // When the network is disconnecting, a valid PBX sends an offline presence ping.
		        if(activeNetwork.getState()==NetworkInfo.State.DISCONNECTING){
		       	 if(isValidPBX()){
		       	 		sendGCMPING(true,getString(R.string.PRESENSEOFF));
		       	 		
		       	 	}
		        }
		    	isConnected = activeNetwork.isConnected();
		 }
		 
		 if(!isConnected){
				localIp = "";
		 }else{
			// After a network change during a call, the engine is told the current call id so it
			// can keep the call going.
			if(in_call == 1){
				draredexUtil.logMessage("sync call id sent from gui");
				CallItem item = getCallItem("");
				if(item !=null){
					DraredexVoip.SyncCallId(isPbxCall?puser:user,item.callId,isPbxCall?1:0);
				}
			}
		 }
	}

	public void getExtensionList(String lastNumber){
		// Sent on the PBX channel. lastNumber is the paging index from the previous reply; "" asks
		// for the first page.
		sendDataToServer(draredexUtil.buildExtensionRequest(lastNumber, true),1);
		draredexUtil.logTagged("sent extension data "+lastNumber, "SQL");
	}
	
	
	
	public void getNumberList(String lastNumber){
		draredexUtil.logTagged("Requesting contact data "+lastNumber, "CONTACT");
		// Paged like getExtensionList; each reply is handled in the MGETNUMBER branch of
		// sendCallBackAlertBroadcast.
		sendDataToServer(draredexUtil.buildLookupRequest(lastNumber, false, true),1);
		
	}

	private void sendCallBackAlertBroadcast(String message) {
		// Handles three kinds of message. Replies with a result code are broadcast and then
		// handled by the method of the request found through their sequence. Messages with a
		// message id are only logged. Anything else is a server push that is broadcast and checked
		// for notify events.
		String resCode = draredexUtil.getJsonString(message, getString(R.string.MResCode));
		draredexUtil.logMessage("sending call back method reached "+resCode);
		if(draredexUtil.hasJsonKey(message, getString(R.string.MResCode))){
			draredexUtil.logMessage("got gui message from server : "+message);
			Intent intent = new Intent(getString(R.string.ACTION_GSLMESSAGE));
			intent.putExtra(getString(R.string.GSLMESSAGE), message);
			sendBroadcast(intent);
			draredexUtil.logMessage("broadcast sent");
			draredexUtil.logMessage("checking for background processing");
			// The original request map is looked up by the reply's sequence, and its METHOD
			// decides which branch below runs.
			HashMap params = getRequestedParameters(draredexUtil.getJsonString(message, getString(R.string.MSEQ)));
			String method = (String) params.get(getString(R.string.METHOD));
			if(method != null){
				if(method.equalsIgnoreCase(getString(R.string.MSetting))){
					// Settings replies are applied only in builds with AppIdentity 1, and the
					// pending-change flag is cleared before applying.
					if(getResources().getInteger(R.integer.AppIdentity)==1){
						PbxHelper.prefsEditor.putBoolean(getString(R.string.MSettingChanged), false);
						PbxHelper.prefsEditor.commit();
						draredexUtil.applySettings(message);
					}
				}else if(method.equalsIgnoreCase(getString(R.string.MPing))){
					if(draredexUtil.getJsonString(message, getString(R.string.MResCode)).equalsIgnoreCase(getString(R.string.Res_Ok))){
						PbxHelper.prefsEditor.putLong(getString(R.string.LASTGCMPINGTIME), System.currentTimeMillis());
						PbxHelper.prefsEditor.commit();
						draredexUtil.logTagged("GOT PING RESPONSE", "GCM");
					}
				}else if(method.equalsIgnoreCase(getString(R.string.MUpdate))){
					// The push id is saved as the last one stored on the server, together with a
					// success flag, only when the request carried it and the reply is Ok.
					if(params.containsKey(getString(R.string.fPushId))
							&& draredexUtil.getJsonString(message, getString(R.string.MResCode)).equalsIgnoreCase(getString(R.string.Res_Ok))){
						PbxHelper.prefsEditor.putString("last"+getString(R.string.GCMSTOREDSERVER),
								(String) params.get(getString(R.string.fPushId)));
						PbxHelper.prefsEditor.putBoolean(getString(R.string.GCMSTOREDSERVER), true);
						PbxHelper.prefsEditor.commit();
						draredexUtil.logTagged("GCM STORED IN SERVER", "GCM");
					}
				}else if(method.equalsIgnoreCase(getString(R.string.MPAGE))){
					String pageResCode = draredexUtil.getJsonString(message, getString(R.string.MResCode));
					if(params.containsKey(getString(R.string.EVENT)) && params.containsKey(getString(R.string.fSilent))){
						String event = (String) params.get(getString(R.string.EVENT));
						// A page reply adds the friend on Ok or NotFound when a user id is
						// present. The row is approved only when the original request had the
						// approve key.
						if(pageResCode.equalsIgnoreCase(getString(R.string.Res_Ok))
								|| pageResCode.equalsIgnoreCase(getString(R.string.Res_NotFound))){
							String mobile = draredexUtil.getJsonString(message, getString(R.string.rCell_number));
							String userId = draredexUtil.getJsonString(message, getString(R.string.rUserid));
							String pres = draredexUtil.getJsonString(message, getString(R.string.rPresence));
							if(!userId.equalsIgnoreCase("")){
								String nick = params.containsKey(getString(R.string.fNick))
										? (String) params.get(getString(R.string.fNick)) : "";
								String name = draredexUtil.getJsonString(message, getString(R.string.CName));
								HashMap map = new HashMap();
								map.put("uid", draredexUtil.getExtension());
								map.put("fid", userId);
								map.put("name", name);
								map.put("cell", mobile);
								map.put("nick", nick);
								if(params.containsKey(getString(R.string.fApprove))){
									map.put("approve", "Y");
								}else{
									map.put("approve", "");
								}
								map.put("fav", "");
								map.put("config", "");
								ArrayList list = new ArrayList();
								list.add(map);
								if(!pres.equalsIgnoreCase("0")){
									pres = "1";
								}
								PbxHelper.prefsEditor.putString(userId, pres);
								PbxHelper.prefsEditor.commit();
								draredexUtil.logTagged("EXTENSION DATA SAVING "+userId+" : "+pres, "EXTSTATUS");
								draredexUtil.logTagged("friends adding "+map.toString(), "friends");
								draredexUtil.insertFriends(list);
								sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
							}
						}
					}
				}else if(method.equalsIgnoreCase(getString(R.string.MGETNUMBER))
						&& params.containsKey(getString(R.string.fSilent))){
					draredexUtil.logTagged("data "+message, "CONTACT");
					if(draredexUtil.getJsonString(message, getString(R.string.MResCode)).equalsIgnoreCase(getString(R.string.Res_Ok))){
						draredexUtil.logTagged("got server response : "+message, "CONTACT");
						String nextIndex = draredexUtil.getJsonString(message, getString(R.string.fNextIndex));
						ArrayList list = draredexUtil.parseJsonList(message, "data");
						ArrayList numberList = new ArrayList();
						for (int i = 0; i < list.size(); i++) {
							HashMap map = (HashMap) list.get(i);
							HashMap row = new HashMap();
							String number = draredexUtil.getMapValue(map, R.string.rNumber);
							row.put(getString(R.string.dbColName), "");
							row.put(getString(R.string.dbColCell), number);
							// Numbers from the server are inserted as already synced ("1"), so
							// syncContactList will not send them back.
							row.put(getString(R.string.dbColSynched), "1");
							numberList.add(row);
						}
						if(numberList.size()>0){
							draredexUtil.logTagged("insert contcact data from server request", "SQL");
							draredexUtil.insertContacts(numberList);
						}
						// While the server returns a next index, the next page is requested and
						// this call stops. After the last page, the local contact upload starts 3
						// seconds later.
						if(!nextIndex.equalsIgnoreCase("")){
							draredexUtil.logTagged("requesting next value "+nextIndex, "CONTACT");
							getNumberList(nextIndex);
							return;
						}
						postScheduledUploadContact();
						return;
					}
				}else if(method.equalsIgnoreCase(getString(R.string.MCONTACTSYNC))
						&& params.containsKey(getString(R.string.fSilent))){
					if(draredexUtil.getJsonString(message, getString(R.string.MResCode)).equalsIgnoreCase(getString(R.string.Res_Ok))){
						String start = (String) params.get(getString(R.string.fStart));
						String limit = (String) params.get(getString(R.string.flimit));
						int startValue = draredexUtil.parseIntSafe(start);
						int limitValue = draredexUtil.parseIntSafe(limit);
						draredexUtil.logTagged("got response "+message, "CONTACT");
						draredexUtil.logTagged("Updating contact list "+start+" : "+(startValue+limitValue+1), "CONTACT");
						// Marks the rows of the sent page as synced. For example, start 0 and
						// limit 50 pass "0" and "51".
						draredexUtil.updateContactsSynced(String.valueOf(startValue), String.valueOf(limitValue+startValue+1));
						String newFriends = draredexUtil.getJsonString(message, getString(R.string.fNewFriends));
						// A positive new-friend count triggers an extension-list refresh 3 seconds
						// later.
						if(draredexUtil.parseIntSafe(newFriends)>0){
							scheduleExtensionUpdate();
						}
					}
				}else if(method.equalsIgnoreCase(getString(R.string.MGETEXTENSION))
						&& params.containsKey(getString(R.string.fSilent))){
					if(!draredexUtil.getJsonString(message, getString(R.string.MResCode)).equalsIgnoreCase(getString(R.string.Res_Ok))){
						return;
					}
					draredexUtil.logTagged("GOT EXTENSION UPDATE GPLEXVOIP", "EXTSTATUS");
					draredexUtil.logTagged("got Update response res ok", "SQL");
					// The latest raw extension reply is kept in prefs. The loop then stores each
					// friend's presence and row.
					PbxHelper.prefsEditor.putString(getString(R.string.extlist), message);
					PbxHelper.prefsEditor.commit();
					String nextIndex = draredexUtil.getJsonString(message, getString(R.string.fNextIndex));
					ArrayList list = draredexUtil.parseJsonList(message, "data");
					ArrayList friendList = new ArrayList();
					for (int i = 0; i < list.size(); i++) {
						HashMap map = (HashMap) list.get(i);
						HashMap row = new HashMap();
						String name = draredexUtil.getMapValue(map, R.string.fcname);
						String mobile = draredexUtil.getMapValue(map, R.string.rCell_number);
						String userId = draredexUtil.getMapValue(map, R.string.rUserid);
						String nick = draredexUtil.getMapValue(map, R.string.rNick);
						String approved = draredexUtil.getMapValue(map, R.string.rApproved);
						String pres = draredexUtil.getMapValue(map, R.string.rPresence);
						row.put("uid", draredexUtil.getExtension());
						row.put("fid", userId);
						row.put("name", name);
						row.put("cell", mobile);
						row.put("nick", nick);
						row.put("approve", approved.equalsIgnoreCase("Y") ? "Y" : "");
						row.put("fav", "");
						row.put("config", "");
						if(!pres.equalsIgnoreCase("0")){
							pres = "1";
						}
						PbxHelper.prefsEditor.putString(userId, pres);
						draredexUtil.logTagged("EXTENSION DATA SAVING "+userId+" : "+pres, "EXTSTATUS");
						PbxHelper.prefsEditor.commit();
						friendList.add(row);
					}
					if(friendList.size()>0){
						draredexUtil.logTagged("insert friend request", "SQL");
						draredexUtil.insertFriends(friendList);
					}
					sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
					if(!nextIndex.equalsIgnoreCase("")){
						draredexUtil.logTagged("requesting next value "+nextIndex, "SQL");
						getExtensionList(nextIndex);
						return;
					}
					// The pending-sync flag is cleared only after the page with no next index.
					doSyncFriendsData = false;
					return;
				}
			}
		}else if(draredexUtil.hasJsonKey(message, getString(R.string.MMsgId))){
			draredexUtil.logMessage("push message received "+message);
		}else{
			draredexUtil.logMessage("push message received "+message);
			Intent intent = new Intent(getString(R.string.ACTION_GSLSERVERMESSAGE));
			intent.putExtra(getString(R.string.GSLSERVERMESSAGE), message);
			sendBroadcast(intent);
			checkForBackgroundProcessing(message);
		}
	}

	private void scheduleExtensionUpdate() {
		postScheduledExtensionRefresh();
	}

	private void checkForBackgroundProcessing(String message) {
		// Only notify pushes are acted on. The event decides between logout, a settings fetch, and
		// a speed-dial sync flag with its broadcast; the last two apply only when AppIdentity is
		// 1.
		if(draredexUtil.hasJsonKey(message,getString(R.string.METHOD))){
			if(draredexUtil.getJsonString(message,getString(R.string.METHOD)).equals(getString(R.string.METHOD_NOTIFY))){
				String msg = serverNotificationHandle(message);
				if(msg.equals(getString(R.string.METHOD_LOGOUT))){
					sendLogOutBroadCast();
				}else if(msg.equalsIgnoreCase(getString(R.string.METHOD_SYNC))){
					if(getResources().getInteger(R.integer.AppIdentity)==1){
						requestSettingData(0);
					}
				}else if(msg.equalsIgnoreCase(getString(R.string.METHOD_SPEEDSYNC))){
					if(getResources().getInteger(R.integer.AppIdentity)==1){
						PbxHelper.prefsEditor.putBoolean(getString(R.string.DOSPEEDSYNC), true);
						PbxHelper.prefsEditor.commit();
						sendBroadcast(new Intent(getString(R.string.ActionSpeedDialSync)));
					}					
				}
			}
		}
		
	}
    
	private void sendLogOutBroadCast() {
		// The UI is told first, then notifications and stored credentials are cleared and the
		// fields reloaded from the cleared prefs before the service stops.
		sendBroadcast(new Intent(getString(R.string.ACTION_LOGOUT)));
		draredexUtil.cancelAllNotifications();
		draredexUtil.clearCredentials();
		getSavedValue();
		stopSelf();
		
	}

	public String serverNotificationHandle(String message) {
		// Data holds "key:value" pairs separated by commas and becomes a JSON object; for example
		// "a:1,b:2" gives a=1 and b=2. Pairs without a colon are skipped, and anything after a
		// second colon is dropped. A missing event key returns "".
		String ret="";
		try {
			String datavalue = draredexUtil.getJsonString(message, "Data");
			String data[] = datavalue.split(",");
			JSONObject json = new JSONObject();
			for(String val:data){
				try {
					String tmp[] = val.split(":");
					json.put(tmp[0], tmp[1]);
				} catch (Exception e) {
				}
			}
			ret = json.get(getString(R.string.EVENT)).toString();
			if(ret.equalsIgnoreCase(getString(R.string.NotifyVm)) 
					|| ret.equalsIgnoreCase(getString(R.string.NotifyMC))||ret.equalsIgnoreCase(getString(R.string.NotifyAn))){
				draredexUtil.doNothing(json.toString());
			}
			
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	private boolean checkResponseDatas(String message) {
		boolean send2server = true;
		if(message.endsWith("~")){
			send2server = false;
			Intent intent = new Intent(getString(R.string.ACTION_GSLMESSAGE));
			intent.putExtra(getString(R.string.GSLMESSAGE), message);
			sendBroadcast(intent);
		}
		
		return send2server;
	}
	
	/*
	 * A message ending in "~" is one part of a split message: the data is followed by
	 * the part count, the part index and a four digit sequence number. Parts are kept in
	 * the request's parameters until all have arrived, then joined under "buffer".
	 */
	private boolean checkResponseData(String message) {
		boolean ret = true;
		
		if(message.endsWith("~")){
			draredexUtil.logMessage("got single message");
			// Example: "xxxx211234~" gives data "xxxx", part count 2, part index 1 and sequence
			// "1234". The count and index are one digit each, so at most 9 parts fit.
			String message1 = message.substring(0, message.length()-1);
			String seq = message1.substring(message1.length()-4);
			String total = message1.substring(message1.length()-6,message1.length()-5);
			String current = message1.substring(message1.length()-5,message1.length()-4);
			String data = message1.substring(0,message1.length()-6);
			draredexUtil.logMessage("Single : "+current+" :"+data);
			
			String temp = draredexUtil.base64Decode(data);
			HashMap map = getRequestedParameters(seq);
			// Each decoded part is stored in the request's own map under "buffer" plus its index,
			// so parts for different requests never mix.
			map.put("buffer"+current, temp);
			draredexUtil.logMessage("inserted buffer");
			String values = "";
			int total1 = Integer.parseInt(total);
			
			// Returns false at the first missing part. When the last one arrives, parts 1 to N are
			// joined in index order.
			for (int i = 1; i <= total1; i++) {
				try {
					if(map.containsKey("buffer"+i)){
						draredexUtil.logMessage(total+" : "+i);
						values+= ((String) map.get("buffer"+i)).toString();
					}else{
						ret = false;
						draredexUtil.logMessage("not received "+total+" : "+i);
						return ret;
					} 
				} catch (Exception e) {
					ret = false;
					return ret;
				}
				
			}
			
			map.put("buffer", values);
		}else{
			draredexUtil.logMessage("got full message");
		}
		
		 
		return ret;
	}

	public int sendDataToServer(HashMap map,int isPBX) {
		
		// Wraps before use, so 9999 itself is never sent.
		if(reqSeqval ==9999){
			reqSeqval = 1000;
		}
		int tmpval = reqSeqval;
		reqSeqval++;
		
		JSONObject json = new JSONObject();
		try {
			Iterator it = map.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        String key = (String)pairs.getKey();
		        String val = (String)pairs.getValue();
		        // Keys starting with "." stay in the stored map but are left out of the JSON sent
		        // to the server, so a request can carry values that only its reply handler reads.
		        if(!key.startsWith(".")){
		        	json.put(key, val);
		        }
		    }
		    json.put("SCeq", tmpval);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Once more than 50 requests are stored, the whole map is cleared before the new one is
		// added.
		checkAndRemovePostList();
		// The request is stored even when offline but only sent while connected, and the sequence
		// is returned either way.
		messageReqList.put(tmpval+"", map);
		draredexUtil.logMessage("gui message seq ="+tmpval);
		if(isConnected){
			doCheckAndSendGuiData(json, isPBX);
		}
		
		return tmpval;
	}

	public void doCheckAndSendGuiData(JSONObject message,int isPBX) {
		
		boolean send = false;
		// The PBX channel sends only when PTI has at least 7 characters and the companion app
		// version is 9 or lower. Flag 0 needs TI of at least 7 characters, and any other flag
		// always sends.
		if(isPBX==1){
			if(pti.length()>=7){
				send = true;
			}
			int versionCode = getFullPbxVersionCode();
			if(versionCode >9){
				send =false;
			}
		}else{
			if(isPBX!=0 || ti.length()>=7){
				send = true;
			}
		}
		if(send){
			// The JSON text goes to the engine base64-encoded, under the account user matching the
			// flag.
			DraredexVoip.sendGUIMessage(isPBX==1?puser:user, draredexUtil.base64Encode(message.toString()),isPBX);
		}
	}

	private void checkAndRemovePostList() {
		try {
			if(messageReqList.size()>50){
				for (int i = 0; i < 50; i++) {
					messageReqList.clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void registerReceiver() {
		
		// Runs once per service life; onDestroy clears receiverCreated after unregistering. One
		// receiver serves all the custom actions and connectivity changes.
		if (!receiverCreated) {

			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);

			registerReceiver(updateReceiver, filter);
			
			filter = new IntentFilter(
					getString(R.string.settingChanged));
			registerReceiver(updateReceiver, filter);
			filter = new IntentFilter(
					getString(R.string.updatedownloaded));
			registerReceiver(updateReceiver, filter);
			filter = new IntentFilter(
					getString(R.string.regbroadcast));
			registerReceiver(updateReceiver, filter);
			filter = new IntentFilter(
					getString(R.string.natbroadcast));
			registerReceiver(updateReceiver, filter);
			
			filter = new IntentFilter(
					getString(R.string.contactbroadcast));
			registerReceiver(updateReceiver, filter);
			
			
			filter = new IntentFilter(
					"tmptest");
			registerReceiver(updateReceiver, filter);
			
			
			IntentFilter mediaStateFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
			registerReceiver(mediaStateReceiver, mediaStateFilter);

			// The SCO "updated" action is registered only above API level 13, where it exists.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				mediaStateFilter = new IntentFilter(
						AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
				registerReceiver(mediaStateReceiver, mediaStateFilter);
			}

			mediaStateFilter = new IntentFilter(
					BluetoothDevice.ACTION_ACL_CONNECTED);
			registerReceiver(mediaStateReceiver, mediaStateFilter);
			mediaStateFilter = new IntentFilter(
					BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(mediaStateReceiver, mediaStateFilter);
			
			SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
			try {
				// Accelerometer updates at the fastest rate feed onSensorChanged.
				sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			receiverCreated=true;
		}
	}
	
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			draredexUtil.logMessage("custom intent = "+intent.getAction());
			// The action decides the main handling. The ttl extras are checked on their own
			// afterwards, so any received intent carrying them triggers the expiry check.
			if (intent.getAction().equals(getString(R.string.settingChanged))) {
				settingChanged(true);
			} else if (intent.getAction().equals(getString(R.string.regbroadcast))) {
				draredexUtil.logTagged("reg timer out received on guv","TIMEDOUTCHECK");
			} else if (intent.getAction().equals(getString(R.string.contactbroadcast))) {
				draredexUtil.logTagged("Contact change intent received","CONTACT");
				createLocalCOntact = true;
				postScheduledUploadContact();
			} else if (intent.getAction().equals(getString(R.string.natbroadcast))) {
				doSendNatPing(1);
			}else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				draredexUtil.logTagged("connectivity change intent found", "conn");
				updateConnectionState(true);
			}
			
			if(intent.hasExtra("ttl")){
				draredexUtil.logTagged("ttl broadcast custom intent found", "ttl");
				
				long now = System.currentTimeMillis();
				long timeSinceLast = now - prevTtlTime;
				
				int scheduleTtlTime = regTTLTime*1000; 
				long timeLeft = scheduleTtlTime - timeSinceLast;
				long timeLeftSec = timeLeft/1000;
				draredexUtil.logTagged("REGISTER TIME LEFT sec  "+timeLeftSec, "ttl");
				draredexUtil.logTagged("register last ttl "+timeSinceLast, "ttl");
				// Example: regTTLTime 110 with the last 201 reply 120 s ago gives 120000 > 110000,
				// so a registration is sent 1 second later.
				if(timeSinceLast>scheduleTtlTime){
					draredexUtil.logTagged("lasttime ttl is executed "+timeSinceLast, "ttl");
					regStat="Dialer offline";
					draredexUtil.logTagged("Sending from alarm","TIMEDOUTCHECK");
					postScheduledRegister(1);
				}
			}
			if(intent.hasExtra("ttlpbx")){
				draredexUtil.logTagged("pbxttl broadcast custom intent found", "ttl");
				
				
				long now = System.currentTimeMillis();
				long timeSinceLast = now - prevPBXTtlTime;
				
				int scheduleTtlTime = (regPBXTTLTime*1000); 
				long timeLeft = scheduleTtlTime - timeSinceLast;
				long timeLeftSec = timeLeft/1000;
				draredexUtil.logTagged("REGISTER PBX TIME LEFT sec  "+timeLeftSec, "ttl");
				draredexUtil.logTagged("register pbx last ttl "+timeSinceLast, "ttl");
				if(timeSinceLast>scheduleTtlTime){
					draredexUtil.logTagged("lasttime pbx ttl is executed "+timeSinceLast, "ttl");
					pregStat="Dialer offline";
					draredexUtil.logTagged("Sending from alarm","TIMEDOUTCHECK");
					// postScheduledRegister runs sendRegistrationRequest, which registers the
					// standard account, so a PBX expiry also re-registers that account.
					postScheduledRegister(1);
					
				}
			}
			
		}
	};
	public void getSavedValue(){
		pin = PbxHelper.prefs.getString(getString(R.string.auth_id), "");
		user = PbxHelper.prefs.getString(getString(R.string.user_name), "");
		pass = PbxHelper.prefs.getString(getString(R.string.password), "");
		puser = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
		// PBX pin and password are stored encrypted and decrypted on every load.
		ppin = draredexUtil.decryptText(PbxHelper.prefs.getString(getString(R.string.pauth_id), ""));
		ppass = draredexUtil.decryptText(PbxHelper.prefs.getString(getString(R.string.ppassword), ""));
		brandcode = PbxHelper.prefs.getString(getString(R.string.brand_code), "");
		
		draredexUtil.logTagged("ppin length  "+ppin.length(), "Migrate");
		draredexUtil.logTagged("ppass length  "+ppass.length(), "Migrate");
		draredexUtil.logTagged("ppuser is "+puser+"length  "+puser.length(), "Migrate");
		
		if(!puser.equalsIgnoreCase("")){
			isPbxActivated = true;
		}

		tri1 = PbxHelper.prefs.getString("TRI1", "0");
		tri2 = PbxHelper.prefs.getString("TRI2", "0");
		ti = PbxHelper.prefs.getString("TI", "0");
		tp = PbxHelper.prefs.getString("TP", "0");
		
		pti = PbxHelper.prefs.getString("PTI", "0");
		ptp = PbxHelper.prefs.getString("PTP", "0");
		brand_name = PbxHelper.prefs.getString("BNAME", "");
		brand_url = PbxHelper.prefs.getString("BURL", "");
		brand_ivr = PbxHelper.prefs.getString("BIVR", "");
		
		tresolver_ts = PbxHelper.prefs.getString("tresolver_ts", "");
		last_reg_stat = PbxHelper.prefs.getInt("LAST_REG_STAT", 0);
		tresolver_ip_indx = PbxHelper.prefs.getInt("TURBO_RES_IP_INDX", 0);
		master_ip_indx = PbxHelper.prefs.getInt("MASTER_IP_INDX", 0);
		
		// This overwrites the value set from puser above, so the PBXACTIVATED pref decides in the
		// end.
		isPbxActivated = PbxHelper.prefs.getBoolean(getString(R.string.PBXACTIVATED), false);
		
		
	}
	
	@Override
	public void onDestroy() {
		// The running flag is cleared before teardown so the prefs show the service as stopped.
		if(draredexUtil!=null){
			draredexUtil.logTagged("service stopped", "SERVICE");
			PbxHelper.prefsEditor.putBoolean("serviceRunning", false);
	    	PbxHelper.prefsEditor.commit();
		}
		
		try {
			// Unregisters the standard account, since 2 is handled like 0. One failure in this
			// block skips the remaining steps of the same try.
			sendUnRegistrationRequest(2);
			unregisterReceiver(updateReceiver);
			receiverCreated =false;
			unregisterReceiver(mediaStateReceiver);
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
			bluetoothAdapter = null;
			ReleaseCoreEngine();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		try {
			if(contentObserver!=null){
				getContentResolver().unregisterContentObserver(contentObserver);
			}
		} catch (Exception e) {
			
		}
		
		
		try {
			if(db !=null && db.isOpen()){
				closeDatabase();
			}
		} catch (Exception e) {
			
		}
		
		engineCreated = false;
		
		super.onDestroy();
		
		// The process is killed only after super.onDestroy has run.
		if(killProcess){
			 android.os.Process.killProcess(android.os.Process.myPid());
		}
		
	}
	
	private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
		/*
		 * Receives bluetooth and SCO audio state events.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// SCO connected re-broadcasts the current Bluetooth state. SCO disconnected and ACL
			// disconnected both clear it. A device connecting during a call moves audio to
			// Bluetooth.
			String action = intent.getAction();
			draredexUtil.logTagged("media state  ",
					"critical");
			draredexUtil.logTagged("got action "+action,"BLUETOOTH");
				if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
					draredexUtil.logTagged("got audio updated changed","BLUETOOTH");
					int value = intent.getIntExtra(
							AudioManager.EXTRA_SCO_AUDIO_STATE,
							AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
					switch (value) {
					case AudioManager.SCO_AUDIO_STATE_CONNECTED:
						draredexUtil.logTagged("AUDIO_STATE_CHANGED : CONNECTED","BLUETOOTH");
						sendBluetoothBroadCast(isBluetoothOn, isBluetoothOn);
						break;
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
						draredexUtil.logTagged("AUDIO_STATE_CHANGED : DISCONNECTED","BLUETOOTH");
						sendBluetoothBroadCast(false, false);
						isBluetoothOn = false;
						break;
					}
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					draredexUtil.logTagged("ACTION_ACL_CONNECTED","BLUETOOTH");
					sendBluetoothBroadCast(true, false);
					if(in_call==1){
						setBluetoothOn(true);
					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					draredexUtil.logTagged("ACTION_ACL_DISCONNECTED","BLUETOOTH");
					sendBluetoothBroadCast(false, false);
					isBluetoothOn = false;
				}
		}
	};

	public void cancelAudioFocus() {
		// Focus is abandoned on a new thread; the call exists from API level 8.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
					if (audioManager.abandonAudioFocus(onAudioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						Log.d("AudioFocus", "Audio Focus Abandoned");
					}
				}
				
			}
		}).start();
	}
	
	public AudioManager.OnAudioFocusChangeListener onAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; playback is not changed here.
            switch(focusChange)
            {
              case AudioManager.AUDIOFOCUS_GAIN:
            	  draredexUtil.logTagged("audio focus granted", "AUDIO");
            	  break;
              case AudioManager.AUDIOFOCUS_LOSS:
            	  draredexUtil.logTagged("audio focus lost", "AUDIO");
                  break;
              case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            	  draredexUtil.logTagged("audio focus lost transient", "AUDIO");
            	  break;
              case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            	  draredexUtil.logTagged("audio focus lost transient duck", "AUDIO");
                  break;
            }
		}
	};

	
	private void sendStoppedBroadcast() {
		sendBroadcast(new Intent(getString(R.string.servicestopped)));
		draredexUtil.logTagged("service stopped broadcast sent","SERVICE");
	}
	
	void UpdateRegStat(int reg_stat) {

		// The stored value is read back by getSavedValue and passed to InitCoreEngine as
		// last_reg_stat on the next start.
		draredexUtil.logMessage("UpdateRegStat ========> " + reg_stat);
		PbxHelper.prefsEditor.putInt("LAST_REG_STAT", reg_stat);
		PbxHelper.prefsEditor.commit();
		
	}
	
	void UpdateTsCb(byte[] ts) {

		// Saved as tresolver_ts, which is passed back to the engine at the next InitCoreEngine.
		String timestamp = getStringValue(ts );
		
		draredexUtil.logMessage("UpdateTsCb ========> " + timestamp);
		PbxHelper.prefsEditor.putString("tresolver_ts", timestamp);
		PbxHelper.prefsEditor.commit();
		
	}
	
	void BrandInfoCb(byte[] tri1, byte[] tri2, byte[] ti, byte[] tp,
			byte[] pti, byte[] ptp, byte[] brandname, byte[] bURL, byte[] brand_ivr, byte[] pagemode,int tresolver_ip_indx, int master_ip_indx) {

		// Clears the pending brand change and marks the brand reply as received. "updatereg" is
		// the time sendRegistrationRequest compares with refreshTurboIPTime, six minutes.
		doSendBrandMessage = false;
		GOT_BRANDINFO = true;
		PbxHelper.prefsEditor.putLong("updatereg", System.currentTimeMillis());
		PbxHelper.prefsEditor.commit();
		String tri1Text = getStringValue(tri1);
		String tri2Text = getStringValue(tri2);

		String tiText = getStringValue(ti);
		String tpText = getStringValue(tp);
		String ptiText = getStringValue(pti);
		String ptpText = getStringValue(ptp);
		String brandIvr = getStringValue(brand_ivr);
		String pageMode = getStringValue(pagemode);
		String brandName = getStringValue(brandname);
		String brandUrl = getStringValue(bURL);
		
		// Page mode is normalised, so any value other than "N", including empty, becomes "Y".
		if(!pageMode.equalsIgnoreCase("N")){
			pageMode="Y";
		}
		
		
		draredexUtil.logMessage("BrandInfoCb ========> " + tri1Text
				+ ": " + tri2Text + ": " + tiText + ": " + tpText + ": " + brandName + ": "+brandUrl+": "+brandIvr+": "+master_ip_indx+"<======= ");
		draredexUtil.logTagged("brandinfo cb standard called","BRANDINFOCB");
		PbxHelper.prefsEditor.putString("TRI1", tri1Text);
		PbxHelper.prefsEditor.putString("TRI2", tri2Text);

		PbxHelper.prefsEditor.putString("TI", tiText);
		PbxHelper.prefsEditor.putString("TP", tpText);
		PbxHelper.prefsEditor.putString("BNAME", brandName);
		PbxHelper.prefsEditor.putString("BIVR", brandIvr);

		PbxHelper.prefsEditor.putInt("TURBO_RES_IP_INDX", tresolver_ip_indx);
		PbxHelper.prefsEditor.putInt("MASTER_IP_INDX", master_ip_indx);
		
		int versionCode = getFullPbxVersionCode();
		boolean showPbxPage = false;
		// Only a companion PBX app version below 9, or no companion app, lets the server's page
		// mode through; otherwise "N" is stored.
		if(versionCode<9){
			showPbxPage = true;
		}else{
			showPbxPage=false;
		}
		PbxHelper.prefsEditor.putString("PBX_PAGE", showPbxPage?pageMode:"N");
		PbxHelper.prefsEditor.putString("PTI", ptiText);
		PbxHelper.prefsEditor.putString("PTP", ptpText);
		
		// Read before the commit below, so this still holds the previously stored page mode. A
		// change triggers the PBX add/remove broadcast.
		String legacyPBXStatus = PbxHelper.prefs.getString("PBX_PAGE", "Y");
		PbxHelper.prefsEditor.putLong("updatetime", System.currentTimeMillis());
		PbxHelper.prefsEditor.commit();
		draredexUtil.logTagged("str_pg"+pageMode,"BRANDINFOCB");
		
		// An invalid brand leaves the account unregistered; any other brand starts registration
		// with the new values.
		if(brandName.equalsIgnoreCase("INVALID BRAND")){
			getSavedValue();
			regStat = getResources().getString(R.string.not_registered);
			sendRegisterBroadcast();
		}else{
			draredexUtil.logTagged("sending registration request","REGDEBUG");
			sendRegistrationRequest();
		}
		draredexUtil.logTagged("BRAND "+brandName,"BRANDINFOCB");
		sendBrandBroadcast();
		if(!legacyPBXStatus.equalsIgnoreCase(pageMode)){
			sendPBXAddRemoveBroadCast();
		}
		
		// PBX initialisation is allowed when the page is on or the brand is invalid, provided both
		// PBX server values are real.
		if(pageMode.equalsIgnoreCase("Y") || brandName.equalsIgnoreCase("INVALID BRAND")){
			if(!ptiText.equalsIgnoreCase("") && !ptiText.equalsIgnoreCase("0")
					&& !ptpText.equalsIgnoreCase("") && !ptpText.equalsIgnoreCase("0")){
				initPbx =  true;
			}
		}else{
			draredexUtil.logTagged("not found "+brandName,"REGDEBUG");
		}

		
	}

	public String getStringValue(byte[] temp) {
		String tmp = "";
		try {
			// Engine byte arrays are decoded as UTF-8; if decoding fails the result is "".
			tmp = new String(temp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	
	public String getSeqNumber(String message){
		String seqnum = "0";
		try {
			// The four characters before the trailing marker. Input shorter than five characters
			// gives "0".
			String tmpseq = message.substring(0,message.length()-1);
			seqnum = tmpseq.substring(tmpseq.length()-4);
		} catch (Exception e) {
			
		}
		
		return seqnum;
	}

	private void sendUpdateBroadcast(String path) {
		String fileBrand = "";
		try {
			// The file name part before the first "_" must match. Non-premium builds accept only
			// "00000", premium builds only their brand code; for example ".../00000_app.apk"
			// passes in a non-premium build.
			fileBrand = URLUtil.guessFileName(path, null, MimeTypeMap.getFileExtensionFromUrl(path)).split("_")[0];
		} catch (Exception e) {
		}
		boolean send;
		if(getString(R.string.isPremium).equalsIgnoreCase("0")){
			send = fileBrand.equalsIgnoreCase("00000");
		}else{
			send = fileBrand.equalsIgnoreCase(getString(R.string.brand_code));
		}
		if(send){
			Intent intent = new Intent(getString(R.string.updateavailable));
			intent.putExtra("path", path);
			sendBroadcast(intent);
		}
	}

	/**
	 * The message must have at least three characters. A numeric first three is removed, and so
	 * are the code digits where they lead what is left. Example: code 201 and "201OK|x" give
	 * "OK|x".
	 */
	public String trimCode(int code, String message) {
		String prefix = message.substring(0, 3);
		String codeText = String.valueOf(code);
		try {
			Integer.parseInt(prefix);
			message = message.substring(prefix.length());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return message.startsWith(codeText) ? message.substring(codeText.length()) : message;
	}

	private void sendBrandBroadcast() {
		sendBroadcast(new Intent(getString(R.string.brandbroadcast)));
	}

	private void sendPBXAddRemoveBroadCast() {
		// An invalid PBX is unregistered before the UI is told to add or remove the PBX page.
		if(!isValidPBX()){
			sendUnRegistrationRequest(PBX);
		}
		sendBroadcast(new Intent(getString(R.string.pbxaddremovebroadcast)));
	}
	
	/**
	 * Ids for the reply checks handled in postScheduledResponseCheck.
	 */
	static final int RESPONSE_BRANDINFO = 1;
	static final int RESPONSE_INVITE = 2;
	static final int RESPONSE_ENGINE = 3;
	static final int RESPONSE_REGISTER = 4;
	
	public void postScheduledResponseCheck(final int responseId,int time,final String cid) {
		
		// time is in seconds, and no check is armed before the engine exists. Brand and register
		// requests are retried up to 3 times. The invite has no retries, so a missing reply ends
		// the call with code 900.
		if(engineCreated){
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					boolean status= false;
					switch (responseId) {
					case RESPONSE_BRANDINFO:
						status=GOT_BRANDINFO;
						if(!status){
							if(tryBrand<maxTryBrand){
								sendBrandChangeRequest();
								tryBrand++;
							}else{
								GOT_BRANDINFO = true;
								tryBrand=0;
							}
						}
						break;
					case RESPONSE_ENGINE:
					
						break;
					case RESPONSE_INVITE:
						status=GOT_INVITE;
						if(!status){
							if(tryInvite<maxTryInvite){
								sendInviteRequest("");
								tryInvite++;
							}else{
								sendCallBroadcast(cid,"Call Ended",900);
								GOT_INVITE = true;
								tryInvite=0;
							}
						}
						break;
					case RESPONSE_REGISTER:
						status=GOT_REGISTER;
						if(!status){
							if(tryRegister<maxTryRegister){
								sendRegistrationRequest();
								tryRegister++;
							}else{
								GOT_REGISTER = true;
								tryRegister=0;
							}
						}
						break;

					default:
						break;
					}
				}
			};
	        new Timer().schedule(task, time*1000);
		}
        
	}
	
	public boolean sendNativeRegMethod(int isPbx,String ip) {		
		// Always uses the standard credentials and flag 0; isPbx only appears in the log.
		// sendUnRegistrationRequest passes an empty ip.
		sendRegister(user, pin, pass, ip,
				imsi, countryCode, 0);
		PbxHelper.prefsEditor.putLong("lastRegTime", System.currentTimeMillis());
		PbxHelper.prefsEditor.commit();
		
		draredexUtil.logTagged("reg message sent","REGDEBUGG");
		draredexUtil.logTagged("sent reg message at "+Calendar.getInstance().getTime()+" isPBX = "+isPbx+" and localip "+ip, "REGDEBUG");
		return true;
	}
	
	private void postScheduledReRegister() {
		if(engineCreated){
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					sendRegistrationRequest();
				}
			};
	        new Timer().schedule(task, regReRegisterTime*1000);
		}
        
	}
	public void sendRegistrationRequest(){
		// Registers only with no active call, at least one credential, a brand code and a brand
		// other than "INVALID BRAND".
		getSavedValue();
		updateIpAndImsi();
		if(in_call ==0){
			if(user.equalsIgnoreCase("") && pin.equalsIgnoreCase("") && pass.equalsIgnoreCase("")){
				draredexUtil.logTagged("can not send reg message,pin pass empty","REGDEBUG");
				return;
			}
			String brand = PbxHelper.prefs.getString("BNAME", "");
			if(brandcode.length()>0){
				if(!brand.equalsIgnoreCase("INVALID BRAND")){
					
					long ltime = PbxHelper.prefs.getLong("updatereg", 0l);
					draredexUtil.logTagged("ltime  "+ltime,"REGDEBUG");
					draredexUtil.logTagged("DIFF "+(System.currentTimeMillis()-ltime),"REGDEBUG");
					
					// Brand info fetched within the last six minutes, or never, allows a direct
					// registration with a 4-second reply check. Older info refreshes the engine
					// instead; for example, info 7 minutes old gives 420000 ≥ 360000.
					if(ltime==0l || System.currentTimeMillis()-ltime < refreshTurboIPTime){
						draredexUtil.logTagged("Gui Making Registration Request ","REGDEBUG");						
						sendNativeRegMethod(0,localIp);
						GOT_REGISTER = false;
						postScheduledResponseCheck(RESPONSE_REGISTER,4,"");
					}else{
						GOT_REGISTER = true;
						refreshCoreEngine();
					}
				}
				
			}
		}
	}
	
	private void refreshCoreEngine() {
		draredexUtil.logTagged("refreshing core engine","REGDEBUG");
		DraredexVoip.RefreshTurboInfo();
	}

	public void sendUnRegistrationRequest(int isPbx){
		updateIpAndImsi();
		// Only flags 0 and 2 act, and only while connected and registered. regStat then shows not
		// registered.
		if(isPbx==0 || isPbx==2){
			if(isConnected && isRegistered ){
				sendNativeRegMethod(0,"");
				regStat = getString(R.string.not_registered);
				isRegistered = false;
				draredexUtil.logMessage("unregister sent standard");
			}else{
				draredexUtil.logMessage("not connected or not registered");
			}
		}
		
	}
	
	public void settingChanged(boolean isBrand) {
		
		getSavedValue();
		updateIpAndImsi();
		// A brand change unregisters first, restarts the engine through sendBrandChangeRequest and
		// marks the change pending until BrandInfoCb clears it.
		if(isBrand){
			draredexUtil.logMessage("changing brand");
			if(isRegistered){
				sendUnRegistrationRequest(STANDARD);
			}
			int ret = sendBrandChangeRequest();
			doSendBrandMessage = true;
			if(ret==-10){
				String message = "Please remove * prefix from Brand PIN\nOr re-install Dialer.";
				sendCallBackAlertBroadcast(message);
			}
		}else{
			draredexUtil.logMessage("changing registration ");
			sendRegistrationRequest();
		}
		
	}
	 
	private int sendBrandChangeRequest(){
		
		
		// TI and TP are reset to "0" before anything else, so the next engine start cannot use the
		// old brand's servers.
		PbxHelper.prefsEditor.putString("TI", "0");
		PbxHelper.prefsEditor.putString("TP", "0");
		PbxHelper.prefsEditor.commit();
		// An empty brand code marks the brand invalid, wipes the standard credentials and tells
		// the UI; otherwise the engine is started again.
		if(brandcode.length()==0){
			PbxHelper.prefsEditor.putString("BNAME", "INVALID BRAND");
			PbxHelper.prefsEditor.putString("BIVR", "");
			PbxHelper.prefs.getString("PBX_PAGE", "Y");
			PbxHelper.prefsEditor.putString(getString(R.string.user_name), "");
			PbxHelper.prefsEditor.putString(getString(R.string.auth_id), "");
			PbxHelper.prefsEditor.putString(getString(R.string.password), "");
			PbxHelper.prefsEditor.commit();
			
			regStat = getString(R.string.not_registered);
			isRegistered = false;
			sendRegisterBroadcast();
			sendBrandBroadcast();
			getSavedValue();
		}else{
			initiateEngine();
		}
		
		
		
		return 1;
	}
	
	public String getLocalIpAddress() {
		
		// Returns the first non-loopback IPv4 address in interface order, or "" when there is none
		// or listing fails.
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr
							.nextElement();
					
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (Exception ex) {
			
		}
		return "";
	}
	
	public void initiateEngine(){
		updateIpAndImsi();
		draredexUtil.logTagged("Migrate start "+brandcode+" : "+imsi+" : localip "+localIp+" : user "+user,"ENGINE");
		boolean status = false;
		
		getSavedValue();
		boolean justUpdated = false;
		// An app update newer than the stored "updatetime" starts the engine with "0" server
		// values and clears PTI/PTP. The current time is stored so later starts are normal.
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			long updatetime = info.lastUpdateTime;
			long currTime = PbxHelper.prefs.getLong("updatetime", 0);
			if(updatetime>currTime){
				justUpdated = true;
				PbxHelper.prefsEditor.putLong("updatetime",System.currentTimeMillis());
				PbxHelper.prefsEditor.commit();
			}else{
				draredexUtil.logTagged("No Update Requires.","ENGINE");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(!justUpdated){
			draredexUtil.logTagged("TRI "+tri1,"ENGINE");
			draredexUtil.logTagged("tri2 "+tri2,"ENGINE");
			draredexUtil.logTagged("ti "+tri1,"ENGINE");
			draredexUtil.logTagged("tp "+tri1,"ENGINE");
			draredexUtil.logTagged("pti "+tri1,"ENGINE");
			status = InitCoreEngine(this,tri1,tri2,ti,tp,pti,ptp,brandcode,brand_name, brand_url, brand_ivr,tresolver_ip_indx, tresolver_ts,getString(R.string.app_version),last_reg_stat,master_ip_indx,"EXAMPLE_DIALER");
			draredexUtil.logTagged("core engine return "+status, "ENGINE");
		}else{
			draredexUtil.logTagged("New App Installed...","Migrate");
			PbxHelper.prefsEditor.putString("PTI","0");
			PbxHelper.prefsEditor.putString("PTP", "0");
			PbxHelper.prefsEditor.commit();
			status = InitCoreEngine(this,"0","0","0","0","0","0",brandcode,brand_name, brand_url, brand_ivr,tresolver_ip_indx, tresolver_ts,getString(R.string.app_version),last_reg_stat,master_ip_indx,"EXAMPLE_DIALER");
			draredexUtil.logTagged("new core engine return "+status, "ENGINE");
			// After an update, an activated PBX with a push id sends that id to the server again.
			if(isPbxActivated && !getGCMId().equalsIgnoreCase("")){
				draredexUtil.logTagged("Sending GCM Data to server "+status, "GCM");
				sendGCMData();
			}
			
		}
		
		
		
		engineCreated = true;
		
		draredexUtil.logTagged("ENGINE CREATED SET TO TRUE","ENGINE");
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		ringer = new Ringer(this);
		
		// The PBX account is shown as registered as soon as the engine exists.
		isPRegistered=true;
		
		// Registers only when the engine started and at least one of brand code or credentials is
		// set.
		if(status && (!brandcode.equalsIgnoreCase("") || !user.equalsIgnoreCase("") || !pin.equalsIgnoreCase("") || !pass.equalsIgnoreCase("") )){
			sendRegistrationRequest();
		}
		draredexUtil.logTagged("checking do sedn gcm ping true","BOOT");
		// A boot start sends one online presence ping and re-arms the core alarm, then clears the
		// flag.
		if(doSendgCMPING){
			draredexUtil.logTagged("Requesting gcm ping after initiate engine","BOOT");
			sendGCMPING(true,getString(R.string.PRESENSEON));
			draredexUtil.logTagged("alarm SET TO TRUE","BOOT");
			draredexUtil.scheduleCoreAlarm(298000);
			
			doSendgCMPING = false;
		}
	}
	
	public void updateIpAndImsi() {
		
		localIp = getLocalIpAddress();
		imsi = findDeviceID();
		draredexUtil.logMessage("local ip "+localIp);
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A connected Wi-Fi network replaces the SIM code with "wifi".
		if(ni.isConnected()){
			imsi="wifi";
		}
	}

	
	public boolean isIncomingCallEnabled() {
		// Only an explicit "N" turns incoming calls off; a missing pref counts as on.
		return !PbxHelper.prefs.getString("val"+getString(R.string.chkIncoming),"").equalsIgnoreCase("N");
	}
	
	public boolean isRunning(Context ctx) {
	    ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

	    // The app counts as running when the top activity of the first task belongs to this
	    // package.
	    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
	    
	    if(tasks.isEmpty()) {
	        return false;
	    }
	    
	    return tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(ctx.getPackageName());
	}
	public boolean canBluetooth() {
		boolean hasbt = false;
		// True only with Bluetooth enabled, a bonded device of one of the listed audio classes,
		// and SCO available off call. A missing adapter returns false without a broadcast.
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter
						.getBondedDevices();
				// If there are paired devices
				if (pairedDevices.size() > 0) {
					// Loop through paired devices
					for (BluetoothDevice device : pairedDevices) {
						BluetoothClass type = device.getBluetoothClass();

						if (type != null) {
							
							int intType = type.getDeviceClass();
							
							if (intType == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
									|| intType == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
									|| intType == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
									|| intType == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
									|| intType == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED
									|| intType == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER) {
								hasbt = true;
								break;
							}

						}
					}
				}
			}
			
			hasbt = hasbt
					&& audioManager.isBluetoothScoAvailableOffCall();
			Log.e("drareDexVoip", "Can I do BT ? " + hasbt);
			if(!hasbt){
				sendBluetoothBroadCast(false, false);
			}
			
		}
		return hasbt;
	}

	final void sendBluetoothBroadCast(boolean hasDevice, boolean bluetoothState) {
		draredexUtil.logMessage("sending bluetooth broadcast");
		Intent intent = new Intent(getString(R.string.bluetoothaction));
		// "bluetooth" says a device is usable and "bluetoothstatus" says audio is routed to it.
		intent.putExtra("bluetooth", hasDevice);
		intent.putExtra("bluetoothstatus", bluetoothState);
		sendBroadcast(intent);
	}

	final void sendBalanceBroadcast() {
		Intent intent = new Intent(getString(R.string.balanceaction));
		intent.putExtra("msg", balance);
		sendBroadcast(intent);
		draredexUtil.logTagged("broadcast sent = "+balance, "critical");
	}
	
	final void sendRegisterBroadcast() {
		Intent intent = new Intent(getString(R.string.registrationaction));
		// The status extras hold the flags as they were before the connected check below changes
		// them.
		intent.putExtra("status", isRegistered);
		intent.putExtra("pstatus", isPRegistered);
		if (isConnected) {
			if (isPbxActivated) {
				isPRegistered = true;
			}
			intent.putExtra("msg", regStat);
			intent.putExtra("pmsg", pregStat);
			draredexUtil.logTagged("regStat" + regStat, "critical");
			draredexUtil.logTagged("pregStat" + pregStat,
					"critical");
		} else {
			// Offline, the message is the no-network text and both registration flags are cleared.
			intent.putExtra("msg", getString(R.string.no_network));
			intent.putExtra("netproblem", true);
			draredexUtil.logTagged("no network regStat" + regStat,
					"critical");
			
			isRegistered = false;
			isPRegistered = false;
		}
		
		sendBroadcast(intent);
		
		if (!isRunning(getApplicationContext())) {
			sendRegNotification();
		}
		
		draredexUtil.logTagged(" broadcast sent regStat" + regStat,"TIMEDOUTCHECK");
		PbxHelper.prefsEditor.putBoolean("regStatus", isRegistered);
		PbxHelper.prefsEditor.putBoolean("pregStatus", isPRegistered);
		PbxHelper.prefsEditor.commit();
		
		// Evaluated as (no balance and registered) or balance pending.
		if(balance.equalsIgnoreCase("") && isRegistered || doCheckBalance){
			getBalance();
		}
		
	}
	public void setMicrophoneMute(boolean mute){
		setMicMute(mute?1:0);
	}
	
	private void sendRegNotification() {
		
		
	}
	private void sendBackGroundRegNotification() {
		if(getString(R.string.SendRegNotification).equalsIgnoreCase("1") && !pin.equalsIgnoreCase("")){
			Intent intent = draredexUtil.getLaunchIntent();
			draredexUtil.notifyRegistration(isRegistered,intent);
		}
		if (getString(R.string.SendRegNotification).equalsIgnoreCase("1") && !ppin.equalsIgnoreCase("")) {
			Intent intent = draredexUtil.getLaunchIntent();
			if(isValidPBX()){
				draredexUtil.notifyPbxRegistration(isPRegistered,intent);
			}
		}
	}

	final void sendCallBroadcast(String cid,String msg,int code) {
		Intent intent = new Intent(getString(R.string.callbroadcast));
		intent.putExtra("msg", msg);
		intent.putExtra("code", code);
		sendBroadcast(intent);
		// Only the end codes 900 and 901 remove the call from the list.
		if(code==900 || code==901){
			removeFromCallList(cid);
		}
	}
	
	public void showLog(){
		draredexUtil.logMessage("service connection ok");
	}
	
	public boolean getRegistrationStatus(boolean isPBX) {
		boolean ret= false;
		if(isPBX){
			ret = isPRegistered;
		}else{
			ret = isRegistered;
		}
		return ret;
	}
	
	
	public String getCli(int type, int isPBX){
		return getCli(type, isPBX,"");
	}
	public String getCli(int type, int isPBX,String number) {
		String cli = "";

		// Only PBX calls get a caller id; standard calls send "". A verified number wins.
		// Otherwise a 5-digit number uses the extension, and a 9-digit number uses the extension
		// when its first four digits match the area prefix, else prefix plus extension.
		if (isPBX == 1) {
			if (!PbxHelper.prefs.getString("Verified_Num", "").equalsIgnoreCase("")) {
				cli = PbxHelper.prefs.getString("Verified_Num", "");
			} else {
				if(number.length()==5){
					cli += draredexUtil.getExtension();
				}else if(number.length()==9){
					if(number.substring(0, 4).equalsIgnoreCase(draredexUtil.getAreaPrefix())){
						cli = draredexUtil.getExtension();
					}else{
						cli  = draredexUtil.getAreaPrefix()+draredexUtil.getExtension();
					}
				}
			}
		}

		return cli;
	}
	
	public void makeCall(String num) {

		// Needs a connection and at least one registered account; otherwise a toast explains why.
		if (isConnected) {
			if (isRegistered || isPRegistered) {
				in_call = 1;
				speakerOn =false;
				// Numbers starting with "*" are not saved as the last dialed number.
				if(!num.startsWith("*")){
    				PbxHelper.prefsEditor.putString("lastDial", num);
    				PbxHelper.prefsEditor.commit();
    			}
				
				lastCalNumber = num;
				isLastCallConnected = false;
				// set destination number
				isPbxCall = false;
				// A valid PBX turns 5- and 9-digit numbers into PBX calls. A 9-digit number saves
				// its last five digits. A 5-digit number gets the first four characters of puser;
				// for example puser "12345678" and "20001" give "123420001".
				if(isValidPBX() && (num.length()==5 || num.length()==9)){
					isPbxCall = true;
					if(num.length()==9){
						PbxHelper.prefsEditor.putString("lastDial", num.substring(4));
	    				PbxHelper.prefsEditor.commit();
					}
					if(num.length()==5){
						String pbx = puser.substring(0, 4);
						num  = pbx+num;
					}
				}
				
				draredexUtil.logTagged("pbx call "+isPbxCall+" validpbx "+isValidPBX(),"HangUp");
				sendInviteRequest(num);
				int result = audioManager.requestAudioFocus(
						onAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
						AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.d("AudioFocus", "Ausio Focus Granted");
				}
				
				
				// Outgoing calls start on the earpiece; Bluetooth is used if an audio device is
				// available.
				audioManager.setSpeakerphoneOn(speakerOn);
				checkAndStartBluetooth();
				

			} else {
				draredexUtil.showToast(getString(R.string.not_registered));
			}
		} else {
			
			draredexUtil.showToast(getString(R.string.no_network_details));
		}
	}
	
	public void AnswerCall() {
		
	
		// Answers the call whose id came from the last incoming push. If it is no longer in the
		// list nothing is sent. The UI gets "Connected" without waiting for the engine.
		stopRinger();
		
		CallItem item = getCallItem(callId);
		if(item!=null){
			sendAnswer(item.isPbxCall?puser:user, item.callId, localIp, item.isPbxCall?1:0);
			sendCallBroadcast(item.callId, "Connected", 200);
			if(item.isPbxCall){
				new AsyncExtensionCheck(this,item.CLI,item.name,item.number,item.isIncoming).execute();
			}
		}
		
		
	}
	public void stopRinger(){
		// The speaker is turned off whenever a ringer exists, undoing the speaker switch made for
		// incoming ringing.
		if(ringer !=null){
			if(ringer.isRinging())
				ringer.stopRing();
			if(audioManager !=null){
				audioManager.setSpeakerphoneOn(false);
			}
				
					
		}
		
	}
	
	public void requestSettingData(int isPBX) {
		String tmpusername = PbxHelper.prefs.getString(getString(R.string.user_name), "");
		String tmpuserpass = PbxHelper.prefs.getString(getString(R.string.password), "");
		HashMap map = new HashMap();
		map.put(getString(R.string.METHOD), getString(R.string.MSetting));
		map.put(getString(R.string.MUSER), tmpusername);
		// The stored password is sent in the "Token" field.
		map.put("Token", tmpuserpass);
		sendDataToServer(map, isPBX);
	}

	public void sendInviteRequest(String dialNumber) {

		draredexUtil.logMessage("Requesting for invite "+callId);
		
		// Credentials, caller id and name follow isPbxCall. The returned id becomes lastCid even
		// when it is null.
		String inviteCallId = DraredexVoip.sendInvite(dialNumber,
				isPbxCall?puser:user, isPbxCall?ppin:pin, isPbxCall?ppass:pass, getCli(0,isPbxCall?1:0,dialNumber),
				isPbxCall?draredexUtil.getVerifiedName():"", localIp, "", this.countryCode,
				isPbxCall?1:0);
		
		draredexUtil.logMessage("Call ID "+inviteCallId);
		if(inviteCallId !=null){
			CallItem item = new CallItem(inviteCallId,dialNumber,dialNumber,"",false,isPbxCall);
			CallItemList.add(item);
		}
			
		GOT_INVITE = false;
		lastCid = inviteCallId;		
		draredexUtil.logTagged("INvite Call ID Received = "+inviteCallId,"OUTGOING");
		
		startNatPing(isPbxCall?1:0);
		// A 6-second check ends the call if no progress code has arrived by then.
		postScheduledResponseCheck(RESPONSE_INVITE,6, inviteCallId);
	}
	
	public void checkAndStartBluetooth() {
		try {
			// The adapter is fetched once and kept; failure only logs.
			if (bluetoothAdapter == null) {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		} catch (RuntimeException e) {
			Log.w("drareDexVoip", "Cant get default bluetooth adapter ", e);
		}
		if (canBluetooth()) {
			setBluetoothOn(true);
		}
		
	}

	public boolean removeFromCallList(String cid){
		boolean ret = false;
		// The stored id is trimmed before comparing, the given cid is not, and only the first
		// match is removed.
		for (int i = 0; i < CallItemList.size(); i++) {
			CallItem item = (CallItem) CallItemList.get(i);
			if(item.callId.trim().equals(cid)){
				ret = CallItemList.remove(item);
				break;
			}
		}
		return ret;
	} 
	
	public CallItem getCallItem(String cid){
		CallItem item = null;
		// An empty cid returns the oldest call, or null when the list is empty.
		if(!cid.equalsIgnoreCase("")){
			for (int i = 0; i < CallItemList.size(); i++) {
				CallItem tmp = (CallItem) CallItemList.get(i);
				if(tmp.callId.trim().equals(cid)){
					item =  tmp;
					break;
				}
			}
		}else{
			if(CallItemList.size()>0){
				item = (CallItem) CallItemList.get(0);
			}
		}
		
		return item;
	}
	
	public void hangUpcall() {
		draredexUtil.logMessage("hangupcall function enter");
		try {
			if(byeTask !=null){
				byeTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bye is deferred 200 ms through postScheduleByeCheck.
		sendHangUp = true;
		postScheduleByeCheck();
		draredexUtil.logMessage("hangupcall function exit");
	}
	
	
	public void postScheduledPBXNatPing(int time) {
		draredexUtil.logTagged("post nat ping enter", "NATPING");
		// One-shot ping after time seconds. scheduledPBXNAT stays true afterwards, so startNatPing
		// never schedules another PBX ping.
		if (engineCreated && isValidPBX() && initPbx) {
			draredexUtil.logTagged("post  nat ping check up done", "NATPING");
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					draredexUtil.logTagged("post check nat ping", "NATPING");
					doSendNatPing(1);
				}
			}, time * 1000);
			scheduledPBXNAT = true;
		}else{
			draredexUtil.logTagged("Invalid engine "+engineCreated, "NATPING");
			draredexUtil.logTagged("Is valid pbx "+isValidPBX(), "NATPING");
			draredexUtil.logTagged("Initpbx"+initPbx, "NATPING");
		}
	}
	
	public HashMap getRequestedParameters(String request){
		HashMap map;
		try {
			map = (HashMap)messageReqList.get(request);
		} catch (Exception e) {
			map = null;
		}
		// Never returns null: an unknown sequence gives a map whose METHOD is INVALIDMETHOD.
		if(map == null){
			map = new HashMap();
			map.put(getString(R.string.METHOD), getString(R.string.INVALIDMETHOD));
		}
		return map;
	} 
	
	public void stopServiceIfInBAckground(int timeToStop){
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// All conditions are checked when the timer fires: the app not in front, incoming
				// calls off and no valid PBX.
				if(!isRunning(getApplicationContext()) && !isIncomingCallEnabled() && !isValidPBX()){
					DraredexVoip.this.stopSelf();
				}
				
			}
	
		};
	    new Timer().schedule(task, timeToStop);
	}
	
	public void sendDTMFToServer(int DTMFVal,int isPbx){
		// DTMF goes to the oldest call in the list, under the account the flag selects.
		sendDTMF((isPbx==1)?puser:user,getCallItem("").callId, DTMFVal, isPbx);
		draredexUtil.logMessage("sent dtmf ="+DTMFVal+" isPBX "+isPbx);
	}
	
	public void getBalance(){
		// Requests the balance with the pin when registered and the build enables it; otherwise it
		// marks the balance as pending for sendRegisterBroadcast.
		if(isRegistered){
			if(getString(R.string.sendBalance).equalsIgnoreCase("1")){
				draredexUtil.logMessage("Requesting Balance");
				draredexUtil.logTagged("Requesting Balance", "critical");
				DraredexVoip.getBalance(pin, 0);
			}
			
		}else{
			if(getString(R.string.sendBalance).equalsIgnoreCase("1")){
				doCheckBalance=true;
			}
			
		}
		
	}
	
	public String checkBalance() {
		return balance;
	}
	public String findDeviceID() {
		String mcc = "12345";
		
		try {
			TelephonyManager telMgr = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Uses the operator code, or the first five characters of the subscriber id when that
			// is null. The country code is upper-cased. On any error "12345" and "" are used.
			mcc = telMgr.getSimOperator();
			countryCode = telMgr.getSimCountryIso();
			if(countryCode==null){
				countryCode = "";
			}
			countryCode = countryCode.toUpperCase();
			draredexUtil.logTagged("MCC+MNC = " + mcc, "critical");
			if (mcc == null) {
				mcc = telMgr.getSubscriberId();
				if(mcc!=null){
					if(mcc.length()>5){
						mcc = mcc.substring(0,5);
					}
				}
			}
		} catch (Exception e) {
			countryCode = "";
			mcc = "12345";
		}
		
		return mcc;
	}
	
		

	public boolean isCallRunning() {
		return (in_call == 1);
	}
	
	
	public void postScheduledNatPing(int time) {

		// One-shot ping after time seconds. scheduledNAT stays true, so startNatPing schedules the
		// standard ping only once.
		if (engineCreated) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					doSendNatPing(0);
				}
			}, time * 1000);
			scheduledNAT = true;
		}
	}

	public void startNatPing(int isPBX) {
		draredexUtil.logTagged("start nat ping"+isPBX, "NATPING");
		// Each account's ping is scheduled 20 seconds out, only if it is not already scheduled.
		if(isPBX==0){
			if(!scheduledNAT){
				postScheduledNatPing(20);
			}
		}else if(isPBX==1 && !scheduledPBXNAT){
			draredexUtil.logTagged("start pbx nat ping", "NATPING");
			postScheduledPBXNatPing(20);
		}
	}
	
	public void startIncomingRinger(String msg) {
		// A new Ringer is made for every incoming call. A numeric RTT in seconds replaces the
		// default timeout.
		ringer = new Ringer(this);
		String cli = draredexUtil.getJsonString(msg, "CLI");
		String rttStr = draredexUtil.getJsonString(msg, "RTT");
		
		
		
		int rtt = ringTimeOut;
		try {
			rtt = Integer.parseInt(rttStr);
		} catch (NumberFormatException e) {
			
		}
		
		
		if(!ringer.isRinging()){
			int result = audioManager.requestAudioFocus(
					onAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.d("AudioFocus", "Ausio Focus Granted");
			}
			
			// Ringing plays on the speaker; stopRinger turns it off again.
			audioManager.setSpeakerphoneOn(true);
			ringer.ring(cli);
			postScheduleRingerStop(rtt);
			
		}
		
	}

	
	
	public void setStopSelf(boolean stop) {
		stopSelf = stop;
		// Clearing the flag also cancels a pending scheduled stop; setting it leaves the timer
		// alone.
		if(!stop){
			if (taskScheduledStop != null) {
				taskScheduledStop.cancel();
			}
			if (timerScheduledStop != null) {
				timerScheduledStop.cancel();
			}
		}
		
	}
	
	
	private void sendIncomingBroadcast(String msg,String xcallid,boolean isPbxCall) {
		draredexUtil.logMessage("sending incoming broadcast");
		String cli = draredexUtil.getJsonString(msg, "CLI");
		String uid = draredexUtil.getJsonString(msg, "User");
		lastCalNumber = cli;
		String cname = draredexUtil.getJsonString(msg, "CNAME");
		callId = draredexUtil.getJsonString(msg, "ID");
		String rtpip = draredexUtil.getJsonString(msg, "RTP_IP");
		String rtpport = draredexUtil.getJsonString(msg, "RTP_Port");
		
		
		String localcliip = draredexUtil.getJsonString(msg, "Local_IP");
		String localsipport = draredexUtil.getJsonString(msg, "Local_SIG_Port");
		String localrtpport = draredexUtil.getJsonString(msg, "Local_RTP_Port");
		
		String encode = draredexUtil.getJsonString(msg, "EN");

		draredexUtil.logTagged("remloc "+localcliip,"INCOMING");
		draredexUtil.logTagged("remlocport "+localsipport,"INCOMING");
		draredexUtil.logTagged("remlocrtpport "+localrtpport,"INCOMING");
		
		
		// The call screen is started from the service, which requires the new-task flag.
		Intent intent = new Intent(getApplicationContext(),CommonCallControl.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
		intent.putExtra("msg",msg);
		intent.putExtra("num",cli);
		intent.putExtra("name",cname);
		intent.putExtra("uid",uid);
		intent.putExtra("Incoming",true);
		intent.putExtra("IsPbx",isPbxCall);
		
		startActivity(intent);
		
		// The item is keyed by the id passed in, or by the message's "ID" when that is null.
		String xcallID = xcallid==null?callId:xcallid;
		CallItem item = new CallItem(xcallID,uid,cli,cname,true,isPbxCall);
		CallItemList.add(item);
		
		
		
		draredexUtil.logTagged("sending ringer function","RINGER");
		sendRingingMessage(xcallid,rtpip,draredexUtil.parseIntSafe(rtpport),encode,localcliip,draredexUtil.parseIntSafe(localsipport),draredexUtil.parseIntSafe(localrtpport));
		
	}
	
	
	
	private void sendRingingMessage(String cidx,String rtpip,int rtpport,String encode,String localcliip,int localsipport,int localrtpport) {
		draredexUtil.logMessage("post "+rtpport);
		draredexUtil.logMessage("rtp "+rtpip);
		
		
		// Looks up the call just added so the ringing reply uses its account.
		CallItem item = getCallItem(cidx);
		sendRinging((item.isPbxCall?puser:user), item.callId, localIp, localcliip, 
				localsipport, localrtpport, encode, rtpip, rtpport,(item.isPbxCall?1:0));
		
	}
	
	
	
	public void postScheduledRegister(int time) {
		// time is in seconds. The previous register timer is replaced; without an engine nothing
		// is scheduled.
		if (engineCreated) {

			try {
				if (lastRegTask != null) {
					lastRegTask.cancel();
				}
				if(lastTimer!=null){
					lastTimer.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			lastRegTask = new TimerTask() {
				
				@Override
				public void run() {

					draredexUtil.logMessage("checking reg resp for "+System.currentTimeMillis());
					draredexUtil.logTagged("sending timed out registration","TIMEDOUTCHECK");
					sendRegistrationRequest();
					
				}
			};
			try {
				lastTimer = new Timer();
				lastTimer.schedule(lastRegTask, time*1000);
			} catch (Exception e) {
					
			}
		
			scheduledTTL = true;

		} else {
			draredexUtil.logTagged("Engine Not Created post Schedule Registered", "REGDEBUG");
		}
	}

	public void syncContactList(int start,int limit) {
		// Sends the local contact table page by page, limit rows at a time ordered by _id. It
		// recurses until a page returns no rows; for example 120 rows with limit 50 read pages at
		// 0, 50, 100 and an empty one at 150.
		SQLiteDatabase database = openDatabase();
		String unsentCondition = "" +getString(R.string.dbColSynched)+"= '0'";
		String updateString = "";
		
		Cursor cursor = database.query(getString(R.string.dbTabContact), null, null, null, null, null, " _id  LIMIT "+start+","+limit);
		int nameIndex = cursor.getColumnIndex(getString(R.string.dbColName));
		int nidIndex = cursor.getColumnIndex(getString(R.string.dbColNID));
		int cellIndex = cursor.getColumnIndex(getString(R.string.dbColCell));
		int synchedIndex = cursor.getColumnIndex(getString(R.string.dbColSynched));
		int sqlIdIndex = cursor.getColumnIndex(getString(R.string.dbColSQLID));
		
		
		int total = 0;
		while(cursor.moveToNext()){
			total ++;
			String name = cursor.getString(nameIndex);
			String cell = cursor.getString(cellIndex);
			String synched = cursor.getString(synchedIndex);
			int sqlid = cursor.getInt(sqlIdIndex);
			draredexUtil.logTagged("DEBUG "+cell+" synched : "+synched+" : "+sqlid, "CONTACT");
			// Only unsynced rows whose number has more than 9 digits are sent, joined as
			// "name:number|name:number".
			if(synched.equalsIgnoreCase("0")){
				String mobile = draredexUtil.digitsOnly(cell);

				if(mobile.length()>9){
					if(!updateString.equalsIgnoreCase("")){
						updateString += "|";
					}
					// Characters that would break the "name:number|..." sync format are removed.
					// Names longer than 20 characters are cut to 20.
					name = name.replace("'", "\\'").replace("\"", "\\\"").replace(":","").replace("|","").replace("\\|", "");
					if(name.length()>20){
						name =	name.substring(0, 20);
					}
					updateString += name + ":" + mobile;
					
				}
			}
			
		}
		cursor.close();

		draredexUtil.logTagged("data "+updateString, "DATABASEDEBUG");
		if(!updateString.equalsIgnoreCase("")){
			int req = sendDataToServer(draredexUtil.buildSyncRequest(updateString, true,start,limit),1); 
			draredexUtil.logTagged("sent to server for sync limit : "+start+" req : "+req, "CONTACT");
		}
		if(total!=0){
			draredexUtil.logTagged("synching again "+start, "DATABASEDEBUG");
			syncContactList(start+limit,limit);
		}
		
		
		
	}
	
	public void createLocalCOntact(){
		// The flag is cleared first, so a contact change during the rebuild schedules another one.
		createLocalCOntact = false;
		String whereCond = ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'";
		String orderBy = ContactsContract.Contacts.DISPLAY_NAME;
		Cursor clPhones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, whereCond, null,
				orderBy);
		ArrayList numberList = new ArrayList();
		while (clPhones.moveToNext()) {
			int indexName = clPhones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int indexId = clPhones.getColumnIndex(ContactsContract.Contacts._ID);

			String name = clPhones.getString(indexName);
			
			String id = clPhones.getString(indexId);
			
			/*
			 * Get all phone numbers.
			 */
			Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String number = cursor.getString(index);
				
				String cell = draredexUtil.digitsOnly(number);
				
				// Numbers with more than 9 digits are stored as unsynced ("0"), and the sync then
				// starts from row 0.
				if(cell.length()>9){
					HashMap map = new HashMap();
					map.put(getString(R.string.dbColName), name);
					map.put(getString(R.string.dbColCell), cell);
					map.put(getString(R.string.dbColSynched), "0");
					numberList.add(map);
				}
				
			}
			cursor.close();
			
		}
		clPhones.close();
		
		draredexUtil.insertContacts(numberList);
		draredexUtil.logTagged("CREATE LOCAL CONTACT DONE", "DATABASE");
		
		syncContactList(0, 50);
	}
	
	
	public boolean sendGCMPING(boolean isPBX) {
		return sendGCMPING(isPBX,"");
	}
	
	public int getFullPbxVersionCode() {
		int versionCode = 0;
		// 0 when the companion PBX app is not installed. Version thresholds of 9 elsewhere decide
		// whether this app shows the PBX page.
		if(isAppInstalled("com.gtalkpbx")){
			versionCode = getVersionCode("com.gtalkpbx");
		}
		
		
		return versionCode;
	}



	public int getVersionCode(String packageName) {
		PackageManager manager = this.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo info = manager.getPackageInfo(
					packageName, 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
		   pm.getApplicationInfo(packageName, 0);
		   installed =true;
		} catch (PackageManager.NameNotFoundException e) {
		   installed =false;
		}
		return installed;
	}



	public boolean sendGCMPING(boolean isPBX,String status) {
		draredexUtil.logTagged("REQUESTED GCM PING "+status, "GCMPING");
		String reg_id = getGCMId();
		boolean ret = true;
		// Without a push registration id nothing is sent and false is returned.
		if(!reg_id.equalsIgnoreCase("")){
			HashMap map = new HashMap();
			String deviceid = draredexUtil.getDeviceId();
			map.put(getString(R.string.METHOD), getString(R.string.MPing));
			map.put(getString(R.string.MUSER), isPBX?puser:user);
			// A PBX ping sends the PBX pin; otherwise the device id goes in the PIN field.
			map.put("PIN", isPBX?ppin:deviceid);
			draredexUtil.logTagged("ISRUNNING "+isRunning(getApplicationContext()), "GCMPING");
			draredexUtil.logTagged("CURRENT PAGE "+currentPage, "GCMPING");
			// While the app is in front on the PBX page, the given status is replaced by the PBX
			// presence status.
			if(isRunning(getApplicationContext())){
				if(currentPage == PBX_PAGE){
					status = getString(R.string.PRESENSEPBX);
				}
			}
				
			map.put("Status", status);
			map.put(getString(R.string.MVersion), getString(R.string.app_version));
			// Pings always go on the PBX channel. The status and time are recorded for later
			// checks.
			this.sendDataToServer(map, 1);
			this.lastPingStatus = status;
			draredexUtil.logTagged("GCM PING SENT "+" "+status, "GCMPING");
			draredexUtil.logTagged("GCM PING SENT ", "drareDexAlarm");
			PbxHelper.prefsEditor.putLong(getString(R.string.LASTGCMPINGTIME), System.currentTimeMillis());
			PbxHelper.prefsEditor.commit();
			
		}else{
			ret = false;
		}
		
		return ret;
	}

	public String getGCMId() {
		return PbxHelper.prefs.getString(getString(R.string.GCM_REG_ID), "");
	}


	public boolean sendGCMData() {
		String pbxUser = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
		String regId = getGCMId();
		boolean ret = true;
		// Sends the push id, PBX user, device id and app version; the reply is handled in the
		// MUpdate branch.
		if(!regId.equalsIgnoreCase("")){
			HashMap map = new HashMap();
			String deviceid = draredexUtil.getDeviceId();
			
			map.put(getString(R.string.METHOD), getString(R.string.MUpdate));
			map.put(getString(R.string.fPushId), regId);
			map.put(getString(R.string.MUSER), pbxUser);
			
			map.put(getString(R.string.fdevice_id), deviceid);
			map.put(getString(R.string.MVersion), getString(R.string.app_version));
			sendDataToServer(map, 1);
			draredexUtil.logTagged("GCM REGID SENT : "+regId, "GCM");
			
		}else{
			ret = false;
		}
		return ret;
	}


	public boolean isValidPBX() {
		boolean valid = false;
		draredexUtil.logTagged("isPBXACTIVATED"+isPbxActivated, "PBX");
		// Valid only when activated and the PBX page is on. A companion app above version 9 turns
		// the page off in prefs as a side effect, so later checks fail at the page test.
		if(isPbxActivated){
			
			 String pbxPage = PbxHelper.prefs.getString("PBX_PAGE", "Y");
			 draredexUtil.logTagged("valid pbx "+pbxPage, "PBX");
			 if(pbxPage.equalsIgnoreCase("Y")){
				 int versionCode = getFullPbxVersionCode();
				 if(versionCode >9){
					 PbxHelper.prefsEditor.putString("PBX_PAGE", "N");
					 PbxHelper.prefsEditor.commit(); 
				 }else{
					 valid =true;
				 }
			 }
		}
		return valid;
	}
	
	private void deviceFlipped() {
		draredexUtil.logTagged("Device flipped ","SENSOR");
		// Face-down flips only silence the ringer while a call is active.
		if(in_call ==1)stopRinger();
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float curAccel = event.values[2];
			// The first reading becomes the baseline.
			if (mGZ == 0){
				mGZ = curAccel;
			}
			else {
				if (mGZ * curAccel < 0) { // detect direction change
					mEventCountSinceGZChanged += 1;
					
					// After 10 opposite-sign events in a row the new sign becomes the baseline.
					// Only a change to negative z counts as a flip; for example, moving from about
					// +9.8 to about -9.8 for 10 events calls deviceFlipped.
					if (mEventCountSinceGZChanged == MAX_COUNT_GZ_CHANGE) {
						mGZ = curAccel;
						mEventCountSinceGZChanged = 0;
						if( !(curAccel > 0) ){
							if(curAccel<0){
								deviceFlipped();
							}
							
						}
					}
				}
				else if(mEventCountSinceGZChanged > 0){
					mGZ = curAccel;
					mEventCountSinceGZChanged = 0;
				}
			}
		}
	}


	public void setBluetoothOn(boolean on) {
		try {
			Log.d("drareDexVoip", "Ask for " + on + " vs "
					+ audioManager.isBluetoothScoOn());

			// Acts only when the requested state differs from the current SCO state. On: normal
			// mode, speaker off, SCO started. Off: SCO stopped, in-call mode. Before the engine
			// sets audioManager, the exception is swallowed and nothing changes.
			if (on != audioManager.isBluetoothScoOn()) {
				if (on) {
					draredexUtil.logTagged("BT on >>>", "bluetooth");
					audioManager.setMode(AudioManager.MODE_NORMAL);
					speakerOn = false;
					audioManager.setSpeakerphoneOn(speakerOn);
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
					isBluetoothOn = true;
				} else {
					Log.d("drareDexVoip", "BT off >>>");
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
					isBluetoothOn = false;
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					draredexUtil.logTagged("BT off >>>", "bluetooth");
				}
			} 
		} catch (Exception e) {
            
		}
	}
	
}
