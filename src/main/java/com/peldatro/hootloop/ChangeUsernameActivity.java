/*
 * Lets a logged-in user change their username. The save button reads the two username fields and
 * the password, checkFields validates them, and createPost and doPost send them as {"user": {...}}
 * in a PUT to the update_username endpoint through the app's shared Volley queue. hideError
 * disables the save button before each attempt and showError re-enables it, so a pending request
 * can't be resubmitted. A success reply opens a dialog whose OK button logs the user out.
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priteno.ApiCipher;
import com.priteno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUsernameActivity extends Activity implements OnClickListener{
	private EditText newNameInput, confNameInput, passInput;
	private TextView errorView, saveBtn;
	private final String UNAME_KEY = "username";
	private final String CONF_UNAME_KEY = "username_confirmation";
	private final String PASS_KEY = "current_password";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_username);
		// An empty token opens the logged-out screen; nothing here finishes this activity, so it
		// goes on to set up its views.
		if(PritenoApplication.getInstance().getAuthToken().length() == 0) {
			Intent i = new Intent(this, LoggedOutActivity.class);
			startActivity(i);
		}
		
		newNameInput = (EditText) findViewById(R.id.change_user_username);
		confNameInput = (EditText) findViewById(R.id.change_user_conf_username);
		passInput = (EditText) findViewById(R.id.change_user_pass);
		errorView = (TextView) findViewById(R.id.error);
		
		saveBtn = (TextView) findViewById(R.id.change_user_save_btn);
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
     * Collects every failed rule and joins the messages with newlines. The length rule needs at
     * least four characters after trimming: "bob" (3) fails, "bobby" (5) passes. A name of "ab"
     * with a confirmation of "abc" fails both the match and the length checks, giving two lines.
     */
    private Boolean checkFields(String newName, String newNameConf, String password) {
    	Boolean isValid = true;
    	String msg = "";
    	if(!newName.equals(newNameConf)){
    		msg += getString(R.string.uname_no_match);
    		isValid = false;
    	}
    	
    	if(newName.length() < 4) {
    		if(msg.length()>0) msg +="\n";
    		msg += getString(R.string.username_format);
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
    	// Re-setting the listener makes the button clickable again, undoing hideError so the user
    	// can retry.
    	saveBtn.setBackgroundResource(R.color.ys_green);
		saveBtn.setOnClickListener(this);
		errorView.setText(message);
		errorView.setVisibility(View.VISIBLE);
    }
    
    private void hideError() {
		// Only showError re-enables the button, so after a successful reply it stays disabled.
		saveBtn.setClickable(false);
		saveBtn.setBackgroundResource(R.color.ys_green_alpha);
		errorView.setVisibility(View.GONE);
	}
 	
    private void createPost(String userName, String confUserName, String pass) {
		JSONObject postData = new JSONObject();
		// The catch below is empty, so if a put throws, no request is sent and nothing is shown.
		try {
			postData.put(PASS_KEY, pass);
			postData.put(UNAME_KEY, userName);
			postData.put(CONF_UNAME_KEY, confUserName);
			doPost(postData);
		} catch  (JSONException e) {}
	}
    
    private void doPost(JSONObject postObj) {
    	// The query string from ApiCipher is appended after the endpoint path.
    	String uNameUrl = PritenoApplication.getServerUrl() + "/api/v1/users/registrations/update_username";
    	uNameUrl += ApiCipher.buildEncryptedAndEncodedQueryString();
    	JSONObject holder = new JSONObject();
    	try {
			holder.put("user", postObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	JsonObjectRequest uNameReq = new JsonObjectRequest(Method.PUT, uNameUrl, holder,
    		new Response.Listener<JSONObject>() {
    			@Override
    			public void onResponse(JSONObject resp) {
    				try {
    					Log.i("RESPONSE", resp.toString());
    					// The reply must carry a boolean "success" and a string "info"; if either
    					// is missing, the exception is swallowed and the save button stays
    					// disabled.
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
    				// VolleyErrorHelper turns network and HTTP failures into text, shown the same
    				// way as a refusal from the server.
    				showError(VolleyErrorHelper.getMessage(err, ChangeUsernameActivity.this).toString());
    			}
    		});
		PritenoApplication.getInstance().addToRequestQueue(uNameReq);
	}

	private void showConfirmation(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so OK is the only way to close it, and OK always runs the logout.
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   dialog.dismiss();
        	   PritenoUtilities.logout(ChangeUsernameActivity.this, ChangeUsernameActivity.this);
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
		if(v.getId() == R.id.change_user_save_btn) {
			hideError();
			// The names are trimmed before both validation and sending; the password is used
			// exactly as typed.
			String newName = newNameInput.getText().toString().trim();
			String newNameConf = confNameInput.getText().toString().trim();
			String password = passInput.getText().toString();
			if(this.checkFields(newName, newNameConf, password)) this.createPost(newName, newNameConf, password);
		}
	}
}
