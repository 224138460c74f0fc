/*
 * A panel that inflates a top border and a DinamicWheel into itself and links them. Each wheel
 * change stores the wheel's left index and right value in the top border, which reports them when
 * its Done button is pressed. The setters pass straight through to the wheel, and setListener
 * passes through to the top border.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.DinamicDoubleWheelTopBorderListener;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.widgets.wheel.DinamicWheel;

import java.util.List;

public class DinamicWheelUpdater extends RelativeLayout {

	private DinamicWheel dinamicWheel;
	private DinamicWheelUpdaterTopBorder topBorder;

	/**
	 * This constructor inflates nothing, so both view fields stay null. The other methods need one
	 * of the constructors that take a title.
	 */
	public DinamicWheelUpdater(Context context) {
		super(context);
	}

	public DinamicWheelUpdater(Context context, String title) {
		super(context);
		initView(context, title);
	}

	public DinamicWheelUpdater(Context context, AttributeSet attrs, String title) {
		super(context, attrs);
		initView(context, title);
	}

	private void initView(Context context, String title) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating into this layout must come before loadView, which finds the child views by id.
		inflater.inflate(R.layout.dinamicwheelupdater, this);
		loadView(title);
	}

	public void setLeftCycle(boolean isLeftCycle) {
		dinamicWheel.setLeftCyclic(isLeftCycle);
	}

	public void setRightCyclic(boolean isRightCycle) {
		dinamicWheel.setRightCyclic(isRightCycle);
	}

	public void setSuffix(String suffix) {
		dinamicWheel.setSuffix(suffix);
	}

	public void setCurrentVal(double val) {
		dinamicWheel.setCurrentVal(val);
	}

	public void setCurrentTextVal(String val) {
		dinamicWheel.setCurrentTextVal(val);
	}

	public void setTextValues(List<String> valueWheelLeftTextValues) {
		dinamicWheel.setTextValues(valueWheelLeftTextValues);
	}

	public void initWheel(int minRange, int maxRange, int step, int rightScrollViewState) {
		dinamicWheel.initWheel(minRange, maxRange, step, rightScrollViewState);
	}

	private void loadView(String title) {
		topBorder = (DinamicWheelUpdaterTopBorder) findViewById(R.id.doubleWheelUpdaterTopBorder);
		topBorder.setTitle(title);
		dinamicWheel = (DinamicWheel) findViewById(R.id.doubleWheel);

		dinamicWheel.setOnDinamicWheelChangedListener(new DinamicWheel.OnDinamicWheelChangedListener() {

			@Override
			public void onWheelChanged(int leftWheelCurrentIndex, double rightWheelCurrentValue) {

				topBorder.setRightValue(rightWheelCurrentValue);
				topBorder.setLeftIndex(leftWheelCurrentIndex);
			}
		});
	}

	/**
	 * The top border keeps one listener of each kind, and each call replaces the earlier one. On
	 * button taps a single listener takes precedence over a double one.
	 */
	public void setListener(DinamicSingleWheelTopBorderListener dinamicSingleWheelTopBorderListener) {
		topBorder.addListener(dinamicSingleWheelTopBorderListener);
	}

	public void setListener(DinamicDoubleWheelTopBorderListener dinamicDoubleWheelTopBorderListener) {
		topBorder.addListener(dinamicDoubleWheelTopBorderListener);

	}

}
