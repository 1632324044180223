package com.peldatro.hootloop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.parse.ParseAnalytics;
import com.peldatro.hootloop.adapters.ManagePhonesListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This class is the structure to list all the phones associated with the user's account and will allow
 * the user to perform the following actions: initialize sms for the phone, activate voice for a phone,
 * add a phone, and delete the phone
 * Intent: A user will be able to add a phone to their feed preferences or decide whether they want a particular
 * phone to be able to initialize aPush for their feed
 * Triggered by: Clicking the Manage Phones list in the main navigation drawer*/
public class ManagePhonesActivity extends FragmentActivity implements ManagePhonesListAdapter.OnPhoneListListener,
																		ActivatePhoneSmsPinDialog.OnSmsActivationListener{
	//Instance Variables
	private final String PHONE_URL=
			PritenoApplication.getServerUrl()+"/api/v1/phones";
	private final String SMS_PIN_KEY = "activation_pin";
	private final int ADD_PHONE_REQ_CODE = 7744;
	
	private ListView phoneView;
	private ArrayList<PhoneDetailItem> phoneList = new ArrayList<PhoneDetailItem>();
	private ManagePhonesListAdapter adapter;
	private String token;
	private Thread pollThread;
	private volatile Boolean isVoiceEnabled = false;
	private TextView emptyList;
	
	//New view for add button below listview
	private RelativeLayout addPhoneBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_phones);
		
		// Track app opens.
	    ParseAnalytics.trackAppOpened(getIntent());
	    
		//Instantiate any views necessary 
		phoneView = (ListView) findViewById(R.id.manage_phone_list);
		// The adapter holds phoneList and this activity as its listener for the text, voice and
		// delete buttons.
		adapter = new ManagePhonesListAdapter(this, 0, phoneList, this);
		phoneView.setAdapter(adapter);
		
		emptyList = (TextView) findViewById(R.id.manage_phone_empty_list);
		
		addPhoneBtn = (RelativeLayout) findViewById(R.id.manage_phone_add_btn);
		addPhoneBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ManagePhonesActivity.this, AddPhoneActivity.class);
				// The same request code is checked in onActivityResult.
				startActivityForResult(i, ADD_PHONE_REQ_CODE);
			}
			
		});
		
		//Get the application wide auth token
		PritenoApplication yApplic = PritenoApplication.getInstance();
		// The token is used only for the logged-out check in onResume; requests carry the
		// ApiCipher query string instead.
		token = yApplic.getAuthToken();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if the request code is the one used to start AddPhoneActivity
		if(requestCode==ADD_PHONE_REQ_CODE && resultCode == RESULT_OK){
			// This reloads the list after a phone was added. A missing or false "isVoice" extra
			// picks the SMS wording, and without the extra no dialog is shown at all.
			getPhones(this.PHONE_URL);
			if (data != null && data.hasExtra("isVoice")) {
				boolean isVoice = data.getExtras().getBoolean("isVoice");
				showActivatedDialog(isVoice);
			}
		}
	
	}
	
	/*onResume
	 * summary - This function populates the listview with phone data */
	@Override
	protected void onResume(){
		super.onResume();
		//Check to see if the user has logged in 
		if(token.length() == 0){
			Intent loggedOut = new Intent(ManagePhonesActivity.this, LoggedOutActivity.class);
			startActivity(loggedOut);
		}
		else{
			//Populate the listview with phones
			getPhones(this.PHONE_URL);
		}
		
	}
	
	/**
	 * Inform user SMS or Voice is activated
	 * 
	 * @param isVoice
	 * 	boolean if true then greet for voice was active; else greet for sms was active
	 * 
	 */
	private void showActivatedDialog(Boolean isVoice) {
		String msg = "";
		String title = "";
		
		if (isVoice) {
			msg = getResources().getString(R.string.mng_voice_activated);
			title = getResources().getString(R.string.voice_active_title);
		} else {
			msg = getResources().getString(R.string.mng_text_activated);
			title = getResources().getString(R.string.sms_active_title);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through the OK button.
		builder.setTitle(title).setMessage(msg).setCancelable(false)
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/* getPhones
	 * Summary - This function gets the phones for the current user and will upon fetch populate the listview
	 * Params - String(url)							*/
	private void getPhones(String url){
		
		//last error messages are out
		PritenoUtilities.dismissErrorText(ManagePhonesActivity.this);
		
		// If the layout has no progress bar, findViewById returns null. The empty catches let the
		// fetch go ahead without one.
		final ProgressBar bar = (ProgressBar) findViewById(R.id.manage_phone_progress);
		try {
			bar.setVisibility(View.VISIBLE);
		} catch (NullPointerException npe) {
		}
		// Every request URL in this class gets this query string appended after the path.
		url = url + ApiCipher.buildEncryptedAndEncodedQueryString();
		//create a request from the url entered
		JsonObjectRequest phoneReq = new JsonObjectRequest (Method.GET, url, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
					    try {
							bar.setVisibility(View.GONE);
						} catch (NullPointerException e) {
						}
						//check to verify there are any phones
						createPhoneList(response);
					}

				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							bar.setVisibility(View.GONE);
						} catch (NullPointerException e) {
						}
						PritenoUtilities.displayErrorText(
								ManagePhonesActivity.this, VolleyErrorHelper.getMessage(error, ManagePhonesActivity.this));
					}
				
		});
		
		//add request to queue
		PritenoApplication.getInstance().addToRequestQueue(phoneReq,"PHONES");
	}
	
	/* createPhoneList
	 * summary - This function handles the JSONObjectRequest GET from the getPhones function and populates the 
	 * listview with the phones of the user, or shows the empty list text if there are none		  		   */
	public void createPhoneList(JSONObject response){
		//Catch JSON exceptions
		try {
			// The adapter was built around this same list instance, so the list is cleared and
			// refilled in place rather than replaced. Clearing first keeps repeated fetches from
			// adding duplicates.
			phoneList.clear();
			//Grab the JSON array that contains the phones for the current user
			JSONArray phoneArray = response.getJSONObject("data").getJSONArray("phones");
			//Obtain the size of the array
			int numPhones = phoneArray.length();
			//Check if the array size is empty
			if(numPhones == 0){
				//alert user that there are no phones associated with their account
				emptyList.setVisibility(View.VISIBLE);
				// When the array is empty the cleared list is not pushed to the adapter; the list
				// view is hidden instead.
				phoneView.setVisibility(View.GONE);
			}
			//Array has  phones associated with it so build the listview of phones
			else{
				emptyList.setVisibility(View.GONE);
				phoneView.setVisibility(View.VISIBLE);
				//Iterate through the array and add
				for(int i = 0; i < numPhones; i ++){
					PhoneDetailItem phone = new PhoneDetailItem();
					// A missing key throws JSONException and stops the loop. Phones parsed before
					// it stay in the list; the catch below shows them and an error.
					JSONObject phoneJSON = phoneArray.getJSONObject(i);
					phone.setPhoneId(phoneJSON.getString("id"));
					phone.setPhoneName(phoneJSON.getString("name"));
					phone.setPhoneNumber(phoneJSON.getString("phone_number"));
					phone.isTextEnabled(phoneJSON.getBoolean("is_text_enabled"));
					phone.isVoiceEnabled(phoneJSON.getBoolean("is_voice_enabled"));
					phoneList.add(phone);
				}
				// This is needed because the list was changed behind the adapter's back.
				adapter.notifyDataSetChanged();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			adapter.notifyDataSetChanged();
			PritenoUtilities.displayErrorText(ManagePhonesActivity.this, getString(R.string.generic_error));
		}
		
		
	}
	
	/* activateForSms
	 * Summary - This function attempts to activate sms for the specfif phone on the server
	 * Params - String(phoneID)								  */
	private void activateForSms(String phoneID){
		String smsUrl = this.PHONE_URL+"/"+phoneID+"/activate_sms";
		smsUrl = smsUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		//create request and response listeners
		JsonObjectRequest smsReq = new JsonObjectRequest(Method.GET, smsUrl, null,
		   new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				try {
					//grab succes/fail  and convert it to a boolean as well as the id of the phone
					Boolean success = response.getBoolean("success");
					// The phone id is taken from the response, not from the argument.
					String pId = response.getJSONObject("data").getJSONObject("phone").getString("id");
					//Pass an error alert if success is false
					if(success){
						showSmsPinDialog(pId);
					}
					else{
						String msg = response.getString("info");
						showSmsPinDialog(pId, msg);
					}
				} 
				//handle jsonexception
				catch (JSONException e) {
					PritenoUtilities.displayErrorText(ManagePhonesActivity.this, response.optString("info", getString(R.string.generic_error)));
				}
			}
		}, 
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				PritenoUtilities.displayErrorText(ManagePhonesActivity.this, VolleyErrorHelper.getMessage(error, ManagePhonesActivity.this));
			}		
		});
		PritenoApplication.getInstance().addToRequestQueue(smsReq);
	}
	
	/**
	 * Activate Phone for SMS
	 * 
	 * @param pinSubmitUrl
	 * 	The url to submit the pin to
	 * @param pinSubmitted
	 * 	The pin value entered by the user
	 * @param phoneId
	 *  The phone id of the phone being activated
	 */
	private void submitActivationPin(String pinSubmitUrl, String pinSubmitted, final String phoneId) {
		//Create the JSON object with the value of the key so it can be passed 
		//for post params
		JSONObject json = new JSONObject();
		try {
			// The server reads the pin from this body key.
			json.put(SMS_PIN_KEY, pinSubmitted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Create the object request and listen for server response
		JsonObjectRequest pinReq = new JsonObjectRequest(pinSubmitUrl, json, 
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						String eMsg = "";
						Boolean success = false;
						//process server response
						try {
							
							FragmentManager manager = getSupportFragmentManager();
							// This tag must match the one used by both showSmsPinDialog overloads.
							Fragment diagFrag = manager.findFragmentByTag("SmsPinDialog");
							
							if (diagFrag != null) {
								FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								ft.remove(diagFrag);
								ft.commit();
							}
							
							success = response.getBoolean("success");
							
							//no error message
							if( success ){
								// On success the list is reloaded so the phone shows its new text
								// state. On failure the pin dialog is shown again with the
								// server's message.
								getPhones(PHONE_URL);
							}
							//error
							else{
								//obtain the error
								eMsg = response.getString("info");
								showSmsPinDialog(phoneId, eMsg);
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError vE) {
				PritenoUtilities.displayErrorText(ManagePhonesActivity.this, VolleyErrorHelper.getMessage(vE, ManagePhonesActivity.this));
			}		
		});
		PritenoApplication.getInstance().addToRequestQueue(pinReq);
	}
	
	/* activateForVoice
	 * summary - This function is responsible for sending a request to the rails server
	 * 			to trigger a voice call for the speific phone the user has selected
	 * Params - String(phoneID)									 */
	private void activateForVoice(final String phoneID){
		//build the API route with the phone id
		String voiceUrl = this.PHONE_URL+ "/" + phoneID+ "/activate_voice";
		voiceUrl = voiceUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		//create the JSONObjectRequest
		JsonObjectRequest activateVoiceReq = new JsonObjectRequest(Method.GET, voiceUrl, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject r) {
						//Store the status of server response by parsing the key "success"
						try {
							Boolean success = r.getBoolean("success");
							//Distinguish whether the request was successful and then build an alert
							//starting the polling for voice enabled phone
							if(success){
								// The pin is read only on success; a failure response only needs
								// "info".
								String pin = r.getJSONObject("data").getJSONObject("phone_activation").getString("pin");
								//obtain the data from the "info" value and modify it so that the pin from the server can be added
								String message = r.getString("info");
								// Only the first sentence of the server's info text is kept, all of it
								// when it has no period. For example, "Call placed. Wait." becomes
								// "Call placed." followed by the prompt line.
								String mess = message.indexOf(".") < 0 ? message : message.substring(0, message.indexOf("."));
								String finalMess = mess + ".\nPlease enter the following:";
								showVoicePinDialog(pin, finalMess, phoneID);
							}
							else{
								//alert the user of error
								showInfoDialog(r.getString("info"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				PritenoUtilities.displayErrorText(ManagePhonesActivity.this, VolleyErrorHelper.getMessage(error, ManagePhonesActivity.this)
						.toString());
			}
			
		});
		
		//Add request to queue
		PritenoApplication.getInstance().addToRequestQueue(activateVoiceReq);
	}
	
	/**
	 * Display sms pin dialog
	 * 
	 * @param phoneId
	 * 	The phone id of the phone being activated
	 */
	private void showSmsPinDialog(String phoneId) {
		ActivatePhoneSmsPinDialog smsDialog = new ActivatePhoneSmsPinDialog();
		
		//Get the fragment manager and pass the phone id to the dialog
		FragmentManager fMan = getSupportFragmentManager();
		Bundle sBund = new Bundle();
		sBund.putString("phoneId", phoneId);
		
		//set the fragment not to be cancelable and set its arguments
		smsDialog.setCancelable(false);
		smsDialog.setArguments(sBund);
		
		// Both overloads show the dialog under "SmsPinDialog", the tag the pin response looks up.
		// The dialog reads its arguments under the keys "phoneId" and, when present, "error".
		smsDialog.show(fMan, "SmsPinDialog");
	}
	
	/**
	 * Display sms pin dialog
	 * 
	 * @param phoneId
	 * 	The phone id of the phone being activated
	 * @param errorMsg
	 * 	The error message to show in the dialog
	 */
	private void showSmsPinDialog(String phoneId, String errorMsg) {
		ActivatePhoneSmsPinDialog smsDialog = new ActivatePhoneSmsPinDialog();
		
		//Create a bundle containing the error message and phone id
		Bundle eBund = new Bundle();
		eBund.putString("phoneId", phoneId);
		eBund.putString("error", errorMsg);
		
		//push info to dialog
		smsDialog.setArguments(eBund);
		smsDialog.setCancelable(false);
		
		//display dialog
		FragmentManager fMan = getSupportFragmentManager();
		smsDialog.show(fMan, "SmsPinDialog");
		
	}
	
	/**
	 * Shows the Voice PIN dialog
	 * 
	 * @param phoneId
	 *  The phone id of the phone being activated for the polling
	 * 
	 */
	private void showVoicePinDialog(String pinNum, String infoMsg, final String phoneId) {
		final ActivatePhoneVoicePinDialog dialog = new ActivatePhoneVoicePinDialog();
		
		//populate the bundle with the obtained pin and information
		Bundle info = new Bundle();
		info.putString("pin", pinNum);
		info.putString("msg", infoMsg);
		
		//Set the arguments of the dialog
		dialog.setArguments(info);
		
		pollThread = new Thread(){
			// The poll thread makes at most 40 checks 3 seconds apart (counter 0 to 39), about 120
			// seconds, and ends early once a poll response sets isVoiceEnabled to true or when the
			// screen is destroyed (onDestroy interrupts it). It runs off the main thread, and only reads
			// the flag that the response listener writes.
			@Override
			public void run(){
				int counter = 0;
				while(!isVoiceEnabled){
					//if it has reached limit of two minutes of waiting, stop the thread
					if(counter > 39){
						// This only sets the interrupt flag on this thread; the break is what
						// actually ends the loop.
						Thread.currentThread().interrupt();
						break;
					}
					//Check to see if voice validation is present
					pollForVoiceConfimation(dialog, phoneId);
					counter++;
					// The answer arrives during the wait, so the loop sees the flag it sets before
					// polling again and no second screen is started.
					try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		
		dialog.setCancelable(false);
		//display the dialog
		FragmentManager manager = getSupportFragmentManager();
		// The dialog is shown before the poll thread starts, so the pin is on screen before the
		// first check runs.
		dialog.show(manager, "VoicePinDialog");
		//run the thread
		pollThread.start();
	}
	
	/*pollForVoiceConfimation
	 * summary - This function will make a get request to the server after it has created a 
	 * pending phone activation for voice. If the user calls the service phone number and
	 * enters the activation code then the voice for_enabled flag will be set to true*/
	private void pollForVoiceConfimation(final ActivatePhoneVoicePinDialog dialog, String phoneId){
		//create route
		String pollUrl = this.PHONE_URL + "/" + phoneId + "/voice_activation_status";
		pollUrl = pollUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		//Create request listening for any status changes
		JsonObjectRequest pollReq = new JsonObjectRequest(Method.GET, pollUrl, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject r) {
						try {
							// This is the flag the poll thread reads to decide whether to keep
							// polling.
							isVoiceEnabled = r.getJSONObject("data").getJSONObject("phone").getBoolean("is_voice_enabled");
							
							//stop volley queue if response is successful
							if(isVoiceEnabled){
								// The "POLL" tag matches the one used when queuing, so any polls
								// still waiting are dropped once activation is confirmed.
								PritenoApplication.getInstance().cancelPendingRequests("POLL");
								//return back to a fresh phone manager; this one closes with its pin dialog
								Intent i = new Intent(ManagePhonesActivity.this, ManagePhonesActivity.class);
								startActivity(i);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError vE) {
			}		
		});
		PritenoApplication.getInstance().addToRequestQueue(pollReq, "POLL");
	}
	
	/* showConfirmCallDialog
	   summary- This function will display a callback dialog that alerts the user that they will receive
	   a call and it will trigger a request to the server to activate a call*/
	private void showConfirmCallDialog(final String phoneId){
		//build the alert dialog notifying the user they will receive a call after they accept
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getResources()
							.getString(R.string.voice_verification_consent));
		
		//add positive and negative button
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The voice call request is sent only after the user agrees to the consent text.
				activateForVoice(phoneId);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		//Create the alert dialog
		AlertDialog alert = builder.create();
		// This must come before show() for the same reason as in showInfoDialog.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//show the dialog
		alert.show();
		return;
	}
	
	/*getPhoneAffiliations
	 * summary- This function requests the server to pain the affalliates for the specfic phone, if any 
	 * 			it will display a special message else it will display a general ok messgae. The purpose of this function is to tell 
	 * 			the user their phone and history associated with their account will be deleted    */
	private void getPhoneAffiliations(final String id){
		
		String detailUrl = this.PHONE_URL + "/" + id;
		detailUrl = detailUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
	
		JsonObjectRequest detailReq = new JsonObjectRequest (Method.GET, detailUrl, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject resp) {
						String mess = "";
						Boolean success = false;
						try {
							success = resp.getBoolean("success");
							if(success){
								// Builds the warning, then one feed title per line, then an extra
								// blank line. For example, feeds "A" and "B" give warning +
								// "A\nB\n\n" + consent. With no feeds only the consent text is
								// shown.
								JSONArray feeds = resp.getJSONObject("data").getJSONArray("subscriptions");
								int len = feeds.length();
								if(len > 0){
									mess = mess + getResources().getString(R.string.phone_delete_warning);
									
									for(int z = 0; z < len; z ++){
										mess = mess + 
										feeds.getJSONObject(z).getJSONObject("feed").getString("title") + "\n";
										if(z == (len-1)){
											mess = mess + "\n";
										}
									}
									
								}
								// The consent text is always appended, so the delete dialog
								// appears whether or not the phone has feeds.
								mess = mess + getResources().getString(R.string.phone_delete_consent);
								
								showDeleteComfimationDialog(id, mess);
								
							}
							else{
								mess = resp.getString("info");
								showInfoDialog(mess);
							}
						} catch (JSONException e) {
							showInfoDialog(getString(R.string.generic_error));
						}
					 
					}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				PritenoUtilities.displayErrorText(ManagePhonesActivity.this, VolleyErrorHelper.getMessage(error, ManagePhonesActivity.this));
			}
			
		});
		//add request to queue
		PritenoApplication.getInstance().addToRequestQueue(detailReq);
		
	}
	
	/* showDeleteComfimationDialog
	 * summary - This function will display an alert dialog to confirm that the user wants to delete the 
	 *	selected phone.
	 * Params - String(id) and String(message)				   */
	private void showDeleteComfimationDialog(final String phoneId, String message){
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(false);
		build.setMessage(message);
		//add positive and negative button
		build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deletePhone(phoneId);
			}
		});
		build.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		AlertDialog deleteAlert = build.create();
		deleteAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteAlert.show();
	}
	
	/*deletePhone
	 * summary - This function will send a delete request to the server for the user to delete a particular phone
	 * params - String(id)								 	*/
	private void deletePhone(String id){
		
		//create the url to submit
		String deleteUrl = this.PHONE_URL + "/" + id;
		deleteUrl = deleteUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest deleteReq = new JsonObjectRequest(Method.DELETE, deleteUrl, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject result) {
					  try{
						  String msg = result.getString("info");
						  // The OK button of showInfoDialog reloads the list, so a deleted phone
						  // disappears only after the user dismisses this message.
						  showInfoDialog(msg);
					  }catch(JSONException e){
						  Log.e("JSON EX MANAGEPHONE 406", e.getMessage());
					  }
					}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				PritenoUtilities.displayErrorText(ManagePhonesActivity.this, VolleyErrorHelper.getMessage(error, ManagePhonesActivity.this)
						.toString());
			}
			
		});

		PritenoApplication.getInstance().addToRequestQueue(deleteReq,"DELETE PHONE");
	}
	
	/* showInfoDialog
	 * summary - This function will display an alert dialog with given info passed into the function
	 * params - String(message)									*/
	private void showInfoDialog(String msg){
		
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(false);
		build.setMessage(msg);
		//add positive button
		build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Every info dialog reloads the phones on OK, including after errors.
				getPhones(PHONE_URL);
				return;
			}
		});
		//show without a title
		AlertDialog deleteComp = build.create();
		// requestWindowFeature must be called before the dialog is shown, because features cannot
		// be requested once its content is set.
		deleteComp.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteComp.show();
	}
	
	/* onTextActivation
	 * summary - This function is called by the implemented interface to send a text activation code
	 * to the given phone. The parameter that is sent is the phone id
	 * Parameters- String(phoneId)								*/
	public void onTextActivation(String phoneId){
		activateForSms(phoneId);
	}
	
	/* onVoiceActivation
	 * summary - This function is called by clicking a button on the view created by ManagePhonesListAdapter
	 * 			this will then execute a function to handle sending the Voice URL to the Rails server
	 * 			Parameters- String (phoneId)						*/
	public void onVoiceActivation(String phoneId){
		showConfirmCallDialog(phoneId);
	}
	
	/* onPhoneDelete
	 * summary - This function is called by clicking a button on the view created by ManagePhonesListAdpater
	 * 			this will request the phone's subscriptions from the Rails server and then ask the user
	 * 			to confirm the deletion */
	public void onPhoneDelete(String phoneId){
		getPhoneAffiliations(phoneId);
 		
	}
	
	/* onSmsActivationClick
	 * summary - This function is called by the implemented interface when "submit" is clicked from the SMS
	 * 			PIN dialog */
	public void onSmsActivationClick(String phoneID, String pinEntered){
		// The pin is checked against the phone id that the dialog passed back, not against any
		// value stored here.
		String pinUrl = this.PHONE_URL + "/" + phoneID + "/validate_sms_activation";
		pinUrl = pinUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
		//Call method to handle the posting of Pin
		submitActivationPin(pinUrl, pinEntered, phoneID);
	}
	
	/*Options Menu*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	(ManagePhonesActivity.this).finish();
	        return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {
	    // This closes the activity directly, just as the home button does.
	    this.finish();
	}
}
