package com.elrora.data;

/**
 * The server refused the stored username or password.
 */
public class InvalidCredentialsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException() {
		super();
	}
}
