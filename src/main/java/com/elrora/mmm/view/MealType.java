/*
 * A serializable record of one meal slot, holding names, ids, a timestamp and whether it is the
 * last slot. getTime formats the timestamp as 24-hour hours and minutes, or returns null when it
 * is unset.
 */
package com.elrora.mmm.view;

import com.elrora.mmm.Utils;

import java.io.Serializable;
import java.util.Date;

public class MealType implements Serializable {
	private static final long serialVersionUID = 9025542772970947140L;

	public String tagName;
	public String name;
	public String id;
	public Date timestamp;
	public String myName;

	public String measureEventID;
	
	public String mealDefinitionId;
	public String dayDefinitionId;

	public MealType(String name, String myName, boolean last) {
		this.name = name;
		this.myName = myName;
		this.isLast = last;
	}

	public static final String MEAL_TYPE = "MEAL_TYPE";

	public boolean isLast = false;

	public String getTime() {
		return timestamp == null ? null : Utils.formatDate("HH:mm", timestamp);
	}

}
