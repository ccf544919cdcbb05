/*
 * Sends one HttpRequest through HttpURLConnection on a background thread, then hands the resulting
 * HttpResponse2 to the callback on the main thread through onPostExecute.
 */
package com.a.b.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request in the background and hands the answer to the callback; a failed request
 * answers code 0 and an empty body.
 */
public class RequestTask extends AsyncTask<HttpRequest, Void, HttpResponse2> {
	private final HttpCallback callback;

	public RequestTask(HttpCallback callback) {
		this.callback = callback;
	}

	@Override
	protected HttpResponse2 doInBackground(HttpRequest... requests) {
		// Only the first request passed to execute is sent.
		HttpRequest request = requests[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setRequestMethod(request.getMethod().name());
			// A body is written only for POST with a non-null body; setPost(true) alone sends a
			// POST with nothing written.
			if (request.getMethod() == HttpMethod.POST && request.getBody() != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(request.getPostData());
				out.close();
			}
			int code = connection.getResponseCode();
			// Codes 400 and above are read from the error stream, which can be null, leaving the
			// body empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				// Reading stops once read returns -1 at end of stream, or 0.
				for (int read; (read = in.read(buffer)) > 0;) {
					body.write(buffer, 0, read);
				}
				in.close();
			}
			return new HttpResponse2(code, body.toString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse2(0, "");
		}
	}

	@Override
	protected void onPostExecute(HttpResponse2 response) {
		// With a null callback the response is dropped.
		if (callback != null) {
			callback.onResponse(response);
		}
	}
}
