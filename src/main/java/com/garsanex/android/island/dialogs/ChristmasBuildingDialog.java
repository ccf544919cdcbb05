/*
 * Shows a dialog for the event building found on the map as "christmas_building", which moves
 * through four stages: placing the building, collecting angel resources up to 50, finishing it,
 * and claiming a reward. start blocks a second dialog with the static isShowing flag and posts
 * construction of the dialog. The constructor builds the views, starts a one-second countdown on
 * an executor and shows the dialog. Every refresh, from a "NotifyUpdateWindows" event or a button
 * click, recomputes the stage through updateState, and the click handlers check that stage before
 * acting. Dismissing the dialog stops the countdown, clears isShowing and unregisters both
 * listeners.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.ChristmasBuilding;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class ChristmasBuildingDialog {
    /**
     * Shared by all instances and read by isComplete, so the stage reached in one refresh affects
     * the next one; -1 means no stage has matched yet.
     */
    private static int currentState = -1;
    private Dialog dialog;
    private EventListener updateListener;
    /**
     * Checked and set in start before any dialog exists, and cleared only on dismiss, so at most
     * one dialog is created until the shown one is dismissed.
     */
    private static boolean isShowing = false;
    /**
     * Building instance looked up by name, refreshed by updateState and by the shared click
     * listener; null while the building is not on the map.
     */
    private ChristmasBuilding event;

    private TextView resourcesCountText;
    private TextView timerText;
    private RelativeLayout buildLayout;
    private RelativeLayout collectLayout;
    private RelativeLayout finishLayout;
    private ImageView resourcesStartImage;
    private ImageView resourcesCollectImage;
    private ImageView resourcesFinishImage;
    private ImageView foundationCompleteIcon;
    private ImageView resourcesCompleteIcon;
    private ImageView finishCompleteIcon;
    private ImageView lineLayoutView;
    private Button buildButton;
    private Button completeButton;
    private Button donateButton;

    private final String buildingName = "christmas_building";
    private final String angelResourceName = "xmas_paper_angel";
    /**
     * Target count for the angel resource; the counter text reads angelCount over this value, e.g.
     * "30/50".
     */
    private final int maxAngelCount = 50;
    /**
     * Changed only as a side effect of isComplete, so it stays 0 until the first completion check.
     */
    private int angelCount = 0;

    /**
     * As a field initialiser this runs before the constructor body, so the listener already exists
     * when the constructor registers it.
     */
    EventListener stateListener = new EventListener("NotifyUpdateWindows") {
        @Override
        public void onEvent(Object arg1, Object arg2) {
            updateView();
        }
    };

    /**
     * startTime and endTime bound the event in seconds and only set the timer colour;
     * remainingSeconds is a separate countdown that start seeds and each tick lowers.
     */
    private long startTime;
    private long endTime;
    private long duration;
    private Long remainingSeconds;
    /**
     * Single-thread executor for the once-per-second tick; updateTimer sets it to null when the
     * countdown reaches zero.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    private ChristmasBuildingDialog(long seconds) {
        // Two listeners for the same event end up registered: this one here and updateListener in
        // createDialog. Both are removed when the dialog is dismissed.
        EventBus.getInstance().addListener(stateListener);
        // initViews must run first because it creates the dialog that the dismiss listener and
        // show below use.
        initViews();
        // Activation time is divided by 1000 while the end time is used as is, because updateTimer
        // compares endTime with the current time in seconds.
        startTime = ServiceLocator.getEventManager().getEvent("christmasBuilding").getActivationTime() / 1000;
        endTime = ServiceLocator.getEventManager().getEvent("christmasBuilding").getTimeEnd();
        duration = endTime - startTime;
        remainingSeconds = seconds;
        // One immediate tick fills the timer text before the first scheduled run; it already
        // subtracts a second, so start(90) first shows 89.
        updateTimer();

        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // First run after 1000 ms, then every 1000 ms, on the executor thread rather than the UI
        // thread.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // This replaces the dismiss listener set in createDialog, because a Dialog keeps only one.
        // As a result, the cleanup in createDialog never runs, so the listeners are removed here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Wrapped so the rest of the cleanup still runs, for example when updateTimer
                    // has already set timerExecutor to null before dismissing at zero.
                    timerExecutor.shutdownNow();
                } catch (Exception e) {
                }

                isShowing = false;
                EventBus.getInstance().removeListener(updateListener);
                EventBus.getInstance().removeListener(stateListener);
                // d.b().a is called here with true, after start called it with false.
                c.h().s();
                d.b().a(true);

            }
        });
        updateView();
        dialog.show();
    }

    /**
     * Entry point; seconds is the length of the countdown shown in the timer text.
     */
    public static void start(final long seconds) {
        // The flag is checked and set on the calling thread before posting, so a second call made
        // before the posted runnable runs is ignored as well.
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().r();
            // The dialog is built later inside the posted runnable, not during this call.
            c.h().f().post(new Runnable() {

                @Override
                public void run() {
                    new ChristmasBuildingDialog(seconds);
                }
            });
        }
    }

    /**
     * Creates the Dialog from the activity returned by c.h().b() and registers updateListener; it
     * must run before any findViewById on dialog.
     */
    private void createDialog() {

        updateListener = new EventListener("NotifyUpdateWindows") {

            @Override
            public void onEvent(Object a1, Object a2) {
                updateView();

            }
        };
        EventBus.getInstance().addListener(updateListener);

        Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.christmas_building_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (timerExecutor != null) {
                                timerExecutor.shutdownNow();
                            }
                        } catch (Exception e) {
                        }
                        isShowing = false;
                        EventBus.getInstance().removeListener(updateListener);
                    }
                });
            }
        });
    }

    /**
     * Binds the layout views and wires the buttons. Button01 calls onDonateClicked directly
     * without refreshing currentState, while the collect layout goes through the shared listener,
     * which refreshes it first.
     */
    private void initViews() {
        createDialog();

        resourcesCountText = (TextView) dialog.findViewById(R.id.resources_count);
        // angelCount is still 0 here, so the counter starts as "0/50" until updateView rewrites it
        // in stage 2.
        resourcesCountText.setText(angelCount + "/" + maxAngelCount);

        timerText = (TextView) dialog.findViewById(R.id.timerTextView);

        foundationCompleteIcon = (ImageView) dialog.findViewById(R.id.foundation_complete);
        resourcesCompleteIcon = (ImageView) dialog.findViewById(R.id.resources_complete);
        finishCompleteIcon = (ImageView) dialog.findViewById(R.id.finish_complete);
        lineLayoutView = (ImageView) dialog.findViewById(R.id.line_layout);

        buildLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout01);
        collectLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout02);
        finishLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout03);
        resourcesStartImage = (ImageView) dialog.findViewById(R.id.resources_img_start);
        resourcesCollectImage = (ImageView) dialog.findViewById(R.id.resources_img_collect);
        resourcesFinishImage = (ImageView) dialog.findViewById(R.id.resources_img_complete);
        collectLayout.setEnabled(false);

        buildButton = (Button) dialog.findViewById(R.id.build_btn);
        completeButton = (Button) dialog.findViewById(R.id.complete_btn);
        donateButton = (Button) dialog.findViewById(R.id.Button01);
        donateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDonateClicked();
            }
        });

        // Tags pick the handler in btnClickListener: 1 build, 2 donate, 3 collect.
        buildButton.setTag(1);
        collectLayout.setTag(2);
        completeButton.setTag(3);


        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshed before dispatch so the handlers see the current building and stage,
                // not the values from the last refresh.
                event = (ChristmasBuilding) ServiceLocator.getMap().getBuildings().findBuilding("christmas_building");
                int position = (Integer) view.getTag();
                currentState = updateState();
                switch (position) {
                    case 1:
                        onBuildClicked();
                        break;
                    case 2:
                        onDonateClicked();
                        break;
                    case 3:
                        onCollectClicked();
                        break;
                    default:

                        break;
                }
            }
        };

        buildButton.setOnClickListener(btnClickListener);
        collectLayout.setOnClickListener(btnClickListener);
        completeButton.setOnClickListener(btnClickListener);

        // Closing goes through onCancelClicked, which the countdown also uses at zero.
        Button cancelBtn = ((Button) dialog.findViewById(R.id.cancel_event_button));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        Button infoBtn = ((Button) dialog.findViewById(R.id.info_button));
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoOrReward("info");
            }
        });

        Button rewardBtn = ((Button) dialog.findViewById(R.id.reward_event_button));
        rewardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showInfoOrReward("award");
            }
        });
    }

    /**
     * Resets every stage-specific view so updateView only has to switch on what the current stage
     * needs; without it, views from an earlier stage would stay visible.
     */
    private void hideAllViews() {
        foundationCompleteIcon.setVisibility(View.INVISIBLE);
        resourcesCompleteIcon.setVisibility(View.INVISIBLE);
        finishCompleteIcon.setVisibility(View.INVISIBLE);
        lineLayoutView.setVisibility(View.INVISIBLE);
        resourcesCountText.setVisibility(View.INVISIBLE);
        buildButton.setVisibility(View.INVISIBLE);
        donateButton.setVisibility(View.INVISIBLE);
        completeButton.setVisibility(View.INVISIBLE);
        donateButton.setVisibility(View.INVISIBLE);
        buildLayout.setEnabled(false);
        collectLayout.setEnabled(false);
        finishLayout.setEnabled(false);
    }

    /**
     * Recomputes the stage, then shows its views and picks the three step icons. Stage 1 sets all
     * three inactive, 2 activates the start icon, 3 the start and collect icons, and 4 all three.
     * Any other value leaves everything hidden.
     */
    private void updateView() {
        currentState = updateState();
        hideAllViews();

        if (currentState == 1) {
            buildButton.setVisibility(View.VISIBLE);
            buildLayout.setEnabled(true);
            // updateState has just set currentState to 1, so here isComplete depends only on the
            // held angel count.
            if (isComplete()) {
                resourcesCompleteIcon.setVisibility(View.VISIBLE);
            } else {
                resourcesCountText.setVisibility(View.VISIBLE);
                lineLayoutView.setVisibility(View.VISIBLE);
            }
            // Each icon load has its own try, so a missing image only logs and the other icons
            // still load.
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_start_inactive.png");
                resourcesStartImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_collect_inactive.png");
                resourcesCollectImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_complete_inactive.png");
                resourcesFinishImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
        if (currentState == 2) {
            foundationCompleteIcon.setVisibility(View.VISIBLE);
            resourcesCountText.setVisibility(View.VISIBLE);
            lineLayoutView.setVisibility(View.VISIBLE);
            collectLayout.setEnabled(true);
            if (isComplete()) {
                donateButton.setVisibility(View.INVISIBLE);
            } else {
                donateButton.setVisibility(View.VISIBLE);
            }
            // Uses the angelCount that the isComplete call above refreshed from the profile.
            resourcesCountText.setText(angelCount + "/" + maxAngelCount);
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_start_active.png");
                resourcesStartImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_collect_inactive.png");
                resourcesCollectImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_complete_inactive.png");
                resourcesFinishImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
        if (currentState == 3) {
            foundationCompleteIcon.setVisibility(View.VISIBLE);
            resourcesCompleteIcon.setVisibility(View.VISIBLE);
            completeButton.setVisibility(View.VISIBLE);
            donateButton.setVisibility(View.INVISIBLE);
            finishLayout.setEnabled(true);
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_start_active.png");
                resourcesStartImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_collect_active.png");
                resourcesCollectImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_complete_inactive.png");
                resourcesFinishImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }

        }
        if (currentState == 4) {
            foundationCompleteIcon.setVisibility(View.VISIBLE);
            resourcesCompleteIcon.setVisibility(View.VISIBLE);
            finishCompleteIcon.setVisibility(View.VISIBLE);
            donateButton.setVisibility(View.INVISIBLE);
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_start_active.png");
                resourcesStartImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_collect_active.png");
                resourcesCollectImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap b = ServiceLocator.getBitmapManager().loadBitmap("event_building_icons/christmasBuilding_complete_active.png");
                resourcesFinishImage.setImageBitmap(b);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
    }

    /**
     * Acts only in stage 1: it opens the building dialog with no text and closes this one.
     */
    private void onBuildClicked() {
        if (currentState == 1) {
            BuildingDialog.show("christmas_building", null);
            dialog.dismiss();
        }
    }

    /**
     * Only stage 2 offers the purchase; other stages fall through to onBuildClicked, which does
     * nothing outside stage 1.
     */
    private void onDonateClicked() {
        if (currentState == 2) {
            // Number still missing, e.g. holding 30 gives 50 - 30 = 20.
            int needAngel = (int) (maxAngelCount - ServiceLocator.getProfile().getResourceManager().getResourceCount(angelResourceName));
            int itemSecondaryPrice = GameConfig.getItemSecondaryPrice(angelResourceName);
            // Caps the request at getAffordableCount for the secondary price: with 20 missing and
            // 12 affordable, needAngel becomes 12; with 25 affordable it stays 20.
            int boost = ServiceLocator.getProfile().getResourceManager().getAffordableCount(itemSecondaryPrice);
            if (needAngel >= boost) {
                needAngel = boost;
            }
            // The capped count is passed as both limit arguments.
            ResourceDialogLauncher.showWithLimits(angelResourceName, itemSecondaryPrice, needAngel, needAngel);
        } else {
            onBuildClicked();
        }
    }

    /**
     * Acts only in stage 3: it opens the building dialog with the info text, adding the collection
     * hint only when the building's stage is 0 and isComplete returns false.
     */
    private void onCollectClicked() {
        if (currentState == 3) {
            String text = IslandGameController.getLocalizedString("christmas_building_info_text");
            if (event != null) {
                if (event.getCurrentStage() == 0) {
                    if (!isComplete()) {
                        text = IslandGameController.getLocalizedString("christmas_building_info_text") + "\n" + IslandGameController.getLocalizedStringById(R.string.christmas_collect_resources_text);
                    }
                }
            }
            BuildingDialog.show("christmas_building", text);
        }
    }

    private void onCancelClicked() {
        // Also reached from the countdown at zero, so the click sound plays there too.
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Looks the building up by buildingName independently of the event field.
     */
    private boolean hasEvent() {
        return ServiceLocator.getMap().getBuildings().findBuilding(buildingName) != null;
    }

    private boolean isComplete() {
        angelCount = (int) ServiceLocator.getProfile().getResourceManager().getResourceCount(angelResourceName);
        // This also refreshes angelCount from the profile as a side effect, which updateView uses
        // for the counter text. Completion means holding at least 50, or the state being already
        // past 2.
        if (currentState > 2 || angelCount >= maxAngelCount)
            return true;
        else
            return false;
    }

    // Stage of the event: 1 build, 2 collect angels, 3 finish building, 4 all stages done
    private int updateState() {
        // Returned unchanged as -1 when none of the branches match.
        int state = -1;
        event = (ChristmasBuilding) ServiceLocator.getMap().getBuildings().findBuilding("christmas_building");
        if (!hasEvent()) {
            state = 1;
            currentState = 1;
        } else if (hasEvent() && !isComplete() && event.getCurrentStage() != event.stageCount) {
            state = 2;
            currentState = 2;
        } else if (isComplete() && event != null && event.getCurrentStage() != event.stageCount) {
            state = 3;
            currentState = 3;
        } else if (event != null && event.getCurrentStage() == event.stageCount) {
            state = 4;
            currentState = 4;
        } else {
            currentState = -1;
        }
        return state;
    }

    /**
     * Runs once from the constructor and then on the executor thread; only the text and colour
     * updates are posted to the UI thread.
     */
    private void updateTimer() {
        remainingSeconds -= 1;
        // Clamped so that further ticks never go below zero.
        remainingSeconds = Math.max(remainingSeconds, 0);

        // At zero the executor is stopped and cleared on the UI thread, and the dialog closes
        // through onCancelClicked.
        if (remainingSeconds == 0) {
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                        onCancelClicked();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The colour follows the share of the whole event time still left, not
            // remainingSeconds: with 100000 s in total and 30000 s left, remainTimePercent is 30.
            double timerDuration = endTime - startTime;
            double remain = endTime - System.currentTimeMillis() / 1000;
            double remainTimePercent = remain / timerDuration * 100;

            String timeStr;

            ColorStateList csl = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            // Above 40 percent the first colour is used, above 10 up to 40 the second, and 10 or
            // below the third.
            if (remainTimePercent > 40) {
                csl = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (remainTimePercent <= 40 && remainTimePercent > 10) {
                csl = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (remainTimePercent <= 10) {
                csl = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // An endTime of zero replaces the threshold choice with the middle colour.
            if (endTime == 0) {
                csl = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            // More than 24 hours left, e.g. 90000 s, uses IslandUtils.formatClock; 86400 s or less
            // uses CommonUtils.formatClockTime.
            if (remainingSeconds.intValue() > 24 * 3600) {
                timeStr = IslandUtils.formatClock(remainingSeconds.intValue(), true);
            } else {
                timeStr = CommonUtils.formatClockTime(remainingSeconds.intValue());
            }

            // Copied into final locals so the UI runnable can capture them.
            final ColorStateList innerCsl = csl;
            final String innerText = timeStr;

            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(innerText);
                    timerText.setTextColor(innerCsl);
                }
            });
        }
    }

    /**
     * Both the info and reward buttons end here; the stage decides which dialog opens, and action
     * only matters before stage 4.
     */
    private void showInfoOrReward(String action) {
        currentState = updateState();
        final BonusTable bonusTable = GameConfig.getBonus("bonus_christmas_building_award");
        ArrayList<BonusEntry> resourcesBonus = bonusTable.getItems();
        ArrayList<Map<String, String>> convertedResources = new ArrayList<Map<String, String>>();
        // Each bonus entry becomes a map with "count" and "id" keys for the reward dialog.
        for (BonusEntry resource : resourcesBonus) {
            HashMap<String, String> singleRes = new HashMap<String, String>();
            singleRes.put("count", String.valueOf(resource.getCount()));
            singleRes.put("id", resource.getValue());
            convertedResources.add(singleRes);
        }
        Resources resources = c.h().b().getResources();
        HashMap<String, Object> dialogParams = new HashMap<String, Object>();
        dialogParams.put("resources", convertedResources);
        dialogParams.put("text", resources.getString(R.string.christmas_building_reward_text));
        dialogParams.put("title", resources.getString(R.string.christmas_building_award_title));
        dialogParams.put("icon", "christmasBuildingResourcesPack.png");

        // Only stage 4 offers to claim the reward, from either button.
        if (currentState > 3) {
            dialogParams.put("button", resources.getString(R.string.chestButtonTake));
            RewardDialog.show(dialogParams, true, new RewardDialog.RewardDialogListener() {
                @Override
                public void onComplete() {
                    // Rewards are created from the table only when the reward dialog completes,
                    // then placed at the building's position; event was set by the updateState
                    // call above.
                    ArrayList<RewardItem> rewardItems = ServiceLocator.getBonusManager().createRewards(bonusTable);
                    ServiceLocator.getMap().applyRewards(rewardItems, event.getPosition());
                    GameEvent serviceEvent = ServiceLocator.getEventManager().getEvent("christmasBuilding");
                    if (serviceEvent != null) {
                        // Status 2 is saved to the event manager only after the rewards are
                        // applied; a missing event skips the save.
                        serviceEvent.setStatus(2);
                        ServiceLocator.getEventManager().save();
                    }
                    // The building is made moveable after the claim, before the dialog closes.
                    event.setMoveable(true);
                    dialog.dismiss();
                }
            });
        } else {
            // Up to stage 3, the award button shows a warning and the info button shows the reward
            // list with an OK button and no completion listener.
            if (currentState <= 3) {
                if (action.equals("award")) {
                    MessageDialog.show(IslandGameController.getLocalizedString("warningTitleText"),
                            IslandGameController.getLocalizedString("christmas_event_not_done"),
                            IslandGameController.getLocalizedString("buttonOkText"), null);
                } else if (action.equals("info")) {
                    dialogParams.put("button", resources.getString(R.string.buttonOkText));
                    RewardDialog.show(dialogParams, true, null);
                }
            }
        }
    }
}
