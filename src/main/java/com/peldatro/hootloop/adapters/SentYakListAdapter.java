/*
 * Shows sent packages, each row with a title, subject, timestamp, avatar and recall icon. The
 * adapter keeps its own reference, feedList, to the same list it passes to ArrayAdapter, and
 * getCount and getItem read that list directly. Tapping recall opens a consent dialog. Continuing
 * sends a Volley DELETE for the package id with the ApiCipher query string. On success a message
 * is shown, matching entries are removed from feedList, and the list is refreshed. Otherwise the
 * server's "info" text or a message from VolleyErrorHelper is shown.
 */
package com.peldatro.hootloop.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.peldatro.hootloop.PackageItem;
import com.peldatro.hootloop.VolleyErrorHelper;
import com.peldatro.hootloop.PritenoApplication;
import com.peldatro.hootloop.PritenoUtilities;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SentYakListAdapter extends ArrayAdapter<PackageItem> {

    private LayoutInflater boxInflater;
    /**
     * Same list object as the one given to super. Removals made in recallYak therefore change what
     * getCount and getItem return.
     */
    private ArrayList<PackageItem> feedList;

    public SentYakListAdapter(Context context, int textViewResourceId, ArrayList<PackageItem> items) {
        super(context, textViewResourceId, items);
        feedList = items;
        boxInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return feedList.size();
    }

    @Override
    public PackageItem getItem(int position) {
        return feedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids shift when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = boxInflater.inflate(R.layout.fragment_sent_yak, parent, false);

        //Use view holder pattern
        SentViewHolder holder = new SentViewHolder(v);

        // Both the literal text "null" and an empty subject show the no_subject resource.
        if(feedList.get(position).getSubject().equals("null") || feedList.get(position).getSubject().equals("")) {
            holder.txt_subject.setText(R.string.no_subject);
        }
        else{
            holder.txt_subject.setText(feedList.get(position).getSubject());
        }
        holder.txt_title.setText(feedList.get(position).getTitle());
        holder.txt_timestamp.setText(feedList.get(position).getTimeStamp());

        // The literal text "null" means no avatar, and the launcher icon is shown instead.
        if(!feedList.get(position).getImg().equals("null")) {
            Glide.load(feedList.get(position).getImg()).circleCrop()
                        .placeholder(R.drawable.ic_launcher)
                        .animate(android.R.anim.fade_in).into(holder.img_avatar);
        }
        else{
            holder.img_avatar.setImageResource(R.drawable.ic_launcher);
        }

        // Each bind attaches a new listener that carries this row's position.
        holder.img_recall.setOnClickListener(new recallYakClickListener(position));

        return v;
    }

    /**
     * Asks before recalling. The dialog is not cancelable, and the cancel button's null listener
     * only dismisses it.
     */
    private void showRecallConsent(final String packageId, final int position){
       Resources resource = getContext().getResources();
       String message = resource.getString(R.string.recall_yak_consent);

       AlertDialog.Builder diagBuilder = new AlertDialog.Builder(getContext());
       diagBuilder.setCancelable(false);
       diagBuilder.setMessage(message);
       diagBuilder.setIcon(R.drawable.ic_launcher);
       diagBuilder.setTitle(R.string.delete_yak_header);

       diagBuilder.setPositiveButton(resource.getString(R.string.continue1),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         // Sends the request first, then closes the dialog. The result arrives
                         // later through the Volley callbacks.
                         recallYak(packageId, position);
                         dialog.dismiss();
                    }
                });

       diagBuilder.setNegativeButton(resource.getString(R.string.cancel),null);

       AlertDialog recallAlert = diagBuilder.create();
       recallAlert.show();
    }

    private void recallYak(final String packageId, final int position){

        // The delete target is the server URL, then the packages path, then the package id, then
        // the query string.
        String deleteUrl = PritenoApplication.getServerUrl() + "/api/v1/packages/" + packageId +
                                            ApiCipher.buildEncryptedAndEncodedQueryString();

        JsonObjectRequest recallReq = new JsonObjectRequest(Request.Method.DELETE, deleteUrl, null,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("DELETE YAK RESPONSE",response.toString());

                        try{
                            // A missing "success" key, or a missing "info" key on failure, throws
                            // JSONException. The empty catch then leaves the list unchanged and
                            // shows no message.
                            Boolean success = response.getBoolean("success");
                            if(success){
                                PritenoUtilities.showDeleteResponse(PritenoApplication.getInstance()
                                        .getString(R.string.yak_recalled), getContext());
                                // Removes the recalled package by its id, wherever it sits once
                                // the response arrives, then refreshes the list.
                                for (int i = feedList.size() - 1; i >= 0; i--) {
                                    if (feedList.get(i).getPackageId().equals(packageId)) feedList.remove(i);
                                }
                                notifyDataSetChanged();
                            }
                            else{
                                // On a false success flag, the server's own "info" text is shown
                                // to the user.
                                String info = response.getString("info");
                                PritenoUtilities.showDeleteResponse(info , getContext());
                            }

                        }catch(JSONException je){}
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                       // Network or HTTP failures are turned into a readable message by
                       // VolleyErrorHelper and shown the same way as server replies.
                       String msg = VolleyErrorHelper.getMessage(error,getContext());
                       PritenoUtilities.showDeleteResponse(msg,getContext());
                    }
                });
        // Queued without a tag, unlike the edit request in the scheduled adapter.
        PritenoApplication.getInstance().addToRequestQueue(recallReq);
    }

    static class SentViewHolder {
        ImageView img_avatar;
        ImageView img_recall;
        TextView txt_subject;
        TextView txt_timestamp;
        TextView txt_title;

        public SentViewHolder(View v) {

            img_avatar = (ImageView) v.findViewById(R.id.sentYakavatar);
            img_recall = (ImageView) v.findViewById(R.id.sentYakRecall);
            txt_subject = (TextView) v.findViewById(R.id.sentYakSubject);
            txt_timestamp = (TextView) v.findViewById(R.id.sentYakTimeStamp);
            txt_title = (TextView) v.findViewById(R.id.sentYakTitle);
            // Stores the holder as the row's tag, although getView builds a new holder for every
            // row.
            v.setTag(this);
         }
    }

    /**
     * Keeps the bind-time position and looks up the package id from feedList only when tapped.
     */
    class recallYakClickListener implements View.OnClickListener{

        int position;

        public recallYakClickListener(int pos){
            this.position = pos;
        }

        @Override
        public void onClick(View v) {

            PackageItem dItem = getItem(position);
            final String clickId =  dItem.getPackageId();

            /* Confirm Decision */
            showRecallConsent(clickId, position);

        }
    }

} // end class SentYakListAdapter
