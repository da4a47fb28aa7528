package com.draredex.mimgulf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Account screen: brand code, account and password. Extra "brandpin" asks only for the brand code,
 * extra "setting" only for the account and password; without extras (first run, HomeActivity has
 * finished) it asks for all three and opens HomeActivity again when saved.
 */
public class Registration extends Activity {

	PbxHelper helper;
	private EditText etBrand, etAccount, etPassword;
	private boolean brandPin, setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		helper = new PbxHelper(this);
		brandPin = getIntent().getBooleanExtra("brandpin", false);
		setting = getIntent().getBooleanExtra("setting", false);
		etBrand = (EditText) findViewById(R.id.etBrand);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPassword = (EditText) findViewById(R.id.etPassword);
		// All three fields are prefilled from prefs, including any that the mode hides below.
		etBrand.setText(PbxHelper.prefs.getString(getString(R.string.brand_code), ""));
		etAccount.setText(PbxHelper.prefs.getString(getString(R.string.auth_id), ""));
		etPassword.setText(PbxHelper.prefs.getString(getString(R.string.password), ""));
		if (setting) {
			etBrand.setVisibility(View.GONE);
		}
		if (brandPin) {
			etAccount.setVisibility(View.GONE);
			etPassword.setVisibility(View.GONE);
		}
	}

	/**
	 * Save button (android:onClick in registration.xml). The account is stored as both user name
	 * and auth id, as HomeActivity.loadBrandFromPrefs does; the service is then told to register again.
	 */
	public void onSaveClicked(View v) {
		// The cleaning happens before the empty checks. The brand code keeps digits only, so input
		// with no digits counts as empty; account and password are stripped the same way.
		String brandCode = helper.digitsOnly(etBrand.getText().toString());
		String account = helper.stripUnsafeChars(etAccount.getText().toString());
		String pass = helper.stripUnsafeChars(etPassword.getText().toString());
		// Each check only applies to a field this mode shows. The first failure shows a toast, and
		// nothing is saved.
		if (!setting && brandCode.equalsIgnoreCase("")) {
			helper.showToast(getString(R.string.Enter_Brand));
		} else if (!brandPin && account.equalsIgnoreCase("")) {
			helper.showToast(getString(R.string.Enter_Account));
		} else if (!brandPin && pass.equalsIgnoreCase("")) {
			helper.showToast(getString(R.string.Enter_Password));
		} else {
			if (!setting) {
				PbxHelper.prefsEditor.putString(getString(R.string.brand_code), brandCode);
			}
			if (!brandPin) {
				PbxHelper.prefsEditor.putString(getString(R.string.user_name), account);
				PbxHelper.prefsEditor.putString(getString(R.string.auth_id), account);
				PbxHelper.prefsEditor.putString(getString(R.string.password), pass);
			}
			// Committed before the broadcast, so anything reacting to settingChanged reads the new
			// values.
			PbxHelper.prefsEditor.commit();
			sendBroadcast(new Intent(getString(R.string.settingChanged)));
			// Only the first-run mode opens HomeActivity again; the other two modes just finish.
			if (!setting && !brandPin) {
				startActivity(new Intent(this, HomeActivity.class));
			}
			finish();
		}
	}
}
