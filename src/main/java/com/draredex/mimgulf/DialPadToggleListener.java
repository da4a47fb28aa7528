/*
 * Switches the dial pad between its number pad and alpha pad, so exactly one of them is visible.
 * toggleIcon shows dialpad_num while letters are visible and dialpad_alpha while numbers are
 * visible.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

class DialPadToggleListener implements View.OnClickListener {
    final DialPad dialPad;
    private final ImageView toggleIcon;

    DialPadToggleListener(DialPad dialPad, ImageView toggleIcon) {
        this.dialPad = dialPad;
        this.toggleIcon = toggleIcon;
    }

    @Override
    public void onClick(View v) {
        boolean numbersVisible = dialPad.numberPad.getVisibility() == View.VISIBLE;

        dialPad.numberPad.setVisibility(numbersVisible ? View.GONE : View.VISIBLE);
        dialPad.alphaPad.setVisibility(numbersVisible ? View.VISIBLE : View.GONE);

        toggleIcon.setImageResource(numbersVisible ? R.drawable.dialpad_num : R.drawable.dialpad_alpha);

        // Entering alpha mode resets the case mode to 0 with the grey icon, so letters always
        // start in the first case state.
        if (numbersVisible) {
            dialPad.caseMode = 0;
            LinearLayout firstRow = (LinearLayout) dialPad.findViewById(R.id.linAlpha1);
            dialPad.applyCaseToLayout(firstRow);
            dialPad.caseToggle.setImageResource(R.drawable.up_grey);
        }
    }
}
