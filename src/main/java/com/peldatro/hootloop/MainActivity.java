package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PritenoApplication.getInstance().getAuthToken().length() == 0) {
			startActivity(new Intent(this, LoggedOutActivity.class));
			finish();
		}
	}
}
