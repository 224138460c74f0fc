/*
 * Paints a white-to-transparent highlight shape that fills the view's width inside its padding. It
 * is rebuilt on each draw from the current size, padding and gap. The outline has rounded top
 * corners taken from a fixed corner box, a flat band reaching gap pixels below the box's
 * mid-height, and a lower half-ellipse spanning the full width.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class Glance extends View{
	private Paint glanceFill;
	private Path path;
	private RectF rect;
	/**
	 * Absolute coordinates, not sizes: with zero padding the corner box is 32 by 30, and larger
	 * padding shrinks it.
	 */
	private static int RECT_RIGHT = 32, RECT_BOTTOM = 30;
	private int gap = 5;

	public Glance(Context context) {
		super(context);
		initObjectsDrawing();
	}

	public Glance(Context context, AttributeSet attrs) {
		super(context, attrs);
		initObjectsDrawing();
	}

	public Glance(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initObjectsDrawing();
	}

	private void initObjectsDrawing(){
		glanceFill = new Paint();
		path = new Path();
		// Only a placeholder; onDraw recreates it from the padding in effect at draw time.
		rect = new RectF(getPaddingLeft(), getPaddingTop(), RECT_RIGHT, RECT_BOTTOM);
	}
	
	private RectF createRectF(float left, float top, float right, float bottom){
		return new RectF(left, top, right, bottom);
	}
	
	private LinearGradient createLinearGradient(){
		// Vertical gradient ending at the corner box's bottom; masking off the alpha bits gives
		// transparent white at the end, and REPEAT restarts the fade below that.
		return new LinearGradient(0, 0, 0, getPaddingTop() + rect.height(), Color.WHITE, Color.WHITE&0x00FFFFFF, Shader.TileMode.REPEAT);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// start every draw from the initial shape so repeated draws do not accumulate
		path.reset();
		rect = createRectF(getPaddingLeft(), getPaddingTop(), RECT_RIGHT, RECT_BOTTOM);
		
		// Top-left quarter arc. The following lines continue from its end across the top, down the
		// right side, and back left at mid-height plus gap; with zero padding and gap 5 that is y
		// = 15 + 5 = 20.
		path.addArc(rect, 180, 90);
		path.lineTo(getWidth()-getPaddingRight()-rect.width()/2, getPaddingTop());
		path.lineTo(getWidth()-getPaddingRight(), getPaddingTop()+rect.height()/2);
		path.lineTo(getWidth()-getPaddingRight(), getPaddingTop() + rect.height()/2 + gap);
		path.lineTo(getPaddingLeft(), getPaddingTop() + rect.height()/2 + gap);

		// The same-sized box moved flush against the right padding, for the top-right quarter arc.
		rect = createRectF(getWidth()-getPaddingRight()-rect.width(), getPaddingTop(), getWidth()-getPaddingRight(), getPaddingTop()+rect.height());
		
		path.addArc(rect, 270, 90);
		// Full-width box whose height adds 2*gap, so its bottom half-arc (0 to 180 degrees,
		// clockwise) bulges below the band.
		rect = createRectF(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getPaddingTop() + rect.height() + 2*gap);
		path.addArc(rect, 0, 180);
		
		path.close();
		
		glanceFill.setShader(createLinearGradient());
		glanceFill.setAntiAlias(true);
		
		canvas.drawPath(path, glanceFill);
	}

	public int getGap() {
		return gap;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}
	
}
