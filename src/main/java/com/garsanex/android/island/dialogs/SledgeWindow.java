/*
 * Shows a dialog for a sledge event that tracks one resource's progress toward three present
 * thresholds and counts down to the event's end. show() sets the static guard and defers
 * construction. The constructor builds the dialog, and only when the key-value store holds the
 * item id does it bind views, draw progress, start a one-second timer and show the dialog.
 * updateProgress redraws on every "NotifyUpdateWindows" event, while tick runs on the executor
 * thread and passes view changes through runOnUiThread. Dismissal, by the close button or when the
 * countdown reaches zero, stops the timer, clears the guard and removes the listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.events.SledgeEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

/**
 * The constructor is private and show() discards the new instance, so each window lives only
 * through its dialog, listener and timer references.
 */
public class SledgeWindow {
    /**
     * Static guard so only one window is built at a time. It is set before the constructor runs
     * and cleared in the dismiss handler, or when no window is shown.
     */
    private static boolean windowOpen = false;
    /**
     * Resource counts that unlock the first, second and third present, copied from SledgeEvent at
     * construction. The progress mapping divides by threshold1, threshold2 - threshold1 and
     * threshold3 - threshold2, so it expects them to rise in that order.
     */
    private final int threshold1;
    private final int threshold2;
    private final int threshold3;
    /**
     * Event length in seconds. Subtracting it from endTime gives startTime, the base of the timer
     * colour percentage.
     */
    private final int duration;
    private final ArrayList<String> presentTypes;
    boolean dismissed;
    private Dialog dialog;
    private TextView timerText;
    private ProgressBar progressBar;
    private ImageView present1Image;
    private ImageView present2Image;
    private ImageView present3Image;
    private ImageView mainImage;
    private RelativeLayout sliderLayout;
    private TextView countLetters;
    private String valueKey;
    /**
     * Index of the highest present reached, or -1 before any. The branches below threshold1 do not
     * assign it, so it keeps whatever a previous update set.
     */
    private int selectedIndex;
    private ScheduledThreadPoolExecutor timerExecutor;
    private String itemId;
    /**
     * Seconds left, decremented once per tick rather than recomputed from the clock, and clamped
     * at zero.
     */
    private Long remainingSeconds;
    private long startTime;
    private long endTime;
    /**
     * Redraws the progress whenever "NotifyUpdateWindows" is raised. It is added in the
     * constructor and removed on dismiss, or at once when no window is shown.
     */
    private EventListener updateListener = new EventListener("NotifyUpdateWindows") {
        @Override
        public void onEvent(Object sender, Object data) {
            updateProgress();
        }
    };

