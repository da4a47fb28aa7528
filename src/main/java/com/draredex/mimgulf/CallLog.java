/*
 * Shows the rows of the local SQLite call log table as a sectioned list, grouped under "Today",
 * "Yesterday" or an MM-dd-yyyy date, and lets the user delete a row, add its number as a friend or
 * call it. Requests go through the bound DraredexVoip service in sendDataToServer, which shows a
 * progress dialog and sets busy so that later sends are refused. It also posts a timeout runnable
 * and stores it in pendingRequests under the returned request count. onCreate must build
 * dialerUtils before binding, because binding logs through it. It must also call loadCallLog
 * before setting listeners, because loadCallLog assigns sectionListView.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draredex.service.DraredexVoip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs inside a parent activity: its dialogs and inflaters all use getParent() as their context.
 */
public class CallLog extends Activity {

	public String accessNumber = "";
	public String brandCode = "";
	/**
	 * Read by both loadCallLog and deleteRecord, so changing it moves both the list and the
	 * deletes to another table.
	 */
	public String tableName = "calllog";
	private String userData = "";
	
	/**
	 * Set to true once a request is dispatched; while it stays true, sendDataToServer refuses new
	 * requests and returns "-2".
	 */
	public boolean busy = false;
	
	public Dialog progressDialog = null;
	
	public Dialog pinDialog = null;

	PbxHelper dialerUtils = null;
		
	/**
	 * Maps each request count, as a string, to the RequestTimeoutRunnable posted for it.
	 */
	public HashMap pendingRequests = new HashMap();
	boolean hasPendingRequest = false;
	
	ServiceConnection voipConnection = new CallLogServiceConnection(this);
	
	/**
	 * Stays null until the service connection supplies it; sendDataToServer returns "-3" in that
	 * state.
	 */
	DraredexVoip voipService; 


	private CallLogAdapter callLogAdapter;
	private SectionAdapter sectionAdapter;
	private ArrayList logItems;
	private ArrayList callItems;

