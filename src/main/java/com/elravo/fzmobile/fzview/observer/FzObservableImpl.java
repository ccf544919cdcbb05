/*
 * Broadcasts each event to every registered FzViewObserver, catching any exception per observer
 * and logging it at SEVERE so the remaining observers still run. The loops iterate over the
 * copy-on-write set in insertion order, so observers added or removed during a broadcast do not
 * change the current pass. getPlayerInfo is the one query, returning the first non-null answer.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FzObservableImpl {
    private BaseObservable<FzViewObserver> observable;
    /**
     * All failures are logged here with the method name in the message.
     */
    private final Logger logger = Logger.getLogger("FzObservableImpl");

    public FzObservableImpl() {
        this.observable = new BaseObservable<>();
    }

    public void addObserver(FzViewObserver observer) {
        observable.addObserver(observer);
    }

    /**
     * Asks observers in insertion order; for example, if the first throws, the second returns null
     * and the third returns info, the third's result is returned. Null is returned when there are
     * no observers or none answers.
     */
    public PlayerInfo getPlayerInfo() {
        for (FzViewObserver observer : observable.getObservers()) {
            // first non null result will return
            try {
                PlayerInfo result = observer.getPlayerInfo();
                if(result != null) {
                    return result;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method getPlayerInfo", e);
            }
        }
        return null;
    }


    public void removeObserver(FzViewObserver observer) {
        observable.removeObserver(observer);
    }

    /**
     * Each observer gets the same id and count; a throwing observer does not stop the others.
     */
    public void onUserReward(String id, int count) {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onUserReward(id, count);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onUserReward", e);
            }
        }
    }

    public void onShow() {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onShow();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onShow", e);
            }
        }
    }

    public void onHide() {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onHide();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onHide", e);
            }
        }
    }

    public void onOfferShow() {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onOfferShow();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onOfferShow", e);
            }
        }
    }

    public void onOfferHide() {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onOfferHide();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onOfferHide", e);
            }
        }
    }

    /**
     * The count is passed unchanged to every observer.
     */
    public void onEventsCountChange(int evcount) {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onEventsCountChange(evcount);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onEventsCountChange", e);
            }
        }
    }

    public void onUserData(String data) {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onUserData(data);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onUserData", e);
            }
        }
    }

    /**
     * Every observer receives the same message and data pair, with failures logged per observer.
     */
    public void didReceiveUnknownJSMessage(String message, String data) {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.didReceiveUnknownJSMessage(message, data);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method didReceiveUnknownJSMessage", e);
            }
        }
    }

    /**
     * Same fan-out pattern; an empty observer set makes this a no-op.
     */
    public void onNewsUpdate(int newsCount) {
        for (FzViewObserver observer : observable.getObservers()) {
            try {
                observer.onNewsUpdate(newsCount);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error on calling observer method onNewsUpdate", e);
            }
        }
    }
}
