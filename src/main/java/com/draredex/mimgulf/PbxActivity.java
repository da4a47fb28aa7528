/*
 * Runs the PBX tab inside a TabPBX parent. On creation it binds the DraredexVoip service,
 * registers one broadcast receiver for several actions, and shows either a signup layout or the
 * activated layout, chosen by a stored preference flag. The activated layout reads friend rows
 * from the service's SQLite database into allExtensions, filters them by the search box into
 * filteredExtensions, sorts them, and lists them with per-user statuses read from preferences.
 * Server requests are string maps sent through the bound service: postMap adds a progress dialog,
 * a busy flag and a per-packet timeout, while sendMapToServer sends directly. Much of the work
 * needs voipService, which arrives asynchronously, so the code defers through waitingForService or
 * Timer tasks while it is null.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class PbxActivity extends Activity {
	
	/**
	 * Shared by the nick, name, phone and add-extension dialogs. Each show method dismisses a
	 * showing one before replacing the reference, so at most one of them stays on screen;
	 * showExtensionMenu uses a local dialog instead.
	 */
	public Dialog dialog;
	/**
	 * Created by showProgress only when none is showing, so repeated postMap calls reuse the
	 * visible spinner instead of stacking new ones.
	 */
	public Dialog progressDialog;
	
	public SqlQueryBuilder sqlHelper;
	
	/**
	 * Recreated in setupPbxLayout; the static PbxHelper.prefs and prefsEditor hold every persisted
	 * value this activity reads and writes.
	 */
	PbxHelper helper;
	DraredexVoip voipService;
	ExtensionAdapter extensionAdapter;
	IncomingAdapter incomingAdapter;
	LinearLayout profileLayout ;
	Handler handler;
	ListView extensionList;
	Button addPbxButton;
	LinearLayout noRegisterLayout;
	private TextView nameText;
	private TextView phoneText;
	private Button addRegButton;
	private EditText searchBox;
	private TextView noExtensionText;
	private LinearLayout verifyNumberLayout;
	private LinearLayout verifyNameLayout;
	private LinearLayout infoLayout;
	/**
	 * Holds three "1"/"0" flags, one per spinner row built in populateProfile, where "1" marks the
	 * currently stored incoming-call option.
	 */
	ArrayList incomingValues;
	private LinearLayout inputsLayout;
	
	public List contacts = new ArrayList();
	Spinner incomingSpinner ;

	public List extensionsCopy = new ArrayList();
	private boolean flagged = false;
	/**
	 * Assigned only when a layout is shown; onPause and onDestroy check it for null before calling
	 * hideKeyboard, which dereferences it.
	 */
	View decorView = null;
	/**
	 * Set true by postMap after a send; while true, postMap refuses new requests and returns "-2".
	 */
	public boolean busy = false;
	/**
	 * Maps the packet id, as a string, to the ResponseTimeoutTask that postMap posted for that
	 * request.
	 */
	public HashMap pendingRequests = new HashMap();
	/**
	 * Decides in setupPbxLayout whether the signup inputs are shown or hidden behind a scheduled
	 * retry.
	 */
	public boolean pbxLoaded = false;
	private LinearLayout friendListLayout;
	/**
	 * Mirrors the "lastPresenceTime" preference, which requestPresence uses to send at most one
	 * presence request per 5 seconds.
	 */
	public long lastPresenceTime = 0;
	/**
	 * True when loadExtensions had stored extensions but could not load them because voipService
	 * was still null; cleared once they load.
	 */
	boolean waitingForService = false;
	/**
	 * pendingName is the name typed during signup; sendLogin sends it with an account-creation
	 * request and then clears it.
	 */
	public String pendingName = "" , pendingNumber = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent must be a TabPBX, or this cast throws; the parent keeps a reference back to
		// this activity.
		TabPBX parent = (TabPBX) getParent();
		parent.pbxActivity = this;
		// The helper has to exist before bindVoipService, because that method logs through it.
		helper = new PbxHelper(getParent());
		sqlHelper = new SqlQueryBuilder();
		// Binding is asynchronous, so voipService may still be null while showStartupView runs;
		// the layout code checks for that case.
		bindVoipService();
		registerReceivers();
		showStartupView();
	}
	
	private void showActivatedLayout(){	
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.activatedpbx);
		// Refreshed for each layout so hideKeyboard uses the current window's token.
		decorView = getWindow().getDecorView();
		verifyNumberLayout = (LinearLayout)findViewById(R.id.linVerifyNumber);
		verifyNameLayout = (LinearLayout)findViewById(R.id.linVerifyName);
		infoLayout = (LinearLayout)findViewById(R.id.linInfo);
		profileLayout = (LinearLayout)findViewById(R.id.linProfile); 
		friendListLayout = (LinearLayout)findViewById(R.id.linFriendList); 
		nameText = (TextView)findViewById(R.id.txtName);
		phoneText = (TextView)findViewById(R.id.txtPhone);
		noExtensionText = (TextView)findViewById(R.id.txtNoExtension);
		noRegisterLayout = (LinearLayout)findViewById(R.id.noRegister);
		addRegButton = (Button)findViewById(R.id.addReg);
		searchBox = (EditText)findViewById(R.id.etSearch);
		searchBox.addTextChangedListener(new SearchTextWatcher(this));
		addRegButton.setOnClickListener(new AddRegClickListener(this));
		// Verification runs before loadExtensions so the header rows are settled before the list
		// is built.
		setupVerification();
		loadExtensions();
		// Runs after the views are bound, because it does nothing while noRegisterLayout is null.
		updateNoRegisterVisibility();
	}
	


	/**
	 * Changes the banner only when the layout exists, the service is bound and the PBX is
	 * activated; then it is hidden while the service reports a connection and shown otherwise. In
	 * any other case the banner keeps its current visibility.
	 */
	public void updateNoRegisterVisibility(){
		if(noRegisterLayout!=null){
			if(voipService!=null){
				boolean activated = PbxHelper.prefs.getBoolean(getString(R.string.PBXACTIVATED), false);
				if(activated){
					int visibility = voipService.isConnected?View.GONE:View.VISIBLE;
					noRegisterLayout.setVisibility(visibility);
				}
			}
		}
	}


	
	/**
	 * Rebuilds filteredExtensions in place from allExtensions. The adapter holds this same list
	 * object, so refreshing it shows the new contents without building a new adapter. Every extras
	 * map must contain the cell, user id, nick and approved keys, as loadFriends puts them,
	 * because a missing key makes toString throw. An empty search term matches every entry, since
	 * contains("") is true.
	 */
	public void filterExtensions(){
		String searchTerm = searchBox.getText().toString().toLowerCase();
		filteredExtensions.clear();
		for (int i = 0; i < allExtensions.size(); i++) {
			ExtensionEntry currentExtension = (ExtensionEntry) allExtensions.get(i);
			HashMap extras = currentExtension.extras;
			
			String fcname = helper.getMapValue(extras, R.string.fcname).toLowerCase();
			String cell_number = extras.get(getString(R.string.rCell_number)).toString().toLowerCase();
			String id = extras.get(getString(R.string.rUserid)).toString().toLowerCase();
			String nick = extras.get(getString(R.string.rNick)).toString().toLowerCase();
			String approved = extras.get(getString(R.string.rApproved)).toString().toLowerCase();
			
			// The status is read under the lowercased user id and defaults to "1" when
			// processSyncData has not stored one yet.
			String status = PbxHelper.prefs.getString(id, "1");
			helper.logTagged("EXTENSION DATA FETCHING " + id + " : " + status, "EXTSTATUS");
			currentExtension.status = helper.parseIntSafe(status);
			// An empty approved value limits matching to id and nick. For example, "55" matches an
			// approved entry whose cell is 5551234, but matches an unapproved entry only when its
			// id or nick contains "55".
			if(approved.equalsIgnoreCase("")){
				if(id.contains(searchTerm)||nick.contains(searchTerm)){
					filteredExtensions.add(currentExtension);
				}
			}
			else{
				if(id.contains(searchTerm)||nick.contains(searchTerm)||fcname.contains(searchTerm)||cell_number.contains(searchTerm)){
					filteredExtensions.add(currentExtension);
				}
				
			}
		}
		// Sorting happens after filtering, so only the visible subset is reordered.
		sortExtensions(filteredExtensions);

	}
	
	/**
	 * Filters first so the adapter starts with the filtered list; the item listeners and the
	 * presence request then act on a populated list.
	 */
	public void setupList(){
		filterExtensions();
		extensionList = (ListView)findViewById(R.id.listExtension);
		extensionAdapter = new ExtensionAdapter(getParent(), filteredExtensions, R.layout.extensionrow, new String[]{}, new int[]{});
		extensionList.setAdapter(extensionAdapter);
		extensionList.setOnItemClickListener(new ExtensionItemClickListener(this));
		extensionList.setOnItemLongClickListener(new ExtensionLongClickListener(this));
		updateEmptyView();
		requestPresence();
	}
	
	/**
	 * Only notifies the adapter when it exists, but updateEmptyView still runs and needs
	 * extensionAdapter set.
	 */
	public void refreshList(){
		filterExtensions();
		if(extensionAdapter!=null){
			if( allExtensions!=null){
				if( filteredExtensions!=null){
					extensionAdapter.notifyDataSetChanged();
				}
			}
		}

		updateEmptyView();

		
	}
	
	
	/**
	 * An empty "extlist" preference means no extension data has arrived yet, so an
	 * ExtensionFetchTask is scheduled 1 second later. Otherwise rows are read from the database
	 * once the service is bound.
	 */
	final void loadExtensions(){
		String extensionsList = PbxHelper.prefs.getString(getString(R.string.extlist), "");
		if(extensionsList.equalsIgnoreCase("")){
			helper.logTagged("post scheduling  extension data  ", "SQL");
			scheduleExtensionFetch();
		}
		else{
		
			if(allExtensions!=null){
				allExtensions.clear();
			}
			// loadFriends opens the database through voipService, so without a bound service the
			// load is only marked as waiting.
			if(voipService!=null){
				waitingForService = false;
				loadFriends();
				// The first load builds the adapter and listeners through setupList; later loads
				// only refresh it.
				if(extensionAdapter==null){
					setupList();
				}
				else{
					refreshList();
				}
			}
			else{
				waitingForService = true;
			}
		}
	}
	
	
	/**
	 * Requires extensionAdapter to be set, which setupList does before calling this. With zero
	 * rows, the add button and the empty text replace the list.
	 */
	public void updateEmptyView(){
		if(extensionAdapter.getCount()==0){
			addRegButton.setVisibility(View.VISIBLE);
			extensionList.setVisibility(View.GONE);
			noExtensionText.setVisibility(View.VISIBLE);

		}
		else{

			addRegButton.setVisibility(View.GONE);
			extensionList.setVisibility(View.VISIBLE);
			noExtensionText.setVisibility(View.GONE);
		}
	}
	/**
	 * The verify-number row is shown only when no "Verified_Num" is stored and the SIM reports a
	 * subscriber id. If a number is stored but "serverVerified" is false, the number is sent
	 * again, either now or, without a bound service, 2 seconds later.
	 */
	public void setupVerification(){
		String cell_number = PbxHelper.prefs.getString("Verified_Num", "");
		Boolean verified = PbxHelper.prefs.getBoolean("serverVerified", false);
		if(cell_number.equalsIgnoreCase("")){
		
			helper.logTagged("imsi " + this.getImsi() + " length " + this.getImsi().length(), "friends");
			if(!this.getImsi().equalsIgnoreCase("")){
				verifyNumberLayout.setVisibility(View.VISIBLE);
			}
			else{
				verifyNumberLayout.setVisibility(View.GONE);
			}
		}
		else{
			verifyNumberLayout.setVisibility(View.GONE);
		}
		verifyNumberLayout.setOnClickListener(new VerifyNumberLayoutListener(this));
		
		Button verifyButton = (Button) findViewById(R.id.btnVerifyNumber);
		EditText verifyText = (EditText) findViewById(R.id.etverifyNumber);
		// The listener receives the edit field itself, so it reads the number typed when the
		// button is tapped.
		verifyButton.setOnClickListener(new VerifyNumberButtonListener(this, verifyText));
		
		Button verifyNameButton = (Button) findViewById(R.id.btnVerifyName);
		String name = helper.getVerifiedName();
		if(!name.equalsIgnoreCase("")){
			verifyNameLayout.setVisibility(View.GONE);
		}
		else{
			verifyNameLayout.setVisibility(View.GONE);
		}
		EditText nameEdit = (EditText)findViewById(R.id.etName);
		verifyNameButton.setOnClickListener(new VerifyNameButtonListener(this, nameEdit));
		
		if((name.equalsIgnoreCase(""))&&(cell_number.equalsIgnoreCase(""))){
			infoLayout.setVisibility(View.GONE);
		}
		// update labels
		else{
			infoLayout.setVisibility(View.GONE);
			
			if(name.equalsIgnoreCase("")){
				nameText.setVisibility(View.GONE);
			}
			else{
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(name);
			}
			if(cell_number.equalsIgnoreCase("")){
				phoneText.setVisibility(View.GONE);
			}
			else{
				phoneText.setVisibility(View.VISIBLE);
				phoneText.setText(cell_number);
				if(!verified){
					// sendNumberUpdate dereferences voipService through sendMapToServer, so an
					// unbound service defers the update to a timer.
					if(voipService!=null){
						sendNumberUpdate(cell_number);
					}
					else{
						// schedule task
						scheduleVerification(cell_number); 
					}
				}
			}
		}
	}
	
	/**
	 * Each call starts its own Timer thread. The task runs once after 2000 ms on that background
	 * thread, not on the UI thread.
	 */
	public void scheduleVerification(String cell){
		VerificationTask vtask = new VerificationTask(this, cell);
		Timer timer = new Timer();
		timer.schedule(vtask, 2000);
		
	}
	/**
	 * Fires once after 1000 ms on a new Timer thread; loadExtensions uses it when no extension
	 * list is stored.
	 */
	public void scheduleExtensionFetch(){
		ExtensionFetchTask vtask = new ExtensionFetchTask(this);
		Timer timer = new Timer();
		timer.schedule(vtask, 1000);
	}
	
	/**
	 * The delay is in milliseconds; setupPbxLayout passes 600.
	 */
	public void scheduleRetry(int time){
		RetryTask vtask = new RetryTask(this);
		Timer timer = new Timer();
		timer.schedule(vtask, time);
	}
	
    /**
     * showAlertMessage prepares helper.dialogBuilder, and this method then adds the OK and Cancel
     * buttons before showing it; OK passes the number on to LocalSmsConfirmListener.
     */
    protected void showLocalSmsConfirm(final String verified_num){
		
		helper.showAlertMessage(getString(R.string.LocalSmsNotice),getString(R.string.pbx_name));
		helper.dialogBuilder.setPositiveButton("Ok", new LocalSmsConfirmListener(this, verified_num));
		helper.dialogBuilder.setNegativeButton("Cancel", new LocalSmsCancelListener(this));
		helper.dialogBuilder.show();
	}

	/**
	 * Returns an empty string when the SIM has no subscriber id or when the call throws, such as a
	 * SecurityException without phone-state permission. Callers treat an empty result as having no
	 * SIM and hide number-verification controls.
	 */
	public String getImsi(){
		String imsi = "";
	    try{
	    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId()==null?"":tm.getSubscriberId();
	    }
	    catch(Exception e){
	    	
	    }
		return imsi;
	
	}
	/**
	 * Gathers device, SIM, cell and radio identifiers into a login map and posts it through
	 * postMap. Cell ids stay 0 when the cast or lookup throws, for example on a non-GSM location,
	 * and a 0 is sent as an empty string.
	 */
	protected void sendLogin(boolean createAccount){
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
 
		String imsi = telephonyManager.getSubscriberId()==null?"":telephonyManager.getSubscriberId();
		int btsid = 0;
		int locid = 0;
		try{
	        GsmCellLocation loc = (GsmCellLocation) telephonyManager.getCellLocation();
	        btsid = loc.getCid();
	        locid = loc.getLac();
		}
		catch(Exception e){
			
		}
		
        String deviceId = "";
        try{
              // Concatenating with "" turns a null ANDROID_ID into the text "null", so the
              // hashCode call below cannot throw on null.
              String android_id = "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
              // The high half comes from the Android id's hash,
              // and the low half repeats one hash in both 32-bit words.
              UUID deviceUuid = new UUID(android_id.hashCode(), ((long)telephonyManager.hashCode() << 32) | telephonyManager.hashCode());
              deviceId = deviceUuid.toString();
        }
        catch(Exception e){
        	
        }
        helper.logMessage("android id  " + deviceId);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        helper.logMessage("Model  " + model + " manufacturer " + manufacturer);
        WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        helper.logMessage("wifi mac = " + macAddr);
        String wifiMac = "";
        // A null MAC address makes replace throw, which leaves wifiMac as an empty string.
        try{
        	wifiMac = macAddr.replace(":", "");
        }
        catch(Exception e){
        	
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// An absent Bluetooth adapter gives an empty string; otherwise colons are stripped
			// below, so "AA:BB" becomes "AABB".
			String bluetoothMac = mBluetoothAdapter==null?"":mBluetoothAdapter.getAddress();
		try {
		bluetoothMac = bluetoothMac.replace(":", "");
		} catch (Exception e) {
		e.printStackTrace();
		}
        String country =  telephonyManager.getSimCountryIso() ==null?"":telephonyManager.getSimCountryIso();
		
		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String user_name = PbxHelper.prefs.getString(getString(R.string.user_name), "");
		String password =  PbxHelper.prefs.getString(getString(R.string.password), "");

		
		dataToSend.put(getString(R.string.METHOD), getString(R.string.MLogin));
		dataToSend.put("imei", imei);
		dataToSend.put("imsi", imsi);
		dataToSend.put("btsid", btsid==0?"":String.valueOf(btsid));
		dataToSend.put("locid", locid==0?"":String.valueOf(locid));
		dataToSend.put("wifimac", String.valueOf(wifiMac) );
		dataToSend.put("maker", String.valueOf(manufacturer) );
		dataToSend.put("model", String.valueOf(model) );
		dataToSend.put("country", country);
		dataToSend.put("btmac", String.valueOf(bluetoothMac));
		dataToSend.put("phone",  "" );
		// Account creation needs voipService to be bound, because getGCMId is called on it
		// directly; the pending name is cleared once it is in the map.
		if(createAccount){
			dataToSend.put(getString(R.string.fcname), pendingName);
			dataToSend.put(getString(R.string.fPushId), voipService.getGCMId());
			pendingName = "";

		}
		if(createAccount){
			dataToSend.put("create_account","Y");
		}
        try{
        	// getSimOperator returns the MCC and MNC joined together, and the whole string is sent
        	// under "mcc".
        	String mccmnc = telephonyManager.getSimOperator();
        	dataToSend.put("mcc", String.valueOf(mccmnc)  );
        }
        catch(Exception e){
        	dataToSend.put("mcc", "");
        }
		
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));

		// postMap returns "-2" while another request is pending and "-3" without a service; in
		// both cases nothing is sent, and the result is not read here.
		postMap(dataToSend, 1);
		
	}
	
	/**
	 * Sent with sendMapToServer, so no progress dialog, busy flag or timeout is involved. Only the
	 * digits of the number are kept.
	 */
	protected void sendNumberUpdate(String number){
		
		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String devid = helper.getDeviceId();

		dataToSend.put(getString(R.string.METHOD), getString(R.string.MUpdate));
		dataToSend.put(getString(R.string.fregistered_number), helper.digitsOnly(number));
		dataToSend.put(getString(R.string.fdevice_id), devid);
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));

		sendMapToServer(dataToSend, 1);

		
	}

	/**
	 * A normal update goes through postMap with a progress dialog. A removal adds the ignore flag
	 * and is sent directly, so it works even while another posted request is pending.
	 */
	protected void sendNameUpdate(String name, boolean remove){
		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String devid = helper.getDeviceId();

		dataToSend.put(getString(R.string.METHOD), getString(R.string.MUpdate));
		dataToSend.put(getString(R.string.fcname), name);
		dataToSend.put(getString(R.string.fdevice_id), devid);
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));
		if(!remove){
			postMap(dataToSend, 1);
		}
		else{
			dataToSend.put(getString(R.string.rIgnore), "1");
			sendMapToServer(dataToSend, 1);
		}

		
	}
	
	/**
	 * A null nickname sends an approve event. Any non-null nickname, including an empty one, sends
	 * an edit event that carries the nick.
	 */
	protected void sendPageRequest(String extension, String nickname){

		String puser_name = PbxHelper.prefs.getString(getString(R.string.puser_name),"");

		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String devid = helper.getDeviceId();
		dataToSend.put(getString(R.string.METHOD), getString(R.string.MPAGE));
		if(nickname==null){
			dataToSend.put(getString(R.string.EVENT), getString(R.string.MAPPROVE));
		}
		else{
			dataToSend.put(getString(R.string.EVENT), getString(R.string.MEDIT));
			dataToSend.put(getString(R.string.fNick), nickname);
		}
		dataToSend.put(getString(R.string.fExtn), helper.digitsOnly(extension));
		dataToSend.put(getString(R.string.MUSER), puser_name);
		dataToSend.put(getString(R.string.fdevice_id), devid);
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));

		postMap(dataToSend, 1);
	}
	
	/**
	 * The request body is built from the call log for this extension, with the fixed type and mode
	 * strings passed in.
	 */
	protected void sendExtensionEntry(String extension, String nick, String event){
		String extType = "1";
		String btnMode = "2";
		HashMap<String,String> dataToSend = helper.buildFullEventRequest(extension, nick, event, helper.queryCallLog(extension,extType,btnMode), false);
		postMap(dataToSend, 1);
	}
	
	protected void sendExtensionData(String value){
		HashMap<String,String> dataToSend = helper.buildExtensionRequest(value, false);
		postMap(dataToSend, 1);
		helper.logTagged("sent extension data " + value, "SQL");
	}

	/**
	 * Sent directly, so a contact lookup neither blocks on nor sets the busy flag.
	 */
	protected void requestContacts(String value){
		helper.logTagged("Requesting contact data " + value, "CONTACT");
		HashMap<String,String> dataToSend = helper.buildLookupRequest(value, false , false) ;
		sendMapToServer(dataToSend, 1);
		
	}
	
	/**
	 * Signup layout. The cell-number field is shown only when the SIM reports a subscriber id.
	 * Until pbxLoaded is true, the inputs stay hidden and a retry is scheduled in 600 ms.
	 */
	public void setupPbxLayout(){
		setContentView(R.layout.pbx);
		
		helper = new PbxHelper(getParent());
		decorView = getWindow().getDecorView();
		

		addPbxButton = (Button)findViewById(R.id.addPbx);
		inputsLayout = (LinearLayout)findViewById(R.id.linInputs);
		LinearLayout inputsLayoutCell = (LinearLayout)findViewById(R.id.linInputsCell);
		LinearLayout linAddAccount = (LinearLayout)findViewById(R.id.linAddAccount);
		EditText etName = (EditText) findViewById(R.id.etUserName);
		EditText etCell = (EditText) findViewById(R.id.etCell);
		// Restricts the cell field to a numeric keyboard.
		etCell.setInputType(InputType.TYPE_CLASS_NUMBER);
		String imsi = getImsi();
		if(!imsi.equalsIgnoreCase("")){
			inputsLayoutCell.setVisibility(View.VISIBLE);
		}
		else{
			inputsLayoutCell.setVisibility(View.GONE);
		}
	
		addPbxButton.setOnClickListener(new AddAccountClickListener(this, etName, etCell));
		if(!pbxLoaded){
			addPbxButton.setVisibility(View.GONE);
			inputsLayout.setVisibility(View.GONE );
			addPbxButton.setText("Tap to retry");
			scheduleRetry(600);
		}
		else{
			inputsLayout.setVisibility(View.VISIBLE);
			addPbxButton.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Stores the number, a random code and its timestamp, and resets "Vlocal" to false, all
	 * committed before the text message is sent. The confirmation toast is skipped for local
	 * verification.
	 */
	protected void sendVerificationSms(final String verified_num, boolean local){
		SmsManager smsManager = SmsManager.getDefault();
		String randomCode = String.valueOf(helper.randomId());
		PbxHelper.prefsEditor.putString("localno", verified_num);
		PbxHelper.prefsEditor.putString("random", randomCode);
		PbxHelper.prefsEditor.putBoolean("Vlocal", false);
		PbxHelper.prefsEditor.putLong("randomtstamp", System.currentTimeMillis());
		PbxHelper.prefsEditor.commit();
		smsManager.sendTextMessage(verified_num, null,getString(R.string.verification_code) + randomCode, null, null);
		if(!local){
			helper.showToast(getString(R.string.verification_Message_Sent));
		}
		
	}
	

	/**
	 * Back first closes an open profile panel. It broadcasts an app exit only when the panel is
	 * closed or absent, as on the signup layout where profileLayout is null.
	 */
	@Override
	public void onBackPressed() {
		if(profileLayout!=null){
			if(profileLayout.getVisibility()==View.VISIBLE){
				toggleProfile();
			}
			else{
				helper.broadcastExitApp();
			}
		}
		else{
			helper.broadcastExitApp();
		}
	}
	
	@Override
	protected void onPause() {
		if(decorView!=null){
			hideKeyboard();
		}
		super.onPause();
	}
	/**
	 * Resets the service's page marker to 0 whenever the tab stops, if the service is bound.
	 */
	@Override
	  protected void onStop() {
	    super.onStop();
		helper.logTagged("ON stop PBX PAGE 0", "GCMPING");
		if(voipService!=null){
			voipService.currentPage = 0;
		}

	}
	/**
	 * The keyboard is hidden before super.onDestroy while the window still exists. Unbinding uses
	 * the application context because binding used it, and Android requires the same context for
	 * both. A null service makes the first block throw, which is caught so receivers are still
	 * unregistered.
	 */
	@Override
	protected void onDestroy() {
		if(decorView!=null){
			hideKeyboard();
		}
		super.onDestroy();
		helper.logTagged("ON DESTROY PBX PAGE 0", "GCMPING");
		try{
			helper.logTagged("SETTING PAGE 0", "GCMPING");
			voipService.currentPage = 0;
			getApplicationContext().unbindService(serviceConnection);
		}
		catch(Exception e){

		}
		try{
			unregisterReceivers();
		}
		catch(Exception e){

		}
	}
	
	/**
	 * Requires decorView to be non-null; both callers check it first.
	 */
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		inputManager.hideSoftInputFromWindow(decorView.getApplicationWindowToken(), 0);
		
	}
	
	/**
	 * Returns true without adding items, because the menu key is handled in onKeyDown through a
	 * broadcast.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed here; every other key falls through to the default handling.
		boolean consumed;
		if(keyCode == KeyEvent.KEYCODE_MENU){
			helper.logMessage("menu clicked");
			helper.broadcastShowMenu();
			consumed = true;
		}
		else{
			consumed =  super.onKeyDown(keyCode, event);
		}
		
		return consumed;
		
	}

	/**
	 * One receiver instance is registered for all seven actions below.
	 */
	private BroadcastReceiver receiver = new PbxBroadcastReceiver(this);
	ServiceConnection serviceConnection =  new PbxServiceConnection(this);
	
	/**
	 * Each action gets its own filter. A single unregisterReceiver call later removes every
	 * registration of this receiver.
	 */
	private void registerReceivers(){
		try{
			registerReceiver(receiver, new IntentFilter(getString(R.string.registrationaction)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.ACTION_GSLMESSAGE)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.ACTION_SMS_VERIFIED)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.updatepbxlist)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.PBXTABCLICKED)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.PBXACTIONMENU)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.natbroadcast)));
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Binds only while no service is known; the result arrives later through serviceConnection,
	 * and BIND_AUTO_CREATE starts the service if needed.
	 */
	private void bindVoipService(){
		if(voipService == null){
			helper.logMessage("binding service");
			Intent intent = new Intent(this, DraredexVoip.class);
			getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			helper.logMessage("bind service called");
		}
	}
	
		/**
		 * nickName must not be null, because its emptiness chooses between the add and change
		 * headers. The dialog width is 90% of the visible frame; a 1080 px frame gives 972 px.
		 * Before Lollipop the window background is set to black.
		 */
		protected void showNickDialog(final String extension, final String nickName ){
			try{
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}

			}
			catch(Exception e){

			}
			
			dialog = new Dialog(getParent());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			
			Rect displayRectangle = new Rect();
			Window window = getParent().getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
			LayoutInflater li = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.customcallpin, null);
			v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
			        
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
			}
			dialog.setContentView(v);
			final EditText etCallPin = (EditText)dialog.findViewById(R.id.etPhone);
			
			String nickString = getString(R.string.LabelName);
			// The hint comes from the name label with unsafe characters stripped.
			nickString = helper.stripUnsafeChars(nickString);
			etCallPin.setHint(nickString);
			TextView footNote =  (TextView)dialog.findViewById(R.id.footNote);
			TextView upNote =  (TextView)dialog.findViewById(R.id.upNote);
			TextView txtHeader =  (TextView)dialog.findViewById(R.id.txtHeader);
			Button btnCallPin =  (Button)dialog.findViewById(R.id.btnOk);
			footNote.setVisibility(View.GONE);
			
			upNote.setText(getString(R.string.LabelName));
			txtHeader.setText(getString(nickName.equalsIgnoreCase("")?R.string.Add_Nick:R.string.Change_Nick));
			btnCallPin.setText(getString(R.string.BTN_Ok));
			
			etCallPin.setText(nickName);

			Button btnCancelCallPin =  (Button)dialog.findViewById(R.id.btnCancel);
		
			
			// The OK listener gets the original nick and the extension, so it can compare them
			// with the edited text.
			btnCallPin.setOnClickListener(new NickOkListener(this, etCallPin, nickName, extension));
			btnCancelCallPin.setOnClickListener(new NickCancelListener(this, etCallPin));
			
			
			dialog.setCancelable(true);
			dialog.show();
				
		}
		
	
	/**
	 * extData carries one status character per extension, in the same order as allExtensions. For
	 * example, "102" with a count of "3" stores "1", "0" and "2" under the first three user ids,
	 * then reloads the list. When the count differs from the number of loaded entries, the service
	 * is asked to sync again instead.
	 */
	public void processSyncData(String extData, String extCnt){

			int extensionCount = helper.parseIntSafe(extCnt);
			if(allExtensions.size()==extensionCount){
				helper.logTagged("Processing ext data", "EXTSTATUS");
				char[] data = extData.toCharArray();
				int i = 0;
				for (char c : data) {
					ExtensionEntry tempEntry =  (ExtensionEntry) allExtensions.get(i);
					String status = String.valueOf(c);
					String extValue = tempEntry.extras.get(getString(R.string.rUserid)).toString();
					// Each status is committed separately under the entry's user id, the key
					// filterExtensions reads.
					PbxHelper.prefsEditor.putString(extValue, status);
					PbxHelper.prefsEditor.commit();
					i++;
				}
				loadExtensions();

			}
			else{
				voipService.doProcessSyncData("");
				//Sync again
			}
		
	}
	
	/**
	 * Fills the profile panel from preferences and wires its listeners. The incoming-call option
	 * is read from the "val"-prefixed key; when that is empty, it falls back to the checkbox flag,
	 * where true gives "N" and false gives "Y". Any value other than "Y" or "F" becomes "N".
	 */
	protected void populateProfile(){
		
		TextView textpUserId = (TextView) findViewById(R.id.txtPUserId);
		TextView textpCName = (TextView) findViewById(R.id.txtPCName);
		TextView textpGroup = (TextView) findViewById(R.id.txtPGroup);
		TextView textpBTN = (TextView) findViewById(R.id.txtPBTN);
		TextView textpExtn = (TextView) findViewById(R.id.txtPExtension);
		TextView textpCellNumber = (TextView) findViewById(R.id.txtPCellNumber);
		LinearLayout linChangeName = (LinearLayout) findViewById(R.id.linChange);
		LinearLayout linAddNumber = (LinearLayout) findViewById(R.id.linAddPhone);
		LinearLayout linClose = (LinearLayout) findViewById(R.id.linProfileClose);
        CheckBox chkIncoming  = (CheckBox) findViewById(R.id.receieveIncomingSetting);
        LinearLayout linIncoming = (LinearLayout)findViewById(R.id.linIncomingActive);
		TextView txtIncoming = (TextView) findViewById(R.id.txtIncomingActive);
        ImageView imgIncoming = (ImageView) findViewById(R.id.imgIncoming);

		
		LinearLayout linRecoveryCode = (LinearLayout) findViewById(R.id.linRecoveryGenerate);
        TextView tvRecoveryCode = (TextView) findViewById(R.id.txtRGCODE);


		linClose.setOnClickListener(new ProfileClickListener(this));
		linChangeName.setOnClickListener(new NameClickListener(this));
		
    	// Adding a number is offered only when no number is verified and the SIM reports a
    	// subscriber id.
    	String verifiedNumber = PbxHelper.prefs.getString("Verified_Num", "");
	    if(verifiedNumber.equalsIgnoreCase("")){
			String imsi = getImsi();
			if(!imsi.equalsIgnoreCase("")){
				linAddNumber.setVisibility(View.VISIBLE);
			}
	    	else{
	    		linAddNumber.setVisibility(View.GONE);
	    	}
		}
		else{
			linAddNumber.setVisibility(View.GONE);
		}
		linAddNumber.setOnClickListener(new ExtensionClickListener(this));
		

		
	       LinearLayout linSendGCM = (LinearLayout) findViewById(R.id.linSendGCM);

	       linSendGCM.setOnClickListener(new EmptyClickListener(this));
	       linSendGCM.setVisibility(View.GONE);
	       

		// The user id is shown as the area prefix and extension joined by a hyphen.
		String ext =  helper.getAreaPrefix() + "-" + helper.getExtension();
		textpUserId.setText(ext);
		String name = helper.getVerifiedName();
		if(name.equalsIgnoreCase("")){
			name = "Name Not Set";
		}
		String btn = PbxHelper.prefs.getString(getString(R.string.btn), "");
		textpCName.setText(name);
		textpGroup.setText(helper.getAreaPrefix());
		
		textpBTN.setText("+1 " + helper. formatPhoneNumber(btn));
	
		textpExtn.setText(helper.getExtension());
		textpCellNumber.setText(verifiedNumber);
		boolean defaultAnyone = PbxHelper.prefs.getBoolean(getString(R.string.chkIncoming), true);
		String incomingValue = PbxHelper.prefs.getString("val" + getString(R.string.chkIncoming), "");
		if(incomingValue.equalsIgnoreCase("")){
			if(defaultAnyone){
				incomingValue = "N";
			}
			else{
				incomingValue = "Y";
			}
		}
		if(!(incomingValue.equalsIgnoreCase("Y")||incomingValue.equalsIgnoreCase("F"))){
			incomingValue = "N";
		}
		// The tick image follows the stored boolean, not the spinner value.
		int drawable = defaultAnyone?R.drawable.chk_box_tick:R.drawable.chk_box;
		imgIncoming.setImageResource(drawable);
		imgIncoming.setOnClickListener(new IncomingToggleListener(this));
		
		

		// setting spinner

		incomingSpinner = (Spinner)findViewById(R.id.spIncoming); 
		ArrayList keys = new ArrayList();
		keys.add("From Anyone");
		keys.add("Only From Friend List");
		keys.add("From No One");
		
		ArrayList vals = new ArrayList();
		// vals is index-aligned with keys: "N" is anyone, "F" is friends only and "Y" is no one.
		vals.add("N");vals.add("F");vals.add("Y");
		incomingValues = new ArrayList();
		
		String anyone = incomingValue.equals("N")?"1":"0";
		String friend = incomingValue.equals("F")?"1":"0";
		String no_one = incomingValue.equals("Y")?"1":"0";
		
		incomingValues.add(anyone);incomingValues.add(friend);incomingValues.add(no_one);
		
		
		incomingAdapter =new IncomingAdapter(getParent(), android.R.layout.simple_spinner_item,  keys,  incomingValues, helper);
		// Maps the stored value to a spinner position: "N" gives 0, "F" gives 1 and "Y" gives 2.
		// For example, a stored "F" sets the friend flag to "1" and selects row 1.
		int selected = 0;
		selected = incomingValue.equalsIgnoreCase("F")?1:0;
		selected = incomingValue.equalsIgnoreCase("Y")?2:selected;
		incomingSpinner.setAdapter(incomingAdapter);
		incomingSpinner.setSelection(selected);
		incomingSpinner.setOnItemSelectedListener(new SettingSpinnerListener(this, vals, keys));
		

		// spinner end
		
		String genCode = PbxHelper.prefs.getString("gencode", "");
		Long genCodeTime = PbxHelper.prefs.getLong("gencodetime", 0);
		// A recovery code older than 3 minutes (180000 ms) is cleared and its time reset to now; a
		// newer one is shown unchanged.
		if(System.currentTimeMillis()-genCodeTime>3*60*1000){
			PbxHelper.prefsEditor.putString("gencode", "");
			PbxHelper.prefsEditor.putLong("gencodetime", System.currentTimeMillis());
			PbxHelper.prefsEditor.commit();
			genCode ="";
		}

        tvRecoveryCode.setText(genCode);
        linRecoveryCode.setOnClickListener(new RecoveryCodeListener(this));
        
}

	/**
	 * Throttles presence requests to one per 5 seconds. The time is kept in preferences, so the
	 * limit also holds across new activity instances. A call 3000 ms after the last one is
	 * skipped; a call 6000 ms after it is sent.
	 */
	protected void requestPresence(){
		lastPresenceTime = PbxHelper.prefs.getLong("lastPresenceTime", 0);
		if(System.currentTimeMillis()-lastPresenceTime>5*1000){
			String puser_name = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
			
			HashMap<String,String> dataToSend = new HashMap<String,String>();
			String devid = helper.getDeviceId();
			dataToSend.put(getString(R.string.METHOD), getString(R.string.MPresence));
			dataToSend.put(getString(R.string.MUSER), puser_name);
			dataToSend.put(getString(R.string.fdevice_id), devid);
			dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));
			helper.logTagged("Requesting presence data", "PRESENCE");
			sendMapToServer(dataToSend, 1);
			PbxHelper.prefsEditor.putLong("lastPresenceTime",System.currentTimeMillis() );
			PbxHelper.prefsEditor.commit();
		}
		else{
			helper.logTagged("Request time difference less than 5 second,not requesting", "PRESENCE");
		}
	
	}
	
	/**
	 * Sends whatever code is stored, even an empty one, without a progress dialog.
	 */
	protected void sendRecoveryCode(){
		String genCode = PbxHelper.prefs.getString("gencode", "");
		String puser_name = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
		
		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String devid = helper.getDeviceId();
		dataToSend.put(getString(R.string.METHOD), getString(R.string.MUpdate));
		dataToSend.put(getString(R.string.fRECCode), genCode);
		dataToSend.put(getString(R.string.MUSER), puser_name);
		dataToSend.put(getString(R.string.fdevice_id), devid);
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));
		sendMapToServer(dataToSend, 1);
		
	}

	/**
	 * The flag is inverted: true sends "N" and false sends "Y".
	 */
	protected void sendDndUpdate(boolean value){
		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String puser_name = PbxHelper.prefs.getString(getString(R.string.puser_name), "");

		
		String devid = helper.getDeviceId();
		dataToSend.put(getString(R.string.METHOD), getString(R.string.MUpdate));
		dataToSend.put(getString(R.string.fDND), value?"N":"Y");
		dataToSend.put(getString(R.string.MUSER), puser_name);
		dataToSend.put(getString(R.string.fdevice_id), devid);
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));
		postMap(dataToSend, 1);
	}
	
	/**
	 * Sends the given value unchanged, unlike sendDndUpdate.
	 */
	protected void sendDndStatus(String value){
		HashMap<String,String> dataToSend = new HashMap<String,String>();
		String puser_name = PbxHelper.prefs.getString(getString(R.string.puser_name), "");

		
		String devid = helper.getDeviceId();
		dataToSend.put(getString(R.string.METHOD), getString(R.string.MUpdate));
		dataToSend.put(getString(R.string.fDND), value);
		dataToSend.put(getString(R.string.MUSER), puser_name);
		dataToSend.put(getString(R.string.fdevice_id), devid);
		dataToSend.put(getString(R.string.MVersion), getString(R.string.app_version));
		postMap(dataToSend, 1);
	}
	
	/**
	 * Hiding the panel restores the friend list and the white background. Showing it goes through
	 * showProfile, which fills the panel first.
	 */
	public void toggleProfile(){
		if(profileLayout.getVisibility()== View.VISIBLE){
			LinearLayout linRoot = (LinearLayout) findViewById(R.id.linRoot);
			profileLayout.setVisibility(View.GONE);
			friendListLayout.setVisibility(View.VISIBLE);
			linRoot.setBackgroundResource(R.color.white);
		}
		else{
			showProfile();
		}
		
	}

	
	/**
	 * The panel is populated before it becomes visible, so it never shows stale values.
	 */
	public void showProfile() {
		LinearLayout linRoot = (LinearLayout) findViewById(R.id.linRoot);
		populateProfile();
		profileLayout.setVisibility(View.VISIBLE);
		friendListLayout.setVisibility(View.GONE);
		profileLayout.requestFocus();
		linRoot.setBackgroundResource(R.color.primary);

	}
	
	/**
	 * Prefilled with the verified name, with word capitalisation on the input.
	 */
	protected void showChangeNameDialog() {

		try{
			if(dialog!=null){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}

		}
		catch(Exception e){

		}
		dialog = new Dialog(getParent());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		Rect displayRectangle = new Rect();
		Window window = getParent().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	
		LayoutInflater li = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.customcallpin, null);
		v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
		        
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}
		dialog.setContentView(v);
		final EditText etCallPin = (EditText)dialog.findViewById(R.id.etPhone);
		
		String nickString = getString(R.string.LabelName);
		nickString = helper.stripUnsafeChars(nickString);
		etCallPin.setHint(nickString);
		String name = helper.getVerifiedName();
		etCallPin.setText(name);
		TextView footNote =  (TextView)dialog.findViewById(R.id.footNote);
		TextView upNote =  (TextView)dialog.findViewById(R.id.upNote);
		TextView txtHeader =  (TextView)dialog.findViewById(R.id.txtHeader);
		Button btnCallPin =  (Button)dialog.findViewById(R.id.btnOk);
		footNote.setVisibility(View.GONE);
		
		upNote.setText(getString(R.string.LabelName));
		txtHeader.setText(getString(R.string.Change_Name));
		btnCallPin.setText(getString(R.string.BTN_Ok));
		
		Button btnCancelCallPin =  (Button)dialog.findViewById(R.id.btnCancel);
		etCallPin.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		
		btnCallPin.setOnClickListener(new NameDialogOkListener(this, etCallPin));
		btnCancelCallPin.setOnClickListener(new DialogCancelListener(this, etCallPin));
		dialog.setCancelable(true);
		dialog.show();

			
	}
	
	/**
	 * Numeric input; the footnote shows the local SMS notice that the other uses of this layout
	 * hide.
	 */
	protected void showValidatePhoneDialog() {
		try{
			if(dialog!=null){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}

		}
		catch(Exception e){

		}
		dialog = new Dialog(getParent());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		Rect displayRectangle = new Rect();
		Window window = getParent().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	
		LayoutInflater li = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.customcallpin, null);
		v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}
		dialog.setContentView(v);
		final EditText etCallPin = (EditText)dialog.findViewById(R.id.etPhone);
		etCallPin.setInputType(InputType.TYPE_CLASS_NUMBER);

		
		TextView footNote =  (TextView)dialog.findViewById(R.id.footNote);
		TextView upNote =  (TextView)dialog.findViewById(R.id.upNote);
		TextView txtHeader =  (TextView)dialog.findViewById(R.id.txtHeader);
		Button btnCallPin =  (Button)dialog.findViewById(R.id.btnOk);
		footNote.setText(getString(R.string.LocalSmsNotice));
		
		upNote.setText(getString(R.string.LabelPhone));
		txtHeader.setText(getString(R.string.Validate_Phone));
		btnCallPin.setText(getString(R.string.BTN_Ok));
		
		Button btnCancelCallPin =  (Button)dialog.findViewById(R.id.btnCancel);
	
		
		btnCallPin.setOnClickListener(new NumberDialogOkListener(this, etCallPin));
		
		btnCancelCallPin.setOnClickListener(new DialogDismissListener(this, etCallPin));
		
		
		dialog.setCancelable(true);
		dialog.show();
			
	}

	/**
	 * Makes the nickname label and field visible, which the other uses of this shared layout leave
	 * as inflated. The OK listener reads both fields.
	 */
	protected void showAddExtensionDialog() {
		try{
			if(dialog!=null){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}

		}
		catch(Exception e){

		}
		dialog = new Dialog(getParent());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		Rect displayRectangle = new Rect();
		Window window = getParent().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	
		LayoutInflater li = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.customcallpin, null);
		v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}
		dialog.setContentView(v);
		final EditText etCallPin = (EditText)dialog.findViewById(R.id.etPhone);
		etCallPin.setInputType(InputType.TYPE_CLASS_NUMBER);

		
		TextView footNote =  (TextView)dialog.findViewById(R.id.footNote);
		TextView upNote =  (TextView)dialog.findViewById(R.id.upNote);
		TextView txtHeader =  (TextView)dialog.findViewById(R.id.txtHeader);
		TextView upNoteNickName =  (TextView)dialog.findViewById(R.id.upNoteName);
		
		EditText etNickName =  (EditText)dialog.findViewById(R.id.etPhoneNick);
		upNoteNickName.setVisibility(View.VISIBLE);
		etNickName.setVisibility(View.VISIBLE);
		Button btnCallPin =  (Button)dialog.findViewById(R.id.btnOk);
		footNote.setVisibility(View.GONE);
		
		upNote.setText(getString(R.string.LabelExtension));
		txtHeader.setText(getString(R.string.Add_Extension));
		btnCallPin.setText(getString(R.string.BTN_ADD));
		
		Button btnCancelCallPin =  (Button)dialog.findViewById(R.id.btnCancel);
	
		
		btnCallPin.setOnClickListener(new AddExtensionDialogListener(this, etCallPin, etNickName));
		
		btnCancelCallPin.setOnClickListener(new SyncDialogListener(this, etCallPin));
		
		
		dialog.setCancelable(true);
		dialog.show();
			
	}

	/**
	 * Reloads only when the list was already built, so a restart on the signup layout skips the
	 * database.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(extensionList!=null){
			if(extensionAdapter!=null){
				loadExtensions();
			}
		}

		updateNoRegisterVisibility();
	}

	
	private void unregisterReceivers(){
		try{
			unregisterReceiver(receiver);
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Opens a fresh dialog, replacing any one still in the shared field.
	 */
	protected void showAddExtensionAgain(){
		showAddExtensionDialog();
	}
	
	

	protected void showChangeNameAgain(){
		showChangeNameDialog();
	}
	
	

	protected void showValidatePhoneAgain(){
		showValidatePhoneDialog();
	}
	
	/**
	 * The "PBXACTIVATED" preference, false by default, chooses between the full tab and the signup
	 * layout.
	 */
	protected void showStartupView(){
		if(PbxHelper.prefs.getBoolean(getString(R.string.PBXACTIVATED), false)){
			showActivatedLayout();
		}
		else{
			setupPbxLayout();
		}
	}
	
	
	
	
	 
	    /**
	     * allExtensions holds every database row for this extension. filteredExtensions is the
	     * visible subset and is the list object the adapter displays.
	     */
	    private ArrayList allExtensions = new ArrayList();
	    private ArrayList filteredExtensions = new ArrayList();
	    
	    /**
	     * Replaces allExtensions with this extension's friend rows and returns false when there
	     * are none. voipService must be bound, because the database is opened through it. Names
	     * and cell numbers are stored encrypted and decrypted here; the id, approval and nick are
	     * stored as they are.
	     */
	    public boolean loadFriends(){

			allExtensions.clear();
			boolean retVal = true;
		SQLiteDatabase db = voipService.openDatabase();
		List query = new ArrayList();
		List colums = new ArrayList();
		List where = new ArrayList();
		List order = new ArrayList();
		
		query.add("*");
		// The extension is placed unquoted in the condition. A like pattern of '%%' matches every
		// non-null name, and the ordering by fid travels inside the where text, since the order
		// list passed below is empty.
		String whereClause = getString(R.string.dbColUID) + " = " + helper.getExtension() + " and name like '%" + "" + "%' ORDER BY fid ASC";
		where.add(whereClause);
		String sql = sqlHelper.selectSql("friend", query, where, order);
		
		Cursor c = db.rawQuery(sql, null);
		// Rows are read from the first until the cursor passes the last; column positions are
		// looked up again on each row.
		if (c.getCount() > 0) {		    
	        c.moveToFirst();
	        
	    	while(!c.isAfterLast())
	    	{
				int nameIndex = c.getColumnIndex(getString(R.string.dbColName));
				int fidIndex = c.getColumnIndex(getString(R.string.dbColFID));
				int cellIndex = c.getColumnIndex(getString(R.string.dbColCell));
				int approveIndex = c.getColumnIndex(getString(R.string.dbColApprove));
				int nickIndex = c.getColumnIndex(getString(R.string.dbColNick));
				String name = c.getString(nameIndex);
				String fid = c.getString(fidIndex);
				String cellNumber = c.getString(cellIndex);
				String nickname = c.getString(nickIndex);
				String approved = c.getString(approveIndex);
				
				HashMap tmp = new HashMap();
				
					tmp.put(getString(R.string.fcname), helper.decryptText(name));
					tmp.put(getString(R.string.rCell_number), helper.decryptText(cellNumber));
					tmp.put(getString(R.string.rUserid), fid);
					tmp.put(getString(R.string.rApproved), approved);
					tmp.put(getString(R.string.rNick), nickname);

				ExtensionEntry tempEntry =new ExtensionEntry(tmp,false);
				allExtensions.add(tempEntry);

		        c.moveToNext();
	    	}
	    	
		} else {
			helper.logMessage("No records found");
			retVal = false;
		}
		// The cursor is closed on both paths; the database returned by the service is left open.
		c.close();
		
		return retVal;
		
	}
	    /**
	     * Sends directly, with no null check, progress dialog, busy flag or timeout.
	     */
	    public void sendMapToServer(HashMap  dataToSend, int isPbx){
			voipService.sendDataToServer(dataToSend, isPbx);
	    }

	    
		/**
		 * Returns the packet id on success. Otherwise it returns "-1" when the map's text is 3000
		 * characters or longer, "-2" while busy and "-3" without a bound service. The timeout
		 * fires after 6000 ms when the service is connected, and on the next message-loop pass
		 * when it is not. new Handler() binds to the calling thread's Looper, so this must run on
		 * the UI thread.
		 */
		public String postMap(HashMap  dataToSend, int isPbx){
			String retVal = "-1";
			if(voipService!=null){
				if(!busy){
					if(dataToSend.toString().length()<3000){
						helper.logMessage("postMap " + dataToSend.toString());
						showProgress(getString(R.string.PLZ_WAIT), true);
						int packetId = voipService.sendDataToServer(dataToSend, isPbx);
						busy = true;
						 // The handler is replaced on each send; the runnable is kept in
						 // pendingRequests under its packet id.
						 handler =new Handler();
						 Runnable r= new  ResponseTimeoutTask(this, packetId, dataToSend);
						int delay = 0;
						if(voipService.isConnected){
							delay = 6000;
						}
						handler.postDelayed(r, delay);
						pendingRequests.put(String.valueOf(packetId), r);

						
						
						
						retVal = String.valueOf(packetId);
					}
					else{
						// too large
						retVal = "-1";
					}
				}
				else{
					
					// link is busy
					retVal = "-2";
				}
			}
			else{
				// voip service is null
				retVal = "-3";
				
			}
			return retVal;
		}
		/**
		 * Safe to call with no dialog created; the dialog's dismiss listener runs on dismissal.
		 */
		public void dismissProgress(){
			
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			
		}
		
		
	    /**
	     * Builds a new dialog only when none is showing. An empty message keeps the layout's
	     * default text. Any failure, for example from a missing parent window, is caught and
	     * logged.
	     */
	    public void showProgress(String message,boolean cancelable){

	    	try{
			if(progressDialog==null||!progressDialog.isShowing()){
				progressDialog = new Dialog(getParent());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				
				Rect displayRectangle = new Rect();
				Window window = getParent().getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			
				LayoutInflater li = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = li.inflate(R.layout.default_progress, null);
				v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
				 progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.setContentView(v);
				TextView tvMessage = (TextView) progressDialog.findViewById(R.id.txtMsg);

				if(!message.equalsIgnoreCase("")){
					tvMessage.setText(message);
				}
				
				// postMap passes true, so the user can cancel the spinner; the dismiss listener is
				// set either way.
				progressDialog.setCancelable(cancelable);
				
			    progressDialog.setOnDismissListener(new ProgressDismissListener(this));

				fadeOutBackground();
				progressDialog.show();
				
			}
	    	}
	    	catch (Exception e) {
	    		helper.logMessage(e.getMessage());
	    	}
	    	
	    	
	    	
	    }
		
	    
	       /**
	        * Paints the root view black and fades the content from full to 30% opacity over 100
	        * ms; fillAfter keeps it dimmed until fadeInBackground runs.
	        */
	       public void fadeOutBackground() {
	    	   		   getWindow().getDecorView().findViewById(android.R.id.content).getRootView().setBackgroundColor(Color.BLACK);
	    	   	   
	    	   
	    	        View parentLayout = getWindow().getDecorView().findViewById(android.R.id.content);
	    	    Animation fade = new AlphaAnimation(1.0f, 0.3f);
	    	    fade.setDuration(100);
	    	    fade.setFillAfter(true);
	    	        parentLayout.startAnimation(fade);
	    	    
	    	}

	    	 
	    	/**
	    	 * Reverses the fade from 30% to full opacity over 100 ms on the content view.
	    	 */
	    	public void fadeInBackground() {
	    		View parentLayout = getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

	    		
	    	    View parentLayout2 = getWindow().getDecorView().findViewById(android.R.id.content);
	    	    Animation fade = new AlphaAnimation(0.3f, 1.0f);
	    	    fade.setDuration(100);
	    	    fade.setFillAfter(true);
	    	    parentLayout2.startAnimation(fade);
	    	
	    	}
	    	
	    	 /**
	    	  * An empty message is replaced by the generic error string. The dialog offers only an
	    	  * OK button, and any failure while showing it is printed rather than thrown.
	    	  */
	    	 public void showError(String message){
	    			try{
	    				if(message.equalsIgnoreCase("")){
	    					message = getString(R.string.Error);
	    				}
	    				helper.showConfirmDialog(message, getString(R.string.pbx_name), true, "" , getString(R.string.BTN_Ok),  null, null);
	    				
	    			}
	    			catch(Exception e){
	    				e.printStackTrace();
	    			}
	    	 }

	    /**
	     * Uses its own local dialog, so it does not replace the shared dialog field; nick must not
	     * be null.
	     */
	    protected void showExtensionMenu(final String userid, final String name, final String nick) {
	  
		    final Dialog dialog = new Dialog(getParent());
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			 Rect displayRectangle = new Rect();
			 Window window = getWindow();
			 window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			
			  LayoutInflater li=(LayoutInflater)this.getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  View v=li.inflate(R.layout.extensionmenu,null);
		        v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));

		    dialog.setContentView(v);
            dialog.setCancelable(true);

            LinearLayout linAddNick = (LinearLayout) dialog.findViewById(R.id.AddNick);
            LinearLayout linEdit = (LinearLayout) dialog.findViewById(R.id.linEdit);
            LinearLayout linDelete = (LinearLayout) dialog.findViewById(R.id.linDelete);
            TextView txtAddNick = (TextView)dialog.findViewById(R.id.txtAddNick);
            // A non-empty nick switches the label to change the nick.
            if(!nick.equalsIgnoreCase("")){
        	    txtAddNick.setText(getString(R.string.menu_changenick));

            }

            // Each listener receives the dialog so it can close it after acting.
            linAddNick.setOnClickListener(new NickMenuListener(this,  userid, nick, dialog));
            linEdit.setOnClickListener(new EditMenuListener(this,dialog));
            linDelete.setOnClickListener(new DeleteMenuListener(this, userid, dialog));
            dialog.show();

	}
	       
	                    // bubble sort by display key: nick, else name, else extension; unapproved entries without a nick go last
	                    private void sortExtensions(ArrayList tmpContacts){
	            	   
	            			// Classic bubble sort: every pass moves the largest key to position
	            			// len, so each pass checks one fewer pair.
	            			int len = tmpContacts.size() - 1;
	            			int j;
	            			while(len > 0)
	            			{
	            				for (j = 0; j < len;j++)
	            				{
	            	    				String tmpName = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.fcname)).toString();
	                				String tmpNick = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.rNick)).toString();
	                				String tempExtn = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.rUserid)).toString();
	                				String tempApprove = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.rApproved)).toString();


	            	    				
	            					String tmpName2 =((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.fcname)).toString();
                				String tmpNick2 = ((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.rNick)).toString();

                				String tempExtn2 = ((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.rUserid)).toString();
                				String tempApprove2 = ((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.rApproved)).toString();

	            	    				
	                				// Worked keys: an unapproved entry with no nick and id 105
	                				// gets "ZZZZ105"; an approved entry with nick "Bob" gets
	                				// "Bob"; one with no nick but name "Ann" gets "Ann"; one with
	                				// neither and id 7 gets "7". Ignoring case, these sort as "7",
	                				// "Ann", "Bob", "ZZZZ105".
	                				tmpName = (tempApprove.equalsIgnoreCase(""))? (tmpNick.equalsIgnoreCase("")?"ZZZZ" + tempExtn:tmpNick) :   (tmpNick.equalsIgnoreCase("")?(tmpName.equalsIgnoreCase("")?tempExtn:tmpName):tmpNick); 
									tmpName2 = (tempApprove2.equalsIgnoreCase(""))? (tmpNick2.equalsIgnoreCase("")?"ZZZZ" + tempExtn2:tmpNick2) :   (tmpNick2.equalsIgnoreCase("")?(tmpName2.equalsIgnoreCase("")?tempExtn2:tmpName2):tmpNick2); 
	            					int compared = tmpName.compareToIgnoreCase(tmpName2);
	            	    				if (compared > 0)
	            					{
	            						// replace two values with one another swappy swappy
	            						 ExtensionEntry tempy =  (ExtensionEntry) tmpContacts.get(j);
	            						tmpContacts.set(j, tmpContacts.get(j+1));
	            						tmpContacts.set(j+1, tempy);
	            					}
	            				}
	            				len--;
	            			}
	            			
	            			
	            		
	                		// A second bubble pass moves entries with an empty key towards the
	                		// end. A key is empty only for an approved entry whose nick, name and
	                		// user id are all empty.
	                		len = tmpContacts.size() - 1;

	            			while(len > 0)
	            			{
	            				for (j = 0; j < len;j++)
	            				{
	        					String tmpName = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.fcname)).toString();
	            				String tmpNick = (((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.rNick)).toString());
	            				String tempExtn = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.rUserid)).toString();
	            				String tempApprove = ((ExtensionEntry)tmpContacts.get(j)).extras.get(getString(R.string.rApproved)).toString();


	        					
		            			String tmpName2 =((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.fcname)).toString();
               				    String tmpNick2 = ((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.rNick)).toString();

	            	    				
               				String tempExtn2 = ((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.rUserid)).toString();
            				String tempApprove2 = ((ExtensionEntry)tmpContacts.get(j+1)).extras.get(getString(R.string.rApproved)).toString();
	                				tmpName = (tempApprove.equalsIgnoreCase(""))? (tmpNick.equalsIgnoreCase("")?"ZZZZ" + tempExtn:tmpNick) :   (tmpNick.equalsIgnoreCase("")?(tmpName.equalsIgnoreCase("")?tempExtn:tmpName):tmpNick); 
     						tmpName2 = (tempApprove2.equalsIgnoreCase(""))? (tmpNick2.equalsIgnoreCase("")?"ZZZZ" + tempExtn2:tmpNick2) :   (tmpNick2.equalsIgnoreCase("")?(tmpName2.equalsIgnoreCase("")?tempExtn2:tmpName2):tmpNick2); 

            	    				
            	    				

	            					int compared = tmpName.compareToIgnoreCase(tmpName2);
	            	    				// An empty key compares below any non-empty one, so the
	            	    				// pair is swapped and the empty entry moves one step back.
	            	    				if ((tmpName.equalsIgnoreCase(""))&&(compared < 0))
	            					{
	            						// replace two values with one another swappy swappy
	            						 ExtensionEntry tempy =  (ExtensionEntry) tmpContacts.get(j);
	            						tmpContacts.set(j, tmpContacts.get(j+1));
	            						tmpContacts.set(j+1, tempy);
	            					}
	            				}
	            				len--;
	            			}
	                }
}
