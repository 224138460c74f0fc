package com.elrora.data.dataholders;

import com.elrora.data.MedicineItemClasses;

/**
 * A medicine taken as needed, outside a regime, such as bolus insulin.
 */
public class NonRegimeMedicineItemDataHolder extends MedicineItemDataHolder {
	private static final long serialVersionUID = 1L;

	public NonRegimeMedicineItemDataHolder(String id, String name, int medicineColor, double defaultValue, MedicineItemClasses medicineItemClass) {
		super(id, name, medicineColor, defaultValue, medicineItemClass);
	}
}
