/*
 * View click listener tied to a ContactsNumber screen; its onClick body is empty, so clicks do
 * nothing.
 */
package com.draredex.mimgulf;

import android.view.View;

class ContactsNumberClickListener implements View.OnClickListener {
    final ContactsNumber contactsNumber;

    ContactsNumberClickListener(ContactsNumber contactsNumber) {
        this.contactsNumber = contactsNumber;
    }

    @Override
    public void onClick(View v) {
    }
}
