/*
 * Shows the tutorial completion window with the coin, diamond and XP rewards passed in, hiding
 * each reward row whose value is not positive. The static show method allows a single window
 * through the showing flag and builds it inside a Runnable handed to c.h().f().post. The
 * constructor calls director.r() and d.b().a(false) before showing. On dismiss, a Runnable given
 * to director.f().a clears the flag and calls c.h().s() and d.b().a(true), so these calls come in
 * pairs around the window's life. Building the window also logs tutorial step 25.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Окно завершения обучения с показом награды
 */
public class ResultDialog {
    /**
     * Set in show and cleared only inside the Runnable queued on dismiss, so show calls made
     * before that Runnable runs are ignored.
     */
    private static boolean showing = false;
    private int coinsReward;
    private int diamondsReward;
    private int xpReward;
    private Dialog dialog;

    /**
     * Rewards of zero or less still open the window; only their rows are hidden.
     */
    public static void show(final int coinsReward,final int diamondsReward, final int xpReward) {
        if(!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    ResultDialog sliderWind = new ResultDialog(coinsReward, diamondsReward, xpReward);
                }
            });
        }
    }


    /**
     * Private, so show is the only way to open the window.
     */
    private ResultDialog(final int coinsReward, final int diamondsReward, final int xpReward) {
        c director = c.h();
        director.r();
        d.b().a(false);

        this.coinsReward = coinsReward;
        this.diamondsReward = diamondsReward;
        this.xpReward = xpReward;

        dialog = new Dialog(director.b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.tutor_finish_window);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c director = c.h();
                // The flag reset and the two restoring calls run together in this queued Runnable,
                // pairing with director.r() and d.b().a(false) above.
                director.f().a(new Runnable() {
                    @Override
                    public void run() {
                        showing = false;
                        c.h().s();
                        d.b().a(true);
                    }
                });
            }
        });
        populateViews();

        dialog.show();

        // Logged right after show, once for each window built.
        EventLogger.getInstance().logTutorialStep(25);
    }

    private void populateViews() {
        Bitmap image = null;

        ImageView glass = (ImageView)dialog.findViewById(R.id.glass_image);
        // A failed load is ignored, and the glass view keeps its layout image.
        try {
            image = ServiceLocator.getAssetLoader().getBitmap("glassAvatar.png");
        } catch (Exception e) {}
        if (image != null) {
            glass.setImageBitmap(image);
        }

        ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar_image);
        try {
            image = ServiceLocator.getAssetLoader().getBitmap("girlAvatar.png");
        } catch (Exception e) {}
        if (image != null) {
            avatar.setImageBitmap(image);
        }


        // With all three rewards at zero or below, the award container is left untouched and its
        // rows keep their layout visibility. Otherwise each row shows its number when positive and
        // is GONE when not; for example (50, 0, 10) shows coins and XP only.
        if(coinsReward > 0 || diamondsReward > 0 || xpReward > 0) {
            RelativeLayout awardBg = (RelativeLayout) dialog.findViewById(R.id.award_container);
            TextView coins = (TextView) awardBg.findViewById(R.id.money1_text);
            RelativeLayout coinsLayout = (RelativeLayout) awardBg.findViewById(R.id.money1_layout);
            if (coinsReward > 0) {
                coins.setText(String.valueOf(coinsReward));
                coinsLayout.setVisibility(View.VISIBLE);
            } else {
                coinsLayout.setVisibility(View.GONE);
            }

            TextView diamonds = (TextView) awardBg.findViewById(R.id.money2_text);
            RelativeLayout diamondsLayout = (RelativeLayout) awardBg.findViewById(R.id.money2_layout);
            if (diamondsReward > 0) {
                diamonds.setText(String.valueOf(diamondsReward));
                diamondsLayout.setVisibility(View.VISIBLE);
            } else {
                diamondsLayout.setVisibility(View.GONE);
            }

            TextView xp = (TextView) awardBg.findViewById(R.id.xp_text);
            RelativeLayout xpLayout = (RelativeLayout) awardBg.findViewById(R.id.xp_layout);
            if (xpReward > 0) {
                xp.setText(String.valueOf(xpReward));
                xpLayout.setVisibility(View.VISIBLE);
            } else {
                xpLayout.setVisibility(View.GONE);
            }
        }

        // The OK and close buttons share one listener, so both play the click sound and dismiss in
        // the same way.
        View.OnClickListener onClose = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        };


        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(onClose);

        Button closeBtn = (Button) dialog.findViewById(R.id.button_close);
        closeBtn.setOnClickListener(onClose);

    }

    /**
     * Dismissing triggers the listener set in the constructor, which frees show for the next
     * window.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

}
