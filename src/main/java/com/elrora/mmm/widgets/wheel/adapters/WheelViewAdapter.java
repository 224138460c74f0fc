package com.elrora.mmm.widgets.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items a WheelView shows.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * Returns the view of the item at index, reusing convertView when it is not null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);
}
