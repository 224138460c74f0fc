/*
 * Draws six percent bars against a dashed goal line with a goal cloud at its right end. onPreDraw
 * reads the goal from the provider as day -2 and caches the size. drawChart only places an undrawn
 * dummy cloud at the goal height, and its left edge sets the width left for the bars. onDraw then
 * paints the background, the bars with their labels and date captions, the goal line and cloud,
 * the chart outline, and finally the layers. Bar heights map 0..100 onto the space above the date
 * captions.
 */
package com.elrora.mmm.widgets.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.InfoCloud;

public class BarGoalChart extends GoalDrivenChart {

    /**
     * Unit text drawn under each known value.
     */
    private static final String UNIT = "%";
    /**
     * Vertical shift in pixels for the bars, goal line and divider; setUpPaints also turns it into
     * a dash and gap length.
     */
    private static final float TOP_MARGIN = 4.0f;
    /**
     * Bucket count: captions come from dateByDayNumber 0 to 5 and values from dataByDayNumber 1 to
     * 6.
     */
    public static final int NUMBER_OF_MONTHS = 6;

    private float footerOffset;    // Height of the bottom part of chart widget
    private float goalOffset;

    /**
     * How much the orthogonal dimension of a bar is less than orthogonal
     * dimension of an area bucket
     */
    private final float BAR_OFFSET_RATIO = 0.2f;

    /**
     * How many times unit symbols are smaller than numeric part
     */
    private final float UNIT_RATIO = 0.8f;

    private Paint dashPaint;
    private Paint datePaint;

    /** The major part. Which is inside the bars and with bold font */
    private Paint textPaint;

    /**
     * The minor part. What represents unit, drawn under the numeric part
     * inside the bar.
     */
    private Paint textUnitPaint;

    /**
     * The major part, used when the bar is too short to fit the text inside
     * it. Has different fore color than {@link #textPaint}. Aligned to the
     * left side.
     */
    private Paint outstandingTextPaint;

    /**
     * The minor part. What represents unit, used when the bar is too short
     * to fit the text inside it.
     */
    private Paint outstandingUnitPaint;

    // Dimensions for caching purposes. Updated in onPreDraw
    private int height;
    /**
     * Width used for the goal line and divider, refreshed in onPreDraw.
     */
    private int width;

    /** Bound rectangle for dynamic string value */
    private final Rect textBounds = new Rect();
    /** Bound rectangle for {@link #UNIT} string value */
    private final Rect textUnitBounds = new Rect();

    private Paint barFillPaint;
    private Paint barStrokePaint;

    private Paint horizontalDividerPaint;

    /**
     * Visible cloud with the goal value; it is the only cloud added to a layer.
     */
    protected InfoCloud goalCloud;

    /**
     * Used to calculate where the goal cloud would be placed, so the bars
     * can be fitted beside it
     */
    protected InfoCloud cloudDummy;

    /**
     * Whether the goal line and the goal cloud are shown
     */
    private boolean goalEnabled = true;


    public BarGoalChart(Context context) {
        super(context);
    }

    public BarGoalChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both clouds are built here, but only goalCloud joins a layer, so cloudDummy is measured and
     * never drawn. The divider copies contourPaint's colour, so that paint must already exist when
     * this runs.
     */
    @Override
    protected void setUpPaints() {
        dashPaint = new Paint();
        barFillPaint = new Paint();
        barStrokePaint = new Paint();
        textPaint = new Paint();
        textUnitPaint = new Paint();
        datePaint = new Paint();
        outstandingTextPaint = new Paint();
        outstandingUnitPaint = new Paint();
        horizontalDividerPaint = new Paint();

        // Dash and gap are each TOP_MARGIN converted to pixels.
        int toPx = Utils.toPixels(TOP_MARGIN, getResources());
        dashPaint.setPathEffect(new DashPathEffect(new float[]{toPx, toPx}, 0));
        dashPaint.setStrokeWidth(Utils.toPixels(1, getResources()));
        dashPaint.setAntiAlias(true);

        barFillPaint.setStrokeWidth(Utils.toPixels(1, getResources()));
        barFillPaint.setStyle(Paint.Style.FILL);
        barFillPaint.setColor(0xFF69A2DD);
        barFillPaint.setAntiAlias(true);

        barStrokePaint.setStrokeWidth(Utils.toPixels(1, getResources()));
        barStrokePaint.setStyle(Paint.Style.STROKE);
        barStrokePaint.setColor(0xFF3973AE);
        barStrokePaint.setAntiAlias(true);

        cloudDummy = new InfoCloud(getContext());

        goalCloud = new InfoCloud(getContext());
        goalCloud.setFillColor(0xFF709826);
        goalCloud.setTextColor(Color.WHITE);
        goalCloud.updateAttributes();

        textPaint.setColor(Color.WHITE);
        textUnitPaint.setColor(Color.WHITE);

        outstandingTextPaint.setColor(0xFF515151);
        outstandingUnitPaint.setColor(0xFF515151);

        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textUnitPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        outstandingTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        outstandingTextPaint.setTextAlign(Paint.Align.LEFT);
        outstandingUnitPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        addToLayer(goalCloud);

        horizontalDividerPaint.setColor(contourPaint.getColor());
        horizontalDividerPaint.setAntiAlias(true);
        horizontalDividerPaint.setStrokeWidth(Utils.toPixels(1, getResources()));
    }

