package com.elrora.data.dataholders;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * A due event to notify about: its name and time, and for medicines the tag name of the day
 * definition.
 */
public class NotificationMessageDataHolder {
	private final String eventName;
	public final String dayDefinitionTagName;
	private final Calendar time;

	public NotificationMessageDataHolder(String eventName, String dayDefinitionTagName, Calendar time) {
		this.eventName = eventName;
		this.dayDefinitionTagName = dayDefinitionTagName;
		this.time = time;
	}

	/**
	 * For events without a day definition; reminders pass -1.
	 */
	public NotificationMessageDataHolder(String eventName, int noDayDefinition, Calendar time) {
		this(eventName, (String) null, time);
	}

	public String getEventName() {
		return eventName;
	}

	public Date getTime() {
		return time.getTime();
	}

	/**
	 * The same event, day definition and minute make the same message, whichever tick made it.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NotificationMessageDataHolder))
			return false;
		NotificationMessageDataHolder message = (NotificationMessageDataHolder) other;
		return Objects.equals(eventName, message.eventName) && Objects.equals(dayDefinitionTagName, message.dayDefinitionTagName)
				&& minute() == message.minute();
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventName, dayDefinitionTagName, minute());
	}

	private long minute() {
		return time.getTimeInMillis() / 60000;
	}
}
