/*
 * Shows a captcha challenge and resends a request with the user's answer. showCaptcha posts
 * construction onto the activity's UI thread, because the constructor builds and shows a Dialog.
 * The constructor loads the image URL into a WebView and wires the send button. On click, the
 * query is extended with captcha_sid and captcha_key parameters, and sendRequest, inherited from
 * RequestSender, runs on a new thread; the dialog is then dismissed.
 */
package com.pelretia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.garsanex.android.island.R;

public class CaptchaDialog extends RequestSender {

    public CaptchaDialog(final String imageURL, final String sid, final Context context, final String query) {

        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.captcha_dialog);

        Log.e("captchaURL", imageURL);

        WebView image = (WebView) dialog.findViewById(R.id.captcha_image);
        image.loadUrl(imageURL);

        final EditText value = (EditText) dialog.findViewById(R.id.captcha_input);
        Button send = (Button) dialog.findViewById(R.id.captcha_send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textValue = value.getText().toString();
                if (textValue != null) {
                    // Example: query "q=1", sid "5" and answer "abc" give
                    // "q=1&captcha_sid=5&captcha_key=abc".
                    final StringBuilder builder = new StringBuilder(200);

                    builder.append(query);
                    builder.append("&captcha_sid=" + sid);
                    builder.append("&captcha_key=");
                    builder.append(textValue);

                    Runnable runnableRequest = new Runnable() {
                        @Override
                        public void run() {
                            sendRequest(builder.toString());
                        }
                    };

                    // sendRequest runs on its own thread, so the click handler returns at once and
                    // the UI thread is not held up.
                    new Thread(runnableRequest).start();

                    Log.v("Captcha", "request with captcha: " + builder.toString());
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Can be called from any thread, since the dialog is always created on the activity's UI
     * thread.
     */
    public static void showCaptcha(final String imageURL, final String captchaSID, final Activity activity, final String query) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CaptchaDialog(imageURL, captchaSID, activity, query);
            }
        });
    }
}
