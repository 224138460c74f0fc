package com.elrora.data.dataholders;

import com.elrora.data.MedicineItemClasses;

import java.util.Calendar;

/**
 * A medicine due in a part of the day by the patient's regime.
 */
public class RegimeMedicineItemDataHolder extends MedicineItemDataHolder {
	private static final long serialVersionUID = 1L;

	public final boolean deletedRegime;
	private final String dayDefinitionTagname;
	private final int startHour;
	private final int startMinute;
	private final String medicineRegimeStructureId;
	private boolean registrationsEditable;

	/**
	 * The registration time is the start of the day definition; the end minute is not used.
	 */
	public RegimeMedicineItemDataHolder(String id, String name, int medicineColor, double expectedRegistrations,
			String dayDefinitionTagname, int startHour, int startMinute, int endMinute,
			String medicineRegimeStructureId, boolean registrationsEditable,
			MedicineItemClasses medicineItemClass, boolean deletedRegime) {
		super(id, name, medicineColor, expectedRegistrations, medicineItemClass);
		this.dayDefinitionTagname = dayDefinitionTagname;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.medicineRegimeStructureId = medicineRegimeStructureId;
		this.registrationsEditable = registrationsEditable;
		this.deletedRegime = deletedRegime;
	}

	public String getDayDefinitionTagname() {
		return dayDefinitionTagname;
	}

	public String getMedicineRegimeStructureId() {
		return medicineRegimeStructureId;
	}

	public boolean isRegistrationsEditable() {
		return registrationsEditable;
	}

	public void setRegistrationsEditable(boolean registrationsEditable) {
		this.registrationsEditable = registrationsEditable;
	}

	/**
	 * A new calendar on the given day at the start of the day definition.
	 */
	public Calendar getCalendarForRegistration(Calendar day) {
		Calendar calendar = (Calendar) day.clone();
		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
}
