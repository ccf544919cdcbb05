/*
 * Shows a one-time tutorial completion dialog with two avatar images, up to three reward lines,
 * and OK and close buttons that both dismiss it. The static show method sets a shared flag and
 * posts construction to the GL view, so a call made while the flag is up does nothing. The flag
 * drops again when dialog setup reports failure or when the dialog is dismissed. Construction
 * stores the rewards in mParams; createLandScapeDialog copies them into fields, wires the dismiss
 * and show listeners, fills the views through update, shows the dialog and logs tutorial step 25.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class TutorialFinishWindow extends WindowDialog {
    /**
     * Static, so it covers all instances: it is true from show until dismissal or initDialogFail,
     * and any show call in between is ignored.
     */
    private static boolean showed = false;
    private Params mParams;
    private int mMoney1Reward;
    private int mMoney2Reward;
    private int mExpReward;

    /**
     * The flag is set before posting, so a repeat call made before the posted runnable has run is
     * also ignored.
     */
    public static void show(int money1, int money2, int exp){
        if(showed) return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(
                new Runnable() {
                    public void run() {
                        new TutorialFinishWindow(money1,money2,exp);
                    }
                }
        );
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clears the guard so a later show call can try again after setup fails.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        mMoney1Reward = mParams.money1;
        mMoney2Reward = mParams.money2;
        mExpReward = mParams.exp;

        dialog().setContentView(R.layout.tutor_finish_window);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The cleanup runs later through the GL view's event queue rather than inside the
                // dismiss callback; the flag is reset there together with discard.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        TutorialFinishWindow.this.discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                TutorialFinishWindow.this.appear();
            }
        });

        // update must run after setContentView, because it looks up every view in that layout.
        update();
        dialog().show();
        LogManager.instance().logTutorStep(25);
    }

    /**
     * Private, so instances come only through show; it stores the arguments in mParams, which
     * createLandScapeDialog later copies out, and then calls createDialog.
     */
    private TutorialFinishWindow(int money1, int money2, int exp){
        mParams = new Params(money1, money2, exp);

        createDialog();
    }


    private void update(){

        ImageView glass = (ImageView)dialog().findViewById(R.id.glass_image);
        Bitmap glassImg = null;
        try {
            // A failed image load counts as a missing image, and the view keeps whatever the
            // layout gives it.
            glassImg = ServiceLocator.getContentService().getImage("glassAvatar.png");
        } catch (Exception e){
            glassImg = null;
        }
        if(glassImg != null){
            glass.setImageBitmap(glassImg);
        }

        ImageView girl = (ImageView)dialog().findViewById(R.id.avatar_image);
        Bitmap girlImg = null;
        try {
            girlImg = ServiceLocator.getContentService().getImage("girlAvatar.png");
        } catch (Exception e){
            girlImg = null;
        }

        if(girlImg != null){
            girl.setImageBitmap(girlImg);
        }

        //award panel
        if(mMoney1Reward > 0 || mMoney2Reward > 0 || mExpReward >0){
            // The panel is touched only when at least one reward is positive. Each line shows its
            // value when positive and is hidden otherwise: money1 50, money2 0 and exp 10 show the
            // money1 and xp lines and hide money2. When all three are zero or less, the panel
            // stays as the layout defines it.
            RelativeLayout layout = (RelativeLayout) dialog().findViewById(R.id.award_container);
            TextView text = (TextView)layout.findViewById(R.id.money1_text);
            RelativeLayout line = (RelativeLayout) layout.findViewById(R.id.money1_layout);
            if(mMoney1Reward > 0){
                text.setText(String.valueOf(mMoney1Reward));
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.GONE);
            }

            text = (TextView)layout.findViewById(R.id.money2_text);
            line = (RelativeLayout) layout.findViewById(R.id.money2_layout);
            if(mMoney2Reward > 0){
                text.setText(String.valueOf(mMoney2Reward));
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.GONE);
            }

            text = (TextView)layout.findViewById(R.id.xp_text);
            line = (RelativeLayout) layout.findViewById(R.id.xp_layout);
            if(mExpReward > 0){
                text.setText(String.valueOf(mExpReward));
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.GONE);
            }

        }

        Button ok = (Button)dialog().findViewById(R.id.btn_ok);
        Button close = (Button)dialog().findViewById(R.id.button_close);

        // One listener serves both buttons, so OK and close behave the same way.
        View.OnClickListener listen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        };


        ok.setOnClickListener(listen);
        close.setOnClickListener(listen);
    }

    private void actionClose(){
        // Dismissing fires the dismiss listener, which resets the flag and discards the window.
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Holds the show arguments from construction until createLandScapeDialog copies them into the
     * reward fields.
     */
    private class Params{
        public int money1;
        public int money2;
        public int exp;
        public Params(int m1, int m2, int e){
            money1=m1;
            money2=m2;
            exp=e;
        }

    }

}
