/*
 * Exercise list whose rows show start time, duration in minutes, intensity name and energy
 * expenditure for each regime item. Taps on the name, time, duration or intensity first make that
 * row and its item current; the name then opens editing, while time, duration and intensity taps
 * go to the time touch listener, which must be set beforehand. Rows do not expand or collapse.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.ActivityTouchListener;

import java.util.Date;

public class ExerciseItemSelector extends
		DetailedListSelector<MetsRegimeItemDataHolder> {

	private ActivityTouchListener timeTouchListener;
	private String MIN_TEXT;

	public ExerciseItemSelector(Context context) {
		super(context);
		init();
	}

	public void setTimeTouchListener(ActivityTouchListener timeTouchListener) {
		this.timeTouchListener = timeTouchListener;
	}

	public ExerciseItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Sets the item layout, which must happen before any addRow; MIN_TEXT keeps a leading space so
	 * the duration reads value, space, unit.
	 */
	private void init() {
		itemLayoutId = R.layout.exercise_selector_item;
		MIN_TEXT = " " + getResources().getString(R.string.min);
	}

	/**
	 * Left empty: rows have no expanded form here.
	 */
	@Override
	public void collapseRow(View view) {
	}

	@Override
	public void expandRow(View view) {
	}

	/**
	 * Maps the row before binding and renumbers all rows after it.
	 */
	@Override
	public void onRowAdded(MetsRegimeItemDataHolder element, View view) {
		items.put(view, element);
		setupViewsAfterAdding(element, view);
		countRows();
	}

	/**
	 * Drops the mapping, renumbers, and clears the selection even if another row was current.
	 */
	@Override
	public void onRowRemoved(View view) {
		items.remove(view);
		countRows();
		currentView = null;
		currentItem = null;
	}

	@Override
	public void onRowChanged(MetsRegimeItemDataHolder element, View rowView) {
	}

	/**
	 * Re-binding attaches new listeners that capture the new item.
	 */
	@Override
	public void onSubstituteItem(MetsRegimeItemDataHolder oldItem,
			MetsRegimeItemDataHolder newItem, View view) {
		setupViewsAfterAdding(newItem, view);
	}

	@Override
	protected void setupAdditionalViews(MetsRegimeItemDataHolder element,
			View view) {
		initTimeAtView(element, view);
		initDurationView(element, view);
		initIntensity(element, view);
		initEnergyText(element, view);
	}

	/**
	 * Skips expand and collapse: selects the row and opens editing straight away.
	 */
	@Override
	protected View.OnClickListener getNameOnClickListener(
			final MetsRegimeItemDataHolder element, final View view) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExerciseItemSelector.this.itemSelectorListener.onItemClick();
				ExerciseItemSelector.this.currentView = view;
				ExerciseItemSelector.this.currentItem = element;
				changeItem();
			}

		};

	}

	private void initTimeAtView(final MetsRegimeItemDataHolder element,
			final View clickedView) {
		RelativeLayout timeAtText = (RelativeLayout) clickedView
				.findViewById(R.id.msi_title_time);
		timeAtText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ExerciseItemSelector.this.currentView = clickedView;
				ExerciseItemSelector.this.currentItem = element;
				ExerciseItemSelector.this.timeTouchListener.onTimeTouch();
			}
		});

		// Shows the item's date as 24-hour hours and minutes.
		setMetTime(clickedView, element.getDate());
	}

	/**
	 * Public so a caller can refresh a row's time text after changing it.
	 */
	public void setMetTime(View view, Date time) {
		TextView timeAtValue = (TextView) view.findViewById(R.id.msi_time_val);
		timeAtValue.setText(Utils.formatDate("HH:mm", time));
	}

	private void initDurationView(final MetsRegimeItemDataHolder element,
			final View view) {
		LinearLayout duration = (LinearLayout) view.findViewById(R.id.msi_own_duration);
		duration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				ExerciseItemSelector.this.currentView = view;
				ExerciseItemSelector.this.currentItem = element;
				ExerciseItemSelector.this.timeTouchListener.onElementTouch();
			}
		});
		TextView durationVal = (TextView) view.findViewById(R.id.msi_duration_time_val);
		// A duration of 30 is shown as 30 followed by a space and the min string.
		durationVal.setText(element.duration + MIN_TEXT);
	}

	private void initIntensity(final MetsRegimeItemDataHolder element,
			final View view) {
		TextView intensityVal = (TextView) view.findViewById(R.id.msi_intencity_val);
		intensityVal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				ExerciseItemSelector.this.currentView = view;
				ExerciseItemSelector.this.currentItem = element;
				ExerciseItemSelector.this.timeTouchListener.onElementTouch();
			}
		});
		intensityVal.setText(element.getEnergyIntensityName());
	}

	private void initEnergyText(MetsRegimeItemDataHolder element, View view) {
		TextView energyVal = (TextView) view.findViewById(R.id.msi_kcal_val);
		// Needs unit set; the expenditure is formatted to its decimal count without the unit name.
		energyVal.setText(Utils.formatValue(element.energyExpenditure, unit.getDecimals()));
	}
}
