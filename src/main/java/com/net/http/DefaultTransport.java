/*
 * Supplies the default Transport steps over HttpURLConnection: opening a connection from a
 * complete URL string, setting method, direction flags and headers, writing a body array whole,
 * reading a stream fully into memory and judging errors. The class is abstract, so a subclass is
 * needed. Its listener is a DefaultListener unless one is given, and it only decides whether error
 * details get logged.
 */
package com.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class DefaultTransport implements Transport {

    private final RequestListener listener;

    public DefaultTransport() {
        this(new DefaultListener());
    }

    public DefaultTransport(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public HttpURLConnection openConnection2(String endpoint) throws IOException {
        URL url;
        // A malformed string throws MalformedURLException, which is an IOException; the cast holds
        // for http and https URLs.
        url = new URL(endpoint);
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    public void configure(HttpURLConnection connection, RequestMethod verb, String contentType) throws ProtocolException {
        // set verb
        connection.setRequestMethod(verb.getName());
        // set output if needed
        connection.setDoOutput(verb.hasOutput());
        // set input if needed
        connection.setDoInput(verb.hasInput());

        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }

        connection.setRequestProperty("Accept-Charset", "UTF-8");
    }

    @Override
    public void writeBody(OutputStream out, byte[] body) throws IOException {
        out.write(body);
    }

    @Override
    public byte[] readBody(InputStream in) throws IOException {
        // Copies 16 KB chunks until read returns -1; an empty stream yields an empty array, never
        // null.
        byte[] buffer = new byte[16384];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        out.flush();
        return out.toByteArray();
    }


    @Override
    public boolean handleError(TransportException ex) {
        Response r = ex.getResponse();
        // The failure counts as handled only when a response with a positive code came with it; no
        // response, or a code of 0 or below, gives false.
        boolean success = r != null && r.getCode() > 0;
        if (listener.isDebug()) {
            listener.onLog("BasicRequestHandler.onError got");
            ex.printStackTrace();
        }
        return success;
    }
}
