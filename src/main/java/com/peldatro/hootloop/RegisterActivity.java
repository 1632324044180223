/*
 * Registration screen that collects a username, email, password and confirmation, checks them
 * locally, and posts them with the device time zone to the registrations endpoint.
 * registerNewAccount copies the field values into member fields, and doRegister then serializes
 * those fields, so registerNewAccount must run first. An overlay covers the form while the request
 * is in flight, and both callbacks remove it. A successful reply opens LoginActivity flagged as a
 * registration, while server and network errors appear in the inline error panel. Focus changes
 * show a format hint for the focused field.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.priteno.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivity implements View.OnFocusChangeListener{

	/**
	 * Static, so the URL is built once from getServerUrl when the class loads, and later server
	 * URL changes are not seen.
	 */
	private static final String REGISTER_API_ENDPOINT_URL= PritenoApplication.getServerUrl() + "/api/v1/users/registrations";
	private final String TOS_URL = "http://service.example/terms-of-service/";
	
	private String mUserName;
	private String mUserEmail; 
	private String mUserPassword;
	private String mUserPasswordConfirmation;
	private EditText userNameField;
	private EditText userEmailField;
	private EditText userPasswordField;
	private EditText userPasswordConfirmationField;
	private CheckBox tosCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		TextView registerButton = (TextView) findViewById(R.id.registerButton); 
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registerNewAccount();
			}
		});		

		setTosLink();
	    
		userNameField = (EditText) findViewById(R.id.userName);
		userNameField.setOnFocusChangeListener(this);
		
		userEmailField = (EditText) findViewById(R.id.userEmail);
		userEmailField.setOnFocusChangeListener(this);
		
		userPasswordField = (EditText) findViewById(R.id.userPassword);
		userPasswordField.setOnFocusChangeListener(this);
		
		userPasswordConfirmationField = (EditText) findViewById(R.id.userPasswordConfirmation);
		userPasswordConfirmationField.setOnFocusChangeListener(this);
		
		tosCheckBox = (CheckBox) findViewById(R.id.tosCheckBox);
		
		//block focus on the first element
		userNameField.clearFocus();
		
		//Open the keyboard for the username field
		userNameField.requestFocus();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Form state is not saved.
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	private void setTosLink() {
		
		TextView tosLink = (TextView) findViewById(R.id.tosLink);
		String agreement = getString(R.string.read_and_accept);
		String tos = getString(R.string.terms_of_service);
		SpannableString underlined = new SpannableString(agreement + tos);
		// Only the terms text after the agreement prefix is underlined. With a 20-character prefix
		// and 16-character terms, characters 20 through 36 are underlined.
		underlined.setSpan(new UnderlineSpan(), agreement.length(), agreement.length() + tos.length(), 0);
		tosLink.setText(underlined);
		tosLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(RegisterActivity.this, WebViewActivity.class);
				i.putExtra("url",TOS_URL);
				startActivityForResult(i,0);
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {

	    Intent startMain = new Intent(this, LoggedOutActivity.class);
	    // CLEAR_TOP removes any activities above an existing LoggedOutActivity, and finish closes
	    // this screen either way.
	    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
		finish();

	}
		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	  public void registerNewAccount() {
		  mUserName = userNameField.getText().toString();
	      mUserEmail = userEmailField.getText().toString();
	      mUserPassword = userPasswordField.getText().toString();
	      mUserPasswordConfirmation = userPasswordConfirmationField.getText().toString();

	      // Messages pile up one per line. With the password set but the confirmation empty and
	      // the box ticked, msg becomes form_not_filled, a newline, then password_no_match.
	      String msg = "";
	      Boolean hasError = false;
	      
	      // Hides the previous error first, so a corrected form shows no stale message.
	      hideError();
	      
	      if (mUserEmail.length() == 0 || mUserPassword.length() == 0
	          || mUserPasswordConfirmation.length() == 0 || mUserName.length() == 0) {
	        msg += getString(R.string.form_not_filled);
	        hasError = true;
	      }

	      if (!mUserPassword.equals(mUserPasswordConfirmation)) {
	    	  if(msg.length() > 0){
		    	  msg += "\n";
		      }
	    	  msg += getString(R.string.password_no_match);
		      hasError = true;
	      }
	      
	      if(!tosCheckBox.isChecked()) {
	    	  if(msg.length() > 0){
		    	  msg += "\n";
		      }
	    	  msg += getString(R.string.must_accept_tos);
		      hasError = true;
	      }

		  if(hasError){			
			  showError(msg);
		  }else{
			  // The overlay blocks the form before the request is queued, so the user cannot start
			  // a second submission while one is pending.
			  activateOverlay(true);
		      doRegister();
		  }
	  }

	  protected void doRegister() {

	    JSONObject holder = new JSONObject();
	    JSONObject userObj = new JSONObject();
	    try {
	      userObj.put("username", mUserName);
	      userObj.put("email", mUserEmail);
	      userObj.put("password", mUserPassword);
	      userObj.put("password_confirmation", mUserPasswordConfirmation);
	      // Sent as the string "true". This line is reached only when the box was ticked, because
	      // validation stops otherwise.
	      userObj.put("terms_of_service", "true");
	      holder.put("user", userObj);
	      // time_zone sits at the top level beside "user", as a zone ID such as "Europe/Paris".
	      holder.put("time_zone", TimeZone.getDefault().getID());
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	    
	    JsonObjectRequest req = new JsonObjectRequest(Method.POST, REGISTER_API_ENDPOINT_URL,
	    		holder,
	    		new Response.Listener<JSONObject>() {
	                @Override
	                public void onResponse(JSONObject response) {
	                	// Both callbacks hide the overlay before handling the reply, so the form
	                	// is usable again after success or failure.
	                	activateOverlay(false);
	                    onRegisterSuccessful(response);
	                }
	            }, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	activateOverlay(false);	                	
	                	showError(VolleyErrorHelper.getMessage(error, RegisterActivity.this));
	                }
	    }){
	    	
	    @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> headers = new HashMap<String, String>();
          headers.put("Accept", "application/json");
          headers.put("Content-Type", "application/json");
          return headers;
        }
	    
	    };
	    
	    // No retries for the registration request
	    req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	    PritenoApplication.getInstance().addToRequestQueue(req);

	  }
	  
	  protected void onRegisterSuccessful(JSONObject json) {
	    try{
	      // A missing "success" or "info" field throws, and the catch below shows generic_error
	      // instead.
	      Boolean success = json.getBoolean("success");
	      if (success) {
	    	  
	    	  Intent logInWithFlag = new Intent(this, LoginActivity.class);
	    	  logInWithFlag.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	  // LoginActivity gets isRegistration set to true, and CLEAR_TOP removes any
	    	  // activities above an existing LoginActivity.
	    	  logInWithFlag.putExtra("isRegistration", true);
	    	  startActivity(logInWithFlag);
	    	  finish();
	    	  
	       }else{
	         String errorMsg = json.getString("info");
	 		 showError(errorMsg);
	      }
	    }catch (Exception e) {
		 showError(getString(R.string.generic_error));
	    }
	  }
	  
	  private void activateOverlay(Boolean activate){
		 
		  RelativeLayout overLay = (RelativeLayout) findViewById(R.id.register_overlay);

		  if(activate){

		      overLay.setVisibility(View.VISIBLE);
		      
		  }else{
			  
			  overLay.setVisibility(View.GONE);
			  
		  }
		  
	}
	  
	private void showError(String errorMsg){
		  
		  TextView eText = (TextView) findViewById(R.id.registration_error_text);
		  LinearLayout eHolder = (LinearLayout) findViewById(R.id.registration_error);

		  // A null message falls back to generic_error.
		  if(errorMsg!=null){
			  eText.setText(errorMsg);
		  }else{
			  eText.setText(getString(R.string.generic_error));
		  } 
		  
	      eHolder.setVisibility(View.VISIBLE);
		  
	}
	
	private void hideError(){
		  
		 LinearLayout eHolder = (LinearLayout) findViewById(R.id.registration_error);
		 eHolder.setVisibility(View.GONE);
		  
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {	
		
		TextView formatPrompt = (TextView) findViewById(R.id.registerFieldFormat); 
		String displayMsg = "";
		
		// Ids not listed here, and any field losing focus, leave displayMsg empty. The prompt is
		// still made visible, so it shows blank text.
		switch(v.getId()){

			case R.id.userName:
			
				if(hasFocus){					
					displayMsg = getString(R.string.username_format);
				}
			
			break;
			
			case R.id.userEmail:

				if(hasFocus){					
					displayMsg = getString(R.string.email_format);
				}

			break;
			
			case R.id.userPassword:
				if(hasFocus){					
					displayMsg = getString(R.string.password_format);
				}
			break;
			
			case R.id.userPasswordConfirmation:
				if(hasFocus){					
					displayMsg = getString(R.string.password_conf_format);
				}
			break;
			
		}
		
		formatPrompt.setText(displayMsg);
		formatPrompt.setVisibility(View.VISIBLE);
		
	}
	
}
