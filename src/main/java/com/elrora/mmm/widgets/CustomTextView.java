/*
 * A TextView that shrinks its font until the text fits across the measured width. The XML size is
 * captured once at construction. Each measure, size change or text change starts again from it and
 * steps down.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CustomTextView extends TextView {

	private int width;
	private float defualtTextSize;
	private String text;
	private float textSize;
	private final float DEFAULT_VALUE = 100;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// This is the spec size, not the measured width. Before the first measure it is 0, and
		// isPlaced then accepts any size.
		width = View.MeasureSpec.getSize(widthMeasureSpec);
		editTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		editTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		editTextSize();
	}

	/**
	 * Starts again from the XML text size, so text can grow back when it gets shorter. It then
	 * shrinks one pixel per step until the text fits or is 1 pixel high.
	 */
	private void editTextSize() {
		if (defualtTextSize <= 0f) {
			return;
		}
		initVar();
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, defualtTextSize);
		while (textSize > 1f && !isPlaced(text, width, this)) {
			textSize--;
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Fits when the text's width at the current paint size, plus left and right padding, is not
	 * above tbWidth. Example: tbWidth 200, padding 10 and 10, text 190 wide gives −10, so it does
	 * not fit.
	 */
	private boolean isPlaced(String text, int tbWidth, TextView textView) {

		Paint paint = new Paint();
		// The copy of the TextView's paint carries the size just set by setTextSize, so
		// measureText sees it.
		paint.set(textView.getPaint());

		if (tbWidth > 0) {
			int width = (int) (tbWidth - textView.getPaddingLeft() - textView.getPaddingRight() - paint.measureText(text));
			if (width < 0) {
				return false;
			}
		}

		return true;
	}

	private void initVar() {
		text = getText().toString();
		textSize = defualtTextSize;
		if (textSize <= 0f) {
			textSize = DEFAULT_VALUE;
		}
	}

	private void init() {
		defualtTextSize = getTextSize();
		if (defualtTextSize <= 0f) {
			defualtTextSize = DEFAULT_VALUE;
		}
	}

}
