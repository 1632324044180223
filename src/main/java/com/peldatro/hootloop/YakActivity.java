/*
 * Drives the creation and editing of one yak: a package tied to a feed that can hold a subject,
 * text, audio and a delivery time. The fragments shown in one container report the user's actions
 * back through the listener callbacks, and each callback changes createdYak, the one YakItem they
 * all share. Text, subject and audio removal go to the server as Volley JSON requests: a POST when
 * there is no package yet and a PUT when there is. New audio is sent by a background multipart
 * upload instead. Create requests, update requests and the upload all end by redrawing the hub
 * with the current yak. createdYak and currentState are saved in the instance state, so a
 * recreated activity returns to the same screen.
 */
package com.peldatro.hootloop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.parse.ParseAnalytics;
import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.RecordFragment;
import com.priteno.YsHttpConnectionResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YakActivity extends FragmentActivity implements YakFeedSelectFragment.listFragItemClickListener, 
																YakSubjectDialogFragment.SubjectDialogListener, YakTextFragment.OnTextAddedListener,
																RecordFragment.OnAudioAddedListener, YakHubFragment.OnYakHubListener {

	/**
	 * Screen codes kept in currentState and saved across recreation; returnToState maps them back
	 * to a fragment, and any unknown value falls back to the hub.
	 */
	final static private int STATE_TEXT = 0;
	final static private int STATE_RCRD = 1;
	final static private int STATE_HUB = 2;

    /**
     * Field names sent to the packages endpoint. AUDIO_FIELD names the file part in an upload and
     * carries an empty string when audio is cleared.
     */
    static private final String FEEDID_FIELD = "content_feed_id";
    static private final String TEXT_FIELD = "message";
    static private final String AUDIO_FIELD = "uploader";
    static private final String SUBJECT_FIELD = "subject";

	/**
	 * Computed once when the class loads, from whatever server URL PritenoApplication returns at
	 * that moment.
	 */
	static private final String FEEDS_URL = 
		PritenoApplication.getServerUrl() + "/api/v1/myfeeds.json";

	private ListView feedSelectView;
	/**
	 * Starts at the hub. Each show method sets it before committing, so onSaveInstanceState
	 * records the screen shown last.
	 */
	private int currentState = STATE_HUB;
	
	/**
	 * The one in-memory yak that every callback changes. It is also serialized into the state
	 * bundle and into each fragment's arguments.
	 */
	private YakItem createdYak = new YakItem();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yak_container);
		// On restore the yak is read before the state, because returnToState builds its fragment
		// from createdYak.
		if(savedInstanceState != null) {
			if (savedInstanceState.containsKey("yak")) {
				createdYak = (YakItem)savedInstanceState.getSerializable("yak");
		    }			
			if (savedInstanceState.containsKey("state")) {
				currentState = savedInstanceState.getInt("state");
				returnToState(currentState);
		    }			
		}
	    else {
	    	Bundle extras = getIntent().getExtras();
	    	if(extras != null && extras.containsKey("yak")) {
	    		createdYak = (YakItem)extras.getSerializable("yak");
	    		// An existing yak that is scheduled and not suspended is first unscheduled on the
	    		// server. The hub appears at once without waiting for the reply. A failed
	    		// unschedule finishes the activity from unscheduleYak's listeners.
	    		if(createdYak.hasStartAt() && !createdYak.isSuspended()) {
	    			this.unscheduleYak(createdYak.getPackageId());
	    		}
	    		showCreateYakHub(false);
	    	} else if (extras != null && extras.containsKey("feedId")) {
	    		createdYak.setFeedId(extras.getString("feedId"));
	    		createdYak.setFeedTitle(extras.getString("feedTitle"));
	    		createdYak.setFeedAvatar(extras.getString("feedImg"));
	    		showCreateYakHub(false);
	    	} else {	    		
	    		feedSelectView = (ListView) findViewById(android.R.id.list);
		
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	    		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
	    		YakFeedSelectFragment feedFrag = new YakFeedSelectFragment();
	    		fragmentTransaction.replace(R.id.frag_left, feedFrag);
		
	    		fragmentTransaction.commit();
	    	}
		}
		// Track the app open in Parse analytics
        ParseAnalytics.trackAppOpened(getIntent());		
	}	
	
	@Override
	public void onListFragItemClick(int position) {
		// Reads the tapped row from the feed-select fragment's list by position. The adapter's
		// items must be FeedItem objects, or the cast fails.
		feedSelectView = (ListView) findViewById(R.id.listV_myfeeds);

		FeedItem fi = (FeedItem) feedSelectView.getItemAtPosition(position);	
		String id = fi.getId();
		
		createdYak.setFeedId(id);
		createdYak.setFeedTitle(fi.getTitle());
		createdYak.setFeedAvatar(fi.getImg());
				
		showCreateYakHub(false);	
	}
		
	@Override
	public void onBackPressed()
	{
		// Three exits. With no package on the server, the user confirms the discard and pending
		// YAK requests are cancelled. With a delivery time set, the user confirms leaving without
		// saving it. Otherwise the package already exists, so the activity leaves with a saved
		// toast.
		if (!createdYak.isCreated()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.discard_yak))
			       .setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PritenoApplication.getInstance().getRequestQueue().cancelAll("YAK");
							// YakActivity.super skips this override, so confirming does not open
							// the dialog again.
							YakActivity.super.onBackPressed();	
						}
					})
					.setNegativeButton(getString(R.string.no), null).show();
		}
		else if (createdYak.hasStartAt()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.delivery_set_not_saved))
			       .setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Toast.makeText(YakActivity.this, getString(R.string.yak_saved), Toast.LENGTH_LONG).show();
							YakActivity.super.onBackPressed();	
						}
					})
					.setNegativeButton(getString(R.string.no), null).show();
		}
		else {
			Toast.makeText(this, getString(R.string.yak_saved), Toast.LENGTH_LONG).show();
			super.onBackPressed();			
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Paired with the reads in onCreate; both keys must match those names.
		savedInstanceState.putSerializable("yak", createdYak);
		savedInstanceState.putInt("state", currentState);
	}
	
	/**
	 * Sends one changed field, with the feed id, as a PUT to the existing package, and falls back
	 * to a create request when no package exists yet. Every outcome redraws the hub: success, a
	 * server-reported failure, a parse error or a network error.
	 */
	private void updatePackage(final String field, String updatedData) {
		
		// If Package does not exist we create it
		if(!createdYak.isCreated()) {
			createPackageWithStrings(field,updatedData);
			return;
		}
		
		String updateUrl = PritenoApplication.getServerUrl() + "/api/v1/packages/" + createdYak.getPackageId()
         		+  ApiCipher.buildEncryptedAndEncodedQueryString();
						
		JSONObject data = new JSONObject();
		try {
			data.put(FEEDID_FIELD,createdYak.getFeedId());
			// Example: clearing text sends {"content_feed_id": <feed>, "message": ""}, so removal
			// is an update with an empty value, not a delete.
			data.put(field, updatedData);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
									
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT,
                updateUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) { 										    	
            		    try {
							Boolean success = response.getBoolean("success");               		        
							if (success) {
								showCreateYakHub(false);
						    } else {
						    	// Shows the server's own "info" text, then returns to the hub like
						    	// the success branch.
						    	Toast.makeText(getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
								showCreateYakHub(false);
						    }
						} catch(Exception x) {
							x.printStackTrace();
							showCreateYakHub(false);
						}
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {	
                       	Toast.makeText(YakActivity.this, VolleyErrorHelper.getMessage(error, YakActivity.this), Toast.LENGTH_LONG).show();                   
                    	showCreateYakHub(false);        	
                   }
                }) {
                 /**
                  * Passing some request headers
                  */
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                HashMap<String, String> headers = new HashMap<String, String>();
	                headers.put("Accept", "application/json");
	                headers.put("Content-Type", "application/json");
	                return headers;
	            }				
				};
			// Tagged "YAK", so the discard paths can drop it with cancelAll("YAK").
			PritenoApplication.getInstance().addToRequestQueue(req, "YAK");		
	}
		
	/**
	 * POSTs a new package holding the given field and, if set, the subject. On success it stores
	 * the returned data.package.id on createdYak; any failure only shows a message and the hub.
	 */
	private void createPackageWithStrings(final String field, final String newData) {
		
		
		String createUrl = PritenoApplication.getServerUrl() + "/api/v1/packages" + ApiCipher.buildEncryptedAndEncodedQueryString();
						
		JSONObject data = new JSONObject();
		try {
			data.put(FEEDID_FIELD,createdYak.getFeedId());
			data.put(field, newData);
			// A subject entered before any content is kept only on createdYak by onSubjectSubmit,
			// so this is where it first reaches the server.
			if(!createdYak.getSubject().equals("")) {
				data.put(SUBJECT_FIELD, createdYak.getSubject());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
									
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                createUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) { 										    	
            		    try {
							Boolean success = response.getBoolean("success");               		        
							if (success) {
								JSONObject j = response.getJSONObject("data").getJSONObject("package");
								// The package id is read from the nested data.package object; a
								// missing key throws and is handled by the catch below.
								createdYak.setPackageId(j.getString("id"));
								showCreateYakHub(false);
						    } else {
						    	Toast.makeText(getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
								showCreateYakHub(false);
						    }
						} catch(Exception x) {
							x.printStackTrace();
							showCreateYakHub(false);
						}
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {		        	
                    	Toast.makeText(YakActivity.this, VolleyErrorHelper.getMessage(error, YakActivity.this), Toast.LENGTH_LONG).show();		        	
                    	showCreateYakHub(false);        	
                   }
                }) {
                 /**
                  * Passing some request headers
                  */
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                HashMap<String, String> headers = new HashMap<String, String>();
	                headers.put("Accept", "application/json");
	                headers.put("Content-Type", "application/json");
	                return headers;
	            }				
				};
			PritenoApplication.getInstance().addToRequestQueue(req, "YAK");		
	}
	
	/**
	 * Used only on restore. It rebuilds the saved screen from createdYak; any other value shows
	 * the hub.
	 */
	private void returnToState(int stateId) {
		switch(stateId) {
			case STATE_TEXT:
				showYakText();
				break;
			case STATE_RCRD:
				showYakRecord();
				break;
			case STATE_HUB:
				showCreateYakHub(false);
				break;
			default:
				showCreateYakHub(false);
		}
	}

	@Override
	public void onTextAdded(String txt) {
		// We have a package created already, lets update it with the new text
		// else createPackageWithStrings
		createdYak.setText(txt);
		// createdYak is updated first, so the hub drawn after the response shows the new text even
		// if the request fails.
		updatePackage(TEXT_FIELD, txt);
	}

	@Override
	public void onTextCancelClick() {
		showCreateYakHub(false);
	}

	@Override
	public void onTextRemoved() {
		String alert = getString(R.string.delete_text_consent);
			
		new AlertDialog.Builder(this)
		.setMessage(alert)
	       .setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					createdYak.setText("");
					// Clears the text locally, then sends an empty message field through the same
					// update path.
					updatePackage(TEXT_FIELD,"");	
				}
			})
			.setNegativeButton(getString(R.string.no), null).show();
	}

	
	@Override
	public void onAudioClick() {
		showYakRecord();
	}

	@Override
	public void onTextClick() {
		showYakText();
	}

	@Override
	public void onSubjectSubmit(String subject) {
		
		// if yak not created save the changes and return to hub
		// otherwise, update the package and return to the hub
		createdYak.setSubject(subject);
		// A subject alone never creates a package; it stays local until text or audio creates one.
		if(createdYak.isCreated()) {
			updatePackage(SUBJECT_FIELD, subject);			
		} else {
			showCreateYakHub(false);
		}
	}
	
	private void showYakText() {
		YakTextFragment tFrag = new YakTextFragment();
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
			
		// The yak is passed in only when it has text, so a new editor gets no arguments.
		if(!createdYak.getText().equals("")) {
			Bundle b = new Bundle();
			b.putSerializable("yak", createdYak);
			tFrag.setArguments(b);
		}
		
		currentState = STATE_TEXT;
		fTrans.replace(R.id.frag_left, tFrag);
		fTrans.commit();
	}
	
	private void showYakRecord() {
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		YakRecordFragment rFrag = new YakRecordFragment();
		// Same rule as for text: the record fragment receives the yak only when an audio path is
		// set.
		if(!createdYak.getAudio().equals("")) {
			Bundle b = new Bundle();
			b.putSerializable("yak", createdYak);
			rFrag.setArguments(b);
		}
		
		currentState = STATE_RCRD;
		fTrans.replace(R.id.frag_left, rFrag);	
		fTrans.commit();
	}

	@Override
	public void onSubjectRemoved() {
		String alert = getString(R.string.delete_subject_consent);
		
		new AlertDialog.Builder(this)
		.setMessage(alert)
	       .setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					createdYak.setSubject("");
					// Same rule as onSubjectSubmit: the server is called only for an existing
					// package.
					if(createdYak.isCreated()) {
						updatePackage(SUBJECT_FIELD, "");
					} else {
						showCreateYakHub(false);
					}
				}
			})
			.setNegativeButton(getString(R.string.no), null).show();
	}

	/**
	 * The hub is shown with its overlay before the upload starts. createdYak holds the local file
	 * path that createPackageTask reads on its background thread, and the duration is reset to
	 * empty.
	 */
	@Override
	public void onAudioAdded(String audioPath) {
		
		// Show the hub with the upload overlay while the audio uploads
		showCreateYakHub(true);
		
		createdYak.setAudio(audioPath);
		createdYak.setAudioDuration("");
		// This will execute on async thread and call showCreateYakHub when complete
		new createPackageTask().execute(audioPath);			
	}

	@Override
	public void onAudioCancel() {
		showCreateYakHub(false);
	}

	@Override
	public void onAudioRemoved(boolean userConfirm) {
		// With userConfirm false, the audio is cleared without asking.
		if(userConfirm) {
			String alert = getString(R.string.delete_audio_consent);
			
			new AlertDialog.Builder(this)
			.setMessage(alert)
		       .setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearAudio();	
					}
				})
				.setNegativeButton(getString(R.string.no), null).show();
		} else {
			clearAudio();
		}
	}
	
	/**
	 * Removal uses the JSON update path with an empty uploader value, not the multipart upload.
	 * With no package yet, updatePackage sends a create request carrying that empty value.
	 */
	private void clearAudio () 
	{
		createdYak.setAudio("");
		createdYak.setAudioDuration("");
		updatePackage(AUDIO_FIELD, ""); 
	}
	
	@Override
	public void onYakSchedule(int year, int month, int day, int hour, int minute) {	
		// Stores the UTC timestamp that is sent to the server and a display form that is used in
		// the success toast.
		createdYak.setStartAt(PritenoUtilities.getUTCTimestamp(this, year, month, day, hour, minute));
		createdYak.setStartAtForUI(PritenoUtilities.getAbosoluteTimestamp(this, createdYak.getStartAt()));
		// Scheduling needs a package id. Without one only a toast appears, and the chosen times
		// stay on createdYak.
		if(!createdYak.getPackageId().equals("")) {
			//Check to make sure time is not in past
			try {
				// The margin is 1000 * 60 * 3 = 180000 ms, three minutes. A time judged past
				// returns to the hub without a request; exceptions are only printed and leave the
				// screen as it is.
				if(!PritenoUtilities.isTimeInPast(this, createdYak.getStartAt(), 1000 * 60 * 3)) {
					scheduleYak(createdYak);
				} else {
					showCreateYakHub(false);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, getString(R.string.no_yak_to_sched), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onYakScheduleCanceled() {
		// Clears the time only on the device; no request is sent.
		createdYak.setStartAt("");
		createdYak.setStartAtForUI("");
		showCreateYakHub(false);
	}
	
	/**
	 * POSTs {"start_at": <timestamp>} to the package's schedule endpoint. On success it shows the
	 * display time and leaves; on failure it stays on the current screen with a toast.
	 */
	private void scheduleYak(final YakItem yak) {
		String deliveryUrl = PritenoApplication.getServerUrl() + "/api/v1/packages/" + yak.getPackageId()
				+ "/schedule" + ApiCipher.buildEncryptedAndEncodedQueryString();

		JSONObject packagePost = new JSONObject();
		try {
			packagePost.put("start_at", yak.getStartAt());
		} catch (JSONException e) {
		}
		
		JsonObjectRequest delRequest = new JsonObjectRequest(
				Request.Method.POST,
				deliveryUrl,
				packagePost,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {

							Boolean success = response.getBoolean("success");
							if (success) {
								Toast.makeText(
										YakActivity.this,
										getString(R.string.yak_scheduled) + " " + createdYak.getStartAtForUI(),
										Toast.LENGTH_LONG).show();
								// Calling super skips this class's back-press dialogs; finish then
								// closes the activity.
								YakActivity.super.onBackPressed();
								YakActivity.this.finish();
							} else {
								Toast.makeText(
										YakActivity.this,
										getString(R.string.yak_sched_error) + " "
												+ response.getString("info"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {										
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(YakActivity.this, VolleyErrorHelper.getMessage(error, YakActivity.this), Toast.LENGTH_LONG).show();
					}
				});

		PritenoApplication.getInstance().addToRequestQueue(delRequest, "YAK");
	}
	
	/**
	 * DELETE with no body. If the server reports failure or cannot be reached the activity closes,
	 * so editing never continues on a yak that may still be scheduled.
	 */
	private void unscheduleYak(String packageId) {		
		// The package id is placed in the path; the request has a null body.
		String destUrl = PritenoApplication.getServerUrl() + "/api/v1/packages/"
				+ packageId + "/unschedule"
				+ ApiCipher.buildEncryptedAndEncodedQueryString();

		JsonObjectRequest destroyReq = new JsonObjectRequest(
				Request.Method.DELETE,
				destUrl,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {											
						try {
							// A successful reply leaves the activity open; a reply without a
							// success flag throws and is ignored.
							Boolean success = response.getBoolean("success");
							if (!success) {
								Toast.makeText(
										YakActivity.this,
										getString(R.string.yak_unsched_error) + " " + response.getString("info"),
										Toast.LENGTH_LONG).show();
								finish();
							} 
						} catch (JSONException e) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {	
						Toast.makeText(YakActivity.this, getString(R.string.yak_unsched_error) + " "
								+ VolleyErrorHelper.getMessage(error, YakActivity.this), Toast.LENGTH_LONG).show();
						finish();
					}
				});

		// Queued without the "YAK" tag, so cancelAll("YAK") does not include it.
		PritenoApplication.getInstance().addToRequestQueue(destroyReq);
	}

	/**
	 * Uploads the recorded audio off the main thread. It PUTs to the existing package or POSTs a
	 * new one, and onPostExecute handles the reply on the UI thread.
	 */
	private class createPackageTask extends AsyncTask<String, String, YsHttpConnectionResponse> {

		@Override
		protected YsHttpConnectionResponse doInBackground(String... audioPaths) {
			YsHttpConnectionResponse response = null;
			
			try {
				String postUrl = PritenoApplication.getServerUrl() + "/api/v1/packages";
				String requestMethod = "";
				
				// Picks the URL and method from whether the package exists; the cipher query
				// string goes after the id.
				if(createdYak.isCreated()) {
					postUrl += "/" + createdYak.getPackageId() + ApiCipher.buildEncryptedAndEncodedQueryString();
					requestMethod = "PUT";					
				} else {
					postUrl += ApiCipher.buildEncryptedAndEncodedQueryString();
					requestMethod = "POST";
				}
				
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				
				// The feed id and the subject go only with a new package; an update sends the file
				// part alone.
				if (!createdYak.isCreated()) {
					String feedId = createdYak.getFeedId();
					StringBody fid = new StringBody(feedId);
					entity.addPart(FEEDID_FIELD, fid);
				
					if(createdYak.hasSubject()) {
						String subject = createdYak.getSubject();
						StringBody subjectToPost = new StringBody(subject);
						entity.addPart(SUBJECT_FIELD, subjectToPost);
					}
				} 	
				String audio = createdYak.getAudio();								
				File file = new File(audio);
				FileBody bin = new FileBody(file);
				entity.addPart(AUDIO_FIELD, bin);
				
				response = PritenoUtilities.multiPartPost(postUrl, entity, requestMethod);	
			} catch ( Exception e ) {}
			return response;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(YsHttpConnectionResponse result) {
			if (result!= null) {
				int responseCode = result.getHttpResponseCode();
				// 2xx: Success status codes
				if(responseCode < 300) {
					try {						
						JSONObject json = new JSONObject(result.getServerResponse());
						
						if(json.getBoolean("success")) {
							JSONObject j = json.getJSONObject("data").getJSONObject("package");
							// Stores the new or same package id, so scheduling and later edits can
							// use it.
							createdYak.setPackageId(j.getString("id"));
						} else {
							// Each failure branch clears the audio path on createdYak, so the hub
							// drawn next shows no audio.
							createdYak.setAudio("");
							Toast.makeText(YakActivity.this, json.getString("info"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						createdYak.setAudio("");
						Toast.makeText(YakActivity.this, getString(R.string.add_audio_error), Toast.LENGTH_LONG).show();					
					}
				}
				else {				
					createdYak.setAudio("");
					// A non-2xx reply shows its status code and raw body in a dialog.
					errorDialog(responseCode + "\n" + result.getServerResponse());
				}
			} else {
				createdYak.setAudio("");
				errorDialog(getString(R.string.generic_error) + "\n" + getString(R.string.add_audio_error));			
			}
			// Runs for every outcome and redraws the hub without the overlay.
			showCreateYakHub(false);
		}
		
	}
	 
	/**
	 * Shows a title-less dialog that can't be dismissed by back. Its OK button also hides the
	 * upload overlay, and the NullPointerException is caught when that view isn't in the current
	 * layout.
	 */
	private void errorDialog(String message) {		
		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setCancelable(false);
		diagBuilder.setMessage(message);
		diagBuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {				
						try {
							findViewById(R.id.yak_uploading_overlay).setVisibility(View.GONE);
						}
						catch (NullPointerException e) {}
						dialog.dismiss();
					}
				});
		AlertDialog noJoyAlert = diagBuilder.create();
		noJoyAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noJoyAlert.show();			
	}
	
	/**
	 * Builds a new hub fragment on each call, with createdYak and the overlay flag as arguments.
	 * If a fragment tagged "Hub" exists, it is replaced in that fragment's container; otherwise
	 * the new one goes into frag_left.
	 */
	private void showCreateYakHub(boolean showUploadOverlay) {
		FragmentTransaction fTran = getSupportFragmentManager().beginTransaction();
		YakHubFragment subFrag =
		    new YakHubFragment();
				
		Bundle b = new Bundle();
		b.putSerializable("yak", createdYak);
		
		b.putBoolean("showOverlay", showUploadOverlay);
		subFrag.setArguments(b);
		
		if(getSupportFragmentManager().findFragmentByTag("Hub") != null) {
			fTran.replace(getSupportFragmentManager().findFragmentByTag("Hub").getId(), subFrag, "Hub");
		} else {
			fTran.replace(R.id.frag_left, subFrag, "Hub");
		}
		currentState = STATE_HUB;
		fTran.commit();		
	}

	@Override
	public void onYakHubFinish() {
		String toastText = "Unexpected State";
		// Finishing needs a package with audio or text; a subject alone is not enough.
		Boolean hasContent = (createdYak.hasAudio() || createdYak.hasText());
		if(createdYak.isCreated() && hasContent) {
			toastText = getString(R.string.yak_saved);
			super.onBackPressed();
		} else {
			toastText = getString(R.string.no_txt_or_audio);
		}
		Toast.makeText(YakActivity.this, toastText, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onYakHubDiscard(YakItem yak) {
		final YakItem yakToDelete = yak;
		// An existing package is deleted on the server after confirmation, and pending YAK
		// requests are dropped. An unsaved yak returns to MainActivity with CLEAR_TOP, which
		// clears activities above an existing MainActivity in the task.
		if(yakToDelete.isCreated()) {
			String alert = getString(R.string.delete_yak_consent);
			
			new AlertDialog.Builder(this)
			.setMessage(alert)
		       .setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PritenoUtilities.deletePackage(YakActivity.this, yakToDelete.getPackageId());						
						PritenoApplication.getInstance().getRequestQueue().cancelAll("YAK");
						YakActivity.super.onBackPressed();		
					}
				})
				.setNegativeButton(getString(R.string.no), null).show();
		} else {
			Intent nTent = new Intent(this, MainActivity.class);
			nTent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nTent);
		}
	}
	
	/**
	 * Starts CreateFeedActivity for a result with request code 0.
	 */
	public void createFeedClick(View v) {
		Intent i = new Intent(this, CreateFeedActivity.class);
		startActivityForResult(i, 0);
	}
}
