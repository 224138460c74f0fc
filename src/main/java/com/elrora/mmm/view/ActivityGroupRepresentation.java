/*
 * Wraps a primary-key data holder as a simple object representation, with an optional included
 * flag. The Context argument is neither passed on nor stored.
 */
package com.elrora.mmm.view;

import android.content.Context;

import com.elrora.data.dataholders.PrimaryKeyDataHolder;

public class ActivityGroupRepresentation extends SimpleObjectRepresentation<PrimaryKeyDataHolder> {

	public ActivityGroupRepresentation(Context context, PrimaryKeyDataHolder object) {
		super(object);
	}

	public ActivityGroupRepresentation(Context context, PrimaryKeyDataHolder object, boolean included) {
		super(object, included);
	}

}
