package com.elrora.data;

/**
 * Edit state of an item in a list being edited, kept in memory only.
 */
public enum ItemState {
	NEW,
	UPDATED,
	REMOVED
}
