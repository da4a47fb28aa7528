/*
 * Any touch on the dial field shows the cursor and moves it to the end of the text. Returning
 * false lets the field handle the touch as usual.
 */
package com.draredex.mimgulf;

import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;

class DialPadTouchListener implements View.OnTouchListener {
    final DialPad dialPad;

    DialPadTouchListener(DialPad dialPad) {
        this.dialPad = dialPad;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        dialPad.dialField.setCursorVisible(true);
        int pos = dialPad.dialField.length();
        Selection.setSelection(dialPad.dialField.getText(), pos);
        return false;
    }
}
