/*
 * Builds the device and game parameter list for the init request, signs it with the consumer
 * secret, and sends it as a GET to the host's init path. login drives the flow. createParams
 * gathers values from DeviceInfo, IoHelper and the GameConfig. getHash is then polled with growing
 * pauses until the Signer yields a hash, which is appended as sig. A non-empty response may carry
 * a new fzudid, which replaces the stored one when it differs. An HTTP failure, or a hash that
 * never arrives, surfaces as LoginFailedException.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the params and obtains the security hash.
 *
 */
public final class LoginManager {
    private final Context context;
    /**
     * Supplies the consumer key, secret, game version and player level that are read when the
     * params are built and signed.
     */
    private final GameConfig gameValuesProvider;

    /**
     * Params.
     */
    private static final String DENSITY = "density";
    private static final String OS_VERSION = "osVersion";
    private static final String LANGUAGE = "language";
    private static final String LOCALE = "locale";

    private static final String SUPPORT_ID = "supportId";
    private static final String FZUDID = "fzudid";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String ANDROID_ID = "androidId";
    private static final String OS = "os";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String ACCOUNT_EMAIL = "email";
    private static final String CONSUMER_KEY = "consumerKey";
    private static final String GAME_VERSION = "gameVersion";
    private static final String PLAYER_LEVEL = "playerLevel";

 private static final String ADVERTISE_ID = "advertId";

    private static final String SIGNATURE = "sig";
    private static final String ANDROID = "android";

    private static final String INIT_PATH = "/v2/init";

