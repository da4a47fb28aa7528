/*
 * Runs the in-call screen for one call. onCreate reads the number and direction from the intent,
 * wires the buttons, registers broadcast, proximity and audio listeners, and binds to the VoIP
 * service. Once the binding is made, CallControlServiceConnection fills voip and, for an outgoing
 * call, calls placeCall. Every button handler goes through voip, so each one needs that binding to
 * have completed. Helper listener classes reach back into the package-visible fields and methods
 * to change the screen. finishCall writes the call log entry before closing, and onDestroy undoes
 * each registration made in onCreate.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draredex.service.DraredexVoip;

import java.util.HashMap;

/**
 * The call screen. PbxHelper starts it for an outgoing call ("dialnum", "dialname"), the service
 * for an incoming one ("num", "name", "Incoming"); the call itself runs in DraredexVoip.
 */
public class CommonCallControl extends Activity {
	PbxHelper helper;
	/**
	 * Set by CallControlServiceConnection when the service connects and set back to null when it
	 * disconnects.
	 */
	DraredexVoip voip;
	TextView statusText;
	boolean incoming = false;
	/**
	 * onHoldClicked reads this to choose between hold and unhold, and updateHoldIcon shows it.
	 * This class never assigns it.
	 */
	boolean onHold = false;
	/**
	 * Mirrors whether hideContainer or showContainer ran last.
	 */
	boolean containerHidden = false;
	EditText numberInput;
	Animation slideUpAnimation;
	AudioManager audioManager;
	AudioFocusListener focusListener;

