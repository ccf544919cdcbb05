/*
 * Shows the Christmas event dialog at most once at a time, guarded by the static showed flag. show
 * sets the flag and posts construction to the GL view's UI thread. The flag is cleared again when
 * dialog creation fails or when the dialog is dismissed, so a later show can open it anew.
 */
package com.garsanex.android.island.ui.xmas;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class ChristmasEventWindow extends WindowDialog {
    private static boolean showed = false;

    public static void show() {
        if (ChristmasEventWindow.showed) {
            return;
        }
        ChristmasEventWindow.showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChristmasEventWindow();
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog()
                .setContentView(R.layout.christmas_event_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal arrives on the UI thread. Clearing the flag and calling discard are
                // queued onto the GL view's event queue so they run on the renderer's thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        ChristmasEventWindow.this.discard();
                    }
                });
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                ChristmasEventWindow.this.appear();
            }
        });

        Button butClose = (Button)dialog().findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChristmasEventWindow.this.actionCancel();
            }
        });

        // The dialog is shown only after its listeners are attached, so both the show and the
        // dismiss are observed.
        dialog().show();
    }

    public ChristmasEventWindow()

    {
        createDialog();
    }

    /**
     * The close button ends in the dismiss listener above, which resets the flag and discards the
     * window.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

}
