/*
 * Low-level HTTP steps that RequestExecutor delegates: opening a connection from a full URL
 * string, configuring method and headers, writing and reading body bytes, and judging whether a
 * TransportException counts as handled.
 */
package com.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public interface Transport {
    public HttpURLConnection openConnection2(String endpoint) throws IOException;

    public void writeBody(OutputStream out, byte[] body) throws IOException;

    public void configure(HttpURLConnection connection, RequestMethod verb, String contentType) throws ProtocolException;

    public boolean handleError(TransportException e);

    public byte[] readBody(InputStream in) throws IOException;
}
