/*
 * Draws a horizontal capsule-shaped bar for meal energy. The bar has a background, a filled part
 * for currentEnergy minus selectedEnergy, and after it a differently colored part for
 * selectedEnergy. Each part is drawn as a top half in a main color and a bottom half in a shade,
 * clipped to the capsule and outlined. maxEnergy spans the full width, or currentEnergy when that
 * is larger. Each setter stores its value and invalidates, so onDraw repaints with it.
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

/**
 * Widget to visualize Energy of the meal
 */
public class IntakeEnergyBar extends AbstractWidget {

    /**
     * Energy that spans the full width; clear restores this default.
     */
    private double maxEnergy = 400;
    private double currentEnergy = 0;
    private double selectedEnergy = 0;
    private float mHeight = 0;
    private float mWidth  = 0;
    private int backgroundColor;
    private int currentColor;
    private int selectedColor;
    private int backgroundShadeColor;
    private int currentShadeColor;
    private int selectedShadeColor;
    private Paint backgroundFill;
    private Paint fillBucketOver;
    private Paint fillBucketUnder;
    private Path pathBack;
    private Path pathBack2;
    private Paint borderStroke;
    private Paint borderFill;
    private final RectF rectOver = new RectF();
    private final RectF rectUnder = new RectF();
    private final RectF clipRect = new RectF();
    private final RectF pathBackRect = new RectF();
    private final RectF pathBack2Rect1 = new RectF();
    private final RectF pathBack2Rect2 = new RectF();

    public IntakeEnergyBar(Context context) {
        super(context);
        // A software layer makes canvas.clipPath honor the curved capsule path, which hardware
        // rendering does not support on older Android versions.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initObjectsDrawing();
    }

    public IntakeEnergyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initObjectsDrawing();
    }

    private void initObjectsDrawing() {
        backgroundColor = getResources().getColor(R.color.energy_bar_background_color);
        backgroundShadeColor = getResources().getColor(R.color.energy_bar_background_color);
        currentColor = getResources().getColor(R.color.energy_bar_current_color);
        currentShadeColor = getResources().getColor(R.color.energy_bar_current_shade_color);
        selectedColor = getResources().getColor(R.color.energy_bar_selected_color);
        selectedShadeColor = getResources().getColor(R.color.energy_bar_selected_shade_color);

        backgroundFill = new Paint();
        backgroundFill.setColor(Color.TRANSPARENT);
        backgroundFill.setStyle(Paint.Style.FILL);

        fillBucketOver = new Paint();
        fillBucketOver.setColor(backgroundColor);
        fillBucketOver.setStyle(Paint.Style.FILL);

        fillBucketUnder = new Paint();
        fillBucketUnder.setColor(backgroundShadeColor);
        fillBucketUnder.setStyle(Paint.Style.FILL);

        borderStroke = new Paint();
        borderStroke.setColor(getResources().getColor(R.color.energy_bar_border_color));
        borderStroke.setStyle(Paint.Style.STROKE);
        borderStroke.setStrokeWidth(3);
        borderStroke.setAntiAlias(true);

        pathBack = new Path();
        pathBack2 = new Path();

        borderFill = new Paint();
        borderFill.setStyle(Paint.Style.FILL);
        borderFill.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mHeight = getHeight()-1;
        mWidth = getWidth()-1;

        // With mWidth 400 and maxEnergy 400 the scale is 1 px per kcal; currentEnergy 800 rescales
        // it to 0.5, so the whole intake still fits.
        float pixelPerkcal = mWidth / (float) maxEnergy;
        if (currentEnergy > maxEnergy) {
            pixelPerkcal = mWidth / (float) currentEnergy;
        }

        // Top and bottom halves, inset by 1 px, take the main color and its shade.
        rectOver.set(1,1, mWidth -1 , mHeight/2);
        rectUnder.set(1, mHeight/2, mWidth -1, mHeight-1);

        // clipRect keeps left and top at 0, so it is the square of side mHeight at the left end.
        clipRect.right = mHeight;
        clipRect.bottom = mHeight;

        pathBackRect.set(mWidth - mHeight, 0, mWidth, mHeight);

        // start from empty paths so outlines do not pile up across draws
        pathBack.reset();
        pathBack.arcTo(clipRect, 90, 180);
        pathBack.arcTo(pathBackRect, 270, 180);
        pathBack.close();

        canvas.drawRect(clipRect, backgroundFill);

        // Capsule from a left semicircle starting at the bottom (90°) and a right semicircle
        // starting at the top (270°), joined by straight edges when closed. Clipping to it rounds
        // the ends of everything drawn after it.
        pathBack2Rect1.set(1, 1, mHeight-1, mHeight-1);
        pathBack2Rect2.set(mWidth - mHeight,1,mWidth-1,mHeight-1);
        pathBack2.reset();
        pathBack2.arcTo(pathBack2Rect1, 90, 180);
        pathBack2.arcTo(pathBack2Rect2, 270, 180);
        pathBack2.close();
        canvas.clipPath(pathBack2);

        // The paints are reused and the previous draw left them in other colors, so the background
        // colors are set again here.
        fillBucketOver.setColor(backgroundColor);
        fillBucketUnder.setColor(backgroundShadeColor);
        canvas.drawRect(rectOver, fillBucketOver);
        canvas.drawRect(rectUnder, fillBucketUnder);
        fillBucketOver.setColor(currentColor);
        fillBucketUnder.setColor(currentShadeColor);

        // The part consumed before the selection runs from x 1 to (current - selected) × scale +
        // 1. For example, current 300 and selected 100 at 1 px/kcal end at 201.
        rectUnder.set(1, mHeight/2, (float) (currentEnergy - selectedEnergy)*pixelPerkcal+1, mHeight-1);
        rectOver.set(1,1, (float) (currentEnergy - selectedEnergy)*pixelPerkcal+1, mHeight/2);

        canvas.drawRect(rectOver, fillBucketOver);
        canvas.drawRect(rectUnder, fillBucketUnder);

        // The selection continues from there to current × scale + 1, which is 301 in that example.
        if (selectedEnergy > 0) {
            fillBucketOver.setColor(selectedColor);
            fillBucketUnder.setColor(selectedShadeColor);
            rectUnder.set((float) (currentEnergy - selectedEnergy) * pixelPerkcal + 1, mHeight / 2, (float) (currentEnergy) * pixelPerkcal + 1, mHeight - 1);
            rectOver.set((float) (currentEnergy - selectedEnergy) * pixelPerkcal + 1, 1, (float) (currentEnergy) * pixelPerkcal + 1, mHeight / 2);
            canvas.drawRect(rectOver, fillBucketOver);
            canvas.drawRect(rectUnder, fillBucketUnder);
        }

        // Outline drawn over the fills along the same capsule.
        canvas.drawPath(pathBack2, borderStroke);
    }

    /**
     * Resets to an empty bar with a 400 scale, then repaints.
     */
    public void clear() {
        maxEnergy = 400;
        currentEnergy = 0;
        selectedEnergy = 0;
        invalidate();
    }

    public void setCurrentEnergy(double currentEnergy) {
        this.currentEnergy = currentEnergy;
        invalidate();
    }

    public void setSelectedEnergy(double selectedEnergy) {
        this.selectedEnergy = selectedEnergy;
        invalidate();
    }

    public void setMaxEnergy(double maxEnergy) {
        this.maxEnergy = maxEnergy;
        invalidate();
    }
}
