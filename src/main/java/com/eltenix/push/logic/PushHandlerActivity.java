/*
 * Hands each intent it receives to PushImplementation.onHandle, then finishes.
 */
package com.eltenix.push.logic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushHandlerActivity extends Activity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so onHandle reads the new push's extras.
        setIntent(intent);
        handlePush();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlePush();
    }

    private void handlePush() {
        PushImplementation.onHandle(this);
        finish();
    }
}
