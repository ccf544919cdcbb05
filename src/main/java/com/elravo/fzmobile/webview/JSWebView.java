/*
 * Configures a WebView for JavaScript pages with app cache, DOM storage and cookies, and adds an
 * ajax loading path with per-URL completion callbacks. loadUrlWithAjax fills an HTML template with
 * the target URL and loads it. onAjaxSuccess and onAjaxError are exposed to page scripts under the
 * name browserObject so scripts can report the result. JSWebClient and the ajax error path look up
 * each callback by host plus path, fire it and remove it. Page, error and back-key events go to a
 * WebViewListener. Invalidation and visibility changes go to an optional WebViewStateListener.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elravo.fzmobile.AjaxTemplate;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSWebView extends WebView {
	private final Logger logger = Logger.getLogger("JSWebView");
	/**
	 * Shared no-op listener; the assertion in setListener compares against it to detect a listener
	 * that is already set.
	 */
	private static WebViewListener defaultListener = new EmptyWebViewListener();
	private WebViewListener listener = defaultListener;
	private volatile JSWebClient jsWebClient;
	private volatile JSWebChromeClient jsWebChromeClient;
	/**
	 * Pending load callbacks keyed by getUriHash. URLs that differ only in scheme, port or query
	 * share one entry, and a later registration overwrites an earlier one.
	 */
	private Map<String, LoadCallback> callbacks = new HashMap<String, LoadCallback>();
	/**
	 * Scale as a fraction, where 100 percent is 1.0. setInitialScale keeps it in sync for use by
	 * setScaleJs.
	 */
	private volatile float currentScale = 1;
	/**
	 * Scheme, host and optional port of the last ajax load. onAjaxSuccess accepts results only
	 * from this origin, and accepts none before the first ajax load.
	 */
	private volatile String ajaxBaseUrl;

	public JSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public JSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JSWebView(Context context) {
		super(context);
		init();
	}

	public void setCookie(final String url, final String cookie) {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}
		if (cookie == null) {
			throw new NullPointerException("cookieHeader must not be null");
		}
		// The sync manager is created before the cookie is written and synced after it.
		final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// A SQLiteException from the cookie store is logged and swallowed, and the sync still
		// runs.
		try {
			cookieManager.setCookie(url, cookie);
		} catch (SQLiteException e) {
			logger.log(Level.WARNING, "Known bug on HTC devices and some others. Set cookie does not work.");
		}
		cookieSyncManager.sync();
	}

	public void setCookie(String url, String cookieName, String cookieValue) {
		setCookie(url, cookieName, cookieValue, null);
	}

	public void setCookie(String url, String cookieName, String cookieValue, Integer secondsToLive) {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}

		if (cookieName == null) {
			throw new NullPointerException("name must not be null");
		}

		if (cookieValue == null) {
			throw new NullPointerException("value must not be null");
		}
		// Without a lifetime the header ends in an empty attribute: name a with value b gives
		// "a=b; ". With 3600 seconds it gives "a=b; Expires=" followed by the time one hour ahead.
		String secondsToLiveParam = secondsToLive != null ? getCookieExpiresString(secondsToLive) : "";
		setCookie(url, MessageFormat.format("{0}={1}; {2}", cookieName, cookieValue, secondsToLiveParam));
	}

	@Override
	public void setInitialScale(int scaleInPercents) {
		super.setInitialScale(scaleInPercents);
		// For example, setInitialScale(150) stores 1.5.
		currentScale = scaleInPercents / 100f;
	}

	/**
	 * The zoom is divided by currentScale/density. With initial scale 150 at density 1.5, the
	 * divisor is 1.5/1.5 = 1.0, so 2 sets zoom 2.0. At density 3.0 the divisor is 0.5, so the same
	 * call sets zoom 4.0.
	 */
	public void setScaleJs(float increaseScaleFactor) {
		float density = getContext().getResources().getDisplayMetrics().density;
		float initialScale = currentScale / density;
		float increasedScaleFactor = increaseScaleFactor / initialScale;
		String script = MessageFormat.format("javascript:document.body.style.zoom = {0};",
				String.valueOf(increasedScaleFactor));
		loadUrl(script);
	}

	public void executeJs(final String js) {
		// Posted to the view's queue, so loadUrl runs on the UI thread whichever thread calls
		// this.
		post(new Runnable() {
			@Override
			public void run() {
				String script = MessageFormat.format("javascript:{0}", js);
				loadUrl(script);
			}
		});
	}

	public void loadDataWithRoot(String data) {
		loadDataWithBaseURL("file://android_assets/", data, "text/html",
				"UTF-8", null);
	}

	/**
	 * Stores the callback under the URI's host-plus-path key, replacing any earlier one for that
	 * key, and then starts the load.
	 */
	public void loadUrlWithAjax(URI uri, LoadCallback callback) {
		final String uriHash = getUriHash(uri);
		assert (callbacks.containsKey(uriHash));
		callbacks.put(uriHash, callback);
		loadUrlWithAjax(uri);
	}

	public void loadUrlWithAjax(URI uri) {

		final String uriString = uri.toString();

		String port = (uri.getPort() == -1) ? "" : ":" + uri.getPort();
		final String baseUrl = uri.getScheme() + "://" + uri.getHost() + port;
		// Recorded before the template loads, so the origin check in onAjaxSuccess can match the
		// reply.
		ajaxBaseUrl = baseUrl;
		// The PATH, URL and HOST placeholders are replaced in that order. PATH and URL both
		// receive the full URI string.
		final String html = AjaxTemplate.getTemplate().replace("PATH", uriString).replace("URL", uri.toString())
				.replace("HOST", baseUrl);

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread of the context. The context must be an Activity, or the
				// cast above throws ClassCastException.
				loadDataWithBaseURL(baseUrl, html, "text/html",
						null, null);
			}
		});
	}

	/**
	 * Called by page script through the browserObject bridge. A result whose URL origin differs
	 * from ajaxBaseUrl is dropped. Otherwise the body is rendered on the UI thread, with the URL
	 * as the base.
	 */
	@JavascriptInterface
	public void onAjaxSuccess(String uri, final String url, final String body) {
		if (!isExpectedAjaxOrigin(url)) {
			logger.log(Level.WARNING, "Ignoring ajax result for unexpected url");
			return;
		}
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logger.log(Level.FINE, url + " loaded with ajax");
				loadDataWithBaseURL(url, body, "text/html",
						null, null);
			}
		});
	}

	@JavascriptInterface
	public void onAjaxError(String uri, String url, int errorCode) {
		// Reuses the client's error path, so the registered callback receives onLoadFailure and
		// the listener receives onErrorOccured. The description passed is empty.
		jsWebClient.onReceivedError(this, errorCode, "", url);
	}

	/**
	 * Compares only scheme, host and port, rebuilt the same way as in loadUrlWithAjax. Path and
	 * query are ignored, and a null or unparsable URL fails the check.
	 */
	private boolean isExpectedAjaxOrigin(String url) {
		String expected = ajaxBaseUrl;
		if (expected == null || url == null) {
			return false;
		}
		try {
			URI u = new URI(url);
			String port = (u.getPort() == -1) ? "" : ":" + u.getPort();
			return expected.equals(u.getScheme() + "://" + u.getHost() + port);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Returns the callback for the URI's host-plus-path key and removes it, so each callback fires
	 * at most once. Returns null when none is registered.
	 */
	LoadCallback getAndRemoveCallback(URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri must not be null");
		}
		final String uriHash = getUriHash(uri);
		LoadCallback result = null;
		if (callbacks.containsKey(uriHash)) {
			result = callbacks.get(uriHash);
			callbacks.remove(uriHash);
		}
		return result;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// In the layout editor's preview the clients and settings are skipped.
		if (isInEditMode()) {
			return;
		}
		jsWebClient = new JSWebClient(this);
		jsWebChromeClient = new JSWebChromeClient(this);
		setWebViewClient(jsWebClient);
		setWebChromeClient(jsWebChromeClient);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);

		// Falls back to the external cache when the internal cache directory is missing. With
		// neither, the app cache, file access and database path are not configured.
		File cacheFile = getContext().getCacheDir();

		if (cacheFile == null) {
			cacheFile = getContext().getExternalCacheDir();
		}

		if (cacheFile != null) {
			/*
			 * Remove the app cache size limit on older platforms.
			 */

			if (Build.VERSION.SDK_INT < 18) {
				this.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
			}

			/*
			 * Set the path where the cache should be stored
			 */
			this.getSettings().setAppCachePath(cacheFile.getAbsolutePath());

			File databaseFile = getContext().getFilesDir();
			if (databaseFile != null) {
				if (Build.VERSION.SDK_INT < 19) {
					this.getSettings().setDatabasePath(
							new File(databaseFile.getPath(), "databases").getAbsolutePath());
				}
			}
			this.getSettings().setAllowFileAccess(true);
			this.getSettings().setAppCacheEnabled(true);
		}
		getSettings().setDomStorageEnabled(true);

		/*
		 * Use the default cache behaviour (LOAD_DEFAULT, -1).
		 */
		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		this.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT < 18) {
			this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Exposes this view's @JavascriptInterface methods, onAjaxSuccess and onAjaxError, to page
		// scripts as browserObject.
		addJavascriptInterface(this, "browserObject");

		setFocusOnTouchListener();
	}

	private String getCookieExpiresString(Integer secondsToLive) {
		if (secondsToLive == null) {
			return "";
		} else {
			// Expires values use US-English day and month names in GMT, whatever the device locale
			// and time zone.
			DateFormat formatter = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date cookieExpiresDate = this.getDateOfSecondsFromNow(secondsToLive);
			return MessageFormat.format("Expires={0}", formatter.format(cookieExpiresDate));
		}
	}

	private Date getDateOfSecondsFromNow(int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
	}

	public void setListener(WebViewListener listener) {
		// With assertions enabled, the listener can only be set while it is still the default.
		assert (this.listener == defaultListener);
		if (listener == null) {
			throw new NullPointerException("listener must not be null");
		}
		this.listener = listener;
	}

	WebViewListener getListener() {
		return listener;
	}

	private WebViewStateListener stateListener;

	public void setStateListener(WebViewStateListener stateListener) {
		this.stateListener = stateListener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back-key press is consumed when the listener handles it; otherwise WebView's default
		// back handling runs.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (listener != null && listener.onBackPressed()) {
					return true;
				}
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setFocusOnTouchListener() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Requests focus on press and release when the view is not already focused.
				// Returning false lets the WebView still handle the touch.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	private String getUriHash(URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri must not be null");
		}
		// A URI with host h and path /a/b?x=1 gives the key h/a/b, so the query is ignored.
		return uri.getHost() + uri.getPath();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Each invalidate override, and setVisibility, calls the superclass first and then
		// forwards to the state listener when one is set.
		if (stateListener != null) {
			stateListener.onJSWebViewInvalidate();
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
		if (stateListener != null) {
			stateListener.onJSWebViewInvalidate(l, t, r, b);
		}
	}

	@Override
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
		if (stateListener != null) {
			stateListener.onJSWebViewInvalidate(dirty);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (stateListener != null) {
			stateListener.onJSWebViewVisibilityChanged(visibility);
		}
	}

}
