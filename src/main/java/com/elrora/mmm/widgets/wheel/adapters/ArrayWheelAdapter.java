package com.elrora.mmm.widgets.wheel.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over an array. Each item is shown in a view inflated from itemResourceId, with its
 * text in the TextView itemTextResourceId (0: the item view is the TextView itself).
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	public int itemResourceId;
	public int itemTextResourceId;
	/**
	 * Pixel width the item text must fit into; longer text is cut with an ellipsis. 0 means no limit.
	 */
	public int allowedTextWidth;

	private final T[] items;
	private final String format;
	private final int gravity;
	private final LayoutInflater inflater;

	/**
	 * format is a String.format pattern applied to each item; null shows toString(). gravity is the
	 * Gravity of the item text; Gravity.NO_GRAVITY keeps the item layout's.
	 */
	public ArrayWheelAdapter(Context context, T[] items, String format, int gravity) {
		this.items = items;
		this.format = format;
		this.gravity = gravity;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		T item = items[index];
		return format != null ? String.format(format, item) : item.toString();
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
		TextView textView = (TextView) (itemTextResourceId != 0 ? view.findViewById(itemTextResourceId) : view);
		CharSequence text = getItemText(index);
		if (allowedTextWidth > 0) {
			text = TextUtils.ellipsize(text, textView.getPaint(), allowedTextWidth, TextUtils.TruncateAt.END);
		}
		textView.setText(text);
		// No gravity keeps the one of the item layout.
		if (gravity != Gravity.NO_GRAVITY) {
			textView.setGravity(gravity);
		}
		return view;
	}
}
