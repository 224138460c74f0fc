/*
 * Base for list selectors whose rows map to named data holders: it wires each row's name tap and
 * remove button, tracks one current row and item, and numbers rows. A name tap expands or edits a
 * row through subclass hooks and the selector listener; a remove tap asks for confirmation in a
 * dialog, consults a listener, and posts the removal through a Handler. Subclasses supply the row
 * layout, expand and collapse behaviour, extra row views, and what happens on substitution and
 * removal.
 */
package com.elrora.mmm.widgets.selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.ItemRemoveSelectorListener;
import com.elrora.mmm.listener.ItemSelectorListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.widgets.dialog.MMMDialog;

import java.util.Collection;

public abstract class DetailedListSelector<T extends PrimaryKeyDataHolder>
		extends AbstractSelector<T> {

	protected ItemSelectorListener<T> itemSelectorListener;
	protected ItemRemoveSelectorListener<T> itemRemoveSelectorListener;

	/**
	 * Selected row and its element; set together by taps, setCurrentView and substitution, and
	 * cleared by onAllRowRemoved.
	 */
	protected View currentView;
	protected T currentItem;
	protected Handler removeHandler;

	protected String removeMessageTitle;
	protected String removeMessageText;

	/**
	 * Unit used by subclasses to format energy values; must be set before rows that format energy
	 * are bound.
	 */
	public UnitDataHolder unit;

	public DetailedListSelector(Context context) {
		super(context);
		initRemoveHendler();
	}

	public DetailedListSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
		initRemoveHendler();
	}

	public abstract void collapseRow(View view);

	public abstract void expandRow(View view);

	public abstract void onSubstituteItem(T oldItem, T newItem, View view);

	protected abstract void setupAdditionalViews(T element, View view);

	public T getCurrentItem() {
		return currentItem;
	}

	public Collection<T> getItems() {
		return items.values();
	}

	public View getCurrentView() {
		return currentView;
	}

	/**
	 * The item is looked up from items, so a view that is not a mapped row gives a null current
	 * item.
	 */
	public void setCurrentView(View currentView) {
		this.currentView = currentView;
		this.currentItem = items.get(currentView);
	}

	public ItemSelectorListener<T> getItemSelectorListener() {
		return itemSelectorListener;
	}

	public void setItemSelectorListener(
			ItemSelectorListener<T> itemSelectorListener) {
		this.itemSelectorListener = itemSelectorListener;
	}

	private void initAttributes(Context context, AttributeSet attrs) {

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.detailedListSelectorItem);
		int count = typedArray.getIndexCount();
		for (int i = 0; i < count; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case 0: // removeMessageText
				removeMessageText = typedArray.getString(attr);
				break;
			case 1: // removeMessageTitle
				removeMessageTitle = typedArray.getString(attr);
				break;
			default:
				break;
			}
		}
		typedArray.recycle();
	}

	private void initRemoveHendler() {
		// Created on the constructing thread, so removals are delivered through that thread's
		// message queue and run removeRow, which calls onRowRemoved.
		removeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				View view = (View) msg.obj;
				removeRow(view);
			}

		};
	}

	/**
	 * Swaps the element mapped to the current row while keeping the view; returns the replaced
	 * element, or null if the current view was not mapped.
	 */
	public T substituteItemInCurrentView(T newItem) {
		View view = currentView;
		T removedItem = items.remove(view);
		items.put(view, newItem);
		currentItem = newItem;
		onSubstituteItem(removedItem, newItem, view);
		return removedItem;
	}

	/**
	 * Binding order: name and its tap listener, remove button, then subclass views.
	 */
	protected void setupViewsAfterAdding(final T element, final View view) {
		setupItemNameView(element, view);
		setupRemoveButtonView(element, view);
		setupAdditionalViews(element, view);
	}

	private void setupRemoveButtonView(final T element, final View view) {
		View remove = view.findViewById(R.id.item_remove);
		remove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemSelectorListener != null) {
					itemSelectorListener.onItemClick();
				}

				String messageTitle = getRemoveMessageTitle(element);
				String messageText = getRemoveMessageText(element);

				MMMDialog dialog = new MMMDialog(getContext(), messageTitle,
						messageText);

				dialog.yesListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the selector listener when present, otherwise the remove listener;
						// the row is removed only if onItemRemove returns true.
						ItemRemoveSelectorListener itemSelectorListener = DetailedListSelector.this.itemSelectorListener != null ? DetailedListSelector.this.itemSelectorListener
								: itemRemoveSelectorListener;
						if (itemSelectorListener != null
								&& itemSelectorListener.onItemRemove(element)) {
							Message m = new Message();
							m.obj = view;
							removeHandler.sendMessage(m);
						}
					}
				};
				dialog.show();
			}
		});
	}

	protected void setupItemNameView(T element, View view) {
		TextView itemName = (TextView) view.findViewById(R.id.item_name);
		itemName.setText(element.name);
		ViewGroup nameContainer = (ViewGroup) view
				.findViewById(R.id.name_container);
		nameContainer.setOnClickListener(getNameOnClickListener(element, view));
	}

	/**
	 * Tapping the current row opens editing and keeps it selected; tapping another collapses the
	 * previous row, expands this one, makes it current and reports the selection.
	 */
	protected View.OnClickListener getNameOnClickListener(final T element,
			final View view) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				itemSelectorListener.onItemClick();
				if (DetailedListSelector.this.currentView != null) {
					if (DetailedListSelector.this.currentView.equals(view)) {
						changeItem();
						DetailedListSelector.this.currentItem = element;
						return;
					} else {
						collapseRow(DetailedListSelector.this.currentView);
					}
				}
				expandRow(view);
				DetailedListSelector.this.currentView = view;
				DetailedListSelector.this.currentItem = element;
				itemSelectorListener.onItemSelected();
			}

		};

	}

	/**
	 * Returns -1 when there is no current view or it is not a child.
	 */
	public int getCurrentViewIndex() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (getChildAt(i).equals(currentView)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Every child must contain a counter view; numbering is 1-based in child order, so three rows
	 * read 1, 2, 3.
	 */
	protected void countRows() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			TextView counter = (TextView) getChildAt(i).findViewById(R.id.counter);
			counter.setText(Integer.toString(i + 1));
		}
	}

	/**
	 * The context must be an Activity; the editing screen gets IS_EDITING, the listener's module,
	 * the tag names of all items and any subclass extras, and is started with request code 0.
	 */
	protected void changeItem() {
		Intent intent = new Intent();
		intent.setClass(getContext(), itemSelectorListener.getGroupPageClass());
		intent.putExtra("IS_EDITING", true);
		intent.putExtra("MODULE", itemSelectorListener.getModule());
		Collection<T> collection = getItems();
		IntentManager.setTagNames(intent, collection);
		putOtherExtraToIntent(intent);
		((Activity) getContext()).startActivityForResult(intent, 0);
	}

	protected void putOtherExtraToIntent(Intent intent) {
		intent.putExtra("SHOW_ADDITIONAL", true);
	}

	protected String getRemoveMessageTitle(T element) {
		return removeMessageTitle;
	}

	protected String getRemoveMessageText(T element) {
		return removeMessageText;
	}

	/**
	 * Runs after removeAll has detached the views; drops the mapping and the selection.
	 */
	@Override
	public void onAllRowRemoved() {
		items.clear();
		currentView = null;
		currentItem = null;
	}
}
