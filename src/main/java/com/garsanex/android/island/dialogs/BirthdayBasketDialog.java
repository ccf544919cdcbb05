/*
 * Shows one modal window for a birthday basket event. It maps the inventory count of one resource
 * onto a 0–1000 progress bar with four chest thresholds, and counts down to the event's end time.
 * show() sets a static flag and posts construction. The constructor registers updateListener so
 * that each "NotifyUpdateWindows" event re-runs updateProgress, fills the views, and starts a
 * one-thread executor that calls tickCountdown every second. Dismissing the dialog, whether by the
 * close button, the countdown reaching zero or a play or buy action, shuts the executor down,
 * clears the flag and unregisters the listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.events.BirthdayBasketEvent;
import com.garsanex.android.island.minigame2.PursuitWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class BirthdayBasketDialog {
    private Dialog dialog;
    /**
     * Inventory key whose count drives updateProgress, the slider label and the chest images.
     */
    private String currencyKey = BirthdayBasketEvent.targetResource;
    /**
     * The four thresholds are read once from BirthdayBasketEvent per instance. The branches in
     * updateProgress only place a count in the right segment when tierOneValue < tierTwoValue <
     * tierThreeValue < tierFourValue.
     */
    private final int tierOneValue = BirthdayBasketEvent.presentPrice0;
    private final int tierTwoValue = BirthdayBasketEvent.presentPrice1;
    private final int tierThreeValue = BirthdayBasketEvent.presentPrice2;
    private final int tierFourValue = BirthdayBasketEvent.presentPrice3;
    /**
     * Event length in seconds, used only to derive startTime from the end value.
     */
    private final int durationSeconds = BirthdayBasketEvent.resetPeriod;
    /**
     * Highest chest reached: -1 below the first threshold, 0 to 3 for the four chests. A count of
     * zero leaves it unchanged.
     */
    private int chestTier = -1;
    private final ArrayList<String> rewardNames = BirthdayBasketEvent.presentBonuses;
    private TextView timerText;
    private ProgressBar progressBar;
    /**
     * Seconds left, kept as a boxed Long. It is decremented once in the constructor and then once
     * per executor tick, and it is clamped at zero.
     */
    private Long remainingSeconds;
    /**
     * Both times are in epoch seconds. tickCountdown uses them only to pick the timer colour, not
     * to count down.
     */
    private long startTime;
    private long endTime;
    private ImageView presentImage1;
    private ImageView presentImage2;
    private ImageView presentImage3;
    private ImageView presentImage4;
    private ScheduledThreadPoolExecutor countdownExecutor;
    /**
     * Chooses what the play button does. False means the first press runs the start callback. True
     * means a press pays for a round.
     */
    private boolean miniGameStarted = false;
    private ImageView mainImage;
    private RelativeLayout sliderLayout;
    private TextView countLetters;
    /**
     * Static, so it is shared by every instance and blocks a second window while one is pending or
     * open.
     */
    private static boolean isShowing = false;

    boolean pending = false;

    /**
     * Fires updateProgress on every "NotifyUpdateWindows" event for as long as the window is
     * registered, so the bar follows inventory changes made elsewhere.
     */
    private EventListener updateListener = new EventListener("NotifyUpdateWindows") {
        @Override
        public void onEvent(Object sender, Object param) {
            updateProgress();
        }
    };

    /**
     * Key looked up in the key-value store; a null value there means the window is not shown at
     * all.
     */
    private String itemId;

    private BirthdayBasketDialog(final String itemId, final long endValue, final WindowUtils.SimpleCallback startMinigame, boolean miniGameStarted) {
        this.miniGameStarted = miniGameStarted;

        // Registered before the store check, which is why the early-return path below must remove
        // it again.
        EventBus.getInstance().addListener(updateListener);

        this.itemId = itemId;

        setupDialog();

        // If the store holds nothing under itemId, construction stops here. The dialog is never
        // shown, so isShowing is reset and updateListener removed here instead of on dismiss.
        if (ServiceLocator.getKeyValueStore().get(this.itemId) == null) {
            isShowing = false;
            EventBus.getInstance().removeListener(updateListener);
            return;
        }

        bindPresentClicks();
        populate(startMinigame);
        updateProgress();

        // Seconds until endValue, with the current time truncated to whole seconds. For example,
        // endValue 1000100 at 1000000.7 s gives 100, and the immediate tick two lines down makes
        // it 99.
        remainingSeconds = endValue - (long) ((double) System.currentTimeMillis() / 1000);
        // startTime is taken as endValue minus durationSeconds, so the colour bands in
        // tickCountdown measure against the configured event length.
        startTime = endValue - durationSeconds;
        this.endTime = endValue;
        this.tickCountdown();
        // A single worker thread first fires after one second and then every second. tickCountdown
        // therefore runs off the view thread and posts its view changes through runOnUiThread.
        this.countdownExecutor = new ScheduledThreadPoolExecutor(1);
        this.countdownExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tickCountdown();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // Shown only after every view is filled and the timer has its first value.
        dialog.show();
    }

    public static void show(final String itemId, final long endValue, final WindowUtils.SimpleCallback startMinigame, final boolean miniGameStarted) {
        // Only one instance may be open at a time. The flag is set before the constructor is
        // posted, which blocks repeat calls that arrive in between. It is cleared in the dismiss
        // handler, or in the constructor when the store holds nothing under itemId.
        if (isShowing) return;

        isShowing = true;

        // Construction happens inside the posted Runnable, so show() returns before the dialog
        // exists.
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BirthdayBasketDialog(itemId, endValue, startMinigame, miniGameStarted);
            }
        });
    }

    /**
     * Hides both the timer text and the clock icon. It is called once the countdown reaches zero,
     * just before the dialog closes.
     */
    private void hideTimerViews() {
        View timerTextView = this.dialog.findViewById(R.id.timerTextView);
        timerTextView.setVisibility(View.GONE);
        View clock = this.dialog.findViewById(R.id.clock);
        clock.setVisibility(View.GONE);
    }

    private void setupDialog() {
        this.dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.birthday_basket15_view);
        // Every way of closing goes through this listener, so it is the one place where the shared
        // flag, the listener and the executor are released.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    public void run() {
                        try {
                            // The null check covers the case where tickCountdown has already shut
                            // the executor down and set the field to null. Exceptions from
                            // shutdownNow are swallowed so that the flag and listener are still
                            // cleared.
                            if (BirthdayBasketDialog.this.countdownExecutor != null)
                                BirthdayBasketDialog.this.countdownExecutor.shutdownNow();
                        } catch (Exception e) {
                        }

                        isShowing = false;

                        // Without this removal, later update events would keep calling
                        // updateProgress on a closed window.
                        EventBus.getInstance().removeListener(updateListener);
                    }
                });
            }
        });
    }

    private void bindPresentClicks() {
        Button closeBtn = (Button)this.dialog.findViewById(R.id.but_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Each index has one listener, shared by the chest image and its background image, so
        // tapping either one opens the same present 0 to 3.
        View.OnClickListener clickListener_present1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPresent(0);
            }
        };

        View.OnClickListener clickListener_present2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPresent(1);
            }
        };

        View.OnClickListener clickListener_present3 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPresent(2);
            }
        };

        View.OnClickListener clickListener_present4 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPresent(3);
            }
        };

        this.presentImage1 = (ImageView) this.dialog.findViewById(R.id.present1_image);
        this.presentImage2 = (ImageView) this.dialog.findViewById(R.id.present2_image);
        this.presentImage3 = (ImageView) this.dialog.findViewById(R.id.present3_image);
        this.presentImage4 = (ImageView) this.dialog.findViewById(R.id.present4_image);

        this.presentImage1.setOnClickListener(clickListener_present1);
        this.presentImage2.setOnClickListener(clickListener_present2);
        this.presentImage3.setOnClickListener(clickListener_present3);
        this.presentImage4.setOnClickListener(clickListener_present4);

        ImageView presentBg1 = (ImageView) this.dialog.findViewById(R.id.present1_image_bg);
        ImageView presentBg2 = (ImageView) this.dialog.findViewById(R.id.present2_image_bg);
        ImageView presentBg3 = (ImageView) this.dialog.findViewById(R.id.present3_image_bg);
        ImageView presentBg4 = (ImageView) this.dialog.findViewById(R.id.present4_image_bg);

        presentBg1.setOnClickListener(clickListener_present1);
        presentBg2.setOnClickListener(clickListener_present2);
        presentBg3.setOnClickListener(clickListener_present3);
        presentBg4.setOnClickListener(clickListener_present4);
    }

    private void openPresent(int i) {
        // The present index selects an entry of the "possibleAward" list in the birthdayBasket
        // event config.
        HashMap config = (HashMap)GameConfig.getEvents().get("birthdayBasket");
        ArrayList list = (ArrayList) config.get("possibleAward");

        // An index past the end of the list does nothing. With three entries, tapping the fourth
        // chest (index 3) opens nothing.
        if (i <= list.size() - 1) {
            ArrayList prices2 = (ArrayList) list.get(i);
            // Text keys and the image path use the index plus one. Index 0 gives
            // "birthdayBasket_present1_title", "birthdayBasket_present1_desc" and
            // "xmas/bd_gift1.png".
            String title = IslandGameController.getLocalizedString("birthdayBasket_present" + String.valueOf(i + 1) + "_title");
            String text = IslandGameController.getLocalizedString("birthdayBasket_present" + String.valueOf(i + 1) + "_desc");
            String graphic = "xmas/bd_gift" + String.valueOf(i + 1) + ".png";
            ChestRewardDialog2 chestRewardDialog2 = new ChestRewardDialog2(title, text, graphic, prices2, null, null);
        }
    }

    private void populate(final WindowUtils.SimpleCallback startMinigame) {
        TextView titleTextView;
        this.mainImage = (ImageView) this.dialog.findViewById(R.id.mainImage);
        this.sliderLayout = (RelativeLayout) this.dialog.findViewById(R.id.slider_layout);
        this.countLetters = (TextView) this.dialog.findViewById(R.id.count_letters);
        TextView valueText1 = (TextView) this.dialog.findViewById(R.id.value_1);
        TextView valueText2 = (TextView) this.dialog.findViewById(R.id.value_2);
        TextView valueText3 = (TextView) this.dialog.findViewById(R.id.value_3);
        TextView valueText4 = (TextView) this.dialog.findViewById(R.id.value_4);
        // The threshold labels show the raw tier values taken from BirthdayBasketEvent.
        valueText1.setText(String.valueOf(this.tierOneValue));
        valueText2.setText(String.valueOf(this.tierTwoValue));
        valueText3.setText(String.valueOf(this.tierThreeValue));
        valueText4.setText(String.valueOf(this.tierFourValue));

        // Every chest starts with its bitmap here; updateProgress later reloads only the bitmap of
        // the tier reached.
        Bitmap b1 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_wooden_chest.png");
        this.presentImage1.setImageBitmap(b1);
        Bitmap b2 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_bronze_chest.png");
        this.presentImage2.setImageBitmap(b2);
        Bitmap b3 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_silver_chest.png");
        this.presentImage3.setImageBitmap(b3);
        Bitmap b4 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_golden_chest.png");
        this.presentImage4.setImageBitmap(b4);

        this.timerText = (TextView)this.dialog.findViewById(R.id.timerTextView);
        this.progressBar = (ProgressBar)this.dialog.findViewById(R.id.progressbar);
        // The "minigame_pay" map supplies the cost of one round. Its "energy" and "birthday_card"
        // entries become energyCost and cardCost, captured by the click handlers below.
        HashMap minigamePay = (HashMap)((HashMap)GameConfig.getEvents().get("birthdayBasket")).get("minigame_pay");
        final HashMap payData = minigamePay;

        final int energyCost = CommonUtils.toInt(minigamePay.get("energy"));
        final int cardCost = CommonUtils.toInt(minigamePay.get("birthday_card"));
        final ImageView resourceImage1 = (ImageView)this.dialog.findViewById(R.id.resourceImage1);
        final ImageView resourceImage2 = (ImageView)this.dialog.findViewById(R.id.resourceImage2);

        final TextView countText1 = (TextView)this.dialog.findViewById(R.id.countText1);
        final TextView countText2 = (TextView)this.dialog.findViewById(R.id.countText2);
        final Button btn_play = (Button)this.dialog.findViewById(R.id.btn_play);

        final Button buyBtn1 = (Button) dialog.findViewById(R.id.but_buy1);
        final Button buyBtn2 = (Button) dialog.findViewById(R.id.but_buy2);
        Button mainInfoBtn = (Button) dialog.findViewById(R.id.mainInfo);

        final ImageView panelCheck1 = (ImageView) dialog.findViewById(R.id.panelCheck1);
        final ImageView panelCheck2 = (ImageView) dialog.findViewById(R.id.panelCheck2);

        /**
         * Если у игрока не хватает энергии или открыток, активируем кнопку {покупка}
         */
        buyBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the energy refill prompt and closes this window, so the flag and the
                // listener are released.
                WindowUtils.showRefillEnergyPrompt();
                dialog.dismiss();
            }
        });
        buyBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cardsNeeded = cardCost - (int) ServiceLocator.getUserProfile().getInventory().getCount("birthday_card");
                ResourceDialogLauncher.show("birthday_card", GameConfig.getItemSecondaryPrice("birthday_card"));
                dialog.dismiss();
            }
        });
        mainInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaqDialog.showPage("basket_mini_game_faq.html");
            }
        });

        /**
         * Если у игрока есть все необходимое ресурсы для поиска открытки, показываем иконки {зеленая галочка}
         */
        panelCheck2.setVisibility((ServiceLocator.getUserProfile().getInventory().hasEnough("birthday_card", cardCost) ? 0 : 4));
        buyBtn2.setVisibility((ServiceLocator.getUserProfile().getInventory().hasEnough("birthday_card", cardCost) ? 4 : 0));
        panelCheck1.setVisibility((ServiceLocator.getUserProfile().canChangeEnergy(-energyCost) ? 0 : 4));
        buyBtn1.setVisibility((ServiceLocator.getUserProfile().canChangeEnergy(-energyCost) ? 4 : 0));

        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /**
                 * Первый запуск - Играем первый раз
                 */
                if (!miniGameStarted) {
                    // The FAQ page opens on the first press even without a callback. The flag only
                    // flips when a callback exists, so with a null callback every press repeats
                    // this branch.
                    FaqDialog.showPage("basket_mini_game_faq.html");
                    if (startMinigame != null) {
                        miniGameStarted = true;
                        startMinigame.onConfirm();
                    }
                }
                /**
                 * Миниигра уже запущена - оплата запуска игроком
                 */
                else if (ServiceLocator.getUserProfile().getInventory().hasEnough("birthday_card", cardCost)) {
                    // Energy is taken first. If that fails, the window closes and the cards are
                    // not spent, so a failed press costs nothing.
                    if (!ServiceLocator.getUserProfile().changeEnergy(-energyCost)) {
                        WindowUtils.showNotEnoughEnergy();
                        dialog.dismiss();
                        return;
                    }
                    ServiceLocator.getUserProfile().getInventory().spend("birthday_card", (long) cardCost);
                    dialog.dismiss();
                    // The pursuit window is requested after this dialog has been dismissed.
                    c.h().f().a(new Runnable() {
                        public void run() {
                            PursuitWindow.show("splash_birthday");
                        }
                    });
                }
                /**
                 * Покупка открытки за игровую валюту
                 */
                else {
                    // When cards are short, a purchase dialog is offered. Its confirm callback
                    // refreshes the counts and icons in place instead of reopening the window.
                    ResourceDialogLauncher.showWithOptions("birthday_card", GameConfig.getItemSecondaryPrice("birthday_card"), 1, -1, 2, new ResourceDialogLauncher.ResourceDialogCallback() {
                        @Override
                        public void onConfirm() {
                            // Any key other than "energy" is written to countText2, so the pay map
                            // is expected to hold exactly those two keys. An extra key would
                            // overwrite the card count.
                            for (String key : (Set<String>) payData.keySet()) {
                                Object data = payData.get(key);
                                int count = CommonUtils.toInt(data);
                                if (key.equals("energy")) {
                                    // Energy is shown capped at the cost. With 12 energy and a
                                    // cost of 5 the label reads "5/5", while cards show their full
                                    // count.
                                    countText1.setText(Math.min(ServiceLocator.getUserProfile().getEnergy(), count) + "/" + count);
                                } else {
                                    countText2.setText(ServiceLocator.getUserProfile().getInventory().getCount(key) + "/" + count);
                                }
                            }
                            panelCheck2.setVisibility((ServiceLocator.getUserProfile().getInventory().hasEnough("birthday_card", cardCost) ? 0 : 4));
                            buyBtn2.setVisibility((ServiceLocator.getUserProfile().getInventory().hasEnough("birthday_card", cardCost) ? 4 : 0));
                            panelCheck1.setVisibility((ServiceLocator.getUserProfile().canChangeEnergy(-energyCost) ? 0 : 4));
                            buyBtn1.setVisibility((ServiceLocator.getUserProfile().canChangeEnergy(-energyCost) ? 4 : 0));

                        }
                    });
                }
            }
        });

        // Initial fill of the cost panel. The non-energy row always takes the birthday_card icon,
        // whatever its key is.
        for (String key : (Set<String>)payData.keySet()) {
            Object data = payData.get(key);
            int count = CommonUtils.toInt(data);

            if (key.equals("energy")) {
                Bitmap b = ServiceLocator.getAssetLoader().loadBitmap("big_energy.png");
                resourceImage1.setImageBitmap(b);
                countText1.setText(Math.min(ServiceLocator.getUserProfile().getEnergy(), count) + "/" + count);
            } else {
                Bitmap b = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getInventory().getIconName("birthday_card"));
                resourceImage2.setImageBitmap(b);
                countText2.setText(ServiceLocator.getUserProfile().getInventory().getCount(key) + "/" + count);
            }
        }

        // The maximum of 1000 matches the scale of the segment values computed in updateProgress.
        this.progressBar.setMax(1000);

        titleTextView = (TextView)this.dialog.findViewById(R.id.title);
        titleTextView.setText(R.string.birthdayBasket_window_title);

        TextView infoText = (TextView)this.dialog.findViewById(R.id.info_text);
        infoText.setText(R.string.burthdayBasket_building_main_text);
    }

    /**
     * The count is mapped piecewise linearly onto 0–1000: up to tier one gives 0–113, tier one to
     * two gives 113–371, two to three gives 371–624, three to four gives 624–878, and tier four or
     * more gives 1000. For example, with tierOne 10 and a count of 5, the value is 5/10 × 113 = 56
     * and the tier is -1.
     */
    private void updateProgress() {
        int currencyValue = (int) ServiceLocator.getUserProfile().getInventory().getCount(this.currencyKey);

        int progressValue = 0;
        if (currencyValue == 0) {
            progressValue = 0;
        } else if (currencyValue < this.tierOneValue) {
            progressValue = (int) ((float) currencyValue / this.tierOneValue * 113);
            this.chestTier = -1;
        } else if (currencyValue == this.tierOneValue) {
            progressValue = 113;
            this.chestTier = 0;
        } else if (currencyValue > this.tierTwoValue) {
            if (currencyValue <= this.tierThreeValue) {
                // A count exactly at tier three gives 371 + 253 = 624, the start of the next
                // segment, and tier 2.
                progressValue = (int) ((float) (371.0) + (float) (253.0) * ((float) (currencyValue - this.tierTwoValue) / (float) (this.tierThreeValue - this.tierTwoValue)));
                if (currencyValue == this.tierThreeValue) {
                    this.chestTier = 2;
                } else {
                    this.chestTier = 1;
                }
            } else if (currencyValue < this.tierFourValue) {
                progressValue = (int) ((float) (624.0) + (float) (254.0) * ((float) (currencyValue - this.tierThreeValue) / (float) (this.tierFourValue - this.tierThreeValue)));
                this.chestTier = 2;
            } else {
                progressValue = 1000;
                this.chestTier = 3;
            }
        } else if (currencyValue <= this.tierTwoValue) {
            int maxValue = this.tierTwoValue + (int) ((float) currencyValue / (float) this.tierTwoValue * this.tierTwoValue);
            // Worked case: with tierOne 10, tierTwo 30 and a count of 20, the value is round(113 +
            // 258 × 10/20) = 242 and the tier is 0. This segment rounds, while the others
            // truncate.
            progressValue = Math.round((float) (113.0) + (float) (258.0) * ((float) (currencyValue - this.tierOneValue) / (float) (this.tierTwoValue - this.tierOneValue)));
            if (currencyValue == this.tierTwoValue) {
                this.chestTier = 1;
            } else {
                this.chestTier = 0;
            }
        }

        this.progressBar.setProgress(progressValue);

        // Only the reached chest's bitmap and the main picture change. Tier 3 reuses
        // birthday_basket_3, and -1 matches no case, so the images stay as they were.
        switch (this.chestTier) {
            case 0:
                Bitmap b1 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_wooden_chest.png");
                this.presentImage1.setImageBitmap(b1);
                this.mainImage.setImageResource(R.drawable.birthday_basket_1);
                break;
            case 1:
                Bitmap b2 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_bronze_chest.png");
                this.presentImage2.setImageBitmap(b2);
                this.mainImage.setImageResource(R.drawable.birthday_basket_2);
                break;
            case 2:
                Bitmap b3 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_silver_chest.png");
                this.presentImage3.setImageBitmap(b3);
                this.mainImage.setImageResource(R.drawable.birthday_basket_3);
                break;
            case 3:
                Bitmap b4 = ServiceLocator.getAssetLoader().loadBitmap("competitions/competition_basket15_golden_chest.png");
                this.presentImage4.setImageBitmap(b4);
                this.mainImage.setImageResource(R.drawable.birthday_basket_3);
                break;
        }

        this.countLetters.setText(String.valueOf(currencyValue));
        // The slider label sits above the bar. Its left margin is the progress, capped at 884,
        // scaled to a 434-unit width, minus 25 and floored at 0. Progress 242 gives 242 × 434 /
        // 1000 = 105, minus 25 gives 80, and at density 2.0 that is 160 px.
        float progressWidth = 434.0f;
        int marginInDp = 0; int margin = 0;
        if (progressValue != 0) {
            margin = (int) (Math.min(progressValue, 884.0f) * progressWidth / 1000.0f);
            margin = Math.max(margin - 25, 0);
        } else {
            // A progress of zero uses a fixed margin of 5 instead of the scaled one.
            margin = 5;
        }

        // The margin is converted with the display density, so the same value lands in the same
        // place on screens of any density.
        marginInDp = (int) (margin * c.h().b().getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.sliderLayout.getLayoutParams();
        params.setMargins(marginInDp, 0, 0, 0);
    }

    private void closeDialog() {
        // The click sound plays before dismissing; the dismiss listener then does the cleanup.
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    private void tickCountdown() {
        Long previousSeconds = this.remainingSeconds;
        this.remainingSeconds = this.remainingSeconds - 1;
        // Clamped so the count never goes below zero, even if ticks continue after the end.
        this.remainingSeconds = Math.max(this.remainingSeconds.longValue(), 0L);
        if (this.remainingSeconds.longValue() == 0L) {
            // At zero, the timer is hidden, the executor is stopped and cleared, and the window
            // closes, all in one posted Runnable on the view thread.
            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    hideTimerViews();

                    try {
                        countdownExecutor.shutdownNow();
                        countdownExecutor = null;
                        closeDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The colour uses the wall clock against startTime and endTime, not remainingSeconds.
            // With a 1000-second duration and 300 seconds left, percentLeft is 30, which gives
            // yellow.
            long duration = endTime - startTime;
            double timePart = endTime - System.currentTimeMillis() / 1000L;
            double percentLeft = 100 * (timePart / duration);
            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            // Bands: above 40 percent is green, above 10 up to 40 is yellow, and 10 or below is
            // red. Yellow is also the starting value.
            if (percentLeft > 40) { // (> 40%)
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            }

            if (percentLeft <= 40 && percentLeft > 10) { // (10% < x <= 40%)
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            if (percentLeft <= 10) { // (<= 10%)
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // An end time of zero overrides the bands and forces yellow.
            if(endTime == 0){
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            // Above 86400 seconds, IslandUtils.formatClock is used with its flag set to true;
            // otherwise CommonUtils.formatClockTime is used.
            String s = this.remainingSeconds.intValue() > 86400 ?
                    IslandUtils.formatClock(this.remainingSeconds.intValue(), true) :
                    CommonUtils.formatClockTime(this.remainingSeconds.intValue());

            // Final copies are needed so the anonymous Runnable can capture the colour and text
            // computed on the executor thread.
            final ColorStateList finalColor = color;
            final String timeText = s;

            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(finalColor);
                }
            });
        }
    }
}
