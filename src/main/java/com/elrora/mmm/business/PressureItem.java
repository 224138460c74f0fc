/*
 * Groups several measurement items under one date, and orders these groups by that date.
 */
package com.elrora.mmm.business;

import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PressureItem extends PrimaryKeyDataHolder implements Comparable<PressureItem> {

	private static final long serialVersionUID = -2496465142566309206L;
	
	public Date date;

	/**
	 * getMeasurements returns this list itself, so callers change the group directly.
	 */
	private final List<MeasurementItem> measurements = new ArrayList<MeasurementItem>();

	public PressureItem() {
		super("", "", "");
	}

	public void add(final MeasurementItem measurementItem) {
		measurements.add(measurementItem);
	}
	
	public List<MeasurementItem> getMeasurements() {
		return measurements;
	}

	/**
	 * Sorting needs date set on both items; a null date throws here.
	 */
	@Override
	public int compareTo(final PressureItem another) {
		return date.compareTo(another.date);
	}
}
