package com.elrora.data.dataholders;

/**
 * An intensity of an exercise with its METs value.
 */
public class IntensityItemDataHolder extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = 1L;

	public final double metsValue;

	public IntensityItemDataHolder(String id, String name, String tagName, double metsValue) {
		super(id, name, tagName);
		this.metsValue = metsValue;
	}

	/**
	 * The name, as shown on the intensity wheel.
	 */
	@Override
	public String toString() {
		return name;
	}
}
