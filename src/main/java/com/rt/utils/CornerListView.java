package com.rt.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the filter panels (industry, area, merchant circle); its rounded look comes from
 * the layout.
 */
public class CornerListView extends ListView {
	/**
	 * Only the XML constructor exists, so this view is built from layouts.
	 */
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
