/*
 * Lays out three WheelViews with title labels from one inflated layout and reports them as a
 * single selection of left, middle and right indices. Each wheel's change callback updates its own
 * stored index and then notifies the listener with all three, the other two being whatever was
 * last recorded. Per-wheel format, gravity, cyclic and suffix are only stored by their setters and
 * take effect when the matching values setter builds that wheel's adapter, so they must be set
 * first. Titles, by contrast, are written to their views straight away.
 */
package com.elrora.mmm.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.wheel.adapters.ArrayWheelAdapter;

public class TripleWheel extends RelativeLayout {

	public interface TripleWheelChangedListener {
		public void onDoubleWheelChanged(int leftIndex, int middleIndex, int rightIndex);
	}

	private WheelView leftWheel;
	private WheelView rightWheel;
	private WheelView middleWheel;

	private TextView leftWheelTitle;
	private TextView rightWheelTitle;
	private TextView middleWheelTitle;

	/**
	 * All three start at 0 and change only through the wheel callbacks or the matching setters;
	 * fireTripleChanged always sends them together.
	 */
	private int leftCurrentIndex;
	private int middleCurrentIndex;
	private int rightCurrentIndex;
	private boolean leftCyclic = false;
	private boolean rightCyclic = false;
	private boolean middleCyclic = false;
	private String leftSuffix;
	private String middleSuffix;
	private String rightSuffix;
	private String leftFormat;
	private String rightFormat;
	private String middleFormat;
	private int leftGravity;
	private int rightGravity;
	private int middleGravity;

	private TripleWheelChangedListener tripleWheelChangedListener;

	public TripleWheel(Context context) {
		super(context);

		loadViews();
	}

