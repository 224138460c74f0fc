package com.elrora.data;

/**
 * Severity of a limit. The tag name equals LimitState.TagName in the database.
 */
public enum LimitState {
	Normal ("NORMAL"),
	Mild ("MILD"),
	Substantial ("SUBSTANTIAL"),
	Critical ("CRITICAL");

	private final String tagName;

	private LimitState(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}
}
