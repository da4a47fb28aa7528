/*
 * Cycles the dial pad's case mode 0, 1, 2 and back to 0 on each click. The new mode is applied to
 * the first alpha row, and the toggle icon is set to grey, plain or green to match.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.LinearLayout;

class DialPadAlphaCycleListener implements View.OnClickListener {
    final DialPad dialPad;

    DialPadAlphaCycleListener(DialPad dialPad) {
        this.dialPad = dialPad;
    }

    @Override
    public void onClick(View view) {
        LinearLayout alphaFirst = (LinearLayout) dialPad.findViewById(R.id.linAlpha1);
        dialPad.caseMode++;
        // Wraps past 2, e.g. a click in mode 2 gives mode 0.
        if (dialPad.caseMode > 2) {
            dialPad.caseMode = 0;
        }
        dialPad.applyCaseToLayout(alphaFirst);
        if (dialPad.caseMode == 0) {
            dialPad.caseToggle.setImageResource(R.drawable.up_grey);
        }
        if (dialPad.caseMode == 1) {
            dialPad.caseToggle.setImageResource(R.drawable.up);
        }
        if (dialPad.caseMode == 2) {
            dialPad.caseToggle.setImageResource(R.drawable.up_green);
        }
    }
}
