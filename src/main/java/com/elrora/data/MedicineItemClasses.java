package com.elrora.data;

/**
 * Medicine classes. The value equals MedicineItemClass.Class in the database; a medicine without
 * a class row is Normal.
 */
public enum MedicineItemClasses {
	Normal (0),
	Insulin (1);

	private final int value;

	private MedicineItemClasses(int value) {
		this.value = value;
	}

	/**
	 * Get the first class whose value equals the value.
	 */
	public static MedicineItemClasses getFirstKey(int value) {
		for (MedicineItemClasses key : MedicineItemClasses.values()) {
			if (key.value == value)
				return key;
		}
		throw new IllegalArgumentException("The value argument has no corresponding medicine item class key enum.");
	}
}
