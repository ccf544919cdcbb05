package com.elravo.fzmobile.http;

import org.apache.http.HttpResponse;

/**
 * HTTP response data structure class. Is used to return information about HTTP response for request. Includes full text
 * of HTTP response as well as HTTP return code and result type.
 */
public class HttpResponseData {
	/**
	 * Unprocessed full text HTTP response data. Represented as string. Will be null if network error occurred.
	 */
	public String response;

	/**
	 * Processed full object HTTP response data. Can be used to work with cookies or headers.
	 */
	public HttpResponse responseData;

	/**
	 * Type of result of the HTTP request.
	 */
	public HttpResultType result;

	/**
	 * HTTP Return code for HTTP request. Typically should be equal to 200 OK.
	 */
	public int returnCode;
}
