/*
 * Draws a header backdrop: a vertical gradient from fillColor to fillGradientColor fills a path
 * that spans the top edge and slopes down through a rounded corner at each end to the bottom, and
 * the same path is then outlined with a stroke. Colors and stroke width come from XML attributes
 * or setters; the setters do not invalidate, so new values appear on the next draw. Each onDraw
 * rebuilds paints, gradient and path from the current size.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

public class TopBorderBackground extends View {
	
	private int strokeWidth = 0;
	
	private int fillColor = Color.WHITE;

	private int fillGradientColor = 16777215;
	
	private int strokeColor = Color.WHITE;

	private Paint paintFill;
	
	private Paint paintStroke;
	
	private RectF arc;

	private Path path;

	
	public TopBorderBackground(Context context) {
		super(context);
		initObjectsDrawing();
	}

	public TopBorderBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
		initObjectsDrawing();
	}
	
	public TopBorderBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
		initObjectsDrawing();
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}
	
	public void setFillGradientColor(int fillGradientColor) {
		this.fillGradientColor = fillGradientColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
		
	/**
	 * The path is reset here on every draw so segments from earlier frames do not pile up; the
	 * shape starts at the top-left corner.
	 */
	private void setPaints() {
		paintFill.setAntiAlias(true);
		// A new gradient each draw, so it always spans the current height.
		paintFill.setShader(createLinearGradient());
		paintStroke.setStrokeWidth(strokeWidth);
		paintStroke.setColor(strokeColor);
		paintStroke.setAntiAlias(true);
		paintStroke.setStyle(Paint.Style.STROKE);
		path.reset();
		path.moveTo(0, 0);
	}
	
	private void initObjectsDrawing() {
		paintFill = new Paint();
		paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		arc = new RectF();
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		setPaints();
		int height = getHeight();
		int width = getWidth();
		// For height 100 the left slope runs to (92, 88), then the arc in the box from x 75 to 175
		// ends at the bottom point (125, 100).
		float triangleWidth = (float) (height * 0.92);
		float triangleHeight = (float) (height * 0.88);
		path.lineTo(triangleWidth, triangleHeight);
		arc = createRectF(height * 3 / 4, 0, height * 3 / 4 + height, height);
		path.arcTo(arc, 135, -45);
		// The right side is built the same way, measured from the far edge.
		path.lineTo(width - height - (height - triangleHeight), height);
		arc = createRectF(width - (height * 3 / 4 + height), 0, width - height * 3 / 4, height);
		path.arcTo(arc, 90, -45);
		path.lineTo(width, 0);
		path.lineTo(0, 0);
		path.close();
		// Fill first, then stroke, so the outline lies on top of the gradient.
		canvas.drawPath(path, paintFill);
		canvas.drawPath(path, paintStroke);
	}
	
	private RectF createRectF(float left, float top, float right, float bottom) {
		return new RectF(left, top, right, bottom);
	}
	
	private LinearGradient createLinearGradient() {
		// The gradient runs from the top to the bottom of the view, so the fill changes color
		// vertically only.
		return new LinearGradient(0f, 0f, 0f, getHeight(), fillColor, fillGradientColor, Shader.TileMode.MIRROR);
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.topBorderBackground);

		int attrCount = typedArray.getIndexCount();
		for (int i = 0; i < attrCount; i++) {
			int attr = typedArray.getIndex(i);
			// Cases follow positions in the topBorderBackground styleable array; only attributes
			// present in XML are visited.
			switch (attr) {
				case 0:
					// Read as a plain integer and used as the paint's stroke width in pixels.
					setStrokeWidth(typedArray.getInteger(attr, 0));
				break;
				case 1:
					setFillColor(typedArray.getColor(attr, 0));
				break;
				case 2:
					setFillGradientColor(typedArray.getColor(attr, 0));
				break;
				case 3:
					setStrokeColor(typedArray.getColor(attr, 0));
				break;
				default:
				break;
			}
		}
		typedArray.recycle();
	}
}
