/*
 * Loads, posts and deletes social wall messages through SocialManager string requests, each paired
 * with its own callback class. Only the current user's wall is cached, in wallMessages with
 * lastLoadTime, and loadWall serves it from that cache until isCacheExpired. After a successful
 * post or delete the callbacks call requestWallMessages again, so callers always receive a fresh
 * list rather than the raw reply. Server error codes map to message ids in showWallError.
 */
package com.garsanex.android.common.server;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.GameTimer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class WallManager
{
    protected ArrayList<HashMap<String, Object>> wallMessages;
    protected double lastLoadTime;
    protected int state;
    protected SocialManager api;

    public WallManager(final SocialManager api) {
        super();
        this.api = api;
    }

    /**
     * Zeroing lastLoadTime makes the next load of the user's own wall go to the server.
     */
    public void reset() {
        wallMessages = null;
        lastLoadTime = 0;
        state = 0;
    }

    /**
     * A time of 0 means never loaded. Otherwise the cache lasts 60 GameTimer units; for example,
     * loaded at 1000, it is still valid at 1060 and expired at 1061.
     */
    public boolean isCacheExpired() {
        return lastLoadTime == 0 || lastLoadTime + 60.0 < GameTimer.getCurrentTime();
    }

    protected void requestWallMessages(final String s, final SocialManager.Callback delegate) {
        final String string = "wallMessageList&uid=" + s + "&type=socialWall";
        final WallListCallback callback = new WallListCallback(this, Objects.requireNonNull(api), false, s, delegate);
        api.sendRequest(string, callback);
    }

    /**
     * Other users' walls are always fetched. The user's own wall is fetched only when the cache
     * has expired, otherwise the delegate is called at once with the cached list, so it must not
     * be null.
     */
    public void loadWall(final String s, final SocialManager.Callback delegate) {
        if (s.equals(api.getCurrentId())) {
            if (isCacheExpired()) {
                requestWallMessages(s, delegate);
            } else {
                delegate.onSuccess(wallMessages);
            }
        } else {
            requestWallMessages(s, delegate);
        }
    }

    public void addWallMessage(final String s, final String s2, final SocialManager.Callback delegate) {
        // Only the text is URL-encoded, with the platform default charset; the uid is inserted as
        // given.
        final String string = "wallMessageAdd&uid=" + s + "&text=" + URLEncoder.encode(s2);
        final WallPostCallback callback = new WallPostCallback(this, Objects.requireNonNull(api), false, delegate, s);
        api.sendRequest(string, callback);
    }

    /**
     * With no delegate, WallPostCallback skips the refresh after a successful post.
     */
    public void postWallMessage(final String s, final String s2) {
        addWallMessage(s, s2, null);
    }

    /**
     * The flag selects a clanId parameter instead of uid for the second value.
     */
    public void deleteWallMessage(final String s, final String s2, final boolean b, final SocialManager.Callback delegate) {
        String string = "wallMessageDelete&messageId=" + s + "&uid=" + s2;
        if (b) {
            string = "wallMessageDelete&messageId=" + s + "&clanId=" + s2;
        }
        final WallDeleteCallback callback = new WallDeleteCallback(this, Objects.requireNonNull(api), false, delegate);
        api.sendRequest(string, callback);
    }

    protected void showWallError(final String s) {
        String title = "errorConnection";
        String text = null;
        // Codes 4001 to 4006 map to text ids, and only 4006 uses the warning title; any other code
        // falls back to SocialManager.showErrorMessage.
        switch (api.getErrorCode()) {
            case 4001: {
                text = "soc_E_WALL_USER_NOT_FOUND";
                break;
            }
            case 4002: {
                text = "soc_E_SRV_WALL_MESSAGE_TOO_LONG";
                break;
            }
            case 4003: {
                text = "soc_E_SRV_WALL_POST_BLOCKED_BY_USER";
                break;
            }
            case 4004: {
                text = "soc_E_SRV_WALL_POST_BLOCKED_BY_SYS";
                break;
            }
            case 4005: {
                text = "soc_E_SRV_WALL_INVALID_MESSAGE";
                break;
            }
            case 4006: {
                title = "warningTitleText";
                text = "soc_E_UNABLE_DELETE_MESSAGE";
                break;
            }
        }
        if (text == null) {
            api.showErrorMessage(null);
        } else {
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("titleId", title);
            hashMap.put("textId", text);
            EventBus.getInstance().notifyListeners("ActionShowMessage", null, hashMap);
        }
    }
}
