package com.elravo.fzmobile.http;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP manager class. Performs HTTP requests and provides access to cookie store manager. This class is wrapper of
 * classes Apache provides for HTTP management. Allows to initiate HTTP request in current (synchronous) thread or in
 * new thread (asynchronous).
 */
public class HttpManager {

	/**
	 * Volatile so the unsynchronized first null check in getInstance() sees a fully constructed
	 * instance published by another thread.
	 */
	private static volatile HttpManager instance;

	private final Logger logger = Logger.getLogger("HttpManager");

	private HttpClient httpClient;

	private ExecutorService networkExecutor;
	private static final int MAXIMUM_NETWORK_PROCESSES = 4;

	private volatile CookieStore cookieStore;

	/**
	 * Get instance of this class. This class implements singleton pattern.
	 * 
	 * @return Instance of this class object.
	 */
	public static HttpManager getInstance() {
		// Double-checked locking: the outer check skips the lock once an instance exists, the
		// inner check stops two threads that both saw null from each creating one.
		if (HttpManager.instance == null) {
			// Locks on the class object, the same monitor reset() holds as a static synchronized
			// method, so creation and reset cannot interleave.
			synchronized (HttpManager.class) {
				if (HttpManager.instance == null) {
					HttpManager.instance = new HttpManager();
				}
			}
		}

		return HttpManager.instance;
	}

	/**
	 * Reset internal state of HttpManager so that next call to getInstance() method will create new instance of
	 * HttpManager. Also destroys HttpClient instance so that it could not be used anymore.
	 */
	public static synchronized void reset() {
		if (HttpManager.instance != null) {
			// Shutting down the connection manager closes pooled connections; any caller still
			// holding the old instance can no longer execute requests through it.
			HttpManager.instance.httpClient.getConnectionManager().shutdown();
			HttpManager.instance = null;
		}
	}

