package com.draredex.mimgulf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Closes the confirm dialog and asks the system to uninstall the older dialer.
 */
class UninstallConfirmListener implements View.OnClickListener {
	final HomeActivity activity;

	UninstallConfirmListener(HomeActivity homeActivity) {
		this.activity = homeActivity;
	}

	@Override
	public void onClick(View v) {
		activity.utils.dismissDialog();
		// ACTION_DELETE with a package: URI opens the system's uninstall prompt; the user still
		// has to confirm there.
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.dialerPackage)));
	}
}
