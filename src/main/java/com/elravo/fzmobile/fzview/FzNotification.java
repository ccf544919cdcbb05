/*
 * Notification held weakly by a view that reports each lifecycle event to a named JavaScript
 * callback. raiseEvent sets the shown flag and detaches the notification from the view on a user
 * click or close. It then runs a script such as ";cb(FZ.Constants.NOTIFICATIONS.STATUS.SHOW);"
 * through the view's main controller.
 */
package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

public final class FzNotification {

    /**
     * Weak so the notification does not keep the view alive; once the view is collected, every
     * event is ignored.
     */
    private final WeakReference<FzView> viewRef;
    private final String text;
    private final String callbackName;
    private boolean shown = false;

    public FzNotification(FzView view, String text, String callbackName) {
        this.viewRef = new WeakReference<FzView>(view);
        this.text = text;
        this.callbackName = callbackName;
    }

    public void click() {
        raiseEvent(NotificationEvent.USER_CLICK);
    }

    public void close() {
        raiseEvent(NotificationEvent.USER_CLOSE);
    }

    public String getText() {return text;}

    public boolean isShown() {return shown;}

    public void raiseEvent(NotificationEvent event) {
        if (event == null) return;

        FzView fzView = viewRef.get();
        if (fzView == null) return;

        // Every event except SHOW, including BUSY, leaves shown false.
        shown = event.equals(NotificationEvent.SHOW);
        if (event.equals(NotificationEvent.USER_CLICK) || event.equals(NotificationEvent.USER_CLOSE)) {
            fzView.setNotification(null);
        }

        if (!TextUtils.isEmpty(callbackName)) {
            // MessageFormat formats the event through toString, so a USER_CLICK event becomes
            // "FZ.Constants.NOTIFICATIONS.STATUS.USER_CLICK" in the script.
            String statusString = MessageFormat.format(";{0}({1});", callbackName, event);
            fzView.getControllerMain().executeJs(statusString);
        }
    }

    public enum NotificationEvent {
        HIDE("HIDE"),
        SHOW("SHOW"),
        USER_CLICK("USER_CLICK"),
        USER_CLOSE("USER_CLOSE"),
        BUSY("BUSY"),
        DISMISS("DISMISS");

        private final String jsName;

        NotificationEvent(String jsName) {
            this.jsName = jsName;
        }

        @Override
        public String toString() {
            return "FZ.Constants.NOTIFICATIONS.STATUS." + jsName;
        }
    }

}
