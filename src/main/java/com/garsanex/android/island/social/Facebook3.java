/*
 * Connects the game to the Facebook Android SDK through static methods that share one SDK-held
 * active Session and a set of static flags. The host activity must forward onCreate,
 * onSaveInstanceState, onResume, onPause and onActivityResult to this class, and onCreate must run
 * before the analytics methods because it creates appEventsLogger. Posting, photo upload and
 * friend loading follow the same order: check the login, then check the permission, then send.
 * When a step is missing, the code opens a session or requests the permission and calls itself
 * again from the SDK callback. Requests go through executeRequests on the UI thread. Results come
 * back through ResponseCallback, InvitableFriendsCallback, AlertLayer dialogs, or a
 * NOTIFICATION_FBREGISTRATION_CHANGED notification.
 */
package com.garsanex.android.island.social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import org.cocos2d.nodes.CCDirector;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the whole process shares one set of login flags, retry flags and
 * cached ids, whichever screen calls in.
 */
public class Facebook3
{
    /**
     * Upload start time in milliseconds, read by isUploadCooldownOver. It stays 0 until the first
     * upload, so the cooldown counts as over before any upload has started.
     */
    private static long lastPostTime;
    /**
     * Assigned only in onCreate. The log* methods dereference it without a check, so calling them
     * before onCreate throws a NullPointerException.
     */
    private static AppEventsLogger appEventsLogger;

    //permissions
    private static final List<String> publishPermissions = Arrays.asList( "publish_actions" );
    /**
     * Single-entry lists. onCreate uses publishPermissions.get(0) to test whether a cached token
     * already carries publish_actions.
     */
    private static final List<String> readPermissions = Arrays.asList( "user_friends" );

    public static String getAppId()
    {
        // The same id is used for new sessions, App Events activation and the custom audience
        // request.
        return "YOUR_FACEBOOK_APP_ID";
    }

    /**
     * Although this field is public and mutable, the two URL templates below are built from it
     * once, at class initialisation. Assigning a new value later does not change the URLs used for
     * posts.
     */
    public static String serverUrl = "http://game-server.example";
    /**
     * The first %s is the message id and the second is the URL-encoded value. For example,
     * buildPostUrl("level", "12:1:0") gives serverUrl +
     * "/facebook_post.php?messageId=level&values=12%3A1%3A0".
     */
    private static final String postUrlWithValues = serverUrl + "/facebook_post.php?messageId=%s&values=%s";
    private static final String postUrl = serverUrl + "/facebook_post.php?messageId=%s";

    /**
     * Set when an upload is sent and cleared in the upload's callback. Together with lastPostTime,
     * it holds back new uploads for up to two minutes while one is pending.
     */
    private static boolean isPosting = false;
    /**
     * Reset by postPhoto, so each photo gets at most one automatic resend after a CLIENT error.
     */
    private static boolean isRetryingUpload = false;
    /**
     * Reset by fetchInvitableFriends, so each fetch reloads at most once after a CLIENT error.
     */
    private static boolean isRetryingFriends = false;
    /**
     * Prevents a second custom-audience request from starting while one is still in flight. It is
     * cleared on every early return and in the request's callback.
     */
    private static boolean isRequestingAudience = false;
    /**
     * Caches the first non-null id received. Once it is set, fetchCustomAudienceId returns without
     * sending anything.
     */
    private static String customAudienceId = null;

