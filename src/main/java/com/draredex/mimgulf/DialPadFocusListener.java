/*
 * A click makes the cursor visible in the dial pad's number field.
 */
package com.draredex.mimgulf;

import android.view.View;

class DialPadFocusListener implements View.OnClickListener {
    final DialPad dialPad;

    DialPadFocusListener(DialPad dialPad) {
        this.dialPad = dialPad;
    }

    @Override
    public void onClick(View view) {
        dialPad.dialField.setCursorVisible(true);
    }
}
