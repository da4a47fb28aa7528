package com.draredex.mimgulf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The call log's list (id section_list_view in the calllog layout); it shows a SectionAdapter.
 */
public class SectionListView extends ListView {

	/**
	 * This is the only constructor, the one used when the list is inflated from a layout.
	 */
	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
