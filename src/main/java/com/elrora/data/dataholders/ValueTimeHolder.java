/*
 * Pairs a double value with a Calendar timestamp.
 */
package com.elrora.data.dataholders;

import java.util.Calendar;
import java.util.Date;

public class ValueTimeHolder  {	
	private final Calendar date;
	public double value;
	
	protected ValueTimeHolder() {
		date = Calendar.getInstance();
		value = 0d;
	}
	
	public ValueTimeHolder(Calendar dateArg, double valueArg) {
		date = dateArg;
		value = valueArg;
	}
	
	public Calendar getCalendar() {
		return date;
	}
	
	public Date getDate() {
		return date.getTime();
	}
	
	/**
	 * Mutates the Calendar passed to the constructor and returned by getCalendar, so anyone
	 * sharing it sees the change.
	 */
	public void setDate(Date dateTime) {
		date.setTime(dateTime);
	}
}
