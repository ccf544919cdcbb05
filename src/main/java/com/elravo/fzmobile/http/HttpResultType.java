package com.elravo.fzmobile.http;

/**
 * HTTP commands execution result type. Shows type of result of HTTP command execution. Can contain OK status or error.
 */
public enum HttpResultType {
	/**
	 * Success execution of HTTP command.
	 */
	OK,

	/**
	 * Some HTTP error occured, usually it's a response code different from HTTP 200 OK.
	 */
	HTTP_ERROR,

	/**
	 * Some network error occured.
	 */
	NETWORK_ERROR,

	/**
	 * Unexpected error occured.
	 */
	UNEXPECTED_ERROR
}
