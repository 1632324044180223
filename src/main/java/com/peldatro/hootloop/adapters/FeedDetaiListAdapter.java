/*
 * Lists a feed's packages, one row per item, showing the title, subject, timestamp and a round
 * avatar loaded by Glide. The count, item lookups and row binding all read feedList, the same list
 * passed to the constructor.
 */
package com.peldatro.hootloop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldatro.hootloop.PackageItem;
import com.priteno.R;

import java.util.ArrayList;

public class FeedDetaiListAdapter extends ArrayAdapter<PackageItem> {
    /**
     * The same list object handed to ArrayAdapter. getCount, getItem and getView read it directly.
     */
    private ArrayList<PackageItem> feedList;
    private LayoutInflater boxInflater;

    public int getCount() {
        return feedList.size();
    }

    public PackageItem getItem(int position) {
        return feedList.get(position);
    }

    /**
     * Ids are just row positions, so they are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }


    public FeedDetaiListAdapter(Context context, int textViewResourceId, ArrayList<PackageItem> items) {
        super(context, textViewResourceId, items);
        feedList = items;
        boxInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call inflates a new row and builds a new holder.
        View v = boxInflater.inflate(R.layout.feed_detail_list_item, parent, false);
        DetailFeedViewHolder holder = new DetailFeedViewHolder(v);
        holder.title.setText(feedList.get(position).getTitle());
        holder.subject.setText(feedList.get(position).getSubject());
        holder.timestamp.setText(feedList.get(position).getTimeStamp());
        // The literal text "null" as the image URL falls back to the launcher icon. Any other
        // value, including an empty one, goes to Glide with that icon as placeholder.
        if(!"null".equals(feedList.get(position).getImg())) {
            Glide.load(feedList.get(position).getImg())
                    .circleCrop().placeholder(R.drawable.ic_launcher)
                    .animate(android.R.anim.fade_in)
                    .into(holder.avatar);
        }else{
                holder.avatar.setImageResource(R.drawable.ic_launcher);
            }

        return v;

    }

    static class DetailFeedViewHolder {
        TextView title;
        TextView subject;
        TextView timestamp;
        ImageView avatar;

        public DetailFeedViewHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.feedDetaiItemAvatar);
            title = (TextView) v.findViewById(R.id.feedDetailItemTitle);
            subject = (TextView) v.findViewById(R.id.feedDetailItemSubject);
            timestamp = (TextView) v.findViewById(R.id.feedDetailTimeStamp);
            v.setTag(this);
        }
    }
}
