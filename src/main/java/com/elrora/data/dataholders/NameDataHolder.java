package com.elrora.data.dataholders;

import java.io.Serializable;

public class NameDataHolder implements Serializable {
	//Serial version uid
	private static final long serialVersionUID = 5223062365702974696L;

	//Fields
	public String name;
	public String tagName;

	//Constructor
	/**Creates a new instance of the NameDataHolder class.
	 * 
	 * @param name Display name
	 * @param tagName Tag name
	 */
	public NameDataHolder(final String name,
					   final String tagName) {
		this.name = name;
		this.tagName = tagName;
	}

	//A Copy constructor
	public NameDataHolder(NameDataHolder source) {
		// Strings are immutable, so sharing them gives a fully independent copy.
		name = source.name;
		tagName = source.tagName;
	}
}
