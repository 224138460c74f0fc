/*
 * Titles a measurement group with its localized type name, which is looked up from the holder's
 * tag name through the stored Context.
 */
package com.elrora.mmm.view;

import android.content.Context;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NameDataHolder;

public class MeasureGroupRepresentation extends SimpleObjectRepresentation<NameDataHolder> {

	private final Context context;

	public MeasureGroupRepresentation(Context context, NameDataHolder object) {
		super(object);
		this.context = context;
	}

	public MeasureGroupRepresentation(Context context, NameDataHolder object, boolean included) {
		super(object, included);
		this.context = context;
	}

	@Override
	public String representTitle() {
		// This overwrites the holder's name on every call, so the wrapped object keeps the
		// localized name afterward.
		object.name = context.getResources().getString(MeasurementType.getTypeByTagName(object.tagName).getResourceId());
		return object.name;
	}

}
