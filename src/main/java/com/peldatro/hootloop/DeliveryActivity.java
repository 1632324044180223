/*
 * Shows one delivered package. On each resume, if an auth token is stored, it fetches the package
 * JSON, fills the views with feed title, subject, date, avatar, blurred background and text, and
 * prepares a MediaPlayer when an audio URL is present. Intent extras decide whether sender stats
 * are fetched and where back navigation leads. The player field is shared by the controls, the
 * listeners and a polling thread: onPause releases it and nulls it, which ends the polling loop,
 * and the next resume builds a new one. Every request carries the "DELIVERY" tag so onBackPressed
 * can cancel them together.
 */
package com.peldatro.hootloop;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.parse.ParseAnalytics;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.base.YsActionBarActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends YsActionBarActivity implements View.OnClickListener {

	/**
	 * Base packages URL, built once per instance; each request appends the package id, a path
	 * suffix and the query string from ApiCipher.
	 */
	private final String DEL_URL = PritenoApplication.getServerUrl() + "/api/v1/packages/";
	private ImageView pButton;
	private TextView audioMax;
	private SeekBar seekBar;
	/**
	 * Raw JSON strings from the package; the literal text "null" marks a missing value, which
	 * checkForAudio tests for.
	 */
	String audioURL = "null", audioDuration = "null";
	private MediaPlayer mPlayer;
	private Thread playThread;
	/**
	 * isPlayedOnce limits the listen report to one per activity instance; the other flags come
	 * from intent extras in checkForExtraView.
	 */
	private boolean isSent = false, isDrillDownView = false, fromSched, isPlayedOnce = false;
	/**
	 * Package id from the "delId" extra, used in the load and stats URLs.
	 */
	private String id;
	/**
	 * Rebuilt from scratch on each successful load.
	 */
	private InboxItem yakIn;
	private TextView audioLoading;
	
	@Override
	public void onClick(View v) {	
		// Only the play/pause button is handled; getPlayer registers this activity as its click
		// listener.
		switch (v.getId()) {
		case R.id.playPauseBtn:
			playPause();
			break;
		}		
	}
	
	@Override
	protected void onCreate(Bundle bs) {
		super.onCreate(bs);
		setContentView(R.layout.activity_delivery);
		ParseAnalytics.trackAppOpened(getIntent());
		
		// The launching intent must carry a "delId" extra; the fetch itself waits for onResume.
		id = getIntent().getExtras().getString("delId");
		
		final ActionBar actionBar = getSupportActionBar();
		setTitle(getResources().getString(R.string.delivery_activity_title));
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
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
	protected void onResume() {
		super.onResume();
		//if the user is logged in, load the delivery
		if(!PritenoApplication.getInstance().getAuthToken().equals("")) {
			// Runs on every resume, so coming back to the screen refetches the package and
			// rebuilds the player that onPause released.
			loadDelivery(DEL_URL);
		}
		//otherwise go to the loginactivity
		else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mPlayer != null) {
			// Pairs with the new MediaPlayer that getPlayer creates after each resume load; until
			// then its controls are hidden, as checkForAudio and getPlayer show them again.
			mPlayer.release();
			mPlayer = null;
			pButton.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);
		}
	}

	/**
	 * On a "success": true reply the JSON goes to onPackageSuccess. On a false reply the server's
	 * "info" is shown and the user is sent to MainActivity. On a network error the error text is
	 * shown, and on an auth failure the stored user is cleared and login opens.
	 */
	private void loadDelivery(String url) {
		JsonObjectRequest req = new JsonObjectRequest(url + id + ApiCipher.buildEncryptedAndEncodedQueryString(), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// set loading message to disappear
							PritenoUtilities.dismissErrorText(DeliveryActivity.this);
							findViewById(R.id.progressBar1).setVisibility(View.GONE);
                            if (response.getBoolean("success")) {
								onPackageSuccess(response);
							}
							else {
								Toast.makeText(getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
								//if fail, redirects to main activity
								Intent i = new Intent(DeliveryActivity.this, MainActivity.class);
								startActivity(i);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							// set loading message to disappear
							findViewById(R.id.progressBar1).setVisibility(View.GONE);
						} catch (final NullPointerException nPE) {
                            nPE.printStackTrace();
						}
						PritenoUtilities.displayErrorText(DeliveryActivity.this, VolleyErrorHelper.getMessage(error, DeliveryActivity.this));
						if (VolleyErrorHelper.isAuthFailure(error)) {
							PritenoApplication.getInstance().clearUser();
							Intent intent = new Intent(DeliveryActivity.this, LoginActivity.class);
							startActivityForResult(intent, 0);
						}
					}
				});

		// Lets Volley answer a repeat request from its cache, as the server's cache headers allow.
		req.setShouldCache(true);

		// Adding request to request queue
		PritenoApplication.getInstance().addToRequestQueue(req, "DELIVERY");
	}

	/**
	 * Copies fields from data.feed, data.package and data.delivery into a new InboxItem, then
	 * fills the views. All reads share one try block, so a missing key stops the copying at that
	 * field and leaves the later fields unset.
	 */
	private void onPackageSuccess(JSONObject json) {
		yakIn = new InboxItem();

		try {
			yakIn.setTitle(json.getJSONObject("data").getJSONObject("feed").getString("title"));
			yakIn.setDelId(json.getJSONObject("data").getJSONObject("package").getString("id"));
			yakIn.setSubject(json.getJSONObject("data").getJSONObject("package").getString("subject"));
			yakIn.setTimestamp(json.getJSONObject("data").getJSONObject("package").getString("published_at"));
			yakIn.setImg(json.getJSONObject("data").getJSONObject("feed").getJSONObject("avatar_image").getString("mobile2x_url"));
			yakIn.setBlurBackground(json.getJSONObject("data").getJSONObject("feed").getJSONObject("avatar_image").getString("blur_bg_url"));
			yakIn.setText(json.getJSONObject("data").getJSONObject("package").getString("text"));
			audioURL = json.getJSONObject("data").getJSONObject("package").getString("mp3_url");
			audioDuration = json.getJSONObject("data").getJSONObject("package").getString("audio_duration");
			if (json.getJSONObject("data").getString("delivery") != "null") {
				yakIn.setDeliveryTime(json.getJSONObject("data").getJSONObject("delivery").getString("start_at"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// checkForAudio has to run before anything else touches pButton or seekBar, because it is
		// where those fields are first looked up.
		checkForAudio();
		checkForText();

		TextView subject = (TextView) findViewById(R.id.textViewSubject);

		// A subject that is the text "null" or empty hides its view rather than showing a blank
		// line.
		if (yakIn.getSubject().equals("null") || yakIn.getSubject().equals("")) {
			subject.setVisibility(View.GONE);
		} else {
			SpannableString styledSubject = new SpannableString(yakIn.getSubject());
			styledSubject.setSpan(new TypefaceSpan(this, "ProximaNova-Bold.otf"), 0, styledSubject.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			subject.setText(styledSubject);

		}

		TextView author = (TextView) findViewById(R.id.textViewTitle);
		SpannableString styledTitle = new SpannableString(yakIn.getTitle());
		styledTitle.setSpan(new TypefaceSpan(this, "ProximaNova-Regular.otf"), 0, styledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		author.setText(styledTitle);

		TextView timestamp = (TextView) findViewById(R.id.textViewDate);
		// The published time is preferred; the delivery start time is the fallback.
		SpannableString styledWhen;
		if (yakIn.getTimestamp() != "null") {
			styledWhen = new SpannableString(PritenoUtilities.getAbosoluteTimestamp(getBaseContext(), yakIn.getTimestamp()));
		} else {
			styledWhen = new SpannableString(PritenoUtilities.getAbosoluteTimestamp(getBaseContext(), yakIn.getDeliveryTime()));
		}
		styledWhen.setSpan(new TypefaceSpan(this, "ProximaNova-Regular.otf"), 0, styledWhen.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		timestamp.setText(styledWhen);
		
		ImageView img = (ImageView) findViewById(R.id.del_avatar);
		// A present avatar is loaded circle-cropped with a fade; otherwise the launcher icon
		// stands in.
		if (yakIn.getImg() != "null") {
			Glide.load(yakIn.getImg())
	        .circleCrop()
	        .animate(android.R.anim.fade_in)
	        .into(img);
		} else {
			img.setImageResource(R.drawable.ic_launcher);
		}
		
		ImageView background = (ImageView) findViewById(R.id.del_blur_bg);
		if (!yakIn.getBlurBackground().equals("null")) {
			Glide.load(yakIn.getBlurBackground())
	        .animate(android.R.anim.fade_in)
	        .into(background);
		}

		// Runs last because the stats reply writes into the yakIn built above.
		checkForExtraView();
	}

	/**
	 * isDrillDownView and isSent are set by the mere presence of their keys, whatever the value;
	 * fromSched reads the stored boolean. Since this runs after every successful load, a sent
	 * package's stats are requested again on each resume.
	 */
	private void checkForExtraView() {
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("isDrillDownView")) {
			isDrillDownView = true;
		}
		if (extras.containsKey("fromSched")) {
			fromSched = extras.getBoolean("fromSched");
		}
		if (extras.containsKey("isSent")) {
			isSent = true;

			String sentUrl = DEL_URL + id + "/stats" + ApiCipher.buildEncryptedAndEncodedQueryString();
			JsonObjectRequest req = new JsonObjectRequest(sentUrl, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								VolleyLog.v("Response:%n %s", response.toString(4));
								if (response.getBoolean("success")) {
									// The progress bar is hidden only on a successful stats reply.
									findViewById(R.id.progressBar1).setVisibility(View.GONE);
									getYakStats(response);
								}
								else {
									Toast.makeText(getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							PritenoUtilities.displayErrorText(DeliveryActivity.this, VolleyErrorHelper.getMessage(error, DeliveryActivity.this));
							if (VolleyErrorHelper.isAuthFailure(error)) {
								PritenoApplication.getInstance().clearUser();
								Intent intent = new Intent(DeliveryActivity.this, LoginActivity.class);
								startActivityForResult(intent, 0);
							}
						}
					});

			req.setShouldCache(true);

			// Adding request to request queue
			PritenoApplication.getInstance().addToRequestQueue(req, "DELIVERY");
		}
	}

	/**
	 * Text that is the literal "null" is hidden.
	 */
	private void checkForText() {
		TextView text = (TextView) findViewById(R.id.textViewText);
		if (!yakIn.getText().equals("null")) {
			text.setVisibility(View.VISIBLE);
			SpannableString styledNotes = new SpannableString(yakIn.getText());
			styledNotes.setSpan(new TypefaceSpan(this, "Rooney-Regular.otf"), 0, styledNotes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setText(styledNotes);
		} else {
			// INVISIBLE rather than GONE keeps the text's space in the layout.
			text.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Looks up the audio views on every load and builds a player only when a URL is present; with
	 * no audio the play button keeps its layout state.
	 */
	private void checkForAudio() {
		audioLoading = (TextView) findViewById(R.id.audioLoading);
		pButton = (ImageView) findViewById(R.id.playPauseBtn);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		audioMax = (TextView) findViewById(R.id.AudioMax);

		// if the yak has audio attached to it
		if (!audioURL.equals("null")) {
			
			yakIn.setAudio(audioURL);
			if (audioDuration.equals("null")) {
				// A "null" duration becomes 0; the seek bar then stays at its start and the label
				// reads "0s".
				yakIn.setAudioDuration(0);
			} else {
				yakIn.setAudioDuration(Integer.valueOf(audioDuration));
			}
			
			audioLoading.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.VISIBLE);
			audioMax.setVisibility(View.VISIBLE);
			
			// The duration is passed on as the seek bar's maximum and the source of the seconds
			// label.
			getPlayer(yakIn.getAudio(),yakIn.getAudioDuration());

		}
		
	}

	/**
	 * Any missing key throws to the caller's catch, which only logs it. Because the stats wrapper
	 * is made visible last, a failed read leaves the stats hidden.
	 */
	private void getYakStats(JSONObject response) throws JSONException {
		JSONObject sentYak = response.getJSONObject("data").getJSONObject("package");

		yakIn.setFollowers(sentYak.getString("follower_count"));
		yakIn.setOpens(sentYak.getString("unique_opens"));

		TextView followers = (TextView) findViewById(R.id.sentFollowers); 
		SpannableString styledFollowers = new SpannableString(yakIn.getFollowers());
		styledFollowers.setSpan(new TypefaceSpan(this, "ProximaNova-Regular.otf"), 0, styledFollowers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		followers.setText(styledFollowers);

		TextView opens = (TextView) findViewById(R.id.sentOpens);
		SpannableString styledOpens = new SpannableString(yakIn.getOpens());
		styledOpens.setSpan(new TypefaceSpan(this, "ProximaNova-Regular.otf"), 0, styledOpens.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		opens.setText(styledOpens);

		// The listens row is removed when the package has no "unique_listens".
		if (sentYak.has("unique_listens")) {
			yakIn.setUniqueListens(sentYak.getString("unique_listens"));
			TextView listens = (TextView) findViewById(R.id.sentListens);
			SpannableString styledListens = new SpannableString(yakIn.getUniqueListens());
			styledListens.setSpan(new TypefaceSpan(this, "ProximaNova-Regular.otf"), 0, styledListens.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			listens.setText(styledListens);
		} else {
			TableRow listenStats = (TableRow) findViewById(R.id.sentListenStats);
			listenStats.setVisibility(View.GONE);
		}

		RelativeLayout stats = (RelativeLayout) findViewById(R.id.sentStatWrapper);
		stats.setVisibility(View.VISIBLE);

		ImageView shad = (ImageView) findViewById(R.id.shadowStats);
		shad.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows the loading label and hides the button, then builds a player and prepares it
	 * asynchronously. The controls become usable only in onPrepared.
	 */
	private void getPlayer(String audMess, int duration) {
		audioLoading.setVisibility(View.VISIBLE);
		pButton.setVisibility(View.GONE);
		Uri audURI = Uri.parse(audMess);

		mPlayer = new MediaPlayer();

		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer also call the completion listener, which puts
				// the play icon back.
				mp.reset();
				return false;
			}

		});

		// On any failure here the method returns with mPlayer set but unprepared, so the button
		// stays hidden; onPause still releases the player.
		try {
			mPlayer.setDataSource(this, audURI);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Integer division truncates the label: for example, 95000 shows "95s" and 1500
				// shows "1s".
				seekBar.setMax(duration);
				SpannableString styledMax = new SpannableString(String.valueOf(duration/1000) + "s");
				styledMax.setSpan(new TypefaceSpan(getBaseContext(), "ProximaNova-Regular.otf"), 0, styledMax.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				audioMax.setText(styledMax);
				// keeps the seek bar in step with playback
				playThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {

							// Polls every 100 ms, a replay after the end too, and ends once the
							// player field no longer holds this player.
							while (mPlayer == mp) {

								seekBar.setProgress(mPlayer.getCurrentPosition());

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

				playThread.start();
				audioLoading.setVisibility(View.GONE);
				pButton.setVisibility(View.VISIBLE);
				pButton.setClickable(true);
			}

		});

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds so the next tap on play starts from the beginning.
				mp.seekTo(0);
				seekBar.setProgress(0);
				pButton.setImageResource(R.drawable.play_blue);
			}

		});

		mPlayer.setLooping(false);

		// The lines below run before onPrepared, which is delivered later on this thread's looper.
		// The button therefore starts unclickable, and onPrepared enables it.
		mPlayer.prepareAsync();

		pButton.setOnClickListener(this);
		pButton.setClickable(false);
		pButton.setImageResource(R.drawable.play_blue);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags move the player. The polling thread's setProgress calls arrive with
				// fromUser false, so they don't feed back into seekTo.
				if (fromUser) {
					mPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});
	}

	/**
	 * The listen is reported only on the first play of a received package, never for one the user
	 * sent.
	 */
	private void playYak() {
		if(!isPlayedOnce && !isSent) {
			markListen();
			isPlayedOnce = true;
		}
		mPlayer.start();
		pButton.setImageResource(R.drawable.pause_blue);
	}

	private void markListen() {

		// GET to the package's /played path. Network errors are ignored, and a "success": false
		// reply only shows its "info".
		String playUrl = DEL_URL + yakIn.getDelId() + "/played" + ApiCipher.buildEncryptedAndEncodedQueryString();

		JsonObjectRequest playReq = new JsonObjectRequest(Request.Method.GET, playUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (!response.getBoolean("success")) {
								Toast.makeText(getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}

				});

		playReq.setShouldCache(true);

		// Adding request to request queue
		PritenoApplication.getInstance().addToRequestQueue(playReq, "DELIVERY");

	}

	private void pauseYak() {
		mPlayer.pause();
		pButton.setImageResource(R.drawable.play_blue);
	}

	/**
	 * Needs a live mPlayer. The button is enabled for clicks only after onPrepared, and onPause
	 * hides it when the player is released.
	 */
	private void playPause() {
		if (mPlayer.isPlaying()) {
			pauseYak();
		} else {
			playYak();
		}

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Context getActionBarThemedContextCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return getActionBar().getThemedContext();
		return this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_yak:
			Intent intent = new Intent(this, YakActivity.class);
			startActivity(intent);
			return true;
		// Up goes through onBackPressed, so both buttons follow the same routing.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels every "DELIVERY" request so no reply callback runs after leaving. The routing is
		// checked in order: drill-down uses the normal back, then scheduled, then sent go to
		// MainActivity with a flag, and anything else navigates up to the parent.
		PritenoApplication.getInstance().cancelPendingRequests("DELIVERY");

		if (isDrillDownView) {
			super.onBackPressed();
		}
		else if (fromSched) {
			Intent i = new Intent(DeliveryActivity.this, MainActivity.class);
			i.putExtra("fromSched", true);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else if (isSent) {
			Intent i = new Intent(DeliveryActivity.this, MainActivity.class);
			i.putExtra("fromSent", true);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent)
						.startActivities();
				finish();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				finish();
			}
		}
	}
}
