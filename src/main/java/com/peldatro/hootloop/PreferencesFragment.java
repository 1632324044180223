/*
 * Builds the account settings screen from an XML preference resource and wires each preference to
 * an action: opening activities for username, email, phones, terms and privacy pages, logging out,
 * toggling the push subscription, and closing the account. onCreate first checks the stored auth
 * token and starts the logged-out screen when the token is absent. It then registers the listeners
 * and asks the server for account details. onInfoReturned fills the name, email and time zone
 * summaries from that reply, and coming back from the username screen repeats the request. Closing
 * the account goes through a confirmation dialog and then a DELETE request, and a successful reply
 * logs the user out.
 */
package com.peldatro.hootloop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.parse.PushService;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesFragment extends PreferenceFragment {

	private final String TOS_URL = "http://service.example/terms-of-service/";
	private final String PRIVACY_URL = "http://service.example/privacy-policy/";
	/**
	 * onActivityResult compares only against this code, and a match reloads the account summaries
	 * after a username change.
	 */
	private static final int CHANGE_UNAME_REQ_CODE = 11311;
	/**
	 * Passed when launching the phones screen, but onActivityResult does not check for it, so that
	 * screen's result has no effect here.
	 */
	private static final int MAN_PHONE_REQ_CODE = 8899;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		String token = PritenoApplication.getInstance().getAuthToken();
		
	    // A null or empty token means no user is signed in. The logged-out screen is started for a
	    // result, but onCreate keeps running, wires the listeners and still sends the account
	    // request below.
	    if (token == null || token.length() == 0){
	    	 // Active logout interceptor
		    Intent i = new Intent(getActivity(), LoggedOutActivity.class);
		    startActivityForResult(i,0);
	    }
	    
		Preference changeUsername = findPreference("change_username");
		changeUsername
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Open change username activity
						Intent i = new Intent(getActivity(),
								ChangeUsernameActivity.class);
						// Started for a result so that onActivityResult can refresh the summaries
						// once the username screen returns.
						startActivityForResult(i, CHANGE_UNAME_REQ_CODE);
						return true;
					}
				});
		
		Preference changeEmail = findPreference("change_email");
		changeEmail
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Open change email activity
				Intent i = new Intent(getActivity(),
						ChangeEmailActivity.class);
				startActivity(i);
				return true;
			}
		});
		
		Preference managePhones = findPreference("manage_phones");
		managePhones
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Open manage phones activity
				Intent i = new Intent(getActivity(),
						ManagePhonesActivity.class);
				startActivityForResult(i,MAN_PHONE_REQ_CODE);
				return true;
			}
		});
		
		Preference version = findPreference("version");
		version.setSummary("1.4.2");
		
		Preference pushPref = findPreference("push_notification");
		
		Preference logOut = findPreference("log_out");
		logOut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				PritenoUtilities.logout(getActivity().getApplicationContext(), getActivity());
				return true;
			}
		});
		
		Preference tos = findPreference("tos");
		tos.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent tos = new Intent(getActivity(), WebViewActivity.class);
				tos.putExtra("url", TOS_URL);
				// Request code 2332 is not checked in onActivityResult, so returning from the web
				// page triggers nothing.
				startActivityForResult(tos, 2332);
				return true;
			}
		
		});
		
		Preference privacy = findPreference("privacy");
		privacy.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent pIntent = new Intent(getActivity(), WebViewActivity.class);
				pIntent.putExtra("url", PRIVACY_URL);
				startActivityForResult(pIntent, 2332);
				return true;
			}
		
		});
				
		pushPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Only Boolean values change the subscription, but returning true lets the
				// preference store any new value.
				if(newValue instanceof Boolean){				
					
					if ((Boolean)newValue){						
						// The channel name is "user_" followed by the current username, so user
						// "abc" subscribes to "user_abc". Pushes on that channel open
						// MainActivity.
						PushService.subscribe(getActivity(), "user_" + PritenoApplication.getInstance().getUsername(), MainActivity.class);
					}else{
						PushService.unsubscribe(getActivity(), "user_" + PritenoApplication.getInstance().getUsername());
					}
					
				}
				return true;
				
			}
		});
		
		Preference deactivate = findPreference("deactivate_account");
		deactivate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDeactivateAlert();
				return true;
			}
		});

		// getUserInfo does not read its token argument; the request's query string comes from
		// ApiCipher instead.
		getUserInfo(token);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// if a username was changed, refresh.
		if(requestCode == CHANGE_UNAME_REQ_CODE){
			// The result code is not checked, so a cancelled username change also reloads the
			// summaries.
			getUserInfo(PritenoApplication.getInstance().getAuthToken());
		}
		
	}
	
	private void showDeactivateAlert(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		Resources sources = getResources();
		
		String msgTitle = sources.getString(R.string.perm_close_acct);
		// Builds the message as closing_acct, the quoted username, closing_acct_will_be, a blank
		// line, then closing_email_at, the account email and closing_contains_link.
		String deactivateMsg = sources.getString(R.string.closing_acct) + " \"" + PritenoApplication.getInstance().getUsername() + "\" " + sources.getString(R.string.closing_acct_will_be) + "\n\n" + sources.getString(R.string.closing_email_at) + " " + PritenoApplication.getInstance().getUserEmail() + " " + sources.getString(R.string.closing_contains_link);
		
		builder.setMessage(deactivateMsg);

		builder.setPositiveButton(sources.getString(R.string.close_acct),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                // The dialog is dismissed before the request is queued, and the
                                // reply is reported later by toast or by logging out.
                                deactivateAccount();
                            }
                        });

        builder.setNegativeButton(sources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                        dialog.dismiss();
                                }
                        });

		AlertDialog alert = builder.create();
		alert.setTitle(msgTitle);

		alert.show();
		
	}

	private void deactivateAccount(){
		// A DELETE on the registrations endpoint closes the account. The ApiCipher query string is
		// appended directly after the path.
		String deactiveUrl = PritenoApplication.getServerUrl() + "/api/v1/users/registrations" + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest deactivateReq = new JsonObjectRequest(Method.DELETE, deactiveUrl, null,
				new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						try {
							// If "success" or "info" is missing, getBoolean or getString throws,
							// the empty catch swallows it, and the user sees no message.
							Boolean success = response.getBoolean("success");
							if(success){
								// Log the user out after the account was closed
								Toast.makeText(getActivity(), getResources().getString(R.string.acct_deactivated), Toast.LENGTH_LONG).show();
								// Both arguments are the activity here, while the log-out
								// preference passes the application context first.
								PritenoUtilities.logout(getActivity(), getActivity());
							}else{
								String msg = response.getString("info");
								Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(),
								VolleyErrorHelper.getMessage(error, getActivity()),
								Toast.LENGTH_LONG).show();
					}
				});
		
		// Volley runs the request from its shared queue and calls these listeners on the main
		// thread.
		PritenoApplication.getInstance().addToRequestQueue(deactivateReq);
		
	}
	
	private void getUserInfo(String authToken) {

		String infoUrl = PritenoApplication.getServerUrl() + "/api/v1/account"+ ApiCipher.buildEncryptedAndEncodedQueryString();

		JsonObjectRequest infoReq = new JsonObjectRequest(Method.GET, infoUrl,	null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						onInfoReturned(response);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Nothing to show once the user has left the settings.
						if (!isAdded()) {
							return;
						}
						Toast.makeText(getActivity(),
								VolleyErrorHelper.getMessage(error, getActivity()),
								Toast.LENGTH_LONG).show();
					}
				}){
			// Overriding getHeaders replaces Volley's empty default map, so JSON Accept and
			// Content-Type go with every account request.
			@Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	          HashMap<String, String> headers = new HashMap<String, String>();
	          headers.put("Accept", "application/json");
	          headers.put("Content-Type", "application/json");
	          return headers;
	        }
		};
		
		PritenoApplication.getInstance().addToRequestQueue(infoReq);

	}

	private void onInfoReturned(JSONObject response) {

		Preference userName = findPreference("user_name");
		Preference userEmail = findPreference("user_email");
		Preference userTimeZone = findPreference("user_time_zone");
		
		// Starts as false, so a missing or non-boolean "success" field ends in the error toast, unless
		// the user has left the settings.
		Boolean success = false;

		try {
			success = response.getBoolean("success");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (success) {

			try {
				
				// Expects success true with data.account holding username, email and time_zone.
				// Summaries are set in that order, so if "email" is missing the username is
				// already set while email and time zone keep their old summaries.
				JSONObject account = response.getJSONObject("data").getJSONObject("account");
								
				userName.setSummary(account.getString("username"));
				userEmail.setSummary(account.getString("email"));
				userTimeZone.setSummary(account.getString("time_zone"));

				
			} catch (JSONException e) {

			}

		} else if (isAdded()) {

			Toast.makeText(getActivity(), getResources().getString(R.string.acct_info_error), Toast.LENGTH_LONG).show();

		}

	}
	
}
