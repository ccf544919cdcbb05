/*
 * Callbacks the app implements to receive push registration results and the data of received
 * pushes.
 */
package com.eltenix.push;

import java.util.HashMap;

public interface PushListener {

    void onRegisteredForPushNotifications(String token);

    void onFailedToRegisteredForPushNotifications(String error);

    void onPushNotificationsReceived(HashMap<String, Object> data);
}
