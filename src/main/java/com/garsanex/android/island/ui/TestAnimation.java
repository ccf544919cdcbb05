/*
 * Shows a test dialog whose image toggles a sliding panel with two animations. show() sets the
 * static showed flag and posts creation to the OpenGL view, so repeated requests are ignored until
 * the dialog is dismissed or creation fails, both of which clear the flag. On each tap the panel's
 * current translationY picks the animation, and the value is logged for inspection.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class TestAnimation extends WindowDialog {

    private static boolean showed = false;

    /**
     * Display density of the running activity, read when the window is created.
     */
    float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Public, so code that calls the constructor directly does not set the showed guard the way
     * show() does.
     */
    public TestAnimation() {
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        dialog().setContentView(R.layout.test);

        final RelativeLayout slideLayout = (RelativeLayout)dialog().findViewById(R.id.slideLayout);
        final ImageView slideButton = (ImageView)dialog().findViewById(R.id.imageView);

        slideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float trans = slideLayout.getTranslationY();
                Log.e("", "trans:" + trans);
                // A positive Y offset means the panel counts as slid in, so it plays slide_out;
                // zero or negative plays slide_in.
                if (trans > 0) {
                    Animation anim = AnimationUtils.loadAnimation(CCDirector.theApp, R.anim.slide_out);
                    slideLayout.startAnimation(anim);
                }
                else {
                    Animation anim = AnimationUtils.loadAnimation(CCDirector.theApp, R.anim.slide_in);
                    slideLayout.startAnimation(anim);
                }
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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

        dialog().show();
    }

    public static void show() {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new TestAnimation();
            }
        });
    }
}
