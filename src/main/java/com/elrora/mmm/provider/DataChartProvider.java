/*
 * Contract for a chart's data source: per-day values and date labels, goal bounds, the min and max
 * pair, filtered data and unit formatting.
 */
package com.elrora.mmm.provider;

import android.util.Pair;

import java.util.List;

public interface DataChartProvider {

	public static final int INIT_VALUE = -1;
	
	public static final int GOAL_VALUE = -2;
	
	String getChartTitle();
	
	double dataByDayNumber(int x);
	
	String dateByDayNumber(int x);
	
	Pair<Double, Double> goalsBounds();
	
	List<Double> filteredData();
	
	boolean dataAvailable();
	
	int unitDecimals();
	
	String unitString();

	Pair<Double, Double> getMinAndMaxValues();
	
}
