package com.elrora.data;

/**
 * The national food database (and default units) a patient uses. The value is stored as the
 * COUNTRY_DATABASE_SELECTION setting, so the numbers must not change.
 */
public enum CountryDatabaseSelection {
	Sweden (1, new String[] { "sv_SE" }),
	Uk (2, new String[] { "en_GB" }),
	Poland (3, new String[] { "pl_PL" });

	private final int value;
	private final String[] locales;

	private CountryDatabaseSelection(int value, String[] locales) {
		this.value = value;
		this.locales = locales;
	}

	/**
	 * Get the first selection whose value equals the value.
	 */
	public static CountryDatabaseSelection getFirstKey(int value) {
		for (CountryDatabaseSelection key : CountryDatabaseSelection.values()) {
			if (key.value == value)
				return key;
		}
		throw new IllegalArgumentException("The value argument has no corresponding country database selection key enum.");
	}

	/**
	 * The locales whose food and activity groups belong to the selection with the given value.
	 */
	public static String[] getLocales(int value) {
		return getFirstKey(value).locales;
	}

	public int getValue() {
		return value;
	}
}
