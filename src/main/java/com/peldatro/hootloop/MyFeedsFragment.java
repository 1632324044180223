/*
 * Lists the feeds returned for the current user, loaded in onResume when an auth token is stored,
 * or opens LoginActivity when none is. getMyFeeds empties ownFeeds, shows the progress bar and
 * queues a Volley GET. The success callback reveals the create-feed row and its shadow, then
 * createLists appends one FeedItem per returned feed. ownFeeds is the list the adapter wraps, so
 * it is changed in place and followed by notifyDataSetChanged. The failure callback hides the
 * create-feed row and shadow and shows error text instead.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.MyFeedsListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFeedsFragment extends Fragment {

    private static final String FEEDS_URL = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/";

    private MyFeedsListAdapter adapter;

    private ListView manageView;
    private ListView ownerView;
    private RelativeLayout noFeeds;
    private RelativeLayout createFeed;
    private ImageView shadow;
    /**
     * Backs the adapter set in onActivityCreated; getMyFeeds clears it and createLists appends to
     * it.
     */
    private ArrayList<FeedItem> ownFeeds = new ArrayList<FeedItem>();
    private ArrayList<FeedItem> manageFeeds = new ArrayList<FeedItem>();
    private ProgressBar bar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.me_feeds_list_view, container, false);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ownerView = (ListView) getView().findViewById(R.id.listOwners);
        adapter = new MyFeedsListAdapter(getActivity(), getActivity(), 0, ownFeeds);
        ownerView.setAdapter(adapter);

        createFeed = (RelativeLayout) getView().findViewById(R.id.myfeeds_create);

        bar = (ProgressBar) getView().findViewById(R.id.progressBarMyFeeds);
        shadow = (ImageView) getView().findViewById(R.id.myfeeds_create_shadow);

        noFeeds = (RelativeLayout) getView().findViewById(R.id.me_feeds_none);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        // Clears error text left from an earlier failure before the token check, so an old message
        // does not linger on return.
        PritenoUtilities.dismissErrorText(getActivity());

        String token = PritenoApplication.getInstance().getAuthToken();
        if (token == null) {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);

        } else {
            getMyFeeds(token);
        }

        super.onResume();
    }

    /**
     * Calls the server to get my feeds owned
     * The callbacks will then populate the ArrayLists including the processing for the strings
     *
     * @param aToken Authentication token of user
     */
    private void getMyFeeds(String aToken) {

        // Emptied and redrawn before the request, so old rows vanish while loading; createLists
        // does not clear the list and relies on this step.
        ownFeeds.clear();
        adapter.notifyDataSetChanged();

        bar.setVisibility(View.VISIBLE);

        PritenoUtilities.dismissErrorText(getActivity());

        String feedUrl = FEEDS_URL + ApiCipher.buildEncryptedAndEncodedQueryString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, feedUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // These views are shown before parsing, so the create-feed row appears even if
                    // createLists throws.
                    bar.setVisibility(View.GONE);
                    createFeed.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    createLists(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A fragment that was left before the answer came has nothing to show it in.
                if (!isAdded()) return;
                // On failure the create-feed row and shadow are hidden, leaving only the error
                // text.
                bar.setVisibility(View.GONE);
                createFeed.setVisibility(View.GONE);
                shadow.setVisibility(View.GONE);

                PritenoUtilities.displayErrorText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // Volley adds timeout times multiplier to the timeout on each retry, so the first attempt
        // waits 5000 ms and the single retry waits 10000 ms, for at most two attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(
                5000, // initial timeout ms
                1, // max retries
                1.0f)); // backoff multiplier


        // Queued under the tag "MAIN", the same tag the scheduled-yaks fragment uses.
        PritenoApplication.getInstance().addToRequestQueue(req, "MAIN");
    }


    public void createLists(JSONObject json) throws JSONException {

        // Logs the whole response body, every feed's fields included, at info level.
        Log.i("MY FEEDS", json.toString());

        // Expects {"data": {"feeds": [...]}}; a missing required key in the loop throws
        // JSONException and ends it, leaving the items already added in ownFeeds.
        JSONArray feedArray = json.getJSONObject("data").getJSONArray("feeds");

        Log.i("response for create lists", feedArray.toString());

        int length = feedArray.length();

        for (int i = 0; i < length; i++) {
            FeedItem item = new FeedItem();
            item.setId(feedArray.getJSONObject(i).getString("id"));
            item.setTitle(feedArray.getJSONObject(i).getString("title"));
            item.setDescription(feedArray.getJSONObject(i).getString("description"));
            // getInt accepts a JSON number or a numeric string and throws for anything else.
            item.setYaks(feedArray.getJSONObject(i).getInt("package_count"));
            item.setSubs(feedArray.getJSONObject(i).getInt("subscription_count"));
            item.setImg(feedArray.getJSONObject(i).getJSONObject("avatar_image").getString("mobile2x_url"));
            item.setBlur(feedArray.getJSONObject(i).getJSONObject("avatar_image").getString("blur_bg_url"));
            item.setURL(feedArray.getJSONObject(i).getString("short_url"));
            // isOwner takes the flag as an argument here, so it serves as a setter.
            item.isOwner(feedArray.getJSONObject(i).getBoolean("is_owner"));

            ownFeeds.add(item);
        }

        adapter.notifyDataSetChanged();

        // Chosen after the redraw: with no feeds the list is hidden and noFeeds is shown.
        if (ownFeeds.size() < 1) {
            ownerView.setVisibility(View.GONE);
            noFeeds.setVisibility(View.VISIBLE);
        } else {
            ownerView.setVisibility(View.VISIBLE);
            noFeeds.setVisibility(View.GONE);
        }
    }

}
