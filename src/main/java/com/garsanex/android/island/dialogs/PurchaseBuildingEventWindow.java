/*
 * Shows a one-at-a-time window offering to build an event building, with an optional title and
 * text, the building's icon and an info button. The static show method sets isOpen and builds the
 * window inside a Runnable passed to post. The dismiss listener resets the flag inside a Runnable
 * handed to c.h().f().a, and both action listeners are also called through that method. The build
 * button dismisses the window before its listener is scheduled. The cancel button schedules its
 * listener and then closes. The close button only closes.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.h.c;

public class PurchaseBuildingEventWindow {

    /**
     * Set in show and reset only through the dismiss listener, so show calls made while a window
     * is up are ignored.
     */
    private static boolean isOpen = false;

    private Dialog dialog;
    private String buildingId;

    public static void show(final String title, final String text, final String buildingId, final View.OnClickListener buildListener, final View.OnClickListener cancelListener) {
        if(!isOpen) {
            isOpen = true;
        } else {
            return;
        }
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new PurchaseBuildingEventWindow(title, text, buildingId, buildListener, cancelListener);
            }
        });
    }

    private PurchaseBuildingEventWindow(String title, String text, final String buildingId, final View.OnClickListener buildListener, final View.OnClickListener cancelListener) {
        this.buildingId = buildingId;

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.purchase_building_event_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        isOpen = false;
                    }
                });
            }
        });
        Button buildButton = (Button) dialog.findViewById(R.id.build_but);
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The window is dismissed before buildListener is scheduled. The clicked view is
                // passed on to the listener.
                dialog.dismiss();
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        buildListener.onClick(v);
                    }
                });
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel schedules cancelListener first and then closes, the reverse of the build
                // button's order.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        cancelListener.onClick(v);
                    }
                });
                close();
            }
        });
        Button close = (Button) dialog.findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the window without calling either listener.
                close();
            }
        });

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
        TextView infoTxt = (TextView) dialog.findViewById(R.id.info_text);

        ImageView infoButton = (ImageView) dialog.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingInfoWindow.showInfo(buildingId, true);
            }
        });


        // A null title or text keeps the layout's own text.
        if(title != null)
            titleTxt.setText(title);

        if(text != null) {
            infoTxt.setText(text);
        }

        HashMap<String, Object> bInfo = ServiceLocator.getKeyValueStore().getInfo(buildingId);
        // The icon loads only when the key-value store has info with an icon entry. Only then does
        // the text become multi-line with a maximum width of 350. A failed load prints the trace
        // and leaves those settings unchanged.
        if(bInfo != null && (String)bInfo.get("icon") != null) {
            try {
                image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingId)));
                infoTxt.setSingleLine(false);
                infoTxt.setMaxWidth(350);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog.show();
    }

    /**
     * Plays the click sound and dismisses. isOpen is reset through the dismiss listener.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
