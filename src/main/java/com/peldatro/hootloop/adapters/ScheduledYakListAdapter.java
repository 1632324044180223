/*
 * Fills each scheduled-yak row with the item's feed title, its subject or a no-subject
 * placeholder, its start time, an avatar, and an error or progress indicator. Rows that are not
 * dummies get an edit icon. Tapping it shows a confirmation dialog. Confirming sends a Volley GET
 * for that package, built from the shared static packUrl, the package id and the ApiCipher query
 * string. A successful response copies the package's audio URL, duration and text into the item,
 * which then travels as a serializable extra to YakActivity.
 */
package com.peldatro.hootloop.adapters;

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
import com.priteno.ApiCipher;
import com.priteno.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledYakListAdapter extends ArrayAdapter<YakItem> {

    /**
     * Built once, when the class initialises, from getServerUrl(). Each edit request appends a
     * package id and the query string to it.
     */
    private static String packUrl = PritenoApplication.getServerUrl() + "/api/v1/packages/";

    private LayoutInflater boxInflater;

    public ScheduledYakListAdapter(Context context, int textViewResourceId, ArrayList<YakItem> yItems) {
        super(context, textViewResourceId, yItems);

        boxInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Passing false uses parent only for layout parameters without attaching the row, because
        // the ListView attaches the returned view itself. A fresh row and holder are made on every
        // call.
        View v = boxInflater.inflate(R.layout.fragment_scheduled_yak, parent, false);
        final YakItem item =  getItem(position);

        SchedViewHolder holder = new SchedViewHolder(v);
        holder.txt_title.setText(getItem(position).getFeedTitle());

        // When hasSubject() is false the localized no_subject text is shown instead of an empty
        // line.
        if(!item.hasSubject()) {
            holder.txt_subject.setText(getContext().getResources().getString(R.string.no_subject));
        }
        else {
            holder.txt_subject.setText(item.getSubject());
        }

        holder.txt_time.setText(item.getStartAtForUI());
        String img = item.getFeedAvatar();

        try {
            // The literal text "null" counts as no avatar. A real null makes equals throw, and the
            // catch below shows the launcher icon instead.
            if(!img.equals("null")) {
                Glide.load(img).circleCrop()
                        .placeholder(R.drawable.ic_launcher)
                        .animate(android.R.anim.fade_in).into(holder.img_avatar);
            }
            else{
                holder.img_avatar.setImageResource(R.drawable.ic_launcher);
            }
        }
        catch(NullPointerException npe){
            holder.img_avatar.setImageResource(R.drawable.ic_launcher);
        }

        // The error check comes first, so an item that both has an audio error and is processing
        // shows only the error indicator. Neither flag leaves both indicators hidden.
        if (getItem(position).hasAudioError()) {
            holder.schedErrorIndicator.setVisibility(View.VISIBLE);
            holder.schedProgressIndicator.setVisibility(View.INVISIBLE);
        } else if (getItem(position).isAudioProcessing()) {
            holder.schedProgressIndicator.setVisibility(View.VISIBLE);
            holder.schedErrorIndicator.setVisibility(View.INVISIBLE);
         } else {
            holder.schedErrorIndicator.setVisibility(View.INVISIBLE);
            holder.schedProgressIndicator.setVisibility(View.INVISIBLE);
       }

       // Dummy rows hide the edit icon and the subject and get no click listener.
       if (item.isDummy()) {
            holder.edit.setVisibility(View.INVISIBLE);
            holder.txt_subject.setVisibility(View.INVISIBLE);
        } else {
            holder.edit.setOnClickListener(new editViewClickListener(position));
            // Without this the icon can take focus, which in a ListView row can stop taps on the
            // row from reaching the list.
            holder.edit.setFocusable(false);
        }

        return v;
    }

    /**
     * Holds the looked-up child views for one row. It is made from each newly inflated view and is
     * not stored on it.
     */
    class SchedViewHolder {
        TextView txt_time;
        TextView txt_title;
        TextView txt_subject;
        ImageView img_avatar;
        ImageView edit;
        ImageView schedErrorIndicator;
        ProgressBar schedProgressIndicator;

        public SchedViewHolder(View v) {

            txt_time = v.findViewById(R.id.schedYakTime);
            txt_title = v.findViewById(R.id.schedYakTitle);
            txt_subject = v.findViewById(R.id.schedYakSubject);
            img_avatar = v.findViewById(R.id.schedYakAvatar);
            edit = v.findViewById(R.id.schedYakEdit);
            schedErrorIndicator = v.findViewById(R.id.schedYakErrorIndicator);
            schedProgressIndicator = v.findViewById(R.id.schedYakProgressIndicator);
        }
    }

    /**
     * Keeps the row position from bind time. The item is fetched with getItem only when the icon
     * is tapped.
     */
    private class editViewClickListener implements View.OnClickListener{

        int position;

        public editViewClickListener(int pos){
            this.position = pos;
        }

        @Override
        public void onClick(final View v) {

            final YakItem yItem = getItem(position);
            final String clickId =  yItem.getPackageId();
            String message = getContext().getResources().getString(R.string.edit_scheduled_warning);

            // Not cancelable, so the dialog closes only through its buttons. The cancel button has
            // a null listener and just dismisses it.
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getContext().getResources().getString(R.string.proceed),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The URL is the packages base, then the package id, then the
                                    // query string from ApiCipher, in that order.
                                    final String pUrl = packUrl + clickId + ApiCipher.buildEncryptedAndEncodedQueryString();

                                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, pUrl, null,

                                            new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    try {
                                                        Log.d("RESPONSE FROM WEB",response.toString());
                                                        // getBoolean throws JSONException when "success" is
                                                        // missing. That is caught and printed, and no screen
                                                        // opens. A false value also does nothing.
                                                        boolean success = response.getBoolean("success");
                                                        if (success) {
                                                            // Uses the tapped view's context to start the
                                                            // activity.
                                                            reDirect(yItem, response, v.getContext());
                                                        }
                                                    } catch(JSONException e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                          // Failures are only logged, and the user sees no
                                          // message.
                                          VolleyLog.e("Error From MySchedYaksFragment: ", error.getMessage() + "\\" + error.toString());
                                          Log.e("Error From MySchedYaksFragment: ", error.getMessage() + "\\" + error.toString());
                                        }
                                    }) {
                                        // Overrides the request headers so the GET asks for and
                                        // declares JSON.
                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                           HashMap<String, String> headers = new HashMap<String, String>();
                                           headers.put("Accept", "application/json");
                                           headers.put("Content-Type", "application/json");
                                           return headers;
                                        }
                                    };

                                    // Queued under the tag "MAIN".
                                    PritenoApplication.getInstance().addToRequestQueue(req, "MAIN");
                                }
                            })
                    .setNegativeButton(getContext().getResources().getString(R.string.cancel),
                            null).show();

        }

        /**
         * Reads data.package from the response. The item is changed in order: audio, then
         * duration, then text. A missing key throws back to onResponse before the activity starts,
         * so earlier setters may already have changed the item. FLAG_ACTIVITY_SINGLE_TOP reuses a
         * YakActivity that is already on top instead of stacking another one.
         */
        private void reDirect(YakItem yItem, JSONObject response,Context context) throws JSONException {
            JSONObject pack = response.getJSONObject("data").getJSONObject("package");
            Bundle bundle = new Bundle();
            yItem.setAudio(pack.getString("mp3_url"));
            yItem.setAudioDuration(pack.getString("audio_duration"));
            yItem.setText(pack.getString("text"));
            bundle.putSerializable("yak", yItem);
            Intent intent = new Intent(context, YakActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

} // end class ScheduledYakListAdapter
