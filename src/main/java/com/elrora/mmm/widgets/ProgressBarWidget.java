/*
 * Draws a horizontal bar with a gradient background and a gradient highlight one tenth of the
 * view's width. setProgress places the highlight as a fill from the left edge up to a percentage,
 * while startAnimation switches to marquee mode and sweeps a centered highlight back and forth.
 * The shared center field links the setters and the animator listeners to onPreDraw, which turns
 * center into the left and right edges that drawContent paints. A click toggles between starting
 * and stopping the animation, and stopping slides the highlight back to the start.
 */
package com.elrora.mmm.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

public class ProgressBarWidget extends Rectangle {

	//Variables
	private ValueAnimator mainAnimation;
	private ValueAnimator finalAnimation;
	private RectF selection;
	private RectF background;
	private float selectionWidth;
	private int center;
	private float left;
	private float right;
	/**
	 * Highlight width as a fraction of the view's width: 40 pixels on a 400-pixel bar.
	 */
	private final float selectionRatio = 0.1f;
	private Paint selectionPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	private LinearGradient selectionGradient;
	private LinearGradient backgroundGradient;
	/**
	 * updated makes onPreDraw build the paints and gradients only once; marquee selects a centered
	 * highlight instead of a fill from the left edge.
	 */
	private boolean updated = true;
	private boolean marquee = false;
	
	//Constructors
	public ProgressBarWidget(Context context) {
		super(context);
	}

	public ProgressBarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	protected void init() {
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mainAnimation != null && mainAnimation.isStarted())
					stopAnimation();
				else
					startAnimation();
			}
		});
		
		selectionPaint = new Paint();
		backgroundPaint = new Paint();
		selection = new RectF();
		background = new RectF();
		
		super.init();
		
	}
	

	@Override
	public boolean onPreDraw() {
		// In marquee mode the highlight is centered on center; otherwise its left edge sits half a
		// highlight width off-screen, so the fill runs to center plus half a width.
		if (marquee)
			left = center - selectionWidth/2;
		else
			left = -selectionWidth/2;
		
		right = center + selectionWidth/2;
		// Gradients run top to bottom over the view's height, and they are built only while
		// updated is set and never in edit mode.
		if (updated && !isInEditMode()) {
			selectionWidth = getWidth()*selectionRatio;
			
			selectionPaint.setColor(getResources().getColor(R.color.progress_bar_selection_color));
			
			backgroundPaint.setAntiAlias(true);
			
			backgroundGradient = new LinearGradient(
					0, 
					0, 
					0, 
					getHeight(), 
					getResources().getColor(R.color.progress_bar_background_gradient_color_0), 
					getResources().getColor(R.color.progress_bar_background_gradient_color_1), 
					Shader.TileMode.REPEAT);
			selectionGradient = new LinearGradient(
					center, 
					0, 
					center, 
					getHeight(), 
					getResources().getColor(R.color.progress_bar_selection_gradient_color_0), 
					getResources().getColor(R.color.progress_bar_selection_gradient_color_1), 
					Shader.TileMode.REPEAT);
			
			backgroundPaint.setShader(backgroundGradient);
			selectionPaint.setShader(selectionGradient);
			
			updated = false;
		}
		return super.onPreDraw();
	}

	@Override
	protected void drawContent(Canvas canvas) {
		float top = 0;
		float bottom = getHeight();
		
		selection.set(left, top, right, bottom);
		background.set(0, 0, getWidth(), getHeight());
		
		// The background is drawn first and the highlight on top of it.
		canvas.drawRect(background, backgroundPaint);
		canvas.drawRect(selection, selectionPaint);
		
		
	}
	
	/**
	 * Stops any animation, clamps the percentage to 0..100 and turns it into a pixel center. For
	 * width 400 and 25 percent, center is 100, so the fill spans -20 to 120.
	 */
	public void setProgress(int percent) {
		if (mainAnimation != null && mainAnimation.isStarted()) {
			mainAnimation.cancel();
		}
		if (finalAnimation != null && finalAnimation.isStarted()) {
			finalAnimation.cancel();
		}
		percent = Math.min(Math.max(0, percent), 100);
		marquee = false;
		
		center = (int)((double)percent*((double)getWidth())/(100));
		
		invalidate();
	}
	
	public void startAnimation() {
		if (finalAnimation != null && finalAnimation.isStarted())
			finalAnimation.cancel();
		center = 0;
		marquee = true;
		
		if (mainAnimation == null) {
			// The animator is created only once, so its range uses the width at the first start.
			// It moves from 0 to that width in one second and reverses forever.
			mainAnimation = ValueAnimator.ofInt(center, getWidth());
			mainAnimation.setDuration(1000);
			mainAnimation.setRepeatCount(ValueAnimator.INFINITE);
			mainAnimation.setRepeatMode(ValueAnimator.REVERSE);
			
		}
		if (!mainAnimation.isStarted())
			mainAnimation.start();
		// Listeners are replaced on each start so only one of them writes center.
		mainAnimation.removeAllUpdateListeners();
		mainAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {     
		     public void onAnimationUpdate(ValueAnimator animation) {                    
		         center = (Integer)animation.getAnimatedValue();
		         invalidate();
		     }         
		});

	}

	public void stopAnimation() {
		stopAnimation(true);
	}
	
	public void stopAnimation(boolean doFinalAnimation) {
		if (mainAnimation != null) {
			mainAnimation.cancel();
			if (doFinalAnimation) {
				// Slides center from where it is back to 0, in a time proportional to the
				// distance: center 200 on a 400-pixel bar takes 500 ms. marquee stays on, so the
				// centered highlight moves back to the start.
				finalAnimation = ValueAnimator.ofInt(center, 0);
				finalAnimation.setDuration((long)(1000*((float)center/(float)getWidth())));

				finalAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {     
					public void onAnimationUpdate(ValueAnimator animation) {                    
						center = (Integer)animation.getAnimatedValue();
						invalidate();
					}         
				});
				finalAnimation.start();
			}
		}
	}
	
}
