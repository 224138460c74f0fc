/*
 * Immutable unit description with display name and decimal count; negative decimals become 0 and a
 * null name becomes empty.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

public class UnitDataHolder {
	private final Units unit;
	private final int decimals;
	private final String name;

	private UnitDataHolder() {
		this.unit = Units.Empty;
		this.decimals = 0;
		this.name = "";
	}
	
	public UnitDataHolder(String name, int decimals, Units unit) {
		this.decimals = decimals < 0 ? 0 : decimals;
		this.unit = unit;
		this.name = name == null ? "" : name;
	}

	public int getDecimals() {
		return decimals;
	}

	public String getName() {
		return name;
	}
	
	public Units getUnit() {
		return unit;
	}
	
	/**
	 * Returns a new instance on every call, so compare units by content, not identity.
	 */
	public final static UnitDataHolder getEmptyUnit() {
		return new UnitDataHolder();
	}
}
