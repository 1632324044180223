/*
 * Feed search screen: search() takes the trimmed text from the box, hides the keyboard and calls
 * load. load builds a GET from the encrypted query string plus the URL-encoded words and queues it
 * under the tag MAIN. A successful answer records the words in shownWords and refills the results
 * list behind the adapter; failures show in the activity's error panel. onResume reloads
 * shownWords, so coming back to the screen fetches the same search again.
 */
package com.peldatro.hootloop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.FollowingFeedsListAdapter;
import com.priteno.ApiCipher;
import com.priteno.FeedActivity;
import com.priteno.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds feeds by the words typed in the search box. Each result can be followed or left from its
 * row, and tapping a row opens the feed.
 */
public class SearchFragment extends Fragment {

	/**
	 * Built once when the class loads, so the priteno.server property must be set before then to
	 * take effect here.
	 */
	private static final String SEARCH_URL = PritenoApplication.getServerUrl() + "/api/v1/feeds/search";

	private EditText queryText;
	private ListView resultView;
	private View noResults;
	private View bar;
	/**
	 * The adapter holds this list; showResults clears and refills it in place and then notifies
	 * the adapter, so the field must not be reassigned.
	 */
	private ArrayList<SubscriptionItem> results = new ArrayList<SubscriptionItem>();
	private FollowingFeedsListAdapter adapter;
	/** The words whose results show; they load again when the user comes back. */
	private String shownWords;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		queryText = (EditText) getView().findViewById(R.id.search_query);
		resultView = (ListView) getView().findViewById(R.id.search_results);
		noResults = getView().findViewById(R.id.search_none);
		bar = getView().findViewById(R.id.search_progress);

		adapter = new FollowingFeedsListAdapter(getActivity(), 0, results, true);
		resultView.setAdapter(adapter);
		resultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(getActivity(), FeedActivity.class);
				i.putExtra("feedId", adapter.getItem(position).getId());
				i.putExtra("isDrillDown", true);
				startActivity(i);
			}
		});

		queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action runs a search; returning false leaves other
				// actions to their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		getView().findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (shownWords != null) {
			load(shownWords);
		}
	}

	private void search() {
		String words = queryText.getText().toString().trim();
		// Blank or whitespace-only input does nothing: no request is sent and the previous results
		// stay.
		if (words.length() == 0) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
		load(words);
	}

	private void load(final String words) {
		String url;
		try {
			// The words are URL-encoded, so "a b&c" is sent as a+b%26c and cannot split the query.
			url = SEARCH_URL + ApiCipher.buildEncryptedAndEncodedQueryString() + "&query=" + URLEncoder.encode(words, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}

		// Clears an earlier error and the empty notice, and shows the progress bar until either
		// callback hides it.
		PritenoUtilities.dismissErrorText(getActivity());
		noResults.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						bar.setVisibility(View.GONE);
						try {
							// shownWords is set before parsing, so onResume retries these words
							// even when the answer lacks data.feeds.
							shownWords = words;
							showResults(response.getJSONObject("data").getJSONArray("feeds"));
						} catch (JSONException e) {
							// A missing data.feeds shows the server's info text, or the generic
							// message when info is absent too.
							PritenoUtilities.displayErrorText(getActivity(), response.optString("info",
									getString(R.string.generic_something_wrong)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						bar.setVisibility(View.GONE);
						PritenoUtilities.displayErrorText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
					}
				});
		// The tag MAIN lets a caller drop this request with cancelPendingRequests("MAIN").
		PritenoApplication.getInstance().addToRequestQueue(req, "MAIN");
	}

	/**
	 * Each entry holds a feed object and a subscription object; a missing feed field throws
	 * JSONException, which load's listener turns into the error panel.
	 */
	private void showResults(JSONArray feeds) throws JSONException {
		results.clear();
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject entry = feeds.getJSONObject(i);
			JSONObject feed = entry.getJSONObject("feed");
			SubscriptionItem item = new SubscriptionItem();
			item.setId(feed.getString("id"));
			item.setTitle(feed.getString("title"));
			item.setImg(feed.getJSONObject("avatar_image").getString("mobile2x_url"));
			// isNull is true for an absent key and for a JSON null, so either leaves the item
			// unsubscribed with no subId.
			if (!entry.isNull("subscription")) {
				item.setSubId(entry.getJSONObject("subscription").getString("id"));
				item.setSubscribed(true);
			}
			results.add(item);
		}
		adapter.notifyDataSetChanged();
		// The empty notice appears only after a successful answer with zero feeds.
		noResults.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
