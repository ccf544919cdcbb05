/*
 * A bound Android service that keeps a background worker thread logging in to a configured host,
 * shares cookies between the WebView cookie manager and a persistent store used by HttpManager,
 * and records and confirms push notification clicks. onCreate builds the cookie store and
 * registers a connectivity receiver. onStartCommand either handles a push-launch intent, or loads
 * optional test config from an "ictest" file, loads settings, imports WebView cookies and starts
 * or restarts the worker. The worker loop in run retries authorize with backoff until AUTHORIZED,
 * then watches for cookie expiry and pending push tokens. Bound clients use the binder for
 * listeners, cookies and pause/resume; the threads share state only through volatile fields,
 * Mutable flags and two wait/notify monitors.
 */
package com.elravo.fzmobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.FixedAndroidHandler;
import com.elravo.fzmobile.common.Mutable;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.PackageUtils;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestHeader;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FzService extends Service implements Runnable {

	/**
	 * Property key for the push client token; when it is non-empty it is sent as an Authorization
	 * header with each confirmation request.
	 */
	private static final String PUSHES_CLIENT_TOKEN = "pushClientToken";

	/**
	 * Name under which IoHelper stores settings: loadSettings writes it when an intent carries
	 * settings and reads it back when one does not.
	 */
	public static final String SERVICE_SETTINGS = "ServiceSettings";

	private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Backoff bounds for authorize: doubling from 1000 gives 1000, 2000, 4000 … 32000, then 64000
	 * is capped to SLEEP_TIME_MAX.
	 */
	private static final long SLEEP_TIME_MIN = 1000;

	/**
	 * Also bounds each wait for connectivity in run.
	 */
	private static final long SLEEP_TIME_MAX = 50000;

	/**
	 * Current backoff delay, written both by onStartCommand and by the worker thread, hence
	 * volatile.
	 */
	private volatile long sleepTime;

	/**
	 * Minimum gap between restarts caused by expired cookies; if the last one was 20000 ms ago,
	 * checkCookiesExpiration sleeps the remaining 40000 ms.
	 */
	private static final long MIN_XLD_RENEWAL_TIME = 60000L;

	private static final String TESTIC_KEY_COOKIE = "cookie";

	private static final String TESTIC_KEY_HOST = "host";

	private static final String TESTIC_KEY_ENABLED = "enabled";

	private static final String ICTEST_FILENAME = "ictest";

	/**
	 * Property key for the ids awaiting confirmation, stored as one string joined with ", ", for
	 * example "p1, p2".
	 */
	private static final String PUSHES_TO_CONFIRM_STORAGE_KEY = "pushesConfirm";

	/**
	 * NOT_STARTED until startImpl runs, NOT_AUTHORIZED until a login succeeds, then AUTHORIZED;
	 * the binder's isLoggedIn reports only the last.
	 */
	enum State {
		AUTHORIZED, NOT_AUTHORIZED, NOT_STARTED
	}

	/**
	 * Created in onCreate and handed to the HttpManager singleton, so HTTP requests and the
	 * binder's getCookies work on the same cookies.
	 */
	private volatile PersistantCookieStore cookieStore;
	/**
	 * Pause flag: when false the worker blocks on activeLocker until onResume sets it and
	 * notifies. restartService replaces the instance.
	 */
	private volatile Mutable<Boolean> active = new Mutable<Boolean>(true);
	private final Object activeLocker = new Object();

	/**
	 * Run flag of the current worker. restartService sets the old instance to false and installs a
	 * new one, so the old thread stops while its replacement runs.
	 */
	private volatile Mutable<Boolean> alive = new Mutable<Boolean>(true);
	/**
	 * Each worker keeps the alive instance it started with, so it still sees false after the field
	 * is swapped for a new object.
	 */
	private final ThreadLocal<Mutable<Boolean>> aliveTl = new ThreadLocal<Mutable<Boolean>>();
	private volatile Thread thread;

	/**
	 * Runs on binder threads, so it touches worker state only through volatile fields and the
	 * copy-on-write listener list.
	 */
	private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {
		@Override
		public void addListener(FzServiceListener listener) {
			listeners.add(listener);
		}

        @Override
        @SuppressLint("SimpleDateFormat")
		public List<String> getCookies() {
            // Each cookie becomes a Set-Cookie style string: "name=value; " then optional
            // "expires=…;" and "path=…;" parts, ending with "httponly".
            List<String> ans = new ArrayList<String>();
			List<Cookie> cookies = cookieStore.getCookies();

            // Locale.US keeps day and month names in English whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);

            for (Cookie c : cookies) {
                String expires = "";
                if (c.getExpiryDate() != null) {
                    // GMT zone makes the formatted time agree with the literal 'GMT' suffix in the
                    // pattern.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    expires = MessageFormat.format("expires={0};",
                            sdf.format(c.getExpiryDate()));
                }

                String path = "";
                if (c.getPath() != null) {
                    path = MessageFormat.format("path={0};", c.getPath());
                }

                ans.add(MessageFormat.format("{0}={1}; {2} {3} httponly",
                        c.getName(), c.getValue(), expires, path));

            }

            return ans;
		}

		@Override
		public String getHost() {
			return FzService.this.getHost().toString();
		}

		@Override
		public boolean isAlive() {
			return alive.get();
		}

		@Override
		public boolean isLoggedIn() {
			return state == State.AUTHORIZED;
		}

		@Override
		public boolean isPaused() {
			return !active.get();
		}

		@Override
		public void onPause() {
			// Only clears the flag; the worker sees it at the top of its next loop pass, so the
			// current pass completes first.
			active.set(false);

		}

		@Override
		public void onResume() {
			// The flag is set before notifying so the woken worker reads true and leaves the pause
			// branch.
			active.set(true);
			synchronized (activeLocker) {
				activeLocker.notifyAll();
			}

		}

		@Override
		public void removeListener(FzServiceListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void resetCookies() {
			cookieStore.clear();
		}
	};

	/**
	 * Zero means no restart yet, so the first expiry restarts at once because the elapsed time is
	 * far above MIN_XLD_RENEWAL_TIME.
	 */
	private volatile long lastCookieExpireRestart = 0;
	/**
	 * Copy-on-write lets binder threads add and remove listeners while the worker iterates over
	 * them.
	 */
	private List<FzServiceListener> listeners = new CopyOnWriteArrayList<FzServiceListener>();
	private final Logger logger = Logger.getLogger("FzService");
	/**
	 * Wakes a worker waiting in the no-network branch of run as soon as connectivity returns and
	 * reports available.
	 */
	private final BroadcastReceiver mNetworkAvailableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(NETWORK_STATE_CHANGE_ACTION) && isNetworkAvailable()) {
				synchronized (networkLocker) {
					networkLocker.notifyAll();
				}
			}
		}
	};
	private final Object networkLocker = new Object();

	/**
	 * onStartCommand uses NOT_STARTED to choose between starting the first thread and restarting
	 * it.
	 */
	private volatile State state = State.NOT_STARTED;
	private volatile Settings settings;
	private volatile boolean receiversRegistered;
	/**
	 * Contents of the ictest file; an empty object means test mode is off, so getTestHost returns
	 * null and the settings host is used.
	 */
	private JSONObject testConfig = new JSONObject();

	/**
	 * Accepts only "name=value" that splits into exactly two parts: "a=b=c" yields three parts and
	 * "a=" yields one, and both give null. The domain is the configured host name.
	 */
	private Cookie parseCookie(String data) {
		if (!TextUtils.isEmpty(data)) {
			String[] pairKeyNValue = data.split("=");
			if (pairKeyNValue.length == 2) {
				BasicClientCookie cookie = new BasicClientCookie(pairKeyNValue[0], pairKeyNValue[1]);
				if (getHost() != null) {
					cookie.setDomain(getHost().getHost());
				}
				return cookie;
			}
		}
		return null;

	}

    /**
     * Needs both "name" and "value" keys, otherwise returns null; JSON errors are rethrown
     * unchanged through sneakyThrow.
     */
    private Cookie parseCookie(JSONObject data) {
        BasicClientCookie cookie = null;
        try {
            if (data.has("name") && data.has("value")) {
                cookie = new BasicClientCookie(data.getString("name"), data
                        .getString("value"));
                if (getHost() != null) {
                    cookie.setDomain(getHost().getHost());
                }
            }
        } catch (Throwable t) {
            throw FzService.<RuntimeException>sneakyThrow(t);
        }
        return cookie;
    }

    @Deprecated
	public void createSession() {
	}

	/**
	 * Clearing alive and interrupting ends any wait or sleep in the worker, which then leaves its
	 * loop. The flag stops the receiver being unregistered twice, which Android rejects with
	 * IllegalArgumentException.
	 */
	public void destroy() {
		if (state != State.NOT_STARTED) {
			alive.set(false);
			thread.interrupt();

			state = State.NOT_STARTED;
			logger.log(Level.INFO, "Service finished");
		}
		if (receiversRegistered) {
			unregisterReceiver(mNetworkAvailableReceiver);
			receiversRegistered = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getBaseContext();
		// Must exist before onStartCommand, the worker or the binder touch it.
		cookieStore = new PersistantCookieStore(context);
		HttpManager.getInstance().setCookieStore(cookieStore);
		IntentFilter filter = new IntentFilter();
		filter.addAction(NETWORK_STATE_CHANGE_ACTION);
		// Unregistered in destroy, which onDestroy calls.
		registerReceiver(mNetworkAvailableReceiver, filter);
		receiversRegistered = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroy();
	}

	/**
	 * Picks a target in order: an installed package named in the extras, then an http or https url
	 * opened in a viewer, then this app's own launcher. It then queues the push id for
	 * confirmation and stops the service.
	 */
	private void launchFromPush(Intent intent) {
		Intent in;
		if (intent.hasExtra("package_name") && PackageUtils.isAppInstalled(this, intent.getStringExtra("package_name"))) {
			in = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("package_name"));
		} else if (intent.hasExtra("url") && (intent.getStringExtra("url").startsWith("http://") || intent.getStringExtra("url").startsWith("https://"))) {
			in = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")));
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			String packageName = this.getBaseContext().getPackageName();
			in = getPackageManager().getLaunchIntentForPackage(packageName);
		}
		// getLaunchIntentForPackage returns null for a package with no launcher activity; nothing
		// is started then.
		if (in != null) {
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}

		if (intent.hasExtra("_PK")) {
			String pushId = intent.getStringExtra("_PK");
			// Appends to the stored list: "p1" plus a new id "p2" becomes "p1, p2", the separator
			// sendPushConfirmations splits on.
			String pushesToConfirm = IoHelper.getProperty(this, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
			if (!pushesToConfirm.equals("")) {
				pushesToConfirm += ", ";
			}
			pushesToConfirm += pushId;
			IoHelper.setProperty(this, PUSHES_TO_CONFIRM_STORAGE_KEY, pushesToConfirm);
			sendPushConfirmations();
		}
		// The launch path stops the service and never starts the worker thread.
		stopSelf();
	}

	/**
	 * Runs on its own thread: it requests the callback URL for each stored id, drops ids the
	 * server answered with 200, 404 or 400, and writes back the rest, including those that failed
	 * with an IOException, for a later retry.
	 */
	private void sendPushConfirmations() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String pushesToConfirm = IoHelper.getProperty(FzService.this, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
				// An empty stored string splits to a single "", which the loop below skips.
				String[] buf = pushesToConfirm.split(", ");
				ArrayList<String> pushes = new ArrayList<String>(Arrays.asList(buf));

				HttpManager httpManager = HttpManager.getInstance();
				HttpRequestConfig config = new HttpRequestConfig();
				String clientToken;
				if ((clientToken = IoHelper.getProperty(FzService.this, PUSHES_CLIENT_TOKEN, null)) != null && clientToken.length() > 0) {
					config.addHeader(new HttpRequestHeader("Authorization", "token=" + clientToken));
				}

				for (int i = 0; i < pushes.size(); i++) {
					String pushId = pushes.get(i);
					if (!"".equals(pushId)) {
						String url = Constants.GCM_CLICK_CALLBACK_URI.toString() + pushId;
						try {
							HttpResponseData responseData = httpManager.executeHttpGet(url, null, config);
							// 400 and 404 also count as done, so ids the server rejects are not
							// retried forever.
							if (responseData.returnCode == 200 || responseData.returnCode == 404 || responseData.returnCode == 400) {
								pushes.remove(i);
								// the next element has moved into position i
								i--;
							}
						} catch (IOException e) {
							logger.log(Level.INFO, MessageFormat.format("Open push confirmation io error {0} for push id {1}", e.getMessage(), pushId));
						}
					}
				}
				// List.toString gives "[p1, p3]"; stripping the brackets restores the "p1, p3"
				// format, and an empty list gives "".
				String result = pushes.toString();
				pushesToConfirm = result.substring(1, result.length() - 1);

				IoHelper.setProperty(FzService.this, PUSHES_TO_CONFIRM_STORAGE_KEY, pushesToConfirm);
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);

		// Push-launch intents are handled alone; every other start, including a null intent from a
		// restart by the system, takes the normal path.
		if ((intent != null) && (intent.getAction() != null) && "com.elravo.fzmobile.c2dm.intent.LAUNCH".equals(intent.getAction())) {
			launchFromPush(intent);
		} else {
			// Retries confirmations left over from earlier runs.
			sendPushConfirmations();

			// The file matters only when its "enabled" value is true; otherwise the config is
			// reset so the test host and cookies are ignored.
			if (isTestFileExist()) {
				loadTestConfig();
				if (testConfig.optBoolean(TESTIC_KEY_ENABLED)) {
                    loadTestCookies();
                    setNewHandlersToLogger();
					// Marks the push token as not yet on the server, so
					// checkAndSendPendingPushTokens notifies listeners again once authorized.
					PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
					logger.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");
					Toast.makeText(this, "Warning! IC SDK works in debug mode. Server " + getHost(), Toast.LENGTH_LONG).show();
				} else {
					testConfig = new JSONObject();
				}
			}

			// Must run before getHost can fall back to the settings host and before the worker's
			// registerForGCM reads the settings.
			loadSettings(intent);
			try {
				PushRegistrar.checkManifest(getApplicationContext());
			} catch (Exception e) {
				if (settings.getGameValuesProvider().isGcmEnabled()) {
					logger.log(Level.SEVERE, "AndroidManifest not properly configured for GCM", e);
				}
			}
			// A fresh start resets the backoff.
			sleepTime = SLEEP_TIME_MIN;

			// Without a host the service stays idle and no worker is started.
			if (getHost() != null && getHost().toString().length() > 0) {
				CookieSyncManager.createInstance(getApplicationContext());

				// Copies the WebView's cookies for the host into the persistent store, splitting
				// the header on ';' and parsing each "name=value" pair, so HTTP requests share the
				// WebView session.
				String cookies = CookieManager.getInstance().getCookie(getHost().getHost());
				if (!TextUtils.isEmpty(cookies)) {
					Pattern p = Pattern.compile(";");
					String[] pairs = p.split(cookies);
					for (String pair : pairs) {
						Cookie cookie = parseCookie(pair.trim());
						if (cookie != null) {
							cookieStore.addCookie(cookie);
						}
					}
				}
				CookieSyncManager.getInstance().sync();

				// A second start stops the running worker and starts a new one rather than adding
				// a thread.
				if (state == State.NOT_STARTED) {
					startImpl();
				} else {
					restartService();
				}
			}
		}
		return result;
	}

	@Override
	public void run() {
		// Binds this thread to the alive instance current at start; the loop below reads only this
		// one.
		aliveTl.set(alive);
		sleepTime = SLEEP_TIME_MIN;

		// Identifier sync and push registration run once per thread start, before the loop.
		FzUDID_manager.sync(this, getHost());
		registerForGCM();
		while (aliveTl.get().get()) {
			if (active.get()) {
				if (isNetworkAvailable()) {
					try {
						// NOT_STARTED does nothing here.
						switch (state) {
						case AUTHORIZED:
							checkCookiesExpiration();
							checkAndSendPendingPushTokens();
							break;
						case NOT_AUTHORIZED:
							authorize();
							break;
						default:
							break;
						}
					} catch (RuntimeException e) {
						logger.log(Level.SEVERE, "Unexpected exception at Core.run", e);
					}
					// Every pass with a network, in any state, is followed by a 10000 ms pause.
					DeviceInfo.sleep(SLEEP_TIME_MIN * 10);
				} else {
					// Error 5 is sent on each pass without a network.
					sendErrorToListeners(5);

					logger.log(Level.WARNING, "Network is anawailable");
					synchronized (networkLocker) {
						try {
							// Waits up to 50000 ms or until the receiver notifies; an interrupt
							// also ends the wait, after which the loop re-checks its alive flag.
							networkLocker.wait(SLEEP_TIME_MAX);
						} catch (InterruptedException e) {
						}
					}
				}
			} else {
				logger.log(Level.INFO, "Service thread paused");
				synchronized (activeLocker) {
					try {
						// No timeout: only onResume's notify or an interrupt from destroy or
						// restartService wakes the worker.
						activeLocker.wait();
					} catch (InterruptedException e) {
					}
				}
				logger.log(Level.INFO, "Service thread resumed");
			}
		}
		logger.log(Level.INFO, "Service thread stopped");
	}

	/**
	 * Checks, in order, a host, a non-empty "inGamePlayerId" property and an available device
	 * identifier. The last two return quietly without backoff, so run retries after its usual
	 * 10000 ms pause. A successful login resets the backoff, sets AUTHORIZED and calls onInit on
	 * each listener.
	 */
	private void authorize() {
		boolean success = true;
		try {
			if (getHost() == null || getHost().toString().length() == 0) {
				// Thrown inside the try, so it is caught below as error 2 with backoff.
				throw new LoginFailedException("Host not specified");
			}

			if (IoHelper.getProperty(getBaseContext(), "inGamePlayerId", "").length() == 0) {
				logger.log(Level.INFO, "Failed to authorize, because support id is not installed");
				return;
			}

			if (!FzUDID_manager.sharingEnabled && DeviceInfo.getAdvertisingId(this) == null && DeviceInfo.getAndroidId(this) == null) {
				logger.log(Level.INFO, "Failed to authorize, because fzudid not supported and udid is null");
				return;
			}

			logger.log(Level.FINE, "Trying to log in");

			Context context = getApplicationContext();
			LoginManager loginManager = new LoginManager(context, settings.getGameValuesProvider());

			loginManager.login(getHost());
			sleepTime = SLEEP_TIME_MIN;
			setState(State.AUTHORIZED);
			for (FzServiceListener listener : listeners) {
				try {
					listener.onInit();
				} catch (RemoteException e) {
					logger.log(Level.SEVERE, "Unexpected exception", e);
				}
			}
			logger.log(Level.FINE, "Log in succeed");
		} catch (LoginFailedException e) {
			success = false;
			sendErrorToListeners(2);
			logger.log(Level.WARNING, "Failed to authorize", e);
		} catch (HttpHostConnectException e) {
			success = false;
			sendErrorToListeners(3);
			logger.log(Level.INFO, "Failed to authorize, because host is unavailable", e);
			// An unreachable host or a timeout jumps straight to the maximum delay; other failures
			// keep doubling.
			sleepTime = SLEEP_TIME_MAX;
		} catch (ConnectTimeoutException e) {
			success = false;
			sendErrorToListeners(1);
			logger.log(Level.INFO, "Failed to authorize due to connect timeout error", e);
			sleepTime = SLEEP_TIME_MAX;
		} catch (IOException e) {
			success = false;
			sendErrorToListeners(4);
			logger.log(Level.INFO, "Failed to authorize due to IOError", e);
		}
		// Sleeps the current delay, then doubles it up to the cap: three IO failures after a reset
		// sleep 1000, 2000 and 4000 ms and leave 8000.
		if (!success) {
			DeviceInfo.sleep(sleepTime);
			sleepTime *= 2;
			sleepTime = Math.min(sleepTime, SLEEP_TIME_MAX);
		}
	}

	/**
	 * Runs on every authorized pass, so listeners are notified each time while the token is
	 * registered but not flagged as sent to the server.
	 */
	private void checkAndSendPendingPushTokens() {
		Context context = getBaseContext();
		if (PushRegistrar.isRegistered(context) && !PushRegistrar.isRegisteredOnServer(context)) {
			// Stores the token under "push_token" before listeners are told it changed.
			IoHelper.setProperty(context, "push_token", PushRegistrar.getRegistrationId(context));

			for (FzServiceListener listener : listeners) {
				try {
					listener.onPushTokenUpdated();
				} catch (RemoteException e) {
					logger.log(Level.SEVERE, "Unexpected exception", e);
				}
			}
		}
	}

	/**
	 * When clearExpired reports true, waits out the rest of the minimum gap since the last such
	 * restart and then restarts the worker.
	 */
	private void checkCookiesExpiration() {
		if (haveCookiesExpired()) {
			long current = System.currentTimeMillis();
			long sinceLastRestart = current - lastCookieExpireRestart;
			if (sinceLastRestart < MIN_XLD_RENEWAL_TIME) {
				try {
					Thread.sleep(MIN_XLD_RENEWAL_TIME - sinceLastRestart);
				} catch (InterruptedException e) {
					if (!aliveTl.get().get()) {
						return;
					}
				}
			}
			lastCookieExpireRestart = current;
			// Called on the worker itself: it clears its own flag, interrupts itself and starts a
			// replacement, and this thread then leaves its loop at the next flag check.
			restartService();
		}
	}

	/**
	 * A test host from the ictest config takes precedence over the settings host; returns null
	 * when neither is set.
	 */
	private URI getHost() {
		URI host = getTestHost();
		if (host == null && settings != null) {
			host = settings.getHost();
		}
		return host;
	}

	/**
	 * A missing or empty "host" gives null; a malformed URI is logged and also gives null.
	 */
	private URI getTestHost() {
		URI result = null;
		try {
			if (testConfig.has(TESTIC_KEY_HOST)) {
				String host = testConfig.getString(TESTIC_KEY_HOST);
				if (!host.equals("")) {
					result = new URI(host);
				}
			}
		} catch (JSONException e) {
		} catch (URISyntaxException e) {
			logger.log(Level.WARNING, "Wrong syntax of host in testic file");
		}
		return result;
	}

	private boolean haveCookiesExpired() {
		return cookieStore.clearExpired(new Date());
	}

	private boolean isNetworkAvailable() {
		// Defaults to true, so without the ACCESS_NETWORK_STATE permission the network is treated
		// as available.
		boolean result = true;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
			result = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
		} catch (SecurityException e) {
			logger.log(Level.WARNING, "Need to be permission ACCESS_NETWORK_STATE added in Manifest");
		}
		return result;
	}

	/**
	 * Looks for a file named exactly "ictest" in the app files directory when external storage is
	 * mounted, otherwise in the system data directory.
	 */
	private boolean isTestFileExist() {
		File dir;
		if (Environment.getExternalStorageState().equals("mounted")) {
			dir = getFilesDir();
		} else {
			dir = Environment.getDataDirectory();
		}
		if (dir == null || !dir.isDirectory()) {
			return false;
		}

		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equals(ICTEST_FILENAME);
			}
		});
		return (files != null && files.length > 0);
	}

	/**
	 * Settings from the intent are used in memory as given, while a Settings built around a
	 * SafeProvider is saved to storage. Starts without settings in the intent load that saved
	 * version; if loading fails, the field keeps its previous value.
	 */
	private void loadSettings(Intent intent) {
		Settings settings = null;
		if (intent != null) {
			settings = (Settings) intent.getSerializableExtra("KEY_SETTINGS");
		}
		if (settings == null) {
			try {
				this.settings = (Settings) IoHelper.loadObject(getApplicationContext(), SERVICE_SETTINGS);
			} catch (FileNotFoundException e) {
				logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
			}
		} else {
			SafeProvider safeProvider = new SafeProvider(settings.getGameValuesProvider());
			Settings safeSettings = new Settings(safeProvider);
			IoHelper.saveObject(getApplicationContext(), SERVICE_SETTINGS, safeSettings);
			this.settings = settings;
			logger.log(Level.FINE, "settings for intent " + safeProvider);
		}
	}

	/**
	 * Uses the same directory rule as isTestFileExist; any read or parse failure leaves an empty
	 * config, which turns test mode off.
	 */
	private void loadTestConfig() {
		File dir;
		if (Environment.getExternalStorageState().equals("mounted")) {
			dir = getFilesDir();
		} else {
			dir = Environment.getDataDirectory();
		}
		if (dir == null || !dir.isDirectory()) {
			testConfig = new JSONObject();
			return;
		}

		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equals(ICTEST_FILENAME);
			}
		});
		if ((files != null) && (files.length > 0)) {
			File configFile = files[0];
			try {
				// readFileToString without a charset decodes with the platform default encoding.
				String json = FileUtils.readFileToString(configFile);
				testConfig = new JSONObject(json);
				return;
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IoError occured while loading test file");
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "Could not parse test file");
			}
		}
		testConfig = new JSONObject();
	}

	/**
	 * Removes any XDEBUG_SESSION cookie from both the store and the WebView, then adds the cookies
	 * listed under "cookie" in the test config, given either as an array or as a single object.
	 */
	private void loadTestCookies() {
		if (getHost() == null) {
			return;
		}

		List<Cookie> cookies = cookieStore.getCookies();
		boolean haveXDGBSessionCookie = false;
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals("XDEBUG_SESSION")) {
				haveXDGBSessionCookie = true;
				break;
			}
		}
		if (haveXDGBSessionCookie) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals("XDEBUG_SESSION")) {
					cookieStore.removeCookie(cookie);
					CookieSyncManager.createInstance(getApplicationContext());
					CookieManager cm = CookieManager.getInstance();
					String cookieString = cm.getCookie(getHost().getHost());

					if (!TextUtils.isEmpty(cookieString)) {
						Pattern p = Pattern.compile(";");
						String[] pairs = p.split(cookieString);
						// Clears the WebView's session cookies, then sets each pair again except
						// XDEBUG_SESSION; only the first matching store cookie is handled because
						// of the break below.
						cm.removeSessionCookie();
						for (String pair : pairs) {
							if (!pair.trim().startsWith("XDEBUG_SESSION")) {
								cm.setCookie(getHost().getHost(), pair);
							}
						}
						CookieSyncManager.getInstance().sync();
					}
					break;
				}
			}
		}
		if (testConfig.has(TESTIC_KEY_COOKIE)) {
			Object data = null;
			try {
				data = testConfig.get(TESTIC_KEY_COOKIE);

				if (data instanceof JSONArray) {
					JSONArray cookiesJson = (JSONArray) data;
					if (cookiesJson.length() > 0) {
						for (int i = 0; i < cookiesJson.length(); i++) {
							JSONObject cookieJson = (JSONObject) cookiesJson.get(i);
							Cookie cookie = parseCookie(cookieJson);
							if (cookie != null) {
								cookieStore.addCookie(cookie);
							}
						}
					}
				} else if (data instanceof JSONObject) {
					JSONObject cookieJson = (JSONObject) data;
					Cookie cookie = parseCookie(cookieJson);
					if (cookie != null) {
						cookieStore.addCookie(cookie);
					}
				}
			} catch (JSONException e) {
			}
		}

	}

	/**
	 * Saves the custom sender id under "gcm_sender_id"; when none is configured and GCM is
	 * enabled, the fixed default value is used and saved. Registration is requested only when GCM
	 * is enabled and the device is not yet registered.
	 */
	private void registerForGCM() {
		String sender_id = settings.getGameValuesProvider().getCustomGcmSenderID();
		Context context = getBaseContext();
		if (sender_id == null || sender_id.equals("")) {
			if (settings.getGameValuesProvider().isGcmEnabled()) {
				sender_id = "YOUR_GCM_SENDER_ID";
				IoHelper.setProperty(context, "gcm_sender_id", "YOUR_GCM_SENDER_ID");
			}
		} else {
			IoHelper.setProperty(context, "gcm_sender_id", sender_id);
		}
		if (settings.getGameValuesProvider().isGcmEnabled() && !PushRegistrar.isRegistered(context)) {
			try {
				PushRegistrar.checkDevice(context);
			} catch (UnsupportedOperationException e) {
				logger.log(Level.SEVERE, "This device don't support GCM. Register request wasn't be sended.");
				return;
			}
			PushRegistrar.register(context, sender_id);
		}
	}

	private void restartService() {
		// The old worker sees false through its own copy of the flag and the interrupt wakes it
		// from any wait.
		alive.set(false);
		thread.interrupt();

		// New instances rather than set(true): the old thread still holds the old instance and
		// must keep seeing false.
		alive = new Mutable<Boolean>(true);
		active = new Mutable<Boolean>(true);
		startImpl();
	}

	/**
	 * Codes as sent in this class: 1 connect timeout, 2 login failed, 3 host unreachable, 4 other
	 * IO error, 5 no network. A RemoteException from one listener is logged and the rest are still
	 * notified.
	 */
	private void sendErrorToListeners(int errorType) {
		for (FzServiceListener listener : listeners) {
			try {
				listener.onError(errorType);
			} catch (RemoteException e) {
				logger.log(Level.SEVERE, "Unexpected exception on send error code", e);
			}
		}
	}

    /**
     * Keeps only root handlers whose toString is "JSLOGGER", opens the root logger to all levels
     * and adds a FixedAndroidHandler. Its flag comes from "log_enabled" in the test config and is
     * false when missing or not a boolean.
     */
    private void setNewHandlersToLogger() {
        Logger jsLogger = Logger.getLogger("");
        for (Handler h : jsLogger.getHandlers()) {
            if (!h.toString().equals("JSLOGGER")) {
                jsLogger.removeHandler(h);
            }
        }

        jsLogger.setLevel(Level.ALL);

        Boolean log_enabled = false;
        try {
            log_enabled = testConfig.has("log_enabled") && testConfig
                    .getBoolean("log_enabled");
        } catch (JSONException e) {
        }

        Handler logcatHandler = new FixedAndroidHandler(log_enabled);
        logcatHandler.setLevel(Level.ALL);
        jsLogger.addHandler(logcatHandler);
    }

	private void setState(State state) {
		this.state = state;
	}

	private void startImpl() {
		// NOT_AUTHORIZED is set before the thread starts so its first pass attempts a login.
		state = State.NOT_AUTHORIZED;
		alive.set(true);
		active.set(true);
		thread = new Thread(this);
		thread.start();
		logger.log(Level.INFO, "Service started");
	}

	// rethrows any throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any throwable, checked or not, leaves here
		// unchanged; the RuntimeException return type lets callers write "throw sneakyThrow(t)" so
		// the compiler accepts the path.
		throw (T) thrown;
	}
}
