package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.priteno.R;

public class LoggedOutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstRun", true)) {
			startActivity(new Intent(this, IntroActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_logged_out);
	}
}
