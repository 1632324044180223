/*
 * Shows the user's sent packages in a list. Each resume calls doRefresh, which opens the login
 * screen when there is no auth token and otherwise calls getMyYaks to queue a GET request. The
 * response listener hides the progress bar, then either shows the server's "info" text in a toast
 * or passes the JSON to createList, which refills packageList, the list the adapter also holds.
 * onActivityCreated must wire the list view, adapter, progress bar and empty-state text before any
 * refresh uses them. Tapping a row opens DeliveryActivity with that row's PackageItem.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.SentYakListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.base.YsRefreshableFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySentYaksFragment extends YsRefreshableFragment {
	/**
	 * The adapter gets this same list in onActivityCreated, so it is only ever changed in place
	 * and followed by notifyDataSetChanged, never replaced.
	 */
	private ArrayList<PackageItem> packageList = new ArrayList<PackageItem>();
	/**
	 * Built once, when the class loads; the query string is appended fresh for each request.
	 */
	private static final String DATA_URL = PritenoApplication.getServerUrl() + "/api/v1/packages/sent";
	private ListView sentYakView;
	private SentYakListAdapter adapt;
	private ProgressBar bar;
	private TextView noSent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sent_yaks, container, false);
		
		
		return v;
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
	}
	
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		sentYakView = (ListView) getView().findViewById(R.id.sentYakList);
		adapt = new SentYakListAdapter(getParentFragment().getActivity(), 0, this.packageList);
		sentYakView.setAdapter(adapt);
		// The progress bar is in the parent fragment's layout, not this one, so the parent's view
		// must already exist here.
		bar = (ProgressBar) this.getParentFragment().getView().findViewById(R.id.progressBarSentYaks);
		noSent = (TextView) getView().findViewById(R.id.no_sent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume reloads the list each time this tab is shown again.
		doRefresh();
	}
	
	private void getMyYaks(String token) {
		// The bar is shown here and hidden in both listeners, so it stays visible until the
		// request either succeeds or fails.
		bar.setVisibility(View.VISIBLE);
		PritenoUtilities.dismissErrorText(getActivity());
        JsonObjectRequest req = new JsonObjectRequest(Method.GET, DATA_URL + ApiCipher.buildEncryptedAndEncodedQueryString(), null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                	// A fragment that was left before the answer came has nothing to show it in.
                	if(!isAdded())
                		return;
                	if(bar != null)
                		bar.setVisibility(View.GONE);
                	try {
						if(!response.getBoolean("success")) {
							Toast.makeText(getActivity().getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
							
						} else {
							createList(response);
						}
					} catch (JSONException e) {
						// A malformed response is only logged, and no message is shown; the list
						// shows what createList left in it.
						e.printStackTrace();
						adapt.notifyDataSetChanged();
					}
                    
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	if(!isAdded())
                		return;
                	if(bar != null)
                		bar.setVisibility(View.GONE);
    				
    				// Failures show text in the parent activity, worded by VolleyErrorHelper,
    				// rather than a toast.
    				PritenoUtilities.displayErrorText(getParentFragment().getActivity(), VolleyErrorHelper.getMessage(error, getParentFragment().getActivity()));
                }
            }) {
        	
        	/**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
		    
		    };
		// Queued under the "MAIN" tag.
		PritenoApplication.getInstance().addToRequestQueue(req, "MAIN");
		
	}
	
	/**
	 * Expects data.sent to be an array whose elements each hold a "package" and a "feed" object.
	 * Any missing key throws JSONException partway through, which leaves packageList holding the
	 * rows built so far. For example, an array of two elements gives two rows and a visible list,
	 * while an empty array shows no_sent and hides the list.
	 */
	private void createList(JSONObject r) throws JSONException {

		try {
											
			// Looked up through the activity; a null activity or view only logs the
			// NullPointerException, and the list is still rebuilt.
			getActivity().findViewById(R.id.no_sent).setVisibility(View.GONE);
		} catch(NullPointerException npe) {
			npe.printStackTrace();
		}
		// Cleared first so that a refresh replaces the rows instead of appending duplicates.
		packageList.clear();
		JSONArray packageArray = r.getJSONObject("data").getJSONArray("sent");
		int packageNum = packageArray.length();
		//if there are messages, then build the list
		if(packageNum > 0) {
			noSent.setVisibility(View.GONE);
			
			for (int i = 0; i < packageNum; i++) {
				PackageItem p = new PackageItem();
				JSONObject fData = packageArray.getJSONObject(i)
						.getJSONObject("feed");
				JSONObject pData = packageArray.getJSONObject(i)
						.getJSONObject("package");
	
				p.setPackageId(pData.getString("id"));
				p.setSubject(pData.getString("subject"));
				// published_at is turned into relative time text for display.
				p.setTimeStamp(PritenoUtilities.getRelativeTimestamp(getParentFragment().getActivity(), pData.getString("published_at")));
				p.setId(fData.getString("id"));
				p.setTitle(fData.getString("title"));
				p.setImg(fData.getJSONObject("avatar_image").getString(
						"mobile2x_url"));
	
				// add the package to the list
				packageList.add(p);
	
			}
			adapt.notifyDataSetChanged();
			
			sentYakView.setVisibility(View.VISIBLE);
			
			// Set again on each non-empty refresh, replacing the previous listener.
			sentYakView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	ListView yakList = (ListView) getView().findViewById(R.id.sentYakList);
			    	PackageItem p = (PackageItem) yakList.getItemAtPosition(position);
			    	Bundle b = new Bundle();
			    	b.putSerializable("yak",p);
			    	// The package id goes in as "delId", and "isSent" marks the row as coming from
			    	// the sent list.
			    	b.putString("delId", p.getPackageId());
			    	b.putBoolean("isSent", true);
			    	Intent intent = new Intent(getParentFragment().getActivity(), DeliveryActivity.class);
					intent.putExtras(b);
					startActivity(intent);
					
			    }
			  });
		
		} else {
			// An empty array shows the no_sent text and hides the list.
			noSent.setVisibility(View.VISIBLE);
			sentYakView.setVisibility(View.GONE);
		}
	}

	@Override
	public void doRefresh() {
		// get session token
		String token = PritenoApplication.getInstance().getAuthToken();
		// if there's no token, then we know we're not logged in
		if (token == null) {
			Intent intent = new Intent(this.getParentFragment().getActivity(),
					LoginActivity.class);
			startActivity(intent);
		} else {

			getMyYaks(token);
		}
		
	}
	
}
