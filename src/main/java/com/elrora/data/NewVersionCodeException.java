package com.elrora.data;

/**
 * The server has a newer version of the application than the one installed.
 */
public class NewVersionCodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NewVersionCodeException() {
		super();
	}
}
