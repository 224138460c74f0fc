/*
 * Draws four side-by-side steps, one per BMI band (above 35, 30 to 35, 25 to 30, 25 or below),
 * rising from left to right, with 0 to 3 trophy images each, plus two text clouds labelled start
 * and goal. init builds the steps and clouds and registers them in two layers. onLayout sizes each
 * step to a quarter of the width and a growing multiple of a quarter of the free height. onPreDraw
 * bottom-aligns the steps and, once enableBMI has chosen a start and goal step, points the clouds
 * at them. Steps inside the chosen range draw fully opaque; the others draw at alpha 128.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.R;

/**
 * The widget takes care of drawing the trophies for a BMI if start BMI is lower
 * than end bmi
 */
public class BMIStairs extends Rectangle {

	/**
	 * The steps are ordered left to right as indices 1 to 4 in getBMI; bmi_35 covers values above
	 * 35 and bmi_25 values of 25 or less, per getBMIIndex.
	 */
	private BMIStep bmi_35, bmi_35_30, bmi_30_25, bmi_25;
	private InfoCloud start, goal;
	/**
	 * The steps set by the last enableBMI call; both stay null until then, and onPreDraw uses that
	 * to keep the clouds hidden.
	 */
	private BMIStep startBMI, goalBMI;
	/**
	 * Never added to the view tree; it serves only as a source of a default text paint for
	 * measuring the label widths.
	 */
	private TextView measureView;
	/**
	 * Handles returned by addToLayer, kept so later children join the same layer and so the cloud
	 * layer can be relaid out.
	 */
	private int infoCloudLayer, bmiLayer;

	public BMIStairs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BMIStairs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BMIStairs(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();
		fillPaint.setColor(Color.TRANSPARENT);
		contourPaint.setColor(Color.TRANSPARENT);
		// One decoded trophy bitmap is shared by every step and by every trophy ImageView they
		// create.
		Bitmap img = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.trophy);
		measureView = new TextView(getContext());
		bmi_35 = new BMIStep(getContext());
		bmi_35_30 = new BMIStep(getContext());
		bmi_30_25 = new BMIStep(getContext());
		bmi_25 = new BMIStep(getContext());
		// Trophy counts rise toward the lower BMI bands; a count of 0 also makes drawContent skip
		// the trophy layout entirely.
		bmi_35.setNumberOfTrophies(0);
		bmi_35_30.setNumberOfTrophies(1);
		bmi_30_25.setNumberOfTrophies(2);
		bmi_25.setNumberOfTrophies(3);
		bmi_35.setTrophyImage(img);
		bmi_35_30.setTrophyImage(img);
		bmi_30_25.setTrophyImage(img);
		bmi_25.setTrophyImage(img);
		bmi_35.setFillColor(-3109234);
		bmi_35_30.setFillColor(-3175611);
		bmi_30_25.setFillColor(-9137746);
		bmi_25.setFillColor(-6370927);
		bmi_35.setContourColor(-6728103);
		bmi_35_30.setContourColor(-3566732);
		bmi_30_25.setContourColor(-13999202);
		bmi_25.setContourColor(-9463199);
		bmi_35.setGlanceSlope(5);
		bmi_35_30.setGlanceSlope(5);
		bmi_30_25.setGlanceSlope(5);
		bmi_25.setGlanceSlope(5);
		bmi_35.setGlanceColor(0xFFFFFFFF);
		bmi_35_30.setGlanceColor(0xFFFFFFFF);
		bmi_30_25.setGlanceColor(0xFFFFFFFF);
		bmi_25.setGlanceColor(0xFFFFFFFF);
		bmi_35.setGlanceAlpha(80);
		bmi_35_30.setGlanceAlpha(80);
		bmi_30_25.setGlanceAlpha(80);
		bmi_25.setGlanceAlpha(80);
		// Each step receives this widget's corner values as copied floats, read at this point in
		// init.
		bmi_35.setCorners(ltx, lty, rtx, rty, rbx, rby, lbx, lby);
		bmi_35_30.setCorners(ltx, lty, rtx, rty, rbx, rby, lbx, lby);
		bmi_30_25.setCorners(ltx, lty, rtx, rty, rbx, rby, lbx, lby);
		bmi_25.setCorners(ltx, lty, rtx, rty, rbx, rby, lbx, lby);
		bmi_35.updateAttributes();
		bmi_35_30.updateAttributes();
		bmi_30_25.updateAttributes();
		bmi_25.updateAttributes();
		// The first call creates the layer and returns its handle; the other three steps are added
		// to that same layer.
		bmiLayer = addToLayer(bmi_35);
		addToLayer(bmiLayer, bmi_35_30, false);
		addToLayer(bmiLayer, bmi_30_25, false);
		addToLayer(bmiLayer, bmi_25, false);
		start = new InfoCloud(getContext());
		goal = new InfoCloud(getContext());

