package com.draredex.mimgulf;

import android.content.Intent;
import android.os.Bundle;

/**
 * Contacts tab; a tapped contact's numbers (ContactsNumber) are pushed on top of the list.
 */
public class TabContacts extends TabGroupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Contacts is started as the tab's root child, under the id "Contacts".
		startChildActivity("Contacts", new Intent(this, Contacts.class));
	}
}
