package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.parse.PushService;
import com.parse.entity.mime.MultipartEntity;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.YsHttpConnectionResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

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

	/**
	 * Sends the multipart entity to the url with the given method (POST or PUT) and returns the
	 * status code with the body, the error body for 4xx and 5xx answers. Blocks: call it off the
	 * main thread.
	 */
	public static YsHttpConnectionResponse multiPartPost(String url, MultipartEntity entity, String requestMethod) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod(requestMethod);
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			long length = entity.getContentLength();
			if (length >= 0) {
				conn.setFixedLengthStreamingMode((int) length);
			}
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = null;
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				body = bytes.toString("UTF-8");
			}
			return new YsHttpConnectionResponse(code, body);
		} finally {
			conn.disconnect();
		}
	}

	/** The centre square of the bitmap, scaled to size x size and cut to a circle. */
	public static Bitmap getRoundBitmap(Bitmap bitmap, int size) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** The server's time format, always UTC. */
	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** A local date and time (month 1-12, hour 0-23) as the UTC start_at the server takes. */
	public static String getUTCTimestamp(Context context, int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return utcFormat().format(cal.getTime());
	}

	/** A server time in the device's time zone, as "3/4/2015 at 9:05 AM"; "" if it can't be read. */
	public static String getAbosoluteTimestamp(Context context, String timestamp) {
		Date date;
		try {
			date = utcFormat().parse(timestamp);
		} catch (Exception e) {
			return "";
		}
		return new SimpleDateFormat("M/d/yyyy", Locale.US).format(date) + " " + context.getString(R.string.at) + " "
				+ new SimpleDateFormat("h:mm a", Locale.US).format(date);
	}

	/** True when the server time lies more than marginMs before now. */
	public static boolean isTimeInPast(Context context, String timestamp, long marginMs) throws ParseException {
		return utcFormat().parse(timestamp).getTime() + marginMs < System.currentTimeMillis();
	}

	/** Deletes the package on the server (a draft, or a sent yak to recall); failures are shown as a toast. */
	public static void deletePackage(Context context, String packageId) {
		final Context appContext = context.getApplicationContext();
		String url = PritenoApplication.getServerUrl() + "/api/v1/packages/" + packageId
				+ ApiCipher.buildEncryptedAndEncodedQueryString();
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (!response.getBoolean("success")) {
								Toast.makeText(appContext, response.getString("info"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(appContext, VolleyErrorHelper.getMessage(error, appContext), Toast.LENGTH_LONG).show();
					}
				});
		// Not tagged "YAK": callers cancel that tag right after asking for the delete.
		PritenoApplication.getInstance().addToRequestQueue(req);
	}

	/** A server time as text like "5 minutes ago"; "" if it can't be read. */
	public static String getRelativeTimestamp(Context context, String timestamp) {
		try {
			long time = utcFormat().parse(timestamp).getTime();
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (ParseException e) {
			return "";
		}
	}

	/** Tells the user how a delete or recall went: the server's answer or the error's text. */
	public static void showDeleteResponse(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