    /**
     * Places cloudDummy as if it marked the goal at the right edge of the drawable area; drawBars
     * then reads its left-most x.
     */
    @Override
    protected void drawChart(Canvas canvas) {
        calculateCloudAt(cloudDummy, drawableAreaWidth, goalOffset,
                goalValue, 0, null, 0);
    }

    /**
     * Order matters: clip and fill the contour, add the glance, then content and bars, then the
     * outline over them, and draw the layers last so the goal cloud sits on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.clipPath(clipContour);
        canvas.drawPath(contour, fillPaint);

        if (glanceSlope > 0) {
            Path mPath = intersectContour(glanceSlope);

            canvas.drawPath(mPath, glancePaint);
        }

        drawContent(canvas);

        drawBars(canvas);

        // Draws the chart contour
        canvas.drawPath(contour, contourPaint);
        layoutLayers(layerWidth, layerHeight);
        drawLayers(canvas);

    }

    private void drawBars(Canvas canvas) {
        if (provider != null) {
            float areaWidth;
            // With the goal shown, bars end where the dummy cloud begins; otherwise they end at
            // the canvas width less the right offset.
            if (goalEnabled)
                areaWidth = cloudDummy.getLeftMostXCoord();
            else
                areaWidth = canvas.getWidth() - getRightOffset();

            // Example: areaWidth 660 and left offset 60 give bucket 100, bar offset 20, bar width
            // 80, text offset 16, number size 48 and unit size 38.4.
            float bucketWidth = (areaWidth - getLeftOffset()) / NUMBER_OF_MONTHS;
            float barOffset = bucketWidth * BAR_OFFSET_RATIO;
            float barWidth = bucketWidth - barOffset;
            float textOffset = barWidth * 0.2f;
            float textMaxWidth = barWidth - 2 * textOffset;
            float textUnitMaxWidth = textMaxWidth * UNIT_RATIO;

            float dateLabelHeight = 0;
            float bY2 = 0;

            // Caption size is the bucket width less 60 percent of it, e.g. 40 for a bucket of 100.
            datePaint.setTextSize(bucketWidth - 3 * bucketWidth * BAR_OFFSET_RATIO);

            // First pass sizes the caption strip: whenever the strip is under 1.2 times a label's
            // height h, it becomes 1.4h, e.g. 28 for h = 20.
            for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                String s = provider.dateByDayNumber(i);
                datePaint.getTextBounds(s, 0, s.length(), textBounds);

                float h = textBounds.bottom - textBounds.top;
                float h1 = h + 0.2f * h;
                if (dateLabelHeight < h1)
                    dateLabelHeight = h1 + 0.2f * h;
            }

            // Captions are centred under each bar with their baseline 0.2 of the strip height
            // above the bottom of the chart area.
            for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                float x = getLeftOffset() + i * bucketWidth;
                String s = provider.dateByDayNumber(i);
                datePaint.getTextBounds(s, 0, s.length(), textBounds);
                float w = textBounds.right - textBounds.left;
                canvas.drawText(s, x + barWidth / 2 - w / 2,
                        height - 0.2f * dateLabelHeight, datePaint);
            }

            // Maps the goal percent to y: goal 75 with height 300 and a strip of 28 gives 0.25 ×
            // 272 = 68, and the dashed line is drawn at 68 plus TOP_MARGIN.
            goalOffset = (float) ((100.0 - goalValue) / 100.0) * (height - dateLabelHeight);
            if (goalEnabled)
                canvas.drawLine(0, TOP_MARGIN + goalOffset, width, TOP_MARGIN + goalOffset, dashPaint);

            for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                double var = provider.dataByDayNumber(i + 1);

                float x = getLeftOffset() + i * bucketWidth;

                // A negative value means no data: "?" is drawn, with no bar and no unit.
                boolean b = !(var < 0);
                float bX1 = x;
                float bX2 = bX1 + barWidth;
                String s1; // Numerical part
                if (b)
                    s1 = String.valueOf(Utils.formatValue(var, 0));
                else
                    s1 = "?";

                textPaint.setTextSize(textMaxWidth);
                outstandingTextPaint.setTextSize(textMaxWidth);
                textPaint.getTextBounds(s1, 0, s1.length(), textBounds);
                float h1 = textBounds.bottom - textBounds.top;
                float w1 = textBounds.right - textBounds.left;

                textUnitPaint.setTextSize(textUnitMaxWidth);
                outstandingUnitPaint.setTextSize(textUnitMaxWidth);
                textUnitPaint.getTextBounds(UNIT, 0, UNIT.length(), textUnitBounds);
                float w2 = textUnitBounds.right - textUnitBounds.left;
                float h2 = textUnitBounds.bottom - textUnitBounds.top;
                float h3;

                // Same mapping for each bar: 50 percent gives 136 with the numbers above, and bY2
                // is the base at 272.
                float bY1 = (float) ((100.0 - var) / 100.0) * (height - dateLabelHeight);
                bY2 = height - dateLabelHeight;

                // A bar is drawn only for known values whose top, after the margin, is still above
                // the base.
                if (b && (bY1 + TOP_MARGIN < bY2)) {
                    canvas.drawRect(bX1, bY1 + TOP_MARGIN, bX2, bY2 + TOP_MARGIN, barFillPaint);
                    canvas.drawRect(bX1, bY1 + TOP_MARGIN, bX2, bY2 + TOP_MARGIN, barStrokePaint);
                    canvas.drawLine(bX1, getHeight(), bX2, height, contourPaint);

                }

                // h3 is the height the number and unit need inside a bar, plus 0.4 of the unit
                // height; a shorter bar switches to the grey paints and puts the text above the
                // bar.
                h3 = h1 + h2 + 0.2f * h2 * 2;
                int outstanding = 1;
                Paint pText = textPaint;
                Paint pUnit = textUnitPaint;
                if (bY2- bY1 < h3) {
                    outstanding = 0;
                    pText = outstandingTextPaint;
                    pUnit = outstandingUnitPaint;
                }
                float x1 = bX1 + barWidth / 2 - w1 / 2;
                // Inside a bar, the number's baseline is 1.2 × h1 below the bar top and the unit's
                // is h3 below it. Above a bar, the unit sits 0.2 × h2 above the top and the number
                // moves up by h3 + 0.2 × h2.
                float y1 = bY1 + h1 + 0.2f * h1 + (h3 + 0.2f*h2) * (outstanding - 1);
                canvas.drawText(s1, x1, y1, pText);
                if (b)
                    canvas.drawText(
                        UNIT,
                        bX1 + barWidth / 2 - w2 / 2,
                        bY1 + (0.2f * h2 * (outstanding - 1)) +  h3 * outstanding,
                        pUnit);
            }

            // Divider at the bars' shared base, using the bY2 from the last bar.
            canvas.drawLine(0, bY2 + TOP_MARGIN, width, bY2 + TOP_MARGIN, horizontalDividerPaint);

            // Keeps the goal cloud within the bar area, above the captions.
            goalCloud.setParentBounds(0, 0, width, (int) bY2);
            if (goalEnabled) {
                showCloudAt(goalCloud, drawableAreaWidth, goalOffset,
                        goalValue, 0, null, 0);
            } else {
                goalCloud.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Refreshes only when a provider is set and updated is true. The height cached here excludes
     * footerOffset, and the dummy cloud is bounded by it.
     */
    @Override
    public boolean onPreDraw() {
        super.onPreDraw();

        if (provider != null && updated) {
            goalValue = provider.dataByDayNumber(-2);
            goalOffset = (float) ((100.0 - goalValue) / 100.0) * (float) height;

            height = (int) (getHeight() - footerOffset);
            width = getWidth();
            cloudDummy.setParentBounds(0, 0, width, height);
        }

        return true;
    }

    /**
     * Takes effect at the next draw; nothing is invalidated here.
     */
    public void setGoalEnabled(boolean goalEnabled) {
        this.goalEnabled = goalEnabled;
    }
}