	private SectionListView sectionListView;
	
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog);
		
		// Must come first: bindVoipService and the pref reads below go through dialerUtils and
		// PbxHelper.
		dialerUtils = new PbxHelper(getParent());
		bindVoipService();
		accessNumber = getSharedPreferences("PROJECTDIALER", Context.MODE_PRIVATE).getString("accessNumber","");
		userData = PbxHelper.prefs.getString("userdata", "");
		brandCode = PbxHelper.prefs.getString(getString(R.string.brand_code),"");
		// An empty brand code is replaced by the literal text "null", not by a null reference.
		if(brandCode.equalsIgnoreCase("")) {
			brandCode ="null";
		}
		callItems = new ArrayList();
		logItems = new ArrayList();
		// loadCallLog assigns sectionListView, so the listener calls below would hit a null
		// reference if this call came after them.
		loadCallLog();
		sectionListView.setOnItemClickListener(new ItemClickListener(this));
		sectionListView.setOnItemLongClickListener(new CallLogItemLongClickListener(this));
		registerReceivers();
	}
	
	final void deleteRecord(String id) {
		// An empty id is ignored, and nothing is deleted or reloaded.
		if(id.length() > 0) {
			SQLiteDatabase db = openOrCreateDatabase(getString(R.string.dbRName), Context.MODE_PRIVATE, null);
			String where = "_id = ?";

			int delCount = db.delete(tableName, where, new String[] { id });

			// The toast shows the count even when no row matched, for example "0 record deleted ".
			if(delCount >= 0) {
				dialerUtils.showToast(delCount+" record deleted ");
			}
			
			db.close();
			// Rebuilds the list and its adapters so the deleted row disappears.
			loadCallLog();
		}
	}
	
	/**
	 * rowId is the call log row id. It is passed to the delete action and cnum to the add-friend
	 * action. Edit is always hidden here.
	 */
	protected void showExtensionMenu(final String rowId,final String cnum) {
		final Dialog extensionMenu = new Dialog(this.getParent());
		extensionMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		LayoutInflater inflater = (LayoutInflater) this.getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.extensionmenu, null);
		// The menu takes 90% of the visible frame width; for example, a 1080-pixel frame gives a
		// minimum width of 972.
		layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
		extensionMenu.setContentView(layout);
		extensionMenu.setCancelable(true);
		LinearLayout addNick = (LinearLayout) extensionMenu.findViewById(R.id.AddNick);
		TextView txtAddNick = (TextView) extensionMenu.findViewById(R.id.txtAddNick);
		LinearLayout linDelete = (LinearLayout) extensionMenu.findViewById(R.id.linDelete);
		LinearLayout linEdit = (LinearLayout) extensionMenu.findViewById(R.id.linEdit);
		linEdit.setVisibility(View.GONE);
		
		// The add-friend row is hidden only when the number is already a friend and the PBX is
		// valid; in every other case it is offered.
		if(dialerUtils.findFriend(cnum).found && voipService.isValidPBX()) {
			addNick.setVisibility(View.GONE);
		} else {
			txtAddNick.setText("Add To Friend List");
			addNick.setVisibility(View.VISIBLE);
		}
		addNick.setOnClickListener(new CallLogDialogAcceptListener(this, cnum, extensionMenu));
		linDelete.setOnClickListener(new CallLogDialogAltListener(this, rowId, extensionMenu));
		extensionMenu.show();
	}
	
	@Override
	protected void onRestart() {
		// Registers the receiver for "gTalkCallLog" again and reloads the list, so calls logged
		// while the activity was stopped appear.
		registerReceiver(callLogReceiver, new IntentFilter("gTalkCallLog"));
		loadCallLog();
		super.onRestart();
	}
	
	private BroadcastReceiver callLogReceiver = new CallLogReceiver(this);
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(callLogReceiver);
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound; the
			// catch keeps onDestroy from failing in that case.
			getApplicationContext().unbindService(voipConnection);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void dismissProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}

	protected void showAddExtensionDialog(String dialrNum) {
		String tempNum = dialrNum;
		try {
			// Dismisses any pin dialog that is still showing before the field is pointed at the
			// new one.
			if(pinDialog != null && pinDialog.isShowing()) {
				pinDialog.dismiss();
			}
		}catch(Exception e) {}
		pinDialog = new Dialog(this.getParent());
		
		pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Rect displayRectangle = new Rect();
		Window window = this.getParent().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		LayoutInflater inflater = (LayoutInflater) this.getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.customcallpin, null);
		layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
		// Before Lollipop, the dialog window gets a black background.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
			pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		pinDialog.setContentView(layout);		
		
		EditText txtpin = (EditText) pinDialog.findViewById(R.id.etPhone);
		txtpin.setInputType(InputType.TYPE_CLASS_NUMBER);
		// strip the area prefix from a 9-digit number
		tempNum = (dialrNum.length() == 9) ? dialrNum.substring(0, 4) : dialrNum;
		// Example: for "123456789" the first step gives "1234"; if that equals the area prefix the
		// field shows "56789", otherwise the full number.
		tempNum = tempNum.equals(dialerUtils.getAreaPrefix()) ? dialrNum.substring(4) : dialrNum;
		txtpin.setText(tempNum);
		TextView txtFootNote = (TextView) pinDialog.findViewById(R.id.footNote);
		TextView txtupnote =  (TextView) pinDialog.findViewById(R.id.upNote);
		TextView txthead = (TextView) pinDialog.findViewById(R.id.txtHeader);
		TextView upNoteName = (TextView) pinDialog.findViewById(R.id.upNoteName);
		EditText etname = (EditText) pinDialog.findViewById(R.id.etPhoneNick);
		upNoteName.setVisibility(View.VISIBLE);
		etname.setVisibility(View.VISIBLE);
		Button okbtn = (Button) pinDialog.findViewById(R.id.btnOk);
		txtFootNote.setVisibility(View.GONE);
		txtupnote.setText(getString(R.string.LabelExtension));
		txthead.setText(getString(R.string.Add_Extension));
		okbtn.setText(getString(R.string.BTN_ADD));
		Button cnlbtn = (Button) pinDialog.findViewById(R.id.btnCancel);
		
		// The add listener receives both the number field and the nickname field.
		okbtn.setOnClickListener(new AddFriendClickListener(this, txtpin, etname));
		cnlbtn.setOnClickListener(new ClearInputDismissListener(this, txtpin));
		pinDialog.setCancelable(true);
		pinDialog.show();
	}


	protected void sendCallRequest(String num, String name, String note, boolean end) {
		// Builds a full event request with its last flag set to true, then sends it with request
		// type 1.
		HashMap data = dialerUtils.buildFullEventRequest(num, name,note,end, true);
		sendDataToServer(data, 1);
	}
	
	
	public void showMessage(String msg, boolean isErr) {
		try {
			// An empty message is replaced by the generic error string.
			if(msg.equalsIgnoreCase("")) {
				msg = getString(R.string.Error);
			} 
			dialerUtils.showConfirmDialog(msg, getString(R.string.pbx_name), true, "", getString(R.string.BTN_Ok), null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the service's request count as a string on success, "-1" when the map's text is 3000
	 * characters or longer, "-2" while busy and "-3" when no service is bound.
	 */
	public String sendDataToServer(HashMap data, int what) {
		String msg = "";
		if(voipService != null) {
			if(!busy) {
				if(data.toString().length() < 3000) {
					dialerUtils.logMessage("postMap "+data.toString());
					showProgress(getString(R.string.PLZ_WAIT), true);
					int cnt = voipService.sendDataToServer(data, what);
					hasPendingRequest = true;
					busy = true;
					
					handler = new Handler();
					RequestTimeoutRunnable r = new RequestTimeoutRunnable(this, cnt, data);
					// The timeout fires after 6000 ms while the service is connected, and at once
					// when it is not.
					handler.postDelayed(r, voipService.isConnected ? 6000 : 0);
					// Stored under the count so the pending request and its timeout can be found
					// by that number later.
					pendingRequests.put(cnt+"", r);
					
					msg = cnt+"";
				} else {
					msg = "-1";
				}
			} else {
				msg = "-2";
			}
		} else {
			msg = "-3";
		}
		return msg;
	}

	
	public void showProgress(String message, boolean isCancelable) {
		try {
			// A new dialog is built only when none is showing, so repeated calls do not stack
			// progress dialogs.
			if(progressDialog == null || !progressDialog.isShowing()){
				progressDialog = new Dialog(this.getParent());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				Rect displayRectangle = new Rect();
				Window window = this.getParent().getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				LayoutInflater inflater = (LayoutInflater) this.getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.default_progress, null);
				layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.setContentView(layout);
				TextView txtMsg = (TextView) progressDialog.findViewById(R.id.txtMsg);
				// An empty message keeps the layout's default text.
				if(!message.equalsIgnoreCase("")) {
					txtMsg.setText(message);
				}
				progressDialog.setCancelable(isCancelable);
				// Each progress dialog gets a PbxPoller as its dismiss listener.
				progressDialog.setOnDismissListener(new PbxPoller(this));
				dimBackground();
				progressDialog.show();
			}
		} catch(Exception e) {
			dialerUtils.logMessage(e.getMessage());
		}
	}
	
	public void dimBackground() {
		// The root is painted black, so fading the content to 30% opacity over 100 ms darkens the
		// screen; fill-after keeps it dark until restoreBackground runs the reverse animation.
		getWindow().getDecorView().findViewById(android.R.id.content).getRootView().setBackgroundColor(Color.BLACK); 
		View view = getWindow().getDecorView().findViewById(android.R.id.content);
		AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.3F);
		alpha.setDuration(100);
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		view.startAnimation(alpha);
	}
	
	public void restoreBackground() {
		getWindow().getDecorView().findViewById(android.R.id.content).getRootView(); 
		View view = getWindow().getDecorView().findViewById(android.R.id.content);
		AlphaAnimation alpha = new AlphaAnimation(0.3F, 1.0F);
		alpha.setDuration(100);
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		view.startAnimation(alpha);
	}

	private void bindVoipService() {
		// Binds only while no service reference is held; it binds through the application context,
		// which is the same context onDestroy unbinds from.
		if(voipService == null) {
			dialerUtils.logMessage("binding service");
			Intent intent = new Intent(this, DraredexVoip.class);
			getApplicationContext().bindService(intent, voipConnection, Context.BIND_AUTO_CREATE);
			dialerUtils.logMessage("bind service called");
		}
	}

    private void registerReceivers() {
        try {
	        registerReceiver(callLogReceiver, new IntentFilter(getString(R.string.ACTION_GSLMESSAGE)));
	        registerReceiver(callLogReceiver, new IntentFilter("gTalkCallLog"));        
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void confirmCall(final String num,final String name) {
		// showAlertMessage prepares dialogBuilder, so the buttons must be added after it and
		// before show.
		dialerUtils.showAlertMessage("Call to "+name+"?", "Confirmation");
		dialerUtils.dialogBuilder.setPositiveButton("Call", new CallConfirmPositiveListener(this, num, name));
		dialerUtils.dialogBuilder.setNegativeButton("Cancel", new CallConfirmNegativeListener(this));
		dialerUtils.dialogBuilder.show();
	}
	
	
	final void loadCallLog() {
		// Cleared first so that a reload does not append duplicate rows.
		callItems.clear();
		SQLiteDatabase db = openOrCreateDatabase(getString(R.string.dbRName), Context.MODE_PRIVATE, null);
		String where = "uid = '"+brandCode+"'";
		String[] columns = new String[] {"_id","number","duration","name","date"};
		Cursor cursor;
		// Reads every row of the table, newest first by descending _id.
		cursor = db.query(tableName, null, null, null, null, null, " _id DESC");
		HashMap item;
		HashMap subitem;
		String shortDate = "";
		String longDate = "";
		String date = "";
		String duration = "";
		String number = "";
		String name = "";
		int id = 0;
		int callType = 1;
		SimpleDateFormat sdfDate;
		SimpleDateFormat sdfLongDate;
		Calendar today;
		Calendar yesterday;
		Calendar callDate;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				item = new HashMap();
				int colIndxDate = cursor.getColumnIndex("date");
				int colIndxDuration = cursor.getColumnIndex("duration");
				int colIndxNum = cursor.getColumnIndex("number");
				int colIndxName = cursor.getColumnIndex("name"); 
				int colIndxId = cursor.getColumnIndex("_id");
				int colIndxCallType = cursor.getColumnIndex("type");
				
				// date holds epoch milliseconds as text; a non-numeric value makes Long.parseLong
				// throw and stops the load.
				date = cursor.getString(colIndxDate);
				duration = cursor.getString(colIndxDuration);
				number = cursor.getString(colIndxNum);
				name = cursor.getString(colIndxName);
				id = cursor.getInt(colIndxId);
				callType= cursor.getInt(colIndxCallType);
				sdfDate = new SimpleDateFormat("MM-dd-yyyy");
				sdfLongDate = new SimpleDateFormat("MM-dd-yyyy hh:mm a");
				shortDate = sdfDate.format(new Date(Long.parseLong(date)));
				longDate = sdfLongDate.format(new Date(Long.parseLong(date)));
				
				callDate = Calendar.getInstance();
				callDate.setTimeInMillis(Long.parseLong(date));
				today = Calendar.getInstance();
				yesterday = Calendar.getInstance();
				// yesterday is the current time minus one day, so the comparison below matches any
				// time on the previous calendar day.
				yesterday.add(Calendar.DAY_OF_YEAR, -1);
				
				// The section header becomes "Today" or "Yesterday" for recent calls; otherwise it
				// stays the short date.
				if(isSameDay(callDate, today)) {
					shortDate = "Today";
				} else if(isSameDay(callDate, yesterday)) {
					shortDate = "Yesterday";
				}
					

				subitem = new HashMap();
				subitem.put("calltype", callType+"");
				subitem.put("did", "000000");
				subitem.put("time", formatDuration(duration));
				subitem.put("date", longDate);
				subitem.put("id", id+"");
				subitem.put("callnum", "000000");
				// The number is shown with its area prefix removed by dialerUtils.
				subitem.put("number", dialerUtils.stripAreaPrefix(number));
				if(name != null) {
					subitem.put("name", name);
				} else {
					subitem.put("name", "");
				}
				
				// CallItem pairs the row's fields with its section header; the section adapter
				// groups rows by that header.
				item.put("callitem", new CallItem(subitem, shortDate));
				
				callItems.add(item);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		
		// The "no record" label is shown only when the table returned no rows.
		if(callItems.size() > 0) {
			findViewById(R.id.txtNoRecord).setVisibility(View.GONE);
			
		} else {
			findViewById(R.id.txtNoRecord).setVisibility(View.VISIBLE);
		}
		
		
		 // The adapter is rebuilt on every load with empty from and to arrays, so CallLogAdapter
		 // binds the row fields itself.
		 callLogAdapter = new CallLogAdapter(
				this,
				callItems,
				R.layout.logrow,
				new String[0],
				new int[0]);
		 
		 sectionAdapter = new SectionAdapter (getLayoutInflater(), callLogAdapter);

		 // The list view is found by its resource name in the app's package rather than by a
		 // direct id.
		 sectionListView = (SectionListView) findViewById(getResources().getIdentifier("section_list_view", "id", getClass().getPackage().getName()));
		 sectionListView.setAdapter(sectionAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this activity; it broadcasts an exit to the whole app.
		dialerUtils.broadcastExitApp();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items; the menu key is handled in onKeyDown.
		return true;
	}

	private boolean isSameDay(Calendar cal1, Calendar cal2) {
	    // A null calendar never matches.
	    if (cal1 == null || cal2 == null) {
	        return false;
	    }
	    // Same day means same era, year and day of year, so dates in different years never match.
	    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key sends a show-menu broadcast and consumes the event; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			dialerUtils.logMessage("call log menu clicked");
			dialerUtils.broadcastShowMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	private String formatDuration(String sec) {
		// Example: 3725 seconds gives h=1, m=2, s=5 and returns "01:02:05"; hours above 99 are not
		// wrapped, so 360000 gives "100:00:00". Non-numeric input throws NumberFormatException.
		int d = Integer.parseInt(sec);
		int h = d/3600;
		int m = (d%3600)/60;
		int s = (d%3600)%60;
		return new StringBuilder()
		.append(h < 10 ? "0" : "")
		.append(h).append(":")
		.append(m < 10 ? "0" : "")
		.append(m).append(":")
		.append(s < 10 ? "0" : "")
		.append(s).toString();    	
	}


}
