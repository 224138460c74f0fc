/*
 * Draws nutrient shares as up to two concentric donut rings: an outer ring for the desired carb,
 * protein and fat fractions and an inner ring for the actual ones. Each ring is split into three
 * clockwise segments that start at the top. onMeasure picks a size, fits a centered square and
 * stores every ring's oval bounds in fields, and onDraw reads those bounds and the fraction
 * fields, rebuilds the nine paths and paints them. The setters write fractions, colors or the
 * outer-ring flag, and the two distribution setters turn raw amounts into fractions and request a
 * redraw. The paints are configured once in the constructors.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

//This is a custom Widget Drawing circular segments
public class PieChart extends View {
	
	/**
	 * Width of the actual-value ring as a fraction of the square's side; shadeThickness is the
	 * width of the shaded band along that ring's inner edge, also as a fraction of the side.
	 */
	private static final float thickness = 0.16f;
	private static final float shadeThickness = 0.07f;

	/**
	 * Actual fractions of the full circle, one per nutrient; onDraw multiplies each by 360 to get
	 * its sweep, so these defaults give 72°, 108° and 180°.
	 */
	private float mCarb = 0.2f;
	private float mProt = 0.3f;
	private float mFat = 0.5f;

	/**
	 * Desired fractions for the outer ring, used like the actual ones; onDraw caps them below 1
	 * only for the current draw and leaves the fields unchanged.
	 */
	private float mCarbDesired = 0.25f;
	private float mProtDesired = 0.3f;
	private float mFatDesired = 0.45f;

	// Declare the background boundaries
	private final RectF mBackground = new RectF();

	// All the segment's boundaries
	private final RectF mOvalDOuter = new RectF();
	/**
	 * mOvalDOuter and mOvalDInner bound the outer and inner edges of the desired ring, and
	 * mOvalOuter and mOvalInner those of the actual ring. mOvalShadeOuter is mOvalInner grown
	 * outward by shadeThickness. All of them are set in onMeasure.
	 */
	private final RectF mOvalDInner = new RectF();
	private final RectF mOvalOuter = new RectF();
	private final RectF mOvalInner = new RectF();
	private final RectF mOvalShadeOuter = new RectF();

	// All the segment's paths
	private float gap = 0.08f;
	/**
	 * gap insets the actual ring from the desired ring's outer edge, and thicknessD is the desired
	 * ring's width, both as fractions of the side; both are read only in onMeasure.
	 */
	private float thicknessD = 0.1f;
	/**
	 * Each path is one ring sector, rebuilt from scratch on every onDraw; the paths without D are
	 * the actual ring, and the Shade ones are its inner band.
	 */
	private final Path carbDesiredPath = new Path();
	private final Path protDesiredPath = new Path();
	private final Path fatDesiredPath = new Path();
	private final Path carbPath = new Path();
	private final Path protPath = new Path();
	private final Path fatPath = new Path();
	private final Path carbShadePath = new Path();
	private final Path protShadePath = new Path();
	private final Path fatShadePath = new Path();

	//Paint objects to store the drawing style.
	private final Paint backgroundFill = new Paint();
	/**
	 * Each segment has a fill and a separate stroke paint (Pen) that outlines it; the shade paints
	 * have only a fill.
	 */
	private final Paint carbDFill = new Paint();
	private final Paint protDFill = new Paint();
	private final Paint fatDFill = new Paint();
	private final Paint carbDPen = new Paint();
	private final Paint protDPen = new Paint();
	private final Paint fatDPen = new Paint();
	private final Paint carbFill = new Paint();
	private final Paint protFill = new Paint();
	private final Paint fatFill = new Paint();
	private final Paint carbPen = new Paint();
	private final Paint protPen = new Paint();
	private final Paint fatPen = new Paint();
	private final Paint carbShadeFill = new Paint();
	private final Paint protShadeFill = new Paint();
	private final Paint fatShadeFill = new Paint();

	/**
	 * When false, onDraw skips the whole desired ring.
	 */
	private boolean showOuterCircle = true;

	// Constructor used from Java code.
	public PieChart(Context context) {
		// Only this constructor makes the view focusable in touch mode; the XML constructor does
		// not.
		super(context);
		setFocusableInTouchMode(true);
		initObjectsDrawing(context);
	}

	// Constructor used from XML.
	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initObjectsDrawing(context);
	}

	// Initialize all Paint objects
	private void initObjectsDrawing(Context context) {

		backgroundFill.setStyle(Paint.Style.FILL);
		backgroundFill.setColor(Color.WHITE);

		//Desired values fill
		carbDFill.setStyle(Paint.Style.FILL);
		// In edit mode, as in a layout preview, fixed colors replace the color resources: red for
		// carb, blue for protein and yellow for fat.
		if (isInEditMode()) {
			carbDFill.setColor(Color.RED);
		} else {
			carbDFill.setColor(context.getResources().getColor(R.color.piechart_carb_desired_fill_color));
		}
		carbDFill.setAntiAlias(true);
		protDFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			protDFill.setColor(Color.BLUE);
		} else {
			protDFill.setColor(context.getResources().getColor(R.color.piechart_prot_desired_fill_color));
		}
		protDFill.setAntiAlias(true);
		fatDFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			fatDFill.setColor(Color.YELLOW);
		} else {
			fatDFill.setColor(context.getResources().getColor(R.color.piechart_fat_desired_fill_color));
		}
		fatDFill.setAntiAlias(true);
		carbDPen.setStyle(Paint.Style.STROKE);
		if (isInEditMode()) {
			carbDPen.setColor(Color.RED);
		} else {
			carbDPen.setColor(context.getResources().getColor(R.color.piechart_carb_desired_pen_color));
		}
		carbDPen.setAntiAlias(true);
		// Pens stroke a 1-pixel outline around each segment path.
		carbDPen.setStrokeWidth(1);
		protDPen.setStyle(Paint.Style.STROKE);
		if (isInEditMode()) {
			protDPen.setColor(Color.BLUE);
		} else {
			protDPen.setColor(context.getResources().getColor(R.color.piechart_prot_desired_pen_color));
		}
		protDPen.setAntiAlias(true);
		protDPen.setStrokeWidth(1);
		fatDPen.setStyle(Paint.Style.STROKE);
		if (isInEditMode()) {
			fatDPen.setColor(Color.YELLOW);
		} else {
			fatDPen.setColor(context.getResources().getColor(R.color.piechart_fat_desired_pen_color));
		}
		fatDPen.setAntiAlias(true);
		fatDPen.setStrokeWidth(1);

		//Real values fill
		carbFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			carbFill.setColor(Color.RED);
		} else {
			carbFill.setColor(context.getResources().getColor(R.color.piechart_carb_fill_color));
		}
		carbFill.setAntiAlias(true);
		protFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			protFill.setColor(Color.BLUE);
		} else {
			protFill.setColor(context.getResources().getColor(R.color.piechart_prot_fill_color));
		}
		protFill.setAntiAlias(true);
		fatFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			fatFill.setColor(Color.YELLOW);
		} else {
			fatFill.setColor(context.getResources().getColor(R.color.piechart_fat_fill_color));
		}
		fatFill.setAntiAlias(true);
		carbPen.setStyle(Paint.Style.STROKE);
		if (isInEditMode()) {
			carbPen.setColor(Color.RED);
		} else {
			carbPen.setColor(context.getResources().getColor(R.color.piechart_carb_pen_color));
		}
		carbPen.setAntiAlias(true);
		carbPen.setStrokeWidth(1);
		protPen.setStyle(Paint.Style.STROKE);
		if (isInEditMode()) {
			protPen.setColor(Color.BLUE);
		} else {
			protPen.setColor(context.getResources().getColor(R.color.piechart_prot_pen_color));
		}
		protPen.setAntiAlias(true);
		protPen.setStrokeWidth(1);
		fatPen.setStyle(Paint.Style.STROKE);
		if (isInEditMode()) {
			fatPen.setColor(Color.YELLOW);
		} else {
			fatPen.setColor(context.getResources().getColor(R.color.piechart_fat_pen_color));
		}
		fatPen.setAntiAlias(true);
		fatPen.setStrokeWidth(1);

		//Shade fill
		carbShadeFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			carbShadeFill.setColor(Color.RED);
		} else {
			carbShadeFill.setColor(context.getResources().getColor(R.color.piechart_carb_shade_fill_color));
		}
		carbShadeFill.setAntiAlias(true);
		protShadeFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			protShadeFill.setColor(Color.BLUE);
		} else {
			protShadeFill.setColor(context.getResources().getColor(R.color.piechart_prot_shade_fill_color));
		}
		protShadeFill.setAntiAlias(true);
		fatShadeFill.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			fatShadeFill.setColor(Color.YELLOW);
		} else {
			fatShadeFill.setColor(context.getResources().getColor(R.color.piechart_fat_shade_fill_color));
		}
		fatShadeFill.setAntiAlias(true);
	}
	
	//This method sets Width & Height...
	@Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 // Default size when the parent does not impose one
		 int wdidefaultWidth = 100;
		 int ideafultHeight = 100;
		
		 // An EXACTLY size is taken as given, AT_MOST caps the 100-pixel default, and any other
		 // mode gets the default.
		 int wmode = MeasureSpec.getMode(widthMeasureSpec);
		 int wsize = MeasureSpec.getSize(widthMeasureSpec);
		
		 int hmode = MeasureSpec.getMode(heightMeasureSpec);
		 int hsize = MeasureSpec.getSize(heightMeasureSpec);

		 int width;
		 int height;

		 //Measure Width
		 if (wmode == MeasureSpec.EXACTLY) {
		     width = wsize;
		 } else if (wmode == MeasureSpec.AT_MOST) {
		     width = Math.min(wdidefaultWidth, wsize);
		 } else {
		     width = wdidefaultWidth;
		 }
		
		 //Measure Height
		 if (hmode == MeasureSpec.EXACTLY) {
		     height = hsize;
		 } else if (hmode == MeasureSpec.AT_MOST) {
		     height = Math.min(ideafultHeight, hsize);
		 } else {
		     height = ideafultHeight;
		 }
		 // The chart is a circle, so it is drawn in the largest centered square with a 1-pixel
		 // margin, and mWidth and mHeight always end up equal. For width 300 and height 200: mX =
		 // 100/2 + 1 = 51, mY = 1 and the side is 198, so the square spans x 51 to 249 and y 1 to
		 // 199.
		 float mX = 1;	//x offset to center the oval
		 float mY = 1;	//y offset
		 float mHeight = (float) (height - 2);
		 float mWidth = (float) (width - 2);

		 if (width > height) {
			 mX = (float) ((width - height) / 2 + 1);
			 mWidth = (float) (height - 2);
		 } else if (width < height) {
			 mY = (float) ((height - width) / 2 + 1);
			 mHeight = (float) (width - 2);
		 }

		 // Set Background boundaries
		 mBackground.left = (float) 0;
		 mBackground.top = (float) 0;
		 mBackground.right = (float) width;
		 mBackground.bottom = (float) height;

		 // Set original Desired Oval boundaries (shown as a full circle)
		 mOvalDOuter.left = mX;
		 mOvalDOuter.top = mY;
		 mOvalDOuter.right = mX + mWidth;
		 mOvalDOuter.bottom = mY + mHeight;
		 // ... and the Desired Arc equivalent of the inner Oval
		 mOvalDInner.left = mOvalDOuter.left + thicknessD * mWidth;
		 mOvalDInner.top = mOvalDOuter.top + thicknessD * mHeight;
		 mOvalDInner.right = mOvalDOuter.right - thicknessD * mWidth;
		 mOvalDInner.bottom = mOvalDOuter.bottom - thicknessD * mHeight;
		 
		 // Set original Oval boundaries (shown as a full circle)
		 mOvalOuter.left = mOvalDOuter.left + gap * mWidth;
		 mOvalOuter.top = mOvalDOuter.top + gap * mWidth;
		 mOvalOuter.right = mOvalDOuter.right - gap * mWidth;
		 mOvalOuter.bottom = mOvalDOuter.bottom - gap * mHeight;
		 // ... and the Arc equivalent of the inner Oval
		 mOvalInner.left = mOvalOuter.left + thickness * mWidth;
		 mOvalInner.top = mOvalOuter.top + thickness * mWidth;
		 mOvalInner.right = mOvalOuter.right - thickness * mWidth;
		 mOvalInner.bottom = mOvalOuter.bottom - thickness * mHeight;
		 
		 
		 // Set Shade Oval boundaries
		 mOvalShadeOuter.left = mOvalInner.left - shadeThickness * mWidth;
		 mOvalShadeOuter.top = mOvalInner.top - shadeThickness * mWidth;
		 mOvalShadeOuter.right = mOvalInner.right
				 + shadeThickness * mWidth;
		 mOvalShadeOuter.bottom = mOvalInner.bottom
				 + shadeThickness * mHeight;

		 // Bounds are computed only here, so a change to gap or thicknessD shows only after a new
		 // measure pass.
		 setMeasuredDimension(width, height);
	 }
	
	//Main method
	@Override
	protected void onDraw(Canvas canvas) {
		//Always call super method first
		super.onDraw(canvas);

		//Clear previous paths
		carbDesiredPath.reset();
		// Paths persist between draws and arcTo appends to them, so each one is reset before it is
		// rebuilt.
		protDesiredPath.reset();
		fatDesiredPath.reset();
		carbPath.reset();
		protPath.reset();
		fatPath.reset();
		carbShadePath.reset();
		protShadePath.reset();
		fatShadePath.reset();
		
		//Set start point of angles
		float carbDStart = (float) (360 * 0.75); //The start point of Desired carb Angle:= 270°
		// Sweeps start at 270°, the top of the circle in canvas angles, and run clockwise, and
		// each segment starts where the previous one ended. The desired fractions are capped just
		// below 1 here, so no sweep reaches a full 360°.
		float carbDSwipe = (float) (360 * Math.min(mCarbDesired, 0.999999f)); //The angle of Desired carb
		float protDStart = carbDStart + carbDSwipe; //The start point of desired prot Angle := 270 + desired carb Angle
		float protDSwipe = (float) (360 * Math.min(mProtDesired, 0.999999f)); //The angle of desired prot
		float fatDStart = carbDStart + carbDSwipe + protDSwipe; //The start point of desired fat Angle := 270 + desired carb Angle + desired prot Angle
		float fatDSwipe = (float) (360 * Math.min(mFatDesired, 0.999999f)); //The angle of desired fat
		
		//Clamp each fraction just below 1
		if (mCarb >= 1) {
			mCarb = (float) 0.999999;
		}
		if (mProt >= 1) {
			mProt = (float) 0.999999;
		}
		if (mFat >= 1) {
			mFat = (float) 0.999999;
		}
		
		//Set start point of angles
		float carbStart = (float) (360 * 0.75);	//The start point of carb Angle:= 270°
		float carbSwipe = (float) (360 * mCarb);	//The angle of carb
		float protStart = carbStart + carbSwipe;	//The start point of prot Angle := 270 + carb Angle
		float protSwipe = (float) (360 * mProt);	//The angle of prot
		float fatStart = carbStart + carbSwipe + protSwipe;	//The start point of fat Angle := 270 + carb Angle + prot Angle
		float fatSwipe = (float) (360 * mFat);	//The angle of fat

		// Start angles past 360 are brought back by one turn. With the defaults, protein starts at
		// 270 + 72 = 342 and fat at 342 + 108 = 450, which becomes 90.
		if (protDStart >= 360) {
			protDStart = protDStart - 360;
		}
		if (fatDStart >= 360) {
			fatDStart = fatDStart - 360;
		}
		if (protStart >= 360) {
			protStart = protStart - 360;
		}
		if (fatStart >= 360) {
			fatStart = fatStart - 360;
		}

		//Build Desired segments
		if (carbDSwipe > 0.00000001f) {
			// A sector is the outer arc traced clockwise, then the inner arc traced back the other
			// way, so arcTo joins their ends with a straight line and close() seals the segment.
			// Sweeps of near zero are skipped, so a nutrient with no share gets no path.
			carbDesiredPath.arcTo(mOvalDOuter, carbDStart, carbDSwipe);
			carbDesiredPath.arcTo(mOvalDInner, carbDStart + carbDSwipe, -carbDSwipe);
			carbDesiredPath.close();
		}
		if (protDSwipe > 0.00000001f) {
			protDesiredPath.arcTo(mOvalDOuter, protDStart, protDSwipe);
			protDesiredPath.arcTo(mOvalDInner, protDStart + protDSwipe, -protDSwipe);
			protDesiredPath.close();
		}
		if (fatDSwipe > 0.00000001f) {
			fatDesiredPath.arcTo(mOvalDOuter, fatDStart, fatDSwipe);
			fatDesiredPath.arcTo(mOvalDInner, fatDStart + fatDSwipe, -fatDSwipe);
			fatDesiredPath.close();
		}
		
		//Build segments
		if (carbSwipe > 0.00000001f) {
			carbPath.arcTo(mOvalOuter, carbStart, carbSwipe);
			carbPath.arcTo(mOvalInner, carbStart + carbSwipe, -carbSwipe);
			carbPath.close();
		}
		if (protSwipe > 0.00000001f) {
			protPath.arcTo(mOvalOuter, protStart, protSwipe);
			protPath.arcTo(mOvalInner, protStart + protSwipe, -protSwipe);
			protPath.close();
		}
		if (fatSwipe > 0.00000001f) {
			fatPath.arcTo(mOvalOuter, fatStart, fatSwipe);
			fatPath.arcTo(mOvalInner, fatStart + fatSwipe, -fatSwipe);
			fatPath.close();
		}

		//Build shade
		if (carbSwipe > 0.00000001f) {
			// The shade uses the actual sector's angles but takes mOvalShadeOuter as its outer
			// edge, which gives a narrower band on the ring's inner side.
			carbShadePath.arcTo(mOvalShadeOuter, carbStart, carbSwipe);
			carbShadePath.arcTo(mOvalInner, carbStart + carbSwipe, -carbSwipe);
			carbShadePath.close();
		}
		if (protSwipe > 0.00000001f) {
			protShadePath.arcTo(mOvalShadeOuter, protStart, protSwipe);
			protShadePath.arcTo(mOvalInner, protStart + protSwipe, -protSwipe);
			protShadePath.close();
		}
		if (fatSwipe > 0.00000001f) {
			fatShadePath.arcTo(mOvalShadeOuter, fatStart, fatSwipe);
			fatShadePath.arcTo(mOvalInner, fatStart + fatSwipe, -fatSwipe);
			fatShadePath.close();
		}

		//Draw background
		canvas.drawRect(mBackground, backgroundFill);
		
		//Draw paths. Desired are under the real ones.
		if (showOuterCircle) {
			// Desired fills and outlines are drawn before anything of the actual ring, so the
			// actual ring covers the part where the two overlap.
			if (carbDSwipe > 0.00000001f) {
				canvas.drawPath(carbDesiredPath, carbDFill);
			}
			if (protDSwipe > 0.00000001f) {
				canvas.drawPath(protDesiredPath, protDFill);
			}
			if (fatDSwipe > 0.00000001f) {
				canvas.drawPath(fatDesiredPath, fatDFill);
			}
			if (carbDSwipe > 0.00000001f) {
				canvas.drawPath(carbDesiredPath, carbDPen);
			}
			if (protDSwipe > 0.00000001f) {
				canvas.drawPath(protDesiredPath, protDPen);
			}
			if (fatDSwipe > 0.00000001f) {
				canvas.drawPath(fatDesiredPath, fatDPen);
			}
		}
		if (carbSwipe > 0.00000001f) {
			canvas.drawPath(carbPath, carbFill);
		}
		if (protSwipe > 0.00000001f) {
			canvas.drawPath(protPath, protFill);
		}
		if (fatSwipe > 0.00000001f) {
			canvas.drawPath(fatPath, fatFill);
		}

		if (carbSwipe > 0.00000001f) {
			// Shade fills go over the actual fills, and the actual outlines come last so they stay
			// visible across the shade.
			canvas.drawPath(carbShadePath, carbShadeFill);
		}
		if (protSwipe > 0.00000001f) {
			canvas.drawPath(protShadePath, protShadeFill);
		}
		if (fatSwipe > 0.00000001f) {
			canvas.drawPath(fatShadePath, fatShadeFill);
		}

		if (carbSwipe > 0.00000001f) {
			canvas.drawPath(carbPath, carbPen);
		}
		if (protSwipe > 0.00000001f) {
			canvas.drawPath(protPath, protPen);
		}
		if (fatSwipe > 0.00000001f) {
			canvas.drawPath(fatPath, fatPen);
		}
	}

	/**
	 * Turns raw amounts into fractions of their total and redraws; note the argument order. For
	 * fat 50, prot 30 and carb 20 the total is 100, which gives 0.5, 0.3 and 0.2. A total below
	 * 1e-8, which includes zero and negative sums, sets all three to zero, so no segment is drawn.
	 */
	public void setDistributionByEnergy(float fat, float prot, float carb) {
		float total = fat + prot + carb;
		if (total < 0.00000001f) {
			mFat = (float) 0;
			mCarb = (float) 0;
			mProt = (float) 0;
		} else {
			mFat = fat / total;
			mCarb = carb / total;
			mProt = prot / total;
		}
		invalidate();
	}

	/**
	 * Applies the same normalisation and zero-total rule to the desired ring.
	 */
	public void setDesiredDistributionByEnergy(float fat, float prot, float carb) {
		float total = fat + prot + carb;
		if (total < 0.00000001f) {
			mFatDesired = (float) 0;
			mCarbDesired = (float) 0;
			mProtDesired = (float) 0;
		}
		else {
			mFatDesired = fat / total;
			mCarbDesired = carb / total;
			mProtDesired = prot / total;
		}
		invalidate();
	}

	public void setCarb(float mCarb) {
		// Writes the fraction directly, with no normalising and no invalidate; the value is used
		// on the next draw.
		this.mCarb = mCarb;
	}

	public void setProt(float mProt) {
		this.mProt = mProt;
	}

	public void setFat(float mFat) {
		this.mFat = mFat;
	}

	public void setCarbFillColor(int carbFillColor) {
		// Color setters change only the paint; the new color shows on the next draw.
		carbFill.setColor(carbFillColor);
	}

	public void setProtFillColor(int protFillColor) {
		protFill.setColor(protFillColor);
	}

	public void setCarbPenColor(int carbPenColor) {
		carbPen.setColor(carbPenColor);
	}

	public void setProtPenColor(int protPenColor) {
		protPen.setColor(protPenColor);
	}

	public void setFatPenColor(int fatPenColor) {
		fatPen.setColor(fatPenColor);
	}

	public void setCarbShadeFillColor(int carbShadeFillColor) {
		carbShadeFill.setColor(carbShadeFillColor);
	}

	public void setProtShadeFillColor(int protShadeFillColor) {
		protShadeFill.setColor(protShadeFillColor);
	}

	public void setShowOuterCircle(boolean showOuterCircle) {
		// Besides hiding or showing the desired ring, this sets gap and thicknessD to their
		// defaults or to zero, which moves the actual ring only when onMeasure runs again.
		if (showOuterCircle) {
			gap = 0.08f;
			thicknessD = 0.10f;
		} else {
			gap = 0;
			thicknessD = 0;
		}
		this.showOuterCircle = showOuterCircle;
	}
}
