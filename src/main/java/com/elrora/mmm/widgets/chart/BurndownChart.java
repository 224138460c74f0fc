/*
 * Draws a burndown chart: a solid line from the start value through each day's non-negative value,
 * highlighted points with info clouds for the start, current day and goal, and a dashed line
 * toward the goal. onPreDraw reads the start and goal values from provider days -1 and -2, after
 * the base class has computed min, max and the drawable area, and respaces days so the last day
 * lands on the right edge. drawContent then picks a dashed placeholder diagonal, the plain data
 * chart or the full goal chart. The drawing steps share cached PointF positions, so each update
 * method must run before the step that reads its point.
 */
package com.elrora.mmm.widgets.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.InfoCloud;

public class BurndownChart extends GoalDrivenChart {

    /**
     * Layer holding both the start and goal clouds; currentLayerId is a separate layer used only
     * by the current-day cloud.
     */
    protected int goalLayerId;
    protected int currentLayerId;

    /**
     * Aka goal type.
     */
    private boolean maintainTypeGoal = false;


    /**
     * Day of latest change. If the start value is recorder on 06-Aug but then all
     * future values are unchanged, this value would be set to 6. 
     */
    private int dayOfLatestChange = 1;
    
    /**
     * Paint for the dashed line;
     */
    private Paint dashPaint;


    /**
     * Location of the initial value.
     */
    private final PointF initialValuePoint = new PointF();

    /**
     * To which point to draw line from latest non negative value.
     */
    private final PointF goalValuePoint = new PointF();
    /**
     * Position of the current day's value, or of the initial value when that day has no data.
     */
    private final PointF currentValuePoint = new PointF();

    /**
     * Rightmost non-negative data point, or the initial point when there is none; the dashed goal
     * line starts here.
     */
    private final PointF lastDataPoint = new PointF();

    /**
     * Radius of the highlighted points.
     */
    protected int pointRadius;
    /**
     * Smaller radius, set to 2dp in setUpPaints.
     */
    protected int pointRadiusRaw;
    /**
     * Cloud that showed initial value (and date).
     */
    protected InfoCloud startCloud;
    /**
     * Cloud that shows goal value (and date).
     */
    protected InfoCloud goalCloud;
    /**
     * Cloud that shows value for the current day (and date of cause).
     */
    protected InfoCloud currentCloud;

    /**
     * False if there is no data available and only an showing a direct
     * line between the endpoints.
     */
    protected boolean isDataPresented;

    /**
     * Initial value.
     */
    private double startValue;
    /**
     * When true, drawContent draws the data without the goal point, goal cloud or dashed goal
     * line.
     */
    private boolean isGoalDisabled;

    public BurndownChart(Context context) {
        super(context);
    }


    public BurndownChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setUpPaints() {
        // The dashed paint draws both the goal guide line and the placeholder diagonal of
        // drawDirectChart.
        dashPaint = new Paint();
        
        int dashlength = Utils.toPixels(4.0f, getResources());
        // Equal dash and gap lengths of 4dp, converted to pixels.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dashlength, dashlength}, 0));
        dashPaint.setStrokeWidth(Utils.toPixels(1.0f, getResources()));
        dashPaint.setAntiAlias(true);
        pointRadius = Utils.toPixels(4.0f, getResources());
        pointRadiusRaw = Utils.toPixels(2.0f, getResources());
        

        graphPaint = new Paint();
        graphPaint.setAntiAlias(true);
        graphPaint.setStrokeWidth(Utils.toPixels(3.0f, getResources()));
        graphPaint.setColor(0xFF164A76);

        //Setting up clouds.
        startCloud = new InfoCloud(getContext());
        goalCloud = new InfoCloud(getContext());
        currentCloud = new InfoCloud(getContext());

        startCloud.setFillColor(getResources().getColor(R.color.info_cloud_start_cloud));
        startCloud.setTextColor(getResources().getColor(R.color.info_cloud_text));
        startCloud.updateAttributes();

        goalCloud.setFillColor(getResources().getColor(R.color.info_cloud_goal_cloud));
        goalCloud.setTextColor(getResources().getColor(R.color.info_cloud_text));
        goalCloud.updateAttributes();

        currentCloud.setFillColor(getResources().getColor(R.color.info_cloud_current_cloud));
        currentCloud.setTextColor(getResources().getColor(R.color.info_cloud_text));
        currentCloud.updateAttributes();

        // Start and goal clouds share one layer so they are relaid out together, while the current
        // cloud gets its own layer.
        goalLayerId = addToLayer(startCloud);
        addToLayer(goalLayerId, goalCloud, false); //goal cloud shares the start cloud's layer.
        currentLayerId = addToLayer(currentCloud);

    }

