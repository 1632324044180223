/*
 * Shows one content feed and lets the user subscribe, unsubscribe, share it, delete a feed they
 * own, and edit the notification settings of their subscription. onCreate binds the views and the
 * spinner adapters, and onResume then checks for an auth token before requesting the SMS phones,
 * the voice phones and the feed detail through the application's Volley queue. The detail reply
 * chooses between the not-subscribed layout, which for an owner also fetches the owner's package
 * list, and the subscribed layout, which fetches the subscription settings. Those settings fill
 * the switches and spinners and then attach listeners, so each later change sends a PUT with the
 * full settings and redraws the controls from the reply. State is shared through the fItem,
 * subscriptionId and subcriptionItem fields and through the phone and package lists that the
 * adapters display in place.
 */
package com.priteno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.peldatro.hootloop.DeliveryActivity;
import com.peldatro.hootloop.FeedItem;
import com.peldatro.hootloop.LoginActivity;
import com.peldatro.hootloop.MainActivity;
import com.peldatro.hootloop.PackageItem;
import com.peldatro.hootloop.PhoneDetailItem;
import com.peldatro.hootloop.SubscriptionSettingsItem;
import com.peldatro.hootloop.VolleyErrorHelper;
import com.peldatro.hootloop.YakActivity;
import com.peldatro.hootloop.PritenoApplication;
import com.peldatro.hootloop.PritenoUtilities;
import com.peldatro.hootloop.adapters.FeedDetaiListAdapter;
import com.peldatro.hootloop.adapters.SpinnerPhoneListAdapter;
import com.priteno.base.YsActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the subscribe, subscribed, share and delete buttons, the
 * settings header and the three switches. It is also the item click listener for the package list,
 * which it registers once that list has items.
 */
