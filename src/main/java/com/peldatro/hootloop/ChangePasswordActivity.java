/*
 * Lets a logged-in user change their password. The save button reads the current, new and
 * confirmation fields, validInput checks them locally, and createPost and doPost send them as
 * {"user": {...}} in a PUT to the registrations endpoint through the app's shared Volley queue.
 * The save button's clickability is shared state: hideErrorMessage (called from validInput)
 * disables it and showErrorMessage re-enables it. A success reply opens a dialog whose OK button
 * closes this screen, and focus changes on the three fields drive a format tip below them.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.priteno.ApiCipher;
import com.priteno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements OnClickListener, OnFocusChangeListener {
	private TextView saveBtn, errorView;
	private EditText oldPassInput, newPassInput, confirmPassInput;
	/**
	 * Read once in onCreate and used only for the logged-in check there.
	 */
	private String token;
	private final String PASS_KEY = "current_password";
	private final String NEW_PASS_KEY = "password";
	private final String CONF_PASS_KEY = "password_confirmation";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		token = PritenoApplication.getInstance().getAuthToken();
		// An empty token opens the logged-out screen; nothing here finishes this activity, so it
		// goes on to set up its views.
		if(token.length() == 0) {
			Intent i = new Intent(this, LoggedOutActivity.class);
			startActivity(i);
		}
		
		oldPassInput = (EditText) findViewById(R.id.change_pass_current_pass);
		newPassInput = (EditText) findViewById(R.id.change_pass_new_pass);
		confirmPassInput = (EditText) findViewById(R.id.change_pass_confirm_pass);
		
		saveBtn = (TextView) findViewById(R.id.change_pass_save_btn);
		errorView = (TextView) findViewById(R.id.error);
		saveBtn.setOnClickListener(this);
		
		oldPassInput.setOnFocusChangeListener(this);
		newPassInput.setOnFocusChangeListener(this);
		confirmPassInput.setOnFocusChangeListener(this);
		
		// Clearing and then requesting focus puts focus on the current-password field.
		oldPassInput.clearFocus(); 
		oldPassInput.requestFocus();
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with activityStop in onStop so the analytics library can track when this screen is
	  // visible.
	  EasyTracker.getInstance(this).activityStart(this);
	}
	 
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Runs every check and concatenates the messages with no separator between them. Example: all
	 * three fields empty gives the current-empty, new-empty and confirm-empty strings in a row,
	 * and the match check passes because the empty new and confirmation values are equal.
	 * Passwords are not trimmed, so a trailing space counts as a difference.
	 */
	private Boolean validInput(String oldPass, String newPass, String confirmPass){
		Boolean isValid = true;
		String msg = "";
		// Hides the previous error and disables the save button on every attempt, so on success
		// the button stays disabled until a reply or error re-enables it.
		hideErrorMessage();
		if(oldPass.length() == 0) {
			isValid = false;
			msg += getResources().getString(R.string.current_pass_empty);
		}
		
		if(newPass.length() == 0) {
			isValid = false;
			msg += getResources().getString(R.string.new_pass_empty);
		}
		
		if(confirmPass.length() == 0) {
			isValid = false;
			msg += getResources().getString(R.string.confirm_pass_empty);
		}
		
		if(!newPass.equals(confirmPass)) {
			isValid = false;
			msg += getResources().getString(R.string.password_no_match);
		}
		
		if(!isValid) this.showErrorMessage(msg);
		
		return isValid;
	}
	
	private void createPost(String oldPass, String newPass, String confirmPass){
		JSONObject postData = new JSONObject();
		try {
			postData.put(PASS_KEY, oldPass);
			postData.put(NEW_PASS_KEY, newPass);
			postData.put(CONF_PASS_KEY, confirmPass);
			doPost(postData);
		} catch  (JSONException e) {}
	}

	private void doPost(JSONObject postObj){
		// Same endpoint base as the other account screens but without a path suffix; the query
		// string from ApiCipher is appended after it.
		String passUrl = PritenoApplication.getServerUrl() + "/api/v1/users/registrations";
		passUrl += ApiCipher.buildEncryptedAndEncodedQueryString();
		JSONObject holder = new JSONObject();
		try {
			holder.put("user", postObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest passReq = new JsonObjectRequest(Method.PUT, passUrl, holder,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject resp) {
					try {
						// The reply must carry a boolean "success" and a string "info"; if either
						// is missing, the exception is swallowed, no message appears and the save
						// button stays disabled.
						Boolean success = resp.getBoolean("success");
						final String msg = resp.getString("info");
						if(success) {
							showConfirmation(msg);
						} else {
							showErrorMessage(msg);
						}
					} catch (JSONException e) {}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError err) {
					showErrorMessage(VolleyErrorHelper.getMessage(err, ChangePasswordActivity.this).toString());
				}
			});
		// No retry policy is set here, so the request uses whatever Volley's default policy gives
		// it.
		PritenoApplication.getInstance().addToRequestQueue(passReq);
	}

	private void showConfirmation(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only OK closes it, and OK also finishes this activity, returning to
		// the previous screen rather than logging out.
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   dialog.dismiss();
        	   ChangePasswordActivity.this.finish();
           }
       });
        AlertDialog alert = builder.create();
        // Must come before show(), because window features can't be requested once the dialog's
        // content is installed.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
	}

	@Override
	public void onClick(View v){
		if(v.getId() == R.id.change_pass_save_btn) {
			String oldP = oldPassInput.getText().toString();
			String newP = newPassInput.getText().toString();
			String confP = confirmPassInput.getText().toString();
			if(this.validInput(oldP, newP, confP)) this.createPost(oldP, newP, confP);
		}
	}
	
	private void showErrorMessage(String msg){
		saveBtn.setBackgroundResource(R.color.ys_green);
		// Re-setting the listener makes the button clickable again, undoing hideErrorMessage so
		// the user can retry.
		saveBtn.setOnClickListener(this);
		errorView.setText(msg);
		errorView.setVisibility(View.VISIBLE);
	}
	
	private void hideErrorMessage(){
		saveBtn.setClickable(false);
		saveBtn.setBackgroundResource(R.color.ys_green_alpha);
		errorView.setVisibility(View.GONE);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; go back
	        	super.onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Runs for every focus gain or loss on the three fields. Focus on the new-password or
		// confirmation field shows the matching format tip, while the current-password field or
		// any loss of focus sets an empty string. The tip view is always left visible, even when
		// its text is empty.
		TextView formatPrompt = (TextView) findViewById(R.id.change_pass_tips);
		String displayMsg = "";
		switch(v.getId()){
			case R.id.change_pass_new_pass:
				if(hasFocus) displayMsg = getString(R.string.password_format);
				break;
			case R.id.change_pass_confirm_pass:
				if(hasFocus) displayMsg = getString(R.string.password_conf_format);
				break;
		}
		formatPrompt.setText(displayMsg);
		formatPrompt.setVisibility(View.VISIBLE);
	}
}