    @Override
    protected void drawChart(Canvas canvas) {

        // All three points must be refreshed first, because the dashed line below reads
        // goalValuePoint and lastDataPoint is seeded from initialValuePoint.
        updateInitValueLocation();
        updateCurrentValueLocation();
        updateGoalValueLocation();

        // Maintain goal: a horizontal dashed line at the goal height from the goal point to the
        // right edge. Otherwise the line runs from the last recorded value down to the goal at the
        // right edge.
        if (maintainTypeGoal) {
            canvas.drawLine(goalValuePoint.x, goalValuePoint.y, getLeftOffset() + drawableAreaWidth, goalValuePoint.y, dashPaint);
        } else {
            updateLastDataPoint();
            canvas.drawLine(lastDataPoint.x, lastDataPoint.y, goalValuePoint.x, goalValuePoint.y, dashPaint);
        }
        // drawNoGoalChart hides the goal cloud, so drawGoalValue must come after it to make the
        // cloud visible again.
        drawNoGoalChart(canvas);
        drawGoalValue(canvas);
    }

    /**
     * Connects the initial point to each day with a non-negative value; negative days are skipped,
     * so the line bridges straight over the gap to the next recorded day.
     */
    private void drawData(Canvas canvas) {
        float prevx = initialValuePoint.x;
        float prevy = initialValuePoint.y;

        for (int i = 0; i < daysNumber; i++) {
            double data = provider.dataByDayNumber(i + 1);
            if (data < 0) continue;
            float y = getYLocation(data);
            // Day 1 (i = 0) sits at the left offset, the same x as the initial point; the min
            // clamps later days to the right edge of the drawable area.
            float x = getLeftOffset() + Math.min(i * dayWidth, drawableAreaWidth);
            canvas.drawLine(prevx, prevy, x, y, graphPaint);
            prevx = x;
            prevy = y;
        }
    }

    private void updateLastDataPoint() {
        lastDataPoint.set(initialValuePoint);
        // Scans backwards so the first non-negative value found is the latest one.
        for (int i = daysNumber - 1; i >= 0; i--) {
            double data = provider.dataByDayNumber(i + 1);
            if (data < 0) continue;
            lastDataPoint.set(getLeftOffset() + Math.min(i * dayWidth, drawableAreaWidth), getYLocation(data));
            break;
        }
    }

    private void updateInitValueLocation() {
        initialValuePoint.set(
                getLeftOffset(),
                getYLocation(provider.dataByDayNumber(-1))
        );
    }

    private void updateGoalValueLocation() {
        goalValuePoint.set(
                maintainTypeGoal ?
                        (getLeftOffset() + (dayOfLatestChange * dayWidth))
                        : (getLeftOffset() + drawableAreaWidth),
                getYLocation(goalValue)
        );
    }

    private void updateCurrentValueLocation() {
        // Stays at the initial point when no data is available or when the current day's value is
        // negative.
        currentValuePoint.set(initialValuePoint); //Single day scenario.
        if (provider.dataAvailable()) {
            double data = provider.dataByDayNumber(currentDay + 1);
            if (data < 0) return;
            currentValuePoint.set(
                    Math.min(getLeftOffset() + (currentDay * dayWidth), (getLeftOffset() + drawableAreaWidth)),
                    getYLocation(data)
            );
        }
    }

    private float getYLocation(double yValue) {
        // When max equals min, every value is centred vertically. Otherwise max maps to the top of
        // the area and min to its bottom; for example, with max 100 and min 50, the value 75 lands
        // half-way down the drawable height.
        return DataUtils.doubleEquals(diff, 0D) ?
                getTopOffset() + (drawableAreaHeight / 2F)
                : (getTopOffset() + (((float) ((max - yValue) / diff)) * drawableAreaHeight));
    }

    private void drawInitialValue(Canvas canvas) {
        showCloudAt(startCloud,
                initialValuePoint.x,
                initialValuePoint.y,
                startValue,
                provider.unitDecimals(),
                provider.dateByDayNumber(-1),
                goalLayerId);
        canvas.drawCircle(initialValuePoint.x, initialValuePoint.y, pointRadius, graphPaint);

    }

    /**
     * Hides the current cloud when there is no data for the current day; otherwise it shows the
     * cloud at currentValuePoint, which updateCurrentValueLocation must already have set.
     */
    private void drawCurrentValue(Canvas canvas) {
        if (provider.dataAvailable()) {
            double data = provider.dataByDayNumber(currentDay + 1);
            if (data < 0) {
                currentCloud.setVisibility(View.INVISIBLE);
            } else {
                showCloudAt(currentCloud,
                        currentValuePoint.x,
                        currentValuePoint.y,
                        data,
                        provider.unitDecimals(),
                        provider.dateByDayNumber(currentDay + 1),
                        currentLayerId);
                canvas.drawCircle(currentValuePoint.x, currentValuePoint.y, pointRadius, graphPaint);
            }

        } else {
            currentCloud.setVisibility(View.INVISIBLE);
        }
    }

