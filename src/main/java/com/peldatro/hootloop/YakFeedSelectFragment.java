/*
 * Fetches a feed list from the server and shows it in a list, with a progress bar while loading,
 * an empty-state panel and a create panel. onActivityCreated binds the views and wires the adapter
 * to the shared feeds list. onResume then either starts LoginActivity when no auth token is stored
 * or calls getFeedData. getFeedData queues a Volley GET whose success callback passes the JSON to
 * createFeedList, which refills feeds, refreshes the adapter and switches between the list and the
 * empty view. Item clicks are forwarded by position to the hosting activity through
 * listFragItemClickListener.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.FeedListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YakFeedSelectFragment extends Fragment{
	/**
	 * Being static final, the URL is built once when the class initializes, from whatever
	 * getServerUrl returns at that moment.
	 */
	private static final String FEEDS_URL = PritenoApplication.getServerUrl() + "/api/v1/myfeeds.json";
	private FeedListAdapter adapter;
	private ListView listView;
	/**
	 * The same instance is handed to the adapter, so createFeedList changes it in place and then
	 * notifies the adapter rather than replacing the list.
	 */
	private ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();
	private ProgressBar bar;
	private RelativeLayout empty;
	private RelativeLayout create;
	private ImageView shadow;
	listFragItemClickListener ifaceClick;
	
	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity does not implement the listener, the cast exception is dropped and
			// ifaceClick keeps its old value, null on first attach.
			ifaceClick = (listFragItemClickListener) activity;
		}
		catch (Exception e)
		{}
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_yakfeedselect,
                container, false);
        return v;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	
		// getView is non-null here because onCreateView already returned the inflated layout;
		// these fields must be set before onResume calls getFeedData, which uses bar at once.
		listView = (ListView) getView().findViewById(R.id.listV_myfeeds);
		adapter = new FeedListAdapter(getActivity(), 0, feeds);
		listView.setAdapter(adapter);
		bar = (ProgressBar) getView().findViewById(R.id.progressBarFeed);
		create = (RelativeLayout) getView().findViewById(R.id.myfeeds_create);
		shadow = (ImageView) getView().findViewById(R.id.myfeeds_create_shadow);
		empty = (RelativeLayout) getView().findViewById(R.id.empty_myfeeds);
		super.onActivityCreated(savedInstanceState);
	}
	
	public void onResume() {
		final String authToken = PritenoApplication.getInstance().getAuthToken ();
    	// Without a token nothing is fetched; the fragment resumes again after the login screen
    	// closes, and this check then runs once more.
    	if(authToken == null)
    	{
    		Intent i = new Intent(getActivity(),LoginActivity.class);
    		startActivityForResult(i,0);
    	}
    	else
    	{
    		// Every resume refetches the feeds and installs a fresh cancel listener.
    		getFeedData(authToken);
    		TextView cancelButton = (TextView) getView().findViewById(R.id.btn_feed_cancel);
    		cancelButton.setOnClickListener( new android.view.View.OnClickListener()
    		{
				@Override
				public void onClick(android.view.View v) 
				{
					getActivity().onBackPressed();
				}  		
    		});
    	}
		super.onResume();
	}
    
	//fetch the feed data from the priteno server
    public void getFeedData(String authToken)
    {
    	Context context = getActivity().getApplicationContext();
    	String feedUrl = FEEDS_URL + ApiCipher.buildEncryptedAndEncodedQueryString();
    	bar.setVisibility(View.VISIBLE);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, feedUrl, null, 
            new Response.Listener<JSONObject>() { 
                @Override 
                public void onResponse(JSONObject response) { 
                	try 
                	{
                		// The bar is hidden and the create panel shown before parsing, so they
                		// stay that way even if parsing then throws.
                		bar.setVisibility(View.GONE);
                		create.setVisibility(View.VISIBLE);
                		shadow.setVisibility(View.VISIBLE);
                		createFeedList(response);
					} 
                	catch (JSONException e) 
                	{
						e.printStackTrace();
						// A parse failure can leave feeds cleared or only partly filled, so the
						// adapter is told to redraw from its current contents.
						adapter.notifyDataSetChanged();
						PritenoUtilities.displayErrorText(getActivity(), getString(R.string.generic_error));
					} 
                	catch (Exception e) 
                	{
						e.printStackTrace();
					} 
                    } 
                }, new Response.ErrorListener() { 
                            @Override 
                            public void onErrorResponse(VolleyError error) { 
                        		bar.setVisibility(View.GONE);
                        		// On a network or HTTP error the list is left unchanged; only the
                        		// bar is hidden and a message derived from the error is shown.
                        		PritenoUtilities.displayErrorText(getActivity(), VolleyErrorHelper.getMessage(error, context));
                            } 
                    }) { 
                	@Override
                	public Map<String, String> getHeaders() throws AuthFailureError  
                    {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept","application/json");
                        headers.put("Content-Type","application/json");
                        return headers;
                    }
                };
        // A 5000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry waits
        // 5000 + 5000 × 1.0 = 10000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        PritenoApplication.getInstance().addToRequestQueue(req, "YAK");	
    }
   
    //populates the listview using the adapter
    private void createFeedList(JSONObject json) throws JSONException
    {
    	// Clearing first keeps repeated fetches from stacking duplicate entries.
    	feeds.clear();
    	FeedItem item = null;
    	// A missing "data", "feeds" or any per-item field throws JSONException before
    	// notifyDataSetChanged; the caller's catch then tells the adapter and shows an error.
    	JSONArray feedArray = json.getJSONObject("data").getJSONArray("feeds");
    	int length = feedArray.length();
    	for (int index = 0; index < length; index++)
    	{
        	item = new FeedItem();
        	item.setId(feedArray.getJSONObject(index).getString("id"));
    		item.setTitle(feedArray.getJSONObject(index).getString("title"));
    		item.setDescription(feedArray.getJSONObject(index).getString("description"));
    		item.setYaks( feedArray.getJSONObject(index).getInt("package_count"));
    		item.setSubs(feedArray.getJSONObject(index).getInt("subscription_count"));
    		item.setImg(feedArray.getJSONObject(index).getJSONObject("avatar_image").getString("mobile2x_url"));
    		// Since the list was just cleared, index always equals the current size, so each item
    		// is appended in server order.
    		feeds.add(index,item);
    	}
    	adapter.notifyDataSetChanged();
    	// An empty "feeds" array gives size 0, which hides the list and shows the empty panel.
    	if (feeds.size() < 1) {
			listView.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		// Installed only after a successful parse; the clicked position is also the index into
		// feeds.
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				ifaceClick.onListFragItemClick(position);
			}
		});
    }
    /**
     * To receive item clicks, the hosting activity must implement this interface.
     */
    public interface listFragItemClickListener
    {
        public void onListFragItemClick (int position);
    }
}
