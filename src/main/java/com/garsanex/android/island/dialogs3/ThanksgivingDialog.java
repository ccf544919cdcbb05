/*
 * Shows the Thanksgiving event dialog no more than once at a time. A static flag set in show
 * blocks further requests until the dialog is dismissed. Constructing the class builds and shows
 * the dialog, and its close button plays a click sound before dismissing it.
 */
package com.garsanex.android.island.dialogs3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import org.cocos2d.h.c;

public class ThanksgivingDialog {

    private Dialog dialog;
    /**
     * Shared by all instances. It is set before the dialog exists, so calls made before the posted
     * Runnable runs are ignored as well.
     */
    private static boolean shown = false;

    public static void show() {
        if (!shown) {
            shown = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ThanksgivingDialog();
                }
            });
        }
    }

    public ThanksgivingDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.thanksgiving_day_event_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The flag is cleared inside a Runnable passed to this call, not directly in the
                // dismiss listener.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        shown = false;
                    }
                });
            }
        });
        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        dialog.show();
    }

    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
