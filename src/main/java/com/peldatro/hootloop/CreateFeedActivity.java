package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.RecordFragment;
import com.priteno.YsHttpConnectionResponse;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the create or edit feed flow. Fragments for each step report back through the listener
 * interfaces, and the finished feed is uploaded as a multipart request.
 */
public class CreateFeedActivity extends FragmentActivity 
	implements VerifyPhoneDialog.OnVerifyPhoneListener,
				CreateFeedTitleFragment.OnFeedTitleListener,
				CreateFeedDescFragment.OnFeedDescriptionListener,
				CreateFeedAvatarFragment.OnFeedAvatarListener,
				RecordFragment.OnAudioAddedListener, 
				CreateFeedHubFragment.OnCreateFeedHubListener
{
	private VerifyPhoneDialog verifyDialog;
	private CreateFeedSuccessfulDialog successDialog;
	/**
	 * The single feed item is handed to each fragment through its arguments, and each listener
	 * callback replaces it with the fragment's updated copy.
	 */
	private CreateFeedItem createdFeed = new CreateFeedItem();
	private static final int MAX_POST_TIME = 60000;
	/**
	 * Request codes tell the add-phone and manage-phone results apart in onActivityResult.
	 */
	private static final int ADD_PHONE_REQ_CODE = 1477;
	private static final int MANAGE_PHONE_REQ_CODE = 1377;
	private Boolean firstLoad = true;
	//keeping track of the fragments for the back button
	/*
	 * 0 = title
	 * 1 = desc
	 * 2 = avatar
	 * 3 = recording
	 * 4 = hub
	 */
	private static final int STATE_TITLE = 0;
	private static final int STATE_DESC = 1;
	private static final int STATE_IMG = 2;
	private static final int STATE_RCRD = 3;
	private static final int STATE_HUB = 4;
	
	/**
	 * Starts as -1, no screen yet, and every show method overwrites it, so a saved state names the
	 * screen last shown, or none while the phone check is still pending.
	 */
	private int currentState = -1;
	/**
	 * The upload and its delayed canceler, released when the activity is destroyed.
	 */
	private Handler handler;
	private createFeedTask createTask;
	private TaskCanceler canceler;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_feed);
		
		// a phone check dialog the system restored; the check runs again below
		verifyDialog = (VerifyPhoneDialog) getSupportFragmentManager().findFragmentByTag("VerifyPhone");
		if(verifyDialog != null)
		{
			verifyDialog.dismiss();
		}
		// The saved feed and state are read back under the same keys written in
		// onSavedInstanceState. A state saved before any screen was shown runs the phone check again.
		if(savedInstanceState != null && savedInstanceState.getInt("state") != -1)
		{
			//feed is being "rotated" or resumed from a close
			createdFeed = (CreateFeedItem) savedInstanceState.getSerializable("feed");
			currentState = savedInstanceState.getInt("state");
			
			//load up the last state we were in; a screen before the hub that the system restored
			//stays, with what the user entered on it
			if(currentState == STATE_HUB || getSupportFragmentManager().findFragmentById(R.id.create_feed_frag_holder) == null)
				returnToState(currentState);
		}
		else if (getIntent().getExtras() != null)//feed is getting edited
		{
			Bundle b = getIntent().getExtras();
			
			if(b.containsKey("feed"))
			{
				createdFeed = (CreateFeedItem) b.getSerializable("feed");
        		showHub(false);
			}
			else //show Create Feed Title Fragment
			{
				String authToken = PritenoApplication.getInstance().getAuthToken();
				getPhones(authToken);
			}
		}
		else //show Create Feed Title Fragment
		{
			String authToken = PritenoApplication.getInstance().getAuthToken();
			getPhones(authToken);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	protected void onDestroy()
	{
		if(createTask != null)
		{
			handler.removeCallbacks(canceler);
			createTask.cancel(true);
		}
		PritenoApplication.getInstance().cancelPendingRequests("PHONES");
		PritenoApplication.getInstance().cancelPendingRequests("CHECK");
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		onSavedInstanceState(outState);
	}
	public void onSavedInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("feed", createdFeed);
		savedInstanceState.putInt("state", this.currentState);
	}
	public void returnToState(int state)
	{
		switch(state)
		{
		//go back to title
		case STATE_TITLE:
			showTitleScreen();
			break;
		//go back to description	
		case STATE_DESC:
			showDescScreen();
			break;
		//go back to image
		case STATE_IMG:
			showAvatarScreen();
			break;
		//go back to recorder
		case STATE_RCRD:
			showRecordScreen();
			break;
		//go back to create hub
		case STATE_HUB:
			showHub(false);
			break;
		//ERROR STATE, go to something reasonable
		default:
			//show hub if we have already created the feed, otherwise go to title
			if(createdFeed.isCreated())
				showHub(false);
			else
				showTitleScreen();
			break;
		}
	}
	public void getPhones(String token)
	{
		String phoneUrl = PritenoApplication.getServerUrl()+"/api/v1/phones" + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest smsPhoneReq = new JsonObjectRequest(Method.GET, phoneUrl, null,
				new Response.Listener<JSONObject>(){
					
					@Override
					public void onResponse(JSONObject response)
					{
						JSONArray phoneArray = new JSONArray();
						try {
							// If "data" or "phones" is missing, the empty array stays in place and
							// the user is sent to add a phone.
							phoneArray = response.getJSONObject("data").getJSONArray("phones");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						int numPhones = phoneArray.length();
						
						if(numPhones < 1)
						{
							//they haven't added a phone number yet
							showPhoneVerificationDialog(false);
						}
						else
						{
							//see if it is activated
							Boolean activePhone = false;
							for(int p = 0; p < numPhones; ++p)
							{
								try {
									JSONObject testPhone = phoneArray.getJSONObject(p);
									
									//if a single phone is active
									//no matter what service, we are in business
									if(testPhone.getBoolean("is_voice_enabled") || testPhone.getBoolean("is_text_enabled"))
										activePhone = true;
									
								} catch (JSONException jE) {
									jE.printStackTrace();
								}
							}
							
							//if we found an active phone, we are gravy
							if(activePhone)
								showTitleScreen();
							else //send them to manage phones
								showPhoneVerificationDialog(true);
								
						}
						
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						errorCreationDialog(VolleyErrorHelper.getMessage(error, CreateFeedActivity.this));
					}
				});
		
		PritenoApplication.getInstance().addToRequestQueue(smsPhoneReq, "PHONES");
	}
	
	private void showPhoneVerificationDialog(Boolean hasPhone)
	{
		FragmentManager fManage = getSupportFragmentManager();
		verifyDialog = new VerifyPhoneDialog();
		// Not cancelable, so the dialog closes only through onVerifyPhoneClick or
		// onVerifyPhoneCancel.
		verifyDialog.setCancelable(false);
		Bundle b = new Bundle();
		b.putBoolean("hasPhone", hasPhone);
		verifyDialog.setArguments(b);
		verifyDialog.show(fManage, "VerifyPhone");
	}
	
	//double checks that the title from the created feed
	//is in our list
	private void checkForCreation()
	{
		String feedUrl = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/" + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest feedsReq = new JsonObjectRequest(Method.GET, feedUrl, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject result)
					{
						try {
							//check for success
							Boolean success = result.getBoolean("success");
							if(success)
							{
								//then see if our created feed is in this list
								if(feedCreated(result))
								{
									// Matching is by title only, so any feed in the list with an
									// equal title counts as created.
									createdFeed.isCreated(true);
									successfulCreationDialog(true, buildSuccessMsg(true));
								}
							 	else
							 	{
							 		errorCreationDialog(buildErrorMsg(true));
							 	}
							}
							else //show the server error message
								errorCreationDialog(result.getString("info"));
							
						} catch (JSONException jE) {
							jE.printStackTrace();
							errorCreationDialog(getResources().getString(R.string.generic_error));
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						errorCreationDialog(VolleyErrorHelper.getMessage(error, CreateFeedActivity.this));
						
					}
				});
		
		PritenoApplication.getInstance().addToRequestQueue(feedsReq, "CHECK");
	}
	
	/**
	 * Used only after a timed-out upload of an existing feed. It reads that feed's updated_at and
	 * compares it with the current time.
	 */
	private void checkForUpdates(String feedId)
	{
		Log.i("CREATE FEED", "CHECKFORUPDATES HIT!");
		String detailUrl = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/"
						+ feedId + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest detailReq = new JsonObjectRequest(Method.GET, detailUrl, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject result)
					{
						try {
							Log.i("CheckUpdates", result.toString());
							Log.i("NEW FEED TITLE", createdFeed.getTitle());
							//check for success
							Boolean successful = result.getBoolean("success");
							Boolean isNew = false;
							if(successful)
							{
								JSONObject feedObj = result.getJSONObject("data").getJSONObject("feed");
								String updatedAt = feedObj.getString("updated_at");
								
								if(feedUpdated(updatedAt))//feed has been updated
								{
									//our feed has been updated
									successfulCreationDialog(isNew, buildSuccessMsg(isNew));
								}
								else
								{
									//our feed has not been updated
									errorCreationDialog(buildErrorMsg(isNew));
								}
							}
							else
							{
								//show a dialog telling them that something went wrong
								errorCreationDialog(buildErrorMsg(!createdFeed.isCreated()?true:isNew));
							}
							
						} catch (JSONException jE) {
							jE.printStackTrace();
							errorCreationDialog(getResources().getString(R.string.generic_error));
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						errorCreationDialog(VolleyErrorHelper.getMessage(error, CreateFeedActivity.this));
						
					}
				});
		
		PritenoApplication.getInstance().addToRequestQueue(detailReq, "CHECK");
	}
	

	//looks for a feed with our title in the user's feed list
	private Boolean feedCreated(JSONObject result)
	{
		Boolean isCreated = false;
		
		try{
			 JSONArray feedsArray = result.getJSONObject("data").getJSONArray("feeds");
			 int length = feedsArray.length();
			 
			 //if we have no feeds at all, then it's not there
			 if(length == 0)
			 {
				 isCreated = false;
			 }
			 else//okay, our list has feeds in it
			 {
				 //loop through all of their feeds, compare title
				 for(int q= 0; q < length; ++q)
				 {
					 JSONObject cFeed = feedsArray.getJSONObject(q);
					 String title = cFeed.getString("title");
					 
					 //test for equality
					 if(title.equals(createdFeed.getTitle()))
						 isCreated = true;
				 }
			 }
		}
		catch(JSONException jE)
		{
			jE.printStackTrace();
		}
		
		return isCreated;
	}

	private Boolean feedUpdated(String updatedAt)
	{
		//assume the feed has not been updated unless we can prove otherwise
		Boolean updated = false;
		
		//the time limit may avoid false positives from some other previous update
		/*
		2013-05-03T02:25:00.200Z
		2013-06-27T23:16:27.000-04:00
		 */
		
		Date timeOfEvent = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			// The first pattern expects a numeric zone offset; if that parse fails, the formatter
			// is swapped for one that reads a trailing literal Z as GMT.
			timeOfEvent = formatter.parse(updatedAt);
		} catch (ParseException e) {
			formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		//try again
		try {
			// When the first parse worked, this repeats it with the same pattern and result. If
			// both fail, timeOfEvent stays null and the feed counts as not updated.
			timeOfEvent = formatter.parse(updatedAt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if(timeOfEvent != null)
		{
			long theEventInMillis =timeOfEvent.getTime();//this is the difference between that date an January 1, 1970,
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			long now = cal.getTimeInMillis();
			
			// For example, an updated_at three minutes ago gives 180000 ms, under the 300000 ms
			// limit, so it counts as updated. A time in the future gives a negative value and also
			// counts.
			long timeago = now - theEventInMillis;
			Log.i("TIMES", String.valueOf(timeago) + ":::" + String.valueOf(2*60*1000));
			//five minutes after upload is close enough
			if (timeago < (5*60*1000))
				updated = true;
			
			Log.i("TIME DIFF", String.valueOf(timeago/1000));
		}
		
		return updated;
	}
	
	private String buildSuccessMsg(Boolean isNewFeed)
	{
		Resources resource = this.getResources();
		String msg;
		
		if(isNewFeed)
			msg = resource.getString(R.string.new_feed) + " \"" + createdFeed.getTitle() +  "\"" + resource.getString(R.string.feed_created); 
		else
			msg = resource.getString(R.string.your_feed) + " \"" + createdFeed.getTitle() +  "\"" + resource.getString(R.string.feed_updated);
		
		return msg;
	}
	private String buildErrorMsg(Boolean isNewFeed)
	{
		Resources resource = this.getResources();
		String msg = "";
		
		msg += resource.getString(R.string.generic_something_wrong) + "\n\n";
		
		if(isNewFeed)
		{
			msg += resource.getString(R.string.new_feed) + " " + createdFeed.getTitle() + resource.getString(R.string.feed_was_not_created);
		}
		else
		{
			msg += resource.getString(R.string.new_feed) + " " + createdFeed.getTitle() + resource.getString(R.string.feed_was_not_updated);
		}
		msg += "\n\n" + resource.getString(R.string.please_try_again);
		
		return msg;
	}
	
	private void deleteFeedHeader(String feedId)
	{
		String token = PritenoApplication.getInstance().getAuthToken();
		if(token == null || token.length() == 0)
		{
			Intent i = new Intent(this, LoggedOutActivity.class);
			startActivity(i);
			return;
		}
		
		String delUrl = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/" 
						+ feedId + "/remove_audio" + ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest delHeadReq = new JsonObjectRequest(Method.DELETE, delUrl, null,
				new Response.Listener<JSONObject>(){
					
					@Override
					public void onResponse(JSONObject response)
					{
						
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						//oh well, it didn't get deleted
						errorCreationDialog(VolleyErrorHelper.getMessage(error, CreateFeedActivity.this));
					}
				});
		
		PritenoApplication.getInstance().addToRequestQueue(delHeadReq);
	}
	
	private void successfulCreationDialog(boolean isNew, String message)
	{
		// A new feed gets the success dialog with its short URL. An edit gets a plain alert whose
		// OK button ends the activity.
		if(isNew)
		{
			FragmentManager fManage = getSupportFragmentManager();
			Bundle b = new Bundle();
			b.putString("feed_url", createdFeed.getShortUrl());
			b.putString("feed_title", createdFeed.getTitle());
			successDialog = new CreateFeedSuccessfulDialog();
			//give the feed data
			successDialog.setArguments(b);
			successDialog.setCancelable(false);
			successDialog.show(fManage, "FeedSuccess");
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setCancelable(false);
	    	builder.setMessage(message);
	    	builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.dismiss();
	                   
	                   finish();
	               }
	    	}); 
	    	AlertDialog alert = builder.create(); 
	    	alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	alert.show();
		}

	}
	
	private void errorCreationDialog(String message)
	{
		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setCancelable(false);
		diagBuilder.setMessage(message);
		diagBuilder.setIcon(R.drawable.ic_launcher);
		diagBuilder.setTitle(R.string.error_cap);
		
		diagBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//remove the completion overlay if it is being shown
				try{
				// The overlay view exists only while the hub layout is showing, so a missing view
				// is ignored.
				findViewById(R.id.create_feed_uploading_overlay).setVisibility(View.GONE);
				}
				catch(NullPointerException nE)
				{
					//oh well, just go on
				}
				
				dialog.dismiss();
				// Every error leads back to the hub without the overlay, keeping the edited feed
				// data.
				showHub(false);
			}
		});
		
		AlertDialog noJoyAlert = diagBuilder.create();
		noJoyAlert.show();
	}
	
	private void showHub(Boolean showOverlay)
	{
		//keep track of last screen
		currentState = STATE_HUB;
				
		FragmentTransaction fTran = getSupportFragmentManager().beginTransaction();
		CreateFeedHubFragment hubFrag = new CreateFeedHubFragment();
		
		//create a new bundle for this item so we can add the feed item to it
		Bundle b = new Bundle();
		b.putSerializable("feed", createdFeed);
		b.putBoolean("showOverlay", showOverlay);
		hubFrag.setArguments(b);
		fTran.replace(R.id.create_feed_frag_holder, hubFrag);
		
		// Only the very first hub commit skips the back stack, so the back stack never holds an
		// entry leading to an empty holder.
		if(!firstLoad)
			fTran.addToBackStack(null);
		else
			firstLoad = false;
		fTran.commit();
	}
	
	private void showTitleScreen()
	{
		//keep track of last screen
		currentState = STATE_TITLE;
		
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		CreateFeedTitleFragment titleFrag = new CreateFeedTitleFragment();
		Bundle titleBund = new Bundle();
		titleBund.putSerializable("feed", createdFeed);
		titleFrag.setArguments(titleBund);
		// The title screen is never put on the back stack. Calling addToBackStack on this
		// transaction would throw.
		tran.replace(R.id.create_feed_frag_holder, titleFrag)
						.disallowAddToBackStack()
						.commit();
	}
	
	private void showDescScreen()
	{
		//keep track of last screen
		currentState = STATE_DESC;
		
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		
		Bundle b = new Bundle();
		b.putSerializable("feed", createdFeed);
		CreateFeedDescFragment descFrag = new CreateFeedDescFragment();
		descFrag.setArguments(b);
		tran.replace(R.id.create_feed_frag_holder, descFrag)
				.addToBackStack(null)
				.commit();
	}
	
	private void showAvatarScreen()
	{
		//keep track of last screen
		currentState = STATE_IMG;
		
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		CreateFeedAvatarFragment avFrag = new CreateFeedAvatarFragment();
		Bundle avBund = new Bundle();
		avBund.putSerializable("feed", createdFeed);
		avFrag.setArguments(avBund);
		tran.replace(R.id.create_feed_frag_holder, avFrag)
			.addToBackStack(null)
			.commit();
		
	}
	
	private void showRecordScreen()
	{
		//keep track of last screen
		currentState = STATE_RCRD;
		
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		Bundle b = new Bundle();
		b.putSerializable("feed", createdFeed);
		CreateFeedRecordFragment recFrag = new CreateFeedRecordFragment();
		recFrag.setArguments(b);
		tran.replace(R.id.create_feed_frag_holder, recFrag)
			.addToBackStack(null)
			.commit();
	}
	
	private void showHubCancelDialog()
	{
		String info;
		
		// The wording depends on whether the feed already exists on the server; "Yes" ends the
		// activity.
		if(createdFeed.isCreated())
		{
			info = getResources().getString(R.string.updates_to) + " \"" + createdFeed.getTitle() + "\" " + getResources().getString(R.string.not_been_saved_cancel);
		}
		else
		{
			info = getResources().getString(R.string.feed_not_created_cancel);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setMessage(info);
    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   dialog.dismiss();
                   //also finish the activity
                   finish();
               }
    	});
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
            	  dialog.dismiss();
              }
    	}); 
    	AlertDialog alert = builder.create(); 
    	alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	alert.show();
	}
	
	//catch the back button from an activity
	@Override	    
	public void onBackPressed()
	{
		String warn;
		// super is not called, so Back never pops fragments. Every press asks the user whether to
		// leave the activity.
		if(!createdFeed.isCreated()) //last fragment for feed creation
			warn = getResources().getString(R.string.feed_create_exit);
		else
			warn = getResources().getString(R.string.feed_edit_exit);
		
		new AlertDialog.Builder(this)
		.setMessage(warn)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
				int id) {
				finish();
				}
		})
		.setNegativeButton(getResources().getString(R.string.no), null)
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful add-phone result with an "isVoice" extra shows the activation dialog, and
		// its OK button fetches the phones again.
		if(requestCode == ADD_PHONE_REQ_CODE && 
				resultCode == Activity.RESULT_OK &&
				data != null)
		{
			if(data.hasExtra("isVoice"))
			{
				//this will call get phones
				showActivatedDialog(data.getExtras().getBoolean("isVoice"));
			}
		}
		// Cancelling add-phone ends feed creation altogether.
		if(requestCode == ADD_PHONE_REQ_CODE &&
				resultCode == Activity.RESULT_CANCELED)
		{
			//finish this future feed
			finish();
		}
		
		//coming back from manage phones, check again for an active phone
		if(requestCode == MANAGE_PHONE_REQ_CODE)
		{
			// Phones are checked again whatever result manage-phones returns.
			getPhones(PritenoApplication.getInstance().getAuthToken());
		}
			
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void showActivatedDialog(Boolean isVoice)
	{
		String msg;
		String title;
		
		if(isVoice)
		{
			msg = this.getResources().getString(R.string.voice_activated);
			title = this.getResources().getString(R.string.voice_active_title);
		}
		else
		{
			msg = this.getResources().getString(R.string.sms_activated);
			title = this.getResources().getString(R.string.sms_active_title);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							getPhones(PritenoApplication.getInstance().getAuthToken());
						}
					});
		
		builder.create().show();
	}

	@Override
	public void onVerifyPhoneClick(Boolean hasPhone) {
		//go to verify phone
		if(hasPhone)//invoke manage phones
		{
			Intent managePhones = new Intent(this, ManagePhonesActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("fromCreateFeed", true);
			managePhones.putExtras(b);
			startActivityForResult(managePhones, MANAGE_PHONE_REQ_CODE);
		}
		else //invoke add phone
		{
			Intent addPhone = new Intent(this, AddPhoneActivity.class);
			startActivityForResult(addPhone, ADD_PHONE_REQ_CODE);
		}
	}

	@Override
	public void onVerifyPhoneCancel() {
		finish();
	}

	@Override
	public void onFeedTitleAdded(CreateFeedItem cFItem) {
		//update our items
		createdFeed = cFItem;
		
		// A new feed that was not opened from the hub steps through title, description, avatar and
		// recording in order. Any other feed returns to the hub.
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showDescScreen();
		else
			showHub(false);
	}

	@Override
	public void onFeedTitleCancel() {
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showHubCancelDialog();
		else
			showHub(false);
	}

	@Override
	public void onFeedDescAdded(CreateFeedItem createFeedItem) {
		createdFeed = createFeedItem;
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showAvatarScreen();
		else
			showHub(false);
	}

	@Override
	public void onFeedDescCancel() {
		// Cancelling during the wizard steps back one screen; from the title screen it asks before
		// leaving.
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showTitleScreen();
		else
			showHub(false);
		
	}

	@Override
	public void OnFeedAvatarAdd(CreateFeedItem createFeedItem) {
		createdFeed = createFeedItem;
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showRecordScreen();
		else
			showHub(false);
	}

	@Override
	public void OnFeedAvatarCancel() {
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showDescScreen();
		else
			showHub(false);
		
	}

	@Override
	public void onAudioAdded(String audioPath) {
		// A null path keeps any audio already on the feed; the hub is shown either way.
		if(audioPath != null )
			createdFeed.setAudio(audioPath);
		
		showHub(false);
	}

	@Override
	public void onAudioCancel() {
		if(!createdFeed.isCreated() && !createdFeed.isFromHub())
			showAvatarScreen();
		else
			showHub(false);
	}

	@Override
	public void onCreateFeedClick(int viewId, CreateFeedItem createFeedItem) {
		// The feed is replaced even for an unknown view id, which then leaves the screen
		// unchanged.
		createdFeed = createFeedItem;
		
		switch(viewId)
		{
		case R.id.create_feed_hub_avatar_edit:
			showAvatarScreen();
			break;
		case R.id.create_feed_hub_title:
			showTitleScreen();
			break;
		case R.id.create_feed_hub_description:
			showDescScreen();
			break;
		case R.id.create_feed_hub_add_header_btn:
			showRecordScreen();
			break;
		case R.id.create_feed_hub_audio_edit:
	    	showRecordScreen();
	    	break;
		default:
    		break;
		}
	}

	@Override
	public void onCreateFeedFinishClick(CreateFeedItem createdFeedItem) {
		//save off for anyone else
		 
		createdFeed = createdFeedItem;
		// The hub is shown with its uploading overlay while the task runs; errorCreationDialog
		// hides the overlay again.
		showHub(true);
		 
		handler = new Handler();
		
		createTask = new createFeedTask();
        canceler = new TaskCanceler(createTask);
        // If the upload is still running after MAX_POST_TIME (60000 ms, 60 s), the canceler stops
        // it and asks the server whether the create or update went through anyway.
        handler.postDelayed(canceler, MAX_POST_TIME);
        createTask.execute(new String[]{createdFeed.getTitle()});
		
	}
	
	//create feed/update feed hub
	private class createFeedTask extends AsyncTask<String, String, YsHttpConnectionResponse> {
        @Override
        protected YsHttpConnectionResponse doInBackground(String... params){
        	
        	YsHttpConnectionResponse response = null;
	        try {        		
	        	String postUrl = PritenoApplication.getServerUrl() + "/api/v1/myfeeds";
	        	// An existing feed goes to /myfeeds/{id} as a PUT; a new one goes to /myfeeds as a
	        	// POST.
	        	if(createdFeed.isCreated()) {
	        		postUrl = postUrl + "/" + createdFeed.getFeedId() + ApiCipher.buildEncryptedAndEncodedQueryString();
	        	}
	        	else {
	        		postUrl = postUrl + ApiCipher.buildEncryptedAndEncodedQueryString();
	        	}
	        	
	        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        	
	        	//check to see if we have audio OR an image
	        	//BUT only a local one
	        	String beginAudio = "";
	          	// A non-empty path is taken to be at least four characters long; a shorter one
	          	// throws, and the catch below turns that into a null result.
	          	if(!createdFeed.getAudio().equals(""))
	        		beginAudio = createdFeed.getAudio().substring(0, 4);
	          	
	          	String beginImage = "";
	          	if(!createdFeed.getImage().equals(""))
	          		beginImage = createdFeed.getImage().substring(0, 4);
	        	 
	          	//the header audio was removed from an existing feed
	        	if(createdFeed.isCreated() && createdFeed.getAudio().equals(""))
	        		deleteFeedHeader(createdFeed.getFeedId());
	        	
	        	String title = createdFeed.getTitle();
	        	StringBody feedTitle = new StringBody(title);
	        	entity.addPart("title", feedTitle);
	        	
	        	String desc = createdFeed.getDescription();
	        	StringBody feedDesc = new StringBody(desc);
	        	entity.addPart("description", feedDesc);
	        	
	        	String is_published = String.valueOf(createdFeed.isPublished());
	        	StringBody published = new StringBody(is_published);
	        	entity.addPart("is_published", published);
	        	
	        	String shortName = createdFeed.getShortName();
	        	if(!shortName.equals(""))
	        	{
	        		StringBody shortTitle = new StringBody(shortName);
	        		entity.addPart("short_title", shortTitle);
	        	}
	        
	        	// Paths starting with "http" are already on the server, so only a local file is
	        	// attached. The literal "null" string is skipped as well.
	        	if(!beginAudio.equals("http") && !beginAudio.equals("") && !beginAudio.equals("null"))
	        	{
			        // This attaches the file to the POST:
	        		File audio = new File(createdFeed.getAudio());
		        	FileBody feedAudio = new FileBody(audio);
			        entity.addPart("uploader", feedAudio);
	        	}        			
	            
	        	// The image gets the same local-only rule, "null" (no image) included.
	        	if(!createdFeed.getImage().equals("") && !beginImage.equals("http") && !beginImage.equals("null"))
	            {
	            	//only upload a local image, not a remote one
	            	File img = new File(createdFeed.getImage());
	            	
	            	FileBody image = new FileBody(img);
	            	entity.addPart("avatar_image", image);
	            }
	            
	            //depending on whether the feed is created or not, we POST or PUT
	            String requestMethod = "POST";
	            if(!createdFeed.isCreated())
	            {
	            	//set to POST
	            	requestMethod = "POST";
	            }
	            else
	            {
	            	//set to PUT
	            	requestMethod = "PUT";
	            }
	            
	            response = PritenoUtilities.multiPartPost(postUrl, entity, requestMethod);
		        
	        }
             
        	catch(Exception e)
	        {
	        	// Any failure while building or sending the request ends up here. The null result
	        	// is reported in onPostExecute as having no connection.
	        	return null;
	        }
        	return response;
        }
        @Override
        protected void onPostExecute(YsHttpConnectionResponse result){
            super.onPostExecute(result);
            
            if(result != null){
            	Log.i("RESULT FROM CREATE FEED", String.valueOf(result.getHttpResponseCode()));
	            final int responseCode = result.getHttpResponseCode();
	            
				//anything below 300 is a success
				if (responseCode < 300)
				{
					try{
						JSONObject jsonRes = new JSONObject(result.getServerResponse());
					
						//check to see if it was a failure based on json
						Boolean isNew = false;
						Boolean successful = true;
						successful = jsonRes.getBoolean("success");
						
						if(successful)
						{
							// Only a newly created feed gets its short_url stored and its created
							// flag set; an update leaves both unchanged.
							if(!createdFeed.isCreated() || !successful)
							{
								isNew = true;
								createdFeed.setShortUrl(jsonRes.getJSONObject("data").getJSONObject("feed").getString("short_url"));
								createdFeed.isCreated(true);
							}	
							
							successfulCreationDialog(isNew, buildSuccessMsg(isNew));
						
						}
						else {
							String msg = jsonRes.getString("info");
							errorCreationDialog(msg);
						}
					} catch (Exception e)
					{
						// A body that is not JSON, or that lacks "success", gets the generic error.
						e.printStackTrace();
						errorCreationDialog(getResources().getString(R.string.generic_error));
					}
					
					
				}
				else
				{
					//show a generic error with the response code
					
					//sometimes there isn't a message about the error
					if (result.getServerResponse() != null)
					{
						// The message shows the HTTP code followed by the raw server body.
						errorCreationDialog(responseCode + "\n" + result.getServerResponse());
					}
					else //ugly default generic message
						errorCreationDialog(getResources().getString(R.string.generic_error));
				}
            }
            else {
            	//we have no connection
            	errorCreationDialog(getResources().getString(R.string.no_internet));
            }
        }
    }
	
	/**
	 * Runs on the UI thread through the Handler, so it can start the follow-up requests and
	 * dialogs directly.
	 */
	private class TaskCanceler implements Runnable
	{
	  private AsyncTask task;

	  public TaskCanceler(AsyncTask task) 
	  {
	    this.task = task;
	  }

	  @Override
	  public void run() 
	  {
	    // Acts only on a task still in RUNNING; if it has already finished, onPostExecute has
	    // reported the result and this does nothing.
	    if (task.getStatus() == AsyncTask.Status.RUNNING)
	    {
	        // After cancel, AsyncTask does not call onPostExecute, so the check below is the only
	        // result the user will see for this upload.
	        task.cancel(true);
	        // A feed with a known id is judged by its updated_at time; otherwise the feed list is
	        // searched for the title.
	        if(createdFeed.isCreated() && !createdFeed.getFeedId().equals(""))
	        {
	        	checkForUpdates(createdFeed.getFeedId());
	        }
	        else
	        {
	        	checkForCreation();
	        }
	        
	    }
	  }
	}

	@Override
	public void onCreateFeedCancel() {
		
		showHubCancelDialog();
	}
}
