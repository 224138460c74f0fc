/*
 * A view that fills a triangle pointing left or right across its whole bounds in backgroundColor,
 * optionally outlined in a fixed stroke color. Orientation and color come from XML attributes or
 * setters, and onDraw rebuilds the path each time from the current width and height. One Paint
 * serves both passes: it is switched to stroke settings for the outline and then restored, so the
 * next draw fills with the right state.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

public class TriangleButton extends View {

	protected Orientation mOrientation = Orientation.LEFT;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point point1 = new Point();
	private final Point point2 = new Point();
	private final Point point3 = new Point();
	private final Path path = new Path();
	private int backgroundColor = 0;
	private boolean hasStroke = false;
	/**
	 * Fixed outline color, used only when hasStroke is set.
	 */
	private static final int strokeColor = 0xFF627085;
    
	public TriangleButton(final Context context) {

		super(context);
		initObjectsDrawing();
	}

	public TriangleButton(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		// Attributes are read before initObjectsDrawing so the paint picks up the XML color.
		initAttributes(context, attrs);
		initObjectsDrawing();
	}

	public TriangleButton(final Context context, final AttributeSet attrs, final int defStyle) {

		super(context, attrs, defStyle);
		initAttributes(context, attrs);
		initObjectsDrawing();
	}

	protected void initAttributes(final Context context, final AttributeSet attrs) {

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.triangleButton);
		final int attrCount = typedArray.getIndexCount();
		for (int i = 0; i < attrCount; i++) {
			final int attr = typedArray.getIndex(i);
			switch (attr) {
				case 0:
					backgroundColor = typedArray.getColor(attr, 0);
					break;
				case 1:
					// Any value other than exactly "left" (case-sensitive) gives RIGHT.
					mOrientation = typedArray.getString(attr).equals("left") ? Orientation.LEFT : Orientation.RIGHT;
					break;
				default:
					break;
			}
		}
		typedArray.recycle();
	}

	/**
	 * Does not invalidate; the new direction shows at the next redraw.
	 */
	public void setOrientation(final Orientation orientation) {

		this.mOrientation = orientation;
	}

	/**
	 * Does not call the View version, so the view's own background is left alone and the color
	 * only tints the triangle.
	 */
	@Override
	public void setBackgroundColor(final int color) {

		this.backgroundColor = color;
		this.paint.setColor(this.backgroundColor);
		invalidate();
	}

	public Orientation getOrientation() {

		return this.mOrientation;
	}

	private void clearObjectForDrawing() {

		this.path.reset();
		this.point1.set(0, 0);
		this.point2.set(0, 0);
		this.point3.set(0, 0);
	}

	private void initObjectsDrawing() {

		this.paint.setStrokeWidth(2);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setAntiAlias(true);
		this.paint.setColor(backgroundColor);
		this.path.setFillType(Path.FillType.EVEN_ODD);
	}

	@Override
	public void onDraw(final Canvas canvas) {

		super.onDraw(canvas);
		clearObjectForDrawing();
		switch (this.mOrientation) {
			case LEFT:
				// Example: width 40, height 30, LEFT gives (40, 30), (40, 0) and tip (0, 15); an
				// odd height rounds the tip down, since 31 / 2 is 15.
				this.point1.set(getWidth(), getHeight());
				this.point2.set(getWidth(), 0);
				this.point3.set(0, getHeight() / 2);
				break;
			case RIGHT:
				this.point1.set(0, getHeight());
				this.point2.set(0, 0);
				this.point3.set(getWidth(), getHeight() / 2);
				break;
			default:
				// Any other orientation leaves every point at the origin, so the path has no area
				// and nothing shows.
				break;
		}
		this.path.moveTo(this.point1.x, this.point1.y); // Назначаем первую точку нашего пути!
		this.path.lineTo(this.point2.x, this.point2.y); // Рисуем линию до второй точки
		this.path.lineTo(this.point3.x, this.point3.y); // Рисуем линию до третьей точки
		this.path.lineTo(this.point1.x, this.point1.y); // Замыкаем путь
		this.path.close();
		canvas.drawPath(this.path, this.paint); // Рисуем треугольник
		// The paint is put back to fill settings after the outline, since the next draw reuses it.
		if (hasStroke) {
			this.paint.setStrokeWidth(1);
			this.paint.setColor(strokeColor);
			this.paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(this.path, this.paint); // Рисуем обводку
			this.paint.setStrokeWidth(2);
			this.paint.setColor(this.backgroundColor);
			this.paint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Does not invalidate; the outline appears or vanishes at the next redraw.
	 */
	public void setHasStroke(final boolean hasStroke) {

		this.hasStroke = hasStroke;
	}
}
