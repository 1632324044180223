/*
 * Shows inbox deliveries under two tabs, "newest" and "unread", and opens a delivery when one is
 * tapped. selectedId remembers the active tab; onResume wires both tab buttons to onClick, which
 * calls toggleTab, and toggleTab restyles the buttons, sets shouldGetUnreadOnly, and calls
 * loadInbox. Both tabs fetch the same inbox URL; onInboxSuccess fills deliveryObjs, the list the
 * adapter shares, and drops read entries only when the unread tab is active. doRefresh reloads
 * with the current filter. An authentication failure clears the stored user and opens
 * LoggedOutActivity.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.InboxListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.base.YsRefreshableFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends YsRefreshableFragment implements View.OnClickListener {


    // Final Variables
    private static final String INBOX_URL = PritenoApplication.getServerUrl() + "/api/v1/inbox.json";

    private RelativeLayout unreadButton;
    private RelativeLayout newestButton;
    private ImageView newestShadow;
    private ImageView unreadShadow;

    private TextView unreadBtnText;
    private TextView newestBtnText;

    private ListView inboxListView;
    private RelativeLayout inboxLayout;
    private InboxListAdapter inboxAdapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place on every successful
     * load.
     */
    private ArrayList<InboxItem> deliveryObjs = new ArrayList<InboxItem>();
    /**
     * Set by toggleTab before each loadInbox call and read by onInboxSuccess while filtering, so
     * it always matches the tab whose request is in flight.
     */
    private boolean shouldGetUnreadOnly = false;

    /**
     * Holds the layout id of the active tab button, which is the value toggleTab switches on.
     */
    private int selectedId;

    public InboxFragment() {

    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_inbox, container, false);
        // Reset on every view creation, so a recreated view always starts on the newest tab.
        selectedId = R.id.newestButton;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These views are found through the activity, not the fragment view, so their ids must be
        // unique within the activity.
        inboxLayout = (RelativeLayout) getActivity().findViewById(R.id.inboxLayout);
        inboxListView = (ListView) getActivity().findViewById(R.id.listV_main);

        inboxAdapter = new InboxListAdapter(getActivity(), 0, deliveryObjs);
        inboxListView.setAdapter(inboxAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        // Views are looked up and listeners attached again on each resume; this fragment is the
        // click listener for both tab buttons.
        unreadButton = (RelativeLayout) getView().findViewById(R.id.unreadButton);
        newestButton = (RelativeLayout) getView().findViewById(R.id.newestButton);

        newestShadow = (ImageView) getView().findViewById(R.id.shadowNewest);
        unreadShadow = (ImageView) getView().findViewById(R.id.shadowUnread);

        newestButton.setClickable(true);
        newestButton.setOnClickListener(this);

        unreadButton.setClickable(true);
        unreadButton.setOnClickListener(this);

        unreadBtnText = (TextView) getView().findViewById(R.id.unreadButtonText);
        newestBtnText = (TextView) getView().findViewById(R.id.newestButtonText);

        // A non-empty token reloads the remembered tab; otherwise LoggedOutActivity is started
        // with FLAG_ACTIVITY_CLEAR_TOP and nothing is loaded.
        if (PritenoApplication.getInstance().getAuthToken().length() != 0) {
            toggleTab(selectedId);
        } else {
            Intent intent = new Intent(getActivity(), LoggedOutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();

    }

    /**
     * The two cases mirror each other: the chosen tab gets the background color, hides its shadow,
     * shows its selected marker and stops being clickable, while the other tab turns orange with
     * an orange shadow and stays clickable.
     */
    private void toggleTab(int tabId) {
        ImageView unreadSelected = (ImageView) getView().findViewById(R.id.unreadSelected);
        ImageView newestSelected = (ImageView) getView().findViewById(R.id.newestSelected);

        switch (tabId) {
            case R.id.newestButton:

                // Modify newest button
                selectedId = R.id.newestButton;
                newestButton.setBackgroundColor(getResources().getColor(R.color.ys_background));
                newestShadow.setVisibility(View.INVISIBLE);
                newestSelected.setVisibility(View.VISIBLE);

                // Modify unread button
                unreadSelected.setVisibility(View.INVISIBLE);
                unreadButton.setBackgroundColor(getResources().getColor(R.color.orange));
                unreadShadow.setImageDrawable(getResources().getDrawable(R.drawable.ys_dropshadow_orange));
                unreadShadow.setVisibility(View.VISIBLE);

                // Making the active button unclickable means tapping the current tab again sends
                // no request.
                newestButton.setClickable(false);
                unreadButton.setClickable(true);

                newestBtnText.setTextColor(getResources().getColor(R.color.orange));
                unreadBtnText.setTextColor(getResources().getColor(R.color.ys_background));

                shouldGetUnreadOnly = false;
                break;

            case R.id.unreadButton:
                // Modify unread button
                selectedId = R.id.unreadButton;
                unreadButton.setBackgroundColor(getResources().getColor(R.color.ys_background));
                unreadShadow.setVisibility(View.INVISIBLE);
                unreadSelected.setVisibility(View.VISIBLE);
                newestSelected.setVisibility(View.INVISIBLE);

                // Modify newest button
                newestButton.setBackgroundColor(getResources().getColor(R.color.orange));
                newestShadow.setImageDrawable(getResources().getDrawable(R.drawable.ys_dropshadow_orange));
                newestShadow.setVisibility(View.VISIBLE);

                unreadButton.setClickable(false);
                newestButton.setClickable(true);

                unreadBtnText.setTextColor(getResources().getColor(R.color.orange));
                newestBtnText.setTextColor(getResources().getColor(R.color.ys_background));

                shouldGetUnreadOnly = true;
                break;

            // Any other id returns before loadInbox, so nothing is fetched.
            default:
                return;
        }
        // The query string is rebuilt on each tab switch.
        loadInbox(INBOX_URL + ApiCipher.buildEncryptedAndEncodedQueryString(), false, shouldGetUnreadOnly);
    }

    private void loadInbox(final String url, boolean refresh, boolean unreadOnly) {

        PritenoUtilities.dismissErrorText(getActivity());
        // The list and the "no unread" view are hidden and the progress bar shown until a response
        // arrives.
        getView().findViewById(R.id.listV_main).setVisibility(View.GONE);
        getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.no_unread).setVisibility(View.GONE);
        // With a null body this JsonObjectRequest constructor sends a GET.
        JsonObjectRequest req = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server's "success" flag decides the branch; when it is false,
                            // the "info" text is shown both as a toast and in the error banner.
                            if (response.getBoolean("success")) {
                                getActivity().findViewById(R.id.listV_main).setVisibility(View.VISIBLE);
                                getActivity().findViewById(R.id.progressBar1).setVisibility(View.GONE);
                                onInboxSuccess(response);
                            } else {
                                Toast.makeText(getActivity(), response.getString("info"), Toast.LENGTH_LONG).show();
                                getActivity().findViewById(R.id.progressBar1).setVisibility(View.GONE);
                                PritenoUtilities.displayErrorText(getActivity(), response.getString("info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // handle auth errors
                if (VolleyErrorHelper.isAuthFailure(error)) {
                    PritenoApplication.getInstance().clearUser();
                    Intent intent = new Intent(getActivity(), LoggedOutActivity.class);
                    startActivityForResult(intent, 0);
                }

                getActivity().findViewById(R.id.progressBar1).setVisibility(View.GONE);
                PritenoUtilities.displayErrorText(getActivity(),
                        VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });

        // Allows Volley to store this response in its cache.
        req.setShouldCache(true);
        PritenoApplication.getInstance().addToRequestQueue(req,
                "MAIN");

    }

    /**
     * Expects data.inbox as an array whose entries each hold feed.title,
     * feed.avatar_image.mobile2x_url, package.subject, package.id, package.was_opened and
     * delivery.published_at.
     */
    private void onInboxSuccess(JSONObject json) {
        try {
            // Clearing first makes each load replace the list instead of adding to it.
            deliveryObjs.clear();
            JSONArray yaks = json.getJSONObject("data").getJSONArray("inbox");
            int length = yaks.length();
            for (int i = 0; i < length; i++) {

                InboxItem yakIn = new InboxItem();
                yakIn.setTitle(yaks.getJSONObject(i).getJSONObject("feed").getString("title"));
                yakIn.setSubject(yaks.getJSONObject(i).getJSONObject("package").getString("subject"));
                yakIn.setDelId(yaks.getJSONObject(i).getJSONObject("package").getString("id"));
                yakIn.setIsRead(yaks.getJSONObject(i).getJSONObject("package").getBoolean("was_opened"));
                yakIn.setTimestamp(yaks.getJSONObject(i).getJSONObject("delivery").getString("published_at"));
                String img = yaks.getJSONObject(i).getJSONObject("feed").getJSONObject("avatar_image").getString("mobile2x_url");
                yakIn.setImg(img);

                // An entry is dropped only when it is read and the unread tab is active. For
                // example, three entries with was_opened true, false, true keep one item on the
                // unread tab and all three on the newest tab.
                if (!(yakIn.getIsRead() && shouldGetUnreadOnly)) {
                    deliveryObjs.add(yakIn);
                }
            }

            inboxAdapter.notifyDataSetChanged();

            // An empty result shows the "no unread" view on either tab and hides the list.
            if (deliveryObjs.size() == 0) { //if there are no items in the list
                getActivity().findViewById(R.id.no_unread).setVisibility(View.VISIBLE);
                inboxListView.setVisibility(View.GONE);
            }

            // Tapping an entry opens DeliveryActivity with the package id as "delId".
            inboxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    InboxItem delObj = (InboxItem) inboxListView.getItemAtPosition(position);

                    Intent i = new Intent(getActivity(), DeliveryActivity.class);
                    i.putExtra("delId", delObj.getDelId());
                    startActivity(i);
                }
            });

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two tab buttons register this listener, so the id is always one of the cases
        // toggleTab handles.
        toggleTab(v.getId());
    }

    @Override
    public void doRefresh() {
        // Called through YsRefreshableFragment; it reloads using the active tab's filter.
        loadInbox(INBOX_URL + ApiCipher.buildEncryptedAndEncodedQueryString(), true, shouldGetUnreadOnly);
    }

}
