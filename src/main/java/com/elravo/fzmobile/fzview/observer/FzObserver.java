/*
 * Listener for events from the view: game calls with JSON parameters answered through a callback,
 * Facebook token requests with a connector, user rewards, notifications, and show and hide.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;

import org.json.JSONArray;

public interface FzObserver {

    void onGameCall(String name, JSONArray params, GameCallCallback callback);

    void onFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector facebookConnector);

    void onUserReward(String type, int value);

    void onNotification(FzNotification notification);

    void onShow();

    void onHide();
}
