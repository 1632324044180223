/*
 * Shows draft yaks as rows with a title, subject, avatar and audio status indicator, plus edit and
 * delete icons. Tapping edit fetches the draft's package from the server through the shared Volley
 * queue. On success it fills the item with the package's audio and text and opens YakActivity with
 * it. Tapping delete asks for confirmation, deletes the package, cancels any pending "YAK" fetch
 * and drops the row, showing the activity's empty-state view when no drafts remain. Each click
 * listener holds the row position captured when its row was bound.
 */
package com.peldatro.hootloop.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.peldatro.hootloop.YakActivity;
import com.peldatro.hootloop.YakItem;
import com.peldatro.hootloop.PritenoApplication;
import com.peldatro.hootloop.PritenoUtilities;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftYakListAdapter extends ArrayAdapter<YakItem> {

    private LayoutInflater boxInflater;
    /**
     * Built once when the class loads, so it keeps the server URL returned at that moment. Each
     * edit tap appends the package id and the query string from ApiCipher.
     */
    private static String packUrl = PritenoApplication.getServerUrl() + "/api/v1/packages/";
    /**
     * Used only to reach the no_drafts view after the last draft is deleted.
     */
    private Activity activity;

    /**
     * Finds the row's child views by id and stores itself as the row's tag.
     */
    static class DraftViewHolder {
        TextView txt_title;
        TextView txt_subject;
        TextView txt_timestamp;
        ImageView img_avatar;
        ImageView deleteAction;
        ImageView editAction;
        ImageView draftErrorIndicator;
        ProgressBar draftProgressIndicator;

        public DraftViewHolder(View v) {
            img_avatar = (ImageView) v.findViewById(R.id.draftYakavatar);
            txt_subject = (TextView) v.findViewById(R.id.draftYakSubject);
            txt_title = (TextView) v.findViewById(R.id.draftYakTitle);
            deleteAction = (ImageView) v.findViewById(R.id.draftYakDeleteAction);
            editAction = (ImageView) v.findViewById(R.id.draftYakEditAction);
            draftErrorIndicator = (ImageView) v.findViewById(R.id.draftYakErrorIndicator);
            draftProgressIndicator = (ProgressBar) v.findViewById(R.id.draftYakProgressIndicator);
            v.setTag(this);
        }
    }

    /**
     * ArrayAdapter keeps items as its data, so the getItem, remove and getCount calls below all
     * work on that list.
     */
    public DraftYakListAdapter(Context context, int textViewResourceId, ArrayList<YakItem> items, Activity activity) {
        super(context, textViewResourceId, items);
        this.activity = activity;
        boxInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so each bind builds
        // its own holder and listeners for the current position.
        View v = boxInflater.inflate(R.layout.fragment_draft_yak, parent, false);
        DraftViewHolder holder = new DraftViewHolder(v);
        holder.txt_title.setText(getItem(position).getFeedTitle());
        // A subject stored as the literal text "null", or as an empty string, shows the no_subject
        // string instead.
        if(!getItem(position).getSubject().equals("null") && !getItem(position).getSubject().equals("")) {
            holder.txt_subject.setText(getItem(position).getSubject());
        }else{
            holder.txt_subject.setText(R.string.no_subject);
        }
        // The avatar URL may arrive as the text "null". In that case the launcher icon is set
        // directly, and Glide never receives that string.
        if(!"null".equals(getItem(position).getFeedAvatar())) {
            Glide.load(getItem(position).getFeedAvatar())
                    .circleCrop().placeholder(R.drawable.ic_launcher)
                    .animate(android.R.anim.fade_in)
                    .into(holder.img_avatar);
        }else{
            holder.img_avatar.setImageResource(R.drawable.ic_launcher);
        }
        // Error wins over processing, so an item flagged both ways shows only the error icon.
        // Every branch sets both indicators, so neither one keeps a visibility from an earlier
        // state.
        if(getItem(position).hasAudioError()) {
            holder.draftErrorIndicator.setVisibility(View.VISIBLE);
            holder.draftProgressIndicator.setVisibility(View.INVISIBLE);
        }else if(getItem(position).isAudioProcessing()) {
            holder.draftProgressIndicator.setVisibility(View.VISIBLE);
            holder.draftErrorIndicator.setVisibility(View.INVISIBLE);
        }else{
            holder.draftErrorIndicator.setVisibility(View.INVISIBLE);
            holder.draftProgressIndicator.setVisibility(View.INVISIBLE);
        }
        // Both listeners capture this position and act on whatever item sits at that index when
        // tapped. After a delete the list is redrawn, and new listeners are made with the shifted
        // positions.
        holder.deleteAction.setOnClickListener(new imageViewClickListener(position));
        holder.deleteAction.setClickable(true);
        holder.editAction.setOnClickListener(new editDraftClickListener(position));
        holder.editAction.setClickable(true);
        return v;
    }

    /**
     * Takes a package response and starts YakActivity with the item serialized under "yak". A
     * missing data.package, mp3_url, audio_duration or text throws JSONException to the caller
     * before the activity starts. Delivery data is optional.
     */
    private void openYak(YakItem yItem, JSONObject r) throws JSONException {
        final JSONObject pack = r.getJSONObject("data").getJSONObject("package");
        final Bundle bundle = new Bundle();
        // Delivery is read first and its absence is ignored. With no delivery object, start_at and
        // state keep the values the item already had.
        try {
            final JSONObject delivery = r.getJSONObject("data").getJSONObject("delivery");
            yItem.setStartAt(delivery.getString("start_at"));
            yItem.setDeliveryState(delivery.getString("state"));
        } catch (JSONException e) {
        }
        yItem.setAudio(pack.getString("mp3_url"));
        yItem.setAudioDuration(pack.getString("audio_duration"));
        yItem.setText(pack.getString("text"));
        bundle.putSerializable("yak", yItem);
        final Intent i = new Intent(this.getContext(), YakActivity.class);
        i.putExtras(bundle);
        // SINGLE_TOP reuses a YakActivity already at the top of the stack instead of pushing a
        // second one.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.getContext().startActivity(i);
    }

    /**
     * Edit tap: GETs the draft's package and hands a successful response to openYak.
     */
    class editDraftClickListener implements View.OnClickListener {

        int position;

        public editDraftClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            final YakItem dItem = DraftYakListAdapter.this.getItem(position);
            String clickId = dItem.getPackageId();
            // For example, with package id 42 the URL is the server URL, then /api/v1/packages/42,
            // then the encrypted query string.
            String pUrl = packUrl + clickId + ApiCipher.buildEncryptedAndEncodedQueryString();
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, pUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("RESPONSE FROM WEB", response.toString());
                                // A false success flag shows the server's info text. A
                                // JSONException from here or from openYak is only printed, so
                                // nothing opens.
                                if (response.getBoolean("success")) {
                                    openYak(dItem, response);
                                } else {
                                    Toast.makeText(DraftYakListAdapter.this.getContext(), response.getString("info"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Network and HTTP errors are only logged, and the user sees no message.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.e("Error From MyDraftYaksFragment: ", error.getMessage() + "\\" + error.toString());
                            Log.e("Error From MyDraftYaksFragment: ", error.getMessage() + "\\" + error.toString());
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

        // The "YAK" tag lets a draft's delete cancel this request, so a deleted draft is not opened.
        PritenoApplication.getInstance().addToRequestQueue(req, "YAK");

        }
    }

    /**
     * Delete tap: asks for confirmation, then deletes the package through PritenoUtilities and
     * removes the item from this list.
     */
    class imageViewClickListener implements View.OnClickListener {

        int position;

        public imageViewClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            final YakItem p = DraftYakListAdapter.this.getItem(position);
            Log.d("PACKAGE ID", p.getPackageId());
            String alert = DraftYakListAdapter.this.getContext().getResources().getString(R.string.del_draft_consent);
            // Not cancelable, so the dialog closes only through yes or no, and no does nothing.
            new AlertDialog.Builder(DraftYakListAdapter.this.getContext())
                    .setMessage(alert)
                    .setCancelable(false)
                    .setPositiveButton(DraftYakListAdapter.this.getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PritenoUtilities.deletePackage(DraftYakListAdapter.this.getContext(), p.getPackageId());
                            // Cancels every queued request tagged "YAK", including edit fetches
                            // started for other drafts.
                            PritenoApplication.getInstance().getRequestQueue().cancelAll("YAK");
                            /**
                             * Just remove the item from the list
                             */
                            DraftYakListAdapter.this.remove(getItem(position));
                            // The getItem call above resolves to this adapter's method because the
                            // listener is an inner class. Redrawing rebinds the remaining rows
                            // with their new positions.
                            DraftYakListAdapter.this.notifyDataSetChanged();
                            // Once the last draft is gone, the no_drafts view is shown. This
                            // requires the constructor's activity to contain a view with that id.
                            if(DraftYakListAdapter.this.getCount() == 0)
                                activity.findViewById(R.id.no_drafts).setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(DraftYakListAdapter.this.getContext().getResources().getString(R.string.no), null).show();
        }
    }
}
