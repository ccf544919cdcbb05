/*
 * Posts statuses and images to Twitter through an asynchronous runner, and follows a set of game
 * accounts once the user's id is known. When the stored session isn't valid, it opens the login
 * flow first. init must run before anything else: it builds the shared client and runner and
 * restores saved tokens from the activity's preferences. Each request reports to
 * UpdateStatusRequestListener or an inline listener. On success these raise achievements, record
 * the user id via verify_credentials and mark the profile registered; on an error response they
 * may log out and reauthorize. All state lives in static fields shared by every caller.
 */
package com.garsanex.android.island.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;
import com.sugree.twitter.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.cocos2d.nodes.CCDirector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterUtil {

    //constant for collect user id for twitter
    private final static boolean COLLECT_USER_ID = true;

    static final String GEM_COLLECT = "gem";
    static final String QUEST_FINISH = "quest";
    static final String LVL_OBJECT = "level";
    static final String ACHV_OBJECT = "achievement";
    static final String UNLOCK_REGION = "territory";
    public static final String FRIEND_ACTION = "pibefriend";
    public static final String GAME_ACTION = "piplay";
    public static final String FRIEND_OBJECT = "piname";
    public static final String GAME_OBJECT = "pigame";

    private static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    static final String GAME_VALUES = "Paradise Island for Android";

    /**
     * Shared client created in init; every other method dereferences it, so init must run first.
     */
    private static Twitter mTwitter;
    /**
     * Runner used by every request; init rebuilds it around the new client.
     */
    private static AsyncTwitterRunner mAsyncRunner = new AsyncTwitterRunner(mTwitter);

    /**
     * Activity whose private preferences hold the saved tokens; set in init and read again when
     * authorization completes.
     */
    private static Activity mActivity;
    /**
     * Set by postTwitt and read by the next successful response, which shows the referral alert
     * and then resets it to false.
     */
    private static boolean ShowAlertAferPosting = false;
    /**
     * Volatile because callbacks write it from threads other than the ones that read isUploading;
     * set true once a media request is queued.
     */
    private static volatile boolean mUploading = false;

    interface ResponseCallback {
        public void onSuccess();

        public void onFailed();
    }

    /**
     * Called by UpdateStatusRequestListener after logout when a response carries error code 89, so
     * the caller can reauthorize and resend.
     */
    public interface AuthFailListener {
        public void onAuthFailed();
    }

    /**
     * Account ids that updateFollowing passes to addFriend as the follow target, chosen by locale.
     */
    static String GI_MOBILE = "493922639";
    static String GAME_INSIGHT = "377385039";
    static String GI_RUSSIA = "193761802";
    static String GI_MOBILE_BR = "843491803";


    /**
     * True until getUserId has stored an id from verify_credentials, which happens after login or
     * the first successful post.
     */
    private static boolean noTwitterUserId() {
        return (null == ServiceLocator.getProfileState().getTwitterUserId());
    }


    /**
     * Preference keys under which authorize stores, and init reads, the access and secret tokens.
     */
    private static String PR_ACCESS_TOKEN_KEY = "twitter_access_token";
    private static String PR_SECRET_TOKEN_KEY = "twitter_secret_token";

    public static String TWITTER_CARD_URL = "https://play.google.com/store/apps/details?id=com.garsanex.android.island";

    /**
     * Ends the client session and forgets both the followed-account set and the stored user id, so
     * the next updateFollowing fetches the id again and re-checks each account. Failures are only
     * printed.
     */
    public static void logout() {
        try {
            mTwitter.logout(CCDirector.theApp);
            ServiceLocator.getProfileState().getSocialGroups().remove("twitter");
            ServiceLocator.getProfileState().setTwitterUserId(null);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void init(Activity activity) {
        mTwitter = new Twitter(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);

        mAsyncRunner = new AsyncTwitterRunner(mTwitter);

        mActivity = activity;
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // getString returns null for a missing key, so a fresh install leaves both tokens null and
        // skips the restore; the next post then goes through authorize.
        String accessToken = prefs.getString(PR_ACCESS_TOKEN_KEY, null);
        String secretToken = prefs.getString(PR_SECRET_TOKEN_KEY, null);

        // Restore the authorized access token
        if (null != accessToken && null != secretToken) {
            mTwitter.restoreSession(mActivity, accessToken, secretToken);
        }
    }

    /**
     * Convenience overload that lets dialog error codes raise an alert.
     */
    private static void authorize(final AuthorizeCallback callback) {
        authorize(callback, false);
    }

    /**
     * Opens the login dialog on the UI thread. On success it saves the new tokens, broadcasts a
     * registration change on the GL thread, starts following the game accounts and then runs the
     * callback. On cancel or a Twitter error the callback never runs, so the pending post is
     * dropped. When hideErrorCodeAlert is false, a dialog error's code goes through showError.
     */
    private static void authorize(final AuthorizeCallback callback, final boolean hideErrorCodeAlert) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        // The dialog must be shown on the UI thread, while callers may be on the game thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTwitter.authorize(CCDirector.theApp, null, new LoginDialogAdapter() {
                    @Override
                    public void onComplete(Bundle values) {
                        Log.e("Twitter", "authorize success ");
                        Log.e("Twitter", values.toString());
                        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(PR_ACCESS_TOKEN_KEY, mTwitter.getAccessToken());
                        editor.putString(PR_SECRET_TOKEN_KEY, mTwitter.getSecretToken());
                        // commit writes synchronously, so the tokens are on disk for init to
                        // restore on the next launch.
                        editor.commit();

                        // Posted to the GL view so notification observers run on the rendering
                        // thread.
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.defaultCenter().postNotification("NOTIFICATION_TWITTERREGISTRATION_CHANGED", null, null);
                            }
                        });

                        // Runs on every successful login, not only when a post follows.
                        TwitterUtil.following();
                        callback.call();
                    }

                    /**
                     * Called when a Twitter service error occurs.
                     *
                     * @param e The TwitterError indicating the error that occurred.
                     */
                    @Override
                    public void onTwitterError(TwitterError e) {
                        super.onTwitterError(e);
                    }

                    /**
                     * Called when a Dialog error occurs.
                     *
                     * @param e The DialogError indicating the error that occurred.
                     */
                    @Override
                    public void onError(DialogError e) {
                        if (!hideErrorCodeAlert) {
                            showError(e.getErrorCode());
                        }
                        super.onError(e);
                    }
                });
            }
        });
    }

    /**
     * True while a media upload is in flight; see mUploading.
     */
    public static boolean isUploading() {
        return mUploading;
    }

    /**
     * Overload that keeps error-code alerts on.
     */
    public static void postTwitt(String str, final PostListener listener, final boolean showAlertAferPosting) {
        postTwitt(str, listener, showAlertAferPosting, true);
    }

    /**
     * With a valid session it posts at once. Otherwise it authorizes first and, on login, marks
     * the level-up share option checked before posting. showAlertAferPosting goes into a static
     * flag, so a second call made before the first response arrives overwrites it.
     */
    public static void postTwitt(final String str, final PostListener listener, final boolean showAlertAferPosting, final boolean showErrorCodeAlert) {
        ShowAlertAferPosting = showAlertAferPosting;
        if (mTwitter.isSessionValid()) {
            updateStatus(str, listener, showErrorCodeAlert);
        } else {
            authorize(new AuthorizeCallback() {
                @Override
                public void call() {
                    ServiceLocator.getProfileState().setLevelUpTwitterChecked(true);
                    updateStatus(str, listener, showErrorCodeAlert);
                }
            }, showErrorCodeAlert);
        }
    }

    /**
     * Overload that keeps error-code alerts on.
     */
    private static void updateStatus(final String str, final PostListener listener) {
        updateStatus(str, listener, true);
    }

    /**
     * Sends the status text to statuses/update. The boolean is forwarded both as the listener's
     * alert switch and as authorize's second argument. If the response carries error 89, the
     * listener logs out and calls the hook below, which authorizes and resends the same params.
     */
    private static void updateStatus(final String str, final PostListener listener, final boolean showAlertAferPosting) {

        Log.e("", "try to update status");

        final Bundle params = new Bundle();
        params.putString("status", str);

        mAsyncRunner.request("/statuses/update.json", params, "POST", new UpdateStatusRequestListener(listener, new AuthFailListener() {
            @Override
            public void onAuthFailed() {
                authorize(new AuthorizeCallback() {
                    @Override
                    public void call() {
                        // The retry uses the two-argument listener, which keeps alerts on and has
                        // no auth-fail hook, so a second auth failure does not start another
                        // retry.
                        mAsyncRunner.request("/statuses/update.json", params, "POST", new UpdateStatusRequestListener(listener, null), null);
                    }
                }, showAlertAferPosting);
            }
        }, showAlertAferPosting), null);
    }

    /**
     * Without a stored user id it only fetches the id; getUserId calls back here once the id is
     * saved, so the follows happen on that second pass. Locale ru picks one account and pt with
     * country BR another; every other locale follows two.
     */
    public static void updateFollowing() {
        if (noTwitterUserId()) {
            getUserId();
            return;
        }
        if (Game.getLocale().equals("ru")) {
            addFriend(GI_RUSSIA);
        } else if (Game.getLocale().equals("pt") && Game.getCountry().equals("BR")) {
            addFriend(GI_MOBILE_BR);
        } else {
            addFriend(GAME_INSIGHT);
            addFriend(GI_MOBILE);
        }

    }

    /**
     * When the session is invalid it authorizes first. authorize itself calls following on success
     * and then runs this callback, so updateFollowing may run twice in that case.
     */
    public static void following() {
        if (mTwitter.isSessionValid()) {
           updateFollowing();
        } else {
            authorize(new AuthorizeCallback() {
                @Override
                public void call() {
                    updateFollowing();
                }
            });
        }
    }

    /**
     * Posts the bitmap and status as one media update. On a first authorization, while profile
     * flag bit 0x100 is clear, it also sends a text share with the card link and random tags
     * before the media post.
     */
    public static void postBitmap(final Bitmap bitmap, final String status, final TwitterUtil.PostListener postListener, final boolean showAlertAferPosting) {
        Log.e("twitter", "Try to update status with media");
        if (mTwitter.isSessionValid()) {
            updateStatusWithMedia(bitmap, status, postListener);
        } else {
            authorize(new AuthorizeCallback() {
                @Override
                public void call() {

                    ServiceLocator.getProfileState().setLevelUpTwitterChecked(true);

                    //Twitter card
                    if ((ServiceLocator.getProfileState().getFlags() & 0x100) == 0) {
                        String twittCard = CCDirector.sharedDirector().getActivity().getString(R.string.soc_twitterWallMessage);
                        String gameTag = "Paradise Island for Android";
                        try {
                            URLEncoder.encode(gameTag, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("TwitterCard", e.getLocalizedMessage());
                        }
                        SocialHelper.postToTwitter(twittCard + " " + TWITTER_CARD_URL + " " + SocialHelper.getRandomTags(), 0, false);
                    }

                    updateStatusWithMedia(bitmap, status, postListener);
                }
            });
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and recycles it, so the caller must not use the
     * bitmap afterwards. The bytes go in the media[] part with the status text. On error 89 it
     * authorizes and resends a fresh bundle built from the same bytes and text, setting mUploading
     * again for the retry.
     */
    private static void updateStatusWithMedia(final Bitmap bmMedia, final String status, final TwitterUtil.PostListener listener) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bmMedia.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        // Recycling frees the pixels; the JPEG bytes already copied into data are all the later
        // steps need.
        bmMedia.recycle();
        final byte[] data = bao.toByteArray();

        final Bundle parameters = new Bundle();
        parameters.putString("status", status);
        parameters.putByteArray("media[]", data);

        mAsyncRunner.request("/statuses/update_with_media.json", parameters, "POST", new UpdateStatusRequestListener(listener, new AuthFailListener() {
                    @Override
                    public void onAuthFailed() {
                        authorize(new AuthorizeCallback() {
                            @Override
                            public void call() {
                                Bundle params = new Bundle();
                                params.putString("status", status);
                                params.putByteArray("media[]", data);
                                mAsyncRunner.request("/statuses/update_with_media.json", params, "POST", new UpdateStatusRequestListener(listener, null), null);
                                mUploading = true;
                            }
                        });
                    }
                }), null);
        // Set after the request is queued; the listener clears it when the response arrives.
        mUploading = true;
    }


    //try to add friendship
    private static void addFriend(final String userId) {
        // The twitter entry of the social group map is cast to a HashSet, so any other stored type
        // throws here; a null entry means nothing is followed yet.
        final HashSet<String> connected = (HashSet<String>) ServiceLocator.getProfileState().getSocialGroups().get("twitter");
        if ((connected != null) && (connected.contains(userId)))
            return;

        final Bundle params = new Bundle();
        // The query rides in the path, so params stays empty. updateFollowing makes sure a user id
        // is stored before calling here.
        final String url = "/friendships/show.json?source_id="+ ServiceLocator.getProfileState().getTwitterUserId()+"&target_id=" + userId;

        AsyncTwitterRunner.RequestListener listener = new AsyncTwitterRunner.RequestListener() {
            @Override
            public void onComplete(final String resp, Object state) {
                if (mTwitter.isSessionValid()) {
                    try {
                        // Follows one account unless the saved set lists it: when
                        // relationship.source.following is false it sends friendships/create, and
                        // on success adds the id to the set, storing a new set when none existed.
                        JSONObject obj = new JSONObject(resp);
                        JSONObject relationship = obj.getJSONObject("relationship");
                        JSONObject source = relationship.getJSONObject("source");
                        // getBooleanValue converts the field's string form; a missing key throws
                        // JSONException, and then nothing is followed.
                        boolean following = AndroidHelpers.getBooleanValue(source.getString("following"));
                        if (!following) {
                            //add friend
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id", userId);


                            mAsyncRunner.request("/friendships/create.json", bundle, "POST", new UpdateStatusRequestListener(new PostListener() {
                                @Override
                                public void onSuccess() {
                                    //add to connected
                                    if (connected != null) {
                                        // Mutates the set held in the profile's group map, so the
                                        // check at the top skips this account next time.
                                        connected.add(userId);
                                    } else {
                                        HashSet set = new HashSet();
                                        set.add(userId);
                                        ServiceLocator.getProfileState().getSocialGroups().put("twitter", set);
                                    }
                                }

                                @Override
                                public void onFailed() {

                                }
                            }, null), null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With the session invalid when the answer arrives, it authorizes and then
                    // reuses the same earlier response; a follow created on this path is not added
                    // to the set.
                    authorize(new AuthorizeCallback() {
                        @Override
                        public void call() {
                            try {
                                JSONObject obj = new JSONObject(resp);
                                JSONObject relationship = obj.getJSONObject("relationship");
                                JSONObject source = relationship.getJSONObject("source");
                                boolean following = AndroidHelpers.getBooleanValue(source.getString("following"));
                                if (!following) {
                                    //add friend
                                    Bundle bundle = new Bundle();
                                    bundle.putString("user_id", userId);


                                    mAsyncRunner.request("/friendships/create.json", bundle, "POST", new UpdateStatusRequestListener(new PostListener() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailed() {

                                        }
                                    }, null), null);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }

            /**
             * Called when an IO error occurred.
             *
             * @param e
             * @param state
             */
            @Override
            public void onIOException(IOException e, Object state) {

            }

            /**
             * Called when a TwitterError occurred.
             *
             * @param e
             * @param state
             */
            @Override
            public void onTwitterError(TwitterError e, Object state) {

            }

            /**
             * Called when a MalformedURLException occurred.
             *
             * @param e
             * @param state
             */
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {

            }

            /**
             * Called when a FileNotFoundException occurred.
             *
             * @param e
             * @param state
             */
            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {

            }
        };


        // The lookup's failures land in the empty handlers above, so they pass silently.
        mAsyncRunner.request(url, params, "GET", listener, null);
    }

    /**
     * Stores the logged-in account's id, then follows the game accounts; addFriend uses it as
     * source_id in the relationship query.
     */
    private static void getUserId() {
        final Bundle params = new Bundle();
        // Asks the endpoint to leave the latest status out of the returned user object.
        params.putString("skip_status", "true");

        String url = "/account/verify_credentials.json";

        mAsyncRunner.request(url, params, "GET", new AsyncTwitterRunner.RequestListener() {
            @Override
            public void onComplete(final String response, Object state) {
                try {
                    // The id is read as a string; on a JSON error no id is stored, so
                    // updateFollowing will fetch it again on its next call.
                    String userId = new JSONObject(response).getString("id");
                    ServiceLocator.getProfileState().setTwitterUserId(userId);
                    // With the id now stored, noTwitterUserId is false, so this call goes on to
                    // addFriend instead of fetching again.
                    updateFollowing();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onIOException(IOException e, Object state) {

            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {

            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {

            }

            @Override
            public void onTwitterError(TwitterError e, Object state) {

            }
        }, null);
    }

    protected static boolean sessionIsValid() {
        return mTwitter.isSessionValid();
    }


    /**
     * Only codes 135 and 401 map to messages; any other code, including the -1 used when no code
     * could be read, shows nothing. The alert is posted to the GL view thread.
     */
    private static void showError(int errorCode) {
        String msg = null;
        switch (errorCode) {
            case 135:
                msg = Game.getStringById(R.string.twitter_date_error_text);
                break;
            case 401:
                msg = Game.getStringById(R.string.twitter_common_error_text);
                break;
        }
        if (msg == null) {
            return;
        }

        final String title = Game.getStringById(R.string.warningTitleText);
        final String message = msg;
        final String positiveButton = Game.getStringById(R.string.buttonOkText);

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                AlertLayer.showAlert(title, message, positiveButton, null);
            }
        });


    }

    /**
     * Does nothing once profile flag bit 0x100 is set. Otherwise it shows a congratulation alert
     * with the twitter reward and the total social reward from config. When bit 0x200 is set, it
     * uses the second message and also credits totalSocReward through applyMoney2. It sets neither
     * flag itself.
     */
    private static void alertOnFirstConnect() {

        if ((ServiceLocator.getProfileState().getFlags() & 0x100) > 0)
            return;

        final boolean secondReward = (ServiceLocator.getProfileState().getFlags() & 0x200) > 0;

        // Both config values fill the message format's two arguments in order, e.g. twitterCoins
        // 10 and totalSocConnectCoins 50 give 10 then 50.
        int twitterReward = AndroidHelpers.getIntValue(ServiceLocator.getConfig().get("twitterCoins"));
        int totalSocReward = AndroidHelpers.getIntValue(ServiceLocator.getConfig().get("totalSocConnectCoins"));

        String title = Game.getStringById("gratsTitleText");
        String message = null;

        String buttonText = Game.getStringById("buttonCloseText");
        if (!secondReward) {
            message = String.format(Game.getStringById("first_soc_twitter_reward"), twitterReward, totalSocReward);
        } else {
            message = String.format(Game.getStringById("second_soc_twitter_reward"), twitterReward, totalSocReward);
            ServiceLocator.getProfileState().applyMoney2(totalSocReward);
        }
        AlertLayer.showAlert(title, message, buttonText, null);
    }

    static void publishConstructBuildingAction(String buildingId) {
        publishConstructBuildingAction(buildingId, null);
    }

    static void publishOpenTerritoryAction() {
        publishOpenTerritoryAction(null);
    }

    /**
     * Builds the localized unlock text, appends the card link and random tags, and hands it to
     * SocialHelper.postToTwitter.
     */
    static void publishOpenTerritoryAction(final ResponseCallback callback) {
        String msg = Game.getStringById(R.string.soc_tw_unlock_region);
        msg += " " + TWITTER_CARD_URL + " " + SocialHelper.getRandomTags();
        SocialHelper.postToTwitter(msg, 0, false, false, false);
    }

    static void publishCompleteQuestAction(String questId, String questName) {
        publishCompleteQuestAction(questId, questName, null);
    }

    /**
     * The quest's display name is looked up by using questId as a string id; this message ends
     * with the main tag rather than random tags.
     */
    static void publishCompleteQuestAction(String questId, String questName, final ResponseCallback callback) {
        String str = String.format(Game.getStringById(R.string.soc_tw_quest_finish), Game.getStringById(questId));
        str += " " + TWITTER_CARD_URL + " " + SocialHelper.getMainTag();
        SocialHelper.postToTwitter(str, 0, false, false, false);
    }

    static void publishCollectMoneyAction(long money) {
        publishCollectMoneyAction(money, null);
    }

    static void publishCollectMoneyAction(long money, final ResponseCallback callback) {

    }

    static void publishUpgradeBuildingAction(String buildingId) {

    }

    static void publishCreateGemAction(String gemId) {
       publishCreateGemAction(gemId, null);
    }

    /**
     * The gem's display name is the string named resource_ plus gemId, e.g. gemId ruby reads
     * resource_ruby.
     */
    static void publishCreateGemAction(String gemId, final ResponseCallback callback) {
        String id = Game.getStringById("resource_" + gemId);

        String tw = String.format(Game.getStringById(R.string.soc_tw_gem_complete), id);
        tw += " " + TWITTER_CARD_URL + " " + SocialHelper.getRandomTags();
        SocialHelper.postToTwitter(tw, 0, false, false, false);
    }

    static void publishConstructBuildingAction(String buildingId, final ResponseCallback callback) {

    }

    /**
     * Base dialog listener that ignores completion and cancel and only prints errors; authorize
     * overrides onComplete and onError.
     */
    static class LoginDialogAdapter implements Twitter.DialogListener {

        /**
         * Called when the dialog has completed successfully
         *
         * @param values Key-value string pairs extracted from the response.
         */
        public void onComplete(Bundle values) {

        }

        /**
         * Called when the dialog has canceled by the user.
         */
        public void onCancel() {

        }

        /**
         * Called when a Twitter service error occurs.
         *
         * @param e The TwitterError indicating the error that occurred.
         */
        @Override
        public void onTwitterError(TwitterError e) {
            e.printStackTrace();
        }

        /**
         * Called when a dialog error occurs.
         *
         * @param e The DialogError indicating the error that occurred.
         */
        @Override
        public void onError(DialogError e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared response handler for status, media and follow requests. Success is decided by whether
     * the raw response text contains the word error, not by the parsed JSON. The three-argument
     * constructor can turn error alerts off, while the two-argument one leaves them on.
     */
    private static final class UpdateStatusRequestListener implements AsyncTwitterRunner.RequestListener {
        PostListener _listener = null;
        AuthFailListener _authFailedListener = null;
        boolean _showErrorCodeAlert = true;

        public UpdateStatusRequestListener(PostListener listener, AuthFailListener authFailedListener,
                                           boolean showErrorCodeAlert) {
            _listener = listener;
            _authFailedListener = authFailedListener;
            _showErrorCodeAlert = showErrorCodeAlert;
        }

        public UpdateStatusRequestListener(PostListener listener, AuthFailListener authFailListener) {
            _listener = listener;
            _authFailedListener = authFailListener;
        }

        public void onComplete(final String response, Object state) {

            // All handling runs on the GL view thread, so the achievement, alert and profile
            // updates below happen there.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                public void run() {

                    JSONObject json = null;
                    try {
                        // If parsing fails, json stays null, so the error branch skips code
                        // extraction and errorCode stays -1.
                        json = Util.parseJson(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (TwitterError e) {
                        Log.e("ErrorRespons", response);
                        e.getLocalizedMessage();
                        e.printStackTrace();
                        json = null;
                    }

                    mUploading = false;

                    // Any response whose text includes the substring error takes the failure
                    // branch, even when it parsed.
                    if (!response.contains("error")) {

                        if (_listener != null) {
                            _listener.onSuccess();
                            // Counted only when a listener was given; addFriend's follow requests
                            // pass one, so each new follow also counts here.
                            AchievementsLogic.sharedLogic().addValue(1L, "count_posting_twitter");
                        }

                        if (ShowAlertAferPosting) {

                            // The first share stamps the current time via setTimeCodeShared before
                            // the counter leaves zero.
                            if (AchievementsLogic.sharedLogic().valueForCounter("count_tw_shared_code") == 0) {
                                ServiceLocator.getSocial().setTimeCodeShared(TimeSource.timeStatic(), 1);
                            }

                            AchievementsLogic.sharedLogic().addValue(1L, "count_tw_shared_code");

                            Activity activity = CCDirector.sharedDirector().getActivity();
                            String title = activity.getString(R.string.infoTitleText);
                            String positiveButton = activity.getString(R.string.buttonOkText);
                            AlertLayer.showAlert(title
                                    , activity.getString(R.string.tw_after_sharing_referal_code)
                                    , positiveButton, null);

                            GameCounters.instance().addValue(1L, "counter_add_friend");
                            ShowAlertAferPosting = false;
                        }

                        // Fetches the user id after the first successful post, so following can
                        // start.
                        if (noTwitterUserId()) {
                            getUserId();
                        }


                        // Queued as a separate task, so it runs after this handler has finished.
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                alertOnFirstConnect();
                                ServiceLocator.getProfileState().twitterRegistered();
                            }
                        });

                    } else {
                        int errorCode = -1;
                        try {
                            if (json != null) {
                                JSONArray errors = json.getJSONArray("errors");
                                if (errors != null) {
                                    // Only the first error's code is used.
                                    errorCode = ((JSONObject) errors.get(0)).getInt("code");
                                }

                                // Both codes end the session; only 89 also calls the
                                // reauthorize-and-resend hook.
                                if ((errorCode == 89) || (errorCode == 32)) {
                                    logout();
                                    if ((errorCode == 89) && (_authFailedListener != null)) {
                                        _authFailedListener.onAuthFailed();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (_showErrorCodeAlert) {
                            TwitterUtil.showError(errorCode);
                        }
                    }
                }
            });

        }


        /**
         * A network failure reports onFailed and clears the upload flag; the local showError has
         * no body, so no alert appears.
         */
        public void onIOException(IOException e, Object state) {

            if (_listener != null) {
                _listener.onFailed();
            }
            mUploading = false;

            showError();

        }

        private void showError() {

        }

        public void onFileNotFoundException(FileNotFoundException e, Object state) {

            if (_listener != null) {
                _listener.onFailed();
            }
            showError();

        }

        public void onMalformedURLException(MalformedURLException e, Object state) {

            if (_listener != null) {
                _listener.onFailed();
            }
            showError();

        }

        /**
         * Unlike the other failures, this path does not call the empty showError. Like
         * onIOException, it clears mUploading.
         */
        public void onTwitterError(TwitterError e, Object state) {

            if (_listener != null) {
                _listener.onFailed();
            }
            mUploading = false;
        }
    }


    /**
     * Outcome of a request sent through UpdateStatusRequestListener. onSuccess runs on the GL view
     * thread; onFailed runs on the thread the runner reports errors from.
     */
    public interface PostListener {
        public void onSuccess ();
        public void onFailed ();
    }

    /**
     * Run by authorize after a successful login.
     */
    protected interface AuthorizeCallback {
        public void call ();
    }
}
