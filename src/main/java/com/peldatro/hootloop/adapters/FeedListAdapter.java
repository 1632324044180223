/*
 * Lists feeds, each row showing a title, description, yak and subscriber counts and a round
 * avatar. Rows are bound straight from ArrayAdapter's items, and a new row is inflated on every
 * call.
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
import com.peldatro.hootloop.FeedItem;
import com.priteno.R;

import java.util.ArrayList;

public class FeedListAdapter extends ArrayAdapter<FeedItem> {

    private LayoutInflater boxInflater;

    public FeedListAdapter(Context context, int textViewResourceId, ArrayList<FeedItem> items) {
        super(context, textViewResourceId, items);
        boxInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched again from the context's system service on each call, replacing
        // the one set in the constructor.
        boxInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = boxInflater.inflate(R.layout.feed_view, parent, false);
        ViewHolder holder = new ViewHolder(v);

        holder.txt_title.setText(getItem(position).getTitle());
        holder.txt_subject.setText(getItem(position).getDescription());
        // Concatenating with a leading space turns the value into text; for example, 12 becomes "
        // 12".
        holder.txt_yaks.setText(" " + getItem(position).getYaks());
        holder.txt_subs.setText(" " + getItem(position).getSubs());
        // Unlike the other adapters, no placeholder or fade-in is requested here. The text "null"
        // sets the launcher icon instead.
        if(!"null".equals(getItem(position).getImg())) {
            Glide.load(getItem(position).getImg())
                    .circleCrop()
                    .into(holder.img_avatar);
        }else{
            holder.img_avatar.setImageResource(R.drawable.ic_launcher);
        }

        return v;
    }

    static class ViewHolder {
        TextView txt_title;
        TextView txt_subject;
        TextView txt_yaks;
        TextView txt_subs;
        ImageView img_avatar;

        public ViewHolder(View v) {
            img_avatar = (ImageView) v.findViewById(R.id.avatar);
            txt_title = (TextView) v.findViewById(R.id.head);
            txt_subject = (TextView) v.findViewById(R.id.desc);
            txt_yaks = (TextView) v.findViewById(R.id.yaks);
            txt_subs = (TextView) v.findViewById(R.id.subscribers);
            v.setTag(this);
        }
    }
}
