package com.a.b.network;

/**
 * A server answer: its HTTP code (0 when no answer came) and body.
 */
public class HttpResponse2 {
	/**
	 * 0 is never a real HTTP status, so it marks a failed request.
	 */
	private final int code;
	private final String body;

	public HttpResponse2(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}
}
