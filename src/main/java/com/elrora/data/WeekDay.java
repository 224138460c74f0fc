package com.elrora.data;

/**
 * The days of the week, Monday first. The tag name equals WeekDay.TagName in the database.
 */
public enum WeekDay {
	Monday ("MONDAY", R.string.ep_week_day_mo),
	Tuesday ("TUESDAY", R.string.ep_week_day_tu),
	Wednesday ("WEDNESDAY", R.string.ep_week_day_we),
	Thursday ("THURSDAY", R.string.ep_week_day_th),
	Friday ("FRIDAY", R.string.ep_week_day_fr),
	Saturday ("SATURDAY", R.string.ep_week_day_sa),
	Sunday ("SUNDAY", R.string.ep_week_day_su);

	private final String tagName;
	private final int resourceId;

	private WeekDay(String tagName, int resourceId) {
		this.tagName = tagName;
		this.resourceId = resourceId;
	}

	/**
	 * Get the first week day whose tag name equals the value.
	 */
	public static WeekDay getFirstKey(String value) {
		for (WeekDay key : WeekDay.values()) {
			if (key.tagName.equals(value))
				return key;
		}
		throw new IllegalArgumentException("The value argument has no corresponding week day key enum.");
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * The string resource holding the day's name.
	 */
	public int getResourceId() {
		return resourceId;
	}
}
