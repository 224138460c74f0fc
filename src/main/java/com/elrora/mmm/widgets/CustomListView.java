/*
 * A ListView whose drawing is clipped to a rectangle with rounded corners, rebuilt from the
 * current size on each onDraw.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

public class CustomListView extends ListView {

	private final Path path = new Path();
	private final RectF rect1 = new RectF();
	private final RectF rect2 = new RectF();
	private final RectF rect3 = new RectF();
	private final RectF rect4 = new RectF();

	public CustomListView(Context context) {
		super(context);
		init();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		// Software layer so clipPath with a Path works where hardware acceleration does not
		// support it.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Side of each corner box: 20dp in pixels. Each arc is a quarter of the oval inside a
		// px-by-px square, so the corner radius is px/2. arcTo draws a straight line from the
		// current point to each arc's start.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		int height = getHeight();
		int width = getWidth();

		path.reset();
		path.moveTo(px, 0); //top -> right
		path.lineTo(width - px, 0); //top -> right

		rect1.set(width - px, 0, width, px); //arc top -> right
		path.arcTo(rect1, 270f, 90f);

		path.lineTo(width, height - px); //right -> bottom
		rect2.set(width - px, height - px, width, height); //arc right -> bottom
		path.arcTo(rect2, 0, 90f);

		path.lineTo(px, height); //bottom -> left
		rect3.set(0, height - px, px, height); //arc bottom -> left
		path.arcTo(rect3, 90f, 90f);

		path.lineTo(0, px); //left -> top
		rect4.set(0, 0, px, px); //arc left -> top
		path.arcTo(rect4, 180f, 90f);

		// Applied after super.onDraw, so the clip affects what is drawn later on this canvas, such
		// as the rows.
		canvas.clipPath(path);
	}
}