	/**
	 * Constructed only through getInstance(); the executor is created before the client, so it
	 * exists even if client setup throws and is only logged.
	 */
	private HttpManager() {
		this.networkExecutor = Executors.newFixedThreadPool(MAXIMUM_NETWORK_PROCESSES);

		try {
			PlainSocketFactory plain_sf = PlainSocketFactory.getSocketFactory();

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// Browser-compatible verification accepts a wildcard certificate name for subdomains
			// at any depth, which is looser than strict verification.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", plain_sf, 80));
			registry.register(new Scheme("https", sf, 443));
			// A thread-safe connection manager is required because up to MAXIMUM_NETWORK_PROCESSES
			// pool threads share this one client at the same time.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(new BasicHttpParams(), registry);
			this.httpClient = new DefaultHttpClient(ccm, new BasicHttpParams());
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, "Exception", e);
		}
	}

	/**
	 * Execute HTTP GET request in new thread.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @param listener
	 *            Listener to receive request result.
	 */
	public void executeHttpGetInNewThread(final String host, final HttpResponseListener listener) {
		this.networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread, so the listener is called on that thread, not the
				// caller's.
				executeHttpGetInNewThreadImpl(host, listener, null, null);
			}
		});
	}

	/**
	 * Execute HTTP GET Request in new thread.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @param listener
	 *            Listener to receive request result.
	 * @param params
	 *            Parameters to include into URL as query parameters (?test1=value1).
	 */
	public void executeHttpGetInNewThread(final String host, final HttpResponseListener listener,
		final List<HttpRequestParam> params) {
		this.networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				executeHttpGetInNewThreadImpl(host, listener, params, null);
			}
		});
	}

	/**
	 * Execute HTTP GET request in new thread with specified parameters.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @param listener
	 *            Listener to receive request result.
	 * @param params
	 *            Parameters to include into URL as query parameters (?test1=value1).
	 * @param httpParams
	 *            HTTP request parameters.
	 */
	public void executeHttpGetInNewThread(final String host, final HttpResponseListener listener,
		final List<HttpRequestParam> params, final HttpRequestConfig httpParams) {
		this.networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				executeHttpGetInNewThreadImpl(host, listener, params, httpParams);
			}
		});
	}

	private void executeHttpGetInNewThreadImpl(String host, HttpResponseListener listener,
		List<HttpRequestParam> params, HttpRequestConfig httpParams) {
		// Pre-created so the error branches have an object to fill in; if the request itself
		// fails, response, responseData and returnCode keep their defaults (null, null, 0).
		HttpResponseData result = new HttpResponseData();
		try {
			result = this.executeHttpGetImpl(host, params, httpParams);
			// An exception thrown by onHttpSuccess is caught below and reported as a second
			// callback, this time through onHttpError.
			listener.onHttpSuccess(result);
		} catch (IOException ioException) {
			result.result = HttpResultType.NETWORK_ERROR;
			listener.onHttpError(result);
		} catch (RuntimeException runtimeException) {
			result.result = HttpResultType.UNEXPECTED_ERROR;
			listener.onHttpError(result);
		}
	}

	private void executeHttpPostInNewThreadImpl(String host, HttpResponseListener listener, byte[] requestData,
		HttpRequestConfig httpParams) {
		HttpResponseData result = new HttpResponseData();
		try {
			result = this.executeHttpPostImpl(host, requestData, httpParams);
			listener.onHttpSuccess(result);
		} catch (IOException ioException) {
			result.result = HttpResultType.NETWORK_ERROR;
			listener.onHttpError(result);
		} catch (RuntimeException runtimeException) {
			result.result = HttpResultType.UNEXPECTED_ERROR;
			listener.onHttpError(result);
		}
	}

	/**
	 * Execute HTTP GET.
	 * 
	 * @param url
	 *            Host and location of HTTP request.
	 * @return Instance of HttpResponseData object with result of HTTP request execution.
	 */
	public HttpResponseData executeHttpGet(String url) {
		try {
			return this.executeHttpGetImpl(url, null, null);
		} catch (IOException e) {
			// Throws the checked IOException unchanged without declaring it; the throw keyword
			// only satisfies the compiler since rethrowUnchecked never returns.
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Execute HTTP GET.
	 * 
	 * @param url
	 *            Host and location of HTTP request.
	 * @param params
	 *            Parameters to include into URL as query parameters (?test1=value1).
	 * @return Instance of HttpResponseData object with result of HTTP request execution.
	 */
	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params) {
		try {
			return this.executeHttpGetImpl(url, params, null);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Execute HTTP GET request with specified parameters.
	 * 
	 * @param url
	 *            Host and location of HTTP request.
	 * @param params
	 *            Parameters to include into URL as query parameters (?test1=value1).
	 * @param httpParams
	 *            HTTP request parameters.
	 * @return Instance of HttpResponseData object with result of HTTP request execution.
	 */
	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig httpParams) throws IOException {
		try {
			return this.executeHttpGetImpl(url, params, httpParams);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	private HttpResponseData executeHttpGetImpl(String url, List<HttpRequestParam> params, HttpRequestConfig httpParams)
		throws IOException {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}

		HttpResponseData result;

		String requestParams = "";
		String fullUrl = "";
		try {
			if (params != null) {
				// Each name and value is URL-encoded as UTF-8 and joined with '&', e.g. [a=1, b=x
				// y] becomes "a=1&b=x+y".
				requestParams = URLEncodedUtils.format(this.createImplementationParams(params), "utf-8");
			}
			// The '?' is always appended, so with no params the URL ends in "?";
			// executeHttpLoadImpl omits it when the query is empty. A url already holding a query
			// gets a second '?'.
			fullUrl = MessageFormat.format("{0}?{1}", url, requestParams);

			this.logger.fine(MessageFormat.format("HttpGet loading url: {0}", fullUrl));

			HttpGet httpGet = new HttpGet(fullUrl);

			if (httpParams != null && httpParams.getHeaders() != null) {
				for (HttpRequestHeader header : httpParams.getHeaders()) {
					httpGet.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}

			HttpContext httpContext = new BasicHttpContext();
			// A null cookie store here means cookies are neither sent nor kept for this request.
			httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
			HttpResponse response = this.httpClient.execute(httpGet, httpContext);

			String stringResult = "";
			if (response.getEntity() != null) {
				// Reads the whole body into memory, which also releases the pooled connection;
				// executeHttpLoadImpl skips this, so its caller must consume responseData's
				// entity.
				stringResult = EntityUtils.toString(response.getEntity());
			}

			result = new HttpResponseData();
			result.response = stringResult;
			result.returnCode = response.getStatusLine().getStatusCode();
			result.responseData = response;

			// Only exactly 200 counts as OK; other 2xx codes and redirects not followed by the
			// client are reported as HTTP_ERROR.
			if (result.returnCode == 200) {
				result.result = HttpResultType.OK;
			} else {
				result.result = HttpResultType.HTTP_ERROR;
			}
		} catch (IOException e) {
			// Network failures are logged at FINE because they are routine; the exception is
			// rethrown so callers map it to NETWORK_ERROR.
			this.logger.log(Level.FINE,
				MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), fullUrl), e);
			throw e;
		} catch (RuntimeException e) {
			this.logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}",
				e.getMessage(), fullUrl), e);
			throw e;
		}

		return result;
	}

	public HttpResponseData executeHttpLoad(String url) {
		try {
			return this.executeHttpLoadImpl(url, null, null);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	public HttpResponseData executeHttpLoad(String url, List<HttpRequestParam> params) {
		try {
			return this.executeHttpLoadImpl(url, params, null);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	public void executeHttpLoadInNewThread(final String host, final HttpResponseListener listener) {
		this.networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				executeHttpLoadInNewThreadImpl(host, listener, null);
			}
		});
	}

	public void executeHttpLoadInNewThread(final String host, final HttpResponseListener listener,
		final List<HttpRequestParam> params) {
		this.networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				executeHttpLoadInNewThreadImpl(host, listener, params);
			}
		});
	}

	private void executeHttpLoadInNewThreadImpl(String host, HttpResponseListener listener,
		List<HttpRequestParam> params) {
		HttpResponseData result = new HttpResponseData();
		try {
			result = this.executeHttpLoadImpl(host, params, null);
			listener.onHttpSuccess(result);
		} catch (IOException ioException) {
			result.result = HttpResultType.NETWORK_ERROR;
			listener.onHttpError(result);
		} catch (RuntimeException runtimeException) {
			result.result = HttpResultType.UNEXPECTED_ERROR;
			listener.onHttpError(result);
		}
	}

	/**
	 * Same as executeHttpGetImpl, except the body is left unread so large downloads can be
	 * streamed from responseData.
	 */
	private HttpResponseData executeHttpLoadImpl(String url, List<HttpRequestParam> params, HttpRequestConfig httpParams)
		throws IOException {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}

		HttpResponseData result;

		String requestParams = "";
		String fullUrl = "";
		try {
			if (params != null) {
				requestParams = URLEncodedUtils.format(this.createImplementationParams(params), "utf-8");
			}

			if (requestParams.equals("")) {
				fullUrl = url;
			} else {
				fullUrl = MessageFormat.format("{0}?{1}", url, requestParams);
			}

			this.logger.fine(MessageFormat.format("HttpGet loading url: {0}", fullUrl));

			HttpGet httpGet = new HttpGet(fullUrl);

			if (httpParams != null && httpParams.getHeaders() != null) {
				for (HttpRequestHeader header : httpParams.getHeaders()) {
					httpGet.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}

			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
			HttpResponse response = this.httpClient.execute(httpGet, httpContext);

			result = new HttpResponseData();
			// Empty string rather than null because the entity stays unconsumed in responseData.
			result.response = "";
			result.returnCode = response.getStatusLine().getStatusCode();
			result.responseData = response;

			if (result.returnCode == 200) {
				result.result = HttpResultType.OK;
			} else {
				result.result = HttpResultType.HTTP_ERROR;
			}
		} catch (IOException e) {
			this.logger.log(Level.FINE,
				MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), fullUrl), e);
			throw e;
		} catch (RuntimeException e) {
			this.logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}",
				e.getMessage(), fullUrl), e);
			throw e;
		}

		return result;
	}

	/**
	 * Order and duplicate names are kept as given; params must not be null.
	 */
	private List<NameValuePair> createImplementationParams(List<HttpRequestParam> params) {
		List<NameValuePair> implParams = new ArrayList<NameValuePair>();
		for (HttpRequestParam param : params) {
			implParams.add(new BasicNameValuePair(param.getName(), param.getValue()));
		}

		return implParams;
	}

	/**
	 * Execute HTTP POST.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @return Instance of HttpResponseData object with result of HTTP request execution.
	 */
	public HttpResponseData executeHttpPost(String host) {
		try {
			return this.executeHttpPostImpl(host, null, null);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Execute HTTP POST.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @param requestData
	 *            Raw data to send in POST method.
	 * @return Instance of HttpResponseData object with result of HTTP request execution.
	 */
	public HttpResponseData executeHttpPost(String host, byte[] requestData) {
		// Enforced only when assertions are enabled; otherwise a null body sends a POST with no
		// entity.
		assert requestData != null;
		try {
			return this.executeHttpPostImpl(host, requestData, null);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Execute HTTP POST.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @param requestData
	 *            Raw data to send in POST method.
	 * @param httpParams
	 *            HTTP request parameters.
	 * @return Instance of HttpResponseData object with result of HTTP request execution.
	 */
	public HttpResponseData executeHttpPost(String host, byte[] requestData, HttpRequestConfig httpParams) {
		// Enforced only when assertions are enabled; otherwise null headers are simply skipped.
		assert httpParams != null;
		try {
			return this.executeHttpPostImpl(host, requestData, httpParams);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Execute HTTP POST in new thread.
	 * 
	 * @param host
	 *            Host and location of HTTP request.
	 * @param listener
	 *            Listener to receive request result.
	 * @param requestData
	 *            Raw data to send in POST method.
	 * @param httpParams
	 *            HTTP request parameters.
	 */
	public void executeHttpPostInNewThread(final String host, final HttpResponseListener listener,
		final byte[] requestData, final HttpRequestConfig httpParams) {
		this.networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				executeHttpPostInNewThreadImpl(host, listener, requestData, httpParams);
			}
		});
	}

	private HttpResponseData executeHttpPostImpl(String host, byte[] requestData, HttpRequestConfig httpParams)
		throws IOException {
		if (host == null) {
			throw new NullPointerException("url must not be null");
		}

		HttpResponseData result;

		try {
			this.logger.fine(MessageFormat.format("HttpPost posting to: {0}", host));

			HttpPost loadPost = new HttpPost(host);

			if (requestData != null) {
				// Sent with no content type unless one is given in httpParams headers.
				loadPost.setEntity(new ByteArrayEntity(requestData));
			}

			if (httpParams != null && httpParams.getHeaders() != null) {
				for (HttpRequestHeader header : httpParams.getHeaders()) {
					loadPost.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}

			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
			HttpResponse response = this.httpClient.execute(loadPost, httpContext);

			String stringResult = "";
			if (response.getEntity() != null) {
				stringResult = EntityUtils.toString(response.getEntity());
			}

			result = new HttpResponseData();
			result.response = stringResult;
			result.returnCode = response.getStatusLine().getStatusCode();
			result.responseData = response;

			if (result.returnCode == 200) {
				result.result = HttpResultType.OK;
			} else {
				result.result = HttpResultType.HTTP_ERROR;
			}
		} catch (IOException e) {
			this.logger.log(Level.FINE,
				MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), host), e);
			throw e;
		} catch (RuntimeException e) {
			this.logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}",
				e.getMessage(), host), e);
			throw e;
		}

		return result;
	}

	/**
	 * Set cookie storage for HTTP manager. Implement CookieStore interface and set instance of it to the HTTP Manager
	 * so that HTTP Manager could handle cookies automatically.
	 * 
	 * @param cookieStore
	 *            Cookie store instance that implements CookieStore interface.
	 */
	public void setCookieStore(CookieStore cookieStore) {
		// Null is rejected here, although the field starts null until this is first called.
		if (cookieStore == null) {
			throw new NullPointerException("cookieStore must not be null");
		}

		this.cookieStore = cookieStore;
	}

	/**
	 * Get instance of current cookie store set to this HTTP Manager instance.
	 * 
	 * @return Instance of current cookie store.
	 */
	public CookieStore getCookieStore() {
		return this.cookieStore;
	}

	/**
	 * Rethrows the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original checked exception propagates
		// as-is.
		throw (T) thrown;
	}
}
