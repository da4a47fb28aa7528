/*
 * Validates an edited nickname and decides whether to send it. The input is filtered through
 * keepPhoneChars and the keyboard is hidden first. It is then compared with the original value,
 * ignoring case, so changing "Desk" to "desk" only closes the dialog and sends nothing. A changed
 * value is sent with sendPageRequest when it has 1 to 10 characters. It is also sent when it is
 * empty and the original was not, which clears the nickname. Otherwise an error is shown and the
 * dialog stays open.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class NickOkListener implements View.OnClickListener {
    NickOkListener(PbxActivity pbxActivity, EditText nickInput, String current, String ext) {
        this.activity = pbxActivity;
        this.input = nickInput;
        this.originalValue = current;
        this.extension = ext;
    }
    
    private final EditText input;
    private final String extension;
    private final String originalValue;
    final PbxActivity activity;
    
    @Override
    public void onClick(View v) {
        String newNick = this.input.getText().toString();
        newNick = activity.helper.keepPhoneChars(newNick, true);
        this.activity.helper.hideKeyboard(this.input);
        if (!this.originalValue.equalsIgnoreCase(newNick)) {
            // The length is checked after filtering, so an 11-character result is rejected even if
            // the typed text had more characters.
            if (newNick.length() != 0 && newNick.length() <= 10) {
                this.activity.sendPageRequest(this.extension, newNick);
                this.activity.dialog.dismiss();
            }
            else if (newNick.length() == 0 && !this.originalValue.equalsIgnoreCase("")) {
                this.activity.sendPageRequest(this.extension, newNick);
                this.activity.dialog.dismiss();
            }
            else {
                String notice;
                if (newNick.length() == 0) {
                    notice = this.activity.getString(R.string.MinNameNotice);
                }
                else {
                    notice = this.activity.getString(R.string.MaXNickNotice);
                }
                this.activity.showError(notice);
            }
        }
        else {
            this.activity.dialog.dismiss();
        }
    }
}
