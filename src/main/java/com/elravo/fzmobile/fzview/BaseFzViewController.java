/*
 * Bridges JavaScript in the app's web views to native Android behaviour. Pages call the
 * @JavascriptInterface methods directly, or send a JSON envelope to command(String), which parses
 * it and routes the call by name through command(String, JSONArray). Query-style commands take a
 * JavaScript callback name in their params and answer by building a ";callback(result);" snippet,
 * which executeJs runs on the UI thread. Shared state lives outside the class: key-value
 * properties through IoHelper, the view's sibling controllers (main, hidden, loading,
 * notification, event) and the view's observable, which receives hide, user-data, reward and count
 * events. Work that touches views is posted to the UI thread because WebView delivers JavaScript
 * interface calls on a separate thread.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.elravo.fzmobile.AjaxTemplate;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * executeJs and scaleWebView act on whatever getWebView() returns for the instance, so the same
 * bridge code can target different web views depending on which controller received the call.
 */
abstract class BaseFzViewController extends FzViewController {
	
	/**
	 * Command names accepted by command(String, JSONArray); the "method" value must equal one of
	 * them exactly, since matching uses case-sensitive String.equals.
	 */
	public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
	public static final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
	public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
	public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
	public static final String COMMAND_LOAD_EVENT = "loadEvent";
	public static final String COMMAND_CAN_RUN_NATIVE_SCRIPT = "canRunNativeScript";
	public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";
	public static final String COMMAND_RUN_NATIVE_SCRIPT = "runNativeScript";
	public static final String COMMAND_GET_PLAYER_INFO = "getPlayerInfo";
	
	/**
	 * Keys of the envelope parsed by command(String): "method" holds the command name and "params"
	 * a JSON array of positional arguments, e.g. {"method":"retry","params":[]}.
	 */
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_METHOD_NAME = "method";
	public static final String COMMAND_GET_OPERATOR_NAME = "getMobileOperator";
	public static final String COMMAND_IS_PUSHES_ALLOWED = "isPushesAllowed";
	public static final String COMMAND_IS_NOTIFICATIONS_ALLOWED = "isNotificationsAllowed";
	
	public static final String COMMAND_GET_GL_RENDER_VERSION = "getRendererVersion";
	public static final String COMMAND_SHOW_NOTIFICATION_DATA = "showNotificationData";
	public static final String COMMAND_RECEIVE_NEWS_UPDATE = "onNewsCountChange";
	public static final String COMMAND_SHARE_DATA = "shareData";

    /**
     * Compiled once in the static block and shared by all instances; canOpenUrl uses it to decide
     * whether to scan installed apps for a string.
     */
    private static final Pattern pathPattern;
    // matches package-like names such as com.example.app
    private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
    /**
     * Base name of the file shareData writes to app storage; the extension comes from the image
     * URL or MIME type, so a later share of the same type reuses the same file name.
     */
    private static final String SHARE_DATA_TEMP_FILE = "SharedImage";
    /**
     * Each instance gets the logger for the same name, so messages from every subclass share one
     * logger.
     */
    private final Logger logger = Logger.getLogger("BaseFzViewController");

    public BaseFzViewController(FzView view) {
		super(view);
	}
	
	static{
	    pathPattern = Pattern.compile(JAVA_PATH_PATTERN_STR);
	}
	
