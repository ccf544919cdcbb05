/*
 * Shows a short undimmed dialog with a frame animation that closes itself 1.5 seconds after
 * appearing. show checks the static sShowed flag, sets it, and posts construction to the OpenGL
 * view's UI queue, and the constructor builds and shows the dialog and records itself for close.
 * The dismiss listener clears the flag and stops the animation, whether the timer or close did the
 * dismissing.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.garsanex.android.island.R;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.nodes.CCDirector;

public class RotateHintWindow {
    /**
     * Never cleared on dismiss, so a later close dismisses a dialog that is already closed, which
     * Dialog ignores.
     */
    private static RotateHintWindow instance;
    private Dialog mDialog;

    public static boolean sShowed = false;

    public RotateHintWindow() {
        mDialog = new Dialog(CCDirector.sharedDirector().getActivity(), R.style.SettingsDialogThemeNoDim);
        mDialog.setContentView(R.layout.rotate_hint_view);

        instance = this;

        final ImageView buttonImage = (ImageView) mDialog.findViewById(R.id.arrowImage);
        buttonImage.setBackgroundResource(R.drawable.rotate_hint_animation);
        final AnimationDrawable frameAnimation = (AnimationDrawable) buttonImage.getBackground();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                frameAnimation.start();

                // The show listener is the scheduler target, so unscheduling with the same pair on
                // the first tick makes the callback run once.
                final DialogInterface.OnShowListener target = this;
                CCScheduler.sharedScheduler().schedule(new UpdateCallback() {
                    @Override
                    public void update(float d) {
                        CCScheduler.sharedScheduler().unschedule(this, target);
                        mDialog.dismiss();
                    }
                }, target, 1.5f, false);
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowed = false;
                frameAnimation.stop();
            }
        });


        mDialog.show();
    }



    public static void show() {
        if (sShowed)
            return;
        // Set before the post, so repeated calls made before the window appears still create only
        // one.
        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RotateHintWindow();
            }
        });
    }



    public static void close() {
        if (instance != null) {
            instance.mDialog.dismiss();
            Log.d("!!!", "dismiss");
        }
    }

}
