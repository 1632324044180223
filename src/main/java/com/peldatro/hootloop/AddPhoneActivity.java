/*
 * Adds a phone to the account and verifies it by SMS PIN or by voice call, sending each step as a
 * Volley request to the server's phones API on the application's queue, with every URL ending in
 * ApiCipher's query string. The add fragment calls addPhoneSmsVerification or
 * addPhoneCallVerification, which record the chosen method and post the phone. A successful create
 * stores createdPhoneId and sets phoneAdded, so a later submit with unchanged fields skips
 * creation and goes straight to verification. The SMS path runs activate_sms, the PIN dialog, then
 * validate_sms_activation; the voice path runs a consent dialog, activate_voice, then the PIN
 * dialog with a background thread polling voice_activation_status. Either success finishes with
 * RESULT_OK and an "isVoice" extra, and refusals return to the add form or the SMS dialog with the
 * server's "info" text.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.priteno.ApiCipher;
import com.priteno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneActivity extends FragmentActivity
		implements 	AddPhoneAddFragment.OnPhoneAddedListener,
					ActivatePhoneSmsPinDialog.OnSmsActivationListener,
					TextWatcher {
	
	private String token;
	/**
	 * Holds the thread from the latest showVoicePinDialog call; onDestroy interrupts it.
	 */
	private Thread pollThread;
	/**
	 * Base URL for every phone request; the per-phone steps append "/{id}/{action}" before the
	 * ApiCipher query string.
	 */
	private final String POST_URL = PritenoApplication.getServerUrl() + "/api/v1/phones";
	private final String PHONE_NAME_KEY = "name";
	private final String PHONE_NUMBER_KEY = "phone_number";
	private final String PHONE_NUMBER_CONFIRM_KEY = "phone_number_confirmation";
	private final String SMS_PIN_KEY = "activation_pin";
	/**
	 * Becomes true once the server has created the phone. onTextChanged sets it back to false
	 * whenever either form field changes, so an edited number is posted again and createdPhoneId
	 * is not reused.
	 */
	private Boolean phoneAdded;
	private String enteredNumber;
	private String enteredName = null;
	/**
	 * Set from whichever add-form button was pressed; it is read when the create succeeds and on
	 * any repeat submit.
	 */
	private Boolean isCallVerification;
	/**
	 * Declared volatile because the poll thread reads it in its loop while the poll response
	 * listener writes it on the main thread.
	 */
	private volatile Boolean isVoiceEnabled = false;
	/**
	 * Server id of the created phone; it is reused for activation while phoneAdded stays true.
	 */
	private String createdPhoneId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_phone);
		
		FragmentTransaction fTran = getSupportFragmentManager().beginTransaction();
		AddPhoneAddFragment addFrag = new AddPhoneAddFragment();
		// The activity opens on the add form; showAddFragWithError later replaces it in the same
		// container.
		fTran.replace(R.id.activate_phone_frag, addFrag).commit();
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
	
	@Override
	protected void onDestroy() {
		// Ends the voice status polls of a screen that is gone.
		if (pollThread != null) {
			pollThread.interrupt();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		 
		token = PritenoApplication.getInstance().getAuthToken();

		// An empty token starts LoggedOutActivity. This activity is not finished here, and
		// super.onResume still runs afterwards.
		if (token.length() == 0) {
			Intent i = new Intent(this, LoggedOutActivity.class);
			startActivity(i);
		}
		super.onResume();
	}
	
	private void addPhone(String phoneName, String phoneNum, String phoneNumConfirm) {

		JSONObject phone = new JSONObject();
		
		try {
			// The name key is sent only when a name is given. The entered values are kept so that
			// showAddFragWithError can refill the form after a refusal.
			if (phoneName != null) {
				phone.put(PHONE_NAME_KEY, phoneName);
				enteredName = phoneName;
			}
			enteredNumber = phoneNum;
			phone.put(PHONE_NUMBER_KEY, phoneNum);
			phone.put(PHONE_NUMBER_CONFIRM_KEY, phoneNumConfirm);
		
		} catch (JSONException e) {
			 e.printStackTrace();
		}
		
		String createUrl = POST_URL + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		submitData(phone, Method.POST, createUrl);
	}
	
	public void submitData(JSONObject jsonObj, int requestMethod, String url) {
		
		// On a repeat submit the phone already exists, so the request built by addPhone is not
		// sent and verification restarts with createdPhoneId.
		if (phoneAdded) {
			
			if(isCallVerification) {
				showConfirmCallDialog(createdPhoneId);
				return;
			}
			
			activateForSms(createdPhoneId);
		} else {

			JsonObjectRequest phoneReq = new JsonObjectRequest(requestMethod, url, jsonObj,
		                new Response.Listener<JSONObject>() {      
		                    @Override
		                    public void onResponse(JSONObject response) {
		                    	try {
		                    		// A reply without "success" throws JSONException, which is
		                    		// only printed, so the screen does not change.
		                    		Boolean success = response.getBoolean("success");
		                    		if(success){
		                    			
		                    			String pId = response.
		                    					getJSONObject("data").
		                    					getJSONObject("phone").
		                    					getString("id");
		                    			
		                    			// Set before branching, so a retry with untouched fields
		                    			// reuses the id. For example, if activate_sms fails and
		                    			// the text button is pressed again,
		                    			// activateForSms(createdPhoneId) runs without a second
		                    			// POST.
		                    			phoneAdded = true;
		                    			createdPhoneId = pId;
		                    			
		                    			if (isCallVerification) {
		                    				showConfirmCallDialog(pId);
		                    			} else {
		                    				activateForSms(pId);
		                    			}
		                    			
		                    		} else {
		                    			
		                    			// On a refusal the add form comes back with the server's
		                    			// "info" text and the number and name the user entered.
		                    			String msg = response.getString("info");
		                    			showAddFragWithError(msg);
		                    		}
		                    		
		                    	} catch (JSONException e) {
		                    		e.printStackTrace();
		                    	}
		                    }
		                }, 
		                new Response.ErrorListener() {
		                    @Override
		                    public void onErrorResponse(VolleyError error) {
		                         
		                    	// Network and HTTP failures become a readable message through
		                    	// VolleyErrorHelper.
		                    	String message = VolleyErrorHelper.getMessage(error, AddPhoneActivity.this).
		                    			toString();
		                    	showAddFragWithError(message);
		                    }
		                 
		                } );
		 
				PritenoApplication.getInstance().addToRequestQueue(phoneReq);
		}
	}
	
	private void showConfirmCallDialog(final String phoneId) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so one of its two buttons must be pressed.
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(R.string.voice_verification_consent));
		builder.setPositiveButton(getResources().getString(R.string.ok),
							new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				activateForVoice(phoneId);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), 
							new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves phoneAdded true, so pressing the call button again brings this
				// consent dialog back without creating the phone again.
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
		
	}
	
	@Override
	public void onBackPressed() {
		
		Intent cancel = new Intent();
		// The result is set before finish so the caller receives RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED, cancel);
		finish();
		super.onBackPressed();
	}
	
	private void activateForVoice(final String phoneID) {
		
		String voiceUrl = POST_URL + "/" + phoneID + "/activate_voice" + 
				ApiCipher.
					buildEncryptedAndEncodedQueryString();
		 		
		JsonObjectRequest activateVoiceReq = new JsonObjectRequest(Method.GET,
				voiceUrl, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject r) {
				
				try {
					Boolean success = r.getBoolean("success");
					if (success) {
						
						// The PIN the user is to enter during the call comes from
						// data.phone_activation.pin.
						String pin = r.getJSONObject("data").
								getJSONObject("phone_activation").
								getString("pin");
						
						String message = r.getString("info");
						
						// Keep only the first sentence of the server message (all of it without a period)
						String mess = message.indexOf(".") < 0 ? message : message.substring(0, message.indexOf("."));
						// For example, the info text "We are calling you now. Answer it." becomes
						// "We are calling you now.\nPlease enter the following:".
						String finalMess = mess + ".\nPlease enter the following:";
						
						showVoicePinDialog(
								pin, 
								finalMess, 
								phoneID);
						
					} else {
						// When the server refuses the voice activation, the user goes back to the
						// add form with its message.
						showAddFragWithError(r.getString("info"));
						}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
					
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						String message = VolleyErrorHelper.getMessage(error, AddPhoneActivity.this).
                    			toString();
                    	showAddFragWithError(message);						
					}
				});
				
				
			PritenoApplication.getInstance().addToRequestQueue(activateVoiceReq);
	}
					
								
	private void activateForSms(final String phoneID) {
				
			
				// Asks the server to send the activation SMS for the phone.
				String smsUrl = POST_URL + "/" + phoneID + "/activate_sms" + ApiCipher.
						buildEncryptedAndEncodedQueryString();
						 		
				JsonObjectRequest smsReq = new JsonObjectRequest(Method.GET,
								smsUrl, null, new Response.Listener<JSONObject>() {

			                    @Override
			                    public void onResponse(JSONObject response) {
			                        
			                    	try {
			                    		Boolean success = response.getBoolean("success");
			                    		// The id is read before "success" is checked, so a refusal
			                    		// still needs data.phone.id to open the dialog with its
			                    		// message; when the id is absent, the catch below handles
			                    		// that case.
			                    		String pId = response.
			                    				getJSONObject("data").
			                    				getJSONObject("phone").
			                    				getString("id");
			                    		// Both outcomes open the PIN dialog; a refusal also puts
			                    		// its "info" text in the dialog's error line.
			                    		if(success){
			                    			
			                    			showSmsPinDialog(pId);
			                    			
			                    		} else {
			                    			
			                    			String msg = response.getString("info");
			                    			showSmsPinDialog(pId, msg);
			                    		}
			                    		
			                    	} catch (JSONException e) {
			                    		// A response without the phone shows its "info" in the
			                    		// dialog for the phone asked for.
			                    		showSmsPinDialog(phoneID, response.optString("info", getString(R.string.generic_error)));
			                    	}
			                    	
			                    	
			                    }
			                }, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									
									// A network failure also opens the PIN dialog, showing the
									// Volley message as the error line.
									showSmsPinDialog(phoneID, VolleyErrorHelper.getMessage(error, AddPhoneActivity.this));
								}
							});
							
							
						PritenoApplication.getInstance().addToRequestQueue(smsReq);
					}
	
	private void showSmsPinDialog(String phoneId) {
				
				// Any earlier dialog under the same tag is removed first, so only one SMS PIN
				// dialog is on screen at a time.
				Fragment diagFrag = getSupportFragmentManager().findFragmentByTag("SmsPinDialog");
				if (diagFrag != null) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(diagFrag);
					ft.commit();
				}
				
				ActivatePhoneSmsPinDialog smsDialog = new ActivatePhoneSmsPinDialog();
				FragmentManager fMan = getSupportFragmentManager();
				Bundle sBund = new Bundle();
				sBund.putString("phoneId", phoneId);
				// Because the dialog is not cancellable, only its own activate and cancel buttons
				// close it.
				smsDialog.setCancelable(false);
				smsDialog.setArguments(sBund);
				smsDialog.show(fMan, "SmsPinDialog");
			}
	
		private void showSmsPinDialog(String phoneId, String errorMsg) {
			
			// Matches the one-argument version, and also passes "error" so the dialog shows the
			// message.
			Fragment diagFrag = getSupportFragmentManager().findFragmentByTag("SmsPinDialog");
			if (diagFrag != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(diagFrag);
				ft.commit();
			}
			
			ActivatePhoneSmsPinDialog smsErrDialog = new ActivatePhoneSmsPinDialog();
			Bundle eBund = new Bundle();
			eBund.putString("phoneId", phoneId);
			eBund.putString("error", errorMsg);
			smsErrDialog.setArguments(eBund);
			smsErrDialog.setCancelable(false);
			FragmentManager fMan = getSupportFragmentManager();
			smsErrDialog.show(fMan, "SmsPinDialog");
		}
		
		private void showVoicePinDialog(String pinNum, String infoMsg, final String phoneId) {

			// Declared final so the poll thread can hand it to each pollForVoiceConfimation call.
			final ActivatePhoneVoicePinDialog voiceDialog = new ActivatePhoneVoicePinDialog();
			Bundle info = new Bundle();
			info.putString("pin", pinNum);
			info.putString("msg", infoMsg);
			voiceDialog.setArguments(info);
			
			// Polls the voice activation status every 3 seconds, at most 40 times
			pollThread = new Thread() {

					// Each call to this method creates a new thread, so every thread starts its
					// count at zero.
					int counter = 0;
					@Override
					public void run() {
						
						// Ends when a poll response sets isVoiceEnabled, when onDestroy interrupts it, or
						// after 40 polls (counter 0 to 39), about 40 × 3 s = 120 s of waiting.
						while (!isVoiceEnabled) {
							
							// Reaching the limit ends the thread without a result; the voice
							// dialog stays open until the user closes it.
							if(counter > 39) {
								currentThread().interrupt();
								return;
							}
							
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
							// Each pass only queues a request and does not wait for its reply. A
							// reply that sets isVoiceEnabled is seen only at the next loop check.
							pollForVoiceConfimation(voiceDialog, phoneId);
							counter++;
						}
					}
				};
			
			
			voiceDialog.setCancelable(false);
			
			FragmentManager manager = getSupportFragmentManager();
			// The dialog is shown before the thread starts, so the first poll goes out about 3 s
			// after the PIN appears.
			voiceDialog.show(manager, "VoicePinDialog");
			
			pollThread.start();
		}
		
		
		private void pollForVoiceConfimation(
													final ActivatePhoneVoicePinDialog dialog, 
													final String phoneId) {
				
				String pollUrl = POST_URL + "/" + phoneId + "/voice_activation_status" +
							ApiCipher.
								buildEncryptedAndEncodedQueryString();

				JsonObjectRequest pollReq = new JsonObjectRequest(Method.GET,
						pollUrl, null, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject r) {
								
								
								try {
									

									// The reply is expected to hold data.phone.is_voice_enabled; a
									// missing key throws JSONException, which is only printed, and
									// polling goes on.
									JSONObject phoneObj = r.
											getJSONObject("data").
											getJSONObject("phone");
									
									// Writing the shared flag directly also makes the poll
									// thread's while loop stop at its next check.
									isVoiceEnabled = phoneObj.
											getBoolean("is_voice_enabled");
									
									
									if(isVoiceEnabled) {
										
										// Drops the other status requests still queued, then
										// returns RESULT_OK with isVoice true to the caller.
										PritenoApplication.getInstance().
											cancelPendingRequests("POLL");
										
										Intent i = new Intent();
										i.putExtra("isVoice", true);
										setResult(Activity.RESULT_OK, i);
										finish();
									}
											
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						}, new Response.ErrorListener() {

							// Poll errors are ignored; the next pass of the thread sends another
							// request.
							@Override
							public void onErrorResponse(VolleyError vE) {

								
							}
						});
						
						
					// The "POLL" tag lets the voice dialog's close button and the success branch
					// cancel all these requests together.
					PritenoApplication.getInstance().addToRequestQueue(pollReq, "POLL");
				}
			
		
		@Override
		public void addPhoneCallVerification(String phoneName, String phoneNum,
				String phoneNumConfirm) {
			// The flag must be set before addPhone, because submitData branches on it both after
			// creation and on a repeat submit.
			isCallVerification = true;
			addPhone(phoneName, phoneNum, phoneNumConfirm);
		}

		@Override
		public void addPhoneSmsVerification(String phoneName, String phoneNum,
				String phoneNumConfirm) {
			isCallVerification = false;
			addPhone(phoneName, phoneNum, phoneNumConfirm);
		}

		@Override
		public void onSmsActivationClick(String phoneID, String pinEntered) {
			
			// The phone id comes from the SMS dialog, which got it from the arguments set in
			// showSmsPinDialog.
			String activateUrl = POST_URL + "/" + phoneID + "/validate_sms_activation" + 
					ApiCipher.
						buildEncryptedAndEncodedQueryString();
			
			submitActivationPin(Method.GET, activateUrl, pinEntered, phoneID);
			
		}
		
		private void submitActivationPin(int requestMethod, String pinSubmitUrl, String pinSubmitted, final String phoneId) {
			
			JSONObject json = new JSONObject();
			try {
				// The typed PIN is sent under "activation_pin".
				json.put(SMS_PIN_KEY, pinSubmitted);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest pinReq = new JsonObjectRequest(
					pinSubmitUrl, 
					json, 
					new Response.Listener<JSONObject>() {

	                    @Override
	                    public void onResponse(JSONObject response) {
	                    	
	                    	Boolean success = false;
	                    	try {
	                    		
	                    		success = response.getBoolean("success");
	                    		
	                    		// An accepted PIN finishes with RESULT_OK and isVoice false. A
	                    		// rejected PIN reopens the dialog with the server's "info" text so
	                    		// the user can try again.
	                    		if(success) {
	                    			
	                    			Intent result = new Intent();
	                    			result.putExtra("isVoice", false);
	                    			setResult(Activity.RESULT_OK, result);
	                    			finish();
	                    		} else {
	                    			
	                    			String eMsg = response.getString("info");
	                    			showSmsPinDialog(phoneId, eMsg);
	                    		}
	                    		
	                    	} catch (JSONException e) {
	                    		
	                    		e.printStackTrace();
	                    	}
	                    	
	                    	
	                    }
	                }, 
	                new Response.ErrorListener() {
	                    @Override
	                    public void onErrorResponse(VolleyError vE) {
	                    	// As after a rejected PIN, the dialog opens again with the message.
	                    	showSmsPinDialog(phoneId, VolleyErrorHelper.getMessage(vE, AddPhoneActivity.this));
	                    }
	                 
	                } );
	 
			PritenoApplication.getInstance().addToRequestQueue(pinReq);
					
		}
		
		
		/**
		 * Replaces whatever form is showing with a new one carrying the error, the last entered
		 * number and, if one was ever given, the name.
		 */
		private void showAddFragWithError(String errMsg) {
			
			Bundle args = new Bundle();
			args.putString("error", errMsg);
			args.putString("enteredNumber", enteredNumber);
			if (enteredName != null) {
				args.putString("enteredName", enteredName);
			}
			
			AddPhoneAddFragment addFrag = new AddPhoneAddFragment();
			addFrag.setArguments(args);
			
			getSupportFragmentManager().
				beginTransaction().
					replace(R.id.activate_phone_frag, addFrag).
						commit();
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// The add form registers this activity as the watcher on both fields, so any edit
			// resets phoneAdded and the next submit creates the phone again.
			phoneAdded = false;
			
		}

}
