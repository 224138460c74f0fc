package com.elrora.mmm.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.mmm.listener.InitializedListener;

/**
 * Overlay of a ContourWidget. It is never attached to a window: the widget measures, lays out and
 * draws it by hand. Each child sits at its own x and y position with its measured size.
 */
public class Layer extends ViewGroup {

	public Layer(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			AbstractWidget child = (AbstractWidget) getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// The child works out its position from its measured size first.
			if (child instanceof InitializedListener) {
				((InitializedListener) child).onInitialized();
			}
			int x = (int) child.getxPosition();
			int y = (int) child.getyPosition();
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}
}
