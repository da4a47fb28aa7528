/*
 * Deletes the character just before the cursor in the dial number field and leaves the cursor
 * where that character was.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class DialPadBackspaceListener implements View.OnClickListener {
    final DialPad dialPad;

    DialPadBackspaceListener(DialPad dialPad) {
        this.dialPad = dialPad;
    }


    @Override
    public void onClick(View view) {
        EditText txt = (EditText) dialPad.findViewById(R.id.dialNumField);
        txt.setCursorVisible(true);
        String dialText = txt.getText().toString();
        if (dialText.length() == 0)
            return;
        int curPos = txt.getSelectionStart();
        // Cursor at the end: the last character is dropped and the cursor moves to the new end,
        // e.g. "123" becomes "12".
        if (curPos == dialText.length()) {
            curPos--;
            txt.setText(dialText.substring(0, curPos));
            txt.setSelection(txt.getText().length());
        } else if (curPos != 0) {
            String start = dialText.substring(0, curPos - 1);
            String end = dialText.substring(curPos);
            txt.setText(start + end);
            txt.setSelection(curPos - 1);
        }
    }
}