    private void drawGoalValue(Canvas canvas) {
        showCloudAt(goalCloud,
                goalValuePoint.x,
                goalValuePoint.y,
                goalValue,
                provider.unitDecimals(),
                provider.dateByDayNumber(-2),
                goalLayerId);
        canvas.drawCircle(goalValuePoint.x, goalValuePoint.y, pointRadius, graphPaint);

    }


    /**
     * Placeholder with no data: a dashed diagonal from the top-left to the bottom-right corner of
     * the drawable area, with a point at each end.
     */
    protected void drawDirectChart(Canvas canvas) {
        float termx = getWidth() - getRightOffset();
        float termy = getHeight() - getBottomOffset();
        canvas.drawCircle(getLeftOffset(), getTopOffset(), pointRadius, graphPaint);
        canvas.drawLine(getLeftOffset(), getTopOffset(), termx, termy, dashPaint);
        canvas.drawCircle(termx, termy, pointRadius, graphPaint);
    }

    @Override
    protected void drawContent(Canvas canvas) {

        // isDataPresented comes from onPreDraw, so these branches reflect the state as of the last
        // pre-draw.
        if (!isDataPresented) {
            drawDirectChart(canvas);
        } else {
            if (isGoalDisabled) {
                drawNoGoalChart(canvas);
            } else {
                drawChart(canvas);
            }
        }
    }

    protected void drawNoGoalChart(Canvas canvas) {
        updateInitValueLocation();
        updateCurrentValueLocation();
        drawData(canvas);
        drawCurrentValue(canvas);
        drawInitialValue(canvas);
        goalCloud.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onPreDraw() {
        // Runs DataChart's pre-draw first, so min, max, diff, drawableAreaWidth and its dayWidth
        // are set before being used or overridden below.
        super.onPreDraw();
        if (provider != null && updated) {

            startValue = provider.dataByDayNumber(-1);
            goalValue = provider.dataByDayNumber(-2);

            // These locals shadow the fields and hold the full view size, used as the clouds'
            // parent bounds rather than the inset drawable area.
            int drawableAreaHeight = getHeight();
            int drawableAreaWidth = getWidth();
            // With min and max both 0, or summing to a negative, the chart falls back to the
            // placeholder diagonal.
            isDataPresented = min + max > 0;

            if (!isDataPresented) {
                startCloud.setVisibility(View.INVISIBLE);
                goalCloud.setVisibility(View.INVISIBLE);
                currentCloud.setVisibility(View.INVISIBLE);
            }

            startCloud.setParentBounds(0, 0, drawableAreaWidth, drawableAreaHeight);
            goalCloud.setParentBounds(0, 0, drawableAreaWidth, drawableAreaHeight);
            currentCloud.setParentBounds(0, 0, drawableAreaWidth, drawableAreaHeight);

            // dayWidth is recomputed over daysNumber - 1 gaps so the last day lands on the right
            // edge; for example, a width of 300 with 4 days gives 100, placing days at 0, 100, 200
            // and 300.
            if (daysNumber < 2) {
                dayWidth = this.drawableAreaWidth;
            } else {
                dayWidth = this.drawableAreaWidth / (daysNumber - 1);
            }

        } else {
            // Without a provider, or when no update is pending, drawContent falls back to
            // drawDirectChart.
            isDataPresented = false;
        }
        return true;
    }

    @Override
    public InfoCloudDataProvider getCloudDataProvider() {
        return cloudDataProvider;
    }

    @Override
    public void setCloudDataProvider(InfoCloudDataProvider cloudDataProvider) {
        this.cloudDataProvider = cloudDataProvider;
    }

    /**
     * Returns the previous disabled state, and marks the chart updated and invalidates the whole
     * view so the next pre-draw and draw apply the change.
     */
    public boolean disableGoal() {
        boolean ret = isGoalDisabled;
        isGoalDisabled = true;
        updated = true;
        invalidate(0, 0, getWidth(), getHeight());
        return ret;
    }

    public boolean enableGoal() {
        boolean ret = isGoalDisabled;
        isGoalDisabled = false;
        updated = true;
        invalidate(0, 0, getWidth(), getHeight());
        return ret;
    }

    public boolean isGoalDisabled() {
        return isGoalDisabled;
    }

    /**
     * Unlike disableGoal and enableGoal, this does not invalidate the view; the change shows on
     * the next redraw.
     */
    public void setGoalDisabled(boolean goalDisabled) {
        isGoalDisabled = goalDisabled;
        updated = true;
    }


    /**
     * true selects the maintain goal: the goal point moves to dayOfLatestChange and the dashed
     * line runs horizontally.
     */
    public void setGoalType(boolean maintainTypeGoal) {
        this.maintainTypeGoal = maintainTypeGoal;
    }

    /**
     * Read only when the goal type is maintain, where it is multiplied by dayWidth to place the
     * goal point.
     */
    public void setDayOfLatestChange(int dayOfLatestChange) {
        this.dayOfLatestChange = dayOfLatestChange;
    }
}
