/*
 * Shows a regional sale dialog with a discount percentage and a countdown in seconds. A static
 * flag lets only one open at a time. It is set in show before construction is posted through
 * c.h().f(), and cleared when the dialog is dismissed. A single-thread executor calls updateTimer
 * every second. The countdown dismisses the dialog at zero, and the dismiss listener stops the
 * executor.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class SuperSaleRegionDialog {
    /**
     * Set in show before posting, so repeated calls made before construction are ignored.
     */
    private static boolean dialogOpen = false;

    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
    private long remainingSeconds;
    private TextView timerText;
    private ScheduledThreadPoolExecutor timerExecutor;

    public static void show(final int percents, final long seconds) {
        if (!dialogOpen) {
            dialogOpen = true;

            c.h().f().post(new Runnable() {
                public void run() {
                    new SuperSaleRegionDialog(percents, seconds);
                }
            });
        }
    }

    /**
     * Decrements and clamps at zero. For example, 3 seconds displays 2 on the constructor's first
     * call. Once it reaches zero the dialog is dismissed, and "0" is still posted to the timer
     * text.
     */
    private void updateTimer() {
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0);

        if (remainingSeconds <= 0) {
            dialog.dismiss();
        }

        final String text = IslandUtils.formatClock((int)remainingSeconds, true);

        c.h().b().runOnUiThread(new Runnable() {
            public void run() {
                timerText.setText(text);
            }
        });
    }

    public SuperSaleRegionDialog(final int percents, final long seconds) {
        dialog.setContentView(R.layout.super_sale_region);

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        Button goshopButton = (Button)dialog.findViewById(R.id.goshopButton);
        remainingSeconds = seconds;

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        goshopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToShop();
            }
        });

        timerText = (TextView)dialog.findViewById(R.id.region_disc_timer);
        // timerText must be assigned first, because updateTimer posts text to it. The first call
        // makes the display change at once instead of after the first one-second delay.
        updateTimer();
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dialogOpen = false;
                // Stops further ticks, so the countdown does not keep dismissing a closed dialog.
                timerExecutor.shutdownNow();
            }
        });

        TextView textViewDiscount = (TextView)dialog.findViewById(R.id.region_disc_sale_saze);
        // The percentage is shown as given, for example 30 becomes "30%".
        textViewDiscount.setText(Integer.toString(percents) + "%");

        dialog.show();
    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    private void goToShop() {
        // Leaving for the shop dismisses without the click sound that close plays.
        IslandScene.getInstance().getShopController().openTab(4);
        dialog.dismiss();
    }
}
