/*
 * Scatter-style chart built on BurndownChart's spacing and clouds: a shaded goal band, a small dot
 * for each non-negative day, a larger dot and cloud for the current day, and a line through the
 * provider's filtered series. onPreDraw widens the value range so the goal band fits and hides the
 * start and goal clouds. drawChart draws the band first so the points lie over it, then spreads
 * the filtered line across the span of the drawn points.
 */
package com.elrora.mmm.widgets.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

/**
 * Default implementation of the data chart
 *
 */
public class SimpleDataChart extends BurndownChart {

    private Paint goalPaint;
    private Paint goalStrokePaint;
    private Paint rawDataPaint;

    private Pair<Double, Double> goals;

    public SimpleDataChart(Context context) {
        super(context);
    }

    public SimpleDataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void setUpPaints() {
        // The parent creates graphPaint, which must exist before its colour is overridden below.
        super.setUpPaints();

       goalPaint = new Paint();
       goalStrokePaint = new Paint();
       rawDataPaint = new Paint();
        
        goalPaint.setStyle(Paint.Style.FILL);
        goalPaint.setAntiAlias(true);
        goalPaint.setColor(0x8080C46C);
        
        goalStrokePaint.setAntiAlias(true);
        goalStrokePaint.setStyle(Paint.Style.STROKE);
        goalStrokePaint.setColor(0x8051843F);
        goalStrokePaint.setStrokeWidth(2);
        graphPaint.setColor(0xff3d3d3d);
        
        rawDataPaint.setStyle(Paint.Style.FILL);
        rawDataPaint.setAntiAlias(true);
        rawDataPaint.setColor(0xff939393);
    }

    private void drawFilteredData(Canvas canvas, float startx, float stopx) {
        List<Double> filtered = provider.filteredData();
        // At least two values are needed to form a segment.
        if (filtered == null || filtered.isEmpty() || filtered.size() < 2) return;
        float chartWidth = stopx - startx;
        // The filtered values are spaced evenly across the span of the drawn points, independent
        // of dayWidth; for example, 3 values from x 0 to 100 give a step of 50 and 2 segments,
        // stored as 8 floats.
        float xstep = chartWidth / (filtered.size() - 1);
        float [] points = new float [( filtered.size() - 1 ) * 4];
        float prevx = startx;
        float prevy = (float)((max - filtered.get(0)) / diff * drawableAreaHeight + getTopOffset());
        int pindex = 0;
        for (int i = 1; i < filtered.size(); i++) {
            float x = startx + i * xstep;
            float y = (float)((max - filtered.get(i)) / diff * drawableAreaHeight + getTopOffset());
            points[pindex++] = prevx;
            points[pindex++] = prevy;
            points[pindex++] = x;
            points[pindex++] = y;
            prevx = x;
            prevy = y;
        }
        canvas.drawLines(points, graphPaint);
    }
    
    @Override
    protected void drawChart(Canvas canvas) {
        drawGoals(canvas);

        float prevx = 0, prevy = 0;
        float currx = -1;
        float curry = -1;
        double currentValue = -1;

        float firstx = 0;
        float lastx = 0;
        
        for (int i = 0; i < daysNumber; i++) {
            double data = provider.dataByDayNumber(i + 1);
            if (data < 0) continue;
            float y = (float)((max - data) / diff * drawableAreaHeight + getTopOffset());
            float x = i * dayWidth + getLeftOffset();
            // prevx and prevy are still 0 only before the first drawn point, so firstx records
            // where the filtered line starts.
            if (prevx == 0 && prevy == 0) {
                firstx = x;
            }
            // The current day gets the larger radius and its position is kept for the cloud; every
            // other day gets a small grey dot.
            if (i == currentDay) {
                currx = x;
                curry = y;
                currentValue = data;
                canvas.drawCircle(x, y, pointRadius, graphPaint);
            } else {
                canvas.drawCircle(x, y, pointRadiusRaw, rawDataPaint);
            }
            prevx = x;
            prevy = y;
            lastx = x;
        }
        drawFilteredData(canvas, firstx, lastx);
        
        // currx stays -1 when the current day had no data, in which case the cloud is hidden.
        if (currx != -1 && curry != -1) {
            String currentDate = provider.dateByDayNumber(currentDay + 1);
            showCloudAt(currentCloud, currx, curry, currentValue, provider.unitDecimals(), currentDate, currentLayerId);
        } else {
            currentCloud.setVisibility(View.INVISIBLE);
        }
        
    }

    @Override
    protected void drawDirectChart(Canvas canvas) {
        // Don't draw anything if there is no data.
    }

    @Override
    public boolean onPreDraw() {
        // The parent pre-draw sets dayWidth over daysNumber - 1 gaps, which this chart's x
        // positions reuse.
        super.onPreDraw();
        if (provider != null && updated) {
            Pair<Double, Double> minPair = provider.getMinAndMaxValues();
            if (minPair != null) {
                this.min = minPair.first;
                this.max = minPair.second;
            }
            goalCloud.setVisibility(View.GONE);
            startCloud.setVisibility(View.GONE);
            goals = provider.goalsBounds();
            // goals.first is the lower bound and goals.second the upper bound; a negative bound
            // means that side of the band is open.
            if (goals != null) {
                // Extend min/max to include the goals.
                if ((max < 0 && goals.first >= 0) || goals.first > max)
                    max = goals.first;
                if ((max < 0 && goals.second >= 0) || goals.second > max)
                    max = goals.second;
                // Only non-negative bounds can lower min, or replace a negative min.
                if ((min < 0 && goals.first >= 0) || (goals.first < min && goals.first >= 0))
                    min = goals.first;
                if ((min < 0 && goals.second >= 0) || (goals.second < min && goals.second >= 0))
                    min = goals.second;
                if (max - min == 0) {
                    // avoid division by 0
                    min = 0;
                }
                diff = max - min;
            }
            // Recomputed with the widened range, overriding the parent's result.
            isDataPresented = min + max > 0;
        }
        return true;
    }

    /**
     * The band spans the full canvas width and is skipped when both bounds are negative.
     */
    private void drawGoals(Canvas canvas) {
        if (goals == null) return;
        if (goals.first < 0 && goals.second < 0) return;
        float startX = 0;
        float endX = canvas.getWidth();
        float maxY = 0;
        // An open lower bound extends the band to the bottom of the view, and an open upper bound
        // to its top.
        if (goals.first < 0) {
            maxY = getHeight();
        } else {
            // With equal top and bottom ratios this matches the data's y mapping; for example,
            // with min 50, max 90, a 300px area and a 50px offset, the bound 50 lands at y 350,
            // the bottom of the area.
            maxY = (float)(drawableAreaHeight - (goals.first - min) / diff * drawableAreaHeight) + getBottomOffset();
        }
        float minY = 0;
        if (goals.second < 0) {
            minY = 0;
        } else {
            minY = (float)(drawableAreaHeight - (goals.second - min) / diff * drawableAreaHeight) + getTopOffset();
        }
        canvas.drawRect(startX, minY, endX, maxY, goalPaint);
        canvas.drawLine(startX, minY, canvas.getWidth(), minY, goalStrokePaint);
        canvas.drawLine(startX, maxY, canvas.getWidth(), maxY, goalStrokePaint);
    }

}
