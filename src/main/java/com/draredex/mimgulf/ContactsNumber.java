/*
 * Shows one contact's phone numbers, picked by the "name" and "contactid" extras of the starting
 * intent, in a three-column list. The screen also works when hosted by a parent activity. onCreate
 * queries the contacts provider for that contact, turns each row's type code into a label, and
 * appends to the parallel lists numbers and numberTypes. It then builds the adapter rows from
 * those lists. The swipe, item-click and call-button listeners are separate classes that receive
 * this activity. onSwipe records the last swipe direction in swipeState.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsNumber extends Activity {
	/**
	 * Parallel to numberTypes: index i in both lists describes the same provider row, because
	 * onCreate appends to both in the same loop pass.
	 */
	public List numbers = new ArrayList();
	public List numberTypes = new ArrayList();
	PbxHelper helper;
	TextView contactNameText;
	/**
	 * Reset to 50 in onCreate, so the field initializer and onCreate agree on the threshold.
	 */
	public int swipeMinDistance = 50;
	/**
	 * Set to NaN in onCreate, before any touch event reaches the swipe listener.
	 */
	public float touchX;
	public float touchY;
	/**
	 * Starts at 1; onSwipe sets 0 for a LEFT swipe and 2 for any other direction, so 1 only
	 * survives until the first swipe.
	 */
	int swipeState = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a parent activity hosts this screen, the layout is inflated through the parent's
		// context; otherwise this activity inflates it itself.
		LayoutInflater inflater = LayoutInflater.from(getParent() == null ? this : getParent());

		setContentView(inflater.inflate(R.layout.contactsnumber, null));

		helper = new PbxHelper(this);
		contactNameText = (TextView) findViewById(R.id.textView1);

		ListView numberList = (ListView) findViewById(R.id.numberList);

		List list = new ArrayList();
		numberList.setTextFilterEnabled(true);
		touchX = Float.NaN;
		touchY = Float.NaN;
		swipeMinDistance = 50;
		Button btnCall = (Button) (findViewById(R.id.call));
		// LightingColorFilter multiplies each channel by the first colour and adds the second. For
		// a white pixel, red becomes 0xFF*0 + 0xAA = 170, green stays 255 and blue becomes 0, so
		// the button turns yellow-green.
		btnCall.getBackground().setColorFilter(
				new LightingColorFilter(0xFF00FF00, 0xFFAA0000));

		// Assumes the intent carries extras; getExtras() returning null would throw here before
		// the query runs.
		contactNameText.setText(this.getIntent().getExtras().getString("name"));
		// The contact id is concatenated straight into the selection string, so each returned row
		// is one phone number of that contact.
		Cursor cur = getContentResolver().query(Phone.CONTENT_URI, null,
				Phone.CONTACT_ID + " = "
						+ this.getIntent().getExtras().getString("contactid"),
				null, null);
		
		// Reassigned by every switch branch for each row, so this initial value never reaches the
		// lists.
		String typeVal = "Mobile";

		while (cur.moveToNext()) {
			String num = cur.getString(cur
					.getColumnIndex(Phone.NUMBER));

			int type = cur.getInt(cur
					.getColumnIndex(Phone.TYPE));

			

			// Unlisted type codes, such as fax types, fall to the default branch and show as
			// "Other", the same label TYPE_OTHER gets.
			switch (type) {
			case Phone.TYPE_HOME:
				typeVal = "Home";
				break;

			case Phone.TYPE_MOBILE:
				typeVal = "Mobile";
				break;

			case Phone.TYPE_WORK:
				typeVal = "Work";
				break;
			case Phone.TYPE_OTHER:
				typeVal = "Other";
				break;
			case Phone.TYPE_COMPANY_MAIN:
				typeVal = "Company Main";
				break;
			case Phone.TYPE_WORK_MOBILE:
				typeVal = "Work Mobile";
				break;
			default:
				typeVal = "Other";
				break;
			}
			numbers.add(num);
			numberTypes.add(typeVal);
		}
		cur.close();
		
		// Each map is one list row: col1 is the number, col2 the position as text ("0", "1", ...),
		// col3 the type label. The keys match the from-array given to SimpleAdapter below.
		for (int i = 0; i < numbers.size(); i++) {
			HashMap temp = new HashMap();
			temp.put("col1", numbers.get(i));
			temp.put("col2", Integer.toString(i));
			temp.put("col3", numberTypes.get(i));
			list.add(temp);
		}

		Log.d("debug4", list.toString());
		// The adapter gets the same context choice as the inflater: this activity when standalone,
		// the parent when hosted.
		if (getParent() == null) {

			Log.d("debug4", "Adapter created");
			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.contactsnumberrow, new String[] { "col1", "col2",
							"col3" }, 
							new int[] {R.id.cell1, R.id.cell2, R.id.cell3 });

			numberList.setAdapter(adapter);
		} else {
			Log.d("debug4", "Adapter created tab");
			SimpleAdapter adapter = new SimpleAdapter(this.getParent(), list,
					R.layout.contactsnumberrow, new String[] { "col1", "col2",
							"col3" }, new int[] {R.id.cell1, R.id.cell2, R.id.cell3 });
			numberList.setAdapter(adapter);
		}
		// Each listener gets this activity so it can read and change its public state; the swipe
		// listener's results reach onSwipe.
		numberList.setOnTouchListener(new ContactsNumberSwipeListener(this));
		numberList.setOnItemClickListener(new ContactsNumberItemClickListener(this));

		btnCall.setOnClickListener(new ContactsNumberClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	 
	final void onSwipe(SwipeDirection direction) {
		if (direction == SwipeDirection.LEFT) {
			swipeState = 0;
		} else {
			swipeState = 2;
		}
	}
 
	/**
	 * The Menu key is turned into a broadcast through the helper and reported as handled. Every
	 * other key falls through to the default Activity handling.
	 */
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
}
