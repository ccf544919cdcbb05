/*
 * Shows a one-off event popup whose two buttons both play a click sound and close it. show sets
 * the static showing flag and then posts the construction, so later show calls do nothing while
 * the popup is up. The flag is cleared only from the dismiss listener, which every way of closing
 * the popup goes through. The Dialog field is created before the constructor body runs, and the
 * body then sets the layout and listeners and finally shows it.
 */
package com.garsanex.android.island.ac.halloween;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import org.cocos2d.h.c;

public class HalloweenDialog {
    /**
     * Shared by all instances; stays true from show until the dismiss listener's runnable runs.
     */
    private static boolean showing = false;
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    public static void show() {
        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new HalloweenDialog();
                }
            });
        }
    }

    public HalloweenDialog() {
        dialog.setContentView(R.layout.halloween_event_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                 // The flag reset is handed to c.h().f().a instead of running inline.
                 c.h().f().a(new Runnable() {
                     @Override
                     public void run() {
                         showing = false;
                     }
                 });
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.cancel_but);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();}
        });

        Button okButton = (Button) dialog.findViewById(R.id.but_close);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        dialog.show();
    }

    /**
     * Cleanup is left to the dismiss listener.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
