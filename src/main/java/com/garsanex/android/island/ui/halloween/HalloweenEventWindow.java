/*
 * Shows the event dialog, with the static showed flag keeping it to one instance at a time. show()
 * sets the flag and posts construction to the UI thread. The close and cancel buttons dismiss the
 * dialog. The dismiss listener then clears the flag and discards the window on the GL thread.
 * initDialogFail also clears the flag, so later show() calls still work after a failed build.
 */
package com.garsanex.android.island.ui.halloween;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class HalloweenEventWindow extends WindowDialog {

    /**
     * True from show() until dismissal or failed creation; while it is set, show() returns at
     * once.
     */
    private static boolean showed = false;

    /**
     * Показать окно event'а
     */
    public static void show()
    {
        if (showed)
        {
            return;
        }
        showed = true;

        // post on a View runs the Runnable on the Android UI thread, where the dialog is built.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new HalloweenEventWindow();
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Создаём окно диалога
     */
    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.halloween_event_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // queueEvent runs the cleanup on the GL rendering thread, after the dialog has
                // already closed.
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
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // The cancel button and the close button both lead to actionCancel, so they behave the
        // same.
        Button button = (Button) dialog().findViewById(R.id.cancel_but);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });


        button = (Button) dialog().findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });


        dialog().show();
    }

    /**
     * Конструктор диалога
     * Создаём окно по xml
     */
    public HalloweenEventWindow()
    {
        createDialog();
    }

    /**
     * Обработчик события "отмена"
     */
    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        // dismiss() triggers the dismiss listener set above, which does the actual cleanup.
        dialog().dismiss();
    }
}
