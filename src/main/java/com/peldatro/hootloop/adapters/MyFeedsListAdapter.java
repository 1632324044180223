/*
 * Shows the user's feeds as cards with avatar, blurred header, title, description and yak and
 * follower counts, plus actions to create a yak, edit, share and open the feed. getView writes
 * each feed's numeric id into the ids of the yak, edit and header views, and the click listeners
 * read it back from the tapped view. Edit fetches the full feed from the server with Volley and,
 * on success, opens CreateFeedActivity with a CreateFeedItem built from the response. Listeners
 * are recreated on every bind with the current position.
 */
package com.peldatro.hootloop.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.peldatro.hootloop.CreateFeedActivity;
import com.peldatro.hootloop.CreateFeedItem;
import com.peldatro.hootloop.FeedItem;
import com.peldatro.hootloop.VolleyErrorHelper;
import com.peldatro.hootloop.YakActivity;
import com.peldatro.hootloop.PritenoApplication;
import com.peldatro.hootloop.PritenoUtilities;
import com.priteno.ApiCipher;
import com.priteno.FeedActivity;
import com.priteno.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFeedsListAdapter extends ArrayAdapter<FeedItem> {

    /**
     * Activity used to show and dismiss the error text for edit requests.
     */
    private FragmentActivity parentActivity;

    public MyFeedsListAdapter(FragmentActivity activity, Context context, int textViewResourceId,
                            ArrayList<FeedItem> items) {
       super(context, textViewResourceId, items);
        this.parentActivity = activity;
    }


    /**
     * Caches the card's child views and stores itself as the row's tag so recycled cards skip the
     * lookups.
     */
    static class ViewHolder {
        ImageView header_wrap, img_avatar, yak_action, edit_action, share_action;
        TextView txt_title, txt_desc, txt_yaks, txt_followers;

        public ViewHolder(View v) {
            header_wrap = (ImageView) v.findViewById(R.id.meFeedBlur);
            img_avatar = (ImageView) v.findViewById(R.id.meFeedAvatar);
            txt_title = (TextView) v.findViewById(R.id.meFeedTitle);
            txt_desc = (TextView) v.findViewById(R.id.meFeedDesc);
            txt_yaks = (TextView) v.findViewById(R.id.meFeedYakNumber);
            txt_followers = (TextView) v.findViewById(R.id.meFeedFollowersNumber);
            yak_action = (ImageView) v.findViewById(R.id.meFeedCreateYak);
            edit_action = (ImageView) v.findViewById(R.id.meFeedSettings);
            share_action = (ImageView) v.findViewById(R.id.meFeedShareFeed);
            v.setTag(this);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v= vi.inflate(R.layout.me_feed_view, null);
            holder = new ViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.txt_title.setText(getItem(position).getTitle());
        holder.txt_desc.setText(getItem(position).getDescription());
        holder.txt_yaks.setText(String.valueOf(getItem(position).getYaks()));
        holder.txt_followers.setText(String.valueOf(getItem(position).getSubs()));

        // The literal text "null" marks a missing avatar or header and both fall back to the
        // launcher icon; otherwise Glide loads the image, the avatar circle-cropped with the icon
        // as placeholder.
        if (!"null".equals(getItem(position).getImg())) {
            Glide
                    .load(getItem(position).getImg())
                    .circleCrop()
                    .placeholder(R.drawable.ic_launcher)
                    .animate(android.R.anim.fade_in)
                    .into(holder.img_avatar);
        } else {
            holder.img_avatar.setImageResource(R.drawable.ic_launcher);
        }

        if (!"null".equals(getItem(position).getBlur())) {
            Glide
                    .load(getItem(position).getBlur())
                    .into(holder.header_wrap);
        } else {
            holder.header_wrap.setImageResource(R.drawable.ic_launcher);
        }

        // The feed id is stored as the view id so the click listeners can read it back
        holder.yak_action.setId(Integer.parseInt(getItem(position).getId(), 10));
        holder.yak_action.setOnClickListener(new ImageViewClickListener(position));
        holder.yak_action.setClickable(true);

        holder.edit_action.setId(Integer.parseInt(getItem(position).getId(), 10));
        // Only owners see the edit icon; for other feeds it is GONE, so a listener left on a
        // recycled card cannot receive taps.
        if (getItem(position).isOwner()) {
            holder.edit_action.setOnClickListener(new EditFeedClickListener(position));
            holder.edit_action.setClickable(true);
            holder.edit_action.setVisibility(View.VISIBLE);
        } else {
            holder.edit_action.setVisibility(View.GONE);
        }

        holder.share_action.setOnClickListener(new ShareFeedClickListener(position));
        holder.share_action.setClickable(true);

        // Tapping the header opens the feed detail screen, which gets its feed id from this view
        // id.
        holder.header_wrap.setId(Integer.parseInt(getItem(position).getId(), 10));
        holder.header_wrap.setOnClickListener(new DetailClickListener(position));
        holder.header_wrap.setClickable(true);
        return v;

    }

    /**
     * Requests one feed from the myfeeds endpoint, appending the query string built by ApiCipher
     * to the URL, and hands the result to the edit screen. The request only runs once added to the
     * application's shared queue at the end, and the listeners below run when Volley delivers the
     * response on the main thread.
     */
    private void sendFeedToEdit(String feedID) {
        String getFeedUrl = PritenoApplication.getServerUrl() + "/api/v1/myfeeds/" + feedID + ApiCipher.buildEncryptedAndEncodedQueryString();
        JsonObjectRequest feedReq = new JsonObjectRequest(Request.Method.GET, getFeedUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("GET FEED RESPONSE", response.toString());
                        try {
                            // A false success flag shows the server's info text as an error on the
                            // parent activity instead of opening the editor.
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                JSONObject feedData = response.getJSONObject("data").getJSONObject("feed");

                                CreateFeedItem feedItem = new CreateFeedItem();
                                feedItem.isCreated(true);
                                feedItem.setFeedId(feedData.getString("id"));
                                feedItem.setTitle(feedData.getString("title"));
                                feedItem.setDescription(feedData.getString("description"));

                                // short_title and audio_header_duration are optional and fall back
                                // to an empty string and 0; every other field read here is
                                // required, and a missing one throws to the outer catch, which
                                // only logs, so no screen opens.
                                try {
                                    feedItem.setShortName(feedData.getString("short_title"));
                                } catch (JSONException e) {

                                    feedItem.setShortName("");
                                }

                                feedItem.setAudio(feedData.getString("mp3_url"));
                                Log.i("FEED ITEM AUDIO", feedItem.getAudio());
                                feedItem.setImage(feedData.getJSONObject("avatar_image").getString("mobile2x_url"));
                                feedItem.hasAudioError(feedData.getBoolean("has_audio_error"));
                                feedItem.isAudioProcessing(feedData.getBoolean("has_audio_pending"));
                                feedItem.isOwner(feedData.getBoolean("is_owner"));
                                feedItem.isPublished(feedData.getBoolean("is_published"));

                                try {
                                    feedItem.setAudioDuration(feedData.getInt("audio_header_duration"));
                                } catch (JSONException e) {

                                    feedItem.setAudioDuration(0);
                                }


                                Intent createIntent = new Intent(getContext(), CreateFeedActivity.class);
                                Bundle bundle = new Bundle();

                                bundle.putSerializable("feed", feedItem);
                                createIntent.putExtras(bundle);
                                // SINGLE_TOP reuses a CreateFeedActivity already at the top of the
                                // task instead of stacking another.
                                createIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                getContext().startActivity(createIntent);
                            } else {
                                PritenoUtilities.displayErrorText(parentActivity, response.getString("info"));
                            }

                        } catch (JSONException e) {
                            Log.d("JSON EX FEEDLISTADAPTER 151", e.getMessage());
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the user sees no message.
                Log.e("VOLLEY ERROR FEED LIST ADAPTER", VolleyErrorHelper.getMessage(error, getContext()));
            }
        });

        PritenoApplication.getInstance().addToRequestQueue(feedReq);
    }

    /**
     * Opens a plain-text share chooser. The subject is the title plus the feed_on_priteno text,
     * and the body is the feed's share URL.
     */
    class ShareFeedClickListener implements View.OnClickListener {
        int position;
        public ShareFeedClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getItem(position).getTitle() + " " + getContext().getResources().getString(R.string.feed_on_priteno));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getItem(position).getURLtoShare());
            Intent mailer = Intent.createChooser(sendIntent, getContext().getResources().getString(R.string.share_intent_title));
            // Started from the clicked view's context, while the other listeners start activities
            // from the adapter's context.
            v.getContext().startActivity(mailer);
        }
    }


    class DetailClickListener implements View.OnClickListener {
        int position;
        public DetailClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            FeedItem fItem = getItem(position);

            // The feed id comes from the view id set in getView, while ownership is read from the
            // item at the captured position.
            String feedId = String.valueOf(v.getId());
            Intent feedIntent = new Intent(getContext(), FeedActivity.class);
            feedIntent.putExtra("feedId", feedId);
            feedIntent.putExtra("isOwner", fItem.isOwner());
            feedIntent.putExtra("isDrillDown", true);
            getContext().startActivity(feedIntent);
        }
    }


    class EditFeedClickListener implements View.OnClickListener {
        int position;
        public EditFeedClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            // Clears any earlier error text before the new request, so an error shown afterwards
            // belongs to this attempt.
            PritenoUtilities.dismissErrorText(parentActivity);
            String feedId = String.valueOf(v.getId());
            sendFeedToEdit(feedId);
        }
    }

    class ImageViewClickListener implements View.OnClickListener {
        int position;
        public ImageViewClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            String feedId = String.valueOf(v.getId());
            Intent yakIntent = new Intent(getContext(), YakActivity.class);
            // Passes the feed's image, id and title to YakActivity; the image may be the literal
            // text "null" when the feed has no avatar.
            String img = getItem(position).getImg();
            String title = getItem(position).getTitle();
            yakIntent.putExtra("feedImg", img);
            yakIntent.putExtra("feedId", feedId);
            yakIntent.putExtra("feedTitle", title);
            v.getContext().startActivity(yakIntent);

        }
    }

}
