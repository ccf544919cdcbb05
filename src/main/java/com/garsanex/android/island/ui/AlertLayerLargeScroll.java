/*
 * Shows a single alert dialog with a title, a body text, a labelled action button and a close
 * button. The static show() method ignores calls while an alert is already up, and otherwise
 * builds the window on the view's UI queue from the given values, which are held in a Params
 * object. The action button dismisses the dialog and then calls the optional listener, while the
 * close button only dismisses it. Each dismissal clears the guard so the next call can open a new
 * alert.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import org.cocos2d.nodes.CCDirector;

public class AlertLayerLargeScroll  extends WindowDialog {
    private Params mParams;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.alert_view_pvp);

        // Every way of closing resets the guard, so the next show() call can open a new alert.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        ((TextView) dialog().findViewById(R.id.info_text)).setText(mParams.text);
        ((TextView) dialog().findViewById(R.id.title)).setText(mParams.title);
        ((TextView) dialog().findViewById(R.id.textView6)).setText(mParams.buttonText);

            Button but = (Button) dialog().findViewById(R.id.but_first);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    dialog().dismiss();
                    // The guard is cleared before the listener runs, so a listener that calls
                    // show() again can open a new alert.
                    showed = false;
                    if (mParams.buttonListener != null)
                        mParams.buttonListener.onClick();
                }
            });
            but = (Button) dialog().findViewById(R.id.but_close);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog().dismiss();
                }
            });
            dialog().show();


    }

    /**
     * Static guard shared by all instances; while it is true, further show() calls are dropped
     * rather than queued.
     */
    private static boolean showed = false;

    public static void show (String title, String text, String buttonText, final AlertLayer.OnClickListener buttonListener)
    {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                AlertLayerLargeScroll window = new AlertLayerLargeScroll(title, text, buttonText, buttonListener);
            }
        });
    }

    /**
     * Holds the four show() arguments so the dialog setup and the button handler can read them
     * later.
     */
    private class Params
    {
        public String title;
        public String text;
        public String buttonText;
        public AlertLayer.OnClickListener buttonListener;

        public Params (String title, String text, String buttonText, AlertLayer.OnClickListener buttonListener)
        {
            this.title = title;
            this.text = text;
            this.buttonText = buttonText;
            this.buttonListener = buttonListener;
        }
    }


    public AlertLayerLargeScroll (String title, String text, String buttonText, AlertLayer.OnClickListener buttonListener)
    {
        // createLandScapeDialog reads mParams, so it is stored before createDialog() is called.
        mParams = new Params(title, text, buttonText, buttonListener);
        createDialog();
    }
}
