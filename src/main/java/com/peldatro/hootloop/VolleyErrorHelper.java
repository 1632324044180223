package com.peldatro.hootloop;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priteno.R;

import org.json.JSONObject;

/** Turns a Volley error into a message for the user. */
public class VolleyErrorHelper {

	/** Never null: the server's "info" when it sent one, else a message for the kind of error. */
	public static String getMessage(Object error, Context context) {
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			return context.getString(R.string.no_internet);
		}
		if (isAuthFailure(error)) {
			return context.getString(R.string.error_signed_out);
		}
		NetworkResponse response = error instanceof VolleyError ? ((VolleyError) error).networkResponse : null;
		if (response != null && response.data != null) {
			try {
				return new JSONObject(new String(response.data, "UTF-8")).getString("info");
			} catch (Exception e) {
				// Not a JSON answer: the generic message below.
			}
		}
		return context.getString(R.string.generic_error);
	}

	public static boolean isAuthFailure(Object error) {
		if (error instanceof AuthFailureError) {
			return true;
		}
		NetworkResponse response = error instanceof VolleyError ? ((VolleyError) error).networkResponse : null;
		return response != null && (response.statusCode == 401 || response.statusCode == 403);
	}
}
