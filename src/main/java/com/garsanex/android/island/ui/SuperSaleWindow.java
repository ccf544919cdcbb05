/*
 * Shows a sale window with a discount percentage and a countdown that closes the dialog when it
 * runs out. show() sets the static showed flag and posts creation to the OpenGL view, so only one
 * window exists at a time; the constructor stores the values in Params before createDialog.
 * createLandScapeDialog copies the timer, draws it once, then starts a one-thread executor that
 * calls updateTimer every second. Dismissing, whether by close, shop, or time running out, clears
 * the flag and stops the executor.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class SuperSaleWindow extends WindowDialog {

    private static boolean showed = false;

    /**
     * Holds the values passed to show(): the discount shown with a "%" suffix and the countdown
     * length in seconds.
     */
    private class Params {
        public long timer;
        public int sale_size;

        public Params(int sale, long time) {
            timer = time;
            sale_size = sale;
        }
    }

    private Params mParams;
    private long mTimer;
    private TextView mTimerView;
    private ScheduledThreadPoolExecutor mExecutor;

    public static void show(final int sale_size, final long timer) {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new SuperSaleWindow(sale_size, timer);
            }
        });
    }

    /**
     * Decrements and clamps at zero; at zero it dismisses the dialog, and the label is still
     * updated in the same tick through runOnUiThread.
     */
    private void updateTimer() {
        mTimer--;
        mTimer = Math.max(mTimer, 0);

        if (mTimer <= 0) {
            dialog().dismiss();
        }

        String timerString;
        timerString = Helpers.timeStr((int)mTimer, true);
        final String finalTimerString = timerString;
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimerView.setText(finalTimerString);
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

        dialog().setContentView(R.layout.super_sale_region);

        Button cancelBut = (Button)dialog().findViewById(R.id.but_close);
        Button goShopBut = (Button)dialog().findViewById(R.id.goshopButton);
        // Copied so the ticks count down mTimer while mParams keeps the starting value.
        mTimer = mParams.timer;

        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        goShopBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToShop();
            }
        });

        mTimerView = (TextView)dialog().findViewById(R.id.region_disc_timer);
        // First draw happens right away; the executor's first tick comes one second later.
        updateTimer();

        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                mExecutor.shutdownNow();
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        TextView sale_sizeView = (TextView)dialog().findViewById(R.id.region_disc_sale_saze);
        sale_sizeView.setText(Integer.toString(mParams.sale_size) + "%");
        dialog().show();
    }

    public SuperSaleWindow(int sale, long timer) {
        mParams = new Params(sale, timer);
        super.createDialog();
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void goToShop() {
        // Opens the shop panel at tab index 4, then closes this window.
        MainScene.instance().getShopPanel().showAtTab(4);
        dialog().dismiss();
    }
}
