/*
 * Shows the signed-in user's subscribed feeds as a list and opens a feed when one is tapped.
 * Android calls onCreateView first, which inflates the layout, and then onActivityCreated, which
 * binds the adapter to followedList and looks up the list and progress bar. Each onResume either
 * sends the user to LoginActivity when no token is stored, or calls getFollowedFeeds, which
 * empties the shared list and sends a Volley GET. A successful response goes through createList,
 * which fills followedList, switches between the list and the empty-state layout, and installs the
 * click handler.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.FollowingFeedsListAdapter;
import com.priteno.ApiCipher;
import com.priteno.FeedActivity;
import com.priteno.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingFragment extends Fragment {


    // Endpoint for the subscribed feeds
    private static String FOLLOW_URL = PritenoApplication.getServerUrl() + "/api/v1/feeds/subscribed";

    // List variables
    private ListView listView;
    /**
     * The adapter holds this same list object, so it must be changed in place and followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<SubscriptionItem> followedList = new ArrayList<SubscriptionItem>();
    private FollowingFeedsListAdapter adapter;
    private ProgressBar bar;

    public FollowingFragment() {

    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_following, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() returns the inflated layout only after
        // onCreateView has run; onResume later relies on adapter and bar being set.
        adapter = new FollowingFeedsListAdapter(getActivity(), 0, followedList);
        bar = (ProgressBar) getView().findViewById(R.id.progressBarFollowingFeeds);
        listView = (ListView) getView().findViewById(R.id.followingList);
        listView.setAdapter(adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        PritenoUtilities.dismissErrorText(getActivity());
        String token = PritenoApplication.getInstance().getAuthToken();
        // With no token no request is sent, and the login screen is started on top.
        if (token == null) {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        } else { // only attempt to get all feeds if user is logged in
            getFollowedFeeds(token);
        }
        super.onResume();
    }

    private void getFollowedFeeds(String token) {

        // The query string is rebuilt on every call instead of once in FOLLOW_URL.
        String followUrl = FOLLOW_URL + ApiCipher.buildEncryptedAndEncodedQueryString();

        // Clearing before the request keeps a second resume from appending duplicates to the
        // earlier results; the adapter must be notified because it holds this list.
        followedList.clear(); // Empties any existing subscription list
        adapter.notifyDataSetChanged();
        bar.setVisibility(View.VISIBLE);

        PritenoUtilities.dismissErrorText(getActivity());

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                followUrl,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A fragment that was left before the answer came has nothing to show it in.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            Log.i("RESPONSE FROM FOLLOWING", response.toString());
                            createList(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) {
                            return;
                        }
                        if (bar != null) {
                            bar.setVisibility(View.GONE);
                        }

                        // The user-facing text comes from VolleyErrorHelper, built from the error
                        // and the current activity.
                        PritenoUtilities.displayErrorText(FollowingFragment.this.getActivity(),
                                VolleyErrorHelper.getMessage(error, FollowingFragment.this.getActivity()));

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These headers only declare JSON for Accept and Content-Type; this GET sends no
                // body.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // The request is queued under the tag "MAIN" through the application's shared queue.
        PritenoApplication.getInstance().addToRequestQueue(req, "MAIN");
    }

    /**
     * Expects data.feeds as an array whose entries each hold subscription.id and a feed with id,
     * title and avatar_image.mobile2x_url; any missing key throws partway through the loop. For
     * example, three entries add three items and then call setDisplay(3), which shows the list.
     */
    private void createList(JSONObject r) throws JSONException{
        //Populate the List
        JSONArray json;
        int length;

        json = r.getJSONObject("data").getJSONArray("feeds");
        length = json.length();
        for (int i = 0; i < length; i++) {
            SubscriptionItem item = new SubscriptionItem();
            item.setSubId(json.getJSONObject(i).getJSONObject("subscription").getString("id"));
            JSONObject feed = json.getJSONObject(i).getJSONObject("feed");
            item.setId(feed.getString("id"));
            item.setTitle(feed.getString("title"));
            item.setImg(feed.getJSONObject("avatar_image").getString("mobile2x_url"));
            // Every entry comes from the subscribed endpoint, so each item is marked subscribed.
            item.setSubscribed(true);
            followedList.add(item);
        }
        // setDisplay throws NullPointerException when the view or the empty-state layout cannot be
        // found; that case shows a generic error message.
        try {
            setDisplay(length);
        } catch (NullPointerException e) {
            PritenoUtilities.displayErrorText(getActivity(),
                    getResources().getString(R.string.generic_something_wrong));
        }
        adapter.notifyDataSetChanged();


        // Open the clicked feed
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The tapped item's feed id is passed as "feedId", not its subscription id.
                SubscriptionItem s = (SubscriptionItem) listView.getItemAtPosition(position);

                String clickId = s.getId();

                Intent i = new Intent(getActivity(),FeedActivity.class);
                i.putExtra("feedId", clickId);
                startActivity(i);

            }
        });
    }

    /**
     * A count of 0 hides the list and shows the empty-state layout; any positive count does the
     * reverse.
     */
    private void setDisplay(int subscriptCnt) throws NullPointerException {
        LinearLayout emptyListTxt = (LinearLayout) getView().findViewById(R.id.followingFeedsEmpty);

        if (subscriptCnt > 0){
            // Set list as visible and Empty Text as gone
            listView.setVisibility(View.VISIBLE);
            emptyListTxt.setVisibility(View.GONE);
        } else {
            // Hide the list and display Empty Text View
            listView.setVisibility(View.GONE);
            emptyListTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts CreateFeedActivity; the View argument is not read.
     */
    public void createFeedClick(View v) {
        Intent i = new Intent(getActivity(), CreateFeedActivity.class);
        startActivity(i);
    }

}
