/*
 * Hosts the main tabbed screen of a VoIP/PBX dialer. On create it either backs out, when the app's
 * task is rooted at the call-control activity, or checks stored account credentials and builds the
 * front view. Building the front view starts and binds the DraredexVoip service, registers one
 * shared broadcast receiver for many actions, creates SQLite tables once (tracked by preference
 * flags), adds the tabs and fills the header. Most state lives in the static PbxHelper preferences
 * and editor, which many methods read and commit in turn. Helper listener and task classes get
 * this activity and call back into its methods, such as showMenuDialog, showUpdateDialog,
 * migrateFromBundle and exitApp. On every resume, handleMigration checks for the companion dialer
 * package and either asks it to migrate or builds the front view once.
 */
package com.draredex.mimgulf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draredex.service.DraredexVoip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends TabActivity {

	private LinearLayout appBar;
	private boolean pending = false;
	/**
	 * Nothing in this class sets this to false. onResume re-sends a registration request only when
	 * it is false.
	 */
	public boolean screenOn = true;
	/**
	 * Starts true and is set false only when checkRegistration sends the user to Registration, or
	 * by exitApp. onCreate starts HomeRefreshTask only when it is false at that point.
	 */
	boolean registrationPending = true;
	/**
	 * Holds the tab index of the PBX tab, or -1 when no PBX tab was added. showMenuDialog compares
	 * the current tab against it, so -1 never matches.
	 */
	public int pbxTabIndex = 1;
	public String appName = "Social PBX";
	/**
	 * Stops handleMigration from building the front view a second time on later resumes.
	 */
	boolean frontViewShown = false;
	/**
	 * When this package is installed, onCreate skips the front view and handleMigration runs the
	 * migration path instead.
	 */
	public String dialerPackage = "com.draredex.gplexdialer";
	/**
	 * Keeps handleMigration from registering the migration-response filter more than once.
	 */
	boolean migrateReceiverRegistered = false;
	/**
	 * Set before registration is attempted, so registerReceivers runs its body at most once per
	 * activity instance.
	 */
	boolean receiversRegistered = false;
	public static String gcmSenderId = "YOUR_GCM_SENDER_ID";
	public GoogleCloudMessaging gcmInstance;
	/**
	 * Empty until registerGcm reads a stored id. An empty value makes registerGcm start
	 * HomeRegisterTask, and saveGcmRegId persists whatever value is here.
	 */
	public String gcmRegId = "";
	PbxHelper utils;
	/**
	 * Stays null until it is assigned outside this class. bindVoipService binds only while it is
	 * null.
	 */
	DraredexVoip voipService;
	/**
	 * Recomputed by setupTabs from the installed PBX package version, then cleared again if the
	 * PBX tab is not added.
	 */
	boolean pbxTabEnabled = true;
	ImageView registrationIcon, pbxRegistrationIcon;
	/**
	 * Kept so a later showCallPinDialog call can dismiss a dialog that is still showing before it
	 * builds a new one.
	 */
	Dialog callPinDialog;
	/**
	 * Set true in onCreate, then overwritten by showFrontView with the stored "serviceRunning"
	 * preference, which defaults to false.
	 */
	boolean serviceRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView in showFrontView, because the window feature can only be
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		utils = new PbxHelper(this);
		// If this app's task is rooted at CommonCallControl, onBackPressed finishes this activity
		// by default, so no view, receiver or service is set up.
		if (isCallControlActive(getApplicationContext())) {
			onBackPressed();
		} else {
			serviceRunning = true;
			utils.cancelAllNotifications();
			// When the dialer package is present nothing more happens here; onResume calls
			// handleMigration, which takes over.
			boolean dailerInstalled = isPackageInstalled(dialerPackage);
			if (!dailerInstalled) {
				// A false result means checkRegistration has already launched Registration and
				// finished this activity.
				if (checkRegistration()) {
					showFrontView();
					utils.logMessage("TRUE RETURNED");
					registerGcm();
					// Passing an empty string makes checkForUpdate fall back to the "updatedata"
					// JSON stored in preferences.
					checkForUpdate("");
					if (!registrationPending) {
						new HomeRefreshTask(this).execute();
					}

				}
			}
		}
	}

	final void clearFilesOnRestart() {
		Log.d("debug4", "deleting files 154");
		utils.deleteLiteFile();
	}

	public void showFrontView() {
		frontViewShown = true;
		// The layout has to be set before the findViewById calls below. Both icon views have to be
		// found before updateHeader, because setHeaderMode uses registrationIcon.
		setContentView(R.layout.frontview);
		registrationIcon = (ImageView) findViewById(R.id.imgRegistration);
		pbxRegistrationIcon = (ImageView) findViewById(R.id.imgPBXRegistration);
		this.serviceRunning = PbxHelper.prefs.getBoolean("serviceRunning", false);
		// The service is started before it is bound, so it is a started service and keeps running
		// after the activity unbinds in onDestroy.
		startVoipService();
		registerReceivers();
		createDatabases();
		setupTabs();
		updateHeader();
		bindVoipService();
		clearOldFilesOnUpdate();

		// Clears the forceClose flag that exitApp sets and resets mCount to 0 each time the front
		// view is built.
		PbxHelper.prefsEditor.putBoolean("forceClose", false);
		PbxHelper.prefsEditor.putInt("mCount", 0);
		PbxHelper.prefsEditor.commit();
	}

	/**
	 * Compares the stored "lastVer" with the app_version resource, ignoring case. Example: stored
	 * "1.2" and resource "1.3" delete the folder and store "1.3". On the first run the stored
	 * value defaults to an empty string, so a non-empty resource also causes a delete.
	 */
	public void clearOldFilesOnUpdate() {
		// delete old file if build is updated
		String lastVer = getString(R.string.app_version);
		if (!PbxHelper.prefs.getString("lastVer", "").equalsIgnoreCase(lastVer)) {
			// The folder is the external storage root joined with "/" and the app_name string.
			deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)));
			PbxHelper.prefsEditor.putString("lastVer", lastVer);
			PbxHelper.prefsEditor.commit();
		}
	}

	/**
	 * Deletes depth-first: children are removed before their directory, because File.delete fails
	 * on a directory that is not empty.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		try {
			utils.logMessage("deleting directory");

			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(child);
				}
			}
			// Any exception in this call, for example from a null child listing, is swallowed.
			// That entry is then left in place, and the parent call goes on with its other
			// children.
			fileOrDirectory.delete();
		} catch (Exception ex) {

		}
	}

	/**
	 * Returns false only in a premium build ("1") where the brand code or auth id is still empty
	 * after the fallback load. Every other case returns true. When both values already exist, the
	 * fallback is skipped, the premium re-check finds them present and the result is true.
	 */
	private boolean checkRegistration() {

		boolean result=true;
		String bCode = PbxHelper.prefs.getString(getString(R.string.brand_code), "");
		String authId = PbxHelper.prefs.getString(getString(R.string.auth_id), "");
		boolean autoCofigSuccesful = false;
		if (authId.equalsIgnoreCase("") || bCode.equalsIgnoreCase("")) {
			// no information is found in internal storage
			autoCofigSuccesful = loadBrandFromPrefs();
		}

		// The flag is also false when the credentials were already present, so this branch is
		// entered then too; the re-read below decides the outcome.
		if (!autoCofigSuccesful) {
			// check if app didn't load account on startup(if can receieve call
			// or not)
			if (getString(R.string.isPremium).equalsIgnoreCase("1")) {
				if (PbxHelper.prefs.getString(getString(R.string.auth_id), "").equalsIgnoreCase("") || PbxHelper.prefs.getString(getString(R.string.brand_code), "").equalsIgnoreCase("")) {
					// if auto config from internal storage also not succesful
					registrationPending = false;
					// Hands control to the Registration screen and closes this activity; the
					// caller must not build the UI after a false return.
					Intent intent = new Intent(HomeActivity.this, Registration.class);
					startActivity(intent);
					finish();
					result = false;
				}
			}
		}
		return result;
 	}

	private void startVoipService() {
		Intent startServiceIntent = new Intent(this, DraredexVoip.class);
		// The "start" extra is 1; startService runs the service's start command with it before
		// bindVoipService binds to it.
		startServiceIntent.putExtra("start", 1);
		startService(startServiceIntent);
	}

	private void stopVoipService() {
		Intent startServiceIntent = new Intent(this, DraredexVoip.class);
		startServiceIntent.putExtra("stop", 1);
		stopService(startServiceIntent);
	}

	/**
	 * One receiver instance serves every action registered below. A single unregisterReceiver call
	 * removes all of its filters at once.
	 */
	private BroadcastReceiver receiver = new HomeBroadcastReceiver(this);

	private void registerReceivers() {
		if (receiversRegistered) {
			return;
		}
		// Set before the try block, so if a registration throws partway through, the remaining
		// filters are not retried later.
		receiversRegistered = true;
		try {
			registerReceiver(receiver, new IntentFilter("setTabDialPad"));
			registerReceiver(receiver, new IntentFilter("menusetting"));
			registerReceiver(receiver, new IntentFilter("menuabout"));
			registerReceiver(receiver, new IntentFilter("brandpin"));
			registerReceiver(receiver, new IntentFilter("exitapp"));
			registerReceiver(receiver, new IntentFilter("showalert"));
			registerReceiver(receiver, new IntentFilter("showmenu"));
			registerReceiver(receiver, new IntentFilter(getString(R.string.pbxaddremovebroadcast)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.ActionPbxBrandUpdate)));
			registerReceiver(receiver, new IntentFilter("showAlphaPin"));
			registerReceiver(receiver, new IntentFilter(getString(R.string.updateavailable)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.socialupdateavailable)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.brandbroadcast)));
			registerReceiver(receiver, new IntentFilter(getString(R.string.registrationaction)));
			// Screen on and off broadcasts reach only receivers registered at runtime, so they are
			// added here in code.
			IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter2.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(receiver, filter2);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onRestart() {

		try {
			// Runs the registration check again on return to this activity and may redirect to
			// Registration; receivers are re-registered only when the check passes, and the guard
			// inside makes that a no-op after the first time.
			if (checkRegistration()) {
				registerReceivers();
			}
			utils.logMessage("home act on restart");
			utils.cancelAllNotifications();
			if (voipService != null) {
				utils.logMessage("home act service not null");
				// When the service is not connected, both icons show offline. Otherwise each icon
				// follows its own flag: isRegistered for the main account and isPRegistered for
				// the PBX account.
				if (!voipService.isConnected) {
					registrationIcon.setImageResource(android.R.drawable.presence_offline);
					pbxRegistrationIcon.setImageResource(android.R.drawable.presence_offline);
					utils.logMessage("home act not connected");

				} else {
					registrationIcon.setImageResource(voipService.isRegistered ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
					pbxRegistrationIcon.setImageResource(voipService.isPRegistered ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
					utils.logMessage("home act reg = " + voipService.isRegistered);
				}
				utils.logTagged("registration message from on restart home activity", "REGDEBUG");
				// Asks the service to register again each time the activity restarts. Any
				// exception in this block is printed, and super.onRestart still runs afterwards.
				voipService.sendRegistrationRequest();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver was never registered or was already
			// removed by exitApp; the empty catch absorbs that.
			if (receiver != null)
				unregisterReceiver(receiver);
		} catch (Exception ex) {
		}
		try {
			utils.logMessage("Homeactivity stop");

			// Unbinds through the application context because bindVoipService bound through it;
			// the unbind must use the same context.
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (screenOn) {
			utils.logMessage("screen turned off");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// screenOn false means the device is waking from sleep, so a new registration request is
		// sent when the service is bound.
		if (!screenOn) {// wake up from sleep
			if (voipService != null) {
				voipService.sendRegistrationRequest();
				utils.logTagged("registration message from on resume home activity", "REGDEBUG");
			}
		}
		utils.cancelAllNotifications();
		// Runs on every resume, so a dialer installed while the app was in the background is
		// noticed, and a front view that was skipped earlier is built.
		handleMigration();
		
	}

	private void setupTabs() {
		appBar = (LinearLayout) findViewById(R.id.appbar);
		final TextView txtPName = (TextView) findViewById(R.id.txtPBXName);
		LinearLayout pbxHeader = (LinearLayout) findViewById(R.id.pbxHeader);

		pbxHeader.setOnClickListener(new HomeGoClickListener(this));

		txtPName.setOnClickListener(new HomeAddNameClickListener(this, txtPName));

		final TabHost tabhost = getTabHost();
		// An absent PBX package gives 0, so the PBX tab stays eligible. Example: versionCode 12
		// makes pbxTabEnabled false, while 8 keeps it true.
		int verionCode = getPbxVersionCode();

		if (verionCode < 9) {
			pbxTabEnabled = true;
		} else {
			pbxTabEnabled = false;
		}
		// Dial Pad
		Intent dialPad = new Intent().setClass(this, TabDialPad.class);
		tabhost.newTabSpec("Dial Pad").setIndicator("Dial Pad").setContent(dialPad);
		// The flag is added before addTab receives this intent, so the tab content starts with
		// CLEAR_TOP.
		dialPad.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addTab("Dial Pad", R.drawable.dialpad, dialPad);

		// PBX
		if (PbxHelper.prefs.getString("PBX_PAGE", "Y").equalsIgnoreCase("Y") && pbxTabEnabled && !getString(R.string.isPremium).equalsIgnoreCase("1")) {
			// The PBX tab needs three things: the "PBX_PAGE" preference (default "Y"), an eligible
			// PBX package version and a non-premium build. It is added second, right after the
			// dial pad, which is why the index is 1.
			Intent pbxIntent = new Intent().setClass(this, TabPBX.class);
			tabhost.newTabSpec("PBX").setIndicator("PBX").setContent(pbxIntent);
			pbxIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The tab tag and label come from appName, not the literal "PBX" used in the spec
			// above.
			addTab(appName, R.drawable.extension, pbxIntent);

			pbxTabIndex = 1;
		} else {
			// Both values are reset, so later checks in showMenuDialog and elsewhere see that no
			// PBX tab exists.
			pbxTabIndex = -1;
			pbxTabEnabled = false;
		}

		// Call Log
		Intent callLog = new Intent().setClass(this, TabCallLog.class);
		tabhost.newTabSpec("Call Log").setIndicator("Call Log").setContent(callLog);
		callLog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addTab("Call Log", R.drawable.calllog, callLog);

		// Contacts
		Intent contacts = new Intent().setClass(this, TabContacts.class);
		tabhost.newTabSpec("Contacts").setIndicator("Contacts").setContent(contacts);
		contacts.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addTab("Contacts", R.drawable.contacts, contacts);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// get the width of device from metrics in pixels
		int screenWidthPixels = metrics.widthPixels;
		int childCount = tabhost.getTabWidget().getChildCount();

		int requiredWidth = (int) (screenWidthPixels / 2.7);
		int totalWidth = 0;
		for (int i = 0; i < childCount; i++) {
			int currentTabWidth = tabhost.getTabWidget().getChildAt(i).getLayoutParams().width;
			totalWidth = totalWidth + currentTabWidth;
		}
		// Setting a click listener on each indicator view replaces the TabWidget's own tab
		// switching. Selection on tap then depends on HomeTabClickListener, which is given the
		// tab's index.
		for (int i = 0; i < childCount; i++) {
			getTabWidget().getChildAt(i).setOnClickListener(new HomeTabClickListener(this, i));
		}

		// SettingIcon
		ImageView imgOption = (ImageView) findViewById(R.id.imgOptionLogo);
		imgOption.setOnClickListener(new HomeDirectClickListener(this));

		// The crash report prompt appears only when the debug resource is "1" and a non-empty
		// "crashreport" preference is stored.
		if (getString(R.string.debug).equalsIgnoreCase("1"))
			if (!PbxHelper.prefs.getString("crashreport", "").equalsIgnoreCase("")) {
				showCrashReportDialog();
			}

		// The change listener is attached after all tabs exist, so adding the tabs above does not
		// call it.
		getTabHost().setOnTabChangedListener(new HomeTabChangeListener(this));

	}

	protected void sendPbxMenuBroadcast(int btnIndex) {
		Intent headerMenuIntent = new Intent(getString(R.string.PBXTABCLICKED));
		// The extra "menu" is an int here but a String in sendActionMenuBroadcast; receivers of
		// each action must read the matching type.
		headerMenuIntent.putExtra("menu", btnIndex);
		sendBroadcast(headerMenuIntent);
	}

	public int getPbxVersionCode() {
		if (isPackageInstalled("com.gtalkpbx")) {
			return getPackageVersion("com.gtalkpbx");
		} else
			return 0;
	}

	/**
	 * Returns 0 when the package is not installed, after printing the lookup failure.
	 */
	public int getPackageVersion(String packageName) {
		int version = 0;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			version = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private void showCrashReportDialog() {

		// showAlertMessage prepares utils.dialogBuilder, and the buttons below are added to that
		// shared builder, so this call must come first.
		utils.showAlertMessage("Application crashed last time unexpectedly,mail error report?", "App Crashed");
		utils.dialogBuilder.setPositiveButton("Mail", new CrashReportEmailListener(this));
		utils.dialogBuilder.setNegativeButton("Cancel", new CrashReportClearListener(this));
		utils.dialogBuilder.show();
	}

	protected void showMenuDialog() {
		// Picks the PBX menu layout only when the PBX tab is current; with pbxTabIndex at -1 the
		// app menu is always used.
		boolean showPbxMenu = getTabHost().getCurrentTab() == pbxTabIndex;

		final Dialog menuDialog = new Dialog(this);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Rect rectAngle = new Rect();
		Window window = getWindow();
		// Uses the visible display frame, which leaves out system bars. Example: a 1080 px wide
		// frame gives a minimum width of 972 px, which is 90 percent.
		window.getDecorView().getWindowVisibleDisplayFrame(rectAngle);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reasonLayout = inflater.inflate(showPbxMenu ? R.layout.custompbxmenu : R.layout.customappmenu, null);
		reasonLayout.setMinimumWidth((int) (rectAngle.width() * 0.9f));
		menuDialog.setContentView(reasonLayout);
		menuDialog.setCancelable(true);

		// The brand and setting rows exist only in the app menu layout, so they are looked up only
		// in that case. The brand row is hidden in premium builds but still gets its listener.
		if (!showPbxMenu) {
			LinearLayout linBrand = (LinearLayout) menuDialog.findViewById(R.id.linBrand);
			if (getString(R.string.isPremium).equalsIgnoreCase("1"))
				linBrand.setVisibility(View.GONE);
			LinearLayout linSetting = (LinearLayout) menuDialog.findViewById(R.id.linSetting);
			
			linBrand.setOnClickListener(new HomeOptionDismissListener(this, menuDialog));
			linSetting.setOnClickListener(new HomeNoticeDismissListener(this, menuDialog));
		}

		// The about and exit rows are in both layouts. The about listener is told which menu is
		// open, so it can pick the PBX or app variant.
		LinearLayout linAbout = (LinearLayout) menuDialog.findViewById(R.id.linAbout);
		LinearLayout linExit = (LinearLayout) menuDialog.findViewById(R.id.linExit);

		linAbout.setOnClickListener(new HomeToggleDismissListener(this, showPbxMenu, menuDialog));
		linExit.setOnClickListener(new HomeDismissThenOpenListener(this, menuDialog));
		if (showPbxMenu) {

			// activate phone
			LinearLayout linActivatePhone = (LinearLayout) menuDialog.findViewById(R.id.linActivatePhone);
			// The activate-phone row is hidden, but its listener is still attached.
			linActivatePhone.setVisibility(View.GONE);
			linActivatePhone.setOnClickListener(new HomeRefreshDismissListener(this, menuDialog));

			// Activate PBX
			LinearLayout linActivateName = (LinearLayout) menuDialog.findViewById(R.id.linActivateName);
			linActivateName.setOnClickListener(new HomeFetchDismissListener(this, menuDialog));

			LinearLayout linProfile = (LinearLayout) menuDialog.findViewById(R.id.linProfile);
			linProfile.setOnClickListener(new HomeHandleDismissListener(this, menuDialog));

			// add extension
			LinearLayout linAddExtension = (LinearLayout) menuDialog.findViewById(R.id.linAddExtension);
			linAddExtension.setOnClickListener(new HomeEnterDismissListener(this, menuDialog));

		}
		menuDialog.show();

	}

	protected void showAddExtensionMenu() {
		sendActionMenuBroadcast(getString(R.string.menu_Addextension));
	}

	protected void showNameMenu() {
		sendActionMenuBroadcast(getString(R.string.MenuName));
	}

	protected void showHeaderMenu() {
		sendActionMenuBroadcast(getString(R.string.MenuHeader));
	}

	protected void showProfileMenu() {
		sendActionMenuBroadcast(getString(R.string.MenuProfile));
	}

	protected void showPhoneMenu() {
		sendActionMenuBroadcast(getString(R.string.MenuPhone));
	}

	/**
	 * Every showXxxMenu method above sends this one action, and the chosen menu's resource string
	 * travels in the "menu" extra.
	 */
	public void sendActionMenuBroadcast(String menu) {
		Intent headerMenuIntent = new Intent(getString(R.string.PBXACTIONMENU));
		headerMenuIntent.putExtra("menu", menu);
		sendBroadcast(headerMenuIntent);
	}

	protected void showCallPinDialog() {
		try {
			// Dismisses a previous PIN dialog that is still on screen before a new one replaces
			// the reference; errors during dismissal are ignored.
			if (callPinDialog != null)
				if (callPinDialog.isShowing())
					callPinDialog.dismiss();
		} catch (Exception ex) {
		}

		callPinDialog = new Dialog(this);
		callPinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Rect rectAngle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectAngle);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reasonLayout = inflater.inflate(R.layout.customcallpin, null);
		// The width is set the same way as in showMenuDialog: 90 percent of the visible frame
		// width.
		reasonLayout.setMinimumWidth((int) (rectAngle.width() * 0.9f));

		// Below API 21 the dialog window gets a solid black background; newer levels keep the
		// default window background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			callPinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}

		callPinDialog.setContentView(reasonLayout);
		final EditText etPhone = (EditText) callPinDialog.findViewById(R.id.etPhone);
		final Button btnOk = (Button) callPinDialog.findViewById(R.id.btnOk);
		Button btnCancel = (Button) callPinDialog.findViewById(R.id.btnCancel);
		// The OK listener gets the phone field, so it can read the entered number when tapped.
		btnOk.setOnClickListener(new HomeNumberSubmitListener(this, etPhone));

		btnCancel.setOnClickListener(new HomeDismissDialogListener(this));
		callPinDialog.setCancelable(true);
		callPinDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true lets the inflated options menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known item id maps to one action. The method returns true for every item, including
		// ids not listed here.
		if (item.getItemId() == R.id.menu_settings) {
			openSettings();
		} else if (item.getItemId() == R.id.menu_brandpin) {
			openBrandPin();
		} else if (item.getItemId() == R.id.menu_exit) {
			showExitDialog(false);
		} else if (item.getItemId() == R.id.menu_about) {
			showAboutDialog(false);
		}
		return true;
	}

	public void sendDownloadService(String url) {
		Intent downloadServiceIntent = new Intent(HomeActivity.this, DownloadService.class);
		// DownloadService receives the address in the "url" extra.
		downloadServiceIntent.putExtra("url", url);
		startService(downloadServiceIntent);
	}

	/**
	 * Creates three tables in the "gtalkpbx" database, each guarded by its own preference flag. A
	 * flag is set only after its execSQL call returns, so a table whose creation throws is tried
	 * again on the next front view. "dbCreated" tracks only the calllog table.
	 */
	private void createDatabases() {
		// create database if it is not created
		boolean dbCreated = PbxHelper.prefs.getBoolean("dbCreated", false);
		// The contact flag is read inverted: a missing "localcontactcreated" preference means the
		// table must still be made.
		boolean pbxTableCreated = PbxHelper.prefs.getBoolean("pbxTableCreated", false);
		boolean createContactTable = !PbxHelper.prefs.getBoolean("localcontactcreated", false);
		if (!dbCreated) {

			SQLiteDatabase db = this.openOrCreateDatabase("gtalkpbx", MODE_PRIVATE, null);
			SqlQueryBuilder sqlBuilder = new SqlQueryBuilder();
			List<String> fields = new ArrayList<String>();
			fields.add("_id integer primary key autoincrement");
			fields.add("uid varchar (255)");
			fields.add("number varchar (255)");
			fields.add("name varchar (255)");
			fields.add("date varchar (30)");
			fields.add("duration  varchar (30)");
			// SQLite derives column affinity from the type name; "integar" contains "INT", so this
			// column gets integer affinity.
			fields.add("type  integar");
			String sql = sqlBuilder.createTableSql("calllog", fields);
			fields.clear();
			db.execSQL(sql);
			db.close();

			PbxHelper.prefsEditor.putBoolean("dbCreated", true);
			PbxHelper.prefsEditor.commit();

		}

		if (!pbxTableCreated) {

			SQLiteDatabase db = this.openOrCreateDatabase("gtalkpbx", MODE_PRIVATE, null);
			SqlQueryBuilder sqlBuilder = new SqlQueryBuilder();
			List<String> fields = new ArrayList<String>();
			fields.add("_id integer primary key autoincrement");
			fields.add("sid varchar (10)");
			// fid is unique, so two friend rows can't share the same fid.
			fields.add("fid  varchar (10) unique");
			fields.add("name varchar (30)");
			fields.add("cell varchar (20)");
			fields.add("nick  varchar (30)");
			fields.add("approve  varchar (3)");
			fields.add("fav  varchar (3)");
			fields.add("config  varchar (255)");
			String sql = sqlBuilder.createTableSql("friend", fields);
			fields.clear();
			db.execSQL(sql);
			db.close();

			PbxHelper.prefsEditor.putBoolean("pbxTableCreated", true);
			PbxHelper.prefsEditor.commit();
			utils.logTagged("friends db created", "DATABASE");
		}

		if (createContactTable) {
			SQLiteDatabase db = this.openOrCreateDatabase("gtalkpbx", MODE_PRIVATE, null);
			SqlQueryBuilder sqlBuilder = new SqlQueryBuilder();
			List<String> fields = new ArrayList<String>();
			fields.add("_id integer primary key autoincrement");
			fields.add("name varchar (30)");
			// cell is unique, so each phone number appears in at most one local contact row.
			fields.add("cell varchar (20) unique");
			fields.add("synced  varchar (3)");
			String sql = sqlBuilder.createTableSql("contact", fields);
			fields.clear();
			db.execSQL(sql);
			db.close();

			PbxHelper.prefsEditor.putBoolean("localcontactcreated", true);
			PbxHelper.prefsEditor.commit();
			utils.logTagged("contact db created", "DATABASE");
		}

	}

	private Drawable createTabIcon(final int iconNormalResId) {
		final Resources resources = getResources();
		final StateListDrawable stateListDrawable = new StateListDrawable();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoded as ARGB_8888 so the alpha channel is kept when the gray and selected variants
		// are derived.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		final Bitmap tabIconNormalBitmap = BitmapFactory.decodeResource(resources, iconNormalResId, options);
		final Bitmap tabIconGrayBitmap = TabIconUtils.createGrayIcon(resources, tabIconNormalBitmap);
		final Bitmap tabIconSelectedBitmap = TabIconUtils.createSelectedIcon(resources, tabIconNormalBitmap);
		// The source bitmap is not used after both variants are built, so its memory is freed
		// here.
		tabIconNormalBitmap.recycle();

		// StateListDrawable uses the first state that matches, so the selected icon is listed
		// before the enabled one. A tab that is neither selected nor enabled matches no entry.
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(resources, tabIconSelectedBitmap));
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, new BitmapDrawable(resources, tabIconGrayBitmap));

		return stateListDrawable;
	}

	private View createTabIndicatorView(String tabTitle, Drawable tabIconDrawable) {
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Inflated against the tab widget with attachToRoot false, so the widget's layout params
		// apply while the TabHost does the attaching in addTab.
		final View tabIndicatorView = layoutInflater.inflate(R.layout.tab_indicator, getTabHost().getTabWidget(), false);

		final TextView textView = (TextView) tabIndicatorView.findViewById(R.id.text_view_tab_title);
		textView.setText(tabTitle);
		final LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		textView.setLayoutParams(linearLayoutParams);
		final ImageView imageView = (ImageView) tabIndicatorView.findViewById(R.id.image_view_tab_icon);
		imageView.setImageDrawable(tabIconDrawable);

		return tabIndicatorView;
	}

	private void addTab(String indicator, int iconResId, Intent newIntent) {
		// The indicator text doubles as the tab tag, so the PBX tab's tag is appName.
		final TabHost.TabSpec tabSpec = getTabHost().newTabSpec(indicator);
		final View tabIndicator = createTabIndicatorView(indicator, createTabIcon(iconResId));
		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(newIntent);

		getTabHost().addTab(tabSpec);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The hardware Menu key is consumed here to open the custom menu dialog, and true is
		// returned; other keys use the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenuDialog();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Reads this app's own versionCode and returns 0 if the lookup fails; checkForUpdate compares
	 * against it.
	 */
	public int getAppVersionCode() {
		int version = 0;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			version = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	protected void showExitDialog(boolean pbxDialog) {
		// The title is the PBX name when the exit comes from the PBX menu, and the app name
		// otherwise.
		String title = pbxDialog ? getString(R.string.pbx_name) : getString(R.string.app_name);
		utils.showConfirmDialog(getString(R.string.ExitMessage), title, true, getString(R.string.BTN_Ok), getString(R.string.BTN_Cancel), new HomeSyncClickListener(this), new HomeCancelNoticeListener(this));
	}

	/**
	 * Rebuilds login credentials from a bundle. arg4 is Base64-decoded, then cut by the lengths in
	 * arg1 to arg3. Any exception, for example a string too short for the computed ranges, ends
	 * the method silently, after saving whatever was already committed.
	 */
	protected void migrateFromBundle(Bundle bundle) {
		try {

			int keylen = bundle.getInt("arg1");
			int intClen = bundle.getInt("arg2");
			int exlen = bundle.getInt("arg3");
			String cryptcred = bundle.getString("arg4");
			cryptcred = utils.base64Decode(cryptcred);
			utils.logTagged("After Decoding", "Migrate");
			String verifiedName = bundle.getString("arg5");
			String dbUserName = bundle.getString("arg6");
			String ppassword = bundle.getString("arg7");
			String pbtn = bundle.getString("arg8");
			String verifiedNumber = bundle.getString("arg9");
			boolean serverVerified = bundle.getBoolean("arg10");
			boolean isPbxActivated = bundle.getBoolean("arg11");
			String pauthId = bundle.getString("arg12");

			// The decimal digit counts of the three lengths give the widths of separator fields
			// inside the decoded string.
			String sKeyLen = String.valueOf(keylen);
			String sSecrectCodeLen = String.valueOf(intClen);
			String sExCodeLen = String.valueOf(exlen);

			// extracting key
			String extractKey = cryptcred.substring(sSecrectCodeLen.length(), sSecrectCodeLen.length() + keylen);
			// Example: keylen 5, intClen 4 and exlen 6 all have 1 digit. The key is [1,6),
			// lastIndex becomes 5+1+1=7, and the brand code is [7,11). lastIndex then becomes
			// 7+4+1=12, and the secret is [12,18).
			String extractedBrandCode = null;
			String extractedSecrectcode = null;
			int lastIndex = keylen + sSecrectCodeLen.length() + sExCodeLen.length();
			extractedBrandCode = cryptcred.substring(lastIndex, lastIndex + intClen);
			lastIndex = lastIndex + intClen + sKeyLen.length();
			extractedSecrectcode = cryptcred.substring(lastIndex, lastIndex + exlen);
			saveCredentials(extractedBrandCode, extractKey, extractedSecrectcode);

			// The PBX account fields are stored only when arg11 is true. Otherwise only the sliced
			// credentials above are saved.
			if (isPbxActivated) {
				PbxHelper.prefsEditor.putString(getString(R.string.verified_name), verifiedName);
				PbxHelper.prefsEditor.putString(getString(R.string.puser_name), dbUserName);
				PbxHelper.prefsEditor.putString(getString(R.string.pauth_id), pauthId);
				PbxHelper.prefsEditor.putString(getString(R.string.ppassword), ppassword);
				PbxHelper.prefsEditor.putString(getString(R.string.btn), pbtn);
				PbxHelper.prefsEditor.putString(getString(R.string.verified_num), verifiedNumber);
				PbxHelper.prefsEditor.putBoolean("serverVerified", serverVerified);
				PbxHelper.prefsEditor.putBoolean(getString(R.string.PBXACTIVATED), true);
				PbxHelper.prefsEditor.commit();
			}
		} catch (Exception ex) {
		}

	}

	private void saveCredentials(String extractedBrandCode, String saveExtractKey, String extractedSecrectcode) {
		// The brand code keeps digits only. The same key is saved as both user name and auth id,
		// and then a single commit writes all four values.
		PbxHelper.prefsEditor.putString(getString(R.string.brand_code), utils.digitsOnly(extractedBrandCode));
		PbxHelper.prefsEditor.putString(getString(R.string.user_name), utils.stripUnsafeChars(saveExtractKey));
		PbxHelper.prefsEditor.putString(getString(R.string.auth_id), utils.stripUnsafeChars(saveExtractKey));
		PbxHelper.prefsEditor.putString(getString(R.string.password), utils.stripUnsafeChars(extractedSecrectcode));
		PbxHelper.prefsEditor.commit();
	}

	protected void showNewVersionDialog(final String downloadUrl) {
		String versionCode = "";
		try {
			// Takes the text between the last underscore and the last dot of the guessed file
			// name. Example: "app_1.2.apk" gives "1.2". When the dot comes before the underscore,
			// substring throws and the version stays empty.
			String fileName = URLUtil.guessFileName(downloadUrl, null, MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
			versionCode = fileName.substring(fileName.lastIndexOf('_') + 1, fileName.lastIndexOf('.'));
		} catch (Exception ex) {

		}
		utils.showAlertMessage("New version (" + versionCode + ") available.", getString(R.string.app_name));
		utils.dialogBuilder.setNegativeButton("Later", new HomeCancelDialogListener(this));
		utils.dialogBuilder.setPositiveButton("Update Now", new HomeDialogValueListener(this, downloadUrl));
		utils.dialogBuilder.show();

	}

	/**
	 * The "package" field decides the wording. If it equals this app's package, the dialog offers
	 * "Update Now" under the app name; otherwise it offers "Install Now" under the JSON "app_name"
	 * title.
	 */
	protected void showUpdateDialog(String updateData, boolean isCancelable) {
		if (isCancelable) {
			// An optional update clears the stored JSON, so checkForUpdate will not show it again
			// on the next launch. A mandatory one keeps it, so it comes back every time.
			PbxHelper.prefsEditor.putString("updatedata", "");// update not
																// mandatory so
																// we can clear
																// stored data
			PbxHelper.prefsEditor.commit();
		}

		String updateBody = "";

		String newVersion = utils.getJsonString(updateData, "version");
		String downloadUrl = utils.getJsonString(updateData, "package");
		updateBody = "New version (" + newVersion + ") available.";

		String titel = utils.getJsonString(updateData, "app_name");
		if (!downloadUrl.equalsIgnoreCase(getPackageName())) {
			updateBody = "Download " + titel + "(" + newVersion + ").";
		} else
			titel = getString(R.string.app_name);

		utils.showAlertMessage(updateBody, titel);
		// A mandatory update offers "Exit" instead of "Later", and setCancelable(false) below
		// stops the back key from dismissing it.
		if (isCancelable) {
			utils.dialogBuilder.setNegativeButton("Later", new HomeCancelLogDialogListener(this));
		} else {
			utils.dialogBuilder.setNegativeButton("Exit", new HomeFinishDialogListener(this));
		}
		utils.dialogBuilder.setPositiveButton(downloadUrl.equalsIgnoreCase(getPackageName()) ? "Update Now" : "Install Now", new HomeDialogNoticeListener(this, downloadUrl));
		utils.dialogBuilder.setCancelable(isCancelable);
		utils.dialogBuilder.show();

	}

	/**
	 * Shows a one-button alert under the app name; tapping "Ok" is handled by
	 * HomeMessageOkListener.
	 */
	protected void showMessageDialog(String message) {
		utils.showAlertMessage(message, getString(R.string.app_name));
		utils.dialogBuilder.setPositiveButton("Ok", new HomeMessageOkListener(this));
		utils.dialogBuilder.show();
	}

	/**
	 * Switches to the standard header and shows BNAME, or the Enter_Brand prompt when no brand
	 * code is stored. The PBX logo views are hidden and the option icon is shown.
	 */
	protected void updateHeader() {
		setHeaderMode(false);
		String brandName = PbxHelper.prefs.getString("BNAME", "");
		String brandCode = PbxHelper.prefs.getString(getString(R.string.brand_code), "");
		TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setText(brandCode.equalsIgnoreCase("") ? getString(R.string.Enter_Brand) : brandName);

		ImageView imgOption = (ImageView) findViewById(R.id.imgOptionLogo);
		ImageView imgPBXLogo = (ImageView) findViewById(R.id.imgPBXLogo);
		RelativeLayout linPBXLogo = (RelativeLayout) findViewById(R.id.linPBXLogo);
		imgPBXLogo.setVisibility(View.GONE);
		linPBXLogo.setVisibility(View.GONE);
		imgOption.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows exactly one of the two headers; the registration icon is visible only with the
	 * standard header. registrationIcon must already be found by showFrontView.
	 */
	public void setHeaderMode(boolean PBXHeader) {
		LinearLayout stdHeader = (LinearLayout) findViewById(R.id.stdHeader);
		LinearLayout pbxHeader = (LinearLayout) findViewById(R.id.pbxHeader);

		stdHeader.setVisibility(PBXHeader ? View.GONE : View.VISIBLE);
		pbxHeader.setVisibility(PBXHeader ? View.VISIBLE : View.GONE);
		registrationIcon.setVisibility(PBXHeader?View.GONE: View.VISIBLE);
	}

	protected void showPbxHeader() {
		
		setHeaderMode(true);
		
		String pbxMobileUserName = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
		
		RelativeLayout linPBXLogo = (RelativeLayout) findViewById(R.id.linPBXLogo);
		linPBXLogo.setVisibility(View.VISIBLE);
		
		TextView txtName = (TextView) findViewById(R.id.txtPBXName);
		TextView txtMobileNo = (TextView) findViewById(R.id.txtPBXBTN);
		TextView txtUserName = (TextView) findViewById(R.id.txtPBXEXTN);
		LinearLayout pbxHeader = (LinearLayout) findViewById(R.id.pbxHeader);
		
		ImageView imgPBXLogo = (ImageView) findViewById(R.id.imgPBXLogo);
		imgPBXLogo.setVisibility(View.GONE);

		

		
		String puser = PbxHelper.prefs.getString(getString(R.string.puser_name), "");
		// Falls back to "Add Name" when no verified name is stored; the label is shown only when a
		// PBX user name exists.
		String pName = PbxHelper.prefs.getString("Verified_name", "");
		if (pName.equalsIgnoreCase(""))
			pName = "Add Name";
		String pbtn = PbxHelper.prefs.getString(getString(R.string.btn), "");
		
		
		
		ImageView imgOption = (ImageView) findViewById(R.id.imgOptionLogo);
		// With no PBX user name, both the PBX header and the option icon are hidden.
		imgOption.setVisibility(puser.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
		pbxHeader.setVisibility(puser.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
		utils.logMessage("uname "+puser+" & "+puser.length());
		utils.logMessage("name "+pName+" & "+pName.length());
		
		txtName.setText(puser.equalsIgnoreCase("") ? "" : pName);

		if (!pbtn.equalsIgnoreCase("")) {

			String nonformatedNum = pbtn;
			// Prefixes "+1 " to the formatted number; the number line is hidden when no number is
			// stored.
			txtMobileNo.setText("+1 " + utils.formatPhoneNumber(nonformatedNum));
			txtMobileNo.setVisibility(View.VISIBLE);
		} else
			txtMobileNo.setVisibility(View.GONE);

		if (!puser.equalsIgnoreCase("")) {
			// A 9-character user name shows only its part after the first four characters.
			// Example: "123456789" shows "Ex: 56789". Any other length is shown unchanged.
			if (puser.length() == 9) {
				String username = puser;
				username.substring(0, 4);
				txtUserName.setText("Ex: " + username.substring(4));
			} else {
				txtUserName.setText(puser);

			}
			txtUserName.setVisibility(View.VISIBLE);
		} else
			txtUserName.setVisibility(View.GONE);
	}

	public void openSettings() {
		Intent openSetting = new Intent(HomeActivity.this, Registration.class);
		// Registration opens in settings mode through the "setting" extra.
		openSetting.putExtra("setting", true);
		startActivity(openSetting);
	}

	public void showAboutDialog(boolean isPbx) {
		// showDialogView fills utils.dialogView and utils.dialogBuilder, which the lines below
		// use; the body text is rendered from HTML in a string resource.
		utils.showDialogView(R.layout.aboutview, null);

		TextView abouttitle = (TextView) utils.dialogView.findViewById(R.id.txtAppBarTitle);
		abouttitle.setText(isPbx ? getString(R.string.About_PBX) : getString(R.string.About));
		TextView wbAbout = (TextView) utils.dialogView.findViewById(R.id.wbAbout);
		wbAbout.setText(Html.fromHtml(isPbx ? getString(R.string.aboutPBXtext) : getString(R.string.abouttext)));
		utils.dialogBuilder.setPositiveButton("Ok", new HomeAboutOkListener(this));
		utils.dialogBuilder.show();
	}

	public void openBrandPin() {
		Intent brandInt = new Intent(HomeActivity.this, Registration.class);
		// Registration opens in brand-PIN mode through the "brandpin" extra.
		brandInt.putExtra("brandpin", true);
		startActivity(brandInt);
	}

	/**
	 * Shuts everything down in order. The service is asked to unregister (type 2) and to stop
	 * itself. The createengine and forceClose flags are saved, the receiver is removed and the
	 * service is unbound and stopped. Last, ClearActivity starts in a fresh task.
	 */
	public void exitApp() {
		registrationPending = false;
		if (voipService != null) {
			voipService.sendUnRegistrationRequest(2);
			voipService.stopSelf();
		}
		PbxHelper.prefsEditor.putBoolean("createengine", true);
		PbxHelper.prefsEditor.putBoolean("forceClose", true);
		PbxHelper.prefsEditor.commit();

		// This call is outside any try block. The later unregister in onDestroy then throws, and
		// its empty catch absorbs it.
		unregisterReceiver(receiver);
		utils.logMessage("Homeactivity stop");
		getApplicationContext().unbindService(serviceConnection);
		stopVoipService();
		Intent clearIntent = new Intent(this, ClearActivity.class);
		// CLEAR_TASK takes effect only together with NEW_TASK. It clears the existing task before
		// ClearActivity starts, and EXCLUDE_FROM_RECENTS keeps that activity out of the recent
		// apps list.
		clearIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(clearIntent);

		finish();
	}

	private void bindVoipService() {
		if (voipService == null) {
			utils.logMessage("binding service");
			Intent intent = new Intent(this, DraredexVoip.class);
			// Binds through the application context, so onDestroy and exitApp must unbind through
			// that same context. BIND_AUTO_CREATE creates the service if it is not running.
			getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			utils.logMessage("bind service called");
		}
	}

	ServiceConnection serviceConnection = new HomeServiceConnection(this);

	/**
	 * Only for a PBX-activated service. Data is sent when the last id saved under "last" plus
	 * GCMSTOREDSERVER differs from the service's current id. It is also sent when the ids match
	 * but the stored flag is still false. Matching ids with the flag true send nothing.
	 */
	protected void sendGcmDataIfNeeded() {
		String gcmStoreServerLast = PbxHelper.prefs.getString("last" + getString(R.string.GCMSTOREDSERVER), "");
		boolean gcmStored = PbxHelper.prefs.getBoolean(getString(R.string.GCMSTOREDSERVER), false);
		if (voipService.isPbxActivated) {
			if (!gcmStoreServerLast.equals(voipService.getGCMId())) {
				voipService.sendGCMData();
			} else {
				if (!gcmStored) {
					voipService.sendGCMData();
				}
			}
		}
	}

	/**
	 * Reads the separate "gDialBrandPref" file. The brand code keeps digits only, and the user and
	 * password pass through stripUnsafeChars. Only when all three are non-empty are they copied
	 * into the main preferences and true returned; otherwise nothing is written.
	 */
	private boolean loadBrandFromPrefs() {
		boolean result = false;
		SharedPreferences mPrefs = getSharedPreferences("gDialBrandPref", MODE_PRIVATE);
		String enteredBrandCode = mPrefs.getString("BRAND_ID", "");
		String account = mPrefs.getString("USER_ID", "");
		String pin = mPrefs.getString("USER_PASS", "");
		String brandCode = utils.digitsOnly(enteredBrandCode);
		String userID = utils.stripUnsafeChars(account);
		String userPass = utils.stripUnsafeChars(pin);
		if (!(brandCode.equalsIgnoreCase("") || userID.equalsIgnoreCase("") || userPass.equalsIgnoreCase(""))) {
			PbxHelper.prefsEditor.putString(getString(R.string.user_name), userID);
			PbxHelper.prefsEditor.putString(getString(R.string.auth_id), userID);
			PbxHelper.prefsEditor.putString(getString(R.string.password), userPass);
			PbxHelper.prefsEditor.putString(getString(R.string.brand_code), brandCode);
			PbxHelper.prefsEditor.commit();
			result = true;
		}
		return result;
	}

	private void handleMigration() {
		boolean dailerInstalled = isPackageInstalled(dialerPackage);
		
		if (dailerInstalled) {
			// The response filter is registered once, but the request broadcast and the uninstall
			// dialog repeat on every resume while the dialer stays installed.
			if (!migrateReceiverRegistered) {
				registerReceiver(receiver, new IntentFilter("DRAREDEX_MIGRATE_SERVICE_RESPONSE"));
			}
			migrateReceiverRegistered = true;
			Intent migrationIntent = new Intent("DRAREDEX_MIGRATE_SERVICE");
			// Lets the broadcast reach apps that are in the stopped state, which implicit
			// broadcasts otherwise skip.
			migrationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// The request carries "com.draredex" in the "appInfo" extra.
			migrationIntent.putExtra("appInfo", "com.draredex");
			sendBroadcast(migrationIntent);
			showUninstallDialog();
		} else {
			// Without the dialer, the front view is built here only if onCreate did not build it.
			if (!frontViewShown) {
				showFrontView();
			}
		}
	}

	private void showUninstallDialog() {
		// The confirm button goes to UninstallConfirmListener and the cancel button to
		// HomeFinishClickListener.
		utils.showConfirmDialog(getString(R.string.UninstallMessage), getString(R.string.AppUninstall), false, getString(R.string.Uninstall), getString(R.string.BTN_Cancel), new UninstallConfirmListener(this), new HomeFinishClickListener(this));
		
	}

	public boolean isCallControlActive(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		// Only the first running task whose base activity belongs to this package is checked; the
		// method returns as soon as it finds one.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo activityInfo : taskInfo) {
			if (context.getPackageName().equalsIgnoreCase(activityInfo.baseActivity.getPackageName())) {
				utils.logMessage(activityInfo.baseActivity.flattenToShortString());
				// flattenToShortString drops the package from a class in the same package.
				// Example: for package "p" the text "p/.CommonCallControl" matches and gives true.
				return activityInfo.baseActivity.flattenToShortString().equals(context.getPackageName() + "/.CommonCallControl");
			}
		}
		return false;
	}

	public boolean isPackageInstalled(String packageName) {
		// Starts true and turns false only when the package manager reports the name as not found.
		boolean found = true;
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}

	public void registerGcm() {
		utils.logTagged("Checking play service", "GCM");
		if (checkPlayServices()) {
			gcmInstance = GoogleCloudMessaging.getInstance(this);
			// A stored id that is missing or from an older app version comes back empty, which
			// starts HomeRegisterTask.
			gcmRegId = getStoredGcmRegId(this);
			utils.logTagged("reg id " + gcmRegId, "GCM");
			if (gcmRegId.equalsIgnoreCase("")) {
				new HomeRegisterTask(this).execute();
			}
		} else {
			utils.logMessage("No valid Google Play Services  found.");
		}

	}

	public void saveGcmRegId() {
		// The current version code is stored next to the id, so getStoredGcmRegId drops the id
		// after an app update.
		int appVerion = getVersionCode(getApplicationContext());
		PbxHelper.prefsEditor.putString(getString(R.string.GCM_REG_ID), gcmRegId);
		utils.logMessage("gcm length " + gcmRegId.length());
		utils.logMessage("regid " + gcmRegId);
		PbxHelper.prefsEditor.putInt(getString(R.string.GCM_REG_VERSION), appVerion);
		PbxHelper.prefsEditor.commit();
		// Sends the new id only when the service is bound and PBX-activated; otherwise it stays
		// stored until sendGcmDataIfNeeded runs.
		sendGcmDataIfActivated();
		

	}

	private void sendGcmDataIfActivated() {
		if(voipService!=null){
			// Both checks must pass: a bound service, and one whose PBX account is activated.
			if(voipService.isPbxActivated)
				voipService.sendGCMData();
		}
		

	}

	public boolean checkPlayServices() {
		// The Play services check returns 0 when the services are usable.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// 0 means the services are available
		if (resultCode != 0) {
			// A recoverable error shows the platform's fix dialog with request code 9000. Any
			// other error finishes the activity. Both cases return false, so GCM setup is skipped.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				utils.logMessage("This device is not supported");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the stored id only if it is non-empty and was saved under the current app version
	 * code.
	 */
	public String getStoredGcmRegId(Context context) {
		String registrationId = PbxHelper.prefs.getString(getString(R.string.GCM_REG_ID), "");
		if (registrationId.isEmpty()) {
			utils.logMessage("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear registration id
		int storedVersion = PbxHelper.prefs.getInt(getString(R.string.GCM_REG_VERSION), Integer.MIN_VALUE);
		// The stored version defaults to Integer.MIN_VALUE, which no real version code equals.
		// Example: stored 14 and current 15 return an empty string.
		int currentVersion = getVersionCode(context);
		if (storedVersion != currentVersion) {
			utils.logMessage("App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Uses the JSON fields version_code, package, app_name and force. A newer version of this app,
	 * or any package that is not installed, shows the dialog, optional unless force is "1".
	 * Otherwise the stored data is cleared. Example: own versionCode 20 and version_code "21" for
	 * this package show the dialog.
	 */
	public void checkForUpdate(String savedData) {
		if (savedData.equalsIgnoreCase("")) {
			savedData = PbxHelper.prefs.getString("updatedata", "");
		}
		if (!savedData.equalsIgnoreCase("")) {
			// show dialog based on saved data
			String versionCode = utils.getJsonString(savedData, "version_code");
			// When "package" names another app, installation is the only test; its version_code is
			// not compared.
			String downloadUrl = utils.getJsonString(savedData, "package");
			String titel = utils.getJsonString(savedData, "app_name");
			String isCompulsory = utils.getJsonString(savedData, "force");

			int newVersion = utils.parseIntSafe(versionCode);

			if (getAppVersionCode() < newVersion && downloadUrl.equalsIgnoreCase(getPackageName())) {
				// If isCompulsory=1 then dialog is not cancelleble
				showUpdateDialog(savedData, !isCompulsory.equalsIgnoreCase("1"));
			} else if (downloadUrl.equalsIgnoreCase(getPackageName()) || isPackageInstalled(downloadUrl)) {
				// do nothing if the download versoin is already installed
				PbxHelper.prefsEditor.putString("updatedata", "");
				// Clearing "updatedata" stops the same prompt from being checked again on the next
				// launch.
				PbxHelper.prefsEditor.commit();
			} else {
				// If isCompulsory=1 then dialog is not cancelleble
				showUpdateDialog(savedData, !isCompulsory.equalsIgnoreCase("1"));
			}

		}
	}

	/**
	 * Looks up this app's own package, which is always installed, so the checked exception is
	 * rethrown unchecked rather than handled.
	 */
	private static int getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	
}
