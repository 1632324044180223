/*
 * Process-wide singleton holding a lazily created Volley request queue and the signed-in user's
 * auth token, username and email in default shared preferences. onCreate stores the instance that
 * getInstance returns, so getInstance gives null before the application is created. Requests are
 * tagged so that cancelPendingRequests can drop a group, and clearUser removes all three user keys
 * in one commit.
 */
package com.peldatro.hootloop;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class PritenoApplication extends Application {

	public static final String TAG = "PritenoApplication";

	private static PritenoApplication sInstance;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static synchronized PritenoApplication getInstance() {
		return sInstance;
	}

	/**
	 * The server's address is a setting: the system property "priteno.server",
	 * by default a server on this machine.
	 */
	public static String getServerUrl() {
		// Reads the property on every call, so only URLs built after the property is set use the
		// new server.
		return System.getProperty("priteno.server", "http://localhost:3000");
	}

	public RequestQueue getRequestQueue() {
		// Created on first use from the application context, so the queue is not tied to any
		// activity.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so every queued request carries a tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		addToRequestQueue(req, TAG);
	}

	public void cancelPendingRequests(Object tag) {
		// If no request was ever queued there is nothing to cancel, and no queue is created just
		// to cancel.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/** Never null: "" means signed out. */
	public String getAuthToken() {
		return getPrefs().getString("auth_token", "");
	}

	public void setAuthToken(String authToken) {
		// commit writes synchronously, so the token is stored before this call returns.
		getPrefs().edit().putString("auth_token", authToken).commit();
	}

	public String getUsername() {
		return getPrefs().getString("username", "");
	}

	public void setUsername(String username) {
		getPrefs().edit().putString("username", username).commit();
	}

	public String getUserEmail() {
		return getPrefs().getString("email", "");
	}

	public void setUserEmail(String email) {
		getPrefs().edit().putString("email", email).commit();
	}

	public void clearUser() {
		getPrefs().edit().remove("auth_token").remove("username").remove("email").commit();
	}
}
