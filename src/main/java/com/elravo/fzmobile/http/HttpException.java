/*
 * Declares a checked exception with no added fields or behaviour.
 */
package com.elravo.fzmobile.http;

/**
 * Http Exceptions.
 */
public class HttpException extends Exception {

	/**
	 * Fixed serialization version, so changing the class doesn't change it.
	 */
	private static final long serialVersionUID = -6726816212183533405L;

}