    /**
     * endTime is in epoch seconds, since it is compared with System.currentTimeMillis() / 1000.
     */
    private SledgeWindow(String itemId, long endTime) {
        valueKey = SledgeEvent.targetResource;
        threshold1 = SledgeEvent.presentPriceFirst;
        threshold2 = SledgeEvent.presentPriceSecond;
        threshold3 = SledgeEvent.presentPriceThird;
        duration = SledgeEvent.resetPeriod;

        selectedIndex = -1;

        presentTypes = SledgeEvent.presentBonuses;

        dismissed = false;
        EventBus.getInstance().addListener(updateListener);


        this.itemId = itemId;


        // createDialog runs before the store check, so the dialog is built and its opening sound
        // plays even when the window is not shown.
        createDialog();

        if (ServiceLocator.getKeyValueStore().get(this.itemId) != null) {
            bindButtons();
            bindViews();
            updateProgress();

            // For example, endTime 1000 and a clock of 400 s give 600 remaining seconds; the
            // immediate tick below lowers this to 599 before the first display.
            remainingSeconds = endTime - (System.currentTimeMillis() / 1000);
            startTime = endTime - duration;
            this.endTime = endTime;


            // The first tick runs right away so the timer text is filled before the executor's
            // first run, which is one second later.
            tick();
            timerExecutor = new ScheduledThreadPoolExecutor(1);
            timerExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    tick();
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);

            this.dialog.show();

        } else {
            // With no dialog shown, the dismiss handler never runs, so the guard and listener must
            // be released here or later show() calls would be ignored.
            windowOpen = false;
            EventBus.getInstance().removeListener(updateListener);
        }
    }

    /**
     * Calls made while the guard is set are dropped rather than queued. The guard is set before
     * the deferred construction so that repeated calls in the meantime cannot build a second
     * window.
     */
    public static void show(final String itemId, final long endTime) {
        if (!windowOpen) {
            windowOpen = true;
            c.h().f().post(new Runnable() {
                public void run() {
                    new SledgeWindow(itemId, endTime);
                }
            });
        }
    }


    private void hideTimerViews() {
        dialog.findViewById(R.id.timerTextView).setVisibility(View.GONE);
        dialog.findViewById(R.id.clock).setVisibility(View.GONE);
    }

    private void createDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.sledge_view);

        SoundManager.playEffect(R.raw.snowman);


        // Cleanup happens in the dismiss listener, so it runs however the dialog is dismissed.
        // shutdownNow errors are swallowed so the guard and listener are still released.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    public void run() {
                        try {
                            if (timerExecutor != null) {
                                timerExecutor.shutdownNow();
                            }
                        } catch (Exception e) {
                        }
                        windowOpen = false;

                        EventBus.getInstance().removeListener(updateListener);
                    }
                });
            }
        });
    }

    /**
     * Each present's info button and image share one listener, and the listener's index selects
     * the entry in presentTypes.
     */
    private void bindButtons() {

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeWindow();
            }
        });

        View.OnClickListener openPresentListener0 = new View.OnClickListener() {
            public void onClick(View v) {
                openPresent(0);
            }
        };
        View.OnClickListener openPresentListener1 = new View.OnClickListener() {
            public void onClick(View v) {
                openPresent(1);
            }
        };
        View.OnClickListener openPresentListener2 = new View.OnClickListener() {
            public void onClick(View v) {
                openPresent(2);
            }
        };

        Button presentInfo0 = (Button) dialog.findViewById(R.id.present1_info);
        Button presentInfo1 = (Button) dialog.findViewById(R.id.present2_info);
        Button presentInfo2 = (Button) dialog.findViewById(R.id.present3_info);
        presentInfo0.setOnClickListener(openPresentListener0);
        presentInfo1.setOnClickListener(openPresentListener1);
        presentInfo2.setOnClickListener(openPresentListener2);

        present1Image = (ImageView) dialog.findViewById(R.id.present1_image);
        present2Image = (ImageView) dialog.findViewById(R.id.present2_image);
        present3Image = (ImageView) dialog.findViewById(R.id.present3_image);
        present1Image.setOnClickListener(openPresentListener0);
        present2Image.setOnClickListener(openPresentListener1);
        present3Image.setOnClickListener(openPresentListener2);

    }

    /**
     * Builds the reward list from the bonus configuration of the present type at index.
     * rollCount() is called once per entry each time the present is opened.
     */
    private void openPresent(int index) {
        ArrayList<BonusEntry> entries = GameConfig.getBonus(presentTypes.get(index)).getEntries();


        ArrayList<Object> bonuses = new ArrayList<Object>();
        for (BonusEntry entry : entries) {
            String entryId = entry.getValue();
            // Entries with this id are left out of the displayed list.
            if (entryId.equals("xmas_paper_angel")) continue;
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("count", String.valueOf(entry.rollCount()));
            param.put("id", entryId);
            bonuses.add(param);
        }

        Resources resources = c.h().b().getResources();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("resources", bonuses);
        StringBuilder giftNameBld = new StringBuilder(20);
        // Resource names are 1-based, so index 1 yields "gift2.png" and the keys
        // "sledge_present2_title" and "sledge_present2_desc".
        giftNameBld.append("gift").append(String.valueOf(index + 1)).append(".png");
        params.put("icon", giftNameBld.toString());
        StringBuilder titleBld = new StringBuilder(100);
        titleBld.append("sledge_present").append(String.valueOf(index + 1)).append("_title");
        params.put("title", IslandGameController.getLocalizedString(titleBld.toString()));
        StringBuilder textBld = new StringBuilder(100);
        textBld.append("sledge_present").append(String.valueOf(index + 1)).append("_desc");
        params.put("text", IslandGameController.getLocalizedString(textBld.toString()));
        params.put("button", resources.getString(R.string.buttonOkText));

        SoundManager.playEffect(R.raw.gift_open);
        RewardDialog.show(params, true, null);
    }

    private void bindViews() {
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        TextView infoTextTextView = (TextView) dialog.findViewById(R.id.info_text);
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);

        mainImage = (ImageView) dialog.findViewById(R.id.mainImage);

        sliderLayout = (RelativeLayout) dialog.findViewById(R.id.slider_layout);

        countLetters = (TextView) dialog.findViewById(R.id.count_letters);

        TextView value_1 = (TextView) dialog.findViewById(R.id.value_1);
        TextView value_2 = (TextView) dialog.findViewById(R.id.value_2);
        TextView value_3 = (TextView) dialog.findViewById(R.id.value_3);
        TextView count_1 = (TextView) dialog.findViewById(R.id.count_1);
        TextView count_2 = (TextView) dialog.findViewById(R.id.count_2);
        TextView count_3 = (TextView) dialog.findViewById(R.id.count_3);

        // Both label rows show the raw threshold counts.
        value_1.setText(String.valueOf(threshold1));
        value_2.setText(String.valueOf(threshold2));
        value_3.setText(String.valueOf(threshold3));
        count_1.setText(String.valueOf(threshold1));
        count_2.setText(String.valueOf(threshold2));
        count_3.setText(String.valueOf(threshold3));

        // A maximum of 1000 matches the 0–1000 scale that updateProgress produces, with the
        // presents at 150, 500 and 850.
        progressBar.setMax(1000);

        titleTextView.setText(R.string.sledge_window_title);
        infoTextTextView.setText(R.string.sledge_window_main_text);


    }


    /**
     * Maps the resource count onto the progress bar piecewise and chooses which present and bag
     * images to light. From the same position it also derives the slider's left margin in dp.
     */
    private void updateProgress() {
        // slider offset is derived from the progress bar position
        final int SLEDGE_PROGRESS_BAR_SIZE = 434;
        final int SLEDGE_IMAGE_SIZE = 22;
        final int FIRST_ICON_MARGIN = 150;
        final float MAX_SLEDGE_PROGRESS_BAR_SIZE = 856.0F;

        int delta;
        int value = (int) ServiceLocator.getUserProfile().getResourceManager().getResourceCount(valueKey);

        int normalizeValue = value;

        // Counts above threshold3 are clamped, so the bar and the count label never go past the
        // last present.
        if (normalizeValue > threshold3) {
            normalizeValue = threshold3;
        }

        int progressValue = 0;


        if (normalizeValue == 0) {
            delta = 0;
            progressValue = 0;
        } else if (normalizeValue < threshold1) {
            delta = 2;
            // With threshold1 = 10 and a count of 5, progressValue = 0.5 × 150 = 75.
            progressValue = (int) (((float) normalizeValue / threshold1) * FIRST_ICON_MARGIN);
        } else if (normalizeValue == threshold1) {
            progressValue = 0 + FIRST_ICON_MARGIN;
            delta = 2;
            selectedIndex = 0;
        } else if (normalizeValue <= threshold2) {
            // computed but not used for the offset
            int scaledValue = threshold2 + (int) (((float) normalizeValue / (float) threshold2) * threshold2);
            delta = 2;
            // Interpolates between the first and second marks, 150 and 500. With thresholds 10/20
            // and a count of 15: 150 + 0.5 × 350 = 325.
            progressValue = (int) (FIRST_ICON_MARGIN + (((float) normalizeValue - threshold1) / (threshold2 - threshold1)) * (500 - 150));
            if (normalizeValue == threshold2) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }
        } else if (normalizeValue < threshold3) {
            delta = 2;
            // Interpolates between 500 and 850. With thresholds 20/30 and a count of 25: 500 + 0.5
            // × 350 = 675.
            progressValue = 500 + (int) ((((float) normalizeValue - threshold2) / (threshold3 - threshold2)) * (850 - 500));
            if (normalizeValue == threshold3) {
                selectedIndex = 2;
            } else {
                selectedIndex = 1;
            }
        } else {
            // Only a count equal to threshold3 reaches this branch, which fills the bar to 1000.
            delta = 0;
            progressValue = 1000;
            selectedIndex = 2;
        }


        progressBar.setProgress(progressValue);

        // Only the image for the reached present is switched on. Images lit by earlier updates are
        // not switched off here.
        switch (selectedIndex) {
            case 0:
                present1Image.setImageResource(R.drawable.sledge_gift1_on);
                mainImage.setImageResource(R.drawable.sledge_bag1);
                break;
            case 1:
                present2Image.setImageResource(R.drawable.sledge_gift2_on);
                mainImage.setImageResource(R.drawable.sledge_bag2);
                break;
            case 2:
                present3Image.setImageResource(R.drawable.sledge_gift3_on);
                mainImage.setImageResource(R.drawable.sledge_bag3);
                break;
        }


        countLetters.setText(String.valueOf(normalizeValue));

        if (progressValue != 0) {
            // The bar position is capped at 856 and scaled to a 434 dp track, and half the sledge
            // image width (22 dp) is taken off. For progressValue 325: 325 × 434 / 1000 = 141, so
            // delta = 2 + 141 − 22 = 121 dp. For 1000: 856 × 434 / 1000 = 371, so delta = 0 + 371
            // − 22 = 349 dp.
            int elementDelta = (int) ((Math.min(progressValue, MAX_SLEDGE_PROGRESS_BAR_SIZE) * SLEDGE_PROGRESS_BAR_SIZE) / 1000);
            delta = delta + elementDelta - SLEDGE_IMAGE_SIZE;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderLayout.getLayoutParams();
        float density = c.h().b().getResources().getDisplayMetrics().density;
        // The margins are in dp and converted to pixels with the display density. The top margin
        // is fixed at 130 dp.
        params.setMargins((int) (delta * density), (int) (130 * density), 0, 0);

    }

    private void closeWindow() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Runs once from the constructor, then every second on the executor thread. Every view change
     * therefore goes through runOnUiThread.
     */
    private void tick() {
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0);
        // At zero the timer views are hidden, the executor is stopped and the window closes. The
        // early return skips the last text update.
        if (remainingSeconds == 0) {
            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    hideTimerViews();
                    try {
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                        closeWindow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // Percent of the event still left, measured from the wall clock. For example, a 3600 s
        // event with 1200 s left gives 33.3, which falls in the middle colour band (above 10, at
        // most 40). Above 40 uses the first colour and 10 or less uses the last.
        long totalDuration = endTime - startTime;
        long secondsLeft = endTime - System.currentTimeMillis() / 1000;
        double percent = 100.0 * ((double) secondsLeft / (double) totalDuration);


        int color = android.graphics.Color.parseColor("#FFFF00");
        ColorStateList textColor = ColorStateList.valueOf(color);
        if (percent > 40) {
            textColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#30D451"));
        } else if (percent <= 40 && percent > 10) {
            textColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FFFF00"));
        } else if (percent <= 10) {
            textColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#ec3a36"));
        }

        // An endTime of 0 always gets the middle colour, whatever the percentage.
        if (endTime == 0) {
            color = android.graphics.Color.parseColor("#FFFF00");
            textColor = ColorStateList.valueOf(color);
        }


        // Times over 86400 seconds (one day) use the long format, and shorter times use the common
        // formatter.
        final String timeValue = (remainingSeconds.intValue() > 86400) ? IslandUtils.formatLongTime(remainingSeconds.intValue(), true) : CommonUtils.formatTime(remainingSeconds.intValue());
        // The colour is copied into a final local so the UI-thread Runnable can capture it.
        final ColorStateList textColorTmp2 = textColor;
        c.h().b().runOnUiThread(new Runnable() {
            public void run() {
                timerText.setText(timeValue);
                timerText.setTextColor(textColorTmp2);
            }
        });
    }


}
