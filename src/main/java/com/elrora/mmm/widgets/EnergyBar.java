/*
 * Draws two rounded gradient bars, a goal bar and a value bar, whose lengths show the current
 * value against the goal. On each draw the lengths are recomputed from the two values, unless an
 * animation is running, in which case a background worker steps the lengths along a cosine ease
 * and requests redraws. The volatile blocked flag is shared between the UI thread and that worker:
 * while it is set, update, animatedUpdate and the size recalculation are skipped. Drawing goes
 * through an offscreen bitmap that is recreated once the view gets a real size.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.elrora.mmm.R;
import com.elrora.mmm.util.Animation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EnergyBar extends AbstractBar {
	
	/**
	 * A single worker, so animation runnables never overlap; blocked also keeps a second one from
	 * being queued while one runs.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Animation animation = Animation.animation(1500, Math.PI);
    private Bitmap buffer;

	private Bar mGoalBar, mValueBar;
	private Canvas bufferCanvas;
	private Paint paint;
	
	/**
	 * Nullable override: when set, both bars are stroked with it; when null, each bar uses its own
	 * stroke color.
	 */
	private Integer barsStrokeColor;
	
	private int defaultValueColor = 0xFFBDBCBD;
	private int defaultValueGradientColor = 0xFFF7F8F8;
	private int defaultValueStrokeColor = 0xFF949494;
	
	private int reachedGoalValueColor = 0xFFC22928;
	private int reachedGoalValueGradientColor = 0xFFF2927F;
	private int reachedGoalValueStrokeColor = 0xFFA91E22;
	
	private int notReachedGoalValueColor = 0xFF579F48;
	private int notReachedGoalValueGradientColor = 0xFFACD078;
	private int notReachedGoalValueStrokeColor = 0xFF318A41;
	
	/**
	 * True from the start of animatedUpdate until its worker finishes the last frame; it is read
	 * from both threads.
	 */
	private volatile boolean blocked = false;

	public EnergyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
		InitBar();
		initObjectsDrawing();
	}

	public EnergyBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
		InitBar();
		initObjectsDrawing();
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// getIndex yields only the attributes present in the set, as positions in the energyBar
		// styleable array; each case passes its color to the matching setter, so colors from XML
		// replace the defaults before the first draw.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.energyBar);		
		int attrCount = a.getIndexCount();		
		for (int i = 0; i < attrCount; ++i) {
			int attr = a.getIndex(i);			
			switch (attr) {
			case 0:  setDefaultValueColor(a.getColor(attr, 0));
				break;				
			case 1: setDefaultValueGradientColor(a.getColor(attr, 0));
				break;				
			case 2:  setDefaultValueStrokeColor(a.getColor(attr, 0));
				break;				
			case 3:  setReachedGoalValueColor(a.getColor(attr, 0));
				break;				
			case 4:  setReachedGoalValueGradientColor(a.getColor(attr, 0));
				break;
			case 5:  setReachedGoalValueStrokeColor(a.getColor(attr, 0));
				break;
			case 6:  setNotReachedGoalValueColor(a.getColor(attr, 0));
				break;
			case 7:  setNotReachedGoalValueGradientColor(a.getColor(attr, 0));
				break;				
			case 8:  setNotReachedGoalValueStrokeColor(a.getColor(attr, 0));
				break;				
			}
		}
		
		a.recycle();
	}
	
	public void setGoalValue(int value) {
		mGoalBar.setValue(value);
	}

	public float getGoalValue() {
		return mGoalBar.getValue();
	}

	public void setValue(float value) {
		mValueBar.setValue(value);
	}

	public float getValue() {
		return mValueBar.getValue();
	}

	private void InitBar() {		
		mGoalBar = new Bar();
		// Both bars start at x 0, y 1; the goal bar is drawn at that y, while the value bar uses
		// only x and takes its y from the view height.
		mGoalBar.setCoordinate(0, 1);
		mValueBar = new Bar();
        mValueBar.setCoordinate(0, 1);
	}

	private void initObjectsDrawing() {
		// The view has no size yet during construction and Bitmap.createBitmap rejects zero
		// dimensions, so a 1x1 placeholder stands until onSizeChanged supplies the real size.
		buffer = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		paint = new Paint();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
	}

	/**
	 * Non-animated change: recolors, stores the value and lets onDraw recompute the lengths;
	 * ignored while an animation runs.
	 */
	@Override
	public void update(float newValue) {
		if(blocked == false) {
			initColors(newValue);
			mValueBar.setValue(newValue);
			invalidate();
		}
	}

	/**
	 * For each bar this computes a path and a direction, whose product is the distance from its
	 * current length to the length recalculateSizes would give for the new value, then animates
	 * both on the worker. If an animation is already running the call is dropped and the new value
	 * is not stored.
	 */
	public void animatedUpdate(float newValue) {
		if(blocked == false) {
			blocked = true;
			initColors(newValue);
			float goalValue = mGoalBar.getValue();
			mValueBar.setValue(newValue);
			float VelocityPath = 0;
			float GoalPath = 0;
			int dirGoalValueCounter;
			int dirVelocityPath;

			// Both zero: each bar shrinks to 2 × radius, its shortest rounded shape.
			if ((goalValue == 0) && (newValue == 0)) {
				GoalPath = mGoalBar.getLenght() - 2 * mGoalBar.getRadius();
				dirGoalValueCounter = -1;
				VelocityPath = mValueBar.getLenght() - 2 * mValueBar.getRadius();
				dirVelocityPath = -1;
			} else if (goalValue == newValue) {
				GoalPath = getWidth() - mGoalBar.getLenght();
				dirGoalValueCounter = 1;

				VelocityPath = getWidth() - mValueBar.getLenght();
				dirVelocityPath = 1;
			} else if (goalValue > newValue){
				
				GoalPath = getWidth() - mGoalBar.getLenght();
				dirGoalValueCounter = 1;					
				int velDe = (int) (getWidth() * ((double) newValue / goalValue));
				if (velDe < 2 * mValueBar.getRadius()) {
					velDe = 2 * mValueBar.getRadius();
				}
				VelocityPath = mValueBar.getLenght() - velDe;
				dirVelocityPath = -1;
			} else { //  goalValue < newValue
				VelocityPath = getWidth() - mValueBar.getLenght();
				dirVelocityPath = 1;
				int goaVel = (int) (getWidth() * ((double) goalValue / newValue));
				if (goaVel < 2 * mGoalBar.getRadius()) {
					goaVel = 2 * mGoalBar.getRadius();
				}
				GoalPath = mGoalBar.getLenght() - goaVel;
				dirGoalValueCounter = -1;
			}			

			final float GoalPathValue = GoalPath;
			final int dirGoalValueCounterValue = dirGoalValueCounter;
			final float VelocityPathValue = VelocityPath;
			final int dirVelocityPathValue = dirVelocityPath;

            Runnable background = new Runnable() {
                @Override
                public void run() {
                    float GoalValueCounter = mGoalBar.getLenght();
                    float ValueCounter = mValueBar.getLenght();

                    double iCos;
                    double iMinOeCos;

                    // Frame i adds the change of (1 - cos(i × step)) / 2 since frame i - 1; the
                    // additions telescope, so after the loop each bar has moved path × (1 -
                    // cos((frames - 1) × step)) / 2 in its direction, starting and ending slowly.
                    for (int i = 1; i < animation.frames; i++) {
                        iCos = (1 + (-1) * Math.cos(i * animation.step)) / 2;
                        iMinOeCos = (1 + (-1) * Math.cos(((i - 1) * animation.step))) / 2;
                        GoalValueCounter += (GoalPathValue * iCos - GoalPathValue * iMinOeCos) * dirGoalValueCounterValue;
                        ValueCounter += (VelocityPathValue * iCos - VelocityPathValue * iMinOeCos) * dirVelocityPathValue;
                        mGoalBar.setLenght(GoalValueCounter);
                        mValueBar.setLenght(ValueCounter);
                        // postInvalidate rather than invalidate, because this runs off the UI
                        // thread.
                        postInvalidate();
                        try {
                            Thread.sleep(animation.frameDuration);
                        } catch (Exception e) {
                        }
                    }
                    // Cleared only after the last frame; until then onDraw keeps the animated
                    // lengths.
                    blocked = false;
                }
            };
			executor.execute(background);
		}
	}
	
	/**
	 * A value above 0 and up to the goal gets the not-reached colors, a value above the goal the
	 * reached colors, and anything else the defaults; with goal 100, 50 is not reached, 120 is
	 * reached, and 0 is default.
	 */
	private void initColors(float newValue) {
		if(newValue > 0 && newValue <= mGoalBar.getValue()){
			mValueBar.setColor(notReachedGoalValueColor);
			mValueBar.setGradientColor(notReachedGoalValueGradientColor);
			mValueBar.setStrokeColor(notReachedGoalValueStrokeColor);
		}else if(newValue > mGoalBar.getValue()){
			mValueBar.setColor(reachedGoalValueColor);
			mValueBar.setGradientColor(reachedGoalValueGradientColor);
			mValueBar.setStrokeColor(reachedGoalValueStrokeColor);
		}else{
			mValueBar.setColor(defaultValueColor);
			mValueBar.setGradientColor(defaultValueGradientColor);
			mValueBar.setStrokeColor(defaultValueStrokeColor);
		}
	}

	/**
	 * The larger value gets the full width and the other is scaled by the ratio, never below 2 ×
	 * radius; e.g. width 400, goal 100, value 50 and radius 10 give 400 and 200, while value 2
	 * would give 8, raised to 20.
	 */
	private void recalculateSizes() {
		float goalValue = mGoalBar.getValue();
		float curValue = mValueBar.getValue();

		if((goalValue == 0) && (curValue == 0)) {
			mGoalBar.setLenght(2 * mGoalBar.getRadius());
			mValueBar.setLenght(2 * mValueBar.getRadius());
		} else if(goalValue == curValue){
			mGoalBar.setLenght(getWidth());
			mValueBar.setLenght(getWidth());
		} else if (goalValue > curValue) {
			mGoalBar.setLenght(getWidth());
			int curWidth = (int) (mGoalBar.getLenght() * ((double) curValue / goalValue));
			if(curWidth < 2 * mValueBar.getRadius()){
				curWidth = 2 * mValueBar.getRadius();
			}
			mValueBar.setLenght(curWidth);
		} else {
			// The value bar runs from its x to the right edge, and the goal bar is scaled from
			// that length.
			mValueBar.setLenght(getWidth() - mValueBar.getCoordinate().x);
			int goalWidth = (int) (mValueBar.getLenght() * ((double) goalValue / curValue));
			if(goalWidth < 2 * mGoalBar.getRadius()){
				goalWidth = 2 * mGoalBar.getRadius();
			}
			mGoalBar.setLenght(goalWidth);
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {	
		// Skipped during an animation so the worker's lengths are not overwritten.
		if(blocked == false) {
			recalculateSizes();
		}
		buffer.eraseColor(Color.TRANSPARENT);
		drawGoalBar(bufferCanvas);
		// Drawn second, so the value bar lies on top of the goal bar where they overlap.
		drawValueBar(bufferCanvas);
		canvas.drawBitmap(buffer, 0, 0, paint);
	}

	private void drawGoalBar(Canvas canvas) {
		final int mRadius = mGoalBar.getRadius();
		final int x = mGoalBar.getCoordinate().x;
		final int y = mGoalBar.getCoordinate().y;
		
		final Rect bounds = new Rect(x, y, (int) (x + mGoalBar.getLenght()), (int) (getHeight() / 1.8) + y);
		final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { mGoalBar.getColor(), mGoalBar.getGradientColor() });
		gradient.setCornerRadius(mRadius);
		gradient.setBounds(bounds);
		gradient.setStroke(mGoalBar.getStrokeWidth(), getGoalBarStrokeColor(), getWidth(), 0);
		gradient.draw(canvas);
	}

	private void drawValueBar(Canvas canvas) {
		final int mRadius = mValueBar.getRadius();
		final int x = mValueBar.getCoordinate().x;		
		// With a bar height of height / 1.8, the value bar spans about 0.33 to 0.89 of the height,
		// e.g. 30 to 80 for a height of 90.
		final int y = getHeight() / 3;		
		
		final Rect bounds = new Rect(x, y, (int) (x + mValueBar.getLenght()), (int) (getHeight() / 1.8) + y);		
		final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { mValueBar.getColor(), mValueBar.getGradientColor() });		
		gradient.setCornerRadius(mRadius);
		gradient.setBounds(bounds);		
		gradient.setStroke(mValueBar.getStrokeWidth(), getValueBarStrokeColor(), getWidth(), 0);		
		gradient.draw(canvas);
	}
	
	public void setStrokeColor(int color) {
		barsStrokeColor = color;
	}
	
	private int getValueBarStrokeColor() {
		return barsStrokeColor != null ? barsStrokeColor : mValueBar.getStrokeColor();
	}
	
	private int getGoalBarStrokeColor() {
		return barsStrokeColor != null ? barsStrokeColor : mGoalBar.getStrokeColor();
	}
	
	public int getDefaultValueColor() {
		return defaultValueColor;
	}

	public void setDefaultValueColor(int defaultValueColor) {
		this.defaultValueColor = defaultValueColor;
	}

	public int getDefaultValueGradientColor() {
		return defaultValueGradientColor;
	}

	public void setDefaultValueGradientColor(int defaultValueGradientColor) {
		this.defaultValueGradientColor = defaultValueGradientColor;
	}

	public int getDefaultValueStrokeColor() {
		return defaultValueStrokeColor;
	}

	public void setDefaultValueStrokeColor(int defaultValueStrokeColor) {
		this.defaultValueStrokeColor = defaultValueStrokeColor;
	}

	public int getReachedGoalValueColor() {
		return reachedGoalValueColor;
	}

	public void setReachedGoalValueColor(int reachedGoalValueColor) {
		this.reachedGoalValueColor = reachedGoalValueColor;
	}

	public int getReachedGoalValueGradientColor() {
		return reachedGoalValueGradientColor;
	}

	public void setReachedGoalValueGradientColor(int reachedGoalValueGradientColor) {
		this.reachedGoalValueGradientColor = reachedGoalValueGradientColor;
	}

	public int getReachedGoalValueStrokeColor() {
		return reachedGoalValueStrokeColor;
	}

	public void setReachedGoalValueStrokeColor(int reachedGoalValueStrokeColor) {
		this.reachedGoalValueStrokeColor = reachedGoalValueStrokeColor;
	}

	public int getNotReachedGoalValueColor() {
		return notReachedGoalValueColor;
	}

	public void setNotReachedGoalValueColor(int notReachedGoalValueColor) {
		this.notReachedGoalValueColor = notReachedGoalValueColor;
	}

	public int getNotReachedGoalValueGradientColor() {
		return notReachedGoalValueGradientColor;
	}

	public void setNotReachedGoalValueGradientColor(int notReachedGoalValueGradientColor) {
		this.notReachedGoalValueGradientColor = notReachedGoalValueGradientColor;
	}

	public int getNotReachedGoalValueStrokeColor() {
		return notReachedGoalValueStrokeColor;
	}

	public void setNotReachedGoalValueStrokeColor(int notReachedGoalValueStrokeColor) {
		this.notReachedGoalValueStrokeColor = notReachedGoalValueStrokeColor;
	}
}
