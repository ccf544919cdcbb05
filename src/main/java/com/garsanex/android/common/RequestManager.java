/*
 * Builds, signs, sends and parses HTTP requests for the game client. The public request methods
 * build a Request2 through createRequest, which can replace the action with a signed query from
 * buildQueryParams. dispatchRequest then runs executeRequest on the calling thread, on one shared
 * queue thread or in an AsyncTask, and reports to a RequestListener. Signed requests pass their
 * random number to the listener as the request id, and the caller hands it back to parseResponse.
 * parseResponse checks the "hash=...&json=..." reply against signSecret and that number. The
 * constructor stores itself as the static instance, so getInstance returns null until a
 * RequestManager has been built.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2d.nodes.CCDirector;

public class RequestManager {

    private Context context;

    /**
     * skipSignCheck makes isSignatureValid accept any hash; skipRandCheck turns off the rand match
     * in parseResponse.
     */
    private boolean skipSignCheck = false;
    private boolean skipRandCheck = false;

    /**
     * Used in both directions: it starts the MD5 input in buildQueryParams and is appended to the
     * JSON text in isSignatureValid.
     */
    private String signSecret;

    /**
     * Set by the constructor, so the most recently built RequestManager is the one getInstance
     * returns.
     */
    private static RequestManager instance;

    // When set (system property island.server, e.g. http://127.0.0.1:8080), every request goes to
    // that server instead of the host its URL names.
    private static final String serverOverride = System.getProperty("island.server");

    /**
     * Concurrent because dispatchRequest adds from caller threads while the queue thread polls.
     */
    private ConcurrentLinkedQueue<Request2> requestQueue;
    /**
     * Non-null while a worker thread is draining requestQueue; the worker clears it when the queue
     * is empty so the next queued dispatch starts a new thread.
     */
    private Thread queueThread = null;

    public static RequestManager getInstance() {
        return instance;
    }

    public static RequestManager instance() {
        return getInstance();
    }

    /**
     * Contract used by dispatchRequest: onRawResponse gets the request id and body on success,
     * getUidList is the failure callback, onProgress receives the whole buffer read so far after
     * each chunk, and isCancelled is polled between reads.
     */
    public interface RequestListener {
        public void getUidList();
        public void onRawResponse(int requestId, byte[] responseBody);
        public void onProgress(ByteArrayOutputStream responseStream);
        public boolean isCancelled();
    }

    public static class CancellableRequestListener implements RequestListener {

        /**
         * Volatile because it is set on a caller thread and read on the network thread inside
         * executeRequest.
         */
        protected volatile boolean cancelled = false;

        @Override
        public void onRawResponse(int requestId, byte[] responseBody) {}

        @Override
        public void onProgress(ByteArrayOutputStream responseStream) {}

        @Override
        public void getUidList() {}

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Despite its name it only sets the cancel flag; true makes executeRequest stop after its
         * next read and report failure.
         */
        public void updateRetryIndex(boolean cancelled) {
            this.cancelled = cancelled;
        }

    }

    /**
     * Maps the raw callbacks: onRawResponse to onSuccess, getUidList to onFailure, onProgress to
     * onDataReceived. dispatchRequest calls onPreExecute on the dispatching thread before the
     * request runs.
     */
    public static class RequestAdapter implements RequestListener {

        protected volatile boolean mCancelFlag = false;

        /**
         * status receives the request id, which is the random number for signed requests and 0
         * otherwise.
         */
        public void onSuccess(int status, byte[] response) {}

        public void onFailure() {}

        public void onPreExecute() {}

        public boolean getCancelFlag() {
            return mCancelFlag;
        }

        public void setCancelFlag(boolean value) {
            mCancelFlag = value;
        }

        @Override
        public void onRawResponse(int requestId, byte[] responseBody) {
            onSuccess(requestId, responseBody);
        }

        public void onDataReceived(ByteArrayOutputStream data) {}

        @Override
        public void onProgress(ByteArrayOutputStream responseStream) {
            onDataReceived(responseStream);
        }

        @Override
        public void getUidList() {
            onFailure();
        }

        @Override
        public boolean isCancelled() {
            return getCancelFlag();
        }
    }

    public RequestManager(Context ctx)
    {
        context = ctx;
        signSecret = "SIGN_SECRET_PLACEHOLDER";
        requestCount = 0;

        requestQueue = new ConcurrentLinkedQueue<Request2>();

        instance = this;
    }

    static String serverUrl(String url) throws MalformedURLException {
        if (serverOverride == null || url == null) {
            return url;
        }
        return serverOverride + new URL(url).getFile();
    }

    public void setSkipSignCheck(boolean value) {
        skipSignCheck = value;
    }

    public void setSkipRandCheck(boolean value) {
        skipRandCheck = value;
    }

    public void setIgnoreHash(boolean value) {
        setSkipSignCheck(value);
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public int getVersionCode() {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {}
        return versionCode;
    }

    public String getVersionName() {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {}
        return versionName;
    }

    /**
     * Asks InstallationId for the GUID with the director's activity. If that yields null, udid
     * becomes the empty string and one retry is made. The result is the retry's value, or the
     * empty string if the retry throws.
     */
    public String getUdid() {
        String udid = null;
        Activity activity = CCDirector.sharedDirector().getActivity();
        try {
            udid = InstallationId.getGuid(activity);
        } catch (Exception e) {
			e.printStackTrace();
        }
        if (udid==null) {
        	udid = "";
            try {
                udid = InstallationId.getGuid(activity);
            } catch (Exception e1) {}
        }
        return udid;
    }

    /**
     * Builds two strings from the same fields. The first is the MD5 input: signSecret, imei and
     * action, then the "&imsi=...&...user_id_old=..." fields, with randStr glued directly after
     * the last value. The second is the query that is sent, carrying rand and the resulting hash.
     * For signed requests action already contains "&" plus getClientInfo, so the client info is
     * both hashed and sent inside it.
     */
    private String buildQueryParams(String action, int rand)
    {
        String aid = ServiceLocator.getGameService().getAID();

        // These defaults survive only if the TelephonyManager calls throw; a null subscriber id
        // becomes the empty string below.
        String imei = "0";
        String imsi = "0";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager.getDeviceId();
            imsi = manager.getSubscriberId();
        } catch (Exception e) {}
        if (imsi == null) {
        	imsi = "";
        }

        int signHash = AndroidHelpers.getAppHashCode(context);
        String signHash_s = String.valueOf(signHash);

        // Cast to String, so a non-string config_version throws from here.
        String cver = (String) StaticInfo.instance().getPvP().get("config_version");

        String randStr = "" + rand;
        String userId = null;

        if (ServiceLocator.getProfileState() != null) {
            userId = ServiceLocator.getProfileState().getSaveID();
        }

        if (userId == null) {
        	userId = "";
        }

        // The server must rebuild this exact concatenation; any change in field order or
        // separators changes the MD5.
        StringBuilder sb = new StringBuilder(200);
        sb.append(signSecret);
        sb.append("");
        sb.append(imei);
        sb.append(action);
        sb.append(String.format("&imsi=%s&", imsi));
        sb.append(String.format("uniq=%s&", InstallationId.getInstallationId(context)));
        sb.append(String.format("guid=%s&", InstallationId.getGuid(context)));
        sb.append(String.format("version=%d&", getVersionCode()));
        sb.append(String.format("ver=%s&", getVersionName()));
        sb.append(String.format("saveID=%s&", userId));
        sb.append(String.format("signHash=%s&", signHash_s));
        sb.append(String.format("cver=%s&", cver));
        sb.append(String.format("aid=%s&", aid));
        sb.append(String.format("user_id_old=%s", ServiceLocator.getSocial().myPlayerId()));
        // No separator: with user_id_old=7 and rand 123456789 the input ends
        // "user_id_old=7123456789".
        sb.append(randStr);
        String hash = Md5Util.md5(sb.toString());

        // The sent query repeats the hashed fields and adds udid (always empty here), rand, hash
        // and action up front.
        StringBuilder sb2 = new StringBuilder(200);
        sb2.append(String.format("udid=%s&", ""));
        sb2.append(String.format("imei=%s&", imei));
        sb2.append(String.format("rand=%s&", randStr));
        sb2.append(String.format("hash=%s&", hash));
        sb2.append(String.format("action=%s&", action));
        sb2.append(String.format("imsi=%s&", imsi));
        sb2.append(String.format("uniq=%s&", InstallationId.getInstallationId(context)));
        sb2.append(String.format("guid=%s&", InstallationId.getGuid(context)));
        sb2.append(String.format("version=%d&", getVersionCode()));
        sb2.append(String.format("ver=%s&", getVersionName()));
        sb2.append(String.format("saveID=%s&", userId));
        sb2.append(String.format("signHash=%s&", String.valueOf(signHash)));
        sb2.append(String.format("cver=%s&", cver));
        sb2.append(String.format("aid=%s&", aid));
        sb2.append(String.format("user_id_old=%s", ServiceLocator.getSocial().myPlayerId()));
        return sb2.toString();
    }

    /**
     * Per-request holder: createRequest fills url and body, callers set timeout, listener and
     * ignoreCache, and executeRequest fills response. requestId stays 0 unless a signed request
     * sets it.
     */
    private class Request2 {
        URL url;
        int timeout;
        RequestListener listener;
        String body;
        byte[] response;
        int requestId;
        boolean ignoreCache;
    };

    /**
     * When buildParams is true, postString is replaced by the signed query. For a GET the query is
     * appended to the URL after "?", and for a POST it becomes the body. Returns null if the URL,
     * after serverUrl, cannot be parsed. Timeout and listener are left for the caller to set.
     */
    private Request2 createRequest(String urlString, String postString, boolean isGet, boolean buildParams, int rand)
    {
        Request2 request = new Request2();
        if (buildParams) {
            postString = buildQueryParams(postString, rand);
        }

        String log = urlString;
        boolean isPost = postString != null && !postString.equals("");
        if(isPost) {
            log = urlString + "?" + postString;
        }
        // Short lines go to verbose logging and longer ones to info through logInfo.
        if (log.length()<4000) {
            Log.v("request:", log);
        } else {
            logInfo("request:", log);
        }

        if (isGet && postString != null && !postString.equals("")) {
            urlString = urlString + "?" + postString;
        }

        try {
            request.url = new URL(serverUrl(urlString));
            // A POST keeps postString even when it is empty, and a non-null body makes
            // executeRequest write it.
            if (!isGet) {
                request.body = postString;
            }
        } catch (MalformedURLException e) {
            if(urlString!=null)
                Log.e("RequestManager",urlString);
            else
                Log.e("RequestManager","urlString == null");
            e.printStackTrace();
            return null;
        }

        return request;
    }

    /**
     * Only the connect timeout is set; 0 means no limit for URLConnection. The body is written
     * with the platform default charset. The response is read in 4096-byte chunks into one buffer.
     * Any exception, including cancellation, is logged and makes the result false, with response
     * left unset.
     */
    private boolean executeRequest(Request2 request)
    {
        boolean isSuccess = true;
        URL url = request.url;

        try {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(request.timeout);
            conn.setRequestProperty("Connection", "close");
            if (request.ignoreCache) {
                conn.setUseCaches(false);
            }
            // Enabling output is what makes an HTTP URLConnection send a POST; without a body the
            // request stays a GET.
            if (request.body != null) {
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(request.body);
                wr.flush();
                wr.close();
            }

            ByteArrayOutputStream content = new ByteArrayOutputStream();

            InputStream in = new BufferedInputStream(conn.getInputStream());
            byte[] buf = new byte[4096];
            int rc = in.read(buf);
            while (rc > -1 ) {
                content.write(buf, 0, rc);
                if (request.listener!=null)
                    request.listener.onProgress(content);
                rc = in.read(buf);
                // The cancel check follows each read, so a chunk read just before cancellation is
                // not passed to onProgress; the InterruptedException lands in the catch below and
                // the listener gets the failure callback.
                if (request.listener!=null && request.listener.isCancelled())
                    throw new InterruptedException("cancelled by user");
            }
            content.flush();

            request.response = content.toByteArray();
            if ((request.response).length<4000) {
                Log.v("RequestManager", "Request from " + request.url.getHost() + request.url.getPath() + " success: " + new String(request.response));
            } else {
                logInfo("RequestManager", new String(request.response));
            }
        } catch (Exception e) {
            Log.v("RequestManager", "Request failed: " + e.getLocalizedMessage());
            isSuccess = false;
        }

        return isSuccess;

    }

    int requestCount;

    public static void logInfo(String head,String s) {
            Log.i(head, s);
    }

    /**
     * onPreExecute runs first, on the caller's thread, for every option, even an unknown one.
     */
    private void dispatchRequest(final Request2 request, int threadOption)
    {
        if (request.listener instanceof RequestAdapter) {
            ((RequestAdapter) request.listener).onPreExecute();
        }
        // Blocks the caller until the request and its callback finish.
        if (threadOption==THREAD_OPTION_CURRENT) {
            boolean success = executeRequest(request);
            if (request.listener != null) {
                if(success) {
                    request.listener.onRawResponse(request.requestId, request.response);
                } else {
                    request.listener.getUidList();
                }
            }
        } else if (threadOption==THREAD_OPTION_QUEUE) {
            // Added before the thread check so a running worker can pick it up. With a single
            // worker, queued requests run one at a time in FIFO order, and callbacks run on that
            // worker.
            requestQueue.add(request);
            if (queueThread==null) {
                queueThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Request2 currentRequest;
                        while ((currentRequest = requestQueue.poll())!=null) {
                            boolean success = executeRequest(currentRequest);
                            if (currentRequest.listener!=null) {
                                if(success) {
                                    currentRequest.listener.onRawResponse(currentRequest.requestId, currentRequest.response);
                                } else {
                                    currentRequest.listener.getUidList();
                                }
                            }
                        }
                        queueThread = null;
                    }
                });
                queueThread.start();
            }
        } else if (threadOption==THREAD_OPTION_ASYNC_TASK) {
            // executeRequest runs off the main thread and the callbacks run in onPostExecute on
            // the main thread. Success here also needs a non-null response.
            new AsyncTask<Request2, Void, Void>() {

            	private Request2 current;
            	private boolean success;
                @Override
                protected Void doInBackground(Request2... params) {
                	current = params[0];
                	success = executeRequest(current);
                	return null;
                }
                protected void onPostExecute(Void result) {
                	if (current.listener!=null) {
                    	if(success && current.response != null) {
                    		current.listener.onRawResponse(current.requestId, current.response);
                    	} else {
                    		current.listener.getUidList();
                    	}
                    }
                };
            }.execute(request);
        } else {
            // The request is dropped and no listener callback follows.
            Log.e("RequestManager: ", "unknown threadOption!");
        }
    }

    /**
     * Returns a query fragment such as
     * "model=X&res=720x1280&sysver=30&time=1700000000&lang=en&country=US&ds=4096000". The display
     * size and free space are read at call time.
     */
    private String getClientInfo()
    {
        String model = android.os.Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        String resolution = String.format("%dx%d", width, height);

        String version = "" + android.os.Build.VERSION.SDK_INT;
        try {
            version = URLEncoder.encode(version, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // Milliseconds times 0.001, truncated to whole seconds: 1700000000123 becomes 1700000000.
        String time = String.format("%d", (long)(System.currentTimeMillis() * 0.001));
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // A blank country, empty or one or two spaces, is replaced from the language: "en" gives
        // "EN_L".
        if(country.length()==0 || country.equals(" ") || country.equals("  ")) {
            country = lang.toUpperCase() + "_L";
        }

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes on the data partition: 4096-byte blocks times 1000 available blocks gives
        // "4096000".
        String ds = "" + (blockSize * availableBlocks);

        String info = String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s&ds=%s", model, resolution, version, time, lang, country, ds);

        return info;
    }

    /**
     * Unsigned: buildParams is false, so the random number is never used and requestId stays 0.
     */
    private void sendRequest(String url, String body, int timeout, boolean isGet, int threadOption, RequestListener listener) {
        Request2 request = createRequest(url, body, isGet, false, AndroidHelpers.random_int(100000000, 999999999));
        if (request == null) {
            return;
        }
        request.timeout = timeout;
        request.listener = listener;
        dispatchRequest(request, threadOption);
    }

    private void sendSignedRequest(String url, String action, int timeout, boolean isGet, boolean addInfo, int threadOption, RequestListener listener) {
        sendSignedRequest(url, action, timeout, isGet, addInfo, threadOption, listener, false);
    }

    /**
     * Appends "&" plus the client info to the action. When addInfo is true the combined string is
     * hashed with rand, and rand becomes the request id that parseResponse later needs. Every
     * public caller passes addInfo true.
     */
    private void sendSignedRequest(String url, String action, int timeout, boolean isGet, boolean addInfo, int threadOption, RequestListener listener, boolean ignoreCache) {
        int rand = AndroidHelpers.random_int(100000000, 999999999);
        Request2 request = createRequest(url, action + "&" + getClientInfo(), isGet, addInfo, rand);
        if (request == null) {
            return;
        }
        request.timeout = timeout;
        request.listener = listener;
        request.ignoreCache = ignoreCache;
        if(addInfo) {
            request.requestId = rand;
        }
        dispatchRequest(request, threadOption);
    }

    /**
     * Values for threadOption in dispatchRequest: run on the calling thread, on the shared queue
     * thread, or in an AsyncTask.
     */
    static public final int THREAD_OPTION_CURRENT = 0;
    static public final int THREAD_OPTION_QUEUE = 1;
    static public final int THREAD_OPTION_ASYNC_TASK = 2;

    /*
     * threadOption может принимать значения THREAD_OPTION_*
     */
    public void requestPost(String url, String postString, int timeout, int threadOption, RequestListener listener)
    {
        sendSignedRequest(url, postString, timeout, false, true, threadOption, listener);
    }

    public void requestGet(String url, String postString, int timeout, int threadOption, RequestListener listener)
    {
        sendSignedRequest(url, postString, timeout, true, true, threadOption, listener);
    }

    public void sendPostRequest(String url, String postString, int timeout, int threadOption, RequestListener listener)
    {
        requestPost(url, postString, timeout, threadOption, listener);
    }

    public void sendGetRequest(String url, String postString, int timeout, int threadOption, RequestListener listener)
    {
        requestGet(url, postString, timeout, threadOption, listener);
    }

    /**
     * Same signed GET as sendGetRequest, but ignoreCache turns off URLConnection caching.
     */
    public void sendGetRequest(String url, String postString, int timeout, int threadOption, RequestListener listener, boolean ignoreCache)
    {
        sendSignedRequest(url, postString, timeout, true, true, threadOption, listener, ignoreCache);
    }

    public void sendCommonRequest(String url, int timeout, int threadOption, RequestListener listener)
    {
        requestUrl(url, timeout, threadOption, listener);
    }

    public void sendSimpleGetStat(String url, String postString, int timeout, boolean isGet)
    {
        requestInBackground(url, postString, timeout, isGet);
    }

    /**
     * Always a GET; includeDefaultData chooses between the unsigned path and the signed path.
     */
    public void request(String url, String action, int timeout, int threadOption, RequestListener listener, boolean includeDefaultData)
    {
        if (!includeDefaultData) {
            sendRequest(url, action, timeout, true, threadOption, listener);
        } else {
            sendSignedRequest(url, action, timeout, true, true, threadOption, listener);
        }
    }

    /**
     * isGet does not pick the HTTP method here: createRequest always receives true, so postString
     * goes into the URL unsigned. isGet only chooses the queue thread (true) or the calling thread
     * (false). No listener is attached.
     */
    public void requestInBackground(String url, String postString, int timeout, boolean isGet) {
        Request2 request2 = createRequest(url,postString,true,false,0);
        if (request2 == null) {
            return;
        }
        request2.timeout = timeout;
        dispatchRequest(request2, isGet ? RequestManager.THREAD_OPTION_QUEUE : RequestManager.THREAD_OPTION_CURRENT);
    }

    private boolean isSignatureValid(String requestSign, String stringToCell)
    {
        // The expected sign is MD5 of the JSON text as received followed by signSecret. The MD5 is
        // computed even when skipSignCheck is set.
        String realSign = Md5Util.md5(stringToCell + signSecret);
        return skipSignCheck || requestSign.equals(realSign);
    }

    public HashMap<String, Object> parseJSONResponse(int rand, String response)
    {
        return parseResponse(rand, response);
    }

    /**
     * Expects "hash=<md5>&json=<json>" after trimming. For "hash=ab&json={...}", the text before
     * the first "&" splits into ["hash","ab"], and the rest must begin with exactly "json=". The
     * JSON may contain "&" and "=" freely, since only the first of each is used as a split point.
     * Returns null on any format, signature, parse or rand failure. A server error returns only
     * its code and message.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> parseResponse(int rand, String response)
    {
        String responseStr = response.trim();

        HashMap<String, Object> result = null;

        int p = responseStr.indexOf("&");
        if (p == -1 || p == 0) {
            return null;
        }

        // The first key only has to contain "hash", but a value containing "=" splits into more
        // than two parts and is rejected.
        String[] hashValues = responseStr.substring(0, p).split("=");
        if (hashValues.length != 2) {
            return null;
        }
        if (!hashValues[0].contains("hash")) {
            return null;
        }

        String jsonString = responseStr.substring(p+1);
        p = jsonString.indexOf("=");
        if (p == -1 || p < "json".length()) {
            return null;
        }
        if (!jsonString.substring(0, p).equals("json")) {
            return null;
        }
        jsonString = jsonString.substring(p+1);

        if (!isSignatureValid(hashValues[1], jsonString)) {
            return null;
        }

        // First used only for its HashMap class as the target type, then replaced by a fresh map
        // if an error is returned.
        HashMap<String, Object> ex = new HashMap<String, Object> ();
        // Gson keeps its own adapter for Object, so the deserializer is applied directly and
        // nested values come back as HashMap, ArrayList, Integer, Long or Double.
        final JsonObjectDeserializer deserializer = new JsonObjectDeserializer();
        // Routes nested deserialization back through the same deserializer, so inner objects and
        // arrays get the same treatment as the top level.
        JsonDeserializationContext context = new JsonDeserializationContext() {
            @SuppressWarnings("unchecked")
            public <T> T deserialize(JsonElement json, Type typeOfT) {
                return (T) deserializer.deserialize(json, typeOfT, this);
            }
        };

        HashMap<String, Object> parsed;

        try {
        	// Invalid JSON, or a top level that is not a HashMap, throws and is turned into null.
        	parsed = (HashMap<String, Object>)deserializer.deserialize(JsonParser.parseString(jsonString), ex.getClass(), context);
        } catch (Exception e) {
        	return null;
        }

        /*
         * Проверка на ошибку в ответе сервера
         *
         * Если есть ошибка, возвращаем ее код и [опционально] сообщение
         */
        try {
            // A non-zero Integer "error" returns only the code and any non-empty "msg", skipping
            // the rand check. A value that is not an Integer throws ClassCastException, which is
            // ignored, so parsing goes on as if there were no error.
            Integer errorCode = (Integer)parsed.get("error");
            if (errorCode != null && errorCode != 0) {
                ex = new HashMap<String, Object> ();
                ex.put("error", errorCode);
                if (parsed.containsKey("msg")) {
                    String errorMsg = (String)parsed.get("msg");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        ex.put("msg", errorMsg);
                    }
                }
                return ex;
            }
        } catch (Exception e) { }

        if (!skipRandCheck)
        {
        	try {
        		// rand must be a JSON string: "rand":"123456789" passes when rand is 123456789,
        		// while a numeric rand fails the cast and gives null.
        		String randStr = (String)parsed.get("rand");
        		if (randStr == null) {
        			parsed = null;
        		} else {
                    // responseRand is unboxed when compared with the int rand, so the values are
                    // compared, not object identity.
                    Integer responseRand = Integer.valueOf(Integer.parseInt(randStr));

        			if (responseRand != rand) {
                        parsed = null;
        			}
                }
            }
        	catch (Exception e) {
        		e.printStackTrace();
        		parsed = null;
        	};
        }

        result = parsed;

        return result;
    }

    /**
     * Queues a GET to a fixed URL only when a network is present. On success it sets
     * firstRunRequestSended in ApplicationPrefsFile, and a failure leaves that flag as it was. The
     * flag is not read here.
     */
    public void sendInstallNotification()
	{
		if(!isNetworkAvailable())
		{
			return;
		}
        requestUrl("http://install.example/install.php?android-64", 10000, THREAD_OPTION_QUEUE, new RequestListener() {

            @Override
            public void onRawResponse(int requestId, byte[] responseBody) {
                Activity activity = CCDirector.sharedDirector().getActivity();
                SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("firstRunRequestSended", true);
                edit.commit();
            }

            @Override
            public void getUidList() {
            }

            @Override
            public void onProgress(ByteArrayOutputStream responseStream) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }});
    }

    public void sendFirstRunRequest()
    {
        sendInstallNotification();
    }

    /**
     * Sends urlStr as given, with no added fields, signing or body, so requestId is 0. The log
     * shows the URL before serverUrl is applied.
     */
    public void requestUrl(String urlStr, int timeout, int threadOption, RequestListener listener)
    {
        Request2 request = new Request2();

        request.timeout = timeout;
        request.listener = listener;

        try {
            request.url = new URL(serverUrl(urlStr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        Log.v("request:", urlStr);

        dispatchRequest(request, threadOption);
    }

    public boolean isOnline()
    {
        return isNetworkAvailable();
    }

    /**
     * Any exception, such as no active network giving a null NetworkInfo or the director having no
     * activity, yields false.
     */
    public boolean isNetworkAvailable()
    {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) CCDirector.sharedDirector().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {}
        return connected;
    }

}
