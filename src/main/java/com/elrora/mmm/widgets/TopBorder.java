package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elrora.mmm.R;

/**
 * Top border with a title and a second title under it (layout topborder_new). Both can come from
 * XML (firstTitle, secondTitle) or from the setters.
 */
public class TopBorder extends SimpleTopBorder {

	private TextView secondTitleTextView;

	public TopBorder(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.topBorderNew);
		String firstTitle = typedArray.getString(R.styleable.topBorderNew_firstTitle);
		String secondTitle = typedArray.getString(R.styleable.topBorderNew_secondTitle);
		typedArray.recycle();
		if (firstTitle != null) {
			setTitle(firstTitle);
		}
		if (secondTitle != null) {
			setSecondTitle(secondTitle);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.topborder_new;
	}

	@Override
	protected void loadView() {
		titleTextView = (TextView) findViewById(R.id.tb_title);
		secondTitleTextView = (TextView) findViewById(R.id.tb_second_title);
	}

	public void setSecondTitle(String secondTitle) {
		secondTitleTextView.setText(secondTitle);
	}
}