    /**
     * Both arguments are required, so a null one fails here rather than later inside login.
     */
    public LoginManager(final Context context, final GameConfig gamePropsProvider) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        if (gamePropsProvider == null) {
            throw new NullPointerException("gameValuesProvider must not be null");
        }
        this.context = context;
        this.gameValuesProvider = gamePropsProvider;
    }

    /**
     * Blocks the calling thread during the signing retries, which can add up to several seconds,
     * and then during the HTTP call.
     */
    public void login(final URI host) throws LoginFailedException, IOException {
        if (host == null) {
            throw new NullPointerException("host must not be null");
        }
        final List<HttpRequestParam> params = createParams();
        // Backoff grows linearly: after the n-th null hash the loop sleeps 200*n ms. Without
        // interrupts, the eleventh null hash sleeps 2200 ms and then gives up, so getHash runs at
        // most 11 times over 200*66 = 13200 ms of sleeping.
        int sleepTime = 0;
        String hash;
        while ((hash = getHash(params)) == null) {
            sleepTime++;
            try {
                Thread.sleep(200 * sleepTime);
                // The limit is checked after the sleep inside the try, so an interrupted sleep
                // skips the check for that round. LoginFailedException is not caught by this
                // handler and leaves the loop.
                if (sleepTime > 10) {
                    throw new LoginFailedException("Signature con't be decrypted");
                }
            } catch (InterruptedException e) {
				/*
				 * Do nothing and call the decryptor again.
                 */
            }
        }
        // Appended only after hashing, so sig is not among the signed values.
        params.add(new HttpRequestParam(SIGNATURE, hash));
        final HttpManager httpManager = HttpManager.getInstance();
        // INIT_PATH is absolute, so resolve replaces any path already on host instead of appending
        // to it.
        final String url = host.resolve(INIT_PATH).toString();

        final HttpResponseData data =
                httpManager.executeHttpGet(url, params, new HttpRequestConfig());
        // Any result other than OK aborts the login, and the message reports the HTTP return code.
        if (data.result != HttpResultType.OK) {
            final String message =
                    MessageFormat.format("Http error ({0}) occured while trying to login ",
                            data.returnCode);
            throw new LoginFailedException(message);
        }

        // An empty body counts as success with nothing to update.
        if(!data.response.equals("")) {
            try {
                JSONObject initJson = new JSONObject(data.response);
                if (initJson.has("fzudid")) {
                    String newFzudid = initJson.getString("fzudid");    // result must be not null
                    String oldFzudid = "";
                    try {
                        // The stored fzudid is replaced only when the server sends a non-null
                        // value that differs from it. If the manager is not ready, the update is
                        // skipped and login still succeeds.
                        oldFzudid = FzUDID_manager.getFzUDID();
                        if(newFzudid != null && !newFzudid.equals(oldFzudid)){
                            FzUDID_manager.setNewFzUDID(this.context, newFzudid, host);
                        }
                    } catch (FzNotReadyException e) {
                        // do nothing
                    }
                }
            } catch (JSONException je) {
                // Malformed JSON is only printed, and the login is still treated as successful.
                je.printStackTrace();
            }
        }
    }

    /**
     * Signs the params; returns null if the signature isn't available yet.
     */
    private String getHash(final List<HttpRequestParam> params) {
        // Copies each param, in list order, into a KeyValuePair for the Signer.
        final Signer signer = new Signer();
        final List<KeyValuePair> values = new ArrayList<KeyValuePair>();
        for (HttpRequestParam param : params) {
            values.add(new KeyValuePair(param.getName(), param.getValue()));
        }
        final String hash = signer.getHash(values, gameValuesProvider.getConsumerSecret());
        // The Signer reports a signature that is not yet available as the literal string "null".
        // That string is mapped to Java null so login keeps retrying.
        return ("null".equals(hash)) ? null : hash;
    }

    /**
     * Create the params.
     */
    private List<HttpRequestParam> createParams() {
        // densityDpi is the screen density in dots per inch, sent as a decimal string.
        final String densityValue = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        /*
         * Creating the list of parameters. Each parameter is the key-value pair.
		 */
        final List<HttpRequestParam> params = new LinkedList<HttpRequestParam>();

        params.add(new HttpRequestParam(DEVICE_MODEL, DeviceInfo.getDeviceName()));
        params.add(new HttpRequestParam(LANGUAGE, DeviceInfo.getLanguage2()));
        params.add(new HttpRequestParam(LOCALE, DeviceInfo.getLocale()));
        params.add(new HttpRequestParam(OS_VERSION, DeviceInfo.getOsVersion()));
        params.add(new HttpRequestParam(SDK_VERSION, String.valueOf(20902)));

        // The advertising ID is preferred. The Android ID is sent only when there is no
        // advertising ID and the Android ID is non-empty, so at most one of the two appears.
        String resAdvertisingID = DeviceInfo.getAdvertisingId(context);
        if (resAdvertisingID != null) {
            params.add(new HttpRequestParam(ADVERTISE_ID, resAdvertisingID));
        } else {
            // if no advertising ID - will try to fetch Android ID for fzUdid anyway
            String androidId = DeviceInfo.getAndroidId(context);
            if (androidId != null && !androidId.equals(""))
                params.add(new HttpRequestParam(ANDROID_ID, androidId));
        }

        // Add the fzudid if it is known.
        String fzUdidValue = DeviceInfo.getFzUdid();

        // fzudid and supportId are sent only when non-empty. supportId comes from the stored
        // inGamePlayerId property, which defaults to an empty string.
        if (fzUdidValue != null && !fzUdidValue.equals(""))
            params.add(new HttpRequestParam(FZUDID, fzUdidValue));

        String inGamePlayerId = IoHelper.getProperty(context, "inGamePlayerId", "");
        if (!inGamePlayerId.equals("")) {
            params.add(new HttpRequestParam(SUPPORT_ID, inGamePlayerId));
        }

        /*
         * OS, ANDROID.
		 */
        params.add(new HttpRequestParam(OS, ANDROID));
        /*
         * Screen density.
		 */
        params.add(new HttpRequestParam(DENSITY, densityValue));
        /*
         * User account e-mail.
		 */
        final String email = DeviceInfo.getAccountEmail(context);
        // The email parameter is omitted when DeviceInfo returns no account email.
        if (email != null) {
            params.add(new HttpRequestParam(ACCOUNT_EMAIL, email));
        }

        // These three game values are always added, even when the config returns null for them.
        params.add(new HttpRequestParam(CONSUMER_KEY, gameValuesProvider.getConsumerKey()));
        params.add(new HttpRequestParam(GAME_VERSION, gameValuesProvider.getGameVersion()));
        params.add(new HttpRequestParam(PLAYER_LEVEL, gameValuesProvider.getPlayerLevel()));

        return params;
    }

}
