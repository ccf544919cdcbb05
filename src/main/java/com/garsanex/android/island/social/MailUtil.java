package com.garsanex.android.island.social;

import android.app.Activity;
import android.content.Intent;

import org.cocos2d.nodes.CCDirector;

/**
 * Hands a prepared letter to the device's mail app; the player picks the recipient there.
 */
public class MailUtil {

    public static void SendEmail(String subject, String text) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This type limits the chooser to apps that handle mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The subject doubles as the chooser title, and no recipient is set.
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
