/*
 * Draws a filled arrow shape on top of what TriangleButton draws, spanning the view's full width
 * and height with its tip on the right edge. Each constructor forces the orientation to RIGHT and
 * prepares the reused fill paint and even-odd path. onDraw resets and refills six reused points
 * and the path on every pass, so drawing allocates nothing. The fill color comes from setColor,
 * either a caller color or the arrow_button resource.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.elrora.mmm.R;

/**
 * An arrow shaped button that fills its width and height and points to the
 * right. The fill color can be adjusted.
 */
public class ArrowButton extends TriangleButton {
	
	
	// Drawing arrow
	private final Paint paint = new Paint();
	private final PointF point1 = new PointF();
	private final PointF point2 = new PointF();
	private final PointF point3 = new PointF();
	private final PointF point4 = new PointF();
	private final PointF point5 = new PointF();
	private final PointF point6 = new PointF();
	private final Path path = new Path();
	
	/**
	 * A value of 0 means the resource default is in use; the paint gets no color until setColor
	 * runs.
	 */
	private int color = 0;

	public ArrowButton(Context context) {
		super(context);
		mOrientation = Orientation.RIGHT;
		initObjectsDrawing();
	}

	public ArrowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOrientation = Orientation.RIGHT;
		initObjectsDrawing();
	}

	public ArrowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOrientation = Orientation.RIGHT;
		initObjectsDrawing();
	}
	
	private void initObjectsDrawing(){
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		path.setFillType(Path.FillType.EVEN_ODD);
	}
	
	/**
	 * Without path.reset the new segments would be appended to the previous frame's outline on
	 * every draw.
	 */
	private void clearObjectForDrawing(){
		point1.set(0, 0);
		point2.set(0,0);
		point3.set(0, 0);
		point4.set(0, 0);
		point5.set(0, 0);
		point6.set(0, 0);
		path.reset();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int length;
		clearObjectForDrawing();
		
		length = getWidth();
		// Despite its name, half holds the full view height; it is halved only where the midline
		// is needed.
		int half = getHeight();
		
		// Only LEFT and RIGHT set points, and both build the same right-pointing shape; any other
		// orientation leaves all six points at 0,0, so the path encloses no area and nothing is
		// drawn.
		switch(mOrientation){
		case LEFT :
		case RIGHT :
			point1.set(0, 2);
			point2.set(2, 0);
			// Example with width 100 and height 40: the points are (0,2), (2,0), (100,20), (2,40),
			// (0,38), (96,20), which outline a thin ">" chevron about 2 to 4 px thick.
			point3.set(length, half/2f);
			point4.set(2, half);
			point5.set(0, half-2);
			point6.set(length-4, half/2f);
			break;
		default:
			break;
		}
		
		path.moveTo(point1.x, point1.y);
		path.lineTo(point2.x, point2.y);
		path.lineTo(point3.x, point3.y);
		path.lineTo(point4.x, point4.y);
		path.lineTo(point5.x, point5.y);
		path.lineTo(point6.x, point6.y);
		path.close();
		canvas.drawPath(path, paint);
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		// 0 works as the "use default" marker, so it is swapped for the resource color and never
		// reaches the paint as a literal color.
		if(color==0) {
			paint.setColor(getResources().getColor(R.color.arrow_button));
		} else {
			paint.setColor(color);
		}
		invalidate();
	}
}
