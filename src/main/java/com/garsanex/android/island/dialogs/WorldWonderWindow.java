/*
 * Shows the world wonder window, where the player applies energy to a WonderBadge and starts
 * crafting one of three chests once enough energy is stored. refresh switches between two states
 * based on wonder.isReady(). While not ready, energy can be applied and the chest plates light up
 * at 50, 100 and 150. While ready, the timer, the chosen plate pulsing and an instant-finish
 * purchase are shown. A single-thread scheduled executor runs updateTimer every second on the UI
 * thread. The static open flag blocks a second window until dismissal shuts down the executor and
 * clears the flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.WonderBadge;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.c.d;
import org.cocos2d.h.c;
import org.cocos2d.opengl.g;

public class WorldWonderWindow {
    /**
     * Set synchronously in show and cleared only by the dismiss listener, so show is ignored while
     * a window is open or still being built.
     */
    private static boolean sDialogOpen = false;
    private Dialog dialog;
    private WonderBadge wonder;
    private RelativeLayout ropesLayout;
    private RelativeLayout timerLayout;
    private RelativeLayout palmLayout;
    private RelativeLayout progressLayout;
    private Button button0;
    private Button button1;
    private Button button2;
    private ImageView button2Icon;
    private Button button3;
    private ImageView button3Icon;
    private ImageView panelBorder;
    private ProgressBar progressBar;
    /**
     * Owns the one worker thread started in the constructor; shutdownNow on dismissal stops the
     * ticks, so this executor cannot be reused afterwards.
     */
    private ScheduledThreadPoolExecutor timer;
    private TextView timerText;
    private TextView termsText;

    public static void show(final WonderBadge wonder) {
        if (!sDialogOpen) {
            sDialogOpen = true;
            d.b().a(false);
            c.h().r();
            // Construction is posted; onDismiss later makes the matching c.h().s() and
            // d.b().a(true) calls.
            c.h().f().post(() -> new WorldWonderWindow(wonder));
        }
    }

    private WorldWonderWindow(final WonderBadge wonder) {

        this.wonder = wonder;
        timer = new ScheduledThreadPoolExecutor(1);

        Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.wwonder_window);

        termsText = (TextView)dialog.findViewById(R.id.termsTextView);
        timerText = (TextView)dialog.findViewById(R.id.timerTextView);
        ropesLayout = (RelativeLayout) dialog.findViewById(R.id.layout_ropes);
        timerLayout = (RelativeLayout) dialog.findViewById(R.id.layout_timer);
        palmLayout = (RelativeLayout) dialog.findViewById(R.id.palm_offset);
        progressLayout = (RelativeLayout) dialog.findViewById(R.id.progressLayout);
        button0 = (Button) dialog.findViewById(R.id.Button01);
        button0.setOnClickListener(energyClickListener);
        button1 = (Button) dialog.findViewById(R.id.button1);
        // Tags 1 to 3 carry the slot number into the shared chest listener, which indexes
        // chestNames with slot - 1.
        button1.setTag(1);
        panelBorder = (ImageView) dialog.findViewById(R.id.panel_border);
        button2 = (Button) dialog.findViewById(R.id.button2);
        button2.setTag(2);
        button2Icon = (ImageView) dialog.findViewById(R.id.imageView6);
        button3 = (Button) dialog.findViewById(R.id.button3);
        button3.setTag(3);
        button3Icon = (ImageView) dialog.findViewById(R.id.imageView7);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int slot = (Integer) v.getTag();
                String name = WonderBadge.chestNames[slot - 1];

                // The confirm callback is null, so the chest dialog gets no craft action, while
                // the wonder is ready or the slot's energy threshold is not met.
                boolean enable = canCraft(slot);
                WindowUtils.showChestBonusDialog(name,
                        wonder.isReady() || !enable ? null : new WindowUtils.SimpleCallback() {
                    @Override
                    public void onConfirm() {
                        craft(slot);
                    }
                },
                        null, 0);
            }
        };

        button1.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        button3.setOnClickListener(listener);

        progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar1);
        progressBar.setProgressDrawable(new ClipDrawable(activity.getResources().getDrawable(
                        R.drawable.npc_progress_bar),
                Gravity.LEFT, ClipDrawable.HORIZONTAL));

        // A max of 150 equals the top chest threshold, so a full bar means all three slots are
        // affordable.
        progressBar.setMax(150);
        progressBar.setProgress(0);

        ImageView avatar = (ImageView)dialog.findViewById(R.id.imageView1);
        Bitmap image = null;

        // A failed load leaves image null, so the avatar is simply not set.
        try {
            image = ServiceLocator.getAssetLoader().loadBitmap("wonderAvatar.png");
        } catch (Exception e) {
        }
        if (image != null) {
            avatar.setImageBitmap(image);
        }

        String title = IslandGameController.getStringByKey("worldWonderName");
        final TextView titleLabel = (TextView)dialog.findViewById(R.id.titleTextView);
        titleLabel.setText(title);

        final TextView nameLabel = (TextView)dialog.findViewById(R.id.npcNameTextView);
        nameLabel.setText(title);

        ((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // shutdownNow is wrapped so that a failure there cannot skip the flag reset and the paired
        // calls after it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    timer.shutdownNow();
                } catch (Exception e) {
                }
                sDialogOpen = false;
                c.h().s();
                d.b().a(true);
            }
        });

        // updateTimer runs once before showing so the timer text is set before the first scheduled
        // tick, which comes one second later.
        updateTimer();
        dialog.show();
        refresh();

        // refreshes the countdown once a second on the UI thread
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Thresholds per slot: slot 1 needs 50 energy, slot 2 needs 100 and slot 3 needs 150; any
     * other slot is never craftable.
     */
    private boolean canCraft(int slot) {
        boolean enable;
        switch (slot) {
            case 1: enable = wonder.getCount() >= 50; break;
            case 2: enable = wonder.getCount() >= 100; break;
            case 3: enable = wonder.getCount() >= 150; break;
            default: enable = false;
        }
        return enable;
    }
    /**
     * Re-checks energy at confirm time against the same costs as canCraft, since energy may change
     * while the chest dialog is open. When energy is short, nothing happens and the window is not
     * refreshed.
     */
    private void craft(int slot) {
        int cost = 50;

        if (slot == 2) {
            cost = 100;
        } else if (slot == 3) {
            cost = 150;
        }
        int count = wonder.getCount();
        if (count >= cost) {
            // Example: slot 2 with 120 energy passes the check, then shiftStartTime receives 120
            // and setActiveCraft receives 2.
            wonder.shiftStartTime(count);
            wonder.setActiveCraft(slot);
            EventLogger.getInstance().logEvent("ww_start_craft", "itemId", slot);

            refresh();
        }
    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Re-reads the wonder state and rebuilds every view that depends on it. It runs at
     * construction, after each energy click and after a craft starts.
     */
    private void refresh() {
        wonder.updateStateTimeout();
        final boolean ready = wonder.isReady();
        String desc;

        if (ready) {
            desc = IslandGameController.getStringByKey("worldWonderWorking");
        } else {
            desc = IslandGameController.getStringByKey("worldWonderDesc");
        }

        // While not ready, the move button's listener is reassigned on each refresh. Pressing it
        // dismisses the window and passes a callback that calls moveWonder to g.a().a.
        if (wonder.isReady()) {
            (dialog.findViewById(R.id.move_button_container)).setVisibility(View.GONE);
        } else {
            Button button = (Button) dialog.findViewById(R.id.button_move);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    g.a().a(new g.a_2() {
                        @Override
                        public void a(GL10 gl) {
                            ServiceLocator.getMapController().getIslandMap().moveWonder(wonder);
                        }
                    });
                }
            });
        }

        termsText.setText(desc);

        final int energy = wonder.getCount();
        // hasLast means energy has reached 150, the top threshold, so the click targets stop
        // accepting energy.
        boolean hasLast = 150 <= energy;

        if (ready) {
            // In the ready state, energy input is disabled and the bar empties. Only the plate
            // matching getBaseCost pulses while the others show their disabled art; a base cost
            // outside 1 to 3 changes no plate.
            progressLayout.setOnClickListener(null);
            button0.setEnabled(false);
            progressBar.setProgress(0);

            switch (wonder.getBaseCost()) {
                case 1:
                    try {
                        button1.setBackgroundResource(R.drawable.ww_plate_1);
                    } catch (Exception e) {
                        Log.e("WorldWonderWindow", "icon lost");
                    }
                    button1.startAnimation(createPulseAnimation(80, 80));
                    button2.setBackgroundResource(R.drawable.ww_plate_2_disable);
                    button3.setBackgroundResource(R.drawable.ww_plate_3_disable);

                    break;
                case 2:
                    try {
                        button2.setBackgroundResource(R.drawable.ww_plate_2);
                    } catch (Exception e) {
                        Log.e("WorldWonderWindow", "icon lost");
                    }
                    button1.setBackgroundResource(R.drawable.ww_plate_1_disable);
                    button3.setBackgroundResource(R.drawable.ww_plate_3_disable);

                    button2.startAnimation(createPulseAnimation(80, 80));
                    break;
                case 3:
                    try {
                        button3.setBackgroundResource(R.drawable.ww_plate_3);
                    } catch (Exception e) {
                        Log.e("WorldWonderWindow", "icon lost");
                    }
                    button1.setBackgroundResource(R.drawable.ww_plate_1_disable);
                    button2.setBackgroundResource(R.drawable.ww_plate_2_disable);

                    button3.startAnimation(createPulseAnimation(80, 80));
                    break;
            }

            setCraftingView(true);
            ((RelativeLayout)dialog.findViewById(R.id.bottom_layout)).setVisibility(View.VISIBLE);
            // getDestroyTime supplies the coin price of finishing instantly; it is shown in the
            // label and charged on confirm.
            final int instantCost = wonder.getDestroyTime();
            TextView tv6 = (TextView) dialog.findViewById(R.id.textView6);
            tv6.setText(c.a.getString(R.string.worldWonderCraftInstantly, instantCost));

            Button buyButton = (Button) dialog.findViewById(R.id.btn_ok);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = c.a.getString(R.string.worldWonderName);
                    String message = c.a.getString(R.string.worldWonderCraftInstantlyDesc, instantCost);
                    String buttonOk = c.a.getString(R.string.buttonOkText);
                    String buttonCancel = c.a.getString(R.string.buttonCancelText);
                    // On confirm, a failed tryChangeCoins shows the not-enough-money dialog and
                    // keeps the window open. Otherwise coins are changed, the purchase is logged,
                    // the craft is skipped and the window closes.
                    MessageDialog.show(title, message, buttonOk, new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            if (!ServiceLocator.getUserProfile().tryChangeCoins(-instantCost)) {
                                WindowUtils.showNotEnoughMoneyDialog(1);
                            } else {
                                ServiceLocator.getUserProfile().changeCoins((long) -instantCost);

                                EventLogger.getInstance().logEvent("egi", "type", "action", "cost", instantCost, "itemId", "instantCraft");

                                wonder.skipCraft();
                                dialog.dismiss();
                            }
                        }
                    }, buttonCancel, null);
                }
            });
        } else {
            // In the not-ready state, each plate lights once its threshold is met. Example: 120
            // energy lights plates 1 and 2, leaves plate 3 disabled, and the bar shows 120 of 150.
            int count = wonder.getCount();
            button1.setBackgroundResource(count >= 50
                    ? R.drawable.ww_plate_1 : R.drawable.ww_plate_1_disable);
            button2.setBackgroundResource(count >= 100
                    ? R.drawable.ww_plate_2 : R.drawable.ww_plate_2_disable);
            button3.setBackgroundResource(count >= 150
                    ? R.drawable.ww_plate_3 : R.drawable.ww_plate_3_disable);

            setCraftingView(false);
            // Energy clicks stay enabled only below 150; at 150 both button0 and the progress area
            // stop accepting clicks.
            if (!hasLast) {
                progressLayout.setOnClickListener(energyClickListener);
                button0.setEnabled(true);
            } else {
                progressLayout.setOnClickListener(null);
                button0.setEnabled(false);
            }
            progressBar.setProgress(energy);
        }
    }

    /**
     * Called each second on the UI thread. A finished craft closes the window, and while ready the
     * remaining duration is shown as clock time; otherwise the text is left unchanged.
     */
    private void updateTimer() {
        wonder.updateStateTimeout();
        boolean ready = wonder.isReady();

        if (wonder.isCraftFinished()) {
            dialog.dismiss();
        } else if (ready) {
            timerText.setText(CommonUtils.formatClockTime(wonder.getCurrentDuration()));
        }
    }


    /**
     * Shared by button0 and the progress area. The sound plays only when energy was below 150 and
     * applyEnergy returned true. refresh runs on every click so the plates and bar follow the new
     * count.
     */
    private View.OnClickListener energyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean needSound = wonder.getCount() < 150;

            if (needSound && wonder.applyEnergy()) {
                SoundManager.playEffect(R.raw.energy_applied);
            }

            refresh();
        }
    };

    /**
     * The crafting view shows the timer and palm layouts and hides the ropes; the idle view does
     * the reverse.
     */
    private void setCraftingView(boolean show) {
        if (show) {
            ropesLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.VISIBLE);
            palmLayout.setVisibility(View.VISIBLE);
        } else {
            ropesLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.GONE);
            palmLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scales from 105% back to 100% and reverses forever, 250 ms each way, so one full pulse lasts
     * 500 ms. The pivot is half the dp size in pixels: 80 / 2 = 40, which times a density of 2.0
     * gives an 80 px pivot on each axis.
     */
    private Animation createPulseAnimation(int width, int height) {
        float dDensity = c.h().b().getResources().getDisplayMetrics().density;
        Animation anim = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, height/2 * dDensity, width/2 * dDensity);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(250);
        return anim;
    }
}
