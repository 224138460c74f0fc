package com.elrora.data.dataholders;

import java.util.Date;

/**
 * A goal's state and value, and for goals that have one, the date it is reached.
 */
public class GoalDataHolder {
	public boolean goalEnabled;
	public double goalValue;
	public Date goalDate;

	public GoalDataHolder(boolean goalEnabled, double goalValue) {
		this(goalEnabled, goalValue, null);
	}

	public GoalDataHolder(boolean goalEnabled, double goalValue, Date goalDate) {
		this.goalEnabled = goalEnabled;
		this.goalValue = goalValue;
		this.goalDate = goalDate;
	}
}
