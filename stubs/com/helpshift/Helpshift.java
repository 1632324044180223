/*
 * Stand-in for Helpshift, a hosted support service that needs the app's account keys and its
 * servers: showing the FAQs opens a plain dialog that says so.
 */
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

public class Helpshift {

	public static void showFAQs(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("FAQ")
				.setMessage("Help and FAQs come from Helpshift, which is not available here.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
