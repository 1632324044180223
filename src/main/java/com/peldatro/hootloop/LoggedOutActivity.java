/*
 * Entry screen for a signed-out user: on the first run it hands over to IntroActivity and closes,
 * otherwise it shows sign-in and sign-up buttons.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.priteno.R;

public class LoggedOutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flag defaults to true, so a device that never stored it goes to the intro; finish
		// and return keep this screen off the back stack.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstRun", true)) {
			startActivity(new Intent(this, IntroActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_logged_out);
		findViewById(R.id.logged_out_sign_in).setOnClickListener(this);
		findViewById(R.id.logged_out_sign_up).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than sign-in opens registration.
		startActivity(new Intent(this, v.getId() == R.id.logged_out_sign_in ? LoginActivity.class
				: RegisterActivity.class));
	}
}
