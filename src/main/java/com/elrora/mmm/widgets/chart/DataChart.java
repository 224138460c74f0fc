/*
 * Base view for day-indexed charts: holds the day count, current day, value range and provider,
 * and turns the view size into a drawable area inset by fixed ratios. init creates the paints
 * through the subclass's setUpPaints. On each pre-draw, and only when a provider is set and an
 * update is pending, it refreshes min, max and diff from the provider, then the drawable area and
 * width per day. drawContent delegates to the subclass's drawChart.
 */
package com.elrora.mmm.widgets.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;

import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.Rectangle;

/**
 * The base class for all charts.
 *
 */
public abstract class DataChart extends Rectangle {
    
    /**
     * Horizontal insets are 1/17 of the view width on each side, and vertical insets are 1/8 of
     * the height.
     */
    public static final float LEFT_OFFSET_RATIO = 0.05882353f; //1/17
    public static final float RIGHT_OFFSET_RATIO = 0.05882353f;//1/17
    public static final float TOP_OFFSET_RATIO = 0.125f; //1/8
    public static final float BOTTOM_OFFSET_RATIO = 0.125f;//1/8

    /**
     * The number of days to be draw. Defaults to minimal value of 1
     */
    protected int daysNumber = 1;


    protected float dayWidth;

    
    protected float drawableAreaHeight;
    protected float drawableAreaWidth;

    /**
     * The current day.
     */
    protected int currentDay;

    public String name;

    /**
     * diff is max - min; subclasses divide by it to map values to y positions.
     */
    protected double min, max, diff;

    protected DataChartProvider provider;

    protected InfoCloudDataProvider cloudDataProvider;

    protected Paint graphPaint;

    public DataChart(Context context) {
        super(context);
    }

    public DataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        // Subclasses create their paints here, so the paints exist before any pre-draw or draw.
        setUpPaints();
    }

    protected float getBottomOffset() {
        return getHeight() * BOTTOM_OFFSET_RATIO;
    }

    protected float getTopOffset() {
        return getHeight() * TOP_OFFSET_RATIO;
    }

    protected float getLeftOffset() {
        return getWidth() * LEFT_OFFSET_RATIO;
    }

    protected float getRightOffset() {
        return getWidth() * RIGHT_OFFSET_RATIO;
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(int currentDay) {
        this.currentDay = currentDay;
    }

    public int getDaysNumber() {
        return daysNumber;
    }

    public void setDaysNumber(int daysNumber) {
        this.daysNumber = daysNumber;
    }

    public DataChartProvider getProvider() {
        return provider;
    }

    public void setProvider(DataChartProvider provider) {
        this.provider = provider;
    }

    protected abstract void drawChart(Canvas canvas);

    @Override
    protected void drawContent(Canvas canvas) {
        drawChart(canvas);
    }

    @Override
    public boolean onPreDraw() {
        super.onPreDraw();
        if (provider != null && updated) {
            Pair<Double, Double> minPair = provider.getMinAndMaxValues();
            // A null pair keeps the previous min and max, and diff is still recomputed from them.
            if (minPair != null) {
                this.min = minPair.first;
                this.max = minPair.second;
            }
            diff = max - min;
            calculateOffsetsAndAreaData();
        }
        return true;
    }

    /** Computes the drawable area size and the width of a single day. */
    private void calculateOffsetsAndAreaData() {
        int drawableAreaHeight = getHeight();//in pixels
        int drawableAreaWidth = getWidth();
        this.drawableAreaHeight = drawableAreaHeight - getTopOffset() - getBottomOffset();
        this.drawableAreaWidth = (drawableAreaWidth - getLeftOffset() - getRightOffset());
        // For example, a view 340px wide loses 20px on each side, leaving 300; with 10 days each
        // day is 30px wide.
        dayWidth = this.drawableAreaWidth / daysNumber;
    }

    public InfoCloudDataProvider getCloudDataProvider() {
        return cloudDataProvider;
    }

    public void setCloudDataProvider(InfoCloudDataProvider cloudDataProvider) {
        this.cloudDataProvider = cloudDataProvider;
    }
    
    protected abstract void setUpPaints();
    
}
