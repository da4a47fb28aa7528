/*
 * Handles taps on a contact's number rows according to contactsNumber.swipeState. In state 1 it
 * broadcasts the number with action setTabDialPad, which HomeBroadcastReceiver stores as doDial
 * before selecting the first tab. State 2 calls the number with the contact's name and resets the
 * state to 1. State 0 only resets the state to 1.
 */
package com.draredex.mimgulf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ContactsNumberItemClickListener implements AdapterView.OnItemClickListener {
    final ContactsNumber contactsNumber;

    ContactsNumberItemClickListener(ContactsNumber contactsNumber) {
        this.contactsNumber = contactsNumber;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        TextView number;
        TextView numberCell;
        if (contactsNumber.swipeState == 1) {
            number = (TextView) view.findViewById(R.id.cell1);
            if (number != null) {
                Intent to = new Intent("setTabDialPad");
                to.putExtra("number", number.getText().toString());
                contactsNumber.sendBroadcast(to);
                contactsNumber.helper.logMessage("broadcast sent");
            }
        } else if (contactsNumber.swipeState == 2) {
            // The state is reset before calling, so one swipe leads to at most one call and the
            // next tap takes the broadcast path.
            contactsNumber.swipeState = 1;
            numberCell = (TextView) view.findViewById(R.id.cell1);
            if (numberCell != null && numberCell.getText().toString().length() > 0)
                contactsNumber.helper.callWithName(numberCell.getText().toString()
                        .trim(), contactsNumber.contactNameText.getText()
                        .toString());
        } else if (contactsNumber.swipeState == 0) {
            contactsNumber.swipeState = 1;
        }
    }
}
