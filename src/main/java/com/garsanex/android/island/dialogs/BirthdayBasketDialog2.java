/*
 * Shows a modal window for the birthday basket event. It compares the player's count of one target
 * resource against three present thresholds and shows that as a progress bar, a moving slider and
 * a countdown to the event end. showDialog posts construction of a single instance. The
 * constructor subscribes to "NotifyUpdateWindows" events, builds the views and, if the key-value
 * store has an entry for the basket id, starts a one-thread scheduled executor that calls tick
 * each second until time runs out. Dismissing the dialog stops that executor, clears the static
 * open flag and unsubscribes the listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.events.BirthdayBasketEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class BirthdayBasketDialog2 {
    /**
     * Shared by all instances; showDialog checks it so at most one of these dialogs is created at
     * a time.
     */
    private static boolean dialogOpen = false;

    private TextView timerText;
    private ProgressBar progressBar;
    private ImageView present1Image;
    private ImageView present2Image;
    private ImageView present3Image;
    private ImageView mainImage;
    private RelativeLayout sliderLayout;
    private TextView countText;

    private Dialog dialog;

    private String resourceKey = BirthdayBasketEvent.targetResource;

    /**
     * Thresholds for the three presents, read from BirthdayBasketEvent when the instance is built.
     * updateProgress relies on them rising, tier1Count < tier2Count < tier3Count, since it divides
     * by their differences.
     */
    private final int tier1Count = BirthdayBasketEvent.presentPrice0;
    private final int tier2Count = BirthdayBasketEvent.presentPrice1;
    private final int tier3Count = BirthdayBasketEvent.presentPrice2;

    private final int durationSeconds = BirthdayBasketEvent.resetPeriod;

    /**
     * -1 means no present reached yet. Only updateProgress changes it, and a zero count leaves it
     * as it was.
     */
    private int currentTier = -1; // 0, 1, 2

    private final ArrayList<String> presentKeys = BirthdayBasketEvent.presentBonuses;

    boolean active = false;
    private String basketId;
    /**
     * Seconds left, counted down by one on each tick rather than read from the clock.
     */
    private Long remainingSeconds;
    /**
     * Both times are in epoch seconds, because they are compared with System.currentTimeMillis() /
     * 1000.
     */
    private long startTime;
    private long endTime;

    private ScheduledThreadPoolExecutor ticker;

    /**
     * Fires on every "NotifyUpdateWindows" event so the bar follows resource changes while the
     * dialog is open.
     */
    private EventListener updateListener = new EventListener("NotifyUpdateWindows") {
        @Override
        public void onEvent(Object sender, Object param) {
            updateProgress();
        }
    };

    private BirthdayBasketDialog2(String basketId, long endTime) {
        EventBus.getInstance().addListener(updateListener);

        this.basketId = basketId;

        // createDialog runs before the store check because it creates the dialog and its dismiss
        // listener. On the early return the listener is removed and the flag is cleared by hand,
        // since the dialog is never shown.
        createDialog();
        if (ServiceLocator.getKeyValueStore().get(this.basketId) == null) {
            EventBus.getInstance().removeListener(updateListener);
            dialogOpen = false;
            return;
        }

        // bindButtons and initViews must run before updateProgress, which uses the image, bar,
        // slider and text fields they assign.
        bindButtons();
        initViews();
        updateProgress();

        // If endTime is 1000 s from now, remainingSeconds starts at 1000 and startTime is
        // durationSeconds before endTime.
        this.remainingSeconds = endTime - System.currentTimeMillis() / 1000;
        this.startTime = endTime - durationSeconds;
        this.endTime = endTime;
        // One tick runs at once so the timer text is set before the first scheduled run, one
        // second later.
        tick();

        // tick runs on the executor's own thread, so it hands every view change to runOnUiThread.
        ticker = new ScheduledThreadPoolExecutor(1);
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    public static void showDialog(final String basketId, final long endTime) {
        // Static guard allowing only one dialog at a time. It is set before posting, so a second
        // call made before the constructor runs also returns. The dismiss listener, or the
        // constructor when no stored entry exists, clears it.
        if (dialogOpen)
            return;

        dialogOpen = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BirthdayBasketDialog2(basketId, endTime);
            }
        });
    }

    /**
     * Removes both the countdown text and the clock icon from the layout.
     */
    private void hideTimer() {
        dialog.findViewById(R.id.timerTextView).setVisibility(View.GONE);
        dialog.findViewById(R.id.clock).setVisibility(View.GONE);
    }

    private void createDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.birthday_basket_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The cleanup runs as a Runnable handed to c.h().f().a. ticker may already be null
                // when tick has stopped it at zero.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ticker != null)
                                ticker.shutdownNow();
                        } catch (Exception ignored) {
                        }
                        dialogOpen = false;
                        EventBus.getInstance().removeListener(updateListener);
                    }
                });
            }
        });
    }

    private void bindButtons() {
        ((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v){
                close();
            }
        });

        // The info buttons and the present images share these listeners, so both open the same
        // details for index 0, 1 or 2.
        View.OnClickListener lc0 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {showPresentInfo(0);}
        };

        View.OnClickListener lc1 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {showPresentInfo(1);}
        };

        View.OnClickListener lc2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {showPresentInfo(2);}
        };

        ((Button)dialog.findViewById(R.id.present1_info)).setOnClickListener(lc0);
        ((Button)dialog.findViewById(R.id.present2_info)).setOnClickListener(lc1);
        ((Button)dialog.findViewById(R.id.present3_info)).setOnClickListener(lc2);

        present1Image = (ImageView) dialog.findViewById(R.id.present1_image);
        present2Image = (ImageView) dialog.findViewById(R.id.present2_image);
        present3Image = (ImageView) dialog.findViewById(R.id.present3_image);

        present1Image.setOnClickListener(lc0);
        present2Image.setOnClickListener(lc1);
        present3Image.setOnClickListener(lc2);
    }

    /**
     * Lists each entry of the bonus named by presentKeys at index i as a map with "count" and
     * "id". It passes that list, plus an icon, a localized title and text, and an OK label, to
     * RewardDialog.show.
     */
    private void showPresentInfo(int i) {
        ArrayList<BonusEntry> presentContent = GameConfig.getBonus(presentKeys.get(i)).getEntries();
        ArrayList<Map<String, String>> resources = new ArrayList<Map<String, String>>();
        for (BonusEntry e : presentContent) {
            String resId = e.getResourceId();
            Map<String, String> resource = new HashMap<String, String>();
            resource.put("count", String.valueOf(e.getCount()));
            resource.put("id", resId);
            resources.add(resource);
        }

        Resources resourceController = c.h().b().getResources();
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("resources", resources);
        StringBuilder sb = new StringBuilder(20);
        // Names are 1-based. For i = 0 this gives "bd_gift1.png" and the keys
        // "birthdayBasket_present1_title" and "birthdayBasket_present1_desc".
        sb.append("bd_gift").append(String.valueOf(i+1)).append(".png");
        settings.put("icon", sb.toString());
        StringBuilder sb1 = new StringBuilder(100);
        sb1.append("birthdayBasket_present").append(String.valueOf(i+1)).append("_title");
        settings.put("title", IslandGameController.getLocalizedString(sb1.toString()));
        StringBuilder sb2 = new StringBuilder(100);
        sb2.append("birthdayBasket_present").append(String.valueOf(i+1)).append("_desc");
        settings.put("text", IslandGameController.getLocalizedString(sb2.toString()));
        settings.put("button", resourceController.getString(R.string.buttonOkText));

        RewardDialog.show(settings, true, null);
    }

    private void initViews() {
        TextView windowTitle = (TextView) dialog.findViewById(R.id.title);
        TextView mainText = (TextView) dialog.findViewById(R.id.info_text);
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        mainImage = (ImageView) dialog.findViewById(R.id.mainImage);
        sliderLayout = (RelativeLayout) dialog.findViewById(R.id.slider_layout);
        countText = (TextView) dialog.findViewById(R.id.count_letters);

        TextView value1 = (TextView) dialog.findViewById(R.id.value_1);
        TextView value2 = (TextView) dialog.findViewById(R.id.value_2);
        TextView value3 = (TextView) dialog.findViewById(R.id.value_3);
        TextView cnt1 = (TextView) dialog.findViewById(R.id.count_1);
        TextView cnt2 = (TextView) dialog.findViewById(R.id.count_2);
        TextView cnt3 = (TextView) dialog.findViewById(R.id.count_3);

        value1.setText(String.valueOf(tier1Count));
        value2.setText(String.valueOf(tier2Count));
        value3.setText(String.valueOf(tier3Count));

        cnt1.setText(String.valueOf(tier1Count));
        cnt2.setText(String.valueOf(tier2Count));
        cnt3.setText(String.valueOf(tier3Count));

        // updateProgress works on this 0–1000 scale: 0–150 up to the first threshold, 150–500 up
        // to the second, 500–850 below the third, and 1000 at the third.
        progressBar.setMax(1000);

        windowTitle.setText(R.string.birthdayBasket_window_title);
        mainText.setText(R.string.burthdayBasket_building_main_text);
    }

    /**
     * With thresholds 10, 30 and 60, a count of 20 gives 150 + (10/20)*350 = 325 at tier 0. A
     * count of 45 gives 500 + (15/30)*350 = 675 at tier 1. A count of 80 is clamped to 60 and
     * gives 1000 at tier 2.
     */
    private void updateProgress() {
        int newProgress = 0;
        int bias = 0;
        int newCount = (int) ServiceLocator.getUserProfile().getResourceManager().getResourceCount(this.resourceKey);
        // The clamp keeps the shown count at most tier3Count and sends full counts to the last
        // branch.
        if (newCount > this.tier3Count)
            newCount = this.tier3Count;

        if (newCount == 0) {
            bias = 0;
            newProgress = 0;
        } else if (newCount < this.tier1Count) {
            bias = 0;
            newProgress = (int) (((float) newCount / this.tier1Count) * 150);
            this.currentTier = -1;
        } else if (newCount == this.tier1Count) {
            // bias adds 2 to the slider margin in the middle ranges and nothing at zero, below the
            // first threshold or at full.
            bias = 2;
             newProgress = 150;
            this.currentTier = 0;
        } else if (newCount <= this.tier2Count) {
            float x = (float)newCount / this.tier2Count;
            x = x * this.tier2Count;
            x = this.tier2Count + x;
            bias = 2;
            newProgress = (int) (150 + ((float) (newCount - this.tier1Count) / (this.tier2Count - this.tier1Count)) * 350);
            if (newCount == this.tier2Count)
                this.currentTier = 1;
            else
                this.currentTier = 0;
        } else if (newCount < this.tier3Count) {
            bias = 2;
            newProgress = (int) (500 + ((float) (newCount - this.tier2Count) / (this.tier3Count - this.tier2Count)) * 350);
            if (newCount == this.tier3Count) {
                this.currentTier = 2;
            } else
                this.currentTier = 1;
        } else {
            this.currentTier = 2;
            newProgress = 1000;
            bias = 0;
        }

        this.progressBar.setProgress(newProgress);

        // Only the image for the current tier and the main picture are set here. -1 matches no
        // case, so the images keep what they showed.
        switch (this.currentTier) {
            case 0:
                this.present1Image.setImageResource(R.drawable.birthday_basket_1_on);
                this.mainImage.setImageResource(R.drawable.birthday_basket_1);
                break;
            case 1:
                this.present2Image.setImageResource(R.drawable.birthday_basket_2_on);
                this.mainImage.setImageResource(R.drawable.birthday_basket_2);
                break;
            case 2:
                this.present3Image.setImageResource(R.drawable.birthday_basket_3_on);
                this.mainImage.setImageResource(R.drawable.birthday_basket_3);
                break;
        }

        // Shows the clamped count, so it never exceeds tier3Count.
        this.countText.setText(String.valueOf(newCount));

        // The slider offset follows the progress, capped at 856. For progress 325: 434*325/1000 =
        // 141.05, so 141 - 22 = 119, plus bias 2 gives 121. For progress 1000 the cap gives 371 -
        // 22 = 349. Offsets that would go negative become 0.
        int margin = 0;
        if (newProgress != 0) {
            float c = 434;
            float pr = Math.min(newProgress, 856);
            float x = c * pr / 1000;
            margin = Math.max((int) x - 22, 0);
        }
        margin += bias;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.sliderLayout.getLayoutParams();
        // The margins are in dp and are turned into pixels with the display density. The top
        // margin is always 130 dp.
        float k = c.h().b().getResources().getDisplayMetrics().density;
        params.setMargins((int) (k * margin), (int)(k*130), 0,0);
    }

    /**
     * Dismissing fires the dismiss listener set in createDialog, which does the cleanup.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Each call takes one second off remainingSeconds and stops at zero. At zero it hides the
     * timer, stops and clears the executor, and closes the dialog, all inside a Runnable given to
     * runOnUiThread.
     */
    private void tick() {
        Long remain = remainingSeconds;
        remainingSeconds -= 1;
        remainingSeconds = Math.max(remainingSeconds, 0);
        if (remainingSeconds == 0) {
            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    hideTimer();
                    try {
                        ticker.shutdownNow();
                        ticker = null;
                        close();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
            return;
        }

        ColorStateList col = null;
        // The color uses the wall clock, unlike the countdown. For a duration of 86400 s with 4320
        // s left, d0 is 5, which is 10 or less, so the last color is used. Above 40 the first
        // color is used, and from just over 10 up to 40 the middle one.
        long duration = endTime - startTime;
        long remain2 = endTime - System.currentTimeMillis() / 1000;
        double d0 = remain2;
        d0 /= duration;
        d0 *= 100;
        col = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        if (d0 > 40) {
            col = ColorStateList.valueOf(Color.parseColor("#30D451"));
        } else if(d0 <= 40 && d0 > 10) {
            col = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        } else if(d0 <= 10) {
            col = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }
        // An endTime of zero always gives the middle color.
        if (endTime == 0) col = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        // Over 24 hours (86400 s), such as 90000 s, uses IslandUtils.formatDuration with true.
        // Otherwise CommonUtils.formatTime is used.
        final String s = (remainingSeconds.intValue() > 24 * 3600) ? IslandUtils.formatDuration(remainingSeconds.intValue(), true) : CommonUtils.formatTime(remainingSeconds.intValue());
        // A final copy is needed for the anonymous Runnable to use it.
        final ColorStateList col2 = col;
        c.h().b().runOnUiThread(new Runnable() {
            public void run() {
                timerText.setText(s);
                timerText.setTextColor(col2);
            }
        });
    }
}