	private String number = "";
	private String name = "";
	/**
	 * Time the screen opened. It is stored as the log entry's date even when the call never
	 * connects.
	 */
	private long startTime;
	/**
	 * Zero means the call never connected. finishCall then logs a duration of 0 and, for an
	 * incoming call, the missed type.
	 */
	private long connectTime = 0;
	/**
	 * Local copy of the service's microphone mute. finishCall reads it to unmute when the call
	 * ends.
	 */
	private boolean muted = false;
	private CallControlReceiver receiver;
	private CallControlServiceConnection serviceConnection;
	private SensorManager sensorManager;
	private ProximitySensorListener proximityListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commoncallcontrol);
		helper = new PbxHelper(this);
		startTime = System.currentTimeMillis();
		Intent intent = getIntent();
		// An incoming call carries "num" and "name". An outgoing call carries "dialnum" and an
		// optional "dialname"; without it the name stays empty.
		incoming = intent.getBooleanExtra("Incoming", false);
		if (incoming) {
			number = intent.getStringExtra("num");
			name = intent.getStringExtra("name");
		} else {
			number = intent.getStringExtra("dialnum");
			if (intent.hasExtra("dialname")) {
				name = intent.getStringExtra("dialname");
			}
		}
		helper.logTagged("call screen for " + number + " incoming " + incoming, "CALL");

		statusText = (TextView) findViewById(R.id.txtCallStatus);
		((TextView) findViewById(R.id.txtCallName)).setText(name);
		((TextView) findViewById(R.id.txtCallNumber)).setText(number);
		numberInput = (EditText) findViewById(R.id.txtShowNumber);
		// The field can be selected to copy the digits, but it shows no cursor; onKeyClicked fills
		// it.
		numberInput.setTextIsSelectable(true);
		numberInput.setCursorVisible(false);
		numberInput.setOnClickListener(new ShowNumberFieldClickListener(this));
		// The view starts one full height of itself below its place and slides up to it.
		slideUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		slideUpAnimation.setDuration(300);

		// The keypad icon opens the keypad in place of the controls; the hide button closes it.
		ImageButton backspace = (ImageButton) findViewById(R.id.btnBackspace);
		backspace.setOnClickListener(new BackspaceClickListener(this));
		backspace.setOnLongClickListener(new ClearNumberLongClickListener(this));
		LinearLayout controls = (LinearLayout) findViewById(R.id.linControls);
		LinearLayout keypad = (LinearLayout) findViewById(R.id.linKeypad);
		Button hideKeypad = (Button) findViewById(R.id.btnHideKeypad);
		ImageView keypadIcon = (ImageView) findViewById(R.id.imgKeypad);
		keypadIcon.setOnClickListener(new ToggleLayoutClickListener(this, backspace, controls, hideKeypad, keypad));
		hideKeypad.setOnClickListener(new HideDialpadClickListener(this, controls, hideKeypad, keypad, keypadIcon, backspace));
		findViewById(R.id.btnMute).setOnClickListener(new MuteClickListener(this));
		// An incoming call first shows only the answer/decline row. onCallConnected brings the
		// normal controls and the end button back.
		if (incoming) {
			statusText.setText("Incoming Call");
			controls.setVisibility(View.GONE);
			findViewById(R.id.btnEndCall).setVisibility(View.GONE);
			findViewById(R.id.linIncoming).setVisibility(View.VISIBLE);
		}

		receiver = new CallControlReceiver(this);
		// Registration, connectivity, Bluetooth, call and server-message broadcasts all reach
		// CallControlReceiver.
		IntentFilter filter = new IntentFilter(getString(R.string.registrationaction));
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(getString(R.string.bluetoothaction));
		filter.addAction(getString(R.string.callbroadcast));
		filter.addAction(getString(R.string.ACTION_GSLMESSAGE));
		registerReceiver(receiver, filter);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximityListener = new ProximitySensorListener(this);
		// Proximity readings go to ProximitySensorListener at the normal sensor rate.
		sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		focusListener = new AudioFocusListener(this);

		serviceConnection = new CallControlServiceConnection(this);
		// BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected arrives
		// later on the main thread, so voip is still null when onCreate returns.
		bindService(new Intent(this, DraredexVoip.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Places the outgoing call unless one is already running; when the service refuses it (no
	 * network, not registered) it has said so, and the screen closes.
	 */
	void placeCall() {
		if (!voip.isCallRunning()) {
			voip.makeCall(number);
			// makeCall reports failure only by leaving no call running, so the state is checked
			// again after it.
			if (!voip.isCallRunning()) {
				finish();
			}
		}
	}

	void updateNoNetworkVisibility() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A missing network, or one that is not connected, shows the no-network notice. A
		// connected one hides it.
		findViewById(R.id.txtNoNetwork).setVisibility(info != null && info.isConnected() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Bluetooth is unavailable, so the toggle is unchecked and locked.
	 */
	void showBluetoothDim() {
		ToggleButton bluetooth = (ToggleButton) findViewById(R.id.btnBluetooth);
		bluetooth.setChecked(false);
		bluetooth.setEnabled(false);
	}

	void setBluetoothState(boolean on) {
		ToggleButton bluetooth = (ToggleButton) findViewById(R.id.btnBluetooth);
		bluetooth.setEnabled(true);
		bluetooth.setChecked(on);
	}

	void onCallConnected() {
		// Only the first connected event sets the time, so a repeated event does not shorten the
		// logged duration.
		if (connectTime == 0) {
			connectTime = System.currentTimeMillis();
		}
		// For an incoming call, this swaps the answer row for the in-call controls that onCreate
		// hid.
		if (incoming) {
			findViewById(R.id.linIncoming).setVisibility(View.GONE);
			findViewById(R.id.linControls).setVisibility(View.VISIBLE);
			findViewById(R.id.btnEndCall).setVisibility(View.VISIBLE);
		}
	}

	void updateHoldIcon() {
		((ToggleButton) findViewById(R.id.btnHold)).setChecked(onHold);
	}

	void toggleMute() {
		// The new state is applied in the service and then mirrored on the button.
		muted = !muted;
		voip.setMicrophoneMute(muted);
		((ToggleButton) findViewById(R.id.btnMute)).setChecked(muted);
	}

	void hideContainer() {
		containerHidden = true;
		// INVISIBLE keeps the layout's space, so showContainer restores the screen without any
		// reflow.
		findViewById(R.id.linCallRoot).setVisibility(View.INVISIBLE);
	}

	void showContainer() {
		containerHidden = false;
		findViewById(R.id.linCallRoot).setVisibility(View.VISIBLE);
	}

	/**
	 * Writes the call to the call log (type 0 outgoing, 1 incoming, 2 missed) and closes the
	 * screen; a second call (hang-up tap, then the service's end event) does nothing.
	 */
	void finishCall() {
		if (isFinishing()) {
			return;
		}
		// Unmutes through the service before closing. This is skipped when the service has already
		// disconnected.
		if (muted && voip != null) {
			voip.setMicrophoneMute(false);
		}
		HashMap log = new HashMap();
		// uid is the saved brand code, or empty when none is saved.
		log.put("uid", PbxHelper.prefs.getString(getString(R.string.brand_code), ""));
		log.put("number", number);
		log.put("name", name);
		log.put("date", String.valueOf(startTime));
		// Whole seconds since connection. For example, connecting at 10000 ms and ending at 75500
		// ms gives 65500 / 1000 = 65.
		log.put("duration", String.valueOf(connectTime == 0 ? 0 : (System.currentTimeMillis() - connectTime) / 1000));
		// An outgoing call logs 0 whether or not it ever connected. Only an incoming call can be
		// logged as missed.
		log.put("type", incoming ? (connectTime == 0 ? "2" : "1") : "0");
		helper.insertCallLog(log);
		finish();
	}

	public void onSpeakerClicked(View v) {
		// The speaker choice is kept on the service and applied through the service's
		// AudioManager.
		voip.speakerOn = ((ToggleButton) v).isChecked();
		voip.audioManager.setSpeakerphoneOn(voip.speakerOn);
	}

	public void onBluetoothClicked(View v) {
		voip.setBluetoothOn(((ToggleButton) v).isChecked());
	}

	/**
	 * Asks the server to hold or resume the call; the button follows the reply (updateHoldIcon).
	 */
	public void onHoldClicked(View v) {
		((ToggleButton) v).setChecked(onHold);
		HashMap map = new HashMap();
		// A held call sends the unhold method; otherwise the hold method is sent.
		map.put(getString(R.string.METHOD), getString(onHold ? R.string.MUNHOLD : R.string.MHOLD));
		// A PBX call identifies itself by the PBX user and other calls by the plain user. The same
		// flag picks the second argument of sendDataToServer.
		map.put(getString(R.string.MUSER), voip.isPbxCall ? voip.puser : voip.user);
		map.put(getString(R.string.fdevice_id), helper.getDeviceId());
		map.put(getString(R.string.fCallId), voip.lastCid);
		voip.sendDataToServer(map, voip.isPbxCall ? 1 : 0);
	}

	/**
	 * Keypad digit: shown in the number field and sent as a tone (* = 10, # = 11).
	 */
	public void onKeyClicked(View v) {
		String key = ((Button) v).getText().toString();
		numberInput.append(key);
		// Digit labels map to themselves, so "7" sends tone 7.
		int tone = key.equals("*") ? 10 : key.equals("#") ? 11 : Integer.parseInt(key);
		voip.sendDTMFToServer(tone, voip.isPbxCall ? 1 : 0);
	}

	public void onAnswerClicked(View v) {
		voip.AnswerCall();
	}

	/**
	 * Hang-up and decline.
	 */
	public void onEndCallClicked(View v) {
		// The service ends the call first. finishCall then logs it and closes the screen.
		voip.hangUpcall();
		finishCall();
	}

	@Override
	protected void onDestroy() {
		// Undoes each registration from onCreate: the receiver, the proximity listener, audio
		// focus and the service binding.
		unregisterReceiver(receiver);
		sensorManager.unregisterListener(proximityListener);
		audioManager.abandonAudioFocus(focusListener);
		unbindService(serviceConnection);
		super.onDestroy();
	}
}
