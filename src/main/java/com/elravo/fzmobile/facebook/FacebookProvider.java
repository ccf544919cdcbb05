/*
 * Contract for a Facebook authorization backend: start authorization with an app id, permissions
 * and callback, take the forwarded activity result, and return the access token.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface FacebookProvider {

    void authorize(Activity activity, String appId, List<String> permissions, FacebookCallback callback);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    String getAccessToken();
}
