/*
 * Receives the HttpResponse2 that a RequestTask produces for its request.
 */
package com.a.b.network;

public interface HttpCallback {
	void onResponse(HttpResponse2 response);
}
