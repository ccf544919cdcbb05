package com.elravo.fzmobile.http;

/**
 * One header added to an HTTP request through HttpRequestConfig.addHeader.
 */
public class HttpRequestHeader {
	private String name;

	private String value;

	public HttpRequestHeader(String name, String value) {
		// The name is required; a null value is accepted.
		if (name == null) {
			throw new NullPointerException("name must not be null");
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
