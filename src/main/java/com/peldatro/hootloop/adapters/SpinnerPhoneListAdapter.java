/*
 * Lets ArrayAdapter inflate each spinner row, then overwrites that row's text in both the closed
 * and drop-down views. The name and number are joined by a space, and the trim drops that space
 * when the name or the number is empty.
 */
package com.peldatro.hootloop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldatro.hootloop.PhoneDetailItem;

import java.util.List;

/**
 * Phones for a spinner: each row, closed or dropped down, shows the phone's name and number in
 * the layout's text view.
 */
public class SpinnerPhoneListAdapter extends ArrayAdapter<PhoneDetailItem> {

	public SpinnerPhoneListAdapter(Context context, int resource, List<PhoneDetailItem> phones) {
		super(context, resource, phones);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout resource must be a TextView, because the cast fails otherwise.
		return label((TextView) super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return label((TextView) super.getDropDownView(position, convertView, parent), position);
	}

	private TextView label(TextView view, int position) {
		PhoneDetailItem phone = getItem(position);
		view.setText((phone.getPhoneName() + " " + phone.getPhoneNumber()).trim());
		return view;
	}
}
