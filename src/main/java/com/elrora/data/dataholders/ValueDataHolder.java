/*
 * Adds a measure event id, tag name and unit to a timestamped value; the id is set only by the
 * constructor.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

import java.io.Serializable;
import java.util.Calendar;

public class ValueDataHolder extends ValueTimeHolder implements Serializable  {
	private static final long serialVersionUID = 1L;
	private String measureEventId = "";
	public String tagName = "";
	private Units unit;
	
	public ValueDataHolder(String measureEventIdArg, String tagNameArg,
			Calendar dateArg, double valueArg, Units unitArg) {
		super(dateArg, valueArg);
		measureEventId = measureEventIdArg;
		tagName = tagNameArg;
		unit = unitArg;
	}

	public Units getUnit() {
		return unit;
	}
	
	/**
	 * Sets value and unit together so the number never sits in a stale unit.
	 */
	public void setValue(double val, Units unitArg) {
		value = val;
		unit = unitArg;
	}
	
	public String getMeasureEventId() {
		return measureEventId;
	}
}
