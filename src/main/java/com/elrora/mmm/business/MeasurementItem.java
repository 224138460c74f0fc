package com.elrora.mmm.business;

import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.Date;

/**
 * One registered measurement: its type, time, value with unit, and the normal limits in that
 * unit.
 */
public class MeasurementItem extends PrimaryKeyDataHolder {

	private static final long serialVersionUID = 1L;

	public MeasurementType type;

	public Date date;

	public MeasurementLimitDataHolder limits;

	private String measureEventId = "";

	private double value;

	private Units unit;

	public MeasurementItem() {
		super("", "", "");
	}

	public String getMeasureEventId() {
		return measureEventId;
	}

	public void setMeasureEventId(final String measureEventId) {
		this.measureEventId = measureEventId;
	}

	public double getValue() {
		return value;
	}

	public Units getUnit() {
		return unit;
	}

	/**
	 * Sets value and unit together so that they stay consistent.
	 */
	public void setValue(final double value, final Units unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * True when at least one normal limit is set.
	 */
	public boolean hasNormalRange() {
		return limits != null && (limits.lowerLimitExists() || limits.upperLimitExists());
	}

	/**
	 * The limits that are set include the value; the limits themselves count as inside.
	 */
	public boolean isWithinNormalRange() {
		return (!limits.lowerLimitExists() || value >= limits.lowerLimit)
				&& (!limits.upperLimitExists() || value <= limits.upperLimit);
	}
}
