/*
 * Renders drawer entries as rows of the drawer_list_item layout, each a label in the regular
 * custom font and an icon drawable taken from its NavItem. Rows are recycled through a ViewHolder
 * kept in the view tag, and each bind overwrites both the text and the icon.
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

import com.peldatro.hootloop.NavItem;
import com.peldatro.hootloop.TypefaceSpan;
import com.priteno.R;

import java.util.ArrayList;

public class NavigationListAdapter extends ArrayAdapter<NavItem> {

    public NavigationListAdapter(Context context, int textViewResourceId,
                           ArrayList<NavItem> items) {
       super(context, textViewResourceId, items);
    }

    /**
     * Finds the label and icon once per inflated row and stores itself as the tag read back for
     * recycled rows.
     */
    static class ViewHolder {
        ImageView img_navicon;
        TextView txt_navitem;

        public ViewHolder(View v) {
            img_navicon = (ImageView) v.findViewById(R.id.navIcon);
            txt_navitem = (TextView) v.findViewById(R.id.navItem);
            v.setTag(this);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v==null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v= vi.inflate(R.layout.drawer_list_item, null);
            holder = new ViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The span covers the whole label, from 0 to its length, and applies a TypefaceSpan built
        // from the font asset name.
        SpannableString s = new SpannableString(getItem(position).getNavItem());
        s.setSpan(new TypefaceSpan(getContext(), "ProximaNova-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txt_navitem.setText(s);
        holder.img_navicon.setImageDrawable(getItem(position).getNavIcon());

        return v;
    }
}
