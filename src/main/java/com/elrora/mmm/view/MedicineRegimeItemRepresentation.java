/*
 * Pairs a regime medicine item with two mutable flags, toggled and animated, both of which are
 * false at creation.
 */
package com.elrora.mmm.view;

import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;

public class MedicineRegimeItemRepresentation {
	public RegimeMedicineItemDataHolder item;
	public boolean toggled;
	public boolean animated;
	
	public MedicineRegimeItemRepresentation(RegimeMedicineItemDataHolder item) {
		this.item = item;
	}
}
