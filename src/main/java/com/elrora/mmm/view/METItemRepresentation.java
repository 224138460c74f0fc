/*
 * Wraps a MET item data holder as a simple object representation, optionally with an included
 * flag.
 */
package com.elrora.mmm.view;

import com.elrora.data.dataholders.MetsItemDataDataHolder;

public class METItemRepresentation extends SimpleObjectRepresentation<MetsItemDataDataHolder> {

	public METItemRepresentation(MetsItemDataDataHolder object) {
		super(object);
	}

	public METItemRepresentation(MetsItemDataDataHolder object, boolean included) {
		super(object, included);
	}

}
