/*
 * Lists the phone's contacts that have a number, sorted by display name and read once in onCreate.
 * Each row map feeds a SimpleAdapter. contactIds keeps the ids in the same order as the rows, so a
 * list position leads to its contact. ContactsItemClickListener handles taps.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's contacts that have a number, by name; a row holds the name (cell1) and the
 * contact id (cell2).
 */
public class Contacts extends Activity {
	public List contactIds = new ArrayList();
	ListView contactList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		contactList = (ListView) findViewById(R.id.contactList);

		List list = new ArrayList();
		// Only rows where HAS_PHONE_NUMBER is "1" are returned, ordered by DISPLAY_NAME. Column 0
		// is the id and column 1 the name, in projection order.
		Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[] { "1" },
				ContactsContract.Contacts.DISPLAY_NAME);
		while (cur.moveToNext()) {
			HashMap row = new HashMap();
			row.put("name", cur.getString(1));
			row.put("id", cur.getString(0));
			contactIds.add(cur.getString(0));
			list.add(row);
		}
		// The cursor is closed once its rows are copied; the adapter works only from the copied
		// maps.
		cur.close();

		contactList.setAdapter(new SimpleAdapter(this, list, R.layout.contactsnumberrow,
				new String[] { "name", "id" }, new int[] { R.id.cell1, R.id.cell2 }));
		contactList.setOnItemClickListener(new ContactsItemClickListener(this));
	}

	/**
	 * Hides the soft keyboard tied to the list's window.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contactList.getApplicationWindowToken(), 0);
	}
}
