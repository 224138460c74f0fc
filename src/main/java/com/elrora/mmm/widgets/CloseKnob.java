/*
 * Draws a white X: two strokes crossing at the centre of the view, at 45 and 135 degrees. All
 * three constructors set up the same paint, and onDraw places each stroke from the view size
 * alone.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import com.elrora.mmm.Utils;

public class CloseKnob extends View {

	/**
	 * Cosine and sine of 45 and 135 degrees, computed once and used as direction vectors for the
	 * two strokes.
	 */
	private static final float CosPiQuarter = FloatMath.cos((float) Math.PI / 4f);
	private static final float SinPiQuarter = FloatMath.sin((float) Math.PI / 4f);
	private static final float CosPiThreeQuarter = FloatMath.cos(3f * (float) Math.PI / 4f);
	private static final float SinPiThreeQuarter = FloatMath.sin(3f * (float) Math.PI / 4f);

	private final Paint paint = new Paint();

	public CloseKnob(Context context) {
		super(context);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Utils.toPixels(2F, getResources()));
	}

	public CloseKnob(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Utils.toPixels(2F, getResources()));
	}

	public CloseKnob(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Utils.toPixels(2F, getResources()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half-length of each stroke, taken from the width only with integer division. Width 80
		// gives 20, so with cos 45° ≈ 0.707 the first stroke runs from about (cX−14, cY−14) to
		// (cX+14, cY+14).
		int length = getWidth() / 4;
		float cX = getWidth() / 2f;
		float cY = getHeight() / 2f;
		canvas.drawLine(cX - CosPiQuarter * length, cY - SinPiQuarter * length, cX + CosPiQuarter * length, cY + SinPiQuarter * length, paint);
		canvas.drawLine(cX - CosPiThreeQuarter * length, cY - SinPiThreeQuarter * length, cX + CosPiThreeQuarter * length, cY + SinPiThreeQuarter * length,
				paint);
	}
}
