/*
 * Wraps the VK Android SDK for the game through a lazily created singleton that sends VK API
 * requests for login, wall posts, album photo uploads, user and friend lookups, group membership
 * and app invites. Results go back through the two nested listener interfaces, with named values
 * packed into a HashMap. Several public entry points first check for a VK session, and if none
 * exists they call vkLogin with a VkOnActivityResult whose onResult runs the real request. Raw
 * response strings are parsed by the get...ValueResponse helpers, which accept a "response" that
 * is an object, an array or a bare value. User ids that have already received an app request are
 * kept in mInviteFriends, which save and load persist.
 */
package com.garsanex.android.island.social.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.util.VKUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkHelper {

    /**
     * Log tag used by fingerPrint; showError logs under the same literal text.
     */
    public static final String TAG = "VkSocial";
    /**
     * Joined with a group's screen_name in openVkGroupBrowser to build the page address opened in
     * the browser.
     */
    public static final String VK_GROUP_URL_PREFIX = "http://vk.com/";
    public static final int VK_ISLAND_GROUP_ID = 14057181;
    public static final int VK_GAMES_GROUP_ID = 78616012;
    /**
     * Listeners waiting for the result of a login started by vkLogin. Each call with a non-null
     * listener appends one, and nothing in this class removes them except clearListeners.
     */
    public ArrayList<VkOnActivityResult> mActivityResult = new ArrayList<VkOnActivityResult>();

    /**
     * Album title createAlbum uses when it is given a null name.
     */
    private static final String DEFAULT_ALBUM_NAME = "Game photos";
    /**
     * VK API method names passed directly to VKRequest.
     */
    private static final String METHOD_GET_ALBUMS = "photos.getAlbums";
    private static final String METHOD_CREATE_ALBUM = "photos.createAlbum";
    private static final String METHOD_EDIT_PHOTO_DESCRIPTION = "photos.edit";
    private static final String METHOD_USERS_GET = "users.get";

    /**
     * The type and name values are sent as parameters of apps.sendRequest; inviteFriend pairs the
     * invite type with the invite name.
     */
    private static final String VK_API_REQUEST_TYPE_INVITE = "invite";
    private static final String VK_API_REQUEST_TYPE_REQUEST = "request";
    private static final String VK_API_REQUEST_NAME_INVITE = "vk_api_request_name_invite";
    private static final String VK_API_REQUEST_NAME_WALL = "vk_api_request_name_wall";
    private static final String VK_API_REQUEST_NAME_GIFT = "vk_api_request_name_gift";
    /**
     * Relative storage prefix for cached avatars. It is joined with VkUser.photo() both to test
     * the cache and as the download destination, so both steps resolve to the same file.
     */
    private static final String VK_AVATAR_STORE_LOCATION = "vk_avatars/";

    /**
     * Assigned by the constructor, not by instance(), so constructing a VkHelper directly also
     * replaces the shared object.
     */
    private static VkHelper instance;
    /**
     * User ids for which apps.sendRequest succeeded or reported that the app is already installed.
     * sendVKInviteRequest reads it to skip repeat invites, and load may swap in a whole new list.
     */
    private ArrayList<Integer> mInviteFriends = new ArrayList<Integer>();

    /**
     * VK features are gated on the game locale being exactly "ru"; the constructor uses this to
     * decide whether to send its tracking request.
     */
    public static boolean vkEnable() {
        return (Game.getLocale().equals("ru"));
    }

    /**
     * The constructor stores itself in the static field, which is why the result of new is not
     * assigned here. Later calls return that same object.
     */
    public static VkHelper instance() {

        if (instance == null) {
            new VkHelper();
        }

        return instance;
    }

    /**
     * Unlike instance(), this never creates the helper and returns null until something has
     * constructed one.
     */
    public static VkHelper realInstance() {

        return instance;
    }

    /**
     * Drops every queued login listener, so none of them will run their follow-up request.
     */
    public void clearListeners() {

        mActivityResult.clear();
    }

    /**
     * Each construction sends one stats.trackVisitor request when vkEnable is true. Its response
     * is ignored apart from the base listener call.
     */
    public VkHelper() {

        instance = this;

        if (vkEnable()) {
            VKRequest trackRequest = new VKRequest("stats.trackVisitor");
            trackRequest.executeWithListener(new VKRequest.VKRequestListener() {
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                }
            });
        }
    }

    public interface VkOnActivityResult {
        void onResult(VKAccessToken res);

        void onError(VKError error);
    }

    public interface VKSdkRequestListener {
        void onSuccess(VKResponse response, HashMap<String, Object> params);

        void onError(VKError error);
    }

    /**
     * When checkInternet(true) reports offline, a network error is shown and the method returns
     * before queuing the listener, so that listener is never called. The scopes requested here
     * include "groups", which openGroup later checks on the token.
     */
    public void vkLogin(VkOnActivityResult listener) {

        if (!checkInternet(true)) return;
        // the listener is notified once the login activity returns
        if (listener != null) mActivityResult.add(listener);

        VKSdk.login(CCDirector.sharedDirector().getActivity(),
                "notify",
                "offline",
                "groups",
                "wall",
                "photos",
                "friends");
    }

    /**
     * Posts to the wall of ownerId with optional attachments. On success the caller gets an empty
     * params map and the profile is marked as VK-registered. On failure an alert is shown and the
     * caller receives the original, unwrapped error.
     */
    private void makePost(VKAttachments att, final String text, final int ownerId, final VKSdkRequestListener listener) {
        VKRequest post = VKApi.wall().post(VKParameters.from("owner_id", ownerId, "attachments", att, "message", text));
        // Makes the SDK parse the reply into a VKWallPostResult.
        post.setModelClass(VKWallPostResult.class);
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (listener != null) listener.onSuccess(response, new HashMap<String, Object>());

                // Any successful wall post marks the profile, including the first post sent from
                // uploadPhotoToAlbum.
                ServiceLocator.getProfileState().vkRegistered();

            }

            @Override
            public void onError(VKError error) {
                showError(error.apiError != null ? error.apiError : error);
                if (listener != null) listener.onError(error);
            }
        });
    }

    /**
     * Entry point for wall posts. The owner is the logged-in user, whose id is parsed from the
     * token's userId string. If a login is needed and fails, the empty onError means the caller's
     * listener hears nothing.
     */
    public void makeWallPost(final String text, final Bitmap bitmap, final String linkUrl, final VKSdkRequestListener listener) {

        if (!VKSdk.isLoggedIn()) {
            vkLogin(new VkOnActivityResult() {
                @Override
                public void onResult(VKAccessToken res) {
                    int ownerId = AndroidHelpers.getIntValue(VKAccessToken.currentToken().userId);
                    makeWallPost(text, bitmap, linkUrl, ownerId, listener);
                }

                @Override
                public void onError(VKError error) {

                }
            });
        }
        else {
            int ownerId = AndroidHelpers.getIntValue(VKAccessToken.currentToken().userId);
            makeWallPost(text, bitmap, linkUrl, ownerId, listener);
        }
    }

    /**
     * With a bitmap, uploads it as PNG to the owner's wall and then posts the photo and a link as
     * attachments. Without one, it posts only the text and ignores linkUrl. An upload failure
     * shows an alert but does not reach the listener.
     */
    private void makeWallPost(final String text, final Bitmap bitmap, final String linkUrl, final int ownerId, final VKSdkRequestListener listener) {

        if (bitmap != null) {
            VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(bitmap,
                    VKImageParameters.pngImage()), ownerId, 0);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // Recycled as soon as the upload returns, so callers must not use the bitmap
                    // after passing it in.
                    bitmap.recycle();

                    // The wall-upload request parses into a VKPhotoArray, and only its first photo
                    // is attached.
                    VKApiPhoto photoModel = ((VKPhotoArray) response.parsedModel).get(0);
                    VKApiLink linkModel = new VKApiLink(linkUrl);
                    VKAttachments atts = new VKAttachments(photoModel, linkModel);

                    makePost(atts, text, ownerId, listener);

                }

                @Override
                public void onError(VKError error) {
                    showError(error);
                }
            });
        } else {
            makePost(null, text, ownerId, listener);
        }
    }

    /**
     * The inner API error is unwrapped only for the debug log. The user sees the same fixed alert
     * text whatever the error was.
     */
    private void showError(VKError error) {

        VKError er = error.apiError != null ? error.apiError : error;

        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                Game.getStringById(R.string.fb_invite_alert_text),
                Game.getStringById(R.string.buttonOkText), null);

        Log.d("VkSocial", "vk error = " + er.toString());
    }

    /**
     * Creates an album and passes its new id to the listener under "albumId". Nothing is reported
     * if the listener is null, if the reply is not JSON, or if response.id is missing. Request
     * failures are not forwarded, because only onComplete is overridden.
     */
    public void createAlbum(String name, final VKSdkRequestListener listener) {

        if (name == null) name = DEFAULT_ALBUM_NAME;

        VKRequest createAlbum = new VKRequest(METHOD_CREATE_ALBUM, VKParameters.from("title", name));
        createAlbum.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                if (listener != null) {

                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.responseString);
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    if (json != null) {
                        try {
                            // The created album comes back as an object under "response" with an
                            // integer "id".
                            JSONObject jsonResponse = (JSONObject) json.get("response");
                            int aid = jsonResponse.getInt("id");
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("albumId", aid);

                            listener.onSuccess(response, params);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Expects the JSON of a "response" object. When it holds an "items" array, as photos.getAlbums
     * returns, the result is the id of the last item titled albumName; otherwise it falls back to
     * "response.id". It returns 0 when nothing matched. Example: items
     * [{title:"A",id:5},{title:"B",id:9}] with albumName "B" gives 9, and "C" gives 0.
     */
    public int getAidFromResponse(String response, String albumName) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        JSONArray itemsValue = null;
        int aid = 0;
        try {
            itemsValue = json.getJSONArray("items");
        } catch (JSONException e) {
            // A missing "items" key lands here, where the text is read as a createAlbum-style
            // reply instead.
            Log.v("Debug", "aid from new album");
            try {
                JSONObject jsonResponse = (JSONObject) json.get("response");
                aid = jsonResponse.getInt("id");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (itemsValue != null) {
            for (int i = 0; i < itemsValue.length(); i++) {
                JSONObject item = null;
                try {
                    item = itemsValue.getJSONObject(i);

                    // title is fetched as an Object, so equals is a plain string comparison. The
                    // loop does not break, so a later duplicate title wins.
                    if (item.get("title").equals(albumName)) {
                        aid = item.getInt("id");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return aid;
    }

    /**
     * Logs in first if needed, then uploads with no listener. The return value is true in every
     * case and comes back before the upload or login finishes.
     */
    public boolean tryUploadPhotoToAlbum(final String text, final Bitmap bitmap, final boolean showAlertAfterPosted) {
        if (!VKSdk.isLoggedIn()) {
            vkLogin(new VkOnActivityResult() {
                @Override
                public void onResult(VKAccessToken res) {
                    uploadPhotoToAlbum(text, bitmap, showAlertAfterPosted, null);
                }

                @Override
                public void onError(VKError error) {
                    showError(error);
                }
            });
        } else {
            uploadPhotoToAlbum(text, bitmap, showAlertAfterPosted, null);
        }

        return true;
    }

    /**
     * Builds the first wall post: the wall message and the description joined by a newline, the
     * app icon as the image, and the store link as the link attachment. It goes through the public
     * makeWallPost, so it triggers a login when there is no session.
     */
    public void makeFirstPost() {

        Activity activity = CCDirector.sharedDirector().getActivity();
        String text = activity.getString(R.string.soc_vkWallMessage);
        String description = CCDirector.theApp.getString(R.string.vk_description);

        String linkUrl = Game.getStringById(R.string.urlToMarket_vk_auth);
        Bitmap bitmap = SocialHelper.getAppIcon("icon.png");
        makeWallPost(text+"\n"+description, bitmap, linkUrl, null);

    }

    /**
     * Call chain: an optional first wall post, then photos.getAlbums, a lookup of the album with
     * the localized name (created if missing), a PNG upload into it, and photos.edit to set the
     * caption from the upload's owner_id and id. After that the listener and the optional alert
     * run. Errors show an alert without telling the listener, and the method returns true straight
     * away.
     */
    public boolean uploadPhotoToAlbum(String text, final Bitmap bitmap, final boolean showAlertWhenPosted, final VKSdkRequestListener listener) {

        final String postText = text;

        // before the VK registration flag is set, also post on the wall
        if ((ServiceLocator.getProfileState().getFlags() & 0x800) <= 0) {
            makeFirstPost();
        }

        // Run with no parameters, so the albums listed are those of the logged-in user.
        VKRequest getAlbums = new VKRequest(METHOD_GET_ALBUMS);

        getAlbums.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse getAlbumsResponse) {
                super.onComplete(getAlbumsResponse);

                // The profile is marked on a successful album listing, before the photo itself is
                // uploaded.
                ServiceLocator.getProfileState().vkRegistered();

                Activity activity = CCDirector.sharedDirector().getActivity();
                final String albumName = activity.getString(R.string.vk_album_name);
                JSONObject responseObject = getAlbumsResponse.json;

                JSONObject json = null;
                try {
                    json = responseObject.getJSONObject("response");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    // The "response" object is reserialized so that getAidFromResponse can parse
                    // it again. A result of 0 covers both "no album with this title" and
                    // "unreadable reply".
                    int aid = getAidFromResponse(json.toString(), albumName);

                    if (aid == 0) {
                        createAlbum(albumName, new VKSdkRequestListener() {
                            @Override
                            public void onSuccess(VKResponse response, HashMap<String, Object> params) {
                                // Each guard returns silently, so a missing or zero album id ends
                                // the chain without an alert or a listener call.
                                if (params == null) return;

                                if (!params.containsKey("albumId")) return;

                                int albumId = AndroidHelpers.getIntValue(params.get("albumId"));

                                if (albumId == 0) return;

                                // Same upload and caption steps as the existing-album branch
                                // below, but aimed at the newly created album id.
                                VKRequest request = VKApi.uploadAlbumPhotoRequest(new VKUploadImage(bitmap,
                                        VKImageParameters.pngImage()), albumId, 0);

                                request.executeWithListener(new VKRequest.VKRequestListener() {

                                    @Override
                                    public void onComplete(VKResponse response) {
                                        bitmap.recycle();

                                        // getIntValueResponse reads the first element when
                                        // "response" is an array, which is how owner_id and the
                                        // photo id are taken from the upload reply. A value it
                                        // cannot read becomes 0.
                                        int ownerId = getIntValueResponse(response.responseString, "owner_id");
                                        int photoId = getIntValueResponse(response.responseString, "id");

                                        editAlbumPhotoDesc(postText, photoId, ownerId, new VKSdkRequestListener() {
                                            @Override
                                            public void onSuccess(VKResponse response, HashMap<String, Object> params) {
                                                if (listener != null) listener.onSuccess(response, params);

                                                // The alert, and the counter bump with it, only
                                                // happen when the caller asked for the alert. The
                                                // caller's listener is notified before either.
                                                if (showAlertWhenPosted) {
                                                    Activity activity = CCDirector.sharedDirector().getActivity();
                                                    String title = activity.getString(R.string.infoTitleText);
                                                    String btn_text = activity.getString(R.string.buttonOkText);
                                                    AlertLayer.showAlert(title, activity.getString(R.string.screenshotUploadedTextVK), btn_text, null);
                                                    GameCounters.instance().addValue(1L, "counter_add_friend");
                                                }
                                            }

                                            @Override
                                            public void onError(VKError error) {
                                                showError(error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                        showError(error);
                                    }
                                });
                            }

                            @Override
                            public void onError(VKError error) {
                                showError(error);
                            }
                        });

                    } else {
                        // Reuses the album that matched by title; aid is the id from
                        // getAidFromResponse.
                        VKRequest request = VKApi.uploadAlbumPhotoRequest(new VKUploadImage(bitmap,
                                VKImageParameters.pngImage()), aid, 0);

                        request.executeWithListener(new VKRequest.VKRequestListener() {

                            @Override
                            public void onComplete(VKResponse response) {
                                // Recycled here as well, so the bitmap is unusable after either
                                // branch uploads it.
                                bitmap.recycle();

                                int ownerId = getIntValueResponse(response.responseString, "owner_id");
                                int photoId = getIntValueResponse(response.responseString, "id");

                                editAlbumPhotoDesc(postText, photoId, ownerId, new VKSdkRequestListener() {
                                    @Override
                                    public void onSuccess(VKResponse response, HashMap<String, Object> params) {
                                        if (listener != null) listener.onSuccess(response, params);

                                        if (showAlertWhenPosted) {
                                            Activity activity = CCDirector.sharedDirector().getActivity();
                                            String title = activity.getString(R.string.infoTitleText);
                                            String btn_text = activity.getString(R.string.buttonOkText);
                                            AlertLayer.showAlert(title, activity.getString(R.string.screenshotUploadedTextVK), btn_text, null);
                                            GameCounters.instance().addValue(1L, "counter_add_friend");
                                        }
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                        showError(error);
                                    }
                                });
                            }

                            @Override
                            public void onError(VKError error) {
                                showError(error);
                            }
                        });

                    }
                }
            }

        });

        return true;
    }

    /**
     * Parses the raw reply and reads "response". From an object it takes the field name; from an
     * array it takes that field of the first element; a bare integer is returned as is, and name
     * is ignored. Any failure yields 0. Example: {"response":1} gives 1 for any name, and
     * {"response":[{"id":7}]} with "id" gives 7. joinGroup relies on the bare-integer case.
     */
    public int getIntValueResponse(final String response, final String name) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int ret = 0;
        // isNull is true both for a missing key and for a JSON null, so either one leaves the
        // default.
        if (json != null && !json.isNull("response")) {
            try {
                Object value = json.get("response");
                if (value instanceof JSONObject) {
                    ret = ((JSONObject) json.get("response")).getInt(name);
                } else if (value instanceof JSONArray) {
                    ret = ((JSONObject) json.getJSONArray("response").get(0)).getInt(name);
                } else if (value instanceof Integer) {
                    ret = AndroidHelpers.getIntValue(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * String counterpart of getIntValueResponse, defaulting to an empty string. A bare string
     * "response" is returned whatever name is.
     */
    private String getStringValueResponse(final String response, final String name) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = "";
        if (json != null && !json.isNull("response")) {
            try {
                Object value = json.get("response");
                if (value instanceof JSONObject) {
                    ret = ((JSONObject) json.get("response")).getString(name);
                } else if (value instanceof JSONArray) {
                    ret = ((JSONObject) json.getJSONArray("response").get(0)).getString(name);
                } else if (value instanceof String) {
                    ret = (String) value;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Array counterpart, defaulting to a new empty JSONArray so callers can loop without a null
     * check. There is no bare-value case.
     */
    private JSONArray getJSONArrayValueResponse(final String response, final String name) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray ret = new JSONArray();
        if (json != null && !json.isNull("response")) {
            try {
                Object value = json.get("response");
                if (value instanceof JSONObject) {
                    ret = ((JSONObject) json.get("response")).getJSONArray(name);
                } else if (value instanceof JSONArray) {
                    ret = ((JSONObject) json.getJSONArray("response").get(0)).getJSONArray(name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void editAlbumPhotoDesc(String description, int photoId, int userId, final VKSdkRequestListener listener) {
        // photos.edit sets the caption of the photo identified by owner and photo id.
        VKRequest edit = new VKRequest(METHOD_EDIT_PHOTO_DESCRIPTION, VKParameters.from("owner_id", userId, "photo_id", photoId, "caption", description));

        edit.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // The listener receives null params. Failures are not forwarded, so callers'
                // onError is not reached through this method.
                if (listener != null) listener.onSuccess(response, null);
            }
        });
    }

    /**
     * Returns the four-letter text "null", not a null reference, when there is no token or reading
     * it throws. Callers therefore always get a String to concatenate or parse.
     */
    public String getUserId() {
        String userId = "null";
        try {
            if (VKAccessToken.currentToken() != null) userId = VKAccessToken.currentToken().userId;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return userId;
    }

    /**
     * Only the SDK session is cleared; queued listeners and mInviteFriends stay as they are.
     */
    public void vkLogout() {
        VKSdk.logout();
    }

    /**
     * Concatenates every certificate fingerprint VKUtil returns for this package, with no
     * separator. It returns an empty string when there are none and logs the result.
     */
    public static String fingerPrint(Context context) {
        String[] fingerprints = VKUtil.getCertificateFingerprint(context, context.getPackageName());
        if (fingerprints == null) return "";
        String fingerPrint = "";
        for (String str : fingerprints) {
            fingerPrint += str;
        }
        Log.d(TAG, "fingerprint = " + fingerPrint);
        return fingerPrint;
    }

    /**
     * users is a comma-separated id list, as getFriendList builds, and fields is passed through
     * unchanged. Each result becomes a VkUser carrying its names, id and "photo_100" address. The
     * listener gets "count" and "items" with a null response, either after the avatars download or
     * right away when downloadIcons is false.
     */
    public void getUsersInfo(final String users, final String fields, final boolean downloadIcons, final VKSdkRequestListener listener) {
        VKRequest getUsersInfo = new VKRequest(METHOD_USERS_GET, VKParameters.from("user_ids", users, "fields", fields));

        getUsersInfo.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                if (listener == null) return;

                JSONObject json = null;
                try {
                    json = new JSONObject(response.responseString);
                } catch (JSONException e) {

                    e.printStackTrace();
                }

                if (json == null) return;

                try {
                    // users.get returns a JSON array under "response"; a different shape throws
                    // and is swallowed by the outer catch.
                    JSONArray resArray = json.getJSONArray("response");
                    String first_name, last_name, photo50;
                    int id;
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    final ArrayList<VkUser> items = new ArrayList<VkUser>();
                    final ArrayList<String> urls = new ArrayList<String>();

                    for (int i = 0; i < resArray.length(); i++) {
                        first_name = null;
                        last_name = null;

                        JSONObject resObject = resArray.getJSONObject(i);
                        // An unusable entry stops the whole callback, so the listener gets
                        // nothing.
                        if (resObject == null) return;

                        first_name = resObject.getString("first_name");
                        last_name = resObject.getString("last_name");
                        // The photo_100 address is stored through setPhoto50, and users without
                        // one are left out of the download list.
                        if (!resObject.isNull("photo_100")) {
                            photo50 = resObject.getString("photo_100");
                        }else{
                            photo50 = null;
                        }
                        id = resObject.getInt("id");
                        final VkUser player = new VkUser(id);
                        player.setFirstName(first_name);
                        player.setLastName(last_name);
                        player.setPhoto50(photo50);
                        items.add(player);
                        if (photo50 != null) urls.add(photo50);

                    }

                    // With downloads on, the listener is only called from the download success
                    // callback. A download failure ends the request silently.
                    if (downloadIcons) {

                        BitmapHelpers.downloadIconsFromSrc(urls, new ArrayList<Bitmap>(), new BitmapHelpers.DownloadIconsListener() {
                            @Override
                            public void onSuccess(ArrayList<Bitmap> bytes) {

                                // Bitmaps are matched to users by list position. Once the user
                                // list runs out, any remaining bitmaps are ignored.
                                for (int i=0; i<bytes.size(); i++) {
                                    if (items.size() > i) {
                                        items.get(i).setAvatar(bytes.get(i));
                                    }
                                    else {
                                        break;
                                    }
                                }

                                // count is the number of entries the API returned, which matches
                                // items.size() when no entry was rejected.
                                params.put("count", resArray.length());
                                params.put("items", items);
                                listener.onSuccess(null, params);

                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                    else {
                        params.put("count", resArray.length());
                        params.put("items", items);
                        listener.onSuccess(null, params);
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the current user's first name, last name and photo_50 address, downloads the avatar,
     * and only then calls the listener with "name", "surname" and "avatar". A missing field or a
     * failed download ends the request without a callback.
     */
    public void getUserInfo(final VKSdkRequestListener listener) {
        final String userId = getUserId();
        // getUserId may supply the literal "null" when there is no token.
        VKRequest getUserInfo = new VKRequest(METHOD_USERS_GET, VKParameters.from("user_ids", userId, "fields", "photo_50"));

        getUserInfo.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                if (listener == null) return;

                JSONObject json = null;
                try {
                    json = new JSONObject(response.responseString);
                } catch (JSONException e) {

                    e.printStackTrace();
                }

                if (json == null) return;

                try {
                    // Only the first entry of the response array is used, since a single id was
                    // requested.
                    JSONArray resArray = json.getJSONArray("response");
                    json = resArray.getJSONObject(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (json == null) return;


                try {
                    final String name = json.getString("first_name");
                    final String surname = json.getString("last_name");

                    String avatar = json.getString("photo_50");
                    BitmapHelpers.downloadIconFromSrc(avatar, new BitmapHelpers.DownloadIconListener() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("name", name);
                            params.put("surname", surname);
                            // decodeByteArray yields null for bytes that are not an image, and
                            // that null is stored under "avatar" unchanged.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                            params.put("avatar", bitmap);

                            listener.onSuccess(null, params);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs in first when there is no VK connection, or when the token lacks the "groups" scope
     * that joining needs. Otherwise it goes straight to the membership check.
     */
    public void openGroup(final int groupId, final VKSdkRequestListener listener) {

        if (!SocialHelper.isVkConnected()) {
            connectAndJoinGroup(groupId, listener);
        }
        else if (VKAccessToken.currentToken().hasScope("groups")) {
            joinGroup(groupId, listener);
        }
        else {
            connectAndJoinGroup(groupId, listener);
        }
    }

    /**
     * The login requests the groups scope, so the join can follow as soon as login succeeds.
     */
    private void connectAndJoinGroup(final int groupId, final VKSdkRequestListener listener) {

        vkLogin(new VkHelper.VkOnActivityResult() {

            @Override
            public void onResult(VKAccessToken res) {
                joinGroup(groupId, listener);
            }

            @Override
            public void onError(VKError error) {
                showError(error);
            }
        });
    }

    /**
     * Checks membership, then branches on the answer. With 0 the user is asked; "yes" joins
     * through groups.join and then opens the group page and notifies the listener, while "later"
     * only opens the page. With 1 the page opens and the listener is notified. Any other value
     * does nothing.
     */
    private void joinGroup(final int groupId, final VKSdkRequestListener listener) {
        // The string user id is parsed to an int for groups.isMember.
        int userId = AndroidHelpers.getIntValue(getUserId());

        isGroupJoin(groupId, userId, new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // groups.isMember replies with a bare integer, so the name argument does not
                // matter here; an unreadable reply gives 0 and leads to the join prompt.
                int answer = getIntValueResponse(response.responseString, "response");

                if (answer == 0) {
                    //join to group
                    final int number = groupId;
                    String title = Game.getStringById(R.string.warningTitleText);
                    // The prompt text is looked up by a name built from the group id, for example
                    // vk_group_join_14057181, so each group offered needs a matching string
                    // resource.
                    String message = Game.getStringById("vk_group_join_"+groupId);
                    String btnText_yes = Game.getStringById(R.string.buttonYesText);
                    String btnText_no = Game.getStringById(R.string.buttonLaterText);
                    AlertLayer.showAlert(title, message, btnText_yes, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            VKSdkRequestListener listenerLocal = new VKSdkRequestListener() {
                                @Override
                                public void onSuccess(VKResponse response, HashMap<String, Object> params) {
                                    openVkGroupBrowser(number);
                                    if (listener != null) listener.onSuccess(response, null);
                                }

                                @Override
                                public void onError(VKError error) {
                                }

                            };
                            // The page opens only after groups.join succeeds; a failed join shows
                            // an alert from realJoinGroup and leaves the caller's listener
                            // unnotified.
                            realJoinGroup(groupId, listenerLocal);
                        }
                    }, btnText_no, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            openVkGroupBrowser(number);
                        }
                    });
                }
                else if (answer == 1) {
                    // An existing member goes straight to the group page.
                    openVkGroupBrowser(groupId);
                    if (listener != null) listener.onSuccess(response, null);
                }
            }
        });
    }

    /**
     * Forwards only the completion to the given listener; errors stay inside this method.
     */
    public void isGroupJoin(final int groupId, final int userId, final VKRequest.VKRequestListener listener) {
        // The user is sent under the key "userId" together with "group_id".
        VKRequest request = new VKRequest("groups.isMember", VKParameters.from("group_id", groupId, "userId", userId));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (listener != null) listener.onComplete(response);
            }
        });

    }

    /**
     * Success reaches the listener with null params. A failure shows an alert and also forwards
     * the original error.
     */
    public void realJoinGroup(int groupId, final VKSdkRequestListener listener) {
        VKRequest postRequest = new VKRequest("groups.join", VKParameters.from("group_id", groupId));
        postRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (listener != null) listener.onSuccess(response, null);
            }

            @Override
            public void onError(VKError error) {
                showError(error.apiError != null ? error.apiError : error);
                if (listener != null) listener.onError(error);
            }
        });
    }

    /**
     * Resolves the group's screen_name through groups.getById, then opens the prefix plus that
     * name in a browser. If the name cannot be read it is an empty string, and only the bare
     * prefix is opened.
     */
    public void openVkGroupBrowser(int groupId) {

        VKRequest request = new VKRequest("groups.getById", VKParameters.from("group_id", String.valueOf(groupId)));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // getById returns an array, so the name is read from its first element.
                String name = getStringValueResponse(response.responseString, "screen_name");
                String url = VK_GROUP_URL_PREFIX + name;

                openBrowser(url);
            }
        });
    }

    /**
     * Starts a plain ACTION_VIEW intent from the cocos2d activity, then posts
     * NotifyHideBlockLayout so that other parts of the game can react.
     */
    public void openBrowser(String url) {

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity activity = CCDirector.sharedDirector().getActivity();
        activity.startActivity(browse);

        NotificationCenter.defaultCenter().postNotification("NotifyHideBlockLayout", null, null);
    }

    /**
     * Gives the group-join bonus once, guarded by a profile flag. The drops are applied to the
     * player first; then, on map index 0 or 1, they are shown at the centre of that map's admin
     * building. Example: a sprite at (100,200) with size (40,60) shows them at (120,230).
     */
    private void applyGroupConnectReward() {
        if (ServiceLocator.getProfileState().getVkGroupRewardGet()) return;

        ArrayList<BonusDropItem> bonus = Bonus.makeBonus("bonus_vk_group_connect_reward").apply();
        ServiceLocator.getBonuses().applyDropItems(bonus);

        Building building = null;
        // Other map indexes, or a missing building, skip only the visual; the bonus is still
        // applied and the flag still set.
        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            building = ServiceLocator.getMap().getBuildings().get("admin");
        }
        else if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {
            building = ServiceLocator.getMap().getBuildings().get("admin2");
        }

        if (building != null) {
            CGPoint pos = building.getSpr().getPosition();
            CGSize size = building.getSpr().getContentSize();

            CGPoint coffee_pos = CGPoint.ccp(pos.x + size.width / 2, pos.y + size.height / 2);
            ServiceLocator.getGameService().getCurrentMap().showBonuses(bonus, coffee_pos);
        }

        // Setting the flag last means a throw before this point leaves the reward claimable again.
        ServiceLocator.getProfileState().setVkGroupRewardGet(true);
    }

    /**
     * Reads the friend count and ids, then asks getUsersInfo for their names and photo_100
     * addresses without downloading avatars. Friends present means the listener gets
     * getUsersInfo's map and the local one is dropped; none means it gets only "count".
     */
    public void getFriendList(final VKSdkRequestListener listener) {
        VKRequest getFriends = new VKRequest("friends.get");

        getFriends.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);

                if (listener != null) {
                    HashMap<String, Object> out = new HashMap<String, Object>();
                    // friends.get wraps count and items in an object, which the object branch of
                    // getIntValueResponse reads.
                    int count = getIntValueResponse(response.responseString, "count");
                    out.put("count", count);


                    if (count > 0) {
                        // Builds a comma-separated id list, for example [3,8,15] gives "3,8,15".
                        // An id that fails to read is skipped, and the separator rule is based on
                        // the index, not on what has been written.
                        JSONArray array = getJSONArrayValueResponse(response.responseString, "items");
                        String query = "";
                        for (int i=0; i < array.length(); i++) {
                            try {
                                query = query+ AndroidHelpers.getIntValue(array.getInt(i));
                                if (i < array.length() - 1) query = query+",";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // getUsersInfo only calls onSuccess, so this onError is not reached
                        // through it.
                        getUsersInfo(query, "photo_100", false, new VKSdkRequestListener() {
                            @Override
                            public void onSuccess(VKResponse response, HashMap<String, Object> params) {
                                listener.onSuccess(response, params);
                            }

                            @Override
                            public void onError(VKError error) {
                                showError(error);
                            }
                        });
                    }
                    else {
                        listener.onSuccess(response, out);
                    }
                }
            }
        });
    }

    /**
     * Sends an app invite with empty text; sendVKInviteRequest skips users who are already
     * recorded.
     */
    public void inviteFriend(int userId, VKSdkRequestListener listener) {
        sendVKInviteRequest(userId, VK_API_REQUEST_TYPE_INVITE, "", VK_API_REQUEST_NAME_INVITE, listener);
    }

    /**
     * The int is boxed to an Integer, so contains matches by value.
     */
    public boolean isFriendInvite(int id) {

        return mInviteFriends.contains(id);
    }

    /**
     * The cache file name is the avatar prefix plus the player's photo() string. A cached file is
     * decoded and set synchronously, so callers must be on the UI thread. Otherwise the icon is
     * downloaded to that file, read back and set on the UI thread. A failed download hides the
     * view.
     */
    public void addPlayerAvatarIntoImageView(final VkUser player, final ImageView view) {
        if (BitmapHelpers.iconExistsInFile(VK_AVATAR_STORE_LOCATION + player.photo())) {
            InputStream iconData = BitmapHelpers.readDownloadedIcon(VK_AVATAR_STORE_LOCATION + player.photo());
            final Bitmap avatar = AndroidHelpers.decodeImage(iconData);
            if (avatar != null) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    view.setImageBitmap(avatar);
                }
            }
        } else {
            BitmapHelpers.DownloadIconListener listener = new BitmapHelpers.DownloadIconListener() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // The bytes handed to the callback are not used; the image is read back from
                    // the file the download just wrote.
                    InputStream iconData = BitmapHelpers.readDownloadedIcon(VK_AVATAR_STORE_LOCATION + player.photo());
                    final Bitmap avatar = AndroidHelpers.decodeImage(iconData);

                    Activity activity = CCDirector.sharedDirector().getActivity();
                    // Download callbacks may arrive off the UI thread, so view changes are posted
                    // to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (avatar != null) {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    view.setImageBitmap(avatar);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Activity activity = CCDirector.sharedDirector().getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) view.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            };
            // The photo() value is both the source and part of the cache path, which lets a later
            // call find this same file.
            BitmapHelpers.downloadIcon(player.photo(), VK_AVATAR_STORE_LOCATION + player.photo(), listener, false);
        }
    }

    /**
     * Users already in mInviteFriends get an immediate onSuccess with null response and params,
     * and no request is sent.
     */
    public void sendVKInviteRequest(final int userId, final String type, final String text, final String name, final VKSdkRequestListener listener) {

        if (isFriendInvite(userId)) {
            if (listener != null) {
                listener.onSuccess(null, null);
            }
            return;
        }

        sendVKRequest(userId, type, text, name, listener);
    }

    /**
     * Makes sure a VK session exists and then sends the request. A login error shows an alert
     * without notifying the listener.
     */
    public void sendVKRequest(final int userId, final String type, final String text, final String name, final VKSdkRequestListener listener) {

        if (!SocialHelper.isVkConnected()) {
            vkLogin(new VkOnActivityResult() {
                @Override
                public void onResult(VKAccessToken res) {
                    realSendVKRequest(userId, type, text, name, listener);
                }

                @Override
                public void onError(VKError error) {
                    showError(error);
                }
            });
        }
        else {
            realSendVKRequest(userId, type, text, name, listener);
        }

    }

    /**
     * Calls apps.sendRequest. On success the user id is recorded once. An API error saying the
     * user already installed the app is also treated as success, with null arguments. Other errors
     * show an alert and the listener is not told.
     */
    private void realSendVKRequest(final int userId, final String type, final String text, final String name, final VKSdkRequestListener listener) {
        VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from("user_id", userId, "type", type, "text", text, "name", name));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                if (!mInviteFriends.contains(userId)) {
                    mInviteFriends.add(userId);
                }

                if (listener != null) listener.onSuccess(response, null);
            }

            @Override
            public void onError(VKError error) {
                // Matched by a fragment of the server's English error text, so a change in that
                // wording sends this case to the generic alert.
                if (error.apiError != null && error.apiError.errorMessage.contains("invited user has already installed this application"))
                {
                    if (!mInviteFriends.contains(userId)) {
                        mInviteFriends.add(userId);
                    }

                    if (listener != null) listener.onSuccess(null, null);
                }
                else {
                    showError(error);
                }
            }
        });
    }

    /**
     * Reads the network service's online state and, when asked, shows the shared network error
     * dialog if offline.
     */
    public boolean checkInternet(boolean showError) {
        boolean isOnline = ServiceLocator.getNetworkService().isOnline();
        if (!isOnline && showError) {
            SocialHelper.showNetworkError();
        }
        return isOnline;
    }

    /**
     * The coin amount comes from the "vkCoins" config entry and is formatted into the reward text
     * with String.format.
     */
    public void alertOnFirstConnect() {

        int coins = AndroidHelpers.getIntValue((ServiceLocator.getConfig().get("vkCoins")));
        AlertLayer.showAlert(Game.getStringById("gratsTitleText"),
                String.format(Game.getStringById("soc_vk_reward"), coins),
                Game.getStringById("buttonCloseText"), null);

    }

    /**
     * A null map or a missing key keeps the current list. Otherwise the stored object replaces it
     * through an unchecked cast, so it has to be an ArrayList of Integer.
     */
    public void load(HashMap<String, Object> map){
        if(map == null){
            return;
        }

        if(map.containsKey("mInviteFriends")){
            mInviteFriends = (ArrayList<Integer>)map.get("mInviteFriends");
        }
    }

    /**
     * Stores the live list under the key load reads, so later invites also change the map that was
     * returned.
     */
    public HashMap<String, Object> save(){
        HashMap<String, Object> ret = new HashMap<String, Object>();

        ret.put("mInviteFriends", mInviteFriends);

        return ret;
    }

}
