/*
 * Lets a logged-in user change their account email. The save button reads the two email fields and
 * the password, checkFields validates them locally, and createPost wraps them in a JSON body that
 * doPost sends as a PUT to the update_email endpoint through the app's shared Volley queue. The
 * save button's clickability is shared state: hideError disables it before each attempt and
 * showError re-enables it, so a second submit is blocked while a request is pending. A successful
 * reply shows a dialog whose OK button logs the user out, while a refusal or network error shows
 * its message in the error view.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priteno.ApiCipher;
import com.priteno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailActivity extends Activity implements OnClickListener{
	private EditText newEmailInput, confEmailInput, passInput;
	private TextView errorView, saveBtn;
	/**
	 * Keys of the inner "user" object in the request body, so renaming one changes what the server
	 * receives.
	 */
	private final String EMAIL_KEY = "email";
	private final String CONF_EMAIL_KEY = "email_confirmation";
	private final String PASS_KEY = "current_password";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_email);
		// An empty auth token opens the logged-out screen and closes this one; the view setup below
		// still runs either way.
		if(PritenoApplication.getInstance().getAuthToken().length() == 0) {
			Intent i = new Intent(this, LoggedOutActivity.class);
			startActivity(i);
			finish();
		}
		
		newEmailInput = (EditText) findViewById(R.id.change_email_email);
		confEmailInput = (EditText) findViewById(R.id.change_email_conf_email);
		passInput = (EditText) findViewById(R.id.change_email_pass);
		errorView = (TextView) findViewById(R.id.error);
		
		saveBtn = (TextView) findViewById(R.id.change_email_save_btn);
		saveBtn.setOnClickListener(this);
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
    
    /**
     * Collects every failed rule rather than stopping at the first, joining the messages with
     * newlines and showing them together. Example: a differing confirmation plus an empty password
     * gives the no-match line, a newline, then the enter-password line. An empty new email with a
     * non-empty confirmation trips both the match check and the empty check.
     */
    private Boolean checkFields(String newEmail, String newEmailConf, String password) {
    	Boolean isValid = true;
    	String msg = "";
    	Log.i("HIT CLICK", "CLICK");
    	
    	if(!newEmail.equals(newEmailConf)){
    		msg += getString(R.string.email_no_match);
    		isValid = false;
    	}
    	
    	if(newEmail.length() == 0) {
    		if(msg.length()>0) msg +="\n";
    		msg += getString(R.string.enter_email);
    		isValid = false;
    	}
    	
    	if(password.length() == 0) {
    		if(msg.length()>0) msg += "\n";
    		msg += getString(R.string.please_enter_pwd);
    		isValid = false;
    	}
    	
    	if(!isValid) {
    		this.showError(msg);
    	}
    	return isValid;
    }
    
    private void showError(String message) {
    	// Setting the listener again also makes the button clickable, which undoes hideError so
    	// the user can retry after any failure.
    	saveBtn.setBackgroundResource(R.color.ys_green);
		saveBtn.setOnClickListener(this);
		errorView.setText(message);
		errorView.setVisibility(View.VISIBLE);
    }
    
    private void hideError() {
		// Disables the save button for the length of a request; only showError turns it back on,
		// so after a successful reply it stays off.
		saveBtn.setClickable(false);
		saveBtn.setBackgroundResource(R.color.ys_green_alpha);
		errorView.setVisibility(View.GONE);
	}
    
    private void createPost(String userEmail, String confUserEmail, String pass) {
		JSONObject postData = new JSONObject();
		// The catch below is empty, so if a put throws, no request is sent and nothing is shown.
		try {
			postData.put(PASS_KEY, pass);
			postData.put(EMAIL_KEY, userEmail);
			postData.put(CONF_EMAIL_KEY, confUserEmail);
			doPost(postData);
		} catch  (JSONException e) {}
	}
	 
    private void doPost(JSONObject postObj) {
    	// The body becomes {"user": {...}}, and the query string returned by ApiCipher is appended
    	// after the endpoint path.
    	String uEmailUrl = PritenoApplication.getServerUrl() + "/api/v1/users/registrations/update_email";
    	uEmailUrl += ApiCipher.buildEncryptedAndEncodedQueryString();
    	JSONObject holder = new JSONObject();
    	try {
			holder.put("user", postObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	JsonObjectRequest uEmailReq = new JsonObjectRequest(Method.PUT, uEmailUrl, holder,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject resp) {
					try {
						Log.i("EMAIL RESPONSE", resp.toString());
						// The reply must carry a boolean "success" and a string "info"; if either
						// is missing, the JSONException is swallowed, no message appears and the
						// save button stays disabled.
						Boolean success = resp.getBoolean("success");
						final String msg = resp.getString("info");
						if(success) {
							showConfirmation(msg);
						} else { 
							showError(msg);
						} 
					} catch (JSONException e) {}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError err) {
					// VolleyErrorHelper turns network and HTTP failures into text, which is shown
					// the same way as a refusal from the server.
					showError(VolleyErrorHelper.getMessage(err, ChangeEmailActivity.this).toString());
				}
			});
		// Zero retries, so the PUT is sent once with the default timeout and backoff, and a
		// timeout goes straight to onErrorResponse instead of resending the update.
		uEmailReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		PritenoApplication.getInstance().addToRequestQueue(uEmailReq);
	}
    
    private void showConfirmation(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so OK is the only way to close it, and OK always runs the logout.
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   dialog.dismiss();
        	   PritenoUtilities.logout(ChangeEmailActivity.this, ChangeEmailActivity.this);
           }
       });
        AlertDialog alert = builder.create();
        // Must come before show(), because window features can't be requested once the dialog's
        // content is installed.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.change_email_save_btn) {
			hideError();
			// The emails are trimmed before both validation and sending; the password is used
			// exactly as typed, spaces included.
			String newEmail = newEmailInput.getText().toString().trim();
			String newEmailConf = confEmailInput.getText().toString().trim();
			String password = passInput.getText().toString();
			if(this.checkFields(newEmail, newEmailConf, password)) this.createPost(newEmail, newEmailConf, password);
		}
	}

}
