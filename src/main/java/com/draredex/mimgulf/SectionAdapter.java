package com.draredex.mimgulf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the call log adapter and puts a day header before the rows of each section. Headers
 * cannot be clicked; every other position maps to the wrapped adapter's row.
 */
public class SectionAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ListAdapter adapter;
	// A String is a header, an Integer the position of a row in the wrapped adapter.
	private final ArrayList rows = new ArrayList();

	public SectionAdapter(LayoutInflater inflater, ListAdapter adapter) {
		this.inflater = inflater;
		this.adapter = adapter;
		// lastSection starts null so the first row always gets a header. A header is added
		// whenever the section changes, so rows must arrive grouped by day, or a day shows twice.
		// For example, sections A, A, B give rows "A", 0, 1, "B", 2.
		String lastSection = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			String section = ((CallItem) ((HashMap) adapter.getItem(i)).get("callitem")).section;
			if (!section.equals(lastSection)) {
				rows.add(section);
				lastSection = section;
			}
			rows.add(Integer.valueOf(i));
		}
	}

	private boolean isHeader(int position) {
		return rows.get(position) instanceof String;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return isHeader(position) ? rows.get(position) : adapter.getItem((Integer) rows.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public int getViewTypeCount() {
		// One extra type for headers. It is numbered after the wrapped adapter's types 0..n-1, so
		// a header view is never recycled as a row.
		return adapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? adapter.getViewTypeCount() : adapter.getItemViewType((Integer) rows.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			TextView header = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.sectionheader, parent, false));
			header.setText((String) rows.get(position));
			return header;
		}
		return adapter.getView((Integer) rows.get(position), convertView, parent);
	}
}
