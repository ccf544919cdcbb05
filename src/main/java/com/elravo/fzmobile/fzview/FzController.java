package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.facebook.FacebookAuthorizer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.BaseObservable;
import com.elravo.fzmobile.fzview.observer.JsMessageListener;
import com.elravo.fzmobile.helpers.IoHelper;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public entry point for the host app. Most calls are forwarded to the hidden controller's JS
 * bridge or to stored properties.
 */
public final class FzController {
    public static final String SUPPORT_ID_KEY = "inGamePlayerId";

    public static final String SUPPORT_EXTRA_KEY = "supportExtra";

    public static final String IS_CHEATER_KEY = "inPlayerCheater";
    private final Logger logger = Logger.getLogger("FzController");
    private BaseObservable<JsMessageListener> privateEventsObservable = new BaseObservable<JsMessageListener>();
    private volatile boolean pushesAllowed = false;
    private final FzView fzView;

    public FzController(FzView fzView) {
        if (fzView == null) {
            throw new NullPointerException("fzView must not be null");
        }
        this.fzView = fzView;
    }

    /**
     * Returns notification availability status
     * @return true if notifications are allowed
     */
    public boolean getNotificationsAllowed() {
        return fzView.getControllerNotification().getNotificationsAllowed();
    }

    /**
     * <p>Returns the number of active events.</p>
     * @return number of active events
     */
    public int getNumberOfEvents() {
        String value = IoHelper.getProperty(fzView.getContext(), "events_number", "0");
        // Throws NumberFormatException if the stored value is not an integer. A missing value
        // gives 0.
        return Integer.parseInt(value);
    }

    /**
     * <p>Returns the number of active news.</p>
     * @return number of active news
     */
    public int getNumberOfNews() {
        String value = IoHelper.getProperty(fzView.getContext(), "news_number", "0");
        return Integer.parseInt(value);
    }

    /**
     * <p>Returns state of pushes.</p>
     * @return pushes allow? true : false
     */
    public boolean getPushesAllowed() {
        return pushesAllowed;
    }


    /**
     * <p>Returns the device UDID</p>
     * @throws FzNotReadyException if the UDID is not initialized yet
     * @return gamer UDID.
     */
    public String getUDID() throws FzNotReadyException {
        return FzUDID_manager.getFzUDID();
    }


    /**
     * Requests gamer data through the JS bridge.
     */

    public void getUserData() {
        fzView.getControllerHidden().executeJsSafely("jsBridge.getUserData();");
    }

    /**
     * Records a purchase through the JS bridge.
     * @param product_id purchased item's id
     * @param transaction_id purchase transaction number
     * @param priceInUSD item's price in USD
     * @param currency currency code
     * @param amount purchased amount
     */
    public void savePayment(String product_id, String transaction_id, Double priceInUSD, String currency, Double amount) {
        if (product_id == null) {
            throw new NullPointerException("productId must not be null");
        }
        // '' is MessageFormat's escape for one quote. Product id, transaction id and currency are
        // wrapped in single quotes, and a null transaction id or currency becomes a bare null. For
        // example, "p1", null, 0.99, "USD", 1.0 gives
        // jsBridge.savePayment('p1',null,0.99,'USD',1);.
        String js = MessageFormat.format(
                "jsBridge.savePayment(''{0}'',{1},{2},{3},{4});",
                product_id,
                transaction_id != null ? MessageFormat.format("''{0}''", transaction_id) : null,
                priceInUSD,
                currency != null ? MessageFormat.format("''{0}''", currency) : null,
                amount
        );
        fzView.getControllerHidden().executeJsSafely(js);
    }

    public void setIsCheater(boolean value) {
        // The boolean is passed to JS as 1 or 0.
        String js = MessageFormat.format(
                "jsBridge.setIsCheater({0});",
                value ? 1 : 0
        );
        fzView.getControllerHidden().executeJsSafely(js);
        // Also persisted locally, next to the JS call.
        IoHelper.setProperty2(fzView.getContext(), IS_CHEATER_KEY, value ? "true" : "false");
    }

    public void setFacebookProvider(FacebookAuthorizer provider) {
        fzView.getControllerMain().setFacebookProvider(provider);
    }

    /**
     * Set whether or not game agreed to display notifications
     * @param pushesAllowed true -allow pushes, false - disable
     */
    public void setNotificationsAllowed(boolean pushesAllowed) {
        fzView.getControllerNotification().setNotificationsAllowed(pushesAllowed);
    }


    /**
     * Sends the player's level through the JS bridge.
     * @param level number
     */
    public void setPlayerLevel(int level) {
        // String.valueOf keeps MessageFormat from grouping digits. For example, 1000 stays "1000"
        // instead of "1,000".
        String js = MessageFormat.format(
                "jsBridge.setPlayerLevel({0});",
                String.valueOf(level)
        );
        fzView.getControllerHidden().executeJsSafely(js);
    }

    /**
     * Change state of pushes.
     * @param value allow? true : false
     */
    public void setPushesAllowed(boolean value) {
        // Only real transitions touch the event lock, so repeated calls with the same value never
        // over-count it. The initial false matches the lock's starting count of 1.
        if (value && !pushesAllowed) {
            fzView.getControllerEvent().unlockPushes();
            pushesAllowed = true;
        } else if (!value && pushesAllowed) {
            fzView.getControllerEvent().lockPushes();
            pushesAllowed = false;
        }
    }

    /**
     * Set supportExtra.
     * @param value user ID
     */
    public void setSupportExtra(String value) {
        IoHelper.setProperty(fzView.getContext(), SUPPORT_EXTRA_KEY, value);
    }

    public void setSupportId(String value) {
        IoHelper.setProperty(fzView.getContext(), SUPPORT_ID_KEY, value);
        logger.log(Level.FINE, "Set support id to " + value);
    }

    /**
     * Shows the Funzay page.
     */
    public void showFunzay() {
        fzView.showFunzay();
    }

    /**
     * Shows the Funzay page with specified parameter.
     * @param location page location
     */
    public void showFunzay(Constants.Location location) {
        fzView.showFunzay(location);
    }
    public void showFunzay(Constants.Location location, String pageID) {
        fzView.showFunzay(location,pageID);
    }

    /**
     * Sends the push registration ID through the JS bridge.
     * @param value registration ID (token)
     */
    public void updatePushToken(String value) {
        if (value == null) {
            throw new NullPointerException("token must not be null");
        }
        String js = MessageFormat.format(
                "jsBridge.updatePushToken(''{0}'');",
                value
        );
        fzView.getControllerHidden().executeJsSafely(js);
    }

    /**
     * Priority order is loading, then event, then main, then native window. Returns true when the
     * press was consumed.
     */
    boolean onBackPressed() {
        if (fzView.getControllerLoading().getWrapper().getVisibility() == View.VISIBLE) {
            return fzView.getControllerLoading().onBackPressed();
        } else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {
            fzView.getControllerEvent().closeEvent();
        } else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {
            fzView.getControllerMain().onBackPressed();
        } else {
            return NativeHelper.closeEvent();
        }
        return true;
    }

    void addObserver(JsMessageListener listener) {
        privateEventsObservable.addObserver(listener);
    }

    void onJsMessage(String msgId, String data) {
        for(JsMessageListener listener : privateEventsObservable.getObservers()) {
            listener.onJsMessage(msgId, data);
        }
    }

    void removeObserver(JsMessageListener listener) {
        privateEventsObservable.removeObserver(listener);
    }
}