    /**
     * Default session listener with an empty body. It is attached to new sessions and in onResume,
     * detached in onPause, and passed to the auto-open request in onCreate.
     */
    private static Session.StatusCallback sessionCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
        }
    };


    ///////////////////////////////////////////
    /////events
    ///////////////////////////////////////////
    public static void onCreate(Bundle savedInstanceState)
    {
        Activity activity = CCDirector.sharedDirector().getActivity();

        // Reports the app's version code as a string, so the SDK tags its requests and events with
        // it.
        Settings.setAppVersion(String.valueOf(RequestManager.getInstance().getVersionCode()));

        Session session = Session.getActiveSession();
        Log.e("facebook","onCreate savedInstanceState:"+savedInstanceState);

        // Acts only when the SDK has no active session. It tries to restore one from the saved
        // bundle, and otherwise builds a fresh session for getAppId().
        if (session == null)
        {
            if (savedInstanceState != null) session = Session.restoreSession(activity, null, null, savedInstanceState);
            if (session == null) session = new Session.Builder(activity).setApplicationId(getAppId()).build();

            // Only a session whose cached token was loaded gets made active and reopened here. A
            // freshly built session without a token is dropped, and openReadSession or
            // openPublishSession later builds its own.
            if (session != null && SessionState.CREATED_TOKEN_LOADED.equals(session.getState()))
            {
                Session.setActiveSession(session);
                Session.OpenRequest request = new Session.OpenRequest(activity);
                Log.e("facebook","PERMISSIONS"+session.getPermissions());

                // Reopens with publish rights if the cached token already had publish_actions, and
                // with read rights otherwise, so an existing publish grant is not lost on restart.
                if (session.getPermissions().contains(publishPermissions.get(0)))
                {
                    // SUPPRESS_SSO keeps the SDK from signing in through the installed Facebook
                    // app and uses its own login dialog instead.
                    request.setPermissions(publishPermissions).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                    request.setCallback(new Session.StatusCallback()
                    {
                        @Override
                        public void call(Session session, SessionState state, Exception exception)
                        {
                            if (state.isOpened()&&session.getPermissions().contains(readPermissions))
                            {
                                requestReadPermission(sessionCallback);
                            }
                            Log.e("facebook","REQUEST READ ========:");
                        }
                    });
                    // Reopens the session with the cached token and the publish permission list.
                    // The status callback above runs on each state change.
                    session.openForPublish(request);
                    Log.e("facebook","OPENFOR PUBLISH ========:");
                }
                else
                {
                    request.setPermissions(readPermissions).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                    request.setCallback(sessionCallback);
                    session.openForRead(request);
                    Log.e("facebook","OPENFOR READ ========:");
                }

            }
        }
        // Runs on every onCreate, whether or not a session was reopened, so the analytics methods
        // have a logger.
        appEventsLogger = AppEventsLogger.newLogger(activity);
    }


    public static void onSaveInstanceState(Bundle savedInstanceState)
    {
        Session session = Session.getActiveSession();
        // Stores the active session in the bundle, so that onCreate can pass it to
        // Session.restoreSession after the activity is recreated.
        Session.saveSession(session, savedInstanceState);
    }


    public static void onResume()
    {
        Session session = Session.getActiveSession();
        // Re-attaches the default listener. This pairs with removeCallback in onPause, so the
        // listener is registered only while the activity is in the foreground.
        if (session != null && sessionCallback != null)
            session.addCallback(sessionCallback);
        
        // Tells App Events that the app was launched or resumed, for getAppId().
        AppEventsLogger.activateApp(CCDirector.sharedDirector().getActivity(), getAppId());
    }


    public static void onPause()
    {
        Session session = Session.getActiveSession();
        if (session != null)
            session.removeCallback(sessionCallback);

    }


    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Session session = Session.getActiveSession();
        // Passes the login or permission activity result to the session, so that open and
        // permission requests finishing through another activity can complete and reach their
        // callbacks.
        if (session != null)
            session.onActivityResult(CCDirector.sharedDirector().getActivity(), requestCode, resultCode, data);

    }

    //////////////////////////////////////////////////////////
    /////
    public interface ResponseCallback
    {
        /**
         * sendGraphRequest calls onSuccess when a post gets back an id, and calls onFailed on an
         * uncategorised error or a response with neither data nor error. The session openers only
         * ever call onSuccess.
         */
        void onSuccess();
        void onFailed();
    }

    //////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    //connect - disconnect
    ///////////////////////////////////////////////////////

    // Открытие сессии с правами для публикаций
    static void ensurePublishSession() {
       // Starts a login or publish-permission request with nobody waiting for the result.
       openPublishSession((ResponseCallback) null);
    }

    /**
     * Signs in with read permissions. If a session is already open, it reports success at once
     * without checking that user_friends was granted.
     */
    public static void openReadSession( final ResponseCallback callback)
    {
        Session session = Session.getActiveSession();
        if (isLoggedIn())
        {
            if (callback != null) {
                callback.onSuccess();
            }
            // Also asks for the custom audience id. This returns immediately once the id is
            // cached.
            fetchCustomAudienceId(Facebook3.getAppId());
            return;
        }

        final Activity activity = CCDirector.sharedDirector().getActivity();
        // Replaces a missing or closed session with a new one that carries the default listener
        // and is made active, so later getActiveSession calls see it.
        if (session == null || session.isClosed()) {
            session = new Session.Builder(activity).setApplicationId(getAppId()).build();
            session.addCallback(sessionCallback);
            Session.setActiveSession(session);
        }
        // Returns if there is still no usable session after the replacement step.
        if (session == null || session.isClosed()) {
            return;
        }
                            /*
                       * Если состояние сессии не активное, и она создана, то добавляется ещё один
                       * коллбек. Он запустит формирование диалоговых окон поздравление.
                       */
        final Session finalSession = session;
        // The result listener is attached only when the session is in CREATED state, that is, a
        // new session without a cached token. In any other state null is passed, and the caller's
        // callback and the reward dialog do not run.
        Session.StatusCallback statusCallback = SessionState.CREATED.equals(session.getState()) ? new Session.StatusCallback() {

            @Override
            public void call(Session sess, SessionState state, Exception exception) {
                // When the session opens, this shows the reward dialog, reports success, stores
                // the user id, fetches the audience id and announces the registration change, in
                // that order.
                if (state.isOpened()) {
                    showRewardDialog();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    fetchUserInfo();

                    fetchCustomAudienceId(getAppId());
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The notification is posted to the GL view's message queue instead of
                            // being sent directly from inside the SDK callback.
                            NotificationCenter.defaultCenter().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED",
                                    null,
                                    null);
                        }
                    });
                    // Removes itself, so later state changes of the same session, such as a token
                    // update, do not show the reward again.
                    sess.removeCallback(this);

                } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                    // A failed login clears the session, the saved user id and announces the
                    // change. The caller's onFailed is not called.
                    logout();
                }

            }
        } : null;

        // If openForRead throws a FacebookException, it is swallowed, so the caller gets no result
        // at all.
        try {
            Session.OpenRequest request = new Session.OpenRequest(activity);
            request.setPermissions(readPermissions);
            request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            request.setCallback(statusCallback);
            finalSession.openForRead(request);

        }
        catch (FacebookException e)
        {
            return;
        }

    }

    /*
     * Открытие сессии и запрос пермишен на публикаци.
     * Переданный коллбек ResponseCallback отловит
     * результат
     */
    static void openPublishSession(final ResponseCallback callback) {
        // Gets publish rights, either by opening a session or by upgrading an open one. The
        // callback is used only on success.
        Session session = Session.getActiveSession();
        // If already logged in without publish rights, permission is requested and the method
        // returns without opening the session again.
        if (isLoggedIn()) {
            // When the session is already open and already has publish_actions, success is
            // reported at once.
            if (hasPublishPermission()) {
                if (callback != null) {
                    callback.onSuccess();
                }
                fetchCustomAudienceId(Facebook3.getAppId());
                return;
            }
            //Если аутентификация пройдена, но нет прав на публикацию,
            //то спрашиваем права на публикацию
            requestPublishPermission(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Success is reported only if the permission was really granted. The
                    // registration notification is posted only when a callback was passed, and
                    // nothing is reported if the user declines.
                    if (hasPublishPermission()) {
                        if (callback != null) {
                            callback.onSuccess();
                            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationCenter.defaultCenter().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED",
                                            null,
                                            null);
                                }
                            });
                        }
                    }
                }
            });
            return;
        }
        final Activity activity = CCDirector.sharedDirector().getActivity();
        // Same replacement of a missing or closed session as in openReadSession.
        if (session == null || session.isClosed()) {
            session = new Session.Builder(activity).setApplicationId(getAppId()).build();
            session.addCallback(sessionCallback);
            Session.setActiveSession(session);
        }
        if (session == null || session.isClosed()) {
            return;
        }
        /*
         * Если состояние сессии не активное, и она создана, то добавляется ещё один
         * коллбек. Он запустит формирование диалоговых окон поздравление.
         */
        final Session finalSession = session;
        // As in openReadSession, the reward listener is attached only for a session in CREATED
        // state, and it removes itself after the first open.
        Session.StatusCallback statusCallback = SessionState.CREATED.equals(session.getState()) ? new Session.StatusCallback() {

            @Override
            public void call(Session sess, SessionState state, Exception exception) {
                if (state.isOpened()) {
                    showRewardDialog();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    fetchUserInfo();

                    fetchCustomAudienceId(getAppId());
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.defaultCenter().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED",
                                    null,
                                    null);
                        }
                    });
                    sess.removeCallback(this);

                } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                    // On a failed login, logs out and reports nothing to the callback.
                    logout();
                }

            }
        } : null;

        // This branch opens the session directly with publish_actions instead of first opening it
        // for read. A FacebookException is swallowed here as well.
        try {
            Session.OpenRequest request = new Session.OpenRequest(activity);
            request.setPermissions(publishPermissions);
            request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            request.setCallback(statusCallback);
            finalSession.openForPublish(request);

        }
        catch (FacebookException e)
        {
            return;
        }

    }

    /////////////////////////
    private static void requestReadPermission(Session.StatusCallback callback)
    {
        Session session = Session.getActiveSession();
        // Does nothing when there is no open session or user_friends is already granted. In both
        // of those cases the given callback is never run, so callers should check
        // hasReadPermission first, as fetchInvitableFriends does.
        if (session != null && session.getState().isOpened()) {
            if (!hasReadPermission()) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(CCDirector.sharedDirector().getActivity(), readPermissions);
                if (callback!= null) {
                    newPermissionsRequest.setCallback(callback);
                }
                session.requestNewReadPermissions(newPermissionsRequest);
            }
        }
    }

    public static boolean hasReadPermission() {
        Session session = Session.getActiveSession();
        // The permission name is spelled out here and must match the entry in readPermissions.
        return session != null && session.getState().isOpened() && session.isPermissionGranted("user_friends");
    }


    
    /**
     * Sends a /me request and, on success, stores the user's id in the profile, then saves the
     * game so the id persists.
     */
    private static void fetchUserInfo() {

        Session session = Session.getActiveSession();
        if (session.isOpened()) {
            //get basic user info
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {

                    if (response != null) {
                        if (response.getError() == null) {
                            ServiceLocator.getProfileState().setFacebookUserId(user.getId());
                            ServiceLocator.getGameService().saveGame();
                        }
                    }
                }
            });
            // Goes through executeRequests, so the request starts on the UI thread and the
            // callback runs later.
            Facebook3.executeRequests(request);
        }
    }


    private static void clearSavedUserId()
    {
        // hasSavedUserId treats this null the same as an empty string, so the next successful post
        // or upload fetches the id again.
        ServiceLocator.getProfileState().setFacebookUserId(null);
    }


    // Проверяет, есть ли действующая сессия
    public static boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        // Only an open session counts; a CREATED or token-loaded but not yet opened session does
        // not.
        return session != null && session.isOpened();
    }

    // Выйти
    public static void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Also clears the cached token, so the next onCreate finds no CREATED_TOKEN_LOADED
            // session and does not sign in automatically.
            session.closeAndClearTokenInformation();
        }

        // Clears the saved user id and posts the registration notification even when there was no
        // session, so the game always shows the signed-out state.
        clearSavedUserId();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.defaultCenter().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED",
                        null,
                        null);
            }
        });
    }


    ///////////////////////////////////////////////
    //публикация
    ///////////////////////////////////////////////

    static void postPiBefriend(String piName, final ResponseCallback callback, boolean explicitlyShared)
    {
        // The pi's name is URL-encoded into the object URL under the "piname" key.
        Bundle parameters = new Bundle();
        parameters.putString("piname", buildPostUrl("piname", piName));

        // Adds fb:explicitly_shared only when the caller says the user chose to share. Otherwise
        // the parameter is omitted.
        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);
        // authorize is true, so this post can trigger a login or a publish-permission request
        // before it is sent.
        sendGraphRequest("me/elravo-islandan:pibefriend", parameters, callback, true);
    }

    static void postTerritoryOpened(final ResponseCallback callback, boolean explicitlyShared){
        Bundle parameters = new Bundle();
        // The value is fixed. URLEncoder turns it into "New+Territory" in the object URL.
        parameters.putString("territory", buildPostUrl("territory", "New Territory"));

        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);
        // authorize is false, so if no session is open nothing is sent and the callback is not
        // called.
        sendGraphRequest("me/elravo-islandan:open", parameters, callback, false);
    }

    public static void postMerryBattleWin(final ResponseCallback callback, boolean explicitlyShared)
    {
        Bundle parameters = new Bundle();
        // The object URL carries only the message id, with no values part.
        parameters.putString("merry_battle", buildMessageUrl("merry_battle"));

        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);
        sendGraphRequest("me/elravo-islandan:win", parameters, callback, false);
    }

    static void postItemCreated(String itemId, final ResponseCallback callback, boolean explicitlyShared){
        Bundle parameters = new Bundle();
        // The item name is looked up in US English resources under "resource_" + itemId. For item
        // "7", for example, the encoded value is "7:" followed by that name.
        String nameItem = Facebook3.getLocalizedString("resource_"+itemId);
        parameters.putString("gem", buildPostUrl("gem", itemId+":"+nameItem));

        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);
        sendGraphRequest("me/elravo-islandan:create", parameters, callback, false);
    }

    static void postQuestCompleted(String questId, final ResponseCallback callback, boolean explicitlyShared){
        Bundle parameters = new Bundle();

        HashMap questInfo = ServiceLocator.getQuestService().getQuestInfo(questId);
        // The quest's resource name is appended only if the quest service returns info that
        // contains questHumanName. Otherwise only the id is encoded.
        if (questInfo != null && questInfo.containsKey("questHumanName")) {
            String questName = Facebook3.getLocalizedString((String) questInfo.get("questHumanName"));
            parameters.putString("quest", buildPostUrl("quest", questId+":"+questName));
        } else {
            parameters.putString("quest", buildPostUrl("quest", questId));
        }

        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);
        sendGraphRequest("me/elravo-islandan:complete", parameters, callback, false);
    }

    static void postLevelReached(String levelId,  long monetezationStatus1,  long monetezationStatus2, final ResponseCallback callback, boolean explicitlyShared) {
        Bundle parameters = new Bundle();
        // Joins the three values with colons. For level "12" with statuses 1 and 0 this gives
        // "12:1:0". The same values are also sent unencoded as lvl, mone and mtwo.
        String command = String.format("%s:%d:%d", levelId, monetezationStatus1, monetezationStatus2);
        parameters.putString("level", buildPostUrl("level", command));
        parameters.putString("lvl", levelId);
        parameters.putLong("mone",monetezationStatus1);
        parameters.putLong("mtwo",monetezationStatus2);
        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);

        // authorize is true, so a missing login or missing permission is requested before the
        // level post.
        sendGraphRequest("me/elravo-islandan:reach", parameters, callback, true);

    }

    static void postAchievementUnlocked(String achievementId,  final ResponseCallback callback, boolean explicitlyShared){

        Bundle parameters = new Bundle();
        if(explicitlyShared)
            parameters.putBoolean("fb:explicitly_shared", true);

        // The caption is read in US English from the key "achi_" + achievementId + "_caption" and
        // joined to the id with a colon before encoding.
        parameters.putString("achievement", buildPostUrl("achievement", achievementId +":"+ getLocalizedString("achi_"+achievementId+"_caption")));
        sendGraphRequest("me/elravo-islandan:unlock", parameters, callback, true);

    }


    //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////
    //posting methods
    ///////////////////////////////////////////////////////

    private static void sendGraphRequest(final String graphPath, final Bundle params, final ResponseCallback callback, final  boolean authorize) {
        // Logs the Graph path and the Bundle's string form at debug level.
        logDebug("graphPath:" + graphPath +" params:"+params);
        //1. если нет аутентификации, то открываем сессию
        if (!isLoggedIn()) {
            // With no login and authorize false, nothing is sent and the callback is not called.
            // The onFailed of the wrapper below stays empty because openPublishSession only ever
            // reports success.
            if (authorize) {
                openPublishSession(new ResponseCallback()
                {
                    @Override
                    public void onSuccess() {
                        // Resends with authorize false, so a second failure cannot trigger another
                        // login prompt or a further CLIENT resend.
                        sendGraphRequest(graphPath, params, callback, false);
                    }

                    @Override
                    public void onFailed() { }
                });
            }

        }
        //Если аутентификация пройдена, но нет прав на публикацию,
        //то спрашиваем права на публикацию
        else if (!hasPublishPermission() && authorize) {
            // The post is resent only if the grant arrives. If the user declines, the caller hears
            // nothing. With authorize false, the post is sent even without publish_actions.
            requestPublishPermission(new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (hasPublishPermission()) {
                        //если просили права на публикацию, то повторно вызываем данную функцию
                        //аутентификация уже пройдена на этом этапе
                        sendGraphRequest(graphPath, params, callback, false);
                    }
                }
            });
        } else {
            final  boolean authorizeFlag = authorize;

            // вызывается коллбек после поста
            Request.Callback graphRequestCallback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (response != null) {
                        logDebug("responce:" + response);
                        // getGraphObjectAs gives null when the response has no data. A post counts
                        // as done only when the returned object has an id, which increments
                        // count_posting_facebook and reports success.
                        PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
                        //если тело responce нормальное и объекты из графа выставлены, то отправить нотицикейшен о том, что все хорошо
                        if (postResponse != null) {
                            // If data came back but has no id, neither onSuccess nor onFailed is
                            // called.
                            if (postResponse.getId() != null) {
                                AchievementsLogic.sharedLogic().addValue(1L, "count_posting_facebook");
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        }
                        //здесь отработчик плохого ответа сервера
                        else if (response.getError() != null) {
                            FacebookRequestError error = response.getError();
                            switch (error.getCategory()) {
                                // Both authentication categories sign the user out without calling
                                // the callback. The next authorised post then goes through login
                                // again.
                                case AUTHENTICATION_RETRY:
                                    logout();
                                    break;
                                case AUTHENTICATION_REOPEN_SESSION:
                                    //если нужно открыть сессию повторно
                                    logout();
                                    break;
                                case PERMISSION:
                                    //если пермишены еще раз нужно запросить
                                    //запрашиваем пермишены заново и вызываем сендграфреквест со всеми параметрами
                                    if (authorizeFlag) {
                                        requestPublishPermission(new Session.StatusCallback() {
                                            @Override
                                            public void call(Session session, SessionState state, Exception exception) {
                                                if (hasPublishPermission()) {
                                                    sendGraphRequest(graphPath, params, callback, true);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case CLIENT:
                                    //если клиент, значит чтото пошло не так
                                    if (authorizeFlag) {
                                        // A CLIENT error resends once. The resend passes false, so
                                        // a further CLIENT error is not resent.
                                        sendGraphRequest(graphPath, params, callback, false);
                                    }
                                    break;
                                default:
                                    //срабатывает на неизвестные ошибки
                                    if (callback != null) {
                                        // Unrecognised errors are the only category that reports
                                        // onFailed, and they also show the shared connection-error
                                        // alert.
                                        callback.onFailed();
                                    }
                                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.soc_vk_connectionError), Game.getStringById(R.string.buttonOkText), null);
                                    break;
                            }
                        }
                        else {
                            if (callback != null) {
                                // A response with neither data nor error is treated as a failure.
                                callback.onFailed();
                            }
                        }
                        // Runs after any non-null response, so the user id gets stored the first
                        // time a post completes while no id is saved.
                        if (!hasSavedUserId()) fetchUserInfo();
                    }
                }
            };

            Session session = Session.getActiveSession();
            // Sends a POST to graphPath on the current active session, with the action parameters
            // as the request body.
            Request request = new Request(session, graphPath, params, HttpMethod.POST, graphRequestCallback);
            logDebug("request:" + request);
            //выполнить запрос по графу
            executeRequests(request);
        }
    }


    /////////////////////////////////////////////
    //publish permissions
    /////////////////////////////////////////////
    public static boolean isPostPermissionGranted() {
        // Public name for hasPublishPermission. The methods down to publishImage are thin public
        // entry points that forward their arguments unchanged.
        return hasPublishPermission();
    }

    public static boolean sessionIsValid() {
        return isLoggedIn();
    }

    public static void authorizeAndAskFriendsPermission(ResponseCallback callback) {
        // Permission here means user_friends, because openReadSession opens with the read
        // permission list.
        openReadSession(callback);
    }

    public static void getInvitableFriendsWithPermissionCheck(InvitableFriendsCallback callback) {
        // The permission check and the request happen inside fetchInvitableFriends.
        fetchInvitableFriends(callback);
    }

    public static void authorize() {
        // Opens a read session with nobody waiting for the result. If the session is new, the
        // reward dialog still appears when it opens.
        openReadSession(null);
    }

    public static void postGameRequest(String inviteId, WebDialog.OnCompleteListener listener) {
        sendInviteRequest(inviteId, listener);
    }

    /**
     * Forwards to postLevelReached, which encodes the level and both status numbers into the
     * object URL.
     */
    public static void publishLevelUpAction(String levelId, long monetezationStatus1, long monetezationStatus2, ResponseCallback callback, boolean explicitlyShared) {
        postLevelReached(levelId, monetezationStatus1, monetezationStatus2, callback, explicitlyShared);
    }

    public static void publishAchievementAction(String achievementId, ResponseCallback callback, boolean explicitlyShared) {
        postAchievementUnlocked(achievementId, callback, explicitlyShared);
    }

    public static void publishOpenTerritoryAction(ResponseCallback callback, boolean explicitlyShared) {
        postTerritoryOpened(callback, explicitlyShared);
    }

    public static void publishMerryBattleWinAction(ResponseCallback callback, boolean explicitlyShared) {
        postMerryBattleWin(callback, explicitlyShared);
    }

    public static void publishCreateGemAction(String itemId, ResponseCallback callback, boolean explicitlyShared) {
        postItemCreated(itemId, callback, explicitlyShared);
    }

    public static void publishCompleteQuestAction(String questId, ResponseCallback callback, boolean explicitlyShared) {
        postQuestCompleted(questId, callback, explicitlyShared);
    }

    public static void publishFriendAction(String piName, ResponseCallback callback, boolean explicitlyShared) {
        postPiBefriend(piName, callback, explicitlyShared);
    }

    public static void publishImage(Bitmap image, String message, Point tagPos) {
        // postPhoto recycles the bitmap, so the caller must not draw or reuse it after this call.
        postPhoto(image, message, tagPos);
    }

    public static boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // The permission name is spelled out here and must match publishPermissions.get(0).
        return session != null && session.getState().isOpened() && session.isPermissionGranted("publish_actions");
    }

    /**
     * Same rules as requestReadPermission. If there is no open session, or publish_actions is
     * already granted, nothing is requested and the callback does not run.
     */
    private static void requestPublishPermission(Session.StatusCallback callback) {
        Session session = Session.getActiveSession();
        if (session != null && session.getState().isOpened()) {
            if (!hasPublishPermission()) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(CCDirector.sharedDirector().getActivity(), "publish_actions");
                if (callback!= null) {
                    newPermissionsRequest.setCallback(callback);
                }
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    /////////////////////////////////////////////////////////
    ////////////read permissions
    /////////////////////////////////////////////////////////

    public interface InvitableFriendsCallback {
        /**
         * Receives the parsed friends. The list is empty after any error and may be partial if
         * parsing stopped midway.
         */
        void doAction(ArrayList<InvitableFacebookPlayer> friendsInfo);
    }


    /**
     * Loads the friends that can still be invited with a GET on /me/invitable_friends. It expects
     * a non-null active session and sends nothing if that session is not open.
     */
    private static void loadInvitableFriends(final InvitableFriendsCallback callback) {
        Session session = Session.getActiveSession();
        if (session.getState().isOpened()) {
            Bundle params = new Bundle();
            // Asks only for the id, name and a 100 by 100 picture of each friend, which are the
            // three fields parsed below.
            params.putString("fields", "id,name,picture.width(100).height(100)");

            final Request.Callback friendsCallback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {

                    // The list starts empty, and that empty list is what the callback gets when
                    // the response has an error.
                    ArrayList<InvitableFacebookPlayer> friendsInfo = new ArrayList<InvitableFacebookPlayer>();
                    if (response != null) {
                        if (response.getError() != null) {
                            FacebookRequestError error = response.getError();
                            switch (error.getCategory()) {
                                case AUTHENTICATION_RETRY:
                                    logout();
                                    break;
                                case AUTHENTICATION_REOPEN_SESSION:
                                    logout();
                                    break;
                                case PERMISSION:
                                    // After a PERMISSION error, this asks for user_friends again
                                    // and reloads once it is granted. The callback has already
                                    // received an empty list from the first response by then.
                                    requestReadPermission(new Session.StatusCallback() {
                                        @Override
                                        public void call(Session session, SessionState state, Exception exception) {
                                            if (hasReadPermission()) {
                                                loadInvitableFriends(callback);
                                            }
                                        }
                                    });
                                    break;
                                case CLIENT:
                                    // A CLIENT error reloads once, immediately.
                                    if (!isRetryingFriends) {
                                        isRetryingFriends = true;
                                        loadInvitableFriends(callback);
                                        return;
                                    }
                                    break;
                                default:
                                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.soc_vk_connectionError), Game.getStringById(R.string.buttonOkText), null);
                                    break;
                            }
                        } else {
                            try {
                                // Reads data[i].id, data[i].name and data[i].picture.data.url. A
                                // missing key throws JSONException, which stops the loop and keeps
                                // the friends added so far.
                                JSONObject graphObject = response.getGraphObject().getInnerJSONObject();
                                JSONArray rawName = graphObject.getJSONArray("data");
                                for (int i = 0; i < rawName.length(); i++) {
                                    String id = rawName.getJSONObject(i).getString("id");
                                    String name = rawName.getJSONObject(i).getString("name");
                                    String imageUrl = rawName.getJSONObject(i).getJSONObject("picture").
                                            getJSONObject("data").getString("url");
                                    friendsInfo.add(new InvitableFacebookPlayer(id, name,imageUrl));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The callback runs after a response unless a reload was started. On an error it receives an empty
                    // list, and it may run again later if a retry succeeds.
                    callback.doAction(friendsInfo);
                }
            };

            // The callback above runs when the SDK finishes the request. A null active session
            // here would throw before anything is sent.
            Request request = new Request(session, "/me/invitable_friends", params, HttpMethod.GET, friendsCallback);
            executeRequests(request);
        }
    }

    ///////////////////////////////////////////////
    ///////////запрос приглашаемых друзей
    //коллбек отработается в методе выше
    ///////////////////////////////////////////////////////
    public static void fetchInvitableFriends(final InvitableFriendsCallback callback) {
        // Resets the reload guard, so each new fetch gets its own single CLIENT reload.
        isRetryingFriends = false;
        Session session = Session.getActiveSession();
        // Without an open session the callback is never called, so callers waiting for the list
        // get nothing.
        if (session != null && session.getState().isOpened()) {
            if (hasReadPermission()) {
                loadInvitableFriends(callback);
            } else {
                // Loads only after the grant. If the user declines, the callback is not called.
                requestReadPermission(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (hasReadPermission()) {
                            loadInvitableFriends(callback);
                        }
                    }
                });
            }
        }
    }

    /////////////////////////////////////////////
    ////////////
    ///////postRequest
    ////////////////////////////////////////////

    public static void sendInviteRequest(final String inviteId, final WebDialog.OnCompleteListener listener) {
        // The request dialog is built and shown on the UI thread, because WebDialog is an Android
        // dialog and this method can be called from the game thread.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("message", Game.getStringById(R.string.fb_invite_request_text));
                // inviteId is passed unchanged as the dialog's "to" recipient, and the message
                // text comes from the fb_invite_request_text string.
                params.putString("to", inviteId);

                WebDialog dialog = new WebDialog.RequestsDialogBuilder(CCDirector.sharedDirector().getActivity(), Session.getActiveSession(), params).build();
                if (listener != null) {
                    dialog.setOnCompleteListener(listener);
                }
                dialog.show();
            }
        });
    }

    ////////////////////////////////////////////////
    ///////photo uploading
    static void postPhoto(Bitmap bitmap, String message, Point tagPos){
        // Compresses the bitmap to a JPEG at the maximum quality setting, 100. The bytes are what
        // the upload sends, after which the bitmap's pixels are freed.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        bitmap.recycle();
        byte[] byteArray = stream.toByteArray();
        // Resets the resend guard, so this photo may be resent once after a CLIENT error.
        isRetryingUpload = false;
        uploadPhoto(bitmap, byteArray, message, tagPos);


    }

    /**
     * Same login-then-permission-then-send order as sendGraphRequest, but it always authorises.
     * The bitmap and JPEG bytes are kept in the retry closures so each retry can resend the same
     * photo.
     */
    static void uploadPhoto(final Bitmap image,  final byte[] data, final String message, final Point tagPos)
    {
        //проверка на аутентификацию
        if (!isLoggedIn())
        {
            openPublishSession(new ResponseCallback()
            {
                @Override
                public void onSuccess() {
                    uploadPhoto(image, data, message, tagPos);
                }

                @Override
                public void onFailed() {}
            });
        }
        else if (!hasPublishPermission())
        {
            requestPublishPermission(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // This retries only once publish_actions has been granted.
                    if (hasPublishPermission()) {
                        uploadPhoto(image, data, message, tagPos);
                    }
                }
            });
        }
        else {
            //отправить запрос на публикацию
            //сперва проверяем установлена ли переменная запроса.
            // Если выполняется остальной код, то останавливаем его отсюда
            if (isPosting && !isUploadCooldownOver()) {
                return;
            }
            isPosting = true;
            lastPostTime = System.currentTimeMillis();

            //иначе получаем параметры для поста
            //массив байт комента и сам маппируем фото
            final Bundle params = new Bundle();
            // These parameters replace the SDK-built ones through setParameters below, so the
            // request sends the JPEG bytes under "picture" together with the message.
            params.putByteArray("picture", data);
            params.putString("message", message);

            final Request request;

            request = Request.newUploadPhotoRequest(Session.getActiveSession(),
                    image, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {

                    // Cleared as soon as any response arrives, so an immediate retry below is not
                    // held back by the cooldown.
                    isPosting = false;
                    //обработка ошибок - такая же как при публикации

                    if (response.getError() != null) {
                        FacebookRequestError error = response.getError();
                        switch(error.getCategory()) {
                            case AUTHENTICATION_RETRY:
                                logout();
                                break;
                            case AUTHENTICATION_REOPEN_SESSION:
                                //если нужно открыть сессию повторно
                                logout();
                                break;
                            case PERMISSION:
                                //если пермишены еще раз нужно запросить
                                //запрашиваем пермишены заново и вызываем сендграфреквест со всеми параметрами
                                requestPublishPermission(new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        // Retries whenever the permission request returns no
                                        // exception. Unlike the post flow, it does not check
                                        // hasPublishPermission first.
                                        if (exception == null) {
                                            uploadPhoto(image, data, message, tagPos);
                                        }
                                    }
                                });
                                break;
                            case CLIENT:
                                //если клиент, значит чтото пошло не так
                                if (!isRetryingUpload) {
                                    isRetryingUpload = true;
                                    uploadPhoto(image, data, message, tagPos);
                                }
                                break;
                            default:
                                //срабатывает на неизвестные ошибки
                                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.soc_vk_connectionError), Game.getStringById(R.string.buttonOkText), null);
                                break;
                        }
                    } else {
                        // A missing tag point becomes (0, 0). The photo callback then counts the
                        // upload and shows the success or failure alert.
                        PhotoUploadCallback callback = new PhotoUploadCallback(tagPos != null ? tagPos.x : 0, tagPos != null ? tagPos.y : 0);
                        callback.onCompleted(response);
                    }
                }
            });


            // Replaces the parameters that newUploadPhotoRequest filled in with the bundle above,
            // before the request is queued.
            request.setParameters(params);
            executeRequests(request);

        }
    }


    /////////////////////////////////////////////////////////
    //Выполнить куеверенные запросы
    //////////////////////////////////////
    private static void executeRequests(final Request ... requests)
    {
        // Starts an SDK RequestAsyncTask from the UI thread. If starting it throws
        // IllegalStateException, the error is ignored and the requests' callbacks never run.
        Activity activity = CCDirector.sharedDirector().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new RequestAsyncTask(requests).execute();
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    /////////////////////////////////////////////////
    /////response interface
    ////////////////////////////////////////////////

    interface PostResponse extends GraphObject {
        /**
         * Typed view of a response body. An id in it marks a post or photo that Facebook accepted.
         */
        String getId();
    }

    /*
     * Результат фото запроса
     */
    private static final class PhotoUploadCallback implements Request.Callback {

        /**
         * Tag coordinates set from the upload's tag point, or 0 when there is none.
         */
        int mTagPozX;
        int mTagPozY;

        PhotoUploadCallback(int x, int y) {
            mTagPozX = x;
            mTagPozY = y;
        }

        @Override
        public void onCompleted(Response response) {
            ///////////записывает в статистику
            AchievementsLogic.sharedLogic().addValue(1L, "count_photos_made");

            //выдает алерт
            PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);

            // Success needs both an error-free response and an id in the returned object.
            boolean uploadSuccessful = (response.getError() == null && postResponse.getId() != null);

            if (uploadSuccessful) {
                onSuccess();
                // Stores the user id after the first successful upload, if none is saved yet.
                if (!hasSavedUserId()) fetchUserInfo();
            }
            else {
                onFailure();
            }
        }

        private void onSuccess() {

            // The dialogs are posted through CCDirector.sharedDirector().getOpenGLView() rather than shown from the request callback
            // directly.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CCDirector.sharedDirector().getActivity();
                    String title = activity.getString(R.string.infoTitleText);
                    String btnTtl = activity.getString(R.string.buttonOkText);
                    AlertLayer.showAlert(title, activity.getString(R.string.screenshotUploadedText), btnTtl, null);
                }
            });
        }

        private void onFailure() {

            // Same queueing as onSuccess, with the error title, close button and upload-error
            // text.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CCDirector.sharedDirector().getActivity();
                    String errorTitle = activity.getString(R.string.error);
                    String btnTtl = activity.getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(errorTitle, activity.getString(R.string.screenshotUploadedError), btnTtl, null);
                }
            });
        }

    }

    private static void logDebug(String msg) {
        // Logs at debug level under the tag "FacebookSDK".
        Log.d("FacebookSDK", msg);
    }

    private static boolean hasSavedUserId()
    {
        String str = ServiceLocator.getProfileState().getFacebookUserId();
        // Both null and an empty string count as no saved id.
        return (str != null && str.length() > 0);
    }

    private static boolean isUploadCooldownOver() {
        // 2 × 60 × 1000 = 120000 ms, so the cooldown is two minutes.
        long delta = 2 * 60 * 1000; //cooldown in ms

        // Strictly greater, so a call exactly 120000 ms after the last start still counts as
        // within the cooldown.
        return (System.currentTimeMillis() - lastPostTime) > delta;
    }

    /////////////////////////////////////////////

    /*
     * Создаем адрес для поста
     */
    private static String buildPostUrl(String message, String params) {

        try {
            // URL-encodes the values as UTF-8, for example "12:1:0" to "12%3A1%3A0". Every Java
            // platform must support UTF-8, so the catch only logs.
            params = URLEncoder.encode(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("FacebookSDK", e.getLocalizedMessage());
        }

        Log.e("LOG",params);
        // Puts the message id and the encoded values into the template with both placeholders.
        return String.format(postUrlWithValues, message, params);
    }
    private static String buildMessageUrl(String message)
    {
        // Fills the single-placeholder template, so the URL has no values part.
        return String.format(postUrl, message);
    }

    ////////////////////////////////////////////
    //показать сообщение о получении приза
    ////////////////////////////////////////////
    private static void showRewardDialog()
    {
        // If bit 0x200 of the profile flags is set, no reward dialog is shown.
        if((ServiceLocator.getProfileState().getFlags()&0x200 ) > 0)
            return;

        // Bit 0x100 picks the second reward text, and in that case this method also credits
        // totalPrize via applyMoney2. The first text credits nothing here.
        boolean clientReward = (ServiceLocator.getProfileState().getFlags()&0x100) > 0;

        // Both config values are converted with AndroidHelpers.getIntValue and fill the text's two
        // format slots in the order prize, then total.
        int prize = AndroidHelpers.getIntValue(ServiceLocator.getConfig().get("facebookCoins"));
        int totalPrize = AndroidHelpers.getIntValue(ServiceLocator.getConfig().get("totalSocConnectCoins"));
        String header = Game.getStringById("gratsTitleText");
        String button = Game.getStringById("buttonCloseText");
        String text;
        if(!clientReward) {
            text = String.format(Game.getStringById("first_soc_facebook_reward"), prize, totalPrize);
        } else {
            text = String.format(Game.getStringById("second_soc_facebook_reward"), prize, totalPrize);
            ServiceLocator.getProfileState().applyMoney2(totalPrize);
        }

        AlertLayer.showAlert(header, text, button, null);
    }


    ///////////////////////////////////////
    //analytics events
    ///////////////////////////////////////

    public static void logPurchase(double price, String contentId){
        // The content id goes into the fb_content_id parameter of the purchase event.
        Bundle params = new Bundle();
        params.putString("fb_content_id", contentId);

        // BigDecimal.valueOf goes through the double's string form, so a price of 0.99 is logged
        // as 0.99 and not as a long binary expansion. The currency is always US dollars.
        BigDecimal priceBigD = BigDecimal.valueOf(price);
        Currency currencyCode = Currency.getInstance("USD");
        appEventsLogger.logPurchase(priceBigD, currencyCode,
                params);
    }

    public static void logTutorialCompletion(){
        // Logs the App Events tutorial-completion event with no parameters.
        appEventsLogger.logEvent("fb_mobile_tutorial_completion");
    }

    public static void logLevelAchieved(int level){
        Bundle params = new Bundle();
        // The level number is sent in the fb_level parameter of the level-achieved event.
        params.putInt("fb_level", level);
        appEventsLogger.logEvent(
                "fb_mobile_level_achieved",
                params);
    }

    static String getLocalizedString(final String string) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        // Значения, чтобы подставить английские ресурсы
        Resources res = activity.getResources();
        AssetManager assMng = res.getAssets();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Changes only a copy of the configuration to Locale.US. The lookup then returns the US
        // English string, whatever the device locale, while the activity's own Resources keep
        // their configuration.
        Configuration confTemp = new Configuration(res.getConfiguration());
        confTemp.locale = Locale.US;
        Resources resources = new Resources(assMng, displayMetrics, confTemp);
        String value = AndroidHelpers.getStringByIdResource(resources, CCDirector.theApp, string);
        new Resources(assMng, displayMetrics, conf);

        return value;
    }


    /////////////
    //Perform custom audience
    ///////////////////////////////////////

    public static void fetchCustomAudienceId(final String adId) {

        // Returns without a request once an id is cached or while a request is pending.
        if (customAudienceId != null) return;
        if (isRequestingAudience) return;
        isRequestingAudience = true;

        final Activity activity = CCDirector.sharedDirector().getActivity();
        final Session session = Session.getActiveSession();
        //не залогинен, значит отказ
        if (!isLoggedIn()){
            isRequestingAudience = false;
            return;
        }
        if (activity == null) {
            isRequestingAudience = false;
            return;
        }

        Request.Callback requestCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // The local variable shadows the field. Only a non-null id is copied into the
                // cache, and the in-flight flag is cleared either way, so a failed request can be
                // repeated.
                String customAudienceId = null;
                GraphObject data = response.getGraphObject();

                if (data != null)
                    customAudienceId = (String) data.getProperty("custom_audience_third_party_id");

                if (customAudienceId != null)
                    Facebook3.customAudienceId = customAudienceId;

                isRequestingAudience = false;
            }
        };

        // Asks the SDK for the user's custom audience third-party id for adId, using the open
        // session and the activity.
        Request request = Request.newCustomAudienceThirdPartyIdRequest(session, activity, adId, requestCallback);
        executeRequests(request);
    }

    /**
     * Second public name for getAppId.
     */
    public static String getApplicationId() { return getAppId(); }

    /**
     * Stores the app-scoped id of the signed-in user for the given app; does nothing without an
     * open session of that app.
     */
    public static void requestFacebookAppUserID(String appId) {
        Session session = Session.getActiveSession();
        // appId must not be null, because it is compared with equals against the session's own
        // application id.
        if (session == null || !session.isOpened() || !appId.equals(session.getApplicationId()))
            return;

        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // The id is stored only when there is a user, a response and no error. Nothing is
                // cleared on failure.
                if (user != null && response != null && response.getError() == null)
                    ServiceLocator.getProfileState().setFacebookAppUserID(user.getId());
            }
        });
        executeRequests(request);
    }
}
