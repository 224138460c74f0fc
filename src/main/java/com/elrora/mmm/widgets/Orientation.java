/*
 * Two-value direction: left or right.
 */
package com.elrora.mmm.widgets;

public enum Orientation {
	 LEFT,
	 RIGHT
	}
