/*
 * Pairs a TimeWheel with a top border that holds the time being chosen. loadView seeds both with
 * the start time and then, on each wheel change, copies the new millisecond value into the border,
 * so its done button reports the latest choice to listeners added through setListener. The
 * constructor taking only a Context inflates the layout but does not call loadView, leaving
 * topBorder and timeWheel null, so setListener and setTime need one of the other constructors.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.SimpleTopBorderListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.widgets.wheel.TimeWheel;

import java.util.Date;

public class TimeWheelUpdater extends RelativeLayout {

	private String labelHours = null;

	private String labelMins = null;

	private TimeWheel timeWheel;
	
	private TimeWheelUpdaterTopBorder topBorder;
	
	private Date time;
	
	private SimpleTopBorderListener listener;
	
	
	
	public TimeWheelUpdater(Context context, AttributeSet attrs, String title) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.timewheelupdater, this);
		// Starts at the current moment when no time is given.
		this.time=new Date();
		loadView(title);
	}	
		
	
	public TimeWheelUpdater(Context context, Date timeToShow, String title) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.timewheelupdater, this);
		this.time=timeToShow;
		loadView(title);
	}

    public TimeWheelUpdater(Context context) {

		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.timewheelupdater, this);

	}


	public String getLabelHours() {
		return labelHours;
	}

	public void setLabelHours(String labelHours) {
		this.labelHours = labelHours;
	}

	public String getLabelMins() {
		return labelMins;
	}

	public void setLabelMins(String labelMins) {
		this.labelMins = labelMins;
	}
	
	private void loadView(String title) {
		topBorder = (TimeWheelUpdaterTopBorder) findViewById(R.id.timeWheelUpdaterTopBorder);
		// The border stores milliseconds, taken from the Date.
		topBorder.setTime(time.getTime());
		topBorder.setTitle(title);
		timeWheel = (TimeWheel) findViewById(R.id.timeWheel);
		timeWheel.setDate(time);
		timeWheel.setOnTimeChangedListener(new TimeWheel.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(long time) {
				topBorder.setTime(time);
			}
		});
	}
	
	public SimpleTopBorderListener getListener() {
		return listener;
	}

	public void setListener(TimeWheelTopBorderListener listener) {
		this.listener = listener;
		topBorder.addListener(listener);
	}


	/**
	 * Only the wheel is set here; the border's time changes through the wheel's change callback.
	 */
	public void setTime(Date time) {
		timeWheel.setDate(time);
	}
}
