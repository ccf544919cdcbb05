/*
 * FzException subtype for a failed login; it only forwards its message.
 */
package com.elravo.fzmobile.exceptions;

public class LoginFailedException extends FzException {
	private static final long serialVersionUID = 3242346546985L;

	public LoginFailedException(String message) {
		super(message);
	}
}
