/*
 * A header bar with a title and cancel/done buttons for the time wheel. It stores the last time
 * passed to setTime and, on done, hands that value to each registered listener; on cancel it calls
 * each listener's cancel callback. loadView looks the buttons up by id, so it runs right after
 * inflation in both constructors.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.SimpleTopBorderListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;

import java.util.ArrayList;

public class TimeWheelUpdaterTopBorder extends RelativeLayout {
	
	private Button cancelButton;
	
	private Button doneButton;
	
	private TextView titleText;
	
	/**
	 * Stays 0 until setTime is called.
	 */
	private long time;
	
	ArrayList<TimeWheelTopBorderListener> listeners = new ArrayList<TimeWheelTopBorderListener>();
	
	public TimeWheelUpdaterTopBorder(Context context) {
		super(context); 
		LayoutInflater.from(context).inflate(R.layout.wheelupdater_topborder, this);
		loadView();
	}
	
	public TimeWheelUpdaterTopBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.wheelupdater_topborder, this);
		loadView();
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public void setTitle(String title) {
		// Null is treated as empty, and an empty title hides the text view with GONE so it takes
		// no space.
		if (title == null)
			title = "";
		titleText.setText(title);
		titleText.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
	}

	public long getTime() {
		return time;
	}

	public void addListener(TimeWheelTopBorderListener listener) {
		// No duplicate check or removal: a listener added twice is notified twice.
		listeners.add(listener);
	}
	
	private void loadView() {
		titleText = (TextView) findViewById(R.id.wheelUpdaterTitle);
		cancelButton = (Button) findViewById(R.id.wheelUpdaterCancelBtn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (SimpleTopBorderListener list : listeners) {
					list.onCancelBtnClick();
				}
			}
		});
		doneButton = (Button) findViewById(R.id.wheelUpdaterDoneBtn);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (TimeWheelTopBorderListener list : listeners) {
					// Sends the stored time, which is whatever setTime last received.
					list.onDoneBtnClick(time);
				}
			}
		});
	}
}
