/*
 * Shows a single purchase prompt for a building and hands the player's choice back to the GL
 * thread. show() sets the static showed flag and posts construction onto the GL view's UI thread.
 * The constructor stores the arguments in Params before calling createDialog(), and
 * createLandScapeDialog() reads them to fill the layout. The build and cancel buttons each queue a
 * caller-supplied listener onto the GL thread. Dismissing the dialog queues the reset of showed
 * there too, so a later show() can open a new prompt.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PurchaseBuildingEventWindow extends WindowDialog {
    /**
     * Process-wide guard, set in show() before the window exists and cleared on dismissal or on
     * initDialogFail(); show() calls made while a prompt is pending or open are ignored.
     */
    private static boolean showed = false;
    private Params mParams;
    private String _buildingName;

    /**
     * Holds show()'s arguments until createLandScapeDialog() runs; listener belongs to the build
     * button and listener2 to the cancel button.
     */
    private class Params {
        public String title;
        String text;
        public String name;
        public View.OnClickListener listener;
        public View.OnClickListener listener2;

        public Params(String aTitle, String aText, String aName, View.OnClickListener aListener, View.OnClickListener aListener2) {
            title = aTitle;
            text = aText;
            name = aName;
            listener = aListener;
            listener2 = aListener2;
        }
    }

    /**
     * Returns at once if a prompt is already pending or open; otherwise the window is created
     * later on the view's UI thread, so this can be called from the GL thread.
     */
    public static void show(final String aTitle, final String aText, final String aName, final View.OnClickListener aListener, final View.OnClickListener aListener2) {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new PurchaseBuildingEventWindow(aTitle, aText, aName, aListener, aListener2);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // No dismissal will follow a failed setup, so the guard must be released here or every
        // later show() would be ignored.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // Kept in a field for the info button's listener and the icon lookup below.
        _buildingName = mParams.name;

        dialog().setContentView(R.layout.purchase_building_event_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The guard is cleared on the GL thread rather than here on the UI thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        showed = false;
                    }
                });

                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });

        final View.OnClickListener fListener = mParams.listener;
        Button buildBut = ((Button) dialog().findViewById(R.id.build_but));
        buildBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View fV) {
                // Dismisses first, then runs the caller's build listener on the GL thread with the
                // clicked view.
                dialog().dismiss();

                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        fListener.onClick(fV);
                    }
                });
            }
        });

        final View.OnClickListener fListener2 = mParams.listener2;

        Button cancel_but = ((Button) dialog().findViewById(R.id.cancel_but));
        cancel_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View fV) {
                // Cancel runs listener2 and then dismisses; the close button below only dismisses
                // and never calls listener2.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        fListener2.onClick(fV);
                    }
                });

                actionCancel();
            }
        });

        ((Button) dialog().findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        ImageView image = (ImageView) dialog().findViewById(R.id.image);
        TextView title = (TextView) dialog().findViewById(R.id.title);
        TextView info_text = (TextView) dialog().findViewById(R.id.info_text);
        ((ImageView) dialog().findViewById(R.id.info_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                InfoWindow.show(_buildingName, true);
            }
        });

        // A null title or text leaves the layout's own text in place.
        if (mParams.title != null)
            title.setText(mParams.title);
        if (mParams.text != null)
            info_text.setText(mParams.text);

        HashMap info = ServiceLocator.getMapObjectInfo().info(_buildingName);

        // Without an info map or an icon entry for the building, the image view keeps what the
        // layout set.
        if (info != null && (String) info.get("icon") != null) {
            try {
                image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_buildingName)));

                // Multi-line text capped at 350 px wide is set only after the icon loads without
                // error; a failure is printed and leaves the image and text unchanged.
                info_text.setSingleLine(false);
                info_text.setMaxWidth(350);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dialog().show();
    }

    private PurchaseBuildingEventWindow(String aTitle, String aText, String aName, View.OnClickListener aListener, View.OnClickListener aListener2) {
        mParams = new Params(aTitle, aText, aName, aListener, aListener2);

        createDialog();
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener then resets the guard and discards
     * the window.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }
}
