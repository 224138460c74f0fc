/*
 * A bar with a title and Cancel and Done buttons. It holds the last left index and right value
 * pushed into it and hands them to a listener. Taps go to the single-wheel listener when one is
 * set, and otherwise to the double-wheel listener, which must then be set.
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
import com.elrora.mmm.listener.DinamicDoubleWheelTopBorderListener;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;

/**
 * The top border on DinamicWheelUpdater except wheels holder
 * 
 */
public class DinamicWheelUpdaterTopBorder extends RelativeLayout {

	private Button cancelButton;
	private Button doneButton;
	private TextView title;
	/**
	 * These defaults of 0 are what Done reports if no value was pushed in before the tap.
	 */
	private int leftIndex = 0;
	private double rightValue = 0;
	private DinamicSingleWheelTopBorderListener singleListener;
	private DinamicDoubleWheelTopBorderListener doubleListener;
	private boolean backVisibleBtn = true;

	public DinamicWheelUpdaterTopBorder(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.wheelupdater_topborder, this);
		loadView();
	}

	public DinamicWheelUpdaterTopBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.wheelupdater_topborder, this);
		loadView();
	}

	public int getLeftIndex() {
		return leftIndex;
	}

	public void setLeftIndex(int leftKey) {
		this.leftIndex = leftKey;
	}

	public void setRightValue(double rightValue) {
		this.rightValue = rightValue;
	}

	public void addListener(DinamicSingleWheelTopBorderListener listener) {
		singleListener = listener;
	}

	/**
	 * Replaces any earlier listener of the same kind; the listener of the other kind is kept.
	 */
	public void addListener(DinamicDoubleWheelTopBorderListener listener) {
		doubleListener = listener;
	}

	private void loadView() {
		cancelButton = (Button) findViewById(R.id.wheelUpdaterCancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(singleListener != null) {
					singleListener.onCancelBtnClick();
				} else {
					// Reached whenever no single listener is set, so a double listener must be
					// registered by then.
					doubleListener.onCancelBtnClick();
				}
			}
		});

		doneButton = (Button) findViewById(R.id.wheelUpdaterDoneBtn);

		title = (TextView) findViewById(R.id.wheelUpdaterTitle);

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(singleListener != null) {
					// The single-wheel listener receives only the right value; the left index goes
					// only to the double-wheel listener.
					singleListener.onDoneBtnClick(rightValue);
				} else {
					doubleListener.onDoneBtnClick(leftIndex, rightValue);
				}
			}
		});
	}

	public void setCancelButtonText(String label) {
		cancelButton.setText(label);
	}

	public void setDoneButtonText(String label) {
		doneButton.setText(label);
	}

	public void setTitle(String string) {
		title.setText(string);
		// The title is shown on every call, whatever visibility the layout gives it.
		title.setVisibility(View.VISIBLE);
	}

	public boolean isBackVisibleBtn() {
		return backVisibleBtn;
	}

	public void setBackVisibleBtn(boolean backVisibleBtn) {
		this.backVisibleBtn = backVisibleBtn;
		if (backVisibleBtn) {
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			cancelButton.setVisibility(View.INVISIBLE);
		}
	}
}
