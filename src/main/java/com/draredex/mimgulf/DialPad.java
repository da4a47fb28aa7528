/*
 * Dial-pad screen that must run inside a TabDialPad parent, which it registers itself on. It binds
 * the DraredexVoip service and one receiver for registration, balance and brand broadcasts, and
 * shows registration state, balance and the company name. Keys from a numeric pad and an
 * alphabetic pad go through insertDigit, which inserts at the cursor and caps the field at 18
 * characters. A number handed over in the "doDial" preference is loaded on create and on restart,
 * then cleared so it is used once. One call key dials the field or recalls the last number; the
 * other runs the action stored under "BIVR".
 */
package com.draredex.mimgulf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

@SuppressLint("NewApi")
public class DialPad extends Activity {

	private boolean isFirstLoad = true; 
	EditText dialField;
	ImageButton caseToggle;
	/**
	 * 0 shows the alpha keys in lowercase; 1 and 2 both show uppercase. onAlphaBtnClicked drops
	 * mode 1 back to 0 after one letter, while mode 2 stays until changed.
	 */
	public int caseMode = 0;
	TextView registrationText;
	PbxHelper helper;
	DraredexVoip voipService;
	ServiceConnection serviceConnection;
	TextView balanceText;
	LinearLayout alphaPad;
	LinearLayout numberPad;
	private String dialText = "";

	/**
	 * Runs when the activity returns from the stopped state. It picks up any pending "doDial"
	 * number, refreshes the status banner from the bound service and re-reads the balance.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(dialField!=null)
		{
			// Read, show, then clear and commit "doDial", so the same handed-over number is not
			// loaded again on the next restart.
			String prevDial = PbxHelper.prefs.getString("doDial", "");
			dialField.setText(helper.stripPrefixTwo(prevDial));
			helper.logMessage("prevDial :"+prevDial);
			PbxHelper.prefsEditor.putString("doDial", "");
			PbxHelper.prefsEditor.commit();
		}
		if(voipService!=null)
		{

			helper.logMessage("dial act service not null");
			if(voipService.isConnected){
				// While connected, an empty brandcode shows a blank status instead of regStat, and
				// the red background set when disconnected is removed.
				registrationText.setText(voipService.brandcode.equalsIgnoreCase("")?"":voipService.regStat);
				helper.logMessage("broadcast received " );
				registrationText.setBackgroundDrawable(null);
			}
			else{
				// Without a connection the banner shows the no-network text on the colour parsed
				// from the red resource.
				registrationText.setText(getString(R.string.no_network));
				registrationText.setBackgroundColor(Color.parseColor(getString(R.color.red)));
			}
		}
		updateBalance();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParent() must be a TabDialPad: inflation uses its context and the cast below
		// registers this instance on it.
		LayoutInflater inflater = LayoutInflater.from(getParent());
		serviceConnection = new DialPadServiceConnection(this);
		setContentView(inflater.inflate(R.layout.dial, null));
		((TabDialPad)getParent()).dialPad=this;
		
		// The helper is built on the parent's context, unlike ContactsNumber, which passes itself.
		helper = new PbxHelper(getParent());
		helper.logMessage("dial pad on create");
		// registerStatusReceiver and bindVoipService are undone by unregisterStatusReceiver and
		// unbindService in onDestroy.
		registerStatusReceiver();
		bindVoipService();
		dialField = (EditText) findViewById(R.id.dialNumField);
		dialText = PbxHelper.prefs.getString("userdata", "");
		registrationText = (TextView) findViewById(R.id.txtReg);
		balanceText = (TextView) findViewById(R.id.txtBalance);
		
		helper.logMessage("on create dialpad");
        showCompanyName();
		ImageButton imgBackSpace = (ImageButton) findViewById(R.id.px1);
		imgBackSpace.setOnClickListener(new DialPadBackspaceListener(this));
		imgBackSpace.setOnLongClickListener(new DialPadClearListener(this));
		// On API 14 and above the field stays selectable with a custom touch listener and a hidden
		// cursor. On older versions, TYPE_NULL input plus a click listener is used instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			dialField.setTextIsSelectable(true);
			dialField.setOnTouchListener(fieldTouchListener);
			dialField.setCursorVisible(false);
		} else {
			dialField.setInputType(InputType.TYPE_NULL);
			dialField.setOnClickListener(new DialPadFocusListener(this));
		}
		// Same one-time pickup of "doDial" as in onRestart, so a number handed over before the
		// first launch also appears.
		String prevDial= PbxHelper.prefs.getString("doDial", "");
		helper.logMessage("prevDial :"+prevDial);
		dialField.setText(helper.stripPrefixTwo(prevDial));
		PbxHelper.prefsEditor.putString("doDial", "");
		PbxHelper.prefsEditor.commit();
		alphaPad = (LinearLayout) findViewById(R.id.linDialPadAlpha);
		numberPad = (LinearLayout) findViewById(R.id.linDialPadNumber);
		// The screen opens on the numeric pad; DialPadToggleListener gets the image view so it can
		// switch pads and icon.
		alphaPad.setVisibility(View.GONE);
		numberPad.setVisibility(View.VISIBLE);
		ImageView changePad = (ImageView) findViewById(R.id.imgDialPadChange);
		changePad.setImageResource(R.drawable.dialpad_alpha);
		changePad.setOnClickListener(new DialPadToggleListener(this,changePad));
		caseToggle = (ImageButton) findViewById(R.id.pUpperLower);
		caseToggle.setOnClickListener(new DialPadAlphaCycleListener(this));
	}

	/**
	 * A field initializer, so the listener exists during construction, before onCreate attaches it
	 * to dialField.
	 */
	private View.OnTouchListener fieldTouchListener = new DialPadTouchListener(this);
	
