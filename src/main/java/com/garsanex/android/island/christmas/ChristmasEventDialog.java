/*
 * Shows one Christmas event dialog whose close button plays a click sound and dismisses it. show
 * sets the static shown flag before anything is built, so further calls do nothing until the
 * dialog is dismissed, and the dismiss listener clears the flag through c.h().f().a. Building the
 * dialog is posted through c.h().f().post, not run inline, and the Dialog field takes c.h().b() as
 * its context when the instance is created.
 */
package com.garsanex.android.island.christmas;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import org.cocos2d.h.c;

public class ChristmasEventDialog {
    // Keeps a second dialog from being opened while one is showing.
    private static boolean shown = false;

    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    public static void show() {
        if (!shown) {
            shown = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ChristmasEventDialog();
                }
            });
        }
    }

    /**
     * Shows the dialog at once; calling this directly skips the shown flag, so a second dialog can
     * open.
     */
    public ChristmasEventDialog() {
        this.dialog.setContentView(R.layout.christmas_event_view);

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        shown = false;
                    }
                });
            }
        });

        Button makeChoice = (Button) this.dialog.findViewById(R.id.but_close);
        makeChoice.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChristmasEventDialog.this.closeDialog();
            }
        });

        this.dialog.show();
    }

    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }
}
