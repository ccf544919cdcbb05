// Stand-in for the VK auth library's AuthListener (served by no registry): the login callback its callers implement.
package com.social.vk.auth;

public interface AuthListener {
    void onComplete(String successPath);

    void onError(int statusCode, String error);
}
