package com.elrora.data.dataholders;

/**
 * Day definition entry; isMeal is the only field beyond id, name and tag name.
 */
public class DayDefinitionDataHolder extends PrimaryKeyDataHolder {
	//Serial Version Uid
	private static final long serialVersionUID = -2438201404294437023L;

	//Fields
	public final boolean isMeal;

	/**Creates a new instance of the DayDefinitionDataHolder class.
	 * 
	 */
	public DayDefinitionDataHolder(final String id,final String name, String tagName, boolean isMeal) {
		super(id, name, tagName);
		this.isMeal = isMeal;
	}
}
