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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.PushService;
import com.parse.entity.mime.MultipartEntity;
import com.priteno.R;
import com.priteno.YsHttpConnectionResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
}
