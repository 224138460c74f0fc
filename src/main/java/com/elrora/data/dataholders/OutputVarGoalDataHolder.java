/*
 * Holds a goal that moves from an initial value at a start date toward the inherited upper limit
 * at a weekly rate, and works out the date that limit is reached; enabled and enabledIsEditable
 * are plain flags.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;

import java.util.Calendar;
import java.util.Date;

public class OutputVarGoalDataHolder extends LimitsDataHolder {

	private Date latestChangeDate;
	private Date startDate;
	private double initialValue = 0;
	private double weekRate = 0;
	private boolean enabled = true;
	private boolean enabledIsEditable = true;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date date) {
		startDate = date;
	}
	
	public Date getEndDateOfUpperLimit() {
		// Uses initialValue and startDate as the current point and the stored latestChangeDate as
		// fallback.
		return calculateEndDateOfUpperLimit(weekRate, initialValue, upperLimit, startDate, latestChangeDate);
	}
	
	public static Date calculateEndDateOfUpperLimit(double weekRate,
			double currentValue, double goalValue, Date dateOfCurrentValue, Date latestChangeDate) {
		// With a zero rate the passed latestChangeDate is returned unchanged; reassigning the
		// parameter never touches the field.
		if (!DataUtils.doubleEquals(weekRate, 0)) {
			double span = currentValue - goalValue;
			// ceil runs before abs: span 10 at rate 0.3 gives 233.3, so 234 days, while span -10
			// gives -233.3, so 233.
			int nrOfDays = (int)Math.abs(Math.ceil((7 * span) / weekRate));
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateOfCurrentValue);
			cal.add(Calendar.DAY_OF_MONTH, nrOfDays);
			latestChangeDate = cal.getTime();
		}
		return latestChangeDate;
	}

	public double getWeekRate() {
		return weekRate;
	}

	public void setWeekRate(double rate) {
		weekRate = rate;
	}

	public double getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(double value) {
		initialValue = value;
	}

	final public boolean isEnabled() {
		return enabled;
	}

	final public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabledIsEditable() {
		return enabledIsEditable;
	}

	public void setEnabledIsEditable(boolean enabledIsEditable) {
		this.enabledIsEditable = enabledIsEditable;
	}

	public Date getLatestChangeDate() {
		return latestChangeDate;
	}

	public void setLatestChangeDate(Date date) {
		latestChangeDate = date;
	}
}