	/**
	 * Acts only when the stored settings are in debug mode: it copies every setting except the
	 * host, closes the UI, sends a back key to the view and restarts FzService with the new
	 * settings under "KEY_SETTINGS". A missing file, a load error or null settings is logged, and
	 * the current server stays in use.
	 */
	@JavascriptInterface
	public void changeDevelopmentServer(final String host) {
		getFzView().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Settings setting = null;
				try {
					// Settings come from the object saved under "ServiceSettings"; without them
					// there are no keys or versions to copy, hence the early returns.
					setting = (Settings) IoHelper.loadObject(getContext(), "ServiceSettings");
				} catch (FileNotFoundException e) {
					logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
					return;
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
					return;
				}
				if (setting == null) {
					logger.log(Level.SEVERE, "Couldn't find local copy of service settings");
				} else if (setting.getGameValuesProvider().isDebugMode()) {
                    Settings newSetting = new Settings(
                            host,
                            setting.getGameValuesProvider().getConsumerKey(),
                            setting.getGameValuesProvider().getConsumerSecret(),
                            setting.getGameValuesProvider().getGameVersion(),
                            setting.getGameValuesProvider().getPlayerLevel(),
                            setting.getGameValuesProvider().isDebugMode());
                    closeFunzay();
                    getFzView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    Intent startIntent = new Intent(getContext(), FzService.class);
                    startIntent.putExtra("KEY_SETTINGS", newSetting);
                    getContext().startService(startIntent);
				}
				
			}
		});
	}
	
	/**
	 * Does nothing when the main web view is not VISIBLE, so onHide is reported only for a call
	 * that found the view shown. Runtime exceptions are logged instead of propagating, because
	 * this body runs on the UI thread.
	 */
	@JavascriptInterface
	public void closeFunzay() {
		getFzView().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
                        getFzView().getControllerMain().hideFunzai();

                        logger.log(Level.FINE, "closeFunzay");

                        getFzView().getObservable().onHide();
                    }
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, "Some error at BaseFzViewController.closeFunzay", ex);
                }
            }
        });
	}

	/**
	 * A missing "method" or "params" key, or malformed JSON, raises JSONException; the whole call
	 * is then logged and dropped without reaching the dispatcher.
	 */
	@JavascriptInterface
	public void command (String jsontext){
        try {
            JSONObject param = new JSONObject(jsontext);
            String command = param.getString(COMMAND_METHOD_NAME);
            JSONArray args = param.getJSONArray(COMMAND_PARAMS);
            if (command != null) {
                command(command, args);
            }
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "Invalid command: " + jsontext, ex);
        }
	}
	
	/**
	 * Takes data from the page and forwards it to the observable's onUserData; nothing is returned
	 * to the caller.
	 */
	@JavascriptInterface
	public void getUserData (String data){
		logger.log(Level.FINE, "Base user data: " + data);
		getFzView().getObservable().onUserData(data);
	}
	
	/**
	 * Both size getters return the view's measured size, which scaleWebView also uses as the base
	 * for its enlarged layout.
	 */
	@JavascriptInterface
	public int getWebviewHeight () {
		return getFzView().getHeightMeasured();
	}

	@JavascriptInterface
	public int getWebviewWidth () {
		return getFzView().getWidthMeasured();
	}

	/**
	 * Cancels a posted notification by its id through the system NotificationManager.
	 */
	@JavascriptInterface
	public void hideNotificationById (int nid) {
		((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nid);
	}

    @JavascriptInterface
    public void onEventsCountChange(int eventsCount) {
        logger.log(Level.FINE, "Events count changed: " + eventsCount);

        // The count is stored under "events_number" before observers are notified, so listeners
        // that read the property already see the new value.
        IoHelper.setProperty(getContext(), "events_number", Integer.toString(eventsCount));

        this.<IFzViewEvents>getFzView().getObservable().onEventsCountChange(eventsCount);
    }

	@JavascriptInterface
	public void onJsMessage (String msg) {
		logger.log(Level.FINE, "JsMessage: " + msg);

		// The sender is tagged with this controller's runtime class name, so the receiver can tell
		// which concrete controller the message came from.
		getFzView().getController().onJsMessage(getClass().getName(), msg);
	}

    @JavascriptInterface
    public void onLoadingClose() {
        getFzView().getControllerLoading().onLoadingClose();
    }

	@JavascriptInterface
	public void openURL(String url) {
		logger.log(Level.FINE, "openURL");

        // The URL goes to whichever app handles ACTION_VIEW; when none resolves it, startActivity
        // throws ActivityNotFoundException, a RuntimeException that is logged here.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            getContext().startActivity(i);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", ex);
        }
	}

    /**
     * Stores data as key-value pair in persistent storage.
     *
     * @param key the key under which to store the value.
     * @param value the value of the property.
     */
	@JavascriptInterface
	public void persistentStorageSet(String key, String value) {
		logger.log(Level.WARNING, "persistentStorageSet " + key);
        // Writes the plain store, which persistentStorageGet reads unless its second param is
        // "true"; persistentStorageSecureSet writes the other store.
        IoHelper.setProperty(getFzView().getContext(), key, value);
	}

    /**
     * Writes through setProperty2, which persistentStorageGet reads back when its second param is
     * the string "true". Only pages can reach it directly, because command() has no entry for this
     * name.
     */
    @JavascriptInterface
    public void persistentStorageSecureSet(String key, String value) {
        logger.log(Level.WARNING, "persistentStorageSecureSet " + key);
        IoHelper.setProperty2(getFzView().getContext(), key, value);
    }

	/**
	 * queueNotification calls showNotification and nextNotification calls showNextNotification;
	 * any queuing order is kept by the notification controller, not here.
	 */
	@JavascriptInterface
	public void queueNotification (String text){
		this.getFzView().getControllerNotification().showNotification(text);
		logger.log(Level.WARNING, "queueNotification");
	}
	
	@JavascriptInterface
	public void nextNotification (){
		this.getFzView().getControllerNotification().showNextNotification();
	}
		
	@JavascriptInterface
	public void retry () {
		getFzView().getControllerMain().retry();
	}
	
	/**
	 * getLaunchIntentForPackage returns null for a package that is not installed or has no
	 * launcher activity, and in that case nothing is started.
	 */
	@JavascriptInterface
	public void runApp (String appId){
        try {
            logger.log(Level.FINE, "runAp " + appId);

            Context context = getContext();
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(appId);
            if (context != null && i != null) {
                context.startActivity(i);
            }
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", ex);
        }
	}

	@JavascriptInterface
	public void setResource(String name, int value){
		// The log label says "setResourceString", but the name and amount are passed to the
		// observable as a user reward.
		logger.log(Level.FINE, "setResourceString" + name + value);
	
		getFzView().getObservable().onUserReward(name, value);
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void setHardwareLayerEnabled(final boolean enabled) {
        // Posted to the view's queue because layer changes must run on the UI thread. false
        // selects a software layer, not LAYER_TYPE_NONE.
        getFzView().post(new Runnable() {
            @Override
            public void run() {
                getFzView().setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
            }
        });
	}
		
	@JavascriptInterface
	public void showErrorPage (String errorMessage) {
		String retry = LocalizedStrings.get(3);
		String exit = LocalizedStrings.get(4);
		// The template's ERROR_MESSAGE, RETRY and BACK_TO_GAME placeholders are filled in. Only
		// the message is HTML-encoded, and a null message appears as the text "null".
		final String html = AjaxTemplate.buildErrorPageHtml()
                .replace("ERROR_MESSAGE", errorMessage != null ? TextUtils.htmlEncode(errorMessage) : "null")
                .replace("RETRY", retry)
                .replace("BACK_TO_GAME", exit);

        // A hidden main web view is made visible and resumed before the page loads. Afterwards the
        // main controller is registered on that web view as the "FzClient" JavaScript object.
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSWebView wv = getFzView().getWebViewMain();

                if (wv.getVisibility() != View.VISIBLE) {
                    wv.setVisibility(View.VISIBLE);
                    getFzView().getControllerMain().resumeWebView();
                }
                wv.loadDataWithRoot(html);
                wv.addJavascriptInterface(getFzView().getControllerMain(), "FzClient");
            }
        });
	}
	
	/**
	 * The overloads default to an empty location and a null parameter; each ends in
	 * FzView.showFunzay with a Constants.Location built from the string.
	 */
	@JavascriptInterface
	public void showFunzay() {
        showFunzay("", null);
	}
	
	@JavascriptInterface
	public void showFunzay(String location) {
        showFunzay(location, null);
	}

    @JavascriptInterface
    public void showFunzay(String location, String parameter) {
        Constants.Location loc = new Constants.Location(location);
        getFzView().showFunzay(loc, parameter);
    }
	
	@JavascriptInterface
	public void showNotification (String notificationUrl){
        try {
            // URI.resolve against the service host: with a host path of /app/,
            // "/notifications/welcome" resolves to /notifications/welcome, while
            // "notifications/welcome" resolves to /app/notifications/welcome. Parse and service
            // errors are logged and nothing is queued.
            URI hostUri = new URI(getFzView().getFzService().getHost());
            URI notificationUri = hostUri.resolve(notificationUrl);
            getFzView().getControllerNotification().addNotificationToQueue(notificationUri);
        } catch (Exception ex){
           logger.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification",ex);
        }
	}
	
	@JavascriptInterface
	public void showWelcome (){
		// Queues the fixed welcome path through showNotification, so it is resolved against the
		// service host the same way.
		this.showNotification("/notifications/welcome");
	}

    /**
     * Dispatches a command by name.
     * @param command command name
     * @param params command params (json array)
     */
	protected void command (String command, JSONArray params){
		logger.log(Level.FINE, "command: calling method " + command);
 		// The chain compares exact strings. Commands that take arguments check params.length()
 		// first and silently ignore calls with too few entries; optInt falls back to 0 for a
 		// non-numeric entry.
 		if (command.equals(COMMAND_PERSISTENT_STORAGE_GET)){
			persistentStorageGet(params);
		} else if (command.equals(COMMAND_SUPPORT_EXTRA_GET)){
			supportExtraGet(params);
		} else if (command.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV)){
			executeJsInHiddedWebview(params);
		} else if (command.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV)){
			executeJSInMainWebView(params);
		} else if (command.equals(COMMAND_CAN_OPEN_URL)){
			canOpenUrl(params);
		} else if (command.equals(COMMAND_LOAD_EVENT)){
			loadEvent(params);
		} else if (command.equals(COMMAND_CAN_RUN_NATIVE_SCRIPT)){
			canRunNativeScript(params);
		} else if (command.equals(COMMAND_GET_GL_RENDER_VERSION)){
			getGlRendererVersion(params);
		} else if (command.equals(COMMAND_RUN_NATIVE_SCRIPT)){
			runNativeScript(params);
		} else if (command.equals(COMMAND_GET_PLAYER_INFO)){
			getPlayerInfo(params);
		} else if (command.equals(COMMAND_SHOW_NOTIFICATION_DATA)){
			showNotificationData(params);
		} else if (command.equals(COMMAND_IS_PUSHES_ALLOWED)){
			isPushesAllowed(params);
		} else if (command.equals(COMMAND_IS_NOTIFICATIONS_ALLOWED)){
			isNotificationsAllowed(params);
		} else if (command.equals(COMMAND_SHARE_DATA)){
			shareData(params);
        } else if (command.equals(COMMAND_GET_OPERATOR_NAME)) {
            getOperatorName(params);
        } else if (command.equals(COMMAND_RECEIVE_NEWS_UPDATE)) {
            updateUnreadedNews(params);
        } else if (command.equals("closeFunzay")){
			closeFunzay();
		} else if (command.equals("getUserData")){
            if (params.length() > 0) {
                getUserData(params.optString(0));
            }
		} else if (command.equals("onEventsCountChange")){
			if (params.length()>0) onEventsCountChange(params.optInt(0));
		}  else if (command.equals("onJsMessage")){
            if (params.length() > 0) {
                onJsMessage(params.optString(0));
            }
		}  else if (command.equals("onLoadingClose")){
			onLoadingClose();
		}  else if (command.equals("openURL")){
            if (params.length() > 0) {
                openURL(params.optString(0));
            }
		}  else if (command.equals("persistentStorageSet")){
            if (params.length() > 1) {
                persistentStorageSet(params.optString(0), params.optString(1));
            }
		}  else if (command.equals("queueNotification")){
			if (params.length()>0) queueNotification(params.optString(0));
		}  else if (command.equals("retry")){
			retry();
		} else if (command.equals("runApp")){
            if (params.length() > 0) {
                runApp(params.optString(0));
            }
		}  else if (command.equals("showErrorPage")){
            if (params.length() > 0){
                showErrorPage(params.optString(0));
            }
		}  else if (command.equals("showFunzay")){
			// The defaults mirror the overloads: a missing location becomes "" and a missing
			// second param becomes null.
			String location = params.length()>0?params.optString(0):"";
			String locationParams = params.length()>1?params.optString(1):null;
			showFunzay(location, locationParams);
		}  else if (command.equals("showNotification")){
            if (params.length() > 0){
			    showNotification(params.optString(0));
            }
		}  else if (command.equals("showWelcome")){
			showWelcome();
		} else {
			// An unknown name is not an error; the name and the params serialized as JSON text go
			// to the observable, so code outside this class can handle extra commands.
			getFzView().getObservable().didReceiveUnknownJSMessage(command, params.toString());
		}
	}
	
	/**
	 * Runs the script on the UI thread in getWebView()'s web view. Callers build snippets such as
	 * ";cb(true);", where the leading semicolon ends any statement before it.
	 */
	protected void executeJs (final String cmd){
		getFzView().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getWebView().executeJs(cmd);
			}
		});
	}

	/**
	 * Runs params[0] in the web view of the given controller instead of this one; when the first
	 * entry is missing, the JSONException is logged and nothing runs.
	 */
	protected void executeJsInWebView (JSONArray args, BaseFzViewController fzv) {
		try {
			fzv.executeJs(args.getString(0));
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception", e);
		}
	}

    /**
     * @return the context of the view
     */
    protected Context getContext() {
		return getFzView().getContext();
	}

    /**
     * Calls back with the player info's toString() as a literal argument, or null when the
     * observable has none; e.g. the callback "onInfo" with no player gives ";onInfo(null);".
     */
    private void getPlayerInfo(JSONArray params) {
        if (params.length() > 0) {
            String callback = params.optString(0);
            PlayerInfo info = getFzView().getObservable().getPlayerInfo();
            executeJs(MessageFormat.format(";{0}({1});", callback, (info != null ? info.toString() : "null")));
        }
    }
	
	/**
	 * Answers true or false, defaulting to false when there is no view; an empty callback name
	 * means no script is run.
	 */
	private void isNotificationsAllowed(JSONArray params) {
		if (params.length()>0) {
			String callback = params.optString(0);
			final FzView view = getFzView();
			boolean result = false;
			if (view!=null) {
				result = view.getController().getNotificationsAllowed();
			}
			
			if (callback != null && callback.length() > 0) {
				 executeJs(";" + callback + "(" + Boolean.toString(result) + ");");
			}
		}
	}

	/**
	 * Same shape as isNotificationsAllowed, but the answer is the controller's pushes flag.
	 */
	private void isPushesAllowed (JSONArray params) {
		if (params.length()>0) {
			String callback = params.optString(0);
			final FzView view = getFzView();
			boolean result = false;
			if (view!=null) {
				result = view.getController().getPushesAllowed();
			}
			
			if (callback != null && callback.length() > 0) {
				 executeJs(";" + callback + "(" + Boolean.toString(result) + ");");
			}
		}
	}
	
	/**
	 * Resets the main web view's scale to 1, then builds the page URI relative to the service
	 * host, appending comeFrom directly after "game". News and clans locations go into the path,
	 * while any other location goes after '#' on the host's own path. Example: densityDpi 320,
	 * comeFrom null and location L give "?density=320&comeFrom=game#L" resolved against the host.
	 */
	URI getMainViewUri(Constants.Location loc, String comeFrom) throws RemoteException, URISyntaxException{
		this.getFzView().getControllerMain().scaleWebView(1.0f);
		
		URI hostUri = new URI(getFzView().getFzService().getHost());
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// A null comeFrom becomes "", so the query then ends in "comeFrom=game".
		comeFrom = comeFrom!=null?comeFrom:"";
		
		URI target;
		if (loc.equals(Constants.Location.PAGE_NEWS)) {
			target = hostUri.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}", loc, metrics.densityDpi, comeFrom));
		} else if (loc.equals(Constants.Location.PAGE_CLANS)) {
			String playerData = "";
			PlayerInfo player = this.getFzView().getObservable().getPlayerInfo();
			if (player!=null) {
				// Long.toString keeps the id and scores free of MessageFormat's digit grouping,
				// which would turn 1234 into "1,234". The username is URI-encoded before it goes
				// into the query.
				playerData = MessageFormat.format("&user_id={0}&user_name={1}&user_scores={2}", Long.toString(player.getUserId()), 
						Uri.encode(player.getUsername()).toString(), Long.toString(player.getScores()));
			}
			target = hostUri.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}{3}", 
					loc, metrics.densityDpi, comeFrom, playerData));
		} else {
			target = hostUri.resolve(MessageFormat.format("?density={0}&comeFrom=game{1}#{2}", metrics.densityDpi, comeFrom, loc));
		}
		
		
		return target;
	}
	
	/**
	 * Expects params [array of strings, callback name] and answers with a JSON object that maps
	 * each string to whether an installed app with a launcher activity has exactly that package
	 * name. The launcher list is queried again for each string that matches the pattern.
	 */
	private void canOpenUrl (JSONArray params) {
		try {
			JSONArray urls = params.getJSONArray(0);
			JSONObject result = new JSONObject();
			
			for (int i=0; i< urls.length(); i++) {
				String url = urls.getString(i);
				if (pathPattern.matcher(url).find()) {
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					List<ResolveInfo> appsList = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
					// Each entry starts as false and becomes true only on an exact package-name
					// match; duplicate input strings collapse into one key.
					result.put(url, false);
					for (ResolveInfo info : appsList) {
						if (info.activityInfo.packageName.equals(url)) {
							result.put(url, true);
						}
					}
				} else {
					result.put(url, false);
				}
			}
			// JSONObject escapes "/" as "\/", and those escapes are turned back into "/" before
			// the object becomes the callback's literal argument.
			executeJs(MessageFormat.format(";{0}({1});", params.getString(1), result.toString().replace("\\/", "/")));
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception", e);
		}
	}
	
	/**
	 * Calls back with true when the reported renderer version is above zero, otherwise false; a
	 * missing callback entry is logged.
	 */
	private void canRunNativeScript (JSONArray params){
		try {
			executeJs(";" + params.getString(0) + "(" + Boolean.valueOf((NativeHelper.getRendererVersion() > 0)).toString() + ");");
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.canRunNativeScript unexpected json exception", e);
		}
	}
	
	/**
	 * Calls back with the raw integer version, and skips the call when the callback name is empty.
	 */
	private void getGlRendererVersion (JSONArray params){
		if (params.length()>0) {
			String callback = params.optString(0);
			int result = NativeHelper.getRendererVersion();
			
			if (callback != null && !callback.equals("")) {
				 executeJs(";" + callback + "(" + result + ");");
			}
		}
	}
	
	/**
	 * Forwards to executeJsInWebView with the hidden sibling controller, so the script runs there
	 * whichever view sent the command.
	 */
	private void executeJsInHiddedWebview (JSONArray params) {
    	executeJsInWebView(params, getFzView().getControllerHidden());
	}
	
	/**
	 * Same as the hidden-view variant, but targets the main controller's web view.
	 */
	private void executeJSInMainWebView (JSONArray params) {
    	executeJsInWebView(params, getFzView().getControllerMain());
	}
	
	/**
	 * Resolves params[0] against the view's host and shows the event with params[1] as the login;
	 * both entries are required, and any exception is logged.
	 */
	private void loadEvent (JSONArray params) {
		try {
			String url = params.getString(0);
			String login = params.getString(1);
			URI eventUrl = getFzView().getHost().resolve(url);
			
			getFzView().getControllerEvent().showEvent(eventUrl.toString(), login);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "BaseFzViewController.loadEvent unexpected exception", e);
		}
	}
	
	/**
	 * Queues the raw data string; unlike showNotification, it is not resolved against the host.
	 */
	private void showNotificationData (JSONArray params) {
		if (params.length() > 0) {
			String data = params.optString(0);
			getFzView().getControllerNotification().addNotificationDataToQueue(data);
		}
	}
	
	/**
	 * params[0] is the key. The literal "true" in params[1] selects the getProperty2 store written
	 * by persistentStorageSecureSet, otherwise the plain store is read; an unset key yields the
	 * text "null".
	 */
	private void persistentStorageGet (JSONArray params) {
		try {
			String key = params.getString(0);
            String value;
            if (params.length() > 1 && "true".equals(params.getString(1))) {
                value = IoHelper.getProperty2(getFzView().getContext(), key, "null");
            } else {
                value = IoHelper.getProperty(getFzView().getContext(), key, "null");
            }
			// Backslashes are doubled before quotes are escaped, so the value stays a
			// single-quoted JS literal: it's\x becomes it\'s\\x. Escaping quotes first would
			// double the backslash just added.
			value = value.replace("\\", "\\\\").replace("'", "\\'");
			// The callback name is read from params[1]; with only one entry, getString throws and
			// the exception is logged without any callback.
			executeJs(";" + params.getString(1) + "('" + value + "');");
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception", e);
		}
	}
	
	/**
	 * Only the category id is required; a success or error callback name that is absent is passed
	 * on as null.
	 */
	private void runNativeScript (JSONArray params) {
		if (params.length() > 0) {
			String categoryId = params.optString(0);
			String successCallback = params.length() > 1 ? params.optString(1) : null;
			String errorCallback = params.length() > 2 ? params.optString(2) : null;
			getFzView().getControllerEvent().showNativeEvent(categoryId, successCallback, errorCallback);
		}
	}
	
	/**
	 * For scale > 1 it enlarges the layout by the factor, centres it with negative margins and
	 * draws at 1/scale, so it still fills the measured area. A scale ≤ 1 restores fill-parent
	 * size, zero margins and scale 1. Example: measured width 400 and scale 2 give width 800,
	 * leftMargin (400-800)/2 = -200 and scaleX 0.5. Nothing happens below Honeycomb, where
	 * setScaleX does not exist.
	 */
	@SuppressLint("NewApi")
	void scaleWebView(final float scale) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		float targetScale = 1.0f;
    		
    		if (scale > 1) {
    			targetScale = 1/scale;
    		}
    		
    		// Layout params are rewritten only when the current scale differs from the target.
    		if (getWebView().getScaleX() != targetScale || getWebView().getScaleY() != targetScale) {
    			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getWebView().getLayoutParams();
    			
    			params.width = scale > 1 ? (int)(getWebviewWidth()*scale) : FrameLayout.LayoutParams.FILL_PARENT;
    			params.height = scale > 1 ? (int)(getWebviewHeight()*scale) : FrameLayout.LayoutParams.FILL_PARENT;
    			params.leftMargin = scale > 1 ? (getWebviewWidth() - params.width)/2 : 0;
    			params.topMargin = scale > 1 ? (getWebviewHeight() - params.height)/2 : 0;
    			
    			getWebView().setScaleX(targetScale);
    			getWebView().setScaleY(targetScale);
    			
    			getWebView().setLayoutParams(params);
    		}
    	}
    }
	
	/**
	 * Builds an ACTION_SEND chooser from params [text, optional image URL, optional callback JS].
	 * Without an image it shares plain text at once. With one, an AsyncTask writes the image to a
	 * file off the UI thread and opens the chooser in onPostExecute.
	 */
	private void shareData (JSONArray params) {
		if (params.length() > 0) {
			String text = params.optString(0);
			String imageUrl = params.length() > 1 ? params.optString(1) : null;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			final String callbackJS = params.length()>2 ? params.optString(2) : null;
		    if (imageUrl != null && imageUrl.length() != 0) {
		    	final Uri imagePath = Uri.parse(imageUrl);
		    	AsyncTask<Intent, Void, Intent> loadImage = new AsyncTask<Intent, Void, Intent>(){
					@SuppressLint("WorldReadableFiles")
					@Override
					protected Intent doInBackground (Intent... arg){
						Uri returnPath = null;
						Intent intent = arg[0];
						
						// Schemes starting with "http" or "ftp" are downloaded, and the extension
						// comes from the URL, so a URL ending in pic.png is saved as
						// SharedImage.png.
						if (imagePath.getScheme() != null && (imagePath.getScheme().startsWith("http") 
								|| imagePath.getScheme().startsWith("ftp"))){
							//external image;
							String fileName = SHARE_DATA_TEMP_FILE + "."
									+ MimeTypeMap.getFileExtensionFromUrl(imagePath.toString());
							try {
								InputStream net = new URL(imagePath.toString()).openStream();
								FileOutputStream os = getContext().openFileOutput(fileName, Context.MODE_WORLD_READABLE);
								IOUtils.copy(net, os);
								net.close();
								os.close();
								returnPath = Uri.fromFile(getContext().getFileStreamPath(fileName));
							} catch (FileNotFoundException e) {
								logger.log(Level.SEVERE, "File not found " + fileName);
								e.printStackTrace();
							} catch (MalformedURLException e) {
								logger.log(Level.SEVERE, "Bad url format " + imagePath);
								e.printStackTrace();
							} catch (IOException e) {
								logger.log(Level.SEVERE, "I/O Error on get data from url " + imagePath);
								e.printStackTrace();
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Some error on get data from url " + imagePath);
								e.printStackTrace();
							}	
						} else 
							if ("data".equals(imagePath.getScheme())) {
							String fileName = SHARE_DATA_TEMP_FILE;
							try {
								String dataUri = imagePath.toString().replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%");
								String[] dataItems = dataUri.split("#%#%#%");
								fileName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(dataItems[0]);
								byte[] decoded = Base64.decode(dataItems[1], Base64.DEFAULT);
								ByteArrayInputStream istream = new ByteArrayInputStream(decoded);
								FileOutputStream os = getContext().openFileOutput(fileName, Context.MODE_WORLD_READABLE);
								IOUtils.copy(istream, os);
								istream.close();
								os.close();
								returnPath = Uri.fromFile(getContext().getFileStreamPath(fileName));
							} catch (FileNotFoundException e) {
								logger.log(Level.SEVERE, "File not found " + fileName);
								e.printStackTrace();
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Some error on get data from base64string " + imagePath);
								e.printStackTrace();
							}
						}
						// If the fetch or decode failed, returnPath stays null; the chooser still
						// opens with only the text and no MIME type set on the intent.
						if (returnPath != null){
							intent.putExtra(Intent.EXTRA_STREAM, returnPath);
							intent.setType("image/*");
						}
						return intent;
					}
					@Override
					protected void onPostExecute(Intent result){
						// The callback JS runs in the hidden web view just before the chooser
						// opens.
						if (callbackJS != null && callbackJS.length()>0) 
							 getFzView().getControllerHidden().executeJs(callbackJS);
						getContext().startActivity(Intent.createChooser(result, LocalizedStrings.get(5)));
					}
				};
				loadImage.execute(intent);
		    } else {
		    	intent.setType("text/plain");
		    	getContext().startActivity(Intent.createChooser(intent, LocalizedStrings.get(5)));
		    }
		}
	}

    private void getOperatorName(JSONArray params) {
        try {
            String operator = DeviceInfo.getCarrierName(getContext());
            // The carrier name is passed to the callback in params[0] as a single-quoted string.
            executeJs(";" + params.getString(0) + "('" + operator + "');");
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.getOperatorName unexpected json exception", e);
        }
    }
	
	/**
	 * Reads the fixed "supportExtra" key from the plain store, escapes it as persistentStorageGet
	 * does and calls params[0] with it ("null" when unset).
	 */
	private void supportExtraGet (JSONArray params) {
		try {
			String value = IoHelper.getProperty(getFzView().getContext(), "supportExtra", "null");
			value = value.replace("\\", "\\\\").replace("'", "\\'");
			executeJs(";" + params.getString(0) + "('" + value + "');");
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.supportExtraGet unexpected json exception", e);
		}
	}

    private void updateUnreadedNews(JSONArray params) {
        if (params.length() > 0) {
            // Negative counts clamp to 0, and optInt gives 0 for a non-numeric entry; e.g. -3 is
            // stored as "news_number" = "0" before onNewsUpdate(0) fires.
            int count = Math.max(0, params.optInt(0));
            IoHelper.setProperty(getContext(), "news_number", Integer.toString(count));
            this.<IFzViewEvents>getFzView().getObservable().onNewsUpdate(count);
        }
    }
}
