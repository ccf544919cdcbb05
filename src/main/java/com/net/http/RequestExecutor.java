/*
 * Executes one HTTP request per call over HttpURLConnection and leaves the low-level steps to a
 * Transport. send prefixes baseUrl, applies timeouts, transport settings and shared headers,
 * connects, writes the body, reads the reply and disconnects. If a failure still yields a Response
 * with a status code from the error stream, that Response is returned. Otherwise the exception
 * reaches the transport and executeRequest returns null. Headers, timeouts and listener apply to
 * every later request.
 */
package com.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public abstract class RequestExecutor {

    static {
        // Runs once at class load, so all executors share one default cookie store.
        initCookieHandler();
    }

    public Response execute(String url, Options options) {
        Request request = new Request(url, options);
        return executeRequest(request);
    }


    /**
     * Never throws: any exception, wrapped as a TransportException if needed, goes to
     * transport.handleError and null is returned.
     */
    public Response executeRequest(RequestSpec req) {
        Response response = null;
        try {
            response = send(req.getUrl(), req.getMethod(), req.getContentType(), req.getBody());
        } catch (TransportException e) {
            transport.handleError(e);
        } catch (Exception e) {
            TransportException te = new TransportException(e, response);
            transport.handleError(te);
        }
        return response;
    }


    protected Response send(
            String endpoint,
            RequestMethod verb,
            String contentType,
            byte[] body
    ) throws TransportException {

        Response response = null;
        HttpURLConnection connection = null;
        connected = false;
        try {
            connection = openConnection(endpoint);
            configure(connection, verb, contentType);
            // Applied after configure, so a shared header of the same name, such as Content-Type,
            // replaces the transport's value.
            for (String h : headers.keySet()) {
                connection.setRequestProperty(h, headers.get(h));
            }
            if (listener.isDebug()) {
                listener.onConnection(connection, body);
            }
            connection.connect();
            connected = true;
            // The body is written only if the verb enabled output and a body exists; writeBody
            // also reads the status code, which completes the request.
            if (connection.getDoOutput() && body != null) {
                writeBody(connection, body);
            }

            if (connection.getDoInput()) {
                response = readResponse(connection);
            } else {
                response = new Response(connection, null);
            }
        } catch (Exception e) {
            // on failure the error body is returned only if it carries a status code
            try {
                // connection is null if opening failed; that exception is caught below, which
                // prints the original error instead.
                response = readErrorResponse(connection);
            } catch (Exception doubleException) {
                e.printStackTrace();
            }
            // A Response with a positive code, such as a server error status, is returned
            // normally; no response, or a code of 0 or below, rethrows the failure wrapped.
            if (response == null || response.getCode() <= 0) {
                throw new TransportException(e, response);
            }
        } finally {
            // Runs on success and failure alike, so the listener may see null, and every opened
            // connection is released.
            if (listener.isDebug()) {
                listener.onResponse(response);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;

    }

    protected HttpURLConnection openConnection(String endpoint) throws IOException {
        URL url;
        // fail early with a clear message on a malformed URL
        String strUrl = baseUrl + endpoint;
        try {
            // The URL is parsed only to fail early, and the transport gets the string itself. No
            // separator is added, so "base" plus "/items" gives "base/items".
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(strUrl + " is not a valid URL", e);
        }
        return transport.openConnection2(strUrl);
    }

    protected void configure(HttpURLConnection connection, RequestMethod verb, String contentType) throws ProtocolException {
        // Timeouts are in milliseconds and are read per request, so the setters affect only later
        // calls; 0 waits indefinitely.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        transport.configure(connection, verb, contentType);
    }

    /**
     * Returns the status code; close errors are swallowed so they cannot replace the write result.
     */
    protected int writeBody(HttpURLConnection connection, byte[] body) throws IOException {
        OutputStream out = null;
        try {
            out = connection.getOutputStream();
            if (out != null) {
                transport.writeBody(out, body);
            }
            int res = connection.getResponseCode();
            return res;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }


    /**
     * getInputStream throws IOException on error statuses, which send catches so it can read the
     * error stream instead.
     */
    protected Response readResponse(HttpURLConnection connection) throws IOException {
        InputStream in = null;
        byte[] responseBody = null;
        try {
            in = connection.getInputStream();
            if (in != null) {
                responseBody = transport.readBody(in);
            }
            return new Response(connection, responseBody);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    protected Response readErrorResponse(HttpURLConnection connection) throws IOException {
        InputStream error = null;
        byte[] responseBody = null;
        try {
            error = connection.getErrorStream();

            if (error != null) {
                responseBody = transport.readBody(error);
            }
            return new Response(connection, responseBody);
        } finally {
            if (error != null) {
                try {
                    error.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public Options createOptions() {
        return new Options();
    }

    /**
     * A repeated name replaces the old value; returning this allows chaining.
     */
    public RequestExecutor setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    // default debug listener
    protected RequestListener listener = new DefaultListener();
    // prefix for every request path
    protected String baseUrl = "";

    // installs a default cookie handler if none is set
    protected static void initCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }


    protected final Transport transport;
    private boolean connected;
    // headers sent with every request
    private Map<String, String> headers = new TreeMap<String, String>();
    // 2 sec timeout
    protected int connectTimeout = 2000;
    // 8 sec read timeout
    protected int readTimeout = 8000;


    public RequestExecutor(String baseUrl, Transport transport) {
        this.baseUrl = baseUrl;
        this.transport = transport;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