public class FeedActivity
	extends YsActionBarActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Switches the header row to the not-subscribed state. It shows the subscribe button at the
	 * share button's height, puts share to its right and, for the owner, delete to its left, then
	 * hides the settings header and collapses the options. It is called from displayContent and
	 * after a successful unsubscribe.
	 */
	private void setNotSubscribedLayout()
	{
		// measure(0, 0) passes unspecified size specs, so the share button reports its natural
		// height even before the first layout pass. The subscribe button is then given that same
		// height so the row lines up.
		shareButton.measure(0, 0);
		int height = shareButton.getMeasuredHeight();

		subscribedView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams subscribeParams = (RelativeLayout.LayoutParams) subscribeView.getLayoutParams();
		subscribeParams.height = height;
		subscribeView.setLayoutParams(subscribeParams);
		subscribeView.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
		// addRule keeps one value per verb, so switching between the two layouts re-anchors the
		// share button to whichever subscribe view is showing.
		params.addRule(RelativeLayout.RIGHT_OF, subscribeView.getId());
		params.addRule(RelativeLayout.BELOW, descView.getId());
		shareButton.setLayoutParams(params);
		shareButton.setBackgroundResource(R.drawable.round_green_button);
		shareButton.setVisibility(View.VISIBLE);

		subOptsHeader.setVisibility(View.GONE);
		subOptsHeaderShadow.setVisibility(View.GONE);

		// Only the owner gets a delete button. It is anchored on the other side of the subscribe
		// button and routed to this activity's onClick.
		if (isOwner)
		{
			RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
			deleteParams.addRule(RelativeLayout.LEFT_OF, subscribeView.getId());
			deleteParams.addRule(RelativeLayout.BELOW, descView.getId());
			deleteButton.setLayoutParams(deleteParams);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(this);
		}
		else
		{
			deleteButton.setVisibility(View.GONE);
			// A non-owner who is not subscribed sees no packages. Clearing the backing list keeps
			// items from an earlier subscribed state out of the adapter.
			yaksList.clear();
			yakListView.setVisibility(View.GONE);
		}

		// In landscape the bottom panel is hidden here. For an owner, createOwnerList shows it
		// again once the owner's packages arrive and the list is not empty.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			LinearLayout bottom = (LinearLayout) findViewById(R.id.feedDetailBottom);
			bottom.setVisibility(View.GONE);
		}

		// The options panel always starts collapsed in this state, because the header that would
		// expand it is hidden.
		toggleSubOptions(false);

	}

	/**
	 * Mirror of setNotSubscribedLayout for a subscribed user, using the blue share background and
	 * showing the settings header. It ends by requesting the subscription settings, which reads
	 * subscriptionId, so callers must set that field first, as displayContent does.
	 */
	private void setSubscribedLayout()
	{
		shareButton.measure(0, 0);
		int height = shareButton.getMeasuredHeight();

		RelativeLayout.LayoutParams subscribedParams = (RelativeLayout.LayoutParams) subscribedView.getLayoutParams();
		subscribedParams.height = height;
		subscribedView.setLayoutParams(subscribedParams);

		subscribeView.setVisibility(View.GONE);
		subscribedView.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, subscribedView.getId());
		params.addRule(RelativeLayout.BELOW, descView.getId());
		shareButton.setBackgroundResource(R.drawable.round_blue_button);
		shareButton.setLayoutParams(params);
		shareButton.setVisibility(View.VISIBLE);

		// The settings header, and with it the way to expand the options, is visible only while
		// subscribed.
		subOptsHeader.setVisibility(View.VISIBLE);
		subOptsHeaderShadow.setVisibility(View.VISIBLE);

		if (isOwner)
		{
			RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
			deleteParams.addRule(RelativeLayout.LEFT_OF, subscribedView.getId());
			deleteParams.addRule(RelativeLayout.BELOW, descView.getId());
			deleteButton.setLayoutParams(deleteParams);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(this);
		}
		else
		{
			deleteButton.setVisibility(View.GONE);
		}

		// The settings reply goes through createSubscriptionItem, which fills the switches and
		// spinners and attaches their listeners.
		getSubscriptionSettings();
	}

	/**
	 * Runs each time the activity comes to the front, so the phones, the feed detail and the
	 * layout are reloaded after returning from login, a delivery or the compose screen. Without a
	 * token it opens login and sends no requests.
	 */
	@Override
	public void onResume()
	{
		token = PritenoApplication.getInstance().getAuthToken();

		// Treats a null or empty stored token as signed out.
		if ((token == null) || (token.equals("")) || (token.length() == 0))
		{
			Intent loginIntent = new Intent(this, LoginActivity.class);
			// Started for a result with request code 0. When login returns, this method runs again
			// and finds the new token.
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(loginIntent, 0);
		}
		else
		{
			// The three requests run independently on the queue. displaySettings positions the
			// phone spinners only against phones that are already loaded when the settings reply
			// arrives.
			getPhones(token, PHONE_TYPE_SMS);
			getPhones(token, PHONE_TYPE_VOICE);
			getContent(token);
		}

		super.onResume();
	}

	/**
	 * Reads the intent extras, picks the action bar title, inflates the layout, binds every view
	 * and builds the list and spinner adapters. Network loading starts in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String pageTitle = "";
		Bundle extras = getIntent().getExtras();

		// This id is used in the feed and owner URLs below.
		feedId = getIntent().getStringExtra("feedId");

		// The title depends only on whether the isOwner key is present, not on its value. An extra
		// isOwner=false still gives the my_feed_detail title. Without any extras both flags stay
		// false.
		if (extras != null)
		{
			if (extras.containsKey("isDrillDown"))
			{
				isDrillDown = extras.getBoolean("isDrillDown");
			}
			if (extras.containsKey("isOwner"))
			{
				isOwner = extras.getBoolean("isOwner");
				pageTitle = getString(R.string.my_feed_detail);
			}
			else
			{
				pageTitle = getString(R.string.title_activity_feed);
			}
		}
		else
		{
			pageTitle = getString(R.string.title_activity_feed);
		}

		setContentView(R.layout.activity_feed);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(pageTitle);

		titleView = (TextView) findViewById(R.id.feedDetailTitle);
		descView = (TextView) findViewById(R.id.feedDetailDesc);
		yakView = (TextView) findViewById(R.id.feedDetailYaks);
		subView = (TextView) findViewById(R.id.feedDetailSubs);
		blurView = (ImageView) findViewById(R.id.feedDetailBlur);
		avatarView = (ImageView) findViewById(R.id.feedDetailAvatar);
		yakListView = (ListView) findViewById(R.id.feedDetailYakList);
		subscribeView = (RelativeLayout) findViewById(R.id.feedDetailSubscribe);
		subscribedView = (RelativeLayout) findViewById(R.id.feedDetailSubscribed);
		subscribedView.setOnClickListener(this);
		subscribeView.setOnClickListener(this);
		deleteButton = (LinearLayout) findViewById(R.id.feedDetailDelete);
		shareButton = (LinearLayout) findViewById(R.id.feedDetailShare);
		shareButton.setOnClickListener(this);

		// The adapter wraps yaksList itself. Later code clears and refills that same list and then
		// calls notifyDataSetChanged, so the field must never be replaced with a new list.
		adapter = new FeedDetaiListAdapter(this, 0, yaksList);
		yakListView.setAdapter(adapter);

		updateOverlay = (RelativeLayout) findViewById(R.id.subSettingsOverlay);
		updateOverlayText = (TextView) findViewById(R.id.subSettingsOverlayText);

		subOptsHeader = (RelativeLayout) findViewById(R.id.subSettingsHeader);
		subOptions = (ScrollView) findViewById(R.id.subSettingsOptions);
		subOptsHeaderShadow = (ImageView) findViewById(R.id.subSettingsHeaderShadow);
		subOptsHeader.setOnClickListener(this);

		emailMeSwitch = (ImageView) findViewById(R.id.subSettingsEmailSwitch);
		emailMeSwitch.setOnClickListener(this);

		smsMeSwitch = (ImageView) findViewById(R.id.subSettingsTextSwitch);
		smsMeSwitch.setOnClickListener(this);
		smsSpinner = (Spinner) findViewById(R.id.subSettingsTextPhoneSpinner);

		voiceMeSwitch = (ImageView) findViewById(R.id.subSettingsCallSwitch);
		voiceMeSwitch.setOnClickListener(this);

		// The phone lists work the same way. The spinner adapters below hold these exact lists,
		// and getPhones refills them in place.
		smsPhones = new ArrayList<PhoneDetailItem>();
		voicePhones = new ArrayList<PhoneDetailItem>();

		voiceSpinner = (Spinner) findViewById(R.id.subSettingsCallPhoneSpinner);
		smsSpinner = (Spinner) findViewById(R.id.subSettingsTextPhoneSpinner);

		smsAdapter = new SpinnerPhoneListAdapter(this,
		                                         android.R.layout.simple_spinner_item, smsPhones);
		voiceAdapter = new SpinnerPhoneListAdapter(this,
		                                           android.R.layout.simple_spinner_item, voicePhones);

		smsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		smsSpinner.setAdapter(smsAdapter);
		voiceSpinner.setAdapter(voiceAdapter);

		startHourSpinner = (Spinner) findViewById(R.id.subSettingsStartHour);
		startMinuteSpinner = (Spinner) findViewById(R.id.subSettingsStartMinute);
		startMeridianSpinner = (Spinner) findViewById(R.id.subSettingsStartMeridian);

		// The start and end spinners share the time_hours, time_minutes and meridian arrays. The
		// position arithmetic in setCallWindowStartDisplay and setCallWindowEndDisplay, and the
		// text parsing in getSelectedStartTime and getSelectedEndTime, both depend on the order
		// and text of these arrays.
		ArrayAdapter<CharSequence> startHourAdapter = ArrayAdapter.createFromResource(this,
		                                                                              R.array.time_hours, android.R.layout.simple_spinner_item);
		startHourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startHourSpinner.setAdapter(startHourAdapter);

		ArrayAdapter<CharSequence> startMinuteAdapter = ArrayAdapter.createFromResource(this,
		                                                                                R.array.time_minutes, android.R.layout.simple_spinner_item);
		startMinuteAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startMinuteSpinner.setAdapter(startMinuteAdapter);

		ArrayAdapter<CharSequence> startMeridianAdapter = ArrayAdapter.createFromResource(this,
		                                                                                  R.array.meridian, android.R.layout.simple_spinner_item);
		startMeridianAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startMeridianSpinner.setAdapter(startMeridianAdapter);

		endHourSpinner = (Spinner) findViewById(R.id.subSettingsEndHour);

		ArrayAdapter<CharSequence> endHoursAdapter = ArrayAdapter.createFromResource(this,
		                                                                             R.array.time_hours, android.R.layout.simple_spinner_item);
		endHoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		endHourSpinner.setAdapter(endHoursAdapter);

		endMinuteSpinner = (Spinner) findViewById(R.id.subSettingsEndMinute);

		ArrayAdapter<CharSequence> endMinuteAdapter = ArrayAdapter.createFromResource(this,
		                                                                              R.array.time_minutes, android.R.layout.simple_spinner_item);
		endMinuteAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		endMinuteSpinner.setAdapter(endMinuteAdapter);

		endMeridianSpinner = (Spinner) findViewById(R.id.subSettingsEndMeridian);

		ArrayAdapter<CharSequence> endMeridianAdapter = ArrayAdapter.createFromResource(this,
		                                                                                R.array.meridian, android.R.layout.simple_spinner_item);
		endMeridianAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		endMeridianSpinner.setAdapter(endMeridianAdapter);
	}

	/**
	 * Phone type codes passed to getPhones. Any value other than PHONE_TYPE_SMS takes the voice
	 * branch there.
	 */
	private static final int PHONE_TYPE_SMS = 1;
	private static final int PHONE_TYPE_VOICE = 2;
	/**
	 * Compared against the trimmed text of the selected meridian item when a spinner choice is
	 * converted to 24-hour time.
	 */
	private static final String AM_MERIDIAN = "AM";
	private static final String PM_MERIDIAN = "PM";

	/**
	 * Analytics tracking. activityStart here is paired with activityStop in onStop.
	 */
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.feed, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// The Up button goes through onBackPressed, so it gets the same request cancellation
			// and the same choice of destination.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_yak:
				// Cancel the current feed request before transition to YakActivity 
				PritenoApplication.getInstance().getRequestQueue().cancelAll("FEED");

				Intent yakIntent = new Intent(this, YakActivity.class);
				startActivity(yakIntent);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Cancels the FEED-tagged detail request, so a late reply cannot redraw this screen or start
	 * MainActivity after the user has left. A drill-down view returns to the previous screen.
	 * Otherwise MainActivity starts in a fresh task with showSubs set, and this activity finishes.
	 */
	@Override
	public void onBackPressed()
	{
		PritenoApplication.getInstance().getRequestQueue().cancelAll("FEED");

		if (isDrillDown)
		{
			super.onBackPressed();
		}
		else
		{
			Intent back = new Intent(this, MainActivity.class);
			back.putExtra("showSubs", true);
			back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(back);
			finish();
		}
	}

	/**
	 * Clears any error text shown earlier, then dispatches on the id of the clicked view.
	 */
	public void onClick(View view)
	{
		PritenoUtilities.dismissErrorText(this);

		int clickId = view.getId();
		switch (clickId)
		{
			case R.id.feedDetailDelete:
				showDeleteConfirmation();
				break;
			case R.id.feedDetailSubscribed:
				unsubClick();
				break;
			case R.id.feedDetailSubscribe:
				subClick();
				break;
			case R.id.feedDetailShare:
				shareFeed();
				break;
			case R.id.subSettingsHeader:
				// Any visibility other than VISIBLE, meaning GONE or INVISIBLE, counts as
				// collapsed, so the click expands the options.
				int visibility = subOptions.getVisibility();

				switch (visibility)
				{
					case View.VISIBLE:
						toggleSubOptions(false);
						break;
					default:
						toggleSubOptions(true);
				}

				break;
			case R.id.subSettingsTextSwitch:
				// The switches do nothing until the subscription's settings have arrived.
				if (subcriptionItem == null) break;
				// prevents turning on sms notifications without a phone
				if (smsPhones.size() > 0)
				{
					// Flips the local flag and sends the whole settings object. The switch icon
					// changes only when the PUT reply is redrawn through createSubscriptionItem.
					subcriptionItem.setSmsSub((subcriptionItem.isSmsSub()) ? false : true);
					updateSubscription(subcriptionItem, token);
				}
				else
				{
					Toast
						.makeText(this, getResources().getString(R.string.must_enable_sms), Toast.LENGTH_LONG)
						.show();
				}
				break;
			case R.id.subSettingsCallSwitch:
				if (subcriptionItem == null) break;
				// prevents turning on voice notifications without a phone
				if (voicePhones.size() > 0)
				{
					subcriptionItem.setVoiceSub((subcriptionItem.isVoiceSub()) ? false : true);
					updateSubscription(subcriptionItem, token);
				}
				else
				{
					Toast
						.makeText(this, getResources().getString(R.string.must_enable_voice), Toast.LENGTH_LONG)
						.show();
				}
				break;
			case R.id.subSettingsEmailSwitch:
				if (subcriptionItem == null) break;
				// Email needs no phone, so it toggles as soon as the settings have loaded.
				subcriptionItem.setEmailSub((subcriptionItem.isEmailSub()) ? false : true);
				updateSubscription(subcriptionItem, token);
				break;
		}
	}

	/**
	 * Shares the feed through the system chooser. The subject is the feed title followed by the
	 * feed_on_priteno text, and the body is the feed's share URL. It reads fItem, which
	 * displayContent fills.
	 */
	private void shareFeed()
	{
		Intent intentMail = new Intent(Intent.ACTION_SEND);
		intentMail.setType("text/plain");
		intentMail.putExtra(Intent.EXTRA_SUBJECT, fItem.getTitle() + " "
			+ getResources().getString(R.string.feed_on_priteno));
		intentMail.putExtra(Intent.EXTRA_TEXT, fItem.getURLtoShare());

		Intent mailer = Intent.createChooser(intentMail, getResources().getString(R.string.share_intent_title));
		startActivity(mailer);
	}

	/**
	 * Filled by displayContent from each detail reply. Share, subscribe, unsubscribe and delete
	 * read their id and title from it.
	 */
	private FeedItem fItem;
	/**
	 * Null until a settings reply has been parsed. The switch handlers check for null, and the
	 * spinner listeners change it before each PUT.
	 */
	private SubscriptionSettingsItem subcriptionItem;
	private FeedDetaiListAdapter adapter;
	/**
	 * Backing list of the package list adapter, shared by both the owner list path and the
	 * subscriber list path.
	 */
	private ArrayList<PackageItem> yaksList = new ArrayList<PackageItem>();
	private TextView titleView, descView, yakView, subView;
	private ListView yakListView;
	private ImageView avatarView, blurView;
	private RelativeLayout subscribeView, subscribedView, updateOverlay, subOptsHeader;
	private LinearLayout deleteButton, shareButton;
	private String feedId = "";
	private String token;
	/**
	 * The literal text "null" means not subscribed. displayContent stores it whenever the reply
	 * has no subscription id, and the layout choice compares against it.
	 */
	private String subscriptionId = "null";
	private TextView updateOverlayText;
	/**
	 * Both flags come from intent extras in onCreate and default to false when the extras are
	 * absent.
	 */
	private Boolean isOwner = false;
	private Boolean isDrillDown = false;
	private ImageView emailMeSwitch, smsMeSwitch, voiceMeSwitch;
	private LinearLayout subscribeWrapper, subscribedWrapper;
	private ArrayList<PhoneDetailItem> smsPhones, voicePhones;
	private Spinner voiceSpinner, smsSpinner, startHourSpinner, startMinuteSpinner, startMeridianSpinner, endHourSpinner, endMinuteSpinner, endMeridianSpinner;
	private SpinnerPhoneListAdapter smsAdapter, voiceAdapter;
	private ScrollView subOptions;
	private ImageView subOptsHeaderShadow;
	/**
	 * DETAIL_URL is static, so the server URL is read once when the class loads. The other two
	 * prefixes are built for each instance.
	 */
	private static final String DETAIL_URL = PritenoApplication.getServerUrl() + "/api/v1/feeds/";
	private final String SUB_URL = PritenoApplication.getServerUrl() + "/api/v1/subscriptions/";
	private final String DELETE_URL = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/";

	/**
	 * GETs the feed detail at DETAIL_URL plus feedId plus the query string from ApiCipher. The
	 * request is tagged FEED so the back and compose actions can cancel it.
	 */
	private void getContent(String authToken)
	{
		PritenoUtilities.dismissErrorText(this);
		final String detailUrl = DETAIL_URL + this.feedId + ApiCipher.buildEncryptedAndEncodedQueryString();

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
		                                              detailUrl,
		                                              null,
		                                              new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("FEED DETAIL RESPONSE", response.toString());
				try
				{
					// On success the reply is drawn. When success is false, the server's info text
					// is shown and the user is sent to MainActivity with this screen finished.
					Boolean result = response.getBoolean("success");
					if (result)
					{
						displayContent(response);
					}
					else
					{
						String info = response.getString("info");
						Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
						Intent mainIntent = new Intent(FeedActivity.this,
						                               MainActivity.class);

						FeedActivity.this.startActivity(mainIntent);
						FeedActivity.this.finish();
					}
				}
				catch (JSONException e)
				{
				}
			}
		}
		                                              , new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				PritenoUtilities.displayErrorText(FeedActivity.this, VolleyErrorHelper.getMessage(error, FeedActivity.this));

				// On an auth failure the stored user is cleared and login opens in place of this
				// screen.
				if (VolleyErrorHelper.isAuthFailure(error))
				{

					PritenoApplication.getInstance().clearUser();
					final Intent intent = new Intent(FeedActivity.this, LoginActivity.class);
					startActivityForResult(intent, 0);
					finish();
				}
			}
		}
		                                              )
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		// Lets Volley keep and reuse the response for this URL.
		req.setShouldCache(true);
		PritenoApplication.getInstance().addToRequestQueue(req, "FEED");
	}

	/**
	 * Parses the detail reply in a fixed order: subscription id, then the feed and its packages.
	 * It fills fItem and the header views, then picks the layout and the source for the package
	 * list.
	 */
	private void displayContent(JSONObject response)
		throws JSONException
	{
		PritenoUtilities.dismissErrorText(this);
		fItem = new FeedItem();
		JSONObject feedIn = new JSONObject();
		JSONArray packagesIn = new JSONArray();

		try
		{
			// A missing subscription, or a missing data block, sets the "null" marker, which
			// selects the not-subscribed branch below.
			this.subscriptionId = response.getJSONObject("data").getJSONObject("subscription")
				.getString("id");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			this.subscriptionId = "null";
		}

		// If the feed block is missing, feedIn stays an empty object. The first getString below
		// then throws, which leaves this method and is caught in getContent's listener.
		try
		{
			feedIn = response.getJSONObject("data").getJSONObject("feed");
			packagesIn = feedIn.getJSONArray("packages");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		fItem.setId(feedIn.getString("id"));
		fItem.setTitle(feedIn.getString("title"));
		fItem.setDescription(feedIn.getString("description"));
		fItem.setYaks(feedIn.getInt("number_of_packages"));
		fItem.setSubs(feedIn.getInt("number_of_subscribers"));
		fItem.setImg(feedIn.getJSONObject("avatar_image").getString("mobile2x_url"));
		fItem.setBlur(feedIn.getJSONObject("avatar_image").getString("blur_bg_url"));
		fItem.setURL(feedIn.getString("short_url"));

		titleView.setText(fItem.getTitle());
		descView.setText(fItem.getDescription());
		yakView.setText(String.valueOf(fItem.getYaks()));
		subView.setText(String.valueOf(fItem.getSubs()));

		// An image URL of "null" means there is no avatar, so the launcher icon is shown. A
		// missing blur image leaves the background view unchanged.
		if (!"null".equals(fItem.getImg()))
		{
			Glide.load(fItem.getImg()).circleCrop().animate(android.R.anim.fade_in).into(avatarView);
		}
		else
		{
			avatarView.setImageResource(R.drawable.ic_launcher);
		}

		if (!"null".equals(fItem.getBlur()))
		{
			Glide.load(fItem.getBlur()).animate(android.R.anim.fade_in).into(blurView);
		}

		try
		{
			// Three cases. Not subscribed and owner fetches the owner's packages with a second
			// request. Not subscribed otherwise shows an empty, hidden list. Subscribed builds the
			// list from this reply's packages. Each case clears yaksList first, so repeated loads
			// from onResume do not duplicate items.
			if (subscriptionId.equals("null"))
			{
				setNotSubscribedLayout();
				if (isOwner)
				{
					yaksList.clear();
					getOwnersYaks(token, fItem);
				}
				else
				{
					yaksList.clear();
					yakListView.setVisibility(View.GONE);
				}
			}
			else
			{
				setSubscribedLayout();
				yaksList.clear();
				createYakList(packagesIn, fItem);
			}
		}
		catch (JSONException jE)
		{
		}
	}

	/**
	 * GETs the owner's view of the feed from the myfeeds endpoint. This request has no tag, so
	 * leaving the screen does not cancel it. feedItem is final so the listener can copy its title
	 * and avatar into each package.
	 */
	private void getOwnersYaks(String authToken, final FeedItem feedItem)
	{

		final String ownerUrl = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/"
			+ this.feedId + ApiCipher.buildEncryptedAndEncodedQueryString();
		Log.i("API URL", ownerUrl);
		JsonObjectRequest ownerReq = new JsonObjectRequest(Request.Method.GET,
		                                                   ownerUrl,
		                                                   null,
		                                                   new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("OWNER RESPONSE " + feedId, response.toString());
				try
				{
					Boolean success = response.getBoolean("success");
					if (success)
					{
						JSONArray yakPackages = response.getJSONObject("data").getJSONObject("feed")
							.getJSONArray("packages");
						createOwnerList(yakPackages, feedItem);
					}
					else
					{
						final String msg = response.getString("info");
						Toast.makeText(FeedActivity.this, msg, Toast.LENGTH_LONG)
							.show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		                                                   , new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				PritenoUtilities.displayErrorText(FeedActivity.this, VolleyErrorHelper.getMessage(error, FeedActivity.this));
			}
		}
		                                                  );

		PritenoApplication.getInstance().addToRequestQueue(ownerReq);
	}

	/**
	 * Builds one PackageItem for each entry in the owner's package array, with an empty timestamp
	 * and the feed's title and avatar. The catch is per item, so one bad entry is skipped and the
	 * rest still show. With three entries and the second missing "id", two items are added.
	 */
	private void createOwnerList(JSONArray ownerYaks, FeedItem feedItem)
	{
		int y;
		for (y = 0; y < ownerYaks.length(); y++)
		{
			PackageItem packItem = new PackageItem();
			try
			{
				JSONObject packJson = ownerYaks.getJSONObject(y).getJSONObject("package");

				packItem.setTimeStamp("");
				packItem.setPackageId(packJson.getString("id"));
				packItem.setTitle(feedItem.getTitle());

				String sub = packJson.getString("subject");
				// A JSON null subject arrives as the text "null" and is replaced by the no_subject
				// string, the same as in createYakList.
				if (sub != null && !sub.equals("null"))
				{
					packItem.setSubject(sub);
				}
				else
				{
					packItem.setSubject(getResources().getString(R.string.no_subject));
				}

				packItem.setImg(feedItem.getImg());

				yaksList.add(packItem);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();

		int orientation = this.getResources().getConfiguration().orientation;
		LinearLayout bottom = (LinearLayout) findViewById(R.id.feedDetailBottom);

		// The list and, in landscape, the bottom panel are shown only when there is at least one
		// package. The item click listener is attached only in that case.
		if (yaksList.size() > 0)
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				bottom.setVisibility(View.VISIBLE);
			}
			yakListView.setVisibility(View.VISIBLE);
			yakListView.setOnItemClickListener(this);
		}
		else
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				bottom.setVisibility(View.GONE);
			}
			yakListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as createOwnerList, but for subscribers. Each entry also turns its delivery
	 * published_at value into a relative timestamp. Any JSONException stops the loop and
	 * propagates to displayContent, where it is caught.
	 */
	private void createYakList(JSONArray packagesIn, FeedItem fItem)
		throws JSONException
	{
		int index;
		for (index = 0; index < packagesIn.length(); index++)
		{
			PackageItem pItem = new PackageItem();
			JSONObject pJson = packagesIn.getJSONObject(index).getJSONObject("package");
			String time = packagesIn.getJSONObject(index).getJSONObject("delivery")
				.getString("published_at");
			// The formatting of this value is done by PritenoUtilities and depends on this
			// activity as the Context.
			pItem.setTimeStamp(PritenoUtilities.getRelativeTimestamp(this, time));
			pItem.setPackageId(pJson.getString("id"));
			pItem.setTitle(fItem.getTitle());
			String subject = pJson.getString("subject");
			if ((subject != null) && (!subject.equals("null")))
			{
				pItem.setSubject(subject);
			}
			else
			{
				pItem.setSubject(getResources().getString(R.string.no_subject));
			}
			pItem.setImg(fItem.getImg());
			yaksList.add(pItem);
		}
		adapter.notifyDataSetChanged();

		int orientation = this.getResources().getConfiguration().orientation;
		LinearLayout bottom = (LinearLayout) findViewById(R.id.feedDetailBottom);

		if (yaksList.size() > 0)
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				bottom.setVisibility(View.VISIBLE);
			}
			yakListView.setVisibility(View.VISIBLE);
			yakListView.setOnItemClickListener(this);
		}
		else
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				bottom.setVisibility(View.GONE);
			}
			yakListView.setVisibility(View.GONE);
		}
	}

	/**
	 * The overlay shows a progress message over the settings while a subscribe, unsubscribe or
	 * update request is in flight. Every listener that shows it hides it again.
	 */
	private void showOverlay(String msg)
	{
		updateOverlayText.setText(msg);
		updateOverlay.setVisibility(View.VISIBLE);
	}

	private void hideOverlay()
	{
		updateOverlay.setVisibility(View.GONE);
	}

	/**
	 * Subscribes to fItem by sending content_feed_id to the subscriptions endpoint. With a body
	 * and no method argument, Volley sends this request as a POST.
	 */
	private void subClick()
	{

		PritenoUtilities.dismissErrorText(this);
		showOverlay(getResources().getString(R.string.subscribing) + " " + fItem.getTitle());

		JSONObject sub = new JSONObject();
		try
		{
			String subUrl = PritenoApplication.getServerUrl() + "/api/v1/subscriptions"
				+ ApiCipher.buildEncryptedAndEncodedQueryString();
			sub.put("content_feed_id", fItem.getId());
			JsonObjectRequest req = new JsonObjectRequest(subUrl, sub, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					Boolean result = null;
					String info = null;
					String newSubId = null;

					try
					{
						result = response.getBoolean("success");
						info = response.getString("info");
						newSubId = response.getJSONObject("data").getJSONObject("subscription").getString("id");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					hideOverlay();

					// On success the new id is stored, and the detail is fetched again so the
					// layout switches to subscribed and the settings load. The options panel is
					// also opened.
					if (result)
					{
						subscriptionId = newSubId;

						Toast
							.makeText(FeedActivity.this, getResources().getString(R.string.subscribe_success) + " " + fItem.getTitle(), Toast.LENGTH_SHORT)
							.show();
						// The detail reply sets subscriptionId again from the server and calls
						// setSubscribedLayout, which requests the settings for that id.
						getContent(token);
						toggleSubOptions(true);

					}
					else
					{
						Toast.makeText(FeedActivity.this, info, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			                                      , new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					hideOverlay();
					PritenoUtilities.displayErrorText(FeedActivity.this, VolleyErrorHelper.getMessage(error, FeedActivity.this));
				}
			}
			                                      )
			{
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError
				{
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					headers.put("Content-Type", "application/json");
					return headers;
				}
			};

			PritenoApplication.getInstance().addToRequestQueue(req);
		}
		catch (JSONException e1)
		{
			Toast.makeText(this, "Subsciption Error", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for confirmation in a dialog the user cannot dismiss by tapping outside. Yes passes the
	 * subscriptionId current at that moment to finalizeUnsub, and no just closes the dialog.
	 */
	private void unsubClick()
	{

		PritenoUtilities.dismissErrorText(this);
		new AlertDialog.Builder(this)
			.setMessage(
			            getResources().getString(R.string.unsub_from) + " " + fItem.getTitle()
			            + ".  "
			            + getResources().getString(R.string.unsub_remove_warning))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.yes),
			                   new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finalizeUnsub(subscriptionId);
				}
			}

			)
			.setNegativeButton(getResources().getString(R.string.no),
			                   new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
				}
			}

			)
			.show();
	}

	/**
	 * DELETEs the subscription at the subscriptions endpoint plus the id. On success it switches
	 * straight to the not-subscribed layout without fetching the detail again.
	 */
	protected void finalizeUnsub(String subscriptionId)
	{

		final String unSubUrl = PritenoApplication.getServerUrl() + "/api/v1/subscriptions/"
			+ subscriptionId + ApiCipher.buildEncryptedAndEncodedQueryString();

		showOverlay(getResources().getString(R.string.unsubscribing) + " " + fItem.getTitle());

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, unSubUrl, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				hideOverlay();
				Boolean res = null;
				String inf = null;
				try
				{
					res = response.getBoolean("success");
					inf = response.getString("info");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				if (res)
				{
					Toast.makeText(FeedActivity.this, getResources().getString(R.string.unsub_success) + " " + fItem.getTitle(), Toast.LENGTH_SHORT)
						.show();
					setNotSubscribedLayout();
				}
				else
				{
					hideOverlay();
					Toast.makeText(FeedActivity.this, inf, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
		                                                  , new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				hideOverlay();
				PritenoUtilities.displayErrorText(FeedActivity.this, VolleyErrorHelper.getMessage(error, FeedActivity.this));
			}
		}
		                                                  )
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		PritenoApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Opens the selected package in DeliveryActivity. The drill-down flag marks it as opened from
	 * this list.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PackageItem p = (PackageItem) yakListView.getItemAtPosition(position);
		String packageId = p.getPackageId();

		Intent deliveryIntent = new Intent(this, DeliveryActivity.class);
		deliveryIntent.putExtra("delId", packageId);
		deliveryIntent.putExtra("isDrillDownView", true);
		startActivity(deliveryIntent);
	}

	/**
	 * GETs the settings for subscriptionId. The parsed item is stored only when the reply reports
	 * success and every field parses. The request is tagged SUBSCRIPTION, and no code in this
	 * class cancels that tag.
	 */
	private void getSubscriptionSettings()
	{
		final String subUrl = SUB_URL + this.subscriptionId + ApiCipher.buildEncryptedAndEncodedQueryString();

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, subUrl, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					Boolean result = response.getBoolean("success");
					if (result)
					{
						subcriptionItem = createSubscriptionItem(response);
					}
					else
					{
						String info = response.getString("info");
						Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		                                              , new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(getBaseContext(), VolleyErrorHelper.getMessage(error, FeedActivity.this.getBaseContext()), Toast.LENGTH_LONG).show();
			}
		}
		                                              );

		PritenoApplication.getInstance().addToRequestQueue(req, "SUBSCRIPTION");
	}

	/**
	 * Loads the phones enabled for SMS or for voice into the matching list. The list is cleared
	 * when the request is made, so repeated onResume calls replace the phones rather than add to
	 * them.
	 */
	private void getPhones(String authToken, final int type)
	{
		String apiUrl = PritenoApplication.getServerUrl() + "/api/v1/phones/";

		if (type == PHONE_TYPE_SMS)
		{
			apiUrl += "sms_activated" + ApiCipher.buildEncryptedAndEncodedQueryString();
			this.smsPhones.clear();
		}
		else
		{
			apiUrl += "voice_activated" + ApiCipher.buildEncryptedAndEncodedQueryString();
			this.voicePhones.clear();
		}

		JsonObjectRequest phoneReq = new JsonObjectRequest(Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				int x;

				try
				{
					VolleyLog.v("Response:%n %s", response.toString(4));
					Boolean result = response.getBoolean("success");

					if (result)
					{
						// Each phone's id, name and number becomes a PhoneDetailItem. The matching
						// spinner adapter is notified once, after the whole loop.
						JSONArray phones = response.getJSONObject("data").getJSONArray("phones");

						for (x = 0; x < phones.length(); x++)
						{
							PhoneDetailItem pItem = new PhoneDetailItem();
							pItem.setPhoneId(phones.getJSONObject(x).getString("id"));
							pItem.setPhoneName(phones.getJSONObject(x).getString("name"));
							pItem.setPhoneNumber(phones.getJSONObject(x).getString("phone_number"));

							if (type == PHONE_TYPE_SMS)
							{
								smsPhones.add(pItem);
							}
							else
							{
								voicePhones.add(pItem);
							}
						}

						if (type == PHONE_TYPE_SMS)
						{
							smsAdapter.notifyDataSetChanged();
						}
						else
						{
							voiceAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						String info = response.getString("info");
						Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		                                              , new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(getBaseContext(), VolleyErrorHelper.getMessage(error, FeedActivity.this.getBaseContext()), Toast.LENGTH_LONG).show();
			}
		}
		                                              );

		PritenoApplication.getInstance().addToRequestQueue(phoneReq, "SUBSCRIPTION");
	}

	/**
	 * Reads every settings field. A missing key throws before anything is displayed, so the
	 * caller's subcriptionItem keeps its old value. The call window start and end are kept as
	 * "HH:MM" strings for the display methods to split.
	 */
	private SubscriptionSettingsItem createSubscriptionItem(JSONObject response)
		throws JSONException
	{
		JSONObject settings = response.getJSONObject("data").getJSONObject("subscription");
		SubscriptionSettingsItem subSettings = new SubscriptionSettingsItem();

		subSettings.setAccountId(settings.getString("account_id"));
		subSettings.setSubId(settings.getString("id"));
		subSettings.setVoiceSub(settings.getBoolean("has_voice_subscription"));
		subSettings.setVoicePhone(settings.getString("phone_for_voice_id"));
		subSettings.setSmsSub(settings.getBoolean("has_sms_subscription"));
		subSettings.setEmailSub(settings.getBoolean("has_email_subscription"));
		subSettings.setSmsPhone(settings.getString("phone_for_sms_id"));
		subSettings.setContentFeed(settings.getString("content_feed_id"));
		subSettings.setCallStart(settings.getJSONObject("call_window").getString("start_at"));
		subSettings.setCallEnd(settings.getJSONObject("call_window").getString("end_at"));
		subSettings.setFeedId(settings.getString("content_feed_id"));

		// The controls are positioned first and the listeners attached after. This runs on every
		// settings or update reply, replacing the listeners set earlier.
		displaySettings(subSettings);
		addOnItemSelectedListeners();
		return subSettings;
	}

	/**
	 * The confirmation dialog can only be closed with one of its buttons. Continue deletes the
	 * feed using fItem's id.
	 */
	private void showDeleteConfirmation()
	{
		// If the user wants to delete a feed put up a yes/no dialog asking for confirmation
		// if confirmed delete the feed
		String message = getResources().getString(R.string.delete_feed_consent);

		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setCancelable(false);
		diagBuilder.setMessage(message);
		diagBuilder.setIcon(R.drawable.ic_launcher);
		diagBuilder.setTitle(R.string.delete_feed_header);
		diagBuilder.setPositiveButton(getResources().getString(R.string.continue1),
		                              new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				deleteFeed(fItem.getId());
			}
		});
		diagBuilder.setNegativeButton(getResources().getString(R.string.cancel),
		                              new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog deleteAlert = diagBuilder.create();
		deleteAlert.show();
	}

	/**
	 * DELETEs the owned feed at DELETE_URL plus its id, tagged DELETE_FEED. On success it shows
	 * the feed title in a toast and finishes, returning to the previous screen. Otherwise it shows
	 * the server's info text.
	 */
	private void deleteFeed(String idOfFeed)
	{
		String delUrl = DELETE_URL + idOfFeed + ApiCipher.buildEncryptedAndEncodedQueryString();
		JsonObjectRequest deleteReq = new JsonObjectRequest(Request.Method.DELETE,
		                                                    delUrl,
		                                                    null,
		                                                    new Response.Listener<JSONObject>()
		{
			public void onResponse(JSONObject response)
			{
				try
				{
					Log.i("DELETE FEED RESP", response.toString());
					Boolean success = response.getBoolean("success");
					Resources resource = getResources();
					final String msg;

					if (success)
					{
						msg = resource.getString(R.string.your_feed)
							+ " " + fItem.getTitle()
							+ resource.getString(R.string.has_been_deleted);
						Toast
							.makeText(FeedActivity.this, msg, Toast.LENGTH_LONG)
							.show();

						finish();
					}
					else
					{
						msg = response.getString("info");
						Toast.makeText(FeedActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException jE)
				{
					jE.printStackTrace();
				}
			}
		}
		                                                    , new Response.ErrorListener()
		{
			public void onErrorResponse(VolleyError error)
			{
				PritenoUtilities.displayErrorText(FeedActivity.this, VolleyErrorHelper.getMessage(error, FeedActivity.this));
			};
		}
		                                                   );
		PritenoApplication.getInstance().addToRequestQueue(deleteReq, "DELETE_FEED");
	}

	private void displaySettings(SubscriptionSettingsItem settings)
	{
		// The phone spinner is positioned only when that channel is enabled. The switch icons and
		// section visibility are then set for both channels below. Spinners are moved with
		// setSelection(position, false), which lays them out at once, so the listeners attached
		// afterwards do not take these moves for the user's picks.
		if (settings.isSmsSub())
		{
			// set the LinearLayout to be visible
			findViewById(R.id.smsSettings).setVisibility(View.VISIBLE);

			// change the phone number drop down to match what we have in web
			PhoneDetailItem smsPhone = new PhoneDetailItem();
			// Matches phones by id. For SMS phone id 7 and smsPhones with ids 5 and 7, the spinner
			// moves to position 1. If no id matches, the spinner keeps its current position.
			smsPhone.setPhoneId(settings.getSmsPhone());
			int pos = 0;
			for (PhoneDetailItem p : smsPhones)
			{
				if (smsPhone.getPhoneId().equals(p.getPhoneId()))
				{
					smsSpinner.setSelection(pos, false);
				}
				pos++;
			}

		}

		if (settings.isVoiceSub())
		{
			// set the LinearLayout to be visible
			findViewById(R.id.voiceSettings).setVisibility(View.VISIBLE);

			// change the phone number drop down to match what we have in web
			PhoneDetailItem voicePhone = new PhoneDetailItem();
			voicePhone.setPhoneId(settings.getVoicePhone());
			int pos = 0;
			for (PhoneDetailItem phone : voicePhones)
			{
				if (voicePhone.getPhoneId().equals(phone.getPhoneId()))
				{
					voiceSpinner.setSelection(pos, false);
				}
				pos++;
			}
		}
		// Applies the switch icons and section visibility for both channels whether or not they
		// are enabled, so a channel turned off is hidden again.
		setSmsDisplay(settings.isSmsSub());
		setVoiceDisplay(settings.isVoiceSub());

		setCallWindowStartDisplay(settings.getCallStart());
		setCallWindowEndDisplay(settings.getCallEnd());

		setEmailDisplay(settings.isEmailSub());
	}

	// Set the Email notification switch to show the correct ON/OFF icon.
	private void setEmailDisplay(Boolean isEmail)
	{
		if (isEmail)
		{
			emailMeSwitch.setImageResource(R.drawable.switch_checked);
		}
		else
		{
			emailMeSwitch.setImageResource(R.drawable.switch_no);
		}
	}

	// Set the SMS notification switch to show correct ON/OFF icon
	// and set if the phone number drop down enabled/disabled and visible.
	private void setSmsDisplay(Boolean isSms)
	{
		// The spinner is disabled as well as hidden while SMS is off.
		if (isSms)
		{
			smsMeSwitch.setImageResource(R.drawable.switch_checked);
			findViewById(R.id.smsSettings).setVisibility(View.VISIBLE);
		}
		else
		{
			smsMeSwitch.setImageResource(R.drawable.switch_no);
			findViewById(R.id.smsSettings).setVisibility(View.GONE);
		}

		this.smsSpinner.setEnabled(isSms);
	}

	// Set the Voice notification switch to show correct ON/OFF icon
	// and set if the phoneNumber drop down enabled)disabled and visible.
	// Also enable the start and end call window spinners
	private void setVoiceDisplay(Boolean isVoice)
	{
		// Voice also controls the six call window spinners, which are enabled only while voice is
		// on.
		if (isVoice)
		{
			voiceMeSwitch.setImageResource(R.drawable.switch_checked);
			findViewById(R.id.voiceSettings).setVisibility(View.VISIBLE);
		}
		else
		{
			voiceMeSwitch.setImageResource(R.drawable.switch_no);
			findViewById(R.id.voiceSettings).setVisibility(View.GONE);
		}

		voiceSpinner.setEnabled(isVoice);
		startHourSpinner.setEnabled(isVoice);
		startMinuteSpinner.setEnabled(isVoice);
		startMeridianSpinner.setEnabled(isVoice);
		endHourSpinner.setEnabled(isVoice);
		endMinuteSpinner.setEnabled(isVoice);
		endMeridianSpinner.setEnabled(isVoice);
	}

	// Set the start call window to it's correct position
	private void setCallWindowStartDisplay(String sTime)
	{
		// Splits the stored time on colons and uses the first two fields. For "17:30:00", hour 17
		// is over 12, so the hour goes to position 5, the meridian to position 1 and minute 30 to
		// position 2. For "12:00" the hour goes to position 0 and the meridian to 1. For "09:45"
		// the hour goes to 9, the meridian to 0 and the minute to 3.
		String[] start = sTime.split(":");
		int startHour = Integer.parseInt(start[0]);
		int startMin = Integer.parseInt(start[1]);

		if (startHour > 12)
		{
			this.startHourSpinner.setSelection(startHour - 12, false);
			this.startMeridianSpinner.setSelection(1, false);
		}
		else if (startHour == 12)
		{
			this.startHourSpinner.setSelection(0, false);
			this.startMeridianSpinner.setSelection(1, false);
		}
		else
		{
			this.startHourSpinner.setSelection(startHour, false);
			this.startMeridianSpinner.setSelection(0, false);
		}

		// Only minutes 0, 15, 30 and 45 have positions. Any other minute leaves the minute spinner
		// where it was.
		switch (startMin)
		{
			case 0:
				this.startMinuteSpinner.setSelection(0, false);
				break;
			case 15:
				this.startMinuteSpinner.setSelection(1, false);
				break;
			case 30:
				this.startMinuteSpinner.setSelection(2, false);
				break;
			case 45:
				this.startMinuteSpinner.setSelection(3, false);
				break;
		}
	}

	// Set the end call window time corrextly
	private void setCallWindowEndDisplay(String eTime)
	{
		// Same mapping as the start time, with the twelve case nested. "13:15" gives hour position
		// 1, meridian position 1 and minute position 1.
		String[] end = eTime.split(":");
		int endHour = Integer.parseInt(end[0]);
		int endMin = Integer.parseInt(end[1]);

		if (endHour > 12)
		{
			this.endHourSpinner.setSelection(endHour - 12, false);
			this.endMeridianSpinner.setSelection(1, false);
		}
		else
		{
			if (endHour == 12)
			{
				this.endHourSpinner.setSelection(0, false);
				this.endMeridianSpinner.setSelection(1, false);
			}
			else
			{
				this.endHourSpinner.setSelection(endHour, false);
				this.endMeridianSpinner.setSelection(0, false);
			}
		}

		switch (endMin)
		{
			case 0:
				this.endMinuteSpinner.setSelection(0, false);
				break;
			case 15:
				this.endMinuteSpinner.setSelection(1, false);
				break;
			case 30:
				this.endMinuteSpinner.setSelection(2, false);
				break;
			case 45:
				this.endMinuteSpinner.setSelection(3, false);
				break;
		}
	}

	/**
	 * PUTs the full settings object to SUB_URL plus the subscription id. The reply goes back
	 * through createSubscriptionItem, so the controls show what the server stored.
	 */
	private void updateSubscription(SubscriptionSettingsItem sub, String aToken)
	{
		String updateUrl = SUB_URL + sub.getSubId() + ApiCipher.buildEncryptedAndEncodedQueryString();
		final JSONObject holder = new JSONObject();
		JSONObject callWin = new JSONObject();

		try
		{
			holder.put("has_voice_subscription", sub.isVoiceSub());
			// A stored phone id of "0" is replaced by the first listed phone. With smsPhones ids 5
			// and 9 and an SMS phone of "0", the body sends 5. A phone key is left out entirely
			// when its list is empty.
			if (voicePhones.size() > 0)
				holder.put("phone_for_voice_id", (sub.getVoicePhone().equals("0")) ? voicePhones.get(0).getPhoneId() : sub.getVoicePhone());
			holder.put("has_sms_subscription", sub.isSmsSub());
			if (smsPhones.size() > 0)
				holder.put("phone_for_sms_id", (sub.getSmsPhone().equals("0")) ? smsPhones.get(0).getPhoneId() : sub.getSmsPhone());

			callWin.put("start_at", sub.getCallStart());
			callWin.put("end_at", sub.getCallEnd());

			// The call window is sent under call_window_attributes, while createSubscriptionItem
			// reads it back from call_window.
			holder.put("call_window_attributes", callWin);
			holder.put("has_email_subscription", sub.isEmailSub());
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		// The overlay stays up until the reply or the error arrives.
		showOverlay(getResources().getString(R.string.updateing_sub_options));

		JsonObjectRequest uReq = new JsonObjectRequest(Request.Method.PUT, updateUrl, holder, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					hideOverlay();
					Boolean result = response.getBoolean("success");
					if (result)
					{
						subcriptionItem = createSubscriptionItem(response);
					}
					else
					{
						String info = response.getString("info");
						Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		                                               , new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				hideOverlay();
				Toast.makeText(getBaseContext(), VolleyErrorHelper.getMessage(error, FeedActivity.this.getBaseContext()), Toast.LENGTH_LONG).show();
			}

		}
		                                               );

		PritenoApplication.getInstance().addToRequestQueue(uReq, "SUBSCRIPTION");
	}

	/**
	 * Builds the start time from the three start spinners. A PM hour below 12 gains 12, and 12 AM
	 * becomes 0. For hour 3, minute "30" and PM, the hour becomes 15 and the result is "15:30:00".
	 */
	private String getSelectedStartTime()
	{
		int hour = Integer.parseInt(this.startHourSpinner.getSelectedItem().toString());
		String min = this.startMinuteSpinner.getSelectedItem().toString();
		String mer = startMeridianSpinner.getSelectedItem().toString().trim();
		String startTime = "";

		if ((mer.equals(PM_MERIDIAN)) && (hour < 12))
		{
			hour += 12;
		}
		else if ((mer.equals(AM_MERIDIAN)) && (hour == 12))
		{
			hour = 0;
		}

		if (hour < 10 && hour < 1)
		{
			startTime = String.format("%02d", hour);
		}
		else
		{
			startTime = String.valueOf(hour);
		}

		// The minute is appended as the spinner item's text, and the seconds are fixed at 00.
		startTime += ":" + min + ":00";
		return startTime;
	}

	/**
	 * Same conversion for the three end spinners. For 12, "00" and AM, the hour becomes 0 before
	 * it is formatted.
	 */
	private String getSelectedEndTime()
	{
		int hour = Integer.parseInt(this.endHourSpinner.getSelectedItem().toString());
		String min = this.endMinuteSpinner.getSelectedItem().toString();
		String mer = this.endMeridianSpinner.getSelectedItem().toString().trim();
		String endTime = "";

		if ((mer.equals(PM_MERIDIAN)) && (hour < 12))
		{
			hour += 12;
		}
		else if ((mer.equals(AM_MERIDIAN)) && (hour == 12))
		{
			hour = 0;
		}

		if (hour < 10 && hour > 1)
		{
			endTime = String.format("%02d", hour);
		}
		else
		{
			endTime = String.valueOf(hour);
		}

		endTime += ":" + min + ":00";
		return endTime;
	}

	/**
	 * Attaches eight selection listeners. A change to any time spinner rebuilds the whole start or
	 * end time from all three spinners in its group and sends it. The phone spinners store the
	 * chosen phone's id. Every change sends a PUT, whose reply calls this method again.
	 */
	private void addOnItemSelectedListeners()
	{
		startHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String start = getSelectedStartTime();
				subcriptionItem.setCallStart(start);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		startMinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String start = getSelectedStartTime();
				subcriptionItem.setCallStart(start);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		startMeridianSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String start = getSelectedStartTime();
				subcriptionItem.setCallStart(start);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		endHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String end = getSelectedEndTime();
				subcriptionItem.setCallEnd(end);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		endMinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String end = getSelectedEndTime();
				subcriptionItem.setCallEnd(end);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		endMeridianSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String end = getSelectedEndTime();
				subcriptionItem.setCallEnd(end);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		voiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The item is a PhoneDetailItem because the spinner adapters are built over the
				// phone lists.
				Object selected = voiceSpinner.getSelectedItem();
				PhoneDetailItem phone = (PhoneDetailItem) selected;
				String pId = phone.getPhoneId();

				subcriptionItem.setVoicePhone(pId);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		smsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Object selected = smsSpinner.getSelectedItem();
				PhoneDetailItem phone = (PhoneDetailItem) selected;
				String pId = phone.getPhoneId();

				subcriptionItem.setSmsPhone(pId);
				updateSubscription(subcriptionItem, token);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * Shows or hides the options panel and swaps the caret icon to match. Both the header click in
	 * onClick and the layout switches call it.
	 */
	private void toggleSubOptions(Boolean showOptions)
	{
		ImageView caretImageView = (ImageView) findViewById(R.id.subSettingsCaret);
		int visibility = View.GONE;

		if (showOptions)
		{
			visibility = View.VISIBLE;
			caretImageView.setImageResource(R.drawable.navigation_collapse);
		}
		else
		{
			visibility = View.GONE;
			caretImageView.setImageResource(R.drawable.navigation_expand);
		}

		subOptions.setVisibility(visibility);
	}
}
