/*
 * Activity that relays its own launch intent to a Facebook auth proxy and passes the result to a
 * provider registered statically beforehand. onCreate can retarget the intent to the proxy class
 * in a named package. onResume launches it once for result. The result, or a launch failure, goes
 * to the provider, which is then cleared, and the activity finishes.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class FunzayFacebookProxyActivity extends Activity {

    public final static String ORIGIN_PACKAGE_EXTRA = "originPackage";

    public final static int RESULT_ERROR = 1;

    private Intent launchIntent;

    private static FacebookProvider provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        launchIntent = getIntent();
        if (launchIntent.hasExtra(ORIGIN_PACKAGE_EXTRA)) {
            // The extra names the package that hosts the proxy class; it is removed so the target
            // activity does not receive it.
            launchIntent.setClassName(launchIntent.getStringExtra(ORIGIN_PACKAGE_EXTRA), "com.facebook.katana.ProxyAuth");
            launchIntent.removeExtra(ORIGIN_PACKAGE_EXTRA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (launchIntent != null) {
            try {
                // 47806 is the request code of the Facebook auth proxy call
                startActivityForResult(launchIntent, 47806);
            } catch (ActivityNotFoundException e) {
                deliverResult(FunzayFacebookProxyActivity.RESULT_ERROR, null);
            }

            // Cleared so that the next onResume, which follows the launched activity's return,
            // does not launch it again.
            launchIntent = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 47806) {
            deliverResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void setProvider(FacebookProvider provider) {
        FunzayFacebookProxyActivity.provider = provider;
    }

    private void deliverResult(final int resultCode, final Intent data) {
        if (provider != null) {
            provider.onActivityResult(this,
                    47806,
                    resultCode,
                    data
            );

            // The provider serves one delivery only, so setProvider must be called again before
            // each new authorization.
            provider = null;
        }

        finish();
    }
}
