package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elrora.mmm.R;

import java.util.LinkedHashMap;

/**
 * Base for selectors that add one inflated row View per element as direct children of this layout.
 * The base class never writes to items; subclasses keep it in step through the onRow callbacks.
 */
public abstract class AbstractSelector<T> extends LinearLayout {
	/**
	 * Id of layout for our container element
	 */
	protected int containerLayoutId = -1;

	/**
	 * Id of layout for element which should be inserted to container
	 */
	protected int itemLayoutId = -1;

	/**
	 * Mapping between row View and element. In map Key - is a View, Value
	 * - element
	 */
	protected final LinkedHashMap<View, T> items = new LinkedHashMap<View, T>();

	/**
	 * View element which will be a container for rows
	 */
	protected ViewGroup container;

	protected LayoutInflater inflater;

	public abstract void onRowAdded(T element, View rowView);

	public abstract void onRowChanged(T element, View rowView);

	public abstract void onRowRemoved(View rowView);

	public abstract void onAllRowRemoved();

	public AbstractSelector(Context context) {
		super(context);
		containerLayoutId = R.layout.selector;
	}

	public AbstractSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		containerLayoutId = R.layout.selector;
	}

	/**
	 * Must be called before addRow, since inflater stays null until then.
	 */
	public void initViews() {
		// We need inflater - without it we couldn't load the item layout as
		// View during addRow
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getContainerLayoutId() {
		return containerLayoutId;
	}

	public void setContainerLayoutId(int containerLayoutId) {
		this.containerLayoutId = containerLayoutId;
	}

	public int getItemLayoutId() {
		return itemLayoutId;
	}

	public void setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
	}

	/**
	 * The row is inflated against this view for its layout params but attached by addView.
	 * onRowAdded is where subclasses record it in items.
	 */
	public View addRow(T element) {
		View ret = inflater.inflate(itemLayoutId, this, false);
		this.addView(ret);
		onRowAdded(element, ret);
		return ret;
	}

	public void removeRow(View view) {
		this.removeView(view);
		onRowRemoved(view);
	}

	/**
	 * Only views recorded in items are removed. onAllRowRemoved runs after the loop, so the map is
	 * not changed while it is being iterated.
	 */
	public void removeAll() {
		for (View view : items.keySet()) {
			removeView(view);
		}
		onAllRowRemoved();
	}

	/**
	 * Compares against child order, not items order. With no children getChildAt returns null, so
	 * the result is false.
	 */
	public boolean isLast(View element) {
		return element.equals(getChildAt(getChildCount() - 1));
	}

	public boolean isFirst(View element) {
		return element.equals(getChildAt(0));
	}

}