	public TripleWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadViews();

	}

	public TripleWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadViews();
	}

	/**
	 * Called by every constructor, so the wheel and title fields are filled before any public
	 * method can use them.
	 */
	private void loadViews() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated views children of this layout, which the
		// findViewById calls below depend on.
		inflater.inflate(R.layout.wheel_triple, this, true);

		leftWheel = (WheelView) this.findViewById(R.id.left_wheel);
		// The suffix fields are still null at this point; each values setter applies its wheel's
		// suffix again.
		leftWheel.setSuffix(leftSuffix);

		leftWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				leftCurrentIndex = newValue;
				// Passes the stored middle and right indices unchanged, so the listener always
				// receives a full triple.
				fireTripleChanged(leftCurrentIndex, middleCurrentIndex, rightCurrentIndex);
			}
		});
		rightWheel = (WheelView) this.findViewById(R.id.right_wheel);
		rightWheel.setSuffix(rightSuffix);

		rightWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				rightCurrentIndex = newValue;
				fireTripleChanged(leftCurrentIndex, middleCurrentIndex,
						rightCurrentIndex);
			}
		});

		middleWheel = (WheelView) this.findViewById(R.id.middle_wheel);
		middleWheel.setSuffix(middleSuffix);

		middleWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				middleCurrentIndex = newValue;
				fireTripleChanged(leftCurrentIndex, middleCurrentIndex,
						rightCurrentIndex);
			}
		});

		leftWheelTitle = (TextView) this.findViewById(R.id.left_title);
		rightWheelTitle = (TextView) this.findViewById(R.id.right_title);
		middleWheelTitle = (TextView) this.findViewById(R.id.middle_title);

	}

	/**
	 * Replaces the right wheel's adapter with one built from the current right format and gravity,
	 * applies the right cyclic, suffix and gravity fields, then tells the wheel which item is
	 * widest.
	 */
	public void setRightValues(String... rightValues) {
		ArrayWheelAdapter rightWheelAdapter = new ArrayWheelAdapter(this.getContext(), rightValues, rightFormat,
				rightGravity);
		rightWheelAdapter.itemResourceId = R.layout.wheel_text_item;
		rightWheelAdapter.itemTextResourceId = R.id.text;
		rightWheel.setViewAdapter(rightWheelAdapter);
		rightWheel.setCyclic(rightCyclic);
		rightWheel.setSuffix(rightSuffix);
		rightWheel.setGravity(rightGravity);
		// Use the widest string to size the wheel.
		int indexOfWidest = -1;
		// widest stays null until the first value, so the first item always becomes the starting
		// best; the strict greater-than keeps the earliest of equal widths. For measured widths
		// 12, 30, 30 the result is index 1. An empty array skips the loop and leaves indexOfWidest
		// at -1.
		Float widest = null;
		int i = 0;
		for (String leftValue : rightValues) {
			float w = rightWheel.measureText(leftValue.toString());
			if (widest == null) {
				widest = w;
				indexOfWidest = i;
			} else if (w > widest) {
				widest = w;
				indexOfWidest = i;
			}
			i++;
		}
		// The index, or -1 when there were no values, is passed to the wheel as is.
		rightWheel.setMaxWidthItemIndex(indexOfWidest);
	}

	/**
	 * Same steps as setRightValues, using the left wheel and the left format, gravity, cyclic and
	 * suffix fields.
	 */
	public void setLeftValues(String... leftValues) {
		ArrayWheelAdapter leftWheelAdapter = new ArrayWheelAdapter(this.getContext(), leftValues, leftFormat,
				leftGravity);
		leftWheelAdapter.itemResourceId = R.layout.wheel_text_item;
		leftWheelAdapter.itemTextResourceId = R.id.text;
		leftWheel.setViewAdapter(leftWheelAdapter);
		leftWheel.setCyclic(leftCyclic);
		leftWheel.setSuffix(leftSuffix);
		leftWheel.setGravity(leftGravity);
		// Use the widest string to size the wheel.
		int indexOfWidest = -1;
		Float widest = null;
		int i = 0;
		for (String leftValue : leftValues) {
			float w = leftWheel.measureText(leftValue.toString());
			if (widest == null) {
				widest = w;
				indexOfWidest = i;
			} else if (w > widest) {
				widest = w;
				indexOfWidest = i;
			}
			i++;
		}
		leftWheel.setMaxWidthItemIndex(indexOfWidest);

	}

	/**
	 * Same steps as setRightValues for the middle wheel and its fields.
	 */
	public void setMiddleValues(String... middleValues) {
		ArrayWheelAdapter middleWheelAdapter = new ArrayWheelAdapter(this.getContext(), middleValues, middleFormat,
				middleGravity);
		middleWheelAdapter.itemResourceId = R.layout.wheel_text_item;
		middleWheelAdapter.itemTextResourceId = R.id.text;
		middleWheel.setViewAdapter(middleWheelAdapter);
		middleWheel.setCyclic(middleCyclic);
		middleWheel.setSuffix(middleSuffix);
		middleWheel.setGravity(middleGravity);
		// Use the widest string to size the wheel.
		int indexOfWidest = -1;
		Float widest = null;
		int i = 0;
		for (String leftValue : middleValues) {
			float w = middleWheel.measureText(leftValue.toString());
			if (widest == null) {
				widest = w;
				indexOfWidest = i;
			} else if (w > widest) {
				widest = w;
				indexOfWidest = i;
			}
			i++;
		}
		middleWheel.setMaxWidthItemIndex(indexOfWidest);
	}

	/**
	 * Called only from the three change callbacks; with no listener set, a change is just kept in
	 * the index fields.
	 */
	private void fireTripleChanged(int leftIndex, int middleImdex, int rightIndex) {
		if (tripleWheelChangedListener != null) {
			tripleWheelChangedListener.onDoubleWheelChanged(leftIndex, middleImdex, rightIndex);
		}
	}

	public TripleWheelChangedListener getTripleWheelChangedListener() {
		return tripleWheelChangedListener;
	}

	public void setTripleWheelChangedListener(TripleWheelChangedListener tripleWheelChangedListener) {
		this.tripleWheelChangedListener = tripleWheelChangedListener;
	}

	/**
	 * Argument order is left, middle, right; the values are only stored and reach each wheel on
	 * its next values setter call.
	 */
	public void setGravity(int leftGravity, int middleGravity, int rightGravity) {
		this.leftGravity = leftGravity;
		this.rightGravity = rightGravity;
		this.middleGravity = middleGravity;
	}

	public int getLeftCurrentIndex() {
		return leftCurrentIndex;
	}

	/**
	 * Stored before the wheel moves so the getter returns the new index at once; the middle and
	 * right setters work the same way.
	 */
	public void setLeftCurrentIndex(int leftCurrentIndex) {
		this.leftCurrentIndex = leftCurrentIndex;
		leftWheel.setCurrentItem(leftCurrentIndex);
	}

	public int getRightCurrentIndex() {
		return rightCurrentIndex;
	}

	public void setRightCurrentIndex(int rightCurrentIndex) {
		this.rightCurrentIndex = rightCurrentIndex;
		rightWheel.setCurrentItem(rightCurrentIndex);
	}

	public int getMiddleCurrentIndex() {
		return middleCurrentIndex;
	}

	public void setMiddleCurrentIndex(int middleCurrentIndex) {
		this.middleCurrentIndex = middleCurrentIndex;
		middleWheel.setCurrentItem(middleCurrentIndex);
	}

	public boolean isLeftCyclic() {
		return leftCyclic;
	}

	/**
	 * Takes effect only when setLeftValues next runs, as do the other cyclic, suffix, format and
	 * gravity setters below.
	 */
	public void setLeftCyclic(boolean leftCyclic) {
		this.leftCyclic = leftCyclic;
	}

	public boolean isRightCyclic() {
		return rightCyclic;
	}

	public void setRightCyclic(boolean rightCyclic) {
		this.rightCyclic = rightCyclic;
	}

	public boolean isMiddleCyclic() {
		return middleCyclic;
	}

	public void setMiddleCyclic(boolean middleCyclic) {
		this.middleCyclic = middleCyclic;
	}

	public String getLeftSuffix() {
		return leftSuffix;
	}

	public void setLeftSuffix(String leftSuffix) {
		this.leftSuffix = leftSuffix;
	}

	public String getMiddleSuffix() {
		return middleSuffix;
	}

	public void setMiddleSuffix(String middleSuffix) {
		this.middleSuffix = middleSuffix;
	}

	public String getRightSuffix() {
		return rightSuffix;
	}

	public void setRightSuffix(String rightSuffix) {
		this.rightSuffix = rightSuffix;
	}

	public String getLeftFormat() {
		return leftFormat;
	}

	public void setLeftFormat(String leftFormat) {
		this.leftFormat = leftFormat;
	}

	public String getRightFormat() {
		return rightFormat;
	}

	public void setRightFormat(String rightFormat) {
		this.rightFormat = rightFormat;
	}

	public String getMiddleFormat() {
		return middleFormat;
	}

	public void setMiddleFormat(String middleFormat) {
		this.middleFormat = middleFormat;
	}

	public int getLeftGravity() {
		return leftGravity;
	}

	public void setLeftGravity(int leftGravity) {
		this.leftGravity = leftGravity;
	}

	public int getRightGravity() {
		return rightGravity;
	}

	public void setRightGravity(int rightGravity) {
		this.rightGravity = rightGravity;
	}

	public int getMiddleGravity() {
		return middleGravity;
	}

	public void setMiddleGravity(int middleGravity) {
		this.middleGravity = middleGravity;
	}

	/**
	 * Writes straight to the title view found in loadViews, so unlike the wheel settings it
	 * applies immediately.
	 */
	public void setLeftWheelTitle(String leftWheelTitle) {
		this.leftWheelTitle.setText(leftWheelTitle);
	}

	public void setRightWheelTitle(String rightWheelTitle) {
		this.rightWheelTitle.setText(rightWheelTitle);
	}

	public void setMiddleWheelTitle(String middleWheelTitle) {
		this.middleWheelTitle.setText(middleWheelTitle);
	}
}
