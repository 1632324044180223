/*
 * Binds inbox entries to rows of the inbox_view layout. getView reuses a recycled row when the
 * list passes one in, finding its child views through the ViewHolder kept in the row's tag, and
 * otherwise inflates a new row and attaches a fresh holder. Each bind sets the title, subject,
 * unread marker, relative timestamp and avatar from the item at that position, setting every field
 * in both branches so a recycled row keeps nothing from its earlier item.
 */
package com.peldatro.hootloop.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldatro.hootloop.InboxItem;
import com.peldatro.hootloop.TypefaceSpan;
import com.peldatro.hootloop.PritenoUtilities;
import com.priteno.R;

import java.util.ArrayList;

public class InboxListAdapter extends ArrayAdapter<InboxItem> {

    public InboxListAdapter(Context context, int textViewResourceId,
                            ArrayList<InboxItem> items) {
        super(context, textViewResourceId, items);
    }

    /**
     * Looks up the row's child views once and stores itself as the row's tag, so later binds of
     * the same recycled row skip the findViewById calls.
     */
    static class ViewHolder {
        ImageView img_avatar, img_unread;
        TextView txt_title, txt_subject, txt_timestamp;

        public ViewHolder(View v) {
            img_avatar = (ImageView) v.findViewById(R.id.avatar);
            txt_title = (TextView) v.findViewById(R.id.head);
            txt_subject = (TextView) v.findViewById(R.id.subject);
            img_unread = (ImageView) v.findViewById(R.id.unread);
            txt_timestamp = (TextView) v.findViewById(R.id.timestamp);
            v.setTag(this);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.inbox_view, null);
            holder = new ViewHolder(v);
        } else {
            // A recycled row handed back by the list was created in the branch above, so its tag
            // holds the ViewHolder set in the constructor.
            holder = (ViewHolder) v.getTag();
        }

        SpannableString title = new SpannableString(getItem(position).getTitle());
        title.setSpan(new TypefaceSpan(getContext(), "ProximaNova-Bold.otf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txt_title.setText(title);
        SpannableString subject;

        // Fall back to a placeholder text when the subject is missing
        if (getItem(position).getSubject().equals("null") || getItem(position).getSubject().equals("")) {
            subject = new SpannableString(getContext().getResources().getText(R.string.no_subject));
        } else {
            subject = new SpannableString(getItem(position).getSubject());
        }
        subject.setSpan(new TypefaceSpan(getContext(), "ProximaNova-Regular.otf"), 0, subject.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txt_subject.setText(subject);
        // Read items hide the marker with INVISIBLE rather than GONE, so it still takes its space
        // and the row layout does not shift.
        if (getItem(position).getIsRead()) {
            holder.img_unread.setVisibility(View.INVISIBLE);
        } else {
            holder.img_unread.setVisibility(View.VISIBLE);
        }
        SpannableString timestamp = new SpannableString(PritenoUtilities.getRelativeTimestamp(getContext(), getItem(position).getTimestamp()));
        timestamp.setSpan(new TypefaceSpan(getContext(), "ProximaNova-Bold.otf"), 0, timestamp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txt_timestamp.setText(timestamp);
        // An image value of the literal text "null" means no avatar; any other value goes to
        // Glide, which shows the launcher icon until the circle-cropped image loads.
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
        return v;

    }
}