		start.setFillColor(Color.WHITE);
		goal.setFillColor(Color.WHITE);
		String startText = getContext().getString(R.string.start);
		String goalText = getContext().getString(R.string.goal);
		// Both clouds get the width of the wider label so they look alike; for example, widths of
		// 30.4 and 27.9 give 30 after the int cast truncates.
		float startTextWidth = measureView.getPaint().measureText(startText);
		float goalTextWidth = measureView.getPaint().measureText(goalText);
		int width = (int) (Math.max(startTextWidth, goalTextWidth));
		start.setConstantWidth(width);
		goal.setConstantWidth(width);
		start.setTexts(startText);
		goal.setTexts(goalText);
		start.updateAttributes();
		goal.updateAttributes();
		infoCloudLayer = addToLayer(start);
		addToLayer(infoCloudLayer, goal, false);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// This leaves one cloud height free above the steps and splits the rest. It relies on
		// start having been measured in getDesiredHeight. Example: bounds 400x300 and a 60 px
		// cloud give h=240, w=100 and height=60, so the steps are 60, 120, 180 and 240 px tall.
		// Integer division drops remainders, so up to 3 px of width can go unused.
		int h = (bottom - top) - start.getMeasuredHeight();
		int w = (right - left) / 4;
		int height = (h) / 4;
		// Each step gets a constant size and an EXACTLY measure of the same size, so
		// BMIStep.onMeasure keeps that size and lays out its trophy row at it.
		bmi_35.setConstantHeight(height);
		bmi_35.setConstantWidth(w);
		bmi_35.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		bmi_35_30.setConstantHeight(height * 2);
		bmi_35_30.setConstantWidth(w);
		bmi_35_30.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height * 2, MeasureSpec.EXACTLY));

		bmi_30_25.setConstantHeight(height * 3);
		bmi_30_25.setConstantWidth(w);
		bmi_30_25.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height * 3, MeasureSpec.EXACTLY));

		bmi_25.setConstantHeight(height * 4);
		bmi_25.setConstantWidth(w);
		bmi_25.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height * 4, MeasureSpec.EXACTLY));
	}

	/**
	 * Standard measure rules applied to a size derived from the clouds: EXACTLY takes the parent's
	 * size, AT_MOST caps the desired size, and UNSPECIFIED keeps the desired size raised to the
	 * suggested minimum.
	 */
	@Override
	protected void measureWidget(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;

		// Figure out how big we can make the stairs.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Example: clouds of 50x30 give a desired size of 200x60.
		w = getDesiredWidth();
		h = getDesiredHeight();

		if (widthMode == MeasureSpec.EXACTLY) {
			// Parent has told us how big to be. So be it.
			w = widthSize;
		} else {
			w = Math.max(w, getSuggestedMinimumWidth());

			if (widthMode == MeasureSpec.AT_MOST && widthSize < w) {
				w = widthSize;
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			// Parent has told us how big to be. So be it.
			h = heightSize;
		} else {
			h = Math.max(h, getSuggestedMinimumHeight());

			if (heightMode == MeasureSpec.AT_MOST && heightSize < h) {
				h = heightSize;
			}
		}

		setMeasuredDimension(w, h);

	}

	/**
	 * Measures both clouds without limits and asks for twice the taller one; for example, 30 px
	 * clouds give a desired height of 60.
	 */
	private int getDesiredHeight() {
		start.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		goal.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int desired = Math.max(start.getMeasuredHeight(),
				goal.getMeasuredHeight())
				* 2;
		return desired;
	}

	/**
	 * Asks for four times the wider cloud, one cloud width per step column.
	 */
	private int getDesiredWidth() {
		start.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		goal.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int desired = Math.max(start.getMeasuredWidth(),
				goal.getMeasuredWidth())
				* 4;
		return desired;
	}

	/**
	 * Maps both values to step indices. Example: current 32 and goal 24 give from=2 and to=4, so
	 * steps 2 to 4 light up. A goal above the current value gives from > to, and enableBMI then
	 * throws.
	 */
	public void enableBMIByValue(double currentBMIVal, double goalBMIVal) {
		int to = getBMIIndex(goalBMIVal);
		int from = getBMIIndex(currentBMIVal);
		enableBMI(from, to);
	}

	/**
	 * A boundary value falls into the lower band: 25 gives 4, 30 gives 3 and 35 gives 2. Anything
	 * above 35, and NaN (all comparisons fail), gives 1.
	 */
	private int getBMIIndex(double bmiVal) {
		if (bmiVal <= 25)
			return 4;
		else if (bmiVal <= 30)
			return 3;
		else if (bmiVal <= 35)
			return 2;
		else
			return 1;
	}

	public void enableBMI(int from, int to) {
		// Requires 1 <= from <= to <= 4; anything else throws before any state changes.
		if (from > to || to > 4 || from < 1)
			throw new IllegalArgumentException(
					"From to must be in range from 1 to 4. You have : from "
							+ from + " to " + to);
		startBMI = getBMI(from);
		goalBMI = getBMI(to);
		// Leaves both clouds VISIBLE, undoing onPreDraw's hiding; the INVISIBLE step first ensures
		// a real visibility change even when they were already visible.
		start.setVisibility(View.INVISIBLE);
		goal.setVisibility(View.INVISIBLE);
		start.setVisibility(View.VISIBLE);
		goal.setVisibility(View.VISIBLE);
		forceLayerToRelayout(infoCloudLayer);
		// Every step is dimmed first, so steps from an earlier, wider range do not stay lit.
		bmi_35.disable();
		bmi_35_30.disable();
		bmi_30_25.disable();
		bmi_25.disable();
		// The range is inclusive at both ends, so from == to lights exactly one step.
		for (int i = from; i <= to; i++) {
			BMIStep step = getBMI(i);
			step.enable();
		}
	}

	/**
	 * The same off-then-on toggle applied to each step, so each repaints and rebuilds the bitmap
	 * that enable or disable marked stale.
	 */
	public void forceBMIsToDraw() {
		bmi_35.setVisibility(View.INVISIBLE);
		bmi_35.setVisibility(View.VISIBLE);
		bmi_35_30.setVisibility(View.INVISIBLE);
		bmi_35_30.setVisibility(View.VISIBLE);
		bmi_30_25.setVisibility(View.INVISIBLE);
		bmi_30_25.setVisibility(View.VISIBLE);
		bmi_25.setVisibility(View.INVISIBLE);
		bmi_25.setVisibility(View.VISIBLE);
	}

	/**
	 * Dims all steps but keeps startBMI and goalBMI, so the clouds still point at the last range.
	 */
	public void disableBMI() {
		bmi_35.disable();
		bmi_35_30.disable();
		bmi_30_25.disable();
		bmi_25.disable();
	}

	/**
	 * Needs both startBMI and goalBMI set, which enableBMI always does together. Each cloud aims
	 * at the top centre of its step and is bounded to the column above it; for example, a step at
	 * x=100, y=180 with width 100 gives point (150,180) and bounds 100,0,200,180.
	 */
	private void setInfoClouds() {
		start.setPointToX(startBMI.xPosition + (startBMI
				.getConstantWidth() / 2));
		start.setPointToY(startBMI.yPosition);
		start.setParentBounds((int) startBMI.xPosition, 0,
				((int) startBMI.xPosition + startBMI.getConstantWidth()),
				(int) startBMI.yPosition);
		goal.setPointToX(goalBMI.xPosition + (goalBMI.getConstantWidth() / 2));
		goal.setPointToY(goalBMI.yPosition);
		goal.setParentBounds((int) goalBMI.xPosition, 0,
				((int) goalBMI.xPosition + goalBMI.getConstantWidth()),
				(int) goalBMI.yPosition);
	}

	/**
	 * Index 1 is the leftmost step; any number outside 1 to 4 returns null.
	 */
	private BMIStep getBMI(int num) {
		BMIStep bmi_ = null;
		switch (num) {
		case 1:
			bmi_ = bmi_35;
			break;
		case 2:
			bmi_ = bmi_35_30;
			break;
		case 3:
			bmi_ = bmi_30_25;
			break;
		case 4:
			bmi_ = bmi_25;
			break;
		}
		return bmi_;
	}

	/**
	 * A Rectangle that paints its shape and trophy row once into an offscreen bitmap, then blits
	 * that bitmap with its own alpha. enable and disable change the alpha and mark the bitmap
	 * stale.
	 */
	private class BMIStep extends Rectangle {
		/**
		 * Inflated from R.layout.bmi and never attached to a window; this step measures, lays out
		 * and draws it by hand from its own callbacks.
		 */
		private LinearLayout outerLayout;
		private LinearLayout trophyLayout;
		private Bitmap bmi;
		/**
		 * Becomes true once the trophy ImageViews exist; after the first measure, later trophy
		 * count or image changes no longer rebuild them.
		 */
		private boolean created;
		private Bitmap trophy;
		/**
		 * 128 is the dimmed alpha; enable raises it to 255.
		 */
		private int alpha = 128;
		private boolean toBeDrawn = false;
		private int numberOfTrophies = 1;
		private final Paint bmiPaint = new Paint();

		public BMIStep(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initViews();
		}

		public BMIStep(Context context, AttributeSet attrs) {
			super(context, attrs);
			initViews();
		}

		public BMIStep(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			outerLayout = new LinearLayout(getContext());
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.bmi, outerLayout);
			trophyLayout = (LinearLayout) outerLayout.findViewById(R.id.bmi_layout);
			// Makes the first onDraw build the bitmap.
			toBeDrawn = true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Rebuilds only when marked stale, recycling the previous bitmap first to free its
			// pixels.
			if (toBeDrawn) {
				if (bmi != null)
					bmi.recycle();
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				// The bitmap is sized from the constant fields, not getWidth/getHeight;
				// createBitmap throws on a zero size, so BMIStairs.onLayout must have set them
				// before the first draw.
				bmi = Bitmap.createBitmap(constantWidth, constantHeight, conf);
				Canvas imageCanvas = new Canvas(bmi);
				bmiPaint.setAlpha(alpha);
				// The inherited drawing goes into the offscreen canvas instead of the screen.
				super.onDraw(imageCanvas);
				toBeDrawn = false;
			}
			// bmiPaint only takes a new alpha during a rebuild, so an alpha change shows only
			// after toBeDrawn forced one.
			canvas.drawBitmap(bmi, 0, 0, bmiPaint);
		}

		@Override
		protected void drawContent(Canvas canvas) {
			// Steps with no trophies draw only the Rectangle part.
			if (numberOfTrophies != 0)
				outerLayout.draw(canvas);

		}

		public void setTrophyImage(Bitmap trophy) {
			this.trophy = trophy;
		}

		public void setNumberOfTrophies(int numberOfTrophies) {
			this.numberOfTrophies = numberOfTrophies;
		}

		/**
		 * Full opacity; toBeDrawn makes the next onDraw rebuild the bitmap so the new alpha takes
		 * effect.
		 */
		public void enable() {
			alpha = 0xFF;
			drawableStateChanged();
			toBeDrawn = true;
		}

		/**
		 * Back to the dimmed alpha, with the same rebuild flag.
		 */
		public void disable() {
			alpha = 128;
			drawableStateChanged();
			toBeDrawn = true;
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			// Gives the detached trophy layout this step's full size at its origin, matching where
			// onDraw draws the bitmap.
			int w = right - left;
			int h = bottom - top;
			outerLayout.layout(0, 0, w, h);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // The trophy views must exist before outerLayout.measure, or the row would be measured
            // empty.
            createLayoutIfNeeded();
            int w = calculateLayoutWidth(widthSize,widthMode);
            int h = calculateLayoutHeight(heightSize,heightMode);
            outerLayout.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            setMeasuredDimension(w,h);
		}

		private void createLayoutIfNeeded() {
			if (!created) {
				trophyLayout.removeAllViews();
				for (int i = 0; i < numberOfTrophies; i++) {
					ImageView im = new ImageView(getContext());
					im.setImageBitmap(trophy);
					trophyLayout.addView(im);
				}
				created = true;
			}

		}

		/**
		 * Starts from constantWidth and applies the usual mode rules; for example, AT_MOST 80 with
		 * a constant of 100 gives 80, and EXACTLY 120 gives 120.
		 */
		private int calculateLayoutWidth(int widthSize, int widthMode) {
			int w;
			w = constantWidth;
			if (widthMode == MeasureSpec.EXACTLY) {
				// Parent has told us how big to be. So be it.
				w = widthSize;
			} else {
				w = Math.max(w, getSuggestedMinimumWidth());

				if (widthMode == MeasureSpec.AT_MOST && widthSize < w) {
					w = widthSize;
				}
			}
			return w;
		}

		private int calculateLayoutHeight(int heightSize, int heightMode) {
			int h;
			h = constantHeight;
			if (heightMode == MeasureSpec.EXACTLY) {
				// Parent has told us how big to be. So be it.
				h = heightSize;
			} else {
				h = Math.max(h, getSuggestedMinimumWidth()); // Reversed height
																// width

				if (heightMode == MeasureSpec.AT_MOST && heightSize < h) {
					h = heightSize;
				}
			}
			return h;
		}

		/**
		 * Overwrites the eight inherited corner fields with the given values.
		 */
		public void setCorners(float ltx,float lty , float rtx,float rty,float rbx,float rby,float lbx,float lby) {
			this.ltx = ltx;
			this.lty = lty;
			this.rtx = rtx;
			this.rty = rty;
			this.rbx = rbx;
			this.rby = rby;
			this.lbx = lbx;
			this.lby = lby;
		}

	}

	/**
	 * Runs before each draw. It bottom-aligns the steps in columns as wide as the first step, then
	 * hides or re-aims the clouds. Example: height 300, width 100 and step heights 60, 120, 180,
	 * 240 give x=0, 100, 200, 300 and y=240, 180, 120, 60.
	 */
	@Override
	public boolean onPreDraw() {
		bmi_35.setxPosition(0);
		bmi_35.setyPosition(getHeight() - bmi_35.getConstantHeight());

		bmi_35_30.setxPosition(bmi_35.getConstantWidth());
		bmi_35_30.setyPosition(getHeight() - bmi_35_30.getConstantHeight());

		bmi_30_25.setxPosition(bmi_35.getConstantWidth() * 2);
		bmi_30_25.setyPosition(getHeight() - bmi_30_25.getConstantHeight());

		bmi_25.setxPosition(bmi_35.getConstantWidth() * 3);
		bmi_25.setyPosition(getHeight() - bmi_25.getConstantHeight());
		// Both are null only before the first enableBMI; that call sets them together.
		if (startBMI == null && goalBMI == null) {
			start.setVisibility(View.INVISIBLE);
			goal.setVisibility(View.INVISIBLE);
		} else {
			setInfoClouds();
		}
		return super.onPreDraw();
	}
}
