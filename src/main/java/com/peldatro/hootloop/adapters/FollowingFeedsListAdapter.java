/*
 * Lists feeds with a follow toggle and a settings gear on each row, and changes subscriptions
 * through the server. Each row's toggle and gear carry the SubscriptionItem as their tag, so click
 * handlers read the item from the clicked view. Tapping the toggle on an unsubscribed item POSTs a
 * new subscription. On a subscribed item it first asks for confirmation, then DELETEs the
 * subscription by its id. After a successful reply the item's flag is updated and setBtn restyles
 * that row, while the gear opens FeedActivity for the feed.
 */
package com.peldatro.hootloop.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.peldatro.hootloop.SubscriptionItem;
import com.peldatro.hootloop.VolleyErrorHelper;
import com.peldatro.hootloop.PritenoApplication;
import com.priteno.ApiCipher;
import com.priteno.FeedActivity;
import com.priteno.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowingFeedsListAdapter extends ArrayAdapter<SubscriptionItem> {

    private LayoutInflater boxInflater;
    private Activity activity;
    private Context ctx;
    /**
     * Holds the adapter's real data. Both constructors pass no items to ArrayAdapter, so getCount
     * and getItem are overridden to read this list, and ArrayAdapter's own add or remove would not
     * touch it.
     */
    private ArrayList<SubscriptionItem> followList;
    /**
     * When true, the gear's FeedActivity intent gets the isDrillDown extra.
     */
    private Boolean fromSearch = false;

    public FollowingFeedsListAdapter(Context context, int textViewResourceId, ArrayList<SubscriptionItem> items) {
        super(context, 0);
        followList = items;
        boxInflater = LayoutInflater.from(context);
    }

    /**
     * This constructor sets fromSearch to true and keeps the context as ctx and activity. The cast
     * throws ClassCastException unless context is an Activity.
     */
    public FollowingFeedsListAdapter(Context context, int textViewResourceId, ArrayList<SubscriptionItem> items, Boolean fromSearch) {
        super(context, 0);
        followList = items;
        boxInflater = LayoutInflater.from(context);
        this.fromSearch = true;
        ctx = context;
        activity = (Activity) context;
    }

    public int getCount() {
        return followList.size();
    }

    public SubscriptionItem getItem(int position) {
        return followList.get(position);
    }

    /**
     * Ids are row positions, not item ids.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row and holder are built on every call, and convertView is not reused.
        View v = boxInflater.inflate(R.layout.fragment_following_feed, parent, false);
        final FollowedViewHolder holder = new FollowedViewHolder(v);
        holder.title.setText(followList.get(position).getTitle());
        if(!"null".equals(followList.get(position).getImg())) {
            Glide.load(followList.get(position).getImg())
                    .circleCrop().placeholder(R.drawable.ic_launcher)
                    .animate(android.R.anim.fade_in)
                    .into(holder.img);
        }else{
            holder.img.setImageResource(R.drawable.ic_launcher);
        }
        // Styles the row from the item's current flag. The toggle handlers below restyle the same
        // views in place after a server reply.
        setBtn(followList.get(position).isSubscribed(), holder.btnFollow, holder.settings);
        // Tagging both views with the item lets each listener find it without keeping the
        // position.
        holder.btnFollow.setTag(followList.get(position));
        holder.settings.setTag(followList.get(position));
        holder.settings.setClickable(true);
        holder.settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SubscriptionItem setItem = (SubscriptionItem) v.getTag();
                final Intent si = new Intent(v.getContext(), FeedActivity.class);
                si.putExtra("feedId", setItem.getId());
                // Only adapters built with the search constructor add isDrillDown.
                if(fromSearch)
                    si.putExtra("isDrillDown", true);
                v.getContext().startActivity(si);
            }
        });
        holder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SubscriptionItem clickItem = (SubscriptionItem) v.getTag();
                TextView followButton = (TextView) v;
                final ImageView gear = holder.settings;
                // Branches on the item's flag, which subscribe and finalizeUnsub change only after
                // a successful server reply. Until a reply arrives, a second tap takes the same
                // branch.
                if(clickItem.isSubscribed()){
                    unsubscribe(clickItem, followButton, gear);
                }else{
                    subscribe(clickItem, followButton, gear); //user is not yet subscribed so subscribe.
                }
            }
        });
        return v;
    }

    /**
     * Sends {"content_feed_id": feed id} to /api/v1/subscriptions. Volley's JsonObjectRequest uses
     * POST when a body is given and no method is named.
     */
    private void subscribe(SubscriptionItem subItem, TextView cBtn, ImageView optsGear) {
        final JSONObject sub = new JSONObject();
        try {
            final String subUrl = PritenoApplication.getServerUrl() + "/api/v1/subscriptions" + ApiCipher.buildEncryptedAndEncodedQueryString();
            sub.put("content_feed_id", subItem.getId());
            JsonObjectRequest req = new JsonObjectRequest( subUrl, sub, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Boolean result = false;
                    String info = null;
                    String newSubId = null;
                    try {
                        // Both fields are read in one try. If info is missing, success has already
                        // been read, so a successful reply still goes on with info null.
                        result = response.getBoolean("success");
                        info = response.getString("info");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(result){
                        try {
                            // If the reply lacks a subscription id, newSubId stays null and the
                            // item is still marked subscribed with that value.
                            newSubId = response.getJSONObject("data").getJSONObject("subscription").getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The stored id is what finalizeUnsub later puts into its DELETE URL.
                        subItem.setSubId(newSubId);
                        subItem.setSubscribed(true);
                        Toast.makeText(FollowingFeedsListAdapter.this.getContext(), FollowingFeedsListAdapter.this.getContext().getResources().getString(R.string.subscribe_success ) + " " + subItem.getTitle(), Toast.LENGTH_SHORT).show();
                        setBtn(true, cBtn, optsGear);
                    }else{
                        // A false success shows the server's info text as a long toast.
                        Toast.makeText(FollowingFeedsListAdapter.this.getContext(), info, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    // VolleyErrorHelper turns the error into a user-facing message for the toast.
                    Toast.makeText(FollowingFeedsListAdapter.this.getContext(), VolleyErrorHelper.getMessage(error, FollowingFeedsListAdapter.this.getContext()), Toast.LENGTH_LONG).show();
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            // Added without a tag, unlike the "MAIN" request that loads the following list.
            PritenoApplication.getInstance().addToRequestQueue(req);
        }catch(JSONException e1) {
            // Only sub.put can throw in this try, so on this path no request is queued.
            Log.e("JSON ERROR FROM SUBSCRIBE", e1.getMessage());
            Toast.makeText(FollowingFeedsListAdapter.this.getContext(), "Subsciption Error", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Confirmation step. The message joins unsub_from, the feed title and unsub_remove_warning.
     * The dialog can't be dismissed otherwise, and only yes goes on to finalizeUnsub.
     */
    private void unsubscribe(SubscriptionItem subItem, TextView btn, ImageView opts){
        new AlertDialog.Builder(FollowingFeedsListAdapter.this.getContext())
                .setMessage(FollowingFeedsListAdapter.this.getContext().getResources().getString(R.string.unsub_from) +
                        " " +  subItem.getTitle() + ".  "
                        + FollowingFeedsListAdapter.this.getContext().getResources().getString(R.string.unsub_remove_warning))
                .setCancelable(false)
                .setPositiveButton(FollowingFeedsListAdapter.this.getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finalizeUnsub(subItem, btn, opts);
                    }
                })
                .setNegativeButton(FollowingFeedsListAdapter.this.getContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // no action
                    }
                }).show();
    }

    /**
     * DELETEs /api/v1/subscriptions/{subId}, using the subscription id rather than the feed id. On
     * success the item is marked unsubscribed and restyled but stays in the list.
     */
    private void finalizeUnsub(SubscriptionItem subItem, TextView btn, ImageView gear){
        String unSubUrl = PritenoApplication.getServerUrl() + "/api/v1/subscriptions/" + subItem.getSubId() + ApiCipher.buildEncryptedAndEncodedQueryString();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, unSubUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Boolean res = false;
                String inf = null;
                try {
                    res = response.getBoolean("success");
                    inf  = response.getString("info");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The flag and styling change only on success. Otherwise the server's info is
                // shown and the row keeps its subscribed look.
                if(res) {
                    Toast.makeText(FollowingFeedsListAdapter.this.getContext(), FollowingFeedsListAdapter.this.getContext().getResources().getString(R.string.unsub_success ) + " " + subItem.getTitle(), Toast.LENGTH_SHORT).show();
                    subItem.setSubscribed(false);
                    setBtn(false, btn, gear);
                }else{
                    Toast.makeText(FollowingFeedsListAdapter.this.getContext(), inf, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(FollowingFeedsListAdapter.this.getContext(), VolleyErrorHelper.getMessage(error, FollowingFeedsListAdapter.this.getContext()), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };
        // The row changes only when this reply arrives. Nothing on screen changes between the yes
        // tap and the response.
        PritenoApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Subscribed gets a green background, the subscribed text and a visible gear. Otherwise the
     * button turns blue with the subscribe text, and the gear is made INVISIBLE, which hides it
     * but keeps its space in the layout. The text is white either way.
     */
    private void setBtn(Boolean isSub, TextView button, ImageView gear) {
        if(isSub){
            button.setBackgroundColor(button.getResources().getColor(R.color.ys_green));
            button.setText(R.string.subscribed);
            button.setTextColor(button.getResources().getColor(R.color.white));
            gear.setVisibility(View.VISIBLE);
        }else {
            button.setBackgroundColor(button.getResources().getColor(R.color.ys_blue));
            button.setText(R.string.subscribe);
            button.setTextColor(button.getResources().getColor(R.color.white));
            gear.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finds the row's avatar, title, gear and toggle by id and stores itself as the row's tag.
     */
    static class FollowedViewHolder {
        ImageView img;
        TextView title;
        ImageView settings;
        TextView btnFollow;

        public FollowedViewHolder(View v) {
            img = (ImageView) v.findViewById(R.id.followingAvatar);
            title = (TextView) v.findViewById(R.id.followingTitle);
            settings = (ImageView) v.findViewById(R.id.followingSettings);
            btnFollow = (TextView) v.findViewById(R.id.followingToggle);
            v.setTag(this);
        }
    }
}
