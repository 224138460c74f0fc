/*
 * Wraps a named data holder for SimpleObjectArrayAdapter and supplies the row title from its name.
 */
package com.elrora.mmm.view;

import com.elrora.data.dataholders.NameDataHolder;

public class SimpleObjectRepresentation<T extends NameDataHolder> {

	/**
	 * Zero is the value that means no circle, and both color methods return it here.
	 */
	public static final int NO_COLOR = 0;

	public T object;
	public boolean enabled = true;
	public boolean circleVisible = true;

	public SimpleObjectRepresentation(T object)
	{
		this.object = object;
	}

	public SimpleObjectRepresentation(T object, boolean enabled) {
		this.object = object;
		this.enabled = enabled;
	}
	
	public String representTitle() {
		return object.name;
	}

	public int representColor() {
		return NO_COLOR;
	}
	

	public int representStrokeColor() {
		return NO_COLOR;
	}

}
