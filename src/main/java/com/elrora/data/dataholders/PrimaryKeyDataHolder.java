/*
 * Adds a public string id to the name and tag name passed to NameDataHolder.
 */
package com.elrora.data.dataholders;

public class PrimaryKeyDataHolder extends NameDataHolder {
	private static final long serialVersionUID = 8637066324477275194L;
	public String id;

	public PrimaryKeyDataHolder(String id, String name, String tagName) {
		super(name, tagName);
		this.id = id;
	}
}