	/**
	 * Walks the layout tree depth-first and rewrites every Button label for the current caseMode.
	 * Modes 1 and 2 both uppercase, and any other value leaves labels unchanged.
	 */
	public void applyCaseToLayout(LinearLayout layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button) {
				Button button = (Button) child;
				if (caseMode == 0)
					button.setText(button.getText().toString().toLowerCase());
				else if (caseMode == 1)
					button.setText(button.getText().toString().toUpperCase());
				else if (caseMode == 2)
					button.setText(button.getText().toString().toUpperCase());
			} else if (child instanceof LinearLayout) {
				// apply the case mode to nested layouts recursively
				applyCaseToLayout((LinearLayout) child);
			}
		}
	}

	  /**
	   * Back does not call super; it only broadcasts an exit request through the helper.
	   */
	  @Override
	  public void onBackPressed()
	  {
		  helper.broadcastExitApp();
	  }
	/**
	 * Binds through the application context, so onDestroy must unbind through the same context;
	 * the null check skips binding once voipService is set.
	 */
	private void bindVoipService() {
		if (voipService == null) {
			helper.logMessage("binding service");

			Intent sipintent = new Intent(this, DraredexVoip.class);
			getApplicationContext().bindService(sipintent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			helper.logMessage("bind service called");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
		
			getApplicationContext().unbindService(serviceConnection);
			unregisterStatusReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.logTagged("menu dialpad", "critical");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		helper.logTagged("prepare dialpad", "critical");
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * pstar maps to 2, which runs showIvr; pstar1 maps to 1, the normal dial path in makeCall.
	 */
	public void onCallClicked(View view) {
		 if (view.getId() == R.id.pstar) {
		   makeCall(2); }
		 else if (view.getId() == R.id.pstar1) {
		   makeCall(1); }
	}

	/**
	 * The button label is inserted as typed, so its current case decides the character. The
	 * caseMode 1 reset then relabels only the linAlpha1 layout.
	 */
	public void onAlphaBtnClicked(View view) {
		Button btnClick = (Button) view;

		insertDigit(btnClick.getText().toString());
		if (caseMode == 1) {
			caseMode = 0;
			applyCaseToLayout((LinearLayout) findViewById(R.id.linAlpha1));
			caseToggle.setImageResource(R.drawable.up_grey);
		}
	}

	/**
	 * Any i other than 1 runs showIvr instead of dialing.
	 */
	private void makeCall(int i) {
		helper.logMessage("make call clicked");
		if(i==1){
			EditText dialField = (EditText) findViewById(R.id.dialNumField);
			String dialNumber = dialField.getText().toString().trim();
			// A non-empty trimmed number is saved as "lastDial" before dialing. An empty field is
			// instead refilled with the last dialed number, so pressing call twice redials.
			if(dialNumber.length()>0){
				PbxHelper.prefsEditor.putString("lastDial", dialNumber);
				PbxHelper.prefsEditor.commit();
				if(voipService!=null)
				{
					voipService.showLog();
				}
				helper.dialNumber(dialNumber);
			}
			else
			{
				dialField.setText(helper.stripPrefixTwo(PbxHelper.prefs.getString("lastDial", "")));
			}
		}
		else{
			
			showIvr();
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			helper.logMessage("menu clicked");
			helper.broadcastShowMenu();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * "BIVR" equal to "info" (any case) asks the service for the balance. Otherwise the value must
	 * parse as a long before it is called: "12345" is dialed, while "" or "12a" throws
	 * NumberFormatException, which is printed and nothing is called.
	 */
	private void showIvr()
	{
		String balanceNum = PbxHelper.prefs.getString("BIVR", "");
		helper.logMessage("ivr :"+balanceNum);
		if(balanceNum.equalsIgnoreCase("info"))
		{
			if(voipService!=null)
				voipService.getBalance();
		}
		else{
			try
			{
				Long.parseLong(balanceNum);
				helper.callNumber(balanceNum);
			}
			catch ( NumberFormatException e )
			{
				e.printStackTrace();		   
			}
		}
	}
	/**
	 * Maps each key's view id to its character; an id not listed leaves the label empty.
	 */
	public void onBtnClicked(View view) {
		String buttonLabel = "";
		 if (view.getId() == R.id.p0) {
		   buttonLabel = "0";
		 } else if (view.getId() == R.id.p1) {
		   buttonLabel = "1";
		 } else if (view.getId() == R.id.p2) {
		   buttonLabel = "2";
		 } else if (view.getId() == R.id.p3) {
		   buttonLabel = "3";
		 } else if (view.getId() == R.id.p4) {
		   buttonLabel = "4";
		 } else if (view.getId() == R.id.p5) {
		   buttonLabel = "5";
		 } else if (view.getId() == R.id.p6) {
		   buttonLabel = "6";
		 } else if (view.getId() == R.id.p7) {
		   buttonLabel = "7";
		 } else if (view.getId() == R.id.p8) {
		   buttonLabel = "8";
		 } else if (view.getId() == R.id.p9) {
		   buttonLabel = "9";
		 } else if (view.getId() == R.id.phash) {
		   buttonLabel = "#";
		 } else if (view.getId() == R.id.pstars) {
		   buttonLabel = "*";
		 }

		insertDigit(buttonLabel);
	}

	/**
	 * Inserts at the selection start, not the end. With "1234", the cursor at 2 and label "9", the
	 * field becomes "12934" and the cursor moves to 3. An empty field is appended to directly. At
	 * 18 characters the press is ignored.
	 */
	private void insertDigit(String buttonLabel) {
		EditText numberField = (EditText) findViewById(R.id.dialNumField);
		String input = numberField.getText().toString();
		if (input.length() == 18)
			return;
		if (input.length() != 0) {
			int pos = numberField.getSelectionStart();
			String beforePos = input.substring(0, pos);
			String afterPos = input.substring(pos);
			String newInput = beforePos + buttonLabel + afterPos;
			numberField.setText(newInput);
			numberField.setSelection(pos + 1);
		} else
			numberField.append(buttonLabel);
		numberField.setCursorVisible(false);

	}

	/**
	 * Created at construction so registerStatusReceiver can use it in onCreate. One receiver is
	 * registered under three filters, one action each.
	 */
	private BroadcastReceiver statusReceiver = new DialPadBroadcastReceiver(this);
	/**
	 * Exceptions, such as the receiver never having been registered, are printed and swallowed.
	 */
	private void unregisterStatusReceiver() {
		try {
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void registerStatusReceiver() {
		try {
			registerReceiver(statusReceiver, new IntentFilter(
					getString(R.string.registrationaction)));
			registerReceiver(statusReceiver, new IntentFilter(
					getString(R.string.balanceaction)));
			registerReceiver(statusReceiver, new IntentFilter(
					getString(R.string.brandbroadcast)));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing until the service is bound. Otherwise it shows whatever checkBalance returns,
	 * as long as the balance view has been found.
	 */
	public void updateBalance() {
		helper.logTagged("update balance mthod dial pad", "critical");
		if(voipService!=null)
		{
			String balance = voipService.checkBalance();
			helper.logTagged("update balance mthod requested ="+balance, "critical");
			if(balanceText!=null)
			{
				
				balanceText.setText(balance);
				helper.logTagged("balance updated dial pad ="+balance, "critical");
			}
		}
		
	}

    /**
     * Shows the "BURL" preference; when unset, the company line is blank.
     */
    protected void showCompanyName() {
		String burl = PbxHelper.prefs.getString("BURL", "");
		((TextView) findViewById(R.id.txtCompany)).setText(burl);
	}

}
