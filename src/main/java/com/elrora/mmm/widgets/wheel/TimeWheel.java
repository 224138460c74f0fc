/*
 * Two cyclic wheels, showing 0–23 and 0–59, set the hour and minute of a Calendar that keeps the
 * date from the last setDate (the current time until then). Wheel changes made by the user and
 * calls to setDate both reach fireTimeChanged. It writes the wheel positions into the calendar and
 * passes the resulting milliseconds to the listener. The settingDate flag makes setDate report
 * once, after both wheels have moved.
 */
package com.elrora.mmm.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.wheel.adapters.ArrayWheelAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * Hour and minute wheels (layout wheel_time). It reports the day of the date last set with the
 * chosen hour and minute.
 */
public class TimeWheel extends LinearLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(long timeMillis);
	}

	private final WheelView hours;
	private final WheelView mins;
	private final Calendar calendar = Calendar.getInstance();
	private OnTimeChangedListener onTimeChangedListener;
	/**
	 * Set while setDate moves the wheels, so that it reports once.
	 */
	private boolean settingDate = false;

	public TimeWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.wheel_time, this, true);

		hours = (WheelView) findViewById(R.id.hour);
		// Values 0..23 are shown as "%02d", so the item index equals the hour.
		hours.setViewAdapter(createAdapter(24));
		hours.setCyclic(true);
		mins = (WheelView) findViewById(R.id.mins);
		mins.setViewAdapter(createAdapter(60));
		mins.setCyclic(true);

		// WheelView notifies on each item change during a drag, so the listener may hear many
		// times in one swipe.
		OnWheelChangedListener changedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!settingDate) {
					fireTimeChanged();
				}
			}
		};
		hours.addChangingListener(changedListener);
		mins.addChangingListener(changedListener);
	}

	private ArrayWheelAdapter<Integer> createAdapter(int count) {
		Integer[] values = new Integer[count];
		for (int i = 0; i < count; i++) {
			values[i] = i;
		}
		ArrayWheelAdapter<Integer> adapter = new ArrayWheelAdapter<Integer>(getContext(), values, "%02d", Gravity.CENTER);
		adapter.itemResourceId = R.layout.wheel_text_item;
		adapter.itemTextResourceId = R.id.text;
		return adapter;
	}

	/**
	 * Shows the hour and minute of the date and reports the time, also when they are unchanged.
	 */
	public void setDate(Date date) {
		calendar.setTime(date);
		// Without the flag, setCurrentItem would report after the hour moved but before the minute
		// did, with a mixed time.
		settingDate = true;
		hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		mins.setCurrentItem(calendar.get(Calendar.MINUTE));
		settingDate = false;
		fireTimeChanged();
	}

	public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
		this.onTimeChangedListener = onTimeChangedListener;
	}

	private void fireTimeChanged() {
		// Only hour and minute are overwritten; seconds and milliseconds stay as they were in the
		// date last set.
		calendar.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
		calendar.set(Calendar.MINUTE, mins.getCurrentItem());
		if (onTimeChangedListener != null) {
			onTimeChangedListener.onTimeChanged(calendar.getTimeInMillis());
		}
	}
}
