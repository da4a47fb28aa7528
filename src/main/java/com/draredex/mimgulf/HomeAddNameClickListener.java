/*
 * Click handler on a label that opens the name menu only while the label still reads "ADD NAME".
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.TextView;

class HomeAddNameClickListener implements View.OnClickListener {
    HomeAddNameClickListener(HomeActivity homeActivity, final TextView text) {
        this.activity = homeActivity;
        this.label = text;
    }

    private final TextView label;
    final HomeActivity activity;

    @Override
    public void onClick(final View v) {
        final String text = this.label.getText().toString();
        // The match ignores case, so "Add Name" also opens the menu, while any other label text
        // makes the click do nothing.
        if (text.equalsIgnoreCase("ADD NAME")) {
            this.activity.showNameMenu();
        }
    }
}
