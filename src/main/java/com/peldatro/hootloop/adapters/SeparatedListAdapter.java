/*
 * Flattens several child adapters into one ListView adapter. Each section takes its child's count
 * plus one slot, the first slot being the header. getItem, getItemViewType and getView all walk
 * the sections in the order they were added, subtracting each section's size until the position
 * falls inside one. View types are renumbered so that 0 is the header and each section's types
 * follow on from the previous section's.
 */
package com.peldatro.hootloop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.priteno.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins several adapters into one list, each under a header row with its section's title.
 * Headers are disabled, so only the sections' own rows can be clicked. Positions count the
 * headers: a section's rows follow its header.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	/**
	 * A LinkedHashMap keeps the sections in the order added, which matches the order of titles in
	 * headers, so the sectionIndex counted in getView picks the right title.
	 */
	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			// Example: section A has 2 rows and B has 3, so positions 0 to 2 are A's header and
			// rows and 3 is B's header; for position 5 the loop subtracts 3 and returns B's item
			// at index 1.
			int size = section.getValue().getCount() + 1;
			if (position == 0) {
				return section.getKey();
			}
			if (position < size) {
				return section.getValue().getItem(position - 1);
			}
			position -= size;
		}
		// Reached only for a position at or past getCount().
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 to reserve a type for headers.
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: if A's adapter reports 1 type and B's reports 2, A's rows get type 1, B's rows
		// get types 2 and 3, and headers get 0.
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers report type 0 and are disabled; every child row is enabled, whatever its own
		// adapter says.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// The headers adapter inflates list_header with the title at the same index as
				// this section.
				return headers.getView(sectionIndex, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionIndex++;
		}
		return null;
	}
}
