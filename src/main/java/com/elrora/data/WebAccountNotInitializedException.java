package com.elrora.data;

/**
 * The user's web account exists but has not been set up on the server yet.
 */
public class WebAccountNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WebAccountNotInitializedException() {
		super();
	}
}
