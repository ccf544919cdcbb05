package com.elravo.fzmobile.http;

/**
 * Class that describes one request parameter. Request parameter is key/value pair that will be added to HTTP request
 * query string.
 */
public class HttpRequestParam {
	private String name;

	private String value;

	/**
	 * HttpRequestParam constructor.
	 * 
	 * @param name
	 *            Name of request param as it will be passed into query string.
	 * @param value
	 *            Value of parameter as it will be passed into query string. A null value is replaced by the string
	 *            "null".
	 */
	public HttpRequestParam(String name, String value) {
		if (name == null) {
			throw new NullPointerException("name must not be null");
		}
		// Null becomes the literal text "null" in the query string, e.g. ("id", null) gives
		// "id=null".
		if (value == null) {
			value = "null";
		}

		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
