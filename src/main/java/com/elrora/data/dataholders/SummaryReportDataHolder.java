/*
 * Bundles registered and expected summaries, lit-star count, walked distance and best day for one
 * report; every field is public and mutable.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

import java.util.Calendar;

public class SummaryReportDataHolder {
	public SummaryDataHolder registredSummaryData;
	public SummaryDataHolder expectedSummaryData;
	public int numLitStars;
	public ValueUnitDataHolder distanceWalked;
	public Calendar dateOfBestDay;
	public boolean weightGoalEnabled;
	public boolean bloodGlucoseGoalEnabled;      

	/**
	 * Builds two separate SummaryDataHolder instances with the same units, zero stars, zero
	 * distance and the current time as best day; both goal flags stay false.
	 */
	public SummaryReportDataHolder(Units distanceWalkedUnit, Units weightUnit, Units exerciseEnergyUnit, Units foodEnergyUnit) {
		this(new SummaryDataHolder(weightUnit, exerciseEnergyUnit, foodEnergyUnit),
				new SummaryDataHolder(weightUnit, exerciseEnergyUnit, foodEnergyUnit),
				0,
				new ValueUnitDataHolder(distanceWalkedUnit),
				Calendar.getInstance());
	}
	
	public SummaryReportDataHolder(
			SummaryDataHolder registredSummaryData,
			SummaryDataHolder expectedSummaryData,
			int numLitStars, ValueUnitDataHolder distanceWalked,
			Calendar dateOfBestDay) {
		this.registredSummaryData = registredSummaryData;
		this.expectedSummaryData = expectedSummaryData;
		this.numLitStars = numLitStars;
		this.distanceWalked = distanceWalked;
		this.dateOfBestDay = dateOfBestDay;
	}
}
