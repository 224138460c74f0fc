/*
 * Wraps a primary-key data holder as a simple object representation, optionally with an included
 * flag, and adds no behavior of its own.
 */
package com.elrora.mmm.view;

import com.elrora.data.dataholders.PrimaryKeyDataHolder;

public class FoodGroupRepresentation extends SimpleObjectRepresentation<PrimaryKeyDataHolder> {

	public FoodGroupRepresentation(PrimaryKeyDataHolder object) {
		super(object);
	}

	public FoodGroupRepresentation(PrimaryKeyDataHolder object, boolean included) {
		super(object, included);
	}

	

}
