/*
 * Base checked exception whose getMessage returns the text kept in its own field rather than the
 * superclass's message.
 */
package com.elravo.fzmobile.exceptions;

public class FzException extends Exception {
	private static final long serialVersionUID = 2445261599500284750L;
	private String message;
	
	public FzException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
