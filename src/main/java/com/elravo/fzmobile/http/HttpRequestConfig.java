package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP request configuration class. It contains configuration of additional headers (if any).
 */
public class HttpRequestConfig {
	/**
	 * Null until setHeaders or addHeader is called; getHeaders returns null in that case and
	 * HttpManager treats it as no headers.
	 */
	private List<HttpRequestHeader> headers;

	/**
	 * Set headers configuration. It overrides any previously set headers configurations.
	 * 
	 * @param headers
	 *            Headers configuration.
	 */
	public void setHeaders(List<HttpRequestHeader> headers) {
		if (headers == null) {
			throw new NullPointerException("headers must not be null");
		}

		// Keeps the caller's list itself, so later changes to it, or addHeader calls here, affect
		// both.
		this.headers = headers;
	}

	/**
	 * Add configuration for header.
	 * 
	 * @param header
	 *            Configuration for header. You should create instance of HttpRequestHeader class and add it to
	 *            configuration.
	 */
	public void addHeader(HttpRequestHeader header) {
		if (header == null) {
			throw new NullPointerException("header must not be null");
		}

		if (this.headers == null) {
			this.headers = new ArrayList<HttpRequestHeader>();
		}

		this.headers.add(header);
	}

	/**
	 * Package-private so only HttpManager reads the headers.
	 */
	List<HttpRequestHeader> getHeaders() {
		return this.headers;
	}
}
