/*
 * Shows setting labels in a spinner. A parallel values list, in the same order as the labels,
 * decides which drop-down row is checked. setValues swaps that list and redraws.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Spinner adapter of the incoming-call setting: the labels, with the choice whose flag is "1"
 * checked in the drop-down.
 */
class IncomingAdapter extends ArrayAdapter
{

	/**
	 * Entry i belongs to label i.
	 */
	private ArrayList values;

	IncomingAdapter ( Activity activity, int resource, ArrayList labels, ArrayList values, PbxHelper helper )
	{
		super ( activity, resource, labels );
		this.values = values;
		// The platform drop-down row layout is a CheckedTextView, which getDropDownView relies on
		// when it casts.
		setDropDownViewResource ( android.R.layout.simple_spinner_dropdown_item );
	}

	void setValues ( ArrayList values )
	{
		this.values = values;
		notifyDataSetChanged ( );
	}

	@Override
	public View getDropDownView ( int position, View convertView, ViewGroup parent )
	{
		CheckedTextView row = ( CheckedTextView ) super.getDropDownView ( position, convertView, parent );
		// A row is checked only when its value is exactly "1".
		row.setChecked ( "1".equals ( values.get ( position ) ) );
		return row;
	}

}
