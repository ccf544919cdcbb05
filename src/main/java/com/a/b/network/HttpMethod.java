/*
 * The two request methods an HttpRequest can carry; GET is the default.
 */
package com.a.b.network;

public enum HttpMethod {
	GET, POST
}
