/*
 * FzException subtype that only forwards its message to the parent constructor.
 */
package com.elravo.fzmobile.exceptions;

public class FzNotReadyException extends FzException {
	private static final long serialVersionUID = -1558966882076678167L;

	public FzNotReadyException(String message) {
		super(message);
	}
	
}
