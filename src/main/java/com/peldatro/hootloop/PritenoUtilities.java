package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.PushService;
import com.priteno.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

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

	/** A server time (UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") as text like "5 minutes ago"; "" when it can't be read. */
	public static String getRelativeTimestamp(Context context, String timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			long time = format.parse(timestamp).getTime();
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (ParseException e) {
			return "";
		}
	}
}
