package com.elravo.fzmobile.http;

/**
 * HTTP response listener interface. Class that implements this interface could receive results of initiated HTTP
 * requests.
 */
public interface HttpResponseListener {

	/**
	 * Invoked when HTTP request finished with error.
	 */
	public void onHttpError(HttpResponseData data);

	/**
	 * Invoked when HTTP request finished successfully.
	 */
	public void onHttpSuccess(HttpResponseData data);
}
