/*
 * Draws one bar whose length along the width or height is proportional to a value divided by
 * caloriesValue, painted in a solid colour or a gradient. onDraw recomputes the length through
 * recalculateSizes and paints it with a GradientDrawable in drawValueBar. animatedUpdate stores
 * the new value at once but moves the length on a background thread, setting blocked so onDraw and
 * update leave the length alone until the animation ends. Orientation is held as two 0/1
 * multipliers that pick width or height without branching.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.elrora.mmm.R;
import com.elrora.mmm.util.Animation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleEnergyBar extends AbstractBar {

    /**
     * Divisor used when caloriesValue is negative.
     */
    public static final int MEAN_CALORIES_VALUE = 400;

    private Bar valueBar;

    /**
     * Exactly one of isVertical and isHorizontal is 1; setVertical keeps them complementary and
     * the size math multiplies by them.
     */
    private int isVertical = 0;

    private int isHorizontal = 1;

    /**
     * -1 means unset; recalculateSizes replaces it with MEAN_CALORIES_VALUE for good.
     */
    private int caloriesValue = -1;

    private boolean hasGradient = true;

    /**
     * 0 means unset, and getColor then falls back to valueBar's colour.
     */
    private int color_2 = 0;

    private int strokeColor = 0;

    /**
     * Written by the animation thread and read on the UI thread.
     */
    private volatile boolean blocked = false;

    /**
     * Runs animations one after another, off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Animation animation = Animation.animation(1500, 2. * Math.PI / 2.);

    public SingleEnergyBar(Context context) {
        super(context);

        initBar();

    }

    public SingleEnergyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBar();
        initAttributes(context, attrs);
    }

    public SingleEnergyBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBar();

        initAttributes(context, attrs);

    }

    /**
     * Only attributes present in XML are visited; a colour of 0 behaves as unset because the
     * getters treat 0 as a fallback signal.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.singleEnergyBar);
        final int N = attributes.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = attributes.getIndex(i);
            // Styleable indexes: vertical, color, stroke color
            switch (index) {
                case 0:
                    setVertical(attributes.getBoolean(index, false));
                    break;
                case 1:
                    setColor(attributes.getColor(index, 0));
                    break;
                case 2:
                    setStrokeColor(attributes.getColor(index, 0));
                    break;
                default:
                    break;
            }
        }

        attributes.recycle();
    }

    private void initBar() {
        valueBar = new Bar();
        valueBar.setCoordinate(0, 1);

        valueBar.setColor(getResources().getColor(R.color.prot));
        valueBar.setStrokeColor(getResources().getColor(R.color.prot_stroke));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While blocked the worker thread sets the length each frame, and recalculating here would
        // overwrite it.
        if (!blocked) {
            recalculateSizes();
        }
        drawValueBar(canvas);
    }

    private void drawValueBar(Canvas canvas) {
        int mRadius = valueBar.getRadius();
        // Horizontal: the rect spans 0 to length over the full height. Vertical: full width with
        // its top at height − length, so the bar grows up from the bottom; height 300 and length
        // 150 give (0, 150, width, 300).
        int x = (int) (getWidth() * isVertical + valueBar.getLenght() * isHorizontal);
        int y = (int) (getHeight() * isVertical - valueBar.getLenght() * isVertical);
        Rect rect = new Rect(0, y, x, getHeight());
        GradientDrawable mShape;
        if (hasGradient()) {
            mShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
                    {getColor(), valueBar.getGradientColor()});
        } else {
            mShape = new GradientDrawable();
            mShape.setColor(getColor());
        }
        mShape.setCornerRadius(mRadius);
        mShape.setBounds(rect);
        // A dash gap of 0 makes the stroke continuous.
        mShape.setStroke(valueBar.getStrokeWidth(), getStrokeColor(), getWidth(), 0);
        mShape.draw(canvas);
    }

    private void recalculateSizes() {
        float value = valueBar.getValue();
        int width = getWidth();
        int height = getHeight();
        // Full bar length: width when horizontal, height when vertical.
        int max = width * isHorizontal + height * isVertical;
        if (caloriesValue < 0) {
            caloriesValue = MEAN_CALORIES_VALUE;
        }
        // Clamped to [2 × radius, max]: value 0 gives 0, raised to twice the bar radius; value 600
        // over 400 gives 1.5 × max, cut to max.
        float length = max * (value / caloriesValue);
        if (length > max) {
            length = max;
        } else if (length < valueBar.getRadius() * 2) {
            length = valueBar.getRadius() * 2;
        }

        valueBar.setLenght(length);
    }

    @Override
    public void update(float value) {
        // While an animation runs the call is dropped, not queued.
        if (!blocked) {
            valueBar.setValue(value);
            invalidate();
        }
    }

    public void animatedUpdate(float newVal) {

        if (!blocked) {
            blocked = true;
            final float oldVal = valueBar.getValue();
            // The value is stored at once, so once blocked clears, recalculateSizes lands the bar
            // on the exact target.
            valueBar.setValue(newVal);

            final float totalPath;
            final float min = valueBar.getRadius() * 2;
            final int i1;
            final int max = getWidth() * isHorizontal + getHeight() * isVertical;

            // These distances use the width or height matching the orientation. Example: height 300,
            // caloriesValue 400, newVal 200 gives a target of 150. From a current length of 60
            // that is 90 upward.
            if (newVal == 0f) {
                // Shrinks by the whole current length; the frame loop stops it at twice the
                // radius.
                totalPath = valueBar.getLenght();
                i1 = -1;
            } else if (caloriesValue == newVal) {
                totalPath = max - valueBar.getLenght();
                i1 = 1;
            } else if (caloriesValue > newVal) {
                int height = (int) (((double) max) * (((double) newVal) / ((double) caloriesValue)));
                if (oldVal > newVal) {
                    totalPath = valueBar.getLenght() - height;
                    i1 = -1;
                } else {
                    totalPath = height - valueBar.getLenght();
                    i1 = 1;
                }
            } else {
                // Values above caloriesValue animate to the full length, matching the clamp in
                // recalculateSizes.
                totalPath = max - valueBar.getLenght();
                i1 = 1;
            }

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    float vValue = valueBar.getLenght();
                    // Each frame adds totalPath × (e(i) − e(i−1)) with e(i) = (1 − cos(i·step))/2,
                    // a cosine ease; the steps telescope, so the total moved is totalPath ×
                    // e(frames − 1).
                    for (int i = 1; i < animation.frames; i++) {
                        double iCos = (-Math.cos(i * animation.step) + 1.) / 2.;
                        double iMinOeCos = (-Math.cos((i - 1) * animation.step) + 1.) / 2.;

                        vValue += (totalPath * iCos - totalPath * iMinOeCos) * i1;

                        valueBar.setLenght(vValue);

                        // Only the lower bound is enforced per frame; the upper bound comes from
                        // totalPath.
                        if (valueBar.getLenght() < min) {
                            valueBar.setLenght(min);
                        }
                        // postInvalidate can be called from this worker thread, unlike invalidate.
                        postInvalidate();
                        // Interruption is swallowed, so the loop always runs every frame.
                        try {
                            Thread.sleep(animation.frameDuration);
                        } catch (Exception xcp) {
                        }
                    }
                    // Cleared only after the last frame, so update and onDraw resume normal
                    // sizing.
                    blocked = false;
                }
            };

            executor.execute(r);

        }
    }

    public void setValue(float value) {
        valueBar.setValue(value);
    }

    public boolean getVertical() {
        return isVertical == 1;
    }

    public void setVertical(boolean vertical) {
        isVertical = vertical ? 1 : 0;
        isHorizontal = vertical ? 0 : 1;
    }

    public int getColor() {
        // Colour 0 cannot be chosen explicitly; it always selects valueBar's colour, and the
        // stroke getter below works the same way.
        return color_2 == 0 ? valueBar.getColor() : color_2;
    }

    public void setColor(int color) {
        color_2 = color;
    }

    public int getStrokeColor() {
        return strokeColor == 0 ? valueBar.getStrokeColor() : strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public boolean hasGradient() {
        return hasGradient;
    }

    public void setHasGradient(boolean hasGradient) {
        this.hasGradient = hasGradient;
    }

    public int getCaloriesValue() {
        return caloriesValue;
    }

    public void setCaloriesValue(int caloriesValue) {
        this.caloriesValue = caloriesValue;
    }
}
