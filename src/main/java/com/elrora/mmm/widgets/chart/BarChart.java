package com.elrora.mmm.widgets.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.InfoCloud;

/**
 * Draws one bar per day, for days 1 through daysNumber. A green band spans the goal bounds, and a
 * cloud shows the current day's value above its bar.
 */
public class BarChart extends DataChart {

    /**
     * How much the orthogonal dimension of a bar is less than orthogonal
     * dimension of an area bucket
     */
    private final float BAR_OFFSET_RATIO = 0.1f;

    /** Gap in pixels between a bar and each edge of its day bucket */
    private float barOffset;

    /**
     * Paint to be used to draw the bar of the current day
     */
    private Paint currentDayPaint;

    /**
     * Portion of the chart surface that will be painted with green color to
     * indicate that zone between goal hi and low targets
     */
    private Paint goalPaint;

    /**
     * Stroke type lines that will be drawn at goal low and hi values
     */
    private Paint goalStrokePaint;

    private InfoCloud cloud;
    private int cloudLayerId;

    private Pair<Double, Double> goals;


    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bars run to the bottom edge of the view, so no bottom offset is reserved.
     */
    @Override
    protected float getBottomOffset() {
        return 0.0f;
    }

    @Override
    protected void init() {
        super.init();

        cloud = new InfoCloud(getContext());
        cloudLayerId = addToLayer(cloud);
        cloud.setReversed(true);
        cloud.setTextColor(Color.WHITE);
    }

