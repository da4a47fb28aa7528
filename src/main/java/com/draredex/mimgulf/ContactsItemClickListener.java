/*
 * Opens the ContactsNumber screen for a tapped contact row. The row's displayed name (cell1) and
 * contact id text (cell2) go along as the "name" and "contactid" extras. A standalone Contacts
 * activity starts the screen itself. When Contacts is hosted in a TabGroupActivity, the parent
 * starts it as a child so it opens inside that tab.
 */
package com.draredex.mimgulf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ContactsItemClickListener implements AdapterView.OnItemClickListener {
    final Contacts contacts;

    ContactsItemClickListener(Contacts contacts) {
        this.contacts = contacts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        contacts.hideKeyboard();
        TextView name = (TextView) view.findViewById(R.id.cell1);
        TextView contactIdText = (TextView) view.findViewById(R.id.cell2);
        final String sID = (String) contacts.contactIds.get(position);
        // getParent() is null when the activity is not embedded in another activity.
        if (contacts.getParent() == null) {
            Intent i = new Intent(contacts,
                    ContactsNumber.class);
            i.putExtra("name", name.getText().toString());
            i.putExtra("contactid", contactIdText.getText().toString());
            contacts.startActivity(i);
        } else {
            Intent i = new Intent(contacts.getParent(), ContactsNumber.class);
            i.putExtra("name", name.getText().toString());
            i.putExtra("contactid", contactIdText.getText().toString());
            TabGroupActivity parentActivity = (TabGroupActivity) contacts
                    .getParent();

            parentActivity.startChildActivity("ContactsNumber", i);

        }

    }
}
