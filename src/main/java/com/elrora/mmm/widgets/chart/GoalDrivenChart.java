/*
 * Adds a goal value to the chart and two helpers that place an info cloud on a chart point.
 * showCloudAt fills in the cloud's text, makes it visible and forces its layer to relayout.
 * calculateCloudAt fills in the text only when a cloud data provider is set, and finishes with
 * onInitialized, leaving visibility unchanged.
 */
package com.elrora.mmm.widgets.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.InfoCloud;

public abstract class GoalDrivenChart extends DataChart {


    protected double goalValue;

    public GoalDrivenChart(Context context) {
        super(context);
    }

    public GoalDrivenChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
    protected void showCloudAt(InfoCloud toShow, float pointToX, float pointToY, double data, int numDecimals, String date, int layerId) {
        toShow.setVisibility(View.INVISIBLE);
        toShow.setVisibility(View.VISIBLE);
        // Formats the value to the given number of decimals; cloudDataProvider is used here
        // without a null check, so it must be set before drawing.
        toShow.setTexts(cloudDataProvider.getDataForCloud(Utils.formatValue(data, numDecimals), date));
        toShow.setPointToX(pointToX);
        toShow.setPointToY(pointToY);
        toShow.measureUnspecified();
        forceLayerToRelayout(layerId);
    }
    
    
    /**
     * Unlike showCloudAt, this leaves the cloud's visibility untouched and does not relayout its
     * layer.
     */
    protected void calculateCloudAt(InfoCloud toShow, float pointToX, float pointToY, double data, int numDecimals, String date, int layerId) {
        if (cloudDataProvider != null) {
            toShow.setTexts(cloudDataProvider.getDataForCloud(
                    Utils.formatValue(data, numDecimals), date));
        }
        toShow.setPointToX(pointToX);
        toShow.setPointToY(pointToY);
        toShow.measureUnspecified();
        toShow.onInitialized();
    }

}
