package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.PushService;
import com.priteno.R;

public class PritenoUtilities {

	/**
	 * Shows the message in the calling activity's error panel (the error_text view of
	 * layout/error_panel), or as a toast where the screen has none.
	 */
	public static void displayErrorText(Activity activity, String message) {
		if (activity == null) {
			return;
		}
		TextView errorText = (TextView) activity.findViewById(R.id.error_text);
		if (errorText == null) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			return;
		}
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}

	public static void dismissErrorText(Activity activity) {
		View errorText = activity == null ? null : activity.findViewById(R.id.error_text);
		if (errorText != null) {
			errorText.setVisibility(View.GONE);
		}
	}

	/** Signs the user out: no more pushes for them, no stored user, the logged-out screen alone. */
	public static void logout(Context context, Activity activity) {
		PritenoApplication app = PritenoApplication.getInstance();
		PushService.unsubscribe(context, "user_" + app.getUsername());
		app.clearUser();

		Intent intent = new Intent(context, LoggedOutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		activity.finish();
	}

	/** Tells the user how a delete or recall went: the server's answer or the error's text. */
	public static void showDeleteResponse(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
