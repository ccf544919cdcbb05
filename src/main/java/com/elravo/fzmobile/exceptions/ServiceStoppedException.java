/*
 * FzException subtype for a stopped service, carrying only the given message.
 */
package com.elravo.fzmobile.exceptions;

public class ServiceStoppedException extends FzException {
	private static final long serialVersionUID = 3151633685674194521L;

	public ServiceStoppedException(String message) {
		super(message);
	}
}
