/*
 * Sends boss-fight requests to the game server and turns each reply into calls on a
 * caller-supplied Callback or an error dialog. Every public request method builds a query string
 * of the form "action&key=value", wraps reply handling in an anonymous CancellableRequestListener
 * and hands both to sendRequest, which posts to the social service's server URL. Replies arrive as
 * raw bytes and are decoded and parsed into a map by RequestManager. A map holding an "error" key
 * is shown through ErrorDialog. Methods differ in how they treat a null parse result and a failed
 * request, so each listener's handling is part of that method's contract.
 */
package com.garsanex.android.island.boss;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class BossApi {

    /**
     * Results come through onSuccess with the parsed response, which some requests pass on even
     * when it is null, or through onError, which carries no details.
     */
    public interface Callback {

        void onSuccess(Object data);
        void onError();
    }

    /**
     * Every request goes through here: requestPost is called from inside a Runnable given to post
     * rather than directly by the caller, with the fixed values 15000 and 2 and the listener that
     * will receive the reply.
     */
    protected void sendRequest(final String uri, final RequestManager.RequestListener listener) {
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                RequestManager.getInstance().requestPost(ServiceLocator.getSocialService().getServerUrl(), uri, 15000, 2, listener);
            }
        });
    }

    /**
     * Does nothing; BossApi has no fields, so there is no request state to clear.
     */
    public void reset() {
    }

    /**
     * Asks the server to create a fight for the boss type tbossId; for tbossId 7 the uri is
     * "bossCreate&tbossId=7".
     */
    public void createBoss(final Object tbossId, final Callback callback) {
        String uri = "bossCreate"
                + "&tbossId=" + tbossId;
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {

            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                // The body is decoded with the platform default charset before parsing, and a null
                // map ends handling with neither callback method called.
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                if (map == null) {
                    return;
                }
                if (map.containsKey("error")) {
                    showError(map);
                } else {
                    onBossCreated(String.valueOf(tbossId), map, callback);
                }
            }

            // getUidList here shows the network error dialog and then also reports onError, so
            // callers should not show a second message.
            @Override
            public void getUidList() {
                showNetworkError();
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
    }

    /**
     * Expects the success map to carry a "data" map with a "bossId" entry, stores that id on the
     * profile's boss entry keyed by the string form of tbossId, and only then passes the whole map
     * to onSuccess.
     */
    private void onBossCreated(Object tbossId, HashMap<String, Object> map, Callback callback) {
        if (map == null) {
            return;
        }
        if (map.containsKey("error")) {
            showError(map);
        } else {
            HashMap<String, Object> bossData = (HashMap<String, Object>) map.get("data");
            String bossId = String.valueOf(bossData.get("bossId"));
            ServiceLocator.getUserProfile().getBosses().getBoss(String.valueOf(tbossId)).setBossId(bossId);
            if (callback != null) {
                callback.onSuccess(map);
            }
        }
    }

    /**
     * Joins an existing fight; the parsed map goes to the callback without any check for null or
     * an "error" key, so the callback has to handle both.
     */
    public void joinBoss(final Object tbossId, final Object bossId, final Callback callback) {
        String uri = "bossJoin"
                + "&tbossId=" + tbossId
                + "&bossId=" + bossId;
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {

            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                deliverMap(map, callback);
            }

            // On failure exactly one reaction happens: the callback's onError when a callback
            // exists, otherwise the network error dialog.
            @Override
            public void getUidList() {
                if (callback != null) {
                    callback.onError();
                } else {
                    showNetworkError();
                }
            }
        };
        sendRequest(uri, listener);
    }

    /**
     * Forwards the map as it is, null included.
     */
    private void deliverMap(HashMap<String, Object> map, Callback callback) {
        if (callback != null) {
            callback.onSuccess(map);
        }
    }

    /**
     * Fetches the state of a running fight by its bossId.
     */
    public void getBossStatus(final Object bossId, final Callback callback) {
        String uri = "bossStatus"
                + "&bossId=" + bossId;
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {

            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                // The pending window is dismissed before parsing, so it closes even when the reply
                // turns out to be null or an error.
                WindowUtils.dismissPendingWindow();
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                if (map == null) {
                    return;
                }
                if (map.containsKey("error")) {
                    showError(map);
                } else {
                    deliverResult(map, callback);
                }
            }

            @Override
            public void getUidList() {
                showNetworkError();
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
    }

    /**
     * Requests the player's fights for a boss type and returns the listener so the caller keeps a
     * handle on the pending request; the parsed map, null or error included, goes straight to
     * onSuccess, and a failure only reaches onError, with no dialog.
     */
    public RequestManager.CancellableRequestListener requestUserFights(final Object tbossId, final Callback callback) {
        String uri = "bossUserFights"
                + "&tbossId=" + tbossId;
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {

            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                if (callback != null) {
                    callback.onSuccess(map);
                }
            }

            @Override
            public void getUidList() {
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
        return listener;
    }

    /**
     * Unlike deliverMap, a null map is dropped here without calling the callback.
     */
    private void deliverResult(HashMap<String, Object> map, Callback callback) {
        if (map != null && callback != null) {
            callback.onSuccess(map);
        }
    }

    /**
     * Sends one hit; the per-weapon counter "bosses_kick_<weaponType>_count" doubles as the hitId
     * sent to the server.
     */
    public void hitBoss(final Object tbossId, final Object bossId, final int damage, final String weaponType, final Callback callback) {
        // A counter at 0 is raised to 1 first, so hitId starts at 1: for weapon "w" the first hit
        // sends hitId=1, a successful reply raises the counter to 2, and the next hit sends
        // hitId=2.
        if (AchievementManager.getInstance().getCounter("bosses_kick_" + weaponType + "_count") == 0) {
            AchievementManager.getInstance().setCounter(1, "bosses_kick_" + weaponType + "_count");
        }
        String uri = "bossHit"
                + "&bossId=" + bossId
                + "&damage=" + String.valueOf(damage)
                + "&weapon=" + weaponType
                + "&hitId=" + String.valueOf(AchievementManager.getInstance().getCounter("bosses_kick_" + weaponType + "_count"));
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                // A null parse result is reported to the callback as an error.
                if (map == null) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
                // Counters only move after a reply without an "error" key, so a rejected or failed
                // hit leaves the hitId unchanged for the next attempt.
                if (map.containsKey("error")) {
                    showError(map);
                } else {
                    // Four counters rise by one: per boss type and weapon, per weapon across all
                    // bosses (the one feeding hitId), all hits, and all hits on this boss type.
                    AchievementManager.getInstance().increaseCounter(1, "boss_" + String.valueOf(tbossId) + "_kick_" + String.valueOf(weaponType) + "_count");
                    AchievementManager.getInstance().increaseCounter(1, "bosses_kick_" + String.valueOf(weaponType) + "_count");
                    AchievementManager.getInstance().increaseCounter(1, "bosses_kick_count_total");
                    AchievementManager.getInstance().increaseCounter(1, "boss_" + String.valueOf(tbossId) + "kick_count_total");
                    if (callback != null) {
                        callback.onSuccess(map);
                    }
                }
            }

            @Override
            public void getUidList() {
                showNetworkError();
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
    }

    /**
     * Posts a wall invite for user uid_ to fight bossId; the reply is ignored, and because there
     * is no callback a failed request only shows the network error dialog.
     */
    public void inviteToWallBoss(final Object uid_, final int bossId) {
        String uri = "wallBossInviteAdd"
                + "&uid=" + uid_
                + "&bossId=" + bossId;
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {

            @Override
            public void onRawResponse(int responseCode, byte[] response) {
            }

            @Override
            public void getUidList() {
                showNetworkError();
            }
        };
        sendRequest(uri, listener);
    }

    /**
     * Sets whether a fight is public, sending isPublic as its integer value; like
     * requestUserFights it returns the listener and hands the parsed map, unchecked, to onSuccess.
     */
    public RequestManager.CancellableRequestListener setBossPublic(final int isPublic, final Object bossId, final Callback callback) {
        String uri = "bossSetPublic"
                + "&bossId=" + bossId
                + "&isPublic=" + String.valueOf(isPublic);
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                if (callback != null) {
                    callback.onSuccess(map);
                }
            }

            @Override
            public void getUidList() {
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
        return listener;
    }

    /**
     * With friendBattles set, "&friendBattles=1" is appended; otherwise the parameter is left out
     * entirely rather than sent as 0.
     */
    public RequestManager.CancellableRequestListener getBossFightsData(final Object tbossId, final Callback callback, boolean friendBattles) {
        String uri = "bossFightsData"
                + "&tbossId=" + tbossId;
        if (friendBattles) {
            uri = uri + "&friendBattles=1";
        }
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                deliverObject(map, callback);
            }

            @Override
            public void getUidList() {
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
        return listener;
    }

    private void deliverObject(Object map, Callback callback) {
        if (callback != null) {
            callback.onSuccess(map);
        }
    }

    /**
     * Passes the server's reply map directly to ErrorDialog, so the dialog gets the same keys the
     * server sent.
     */
    public static void showError(HashMap<String, Object> map) {
        ErrorDialog.show(map);
    }

    /**
     * Builds a one-entry map whose "msg" holds the networkErrorText string resource, so network
     * failures go through the same dialog as server errors.
     */
    public static void showNetworkError() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("msg", org.cocos2d.h.c.a.getString(R.string.networkErrorText));
        ErrorDialog.show(map);
    }

    /**
     * Lists the wall messages of type bossInvites for uid; the reply map goes to onSuccess
     * unchecked, and a failure only reaches onError.
     */
    public RequestManager.CancellableRequestListener getWallBossInvites(final Object uid, final Callback callback) {
        String uri = "wallMessageList"
                + "&uid=" + uid
                + "&type=bossInvites";
        RequestManager.CancellableRequestListener listener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                String responseString = new String(response);
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(responseCode, responseString);
                deliverInvites(map, callback);
            }

            @Override
            public void getUidList() {
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        sendRequest(uri, listener);
        return listener;
    }

    private void deliverInvites(Object map, Callback callback) {
        if (callback != null) {
            callback.onSuccess(map);
        }
    }
}
