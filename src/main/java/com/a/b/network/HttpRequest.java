/*
 * Collects a base url, ordered query parameters and an optional body for RequestTask to send.
 * Parameters always go into the url; setting a body forces POST.
 */
package com.a.b.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the SDK's servers: parameters go in the query string, a body makes it a POST.
 */
public class HttpRequest {
	private final String url;
	/**
	 * Insertion order sets the order in the url; adding a name again replaces its value in place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private HttpMethod method = HttpMethod.GET;
	private byte[] body;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void setPost(boolean post) {
		method = post ? HttpMethod.POST : HttpMethod.GET;
	}

	public void setBody(byte[] body) {
		this.body = body;
		method = HttpMethod.POST;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public byte[] getBody() {
		return body;
	}

	public byte[] getPostData() {
		return body;
	}

	public String getUrl() {
		StringBuilder result = new StringBuilder(url);
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			result.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			separator = '&';
		}
		return result.toString();
	}

	private static String encode(String value) {
		try {
			// A null value is sent empty, so a=null becomes "a=".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
