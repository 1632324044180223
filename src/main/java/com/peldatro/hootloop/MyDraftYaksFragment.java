/*
 * Fetches the user's draft yaks from the server on every resume and shows them in a list, or a
 * no-drafts message when there are none. onResume calls doRefresh, which opens LoginActivity when
 * no auth token is stored and otherwise runs getMyDrafts to send a Volley GET. On success,
 * createList rebuilds yakList in place and notifies the adapter. The adapter was built on yakList,
 * so the list is cleared and refilled rather than replaced. The progress bar comes from the parent
 * fragment's layout, so this fragment has to sit inside a parent fragment that holds it.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.DraftYakListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.base.YsRefreshableFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDraftYaksFragment extends YsRefreshableFragment {

    /**
     * Built once when the class loads, so the server URL is read a single time rather than per
     * request.
     */
    private static final String DATA_URL = PritenoApplication.getServerUrl() + "/api/v1/packages/drafts";
    private DraftYakListAdapter adapter;
    /**
     * The adapter built in onActivityCreated holds this same list, so change it only in place and
     * call notifyDataSetChanged afterwards.
     */
    private ArrayList<YakItem> yakList = new ArrayList<>();
    private ListView draftView;

    private TextView noDrafts;

    private ProgressBar bar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_draft_yaks, container, false);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        draftView = (ListView) getView().findViewById(R.id.draftYakList);


        // The parent fragment's activity is passed twice, as context and as the last argument, so
        // getParentFragment() must be non-null when this runs.
        adapter = new DraftYakListAdapter(getParentFragment().getActivity(), 0, yakList,
                getParentFragment().getActivity());

        draftView.setAdapter(adapter);

        noDrafts = (TextView) getView().findViewById(R.id.no_drafts);

        // Looked up in the parent fragment's view, not this one, so the id must exist in the
        // parent's layout; the response callbacks check bar for null.
        bar = (ProgressBar) getParentFragment().getView().findViewById(R.id.progressBarDraftYaks);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so coming back from another screen reloads the drafts.
        doRefresh();
    }

    /**
     * Calls the Server for the current list of Drafts
     *
     * @param auth It's the authentication token for the user, so the server knows whose drafts to pull
     */
    public void getMyDrafts(String auth) {

        bar.setVisibility(View.VISIBLE);
        PritenoUtilities.dismissErrorText(getActivity());

        String draftUrl = DATA_URL + ApiCipher.buildEncryptedAndEncodedQueryString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, draftUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // Hidden before parsing, so the bar is gone even when createList throws.
                    if (bar != null) bar.setVisibility(View.GONE);
                    createList(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // createList may have emptied or half filled yakList before it threw.
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A fragment that was left before the answer came has nothing to show it in.
                if (!isAdded()) return;
                if (bar != null) bar.setVisibility(View.GONE);
                PritenoUtilities.displayErrorText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));

            }
        }) {
            // Overrides Volley's headers for this request with the two JSON headers below.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };


        PritenoApplication.getInstance().addToRequestQueue(req);
    }


    private void createList(JSONObject r) throws JSONException {

        try {
            noDrafts.setVisibility(View.GONE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Cleared first so each response replaces the previous drafts instead of appending; if a
        // later get call throws, the list is left empty or partly filled.
        yakList.clear();


        // Expects {"data": {"drafts": [...]}}; a missing key or a wrong type throws JSONException,
        // which onResponse catches.
        JSONArray draftArray = r.getJSONObject("data").getJSONArray("drafts");

        int draftNum = draftArray.length();

        if (draftNum > 0) {

            noDrafts.setVisibility(View.GONE);

            for (int i = 0; i < draftNum; i++) {

                YakItem p = new YakItem();

                // Every draft needs both a feed and a package object; one bad entry aborts the
                // loop for all the entries after it.
                JSONObject fData = draftArray.getJSONObject(i).getJSONObject("feed");
                JSONObject pData = draftArray.getJSONObject(i).getJSONObject("package");

                p.setPackageId(pData.getString("id"));
                p.setSubject(pData.getString("subject"));
                p.setIsAudioProcessing(pData.getBoolean("has_audio_pending"));
                p.setHasAudioError(pData.getBoolean("has_audio_error"));

                p.setFeedId(fData.getString("id"));
                p.setFeedTitle(fData.getString("title"));
                p.setFeedAvatar(fData.getJSONObject("avatar_image").getString("mobile2x_url"));

                yakList.add(p);

            }
            // Notified once after the loop rather than once per item.
            adapter.notifyDataSetChanged();

            draftView.setVisibility(View.VISIBLE);

        } else {
            // An empty array hides the list and shows the no-drafts text in its place.
            draftView.setVisibility(View.GONE);
            noDrafts.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void doRefresh() {
        String token = PritenoApplication.getInstance().getAuthToken();
        // Without a stored token no request is made, and the login screen opens instead.
        if (token == null) {
            Intent i = new Intent(this.getParentFragment().getActivity(), LoginActivity.class);
            startActivity(i);

        } else {

            getMyDrafts(token);
        }
    }
}
