/*
 * Shows a dialog where the player buys chest pursuit points in fixed packs, paying with the second
 * currency (getMoney2). The static show guard allows only one window at a time and builds it later
 * on the UI thread. The event's options supply the pack size, pack cost, ids and texts. The seek
 * bar's progress p stands for p+1 packs, and the listener keeps the labels, button states and the
 * shared priceNum field in step with it. actionBuy reads priceNum, asks for confirmation, then
 * charges the player, credits the points, logs the purchase and notifies the other pursuit
 * windows.
 */
package com.garsanex.android.island.ui.chestpursuit;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ChestPursuitSliderWindow extends WindowDialog {
    /**
     * Set by show before the post and cleared on dismiss or initDialogFail. While it is true,
     * further show calls return at once.
     */
    private static volatile boolean sShowed;
    private Params mParams;
    private Event mEvent;
    public ChestPursuitSliderWindow(int initialValue, int maxValue, Event event) {
        mParams = new Params(initialValue, maxValue, event);
        createDialog();
    }

    public static void show(final int initialValue, final int maxValue, final Event event)  {
        if (sShowed) {
            return;
        }
        // The flag is raised before posting, so a second call made before the runnable runs is
        // also ignored.
        sShowed = true;
        // View.post runs the construction on the UI thread, which the dialog widgets need.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChestPursuitSliderWindow(initialValue, maxValue, event);
            }
        });
    }



    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the flag here lets a later show call open the window again after a failed init.
        sShowed = false;
    }

    /**
     * Resource format string with one argument, the price. It is shared by the initial label and
     * the slider listener.
     */
    private String buyFor;

    public void createLandScapeDialog() {
        int initialValue = mParams.initialValue;
        int maxValue = mParams.maxValue;
        Event event = mParams.event;
        dialog().setContentView(R.layout.slider_window); // окно



        // Option values are read as strings. If point_pack or point_pack_cost is missing,
        // Integer.valueOf throws NumberFormatException, and a pack size of zero makes the division
        // below throw ArithmeticException.
        final HashMap<String, String> options  = (HashMap)event.getOptions();
        mEvent = event;

        final int pointsPack = Integer.valueOf(options.get("point_pack"));
        final int pointsPackCost = Integer.valueOf(options.get("point_pack_cost"));

        // Whole packs that fit in maxValue, with the remainder dropped: maxValue 250 and
        // pointsPack 100 give 2 packs.
        final int maxPacks = maxValue  / pointsPack;


        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Dismissing by any route, including after a purchase, releases the single-window
                // guard.
                sShowed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface p1) {
               appear();
            }
        });



        final TextView nameView = (TextView) dialog().findViewById(R.id.name);
        final TextView descriptionView = (TextView) dialog().findViewById(R.id.desciption);
        final TextView price = (TextView) dialog().findViewById(R.id.price);
        final ImageView iconView = (ImageView) dialog().findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar) dialog().findViewById(R.id.slider);
        final TextView count = (TextView) dialog().findViewById(R.id.count);
        TextView textTitle = (TextView)dialog().findViewById(R.id.titleTextView);
        // Uses the event's own "title" option when present, otherwise the localized default name.
        textTitle.setText(mEvent.getOptions().containsKey("title") ?
                (String) mEvent.getOptions().get("title") :
                Game.getStringById("pursuitEventName"));
        RelativeLayout mainLayout = (RelativeLayout)dialog().findViewById(R.id.main_layout);
        // 128 of 255 makes the background drawable about half transparent.
        mainLayout.getBackground().setAlpha(128);
        final Button inc = (Button) dialog().findViewById(R.id.inc_1);
        final Button dec = (Button) dialog().findViewById(R.id.dec_1);
        final String pointsId = options.get("points_id");
        descriptionView.setText(options.get("slider_window_text"));
        nameView.setText(options.get("points_name"));

        // The labels are set before the listener is attached, from the layout's starting progress.
        // Progress 0 with a pack of 100 points costing 5 shows 100 points for 5.
        count.setText(String.valueOf((slider.getProgress() + 1) * pointsPack));
        buyFor = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buy_for_text);
        // priceNum is the field actionBuy charges, so it must always match the shown price.
        priceNum = (slider.getProgress() + 1) * pointsPackCost;
        price.setText(String.format(buyFor, priceNum));

        String iconName;
        // A non-empty style picks the icon, so style "gold" loads pursuit_gold.png. An absent or
        // empty style falls back to the diamond icon.
        if (options.containsKey("style") && !options.get("style").equals("") ) {
            iconName = String.format("pursuit_%s.png", options.get("style"));
        } else {
            iconName = "pursuit_diamond.png";
        }

        // A failed image load is only logged, and the view keeps whatever the layout gave it.
        try {
            Bitmap image = ServiceLocator.getContentService().getImage(iconName);
            iconView.setImageBitmap(image);
        } catch (Exception e) {
            Log.e("sliderWindow", "icon lost");
        }

        ImageView imageView = (ImageView) dialog().findViewById(R.id.money_pic);
        try {
            Bitmap image = ServiceLocator.getContentService().getImage("piastrSmall.png");
            imageView.setImageBitmap(image);
        } catch (Exception e) {
            Log.e("sliderWindow", "icon lost");
        }

        // The listener recomputes count, price, priceNum and the inc/dec states on every progress
        // change, including changes made by setProgress in code.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar p1) {
            }

            public void onStartTrackingTouch(SeekBar p1) {
            }

            public void onProgressChanged(SeekBar p1, int p2, boolean p3) {
                priceNum = (p2 + 1) * pointsPackCost;
                count.setText(String.valueOf((p2 + 1) * pointsPack));
                price.setText(String.format(buyFor, priceNum));
                // At the maximum, inc is off. At 0, dec is off. If the maximum is 0, the first
                // branch wins, so inc is off and dec stays on.
                if (slider.getMax() <= p2) {
                    inc.setEnabled(false);
                    dec.setEnabled(true);
                } else if (p2 == 0) {
                    inc.setEnabled(true);
                    dec.setEnabled(false);
                } else {
                    inc.setEnabled(true);
                    dec.setEnabled(true);
                }
            }

        });

        if (maxPacks > 0) {
            // Progress p means p+1 packs, so the last position is maxPacks-1: with 2 packs the
            // maximum is 1. When maxPacks is 0, the layout's maximum is kept.
            slider.setMax(maxPacks - 1);
        }
        // Rounds up to whole packs: initialValue 150 with packs of 100 gives 2 packs, which is
        // progress 1.
        int initialProgress = (int) Math.ceil((double) initialValue / pointsPack);

        if (initialProgress > 0) {
            int money = (int) ServiceLocator.getProfileState().getMoney2();
            // If the player cannot afford the wanted packs, it selects the affordable number minus
            // one as progress. Money 12 at cost 5 gives 2 packs, so progress 1. With money below
            // one pack the value is -1, which SeekBar clamps to 0. An initialProgress of 0 leaves
            // the layout's progress.
            if (money < initialProgress * pointsPackCost) {
                slider.setProgress(money / pointsPackCost - 1);
            } else {
                slider.setProgress(Math.min(slider.getMax(), initialProgress - 1));
            }
        }

        // Read back after SeekBar has clamped the value into 0..max.
        int progress = slider.getProgress();

        Log.e("", "progress:" + progress);

        // Set explicitly because the listener does not fire when setProgress leaves the value
        // unchanged. Here dec is enabled only when progress is above 0, unlike in the listener.
        if (slider.getMax() <= progress) {
            inc.setEnabled(false);
            dec.setEnabled(progress > 0);
        } else if (progress == 0) {

             inc.setEnabled(true);
             dec.setEnabled(false);

        } else {
            inc.setEnabled(true);
            dec.setEnabled(true);

        }

        // The inc and dec buttons only move progress by one step. SeekBar clamps at the ends, and
        // the listener refreshes the labels and buttons.
        inc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                int progress = slider.getProgress();
                progress++;
                slider.setProgress(progress);
            }
        });

        dec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                int progress = slider.getProgress();
                progress--;
                slider.setProgress(progress);
            }
        });


        Button buy = (Button) dialog().findViewById(R.id.buy_res);
        buy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                // Passes the number of points, (progress+1) times the pack size. The price comes
                // from priceNum.
                actionBuy((slider.getProgress() + 1) * pointsPack, pointsId);
            }
        });




        Button btnClose = (Button) dialog().findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });
        dialog().show();
    }
    int priceNum = 0;
    /**
     * The affordability check uses a negative delta of priceNum. If the player cannot pay, only
     * the not-enough-money alert is shown. Otherwise a confirmation alert lists the count, the
     * price and the event's points_name_2.
     */
    private void actionBuy(final int count, final String pointsId) {

        if (ServiceLocator.getProfileState().canApplyMoney2(-priceNum)) {
            Activity activity = CCDirector.sharedDirector().getActivity();

            String message = activity.getString(R.string.pursuitpointsBuyingTitle);
            String ok = activity.getString(R.string.buttonOkText);
            String cancel = activity.getString(R.string.buttonCancelText);
            String textMessage = activity.getString(R.string.resourcesBuyingText);
            String pointsName = (String)mEvent.getOptions().get("points_name_2");
            final String str = String.format(
                    Game.getStringById("pursuitpointsBuyingText2"),
                    count,
                    priceNum,
                    pointsName );

            AlertLayer.showAlert(
                    message,
                    str,
                    ok,
                    new AlertLayer.OnClickListener() {
                        public void onClick() {
                            SoundSystem.playSound(R.raw.click_to_collect_profit);
                            // On confirm, it deducts the currency and credits the points with the
                            // event id and the "NO_LOG" tag, then logs its own analytics event.
                            ServiceLocator.getProfileState().applyMoney2(-priceNum);
                            ServiceLocator.getProfileState().applyChestPursuitPoints(
                                    count,
                                    pointsId,
                                    mEvent.eventId(),
                                    "NO_LOG");

                            // Whole seconds since the event's activation: activation 90,000 ms
                            // earlier gives 90.
                            long time =  (System.currentTimeMillis() - mEvent.activationTime()) / 1000L;
                            LogManager.instance().logEvent("event_chestpursuit_points_bought",
                                    "points_id", pointsId,
                                    "count", count,
                                    "cost", priceNum,
                                    "time", time);
                            // These notifications let the open pursuit windows refresh. The
                            // dismiss afterwards also clears sShowed through the dismiss listener.
                            NotificationCenter.defaultCenter().postNotification(
                                    "ActionUpdateChestPursuitWindow", null, null);
                            NotificationCenter.defaultCenter().postNotification(
                                    "ActionUpdateChestPursuitPackWindow", null, null);
                            dialog().dismiss();
                        }
                    },
                    cancel,
                    new AlertLayer.OnClickListener() {
                        // Cancel does nothing beyond the alert closing itself, and neither does
                        // the third listener.
                        @Override
                        public void onClick() {

                        }
                    },
                    new AlertLayer.OnClickListener() {
                        public void onClick() {

                        }
                    }

            );

        } else {
            WindowUtils.showNotEnoughMoneyAlert(1);
        }
    }

    /**
     * Holds the constructor arguments for createLandScapeDialog to read, so it takes no
     * parameters.
     */
    private class Params
    {
        public int initialValue;
        public int maxValue;
        public Event event;

        public Params(int initialValue, int maxValue, Event event) {
            this.initialValue = initialValue;
            this.maxValue = maxValue;
            this.event = event;
        }
    }
}
