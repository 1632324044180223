/*
 * Collects a login and password, checks them locally, and posts them as JSON to the server's
 * sessions endpoint through the application's Volley queue. A successful reply stores the
 * username, auth token and email on the application object. It also tags the Parse installation
 * with the username and, unless the push preference is off, subscribes to a per-user push channel
 * before opening MainActivity. Three links open server pages in a browser for password reset,
 * confirmation and unlock. Back returns to LoggedOutActivity.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.helpshift.Helpshift;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.priteno.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

	/**
	 * Built once, when the class loads, from the server URL the application reports at that
	 * moment.
	 */
	private static final String mUrl = PritenoApplication.getServerUrl()
			+ "/api/v1/users/sessions";
	private String mLogin;
	private String mPassword;
	private EditText mLoginView;
	private EditText mPasswordView;
	private TextView mForgotLink;
	private TextView mConfirmLink;
	private TextView mUnlockLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A launch extra isRegistration set to true shows the post-registration dialog over
			// the form.
			if (extras.containsKey("isRegistration")) {
				if (extras.getBoolean("isRegistration")) {
					showThanksDialog();
				}
			}
		}

		mForgotLink = (TextView) findViewById(R.id.forgot_password_link);
		mForgotLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query flag from_app is appended to each browser link; the other two links
				// follow the same pattern.
				String passUrl = PritenoApplication.getServerUrl()
						+ "/users/password/new?from_app";
				Intent go = new Intent(Intent.ACTION_VIEW);
				go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				go.setData(Uri.parse(passUrl));
				startActivity(go);
			}
		});

		mConfirmLink = (TextView) findViewById(R.id.confimation_instructions);
		mConfirmLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String confUrl = PritenoApplication.getServerUrl()
						+ "/users/confirmation/new?from_app";
				Intent confirm = new Intent(Intent.ACTION_VIEW);
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				confirm.setData(Uri.parse(confUrl));
				startActivity(confirm);
			}
		});

		mUnlockLink = (TextView) findViewById(R.id.unlock_instructions);
		mUnlockLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String unlockUrl = PritenoApplication.getServerUrl()
						+ "/users/unlock/new?from_app";
				Intent unlock = new Intent(Intent.ACTION_VIEW);
				unlock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				unlock.setData(Uri.parse(unlockUrl));
				startActivity(unlock);
			}
		});

		// Set up the login form.
		mLoginView = (EditText) findViewById(R.id.login);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// The keyboard action submits when its id equals R.id.login or is
						// IME_NULL; other actions fall through to default handling.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// The support item opens the Helpshift FAQ screen; every other item goes to the
		// superclass.
		case R.id.action_support:
			Helpshift.showFAQs(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void attemptLogin() {
		// Reset errors.
		mLoginView.setError(null);
		mPasswordView.setError(null);

		mLogin = mLoginView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;
		// Clears any error banner left from an earlier attempt before validating again.
		PritenoUtilities.dismissErrorText(this);

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid login address.
		if (TextUtils.isEmpty(mLogin)) {
			mLoginView.setError(getString(R.string.error_field_required));
			focusView = mLoginView;
			cancel = true;
		}

		// Only a form with no errors reaches the network; otherwise focus moves to the failing
		// field.
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Send the login request.
			doLogin();
		}
	}

	@Override
	public void onBackPressed() {
		Intent startMain = new Intent(LoginActivity.this,
				LoggedOutActivity.class);

		// Back always goes to LoggedOutActivity rather than to whatever screen preceded login;
		// CLEAR_TOP removes activities above it.
		startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(startMain);
		finish();
	}

	private void doLogin() {
		// Request body is {"user":{"login":...,"password":...}}; a JSONException only prints a
		// stack trace, and the request is still sent.
		JSONObject holder = new JSONObject();
		JSONObject userObj = new JSONObject();
		try {
			userObj.put("login", mLogin);
			userObj.put("password", mPassword);
			holder.put("user", userObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Passing a non-null JSON body makes Volley send this as a POST; network and HTTP errors
		// become a message from VolleyErrorHelper shown in the error banner.
		JsonObjectRequest req = new JsonObjectRequest(mUrl, holder,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						onLoginSuccessful(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PritenoUtilities.displayErrorText(LoginActivity.this,
								VolleyErrorHelper.getMessage(error,
										getBaseContext()));
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		PritenoApplication.getInstance().addToRequestQueue(req);
	}

	private void onLoginSuccessful(JSONObject json) {

		try {
			// Update the settings with the username and auth token if
			// successfully authenticated.

			if (json.getBoolean("success")) {
				String newUsername = json.getJSONObject("data").getString(
						"username");
				String newAuthToken = json.getJSONObject("data").getString(
						"auth_token");
				String newEmail = json.getJSONObject("data")
						.getString("email");

				// Set the new username, auth token and email address
				PritenoApplication.getInstance().setUsername(newUsername);
				PritenoApplication.getInstance().setAuthToken(newAuthToken);
				PritenoApplication.getInstance().setUserEmail(newEmail);

				ParseInstallation installation = ParseInstallation
						.getCurrentInstallation();
				// The installation is tagged with the username and saved in the background, so the
				// login does not wait on Parse.
				installation.put("username", newUsername);
				installation.saveInBackground();

				// Push preference defaults to true when it has never been set, so new users are
				// subscribed to the channel "user_" followed by their username.
				Boolean push = (PreferenceManager.getDefaultSharedPreferences(
						this).getBoolean("push_notification", true));

				if (push) {
					PushService.subscribe(getBaseContext(),
							"user_" + newUsername, MainActivity.class);
				}

				// Go to the Main activity
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);

				// Clear the back stack
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getBaseContext(), json.getString("info"),
						Toast.LENGTH_LONG).show();
				PritenoUtilities.displayErrorText(LoginActivity.this,
						json.getString("info"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			PritenoUtilities
					.displayErrorText(LoginActivity.this, e.toString());
		}

	}

	private void showThanksDialog() {
		PostRegistrationDialog thanksDialog = new PostRegistrationDialog();
		FragmentManager fManage = getSupportFragmentManager();
		// Shown through the support fragment manager under the tag "thanksDialog".
		thanksDialog.show(fManage, "thanksDialog");
	}
}
