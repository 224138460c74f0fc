package com.elrora.data;

/**
 * The parts of a day. The tag name equals DayDefinition.TagName in the database. Unknown stands
 * for any other tag, so that callers can switch on the result.
 */
public enum DayDefinitions {
	Breakfast ("DAYDEFINITION_BREAKFAST"),
	Lunch ("DAYDEFINITION_LUNCH"),
	Dinner ("DAYDEFINITION_DINNER"),
	Snack ("DAYDEFINITION_SNACK"),
	Night ("DAYDEFINITION_NIGHT"),
	Unknown ("");

	private final String tagName;

	private DayDefinitions(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Get the day definition whose tag name equals the value, or Unknown.
	 */
	public static DayDefinitions getTypeByTagName(String value) {
		for (DayDefinitions key : DayDefinitions.values()) {
			if (key != Unknown && key.tagName.equals(value))
				return key;
		}
		return Unknown;
	}
}
