/*
 * Shows a one-time Thanksgiving event window and keeps at most one instance open through show(). A
 * static flag is set before the window is built and is cleared when building fails or after the
 * dialog is dismissed. The dialog is built on the UI thread through the OpenGL view's post.
 * Cleanup after dismissal is queued back through the GL view's event queue.
 */
package com.garsanex.android.island.ui.turkey;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class ThanksgivingDayWindow extends WindowDialog {
    public ThanksgivingDayWindow(){
        createDialog();
    }

    /**
     * Set by show() before the window exists, so repeated calls made before the posted
     * construction runs are ignored too.
     */
    private static boolean showed = false;

    public static void show(){
        if(showed)
            return;

        showed = true;
        // View.post runs the constructor on the UI thread, where dialogs must be created, whatever
        // thread called show().
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ThanksgivingDayWindow();
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the flag here lets a later show() try again after a failed build.
        showed = false;
    }

    @Override
    public void createLandScapeDialog(){
        dialog().setContentView(R.layout.thanksgiving_day_event_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // queueEvent runs the reset and discard on the GL view's rendering thread rather
                // than the UI thread that delivers the dismiss callback.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        final Button closeButton = (Button) dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        dialog().show();
    }

    /**
     * Plays the click sound, then dismisses; the dismiss listener above does the cleanup.
     */
    private void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }
}
