package com.elrora.data.dataholders;

import com.elrora.data.MedicineItemClasses;

import java.util.Calendar;

/**
 * What regime and non-regime medicine items share: the colour, the expected and the actually
 * registered amount, the class and the registered measure event.
 */
public abstract class MedicineItemDataHolder extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = 1L;

	private final int medicineColor;
	private final double expectedRegistrations;
	private double actualRegistrations;
	private MedicineItemClasses medicineItemClass;
	private String performedRegisteredMeasureEventId = "";
	private Calendar measureEventTime;

	/**
	 * The actual registrations start at the expected ones.
	 */
	protected MedicineItemDataHolder(String id, String name, int medicineColor, double expectedRegistrations, MedicineItemClasses medicineItemClass) {
		super(id, name, "");
		this.medicineColor = medicineColor;
		this.expectedRegistrations = expectedRegistrations;
		this.actualRegistrations = expectedRegistrations;
		this.medicineItemClass = medicineItemClass;
	}

	/**
	 * The colour as an ARGB int.
	 */
	public int getMedicineColor() {
		return medicineColor;
	}

	public double getExpectedRegistrations() {
		return expectedRegistrations;
	}

	public double getActualRegistrations() {
		return actualRegistrations;
	}

	public void setActualRegistrations(double actualRegistrations) {
		this.actualRegistrations = actualRegistrations;
	}

	public MedicineItemClasses getMedicineItemClass() {
		return medicineItemClass;
	}

	public void setMedicineItemClass(MedicineItemClasses medicineItemClass) {
		this.medicineItemClass = medicineItemClass;
	}

	/**
	 * "" while nothing is registered.
	 */
	public String getPerformedRegisteredMeasureEventId() {
		return performedRegisteredMeasureEventId;
	}

	public void setPerformedRegisteredMeasureEventId(String performedRegisteredMeasureEventId) {
		this.performedRegisteredMeasureEventId = performedRegisteredMeasureEventId;
	}

	public Calendar getMeasureEventTime() {
		return measureEventTime;
	}

	public void setMeasureEventTime(Calendar measureEventTime) {
		this.measureEventTime = measureEventTime;
	}
}
