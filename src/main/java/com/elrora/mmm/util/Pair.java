package com.elrora.mmm.util;

/**
 * A pair whose parts can be replaced, unlike android.util.Pair.
 */
public class Pair<L, R> {
	public L left;
	public R right;

	public Pair() {
	}

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
