/*
 * A long press clears the whole dial number field. Returning false leaves the event unconsumed, so
 * the view's default long-press handling can still run.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class DialPadClearListener implements View.OnLongClickListener {
    final DialPad dialPad;

    DialPadClearListener(DialPad dialPad) {
        this.dialPad = dialPad;
    }

    @Override
    public boolean onLongClick(View arg0) {
        EditText txt = (EditText) dialPad.findViewById(R.id.dialNumField);
        txt.setText("");
        return false;
    }
}
