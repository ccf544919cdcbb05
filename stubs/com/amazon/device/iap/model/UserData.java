// Stand-in for the Amazon In-App Purchasing SDK's UserData (not served by any registry): the user id is null, as no one is signed in.
package com.amazon.device.iap.model;

public class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
