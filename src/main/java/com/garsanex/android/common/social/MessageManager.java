/*
 * Reads, posts, deletes and reports wall messages through SocialManager requests. Each request is
 * answered by a WallRequestListener, which runs its onDone only when the server reports no error
 * and otherwise calls the delegate's onError. A load of the player's own wall stores the list and
 * the load time, and getMessageList reuses them until isCacheExpired. Posting and deleting reload
 * a wall through requestMessages, but only when a delegate is given. Wall error codes become text
 * ids that are posted as a show-message notification.
 */
package com.garsanex.android.common.social;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wall messages. Only the player's own wall is cached, for 60 seconds; other walls are always
 * fetched.
 */
public class MessageManager {

    protected SocialManager mSocial;
    /**
     * The player's own wall as last loaded; null before the first load and after reset.
     */
    protected ArrayList<HashMap<String, Object>> mMessages;
    protected double mLastLoadTime;

    public MessageManager(SocialManager social) {
        mSocial = social;
    }

    public void reset() {
        mMessages = null;
        mLastLoadTime = 0;
    }

    /**
     * With a load at time 1000 the cache holds through 1060 and is expired at 1060.5. After reset
     * the load time is 0, so it counts as expired once the clock passes 60.
     */
    public boolean isCacheExpired() {
        return mLastLoadTime + 60.0 < TimeSource.timeStatic();
    }

    public void getMessageList(String uid, SocialManager.SocialDelegate delegate) {
        // uid must not be null. Other players' walls, and the own wall once its cache has expired,
        // are fetched from the server.
        if (uid.equals(mSocial.myRealPlayerId()) && !isCacheExpired()) {
            delegate.onSuccess(mMessages);
        } else {
            requestMessages(uid, delegate);
        }
    }

    protected void requestMessages(final String uid, final SocialManager.SocialDelegate delegate) {
        mSocial.sendRequest("wallMessageList&uid=" + uid + "&type=socialWall", new WallRequestListener(delegate) {
            @Override
            protected void onDone() {
                ArrayList<HashMap<String, Object>> messages = (ArrayList<HashMap<String, Object>>) mData;
                // Only a load of the player's own wall refreshes the cache and its timestamp; any
                // other wall is just passed on.
                if (uid.equals(mSocial.myRealPlayerId())) {
                    mMessages = messages;
                    mLastLoadTime = TimeSource.timeStatic();
                }
                if (delegate != null) delegate.onSuccess(messages);
            }
        });
    }

    /**
     * After a successful post the wall is loaded again and handed to the delegate.
     */
    public void sendMessage(final String uid, String text, final SocialManager.SocialDelegate delegate) {
        mSocial.sendRequest("wallMessageAdd&uid=" + uid + "&text=" + URLEncoder.encode(text), new WallRequestListener(delegate) {
            @Override
            protected void onDone() {
                // Without a delegate, as when called from postMessage, nothing is reloaded.
                if (delegate != null) requestMessages(uid, delegate);
            }
        });
    }

    public void postMessage(String uid, String text) {
        sendMessage(uid, text, null);
    }

    /**
     * With clan set, id is a clan id instead of a player id. After a successful delete the
     * player's own wall is loaded again.
     */
    public void deleteMessage(String messageId, String id, boolean clan, final SocialManager.SocialDelegate delegate) {
        // For example, messageId 7, id 12 and clan set give
        // wallMessageDelete&messageId=7&clanId=12.
        String request = "wallMessageDelete&messageId=" + messageId + (clan ? "&clanId=" : "&uid=") + id;
        mSocial.sendRequest(request, new WallRequestListener(delegate) {
            @Override
            protected void onDone() {
                // The player's own wall is reloaded here even when a clan wall or another player's
                // wall was the target.
                if (delegate != null) requestMessages(mSocial.myRealPlayerId(), delegate);
            }
        });
    }

    public void abuseMessage(String messageId, String reason) {
        mSocial.sendRequest("wallMessageAbuse&messageId=" + messageId + "&text=" + URLEncoder.encode(reason), new WallRequestListener(null) {
            @Override
            protected void onDone() {
            }
        });
    }

    protected void showWallError() {
        String title = "errorConnection";
        String text = null;
        // Codes 4001 to 4006 get wall-specific text ids, and 4006 also swaps the title for a
        // warning. Any other code leaves text null and falls back to the generic error display.
        switch (mSocial.getLastError()) {
            case 4001: text = "soc_E_WALL_USER_NOT_FOUND"; break;
            case 4002: text = "soc_E_SRV_WALL_MESSAGE_TOO_LONG"; break;
            case 4003: text = "soc_E_SRV_WALL_POST_BLOCKED_BY_USER"; break;
            case 4004: text = "soc_E_SRV_WALL_POST_BLOCKED_BY_SYS"; break;
            case 4005: text = "soc_E_SRV_WALL_INVALID_MESSAGE"; break;
            case 4006: title = "warningTitleText"; text = "soc_E_UNABLE_DELETE_MESSAGE"; break;
        }
        if (text == null) {
            mSocial.showErrorMessage(null);
        } else {
            HashMap<String, Object> message = new HashMap<String, Object>();
            message.put("titleId", title);
            message.put("textId", text);
            // Posted with no sender; the payload carries the title and text ids that the window
            // shows.
            NotificationCenter.defaultCenter().postNotification(SocialManager.ACTION_SHOW_MESSAGE, null, message);
        }
    }

    /**
     * Routes a success with no error to onDone and every error or failure to the delegate, which
     * may be null.
     */
    private abstract class WallRequestListener extends SocialManager.SocRequestListener {
        private final SocialManager.SocialDelegate mDelegate;

        WallRequestListener(SocialManager.SocialDelegate delegate) {
            // SocRequestListener is an inner class of SocialManager, so its constructor needs the
            // enclosing mSocial instance.
            mSocial.super(false);
            mDelegate = delegate;
        }

        protected abstract void onDone();

        @Override
        public void onSuccess(int status, byte[] data) {
            // The base handling runs first because the error check and the onDone bodies read
            // getLastError and mData.
            super.onSuccess(status, data);
            if (mSocial.getLastError() == SocialManager.ERROR_OK) {
                onDone();
            } else if (mDelegate != null) {
                mDelegate.onError();
            }
        }

        @Override
        public void onFailure() {
            super.onFailure();
            if (mDelegate != null) mDelegate.onError();
        }

        /**
         * A server text is shown as it is; without one the wall's own error text is chosen.
         */
        @Override
        public void showError(String errorMessage) {
            if (errorMessage != null) {
                super.showError(errorMessage);
            } else {
                showWallError();
            }
        }
    }
}