    @Override
    protected void setUpPaints() {
        graphPaint = new Paint();
        goalPaint = new Paint();
        goalStrokePaint = new Paint();
        currentDayPaint = new Paint();

        graphPaint.setAntiAlias(true);
        graphPaint.setColor(0xFF164A76);

        currentDayPaint.setAntiAlias(true);
        currentDayPaint.setColor(0xFF41A1DD);

        goalPaint.setStyle(Paint.Style.FILL);
        goalPaint.setAntiAlias(true);
        goalPaint.setColor(0x8080C46C);

        goalStrokePaint.setAntiAlias(true);
        goalStrokePaint.setStyle(Paint.Style.STROKE);
        goalStrokePaint.setColor(0x8051843F);
        goalStrokePaint.setStrokeWidth(2.0f);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        drawGoals(canvas);

        if (provider != null) {
            for (int i = 1; i <= daysNumber; i++) {
                double data = provider.dataByDayNumber(i);
                boolean isCurrent = (i == currentDay);

                // -1 marks a day without data: no bar is drawn, and the cloud is hidden if that
                // day is the current one.
                if (DataUtils.doubleEquals(data, -1)) {
                    if (isCurrent) {
                        cloud.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Day i occupies slot i-1. For example, with dayWidth 20 and a left offset of
                    // 10, day 3 starts at x = 50.
                    float x = (i - 1) * dayWidth + getLeftOffset();
                    float y;
                    // A flat range would divide by zero, so every bar's top is pinned to the top
                    // offset.
                    if (DataUtils.doubleEquals(diff, 0))
                        y = getTopOffset();
                    else {
                        // Linear map with max at the top offset and min at the bottom of the
                        // drawable area. For example, max 10, min 0, data 7.5, height 200 and top
                        // offset 8 give 0.25*200+8 = 58.
                        y = (float) ((max - data) / (diff) * drawableAreaHeight + getTopOffset());
                    }

                    drawBar(x, y, canvas, isCurrent);
                    if (isCurrent)
                        showCloudAt(x, y, data, provider.unitString(), provider.unitDecimals());
                }
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        super.onPreDraw();

        if (provider != null) {
            goals = provider.goalsBounds();

            if (goals != null) {
                // Widens the range so the goal band fits. Negative goal bounds never lower min. A
                // negative max or min is replaced by any non-negative goal bound, and diff is then
                // recomputed.
                if ((max < 0 && goals.first >= 0 ) || goals.first > max) max = goals.first;
                if ((max < 0 && goals.second >= 0 ) || goals.second > max) max = goals.second;

                if ((min < 0 && goals.first >= 0 ) || ((goals.first < min)&& (goals.first >= 0)) ) min = goals.first;
                if ((min < 0 && goals.second >= 0 ) || ((goals.second < min)&& (goals.second >= 0)) ) min = goals.second;

                diff = max - min;
            }
        }

        // Recomputed on every pre-draw because dayWidth can change. For example, dayWidth 20
        // leaves 2px on each side and a 16px bar.
        barOffset = dayWidth * BAR_OFFSET_RATIO;
        cloud.setParentBounds(0, 0, getWidth(), getHeight());

        return true;
    }

    /**
     * Draw actual bar
     * @param x - The left offset from the beginning of the coordinate system
     *            along horizontal direction.
     * @param y - The top offset from the beginning of the coordinate system
     *            along vertical direction.
     * @param canvas - Canvas object that keeps track of paths and texts that
     *               should be drawn
     * @param isCurrent - A flag that marks the current day's column
     */
    private void drawBar(float x, float y, Canvas canvas, boolean isCurrent) {
        float left = x + barOffset;
        // The bar fills dayWidth minus both offsets, which is 80% of the slot.
        float right = left + dayWidth - 2 * barOffset;
        if (isCurrent)
            canvas.drawRect(left, y, right, getHeight(), currentDayPaint);
        else
            canvas.drawRect(left, y, right, getHeight(), graphPaint);
    }

    /**
     * Displays cloud pointing to the middle of the day column starting at
     * {@param x}, at height {@param y}, with text from {@param data} and
     * {@param unit}
     * @param x - The left offset of the day column from the beginning of the
     *            coordinate system along horizontal direction.
     * @param y - The top offset from the beginning of the coordinate system
     *            along vertical direction.
     * @param data - Data value that acts as a subject of visualization; will
     *             be displayed with a proper precision in cloud
     * @param unit - String with units of measurement in which {@param data} is
     *             represented.
     * @param unitDecimals - The number of decimal places to display for {@param data}
     */
    private void showCloudAt(float x, float y, double data, String unit, int unitDecimals) {
        cloud.setVisibility(View.INVISIBLE);
        cloud.setVisibility(View.VISIBLE);
        cloud.setTexts(cloudDataProvider.getDataForCloud(Utils.formatValue(data, unitDecimals), unit));
        // The cloud points at the horizontal middle of the day slot, at the bar's top.
        cloud.setPointToX(dayWidth / 2.0f + x);
        cloud.setPointToY(y);
        cloud.measureUnspecified();
        forceLayerToRelayout(cloudLayerId);
    }

    /**
     * Draw goal area
     * @param canvas - Canvas object that keeps track of paths and texts that
     *               should be drawn
     */
    private void drawGoals(Canvas canvas) {
        if (goals != null) {
            float left = 0;
            float right = canvas.getWidth();

            float bottom;
            float top;

            // A negative lower goal stretches the band to the view's bottom edge. A negative upper
            // goal stretches it to the top edge.
            if (goals.first < 0) {
                bottom = getHeight();
            } else if (DataUtils.doubleEquals(diff, 0)) {
                bottom = getTopOffset();
            } else {
                bottom = (float) ((max - goals.first) / (diff) * drawableAreaHeight + getTopOffset());
            }

            if (goals.second < 0) {
                top = 0;
            } else if (DataUtils.doubleEquals(diff, 0)) {
                top = getTopOffset();
            } else {
                top = (float) ((max - goals.second) / (diff) * drawableAreaHeight + getTopOffset());
            }

            canvas.drawRect(left, top, right, bottom, goalPaint);

            canvas.drawLine(0, top, canvas.getWidth(), top, goalStrokePaint);
            canvas.drawLine(0, bottom, canvas.getWidth(), bottom, goalStrokePaint);
        }
    }
}
