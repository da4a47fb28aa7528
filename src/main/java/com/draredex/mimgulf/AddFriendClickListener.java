/*
 * Reads the extension and name typed into the add-friend dialog and normalizes the number. If the
 * result is a nine-character number other than the user's own, it asks the call log screen to send
 * an add request. The dialog is dismissed whatever the outcome.
 */
package com.draredex.mimgulf;

import android.view.View;
import android.widget.EditText;

class AddFriendClickListener implements View.OnClickListener {
	final CallLog callLog;
	private final EditText extensionInput;
	private final EditText nameInput;
	AddFriendClickListener(CallLog xcallLog,EditText extensionInput,EditText nameInput) {
		callLog=xcallLog;
		this.extensionInput=extensionInput;
		this.nameInput=nameInput;
	}

	@Override
	public void onClick(View arg0) {
		String extension=extensionInput.getText().toString();
		String name=nameInput.getText().toString();
		name=callLog.dialerUtils.keepPhoneChars(name, true);
		callLog.dialerUtils.hideKeyboard(extensionInput);
		String number=callLog.dialerUtils.digitsOnly(extension);
		// A bare 5-digit extension is completed with the area prefix, so "12345" becomes
		// getAreaPrefix() followed by "12345" before the checks below.
		if (number.length()==5){ number=callLog.dialerUtils.getAreaPrefix()+number;}
		if (number.equalsIgnoreCase(callLog.dialerUtils.getAreaPrefix()+callLog.dialerUtils.getExtension()))
		{  callLog.showMessage(callLog.getString(R.string.SelfExtensionNotice),true);  }
		else if (number.length()==9){
			callLog.dialerUtils.logTagged("check if data already in db or not for "+number, "friends");
			// The boolean from queryCallLog is passed unchanged as the last argument of
			// sendCallRequest.
			boolean status=callLog.dialerUtils.queryCallLog(number,"1","2");
			callLog.dialerUtils.logTagged("status  already in db or not for "+status, "friends");
			callLog.sendCallRequest(number,name,callLog.getString(R.string.MADD),status);
		}else{
			// Any number that is neither the user's own nor nine characters long, including empty
			// input, gets this notice.
			callLog.showMessage(callLog.getString(R.string.MinExtensionNotice), true);
		}
		// This runs after every branch, so the dialog closes even when the number was rejected.
		callLog.pinDialog.dismiss();
	}

}
