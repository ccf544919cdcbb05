/*
 * Callbacks FzObservableImpl invokes on each observer; getPlayerInfo alone returns a value, and
 * returning null lets the next observer answer.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

public interface FzViewObserver {
    void onUserReward(String id, int count);

    void onShow();

    void onHide();

    void onOfferShow();

    void onOfferHide();

    void onEventsCountChange(int evcount);

    void onUserData(String data);

    PlayerInfo getPlayerInfo();

    void didReceiveUnknownJSMessage(String message, String data);

    void onNewsUpdate(int newsCount);
}
