/*
 * Runs a modal window for a three-step holiday building event: place the building, deliver up to
 * 50 of one warehouse resource, then complete it and claim a reward. The static show method sets
 * an open flag at once and posts construction to the handler returned by c.h().f(). The
 * constructor builds the views, subscribes to "NotifyUpdateWindows" events and starts a one-second
 * countdown. Each refresh and each click recomputes a state from 1 to 4, based on whether the
 * building is on the map, its stage and the warehouse count. updateViews, the click handlers and
 * the reward dialog all branch on the shared static selectedState, and dismissing the window stops
 * the timer, removes the listeners and clears the flag.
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
import com.garsanex.android.island.building.ChristmasBuilding13;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Instances are created only through show, and each one owns its own dialog, listeners and timer
 * thread until it is dismissed.
 */
public class ChristmasBuildingWindow
{
    /**
     * Set before construction is posted, so a second show call that arrives before the window
     * exists is ignored; it is cleared only by a dismiss listener.
     */
    private static boolean isOpen = false;

    private Dialog dialog;
    private TextView resourcesCountText;
    private TextView timerText;

    private Button buildButton;
    private Button completeButton;
    private Button collectButton;

    private ImageView foundationCompleteIcon;
    private ImageView resourcesCompleteIcon;
    private ImageView finishCompleteIcon;
    private ImageView lineLayoutIcon;
    private ImageView startImage;
    private ImageView collectImage;
    private ImageView completeImage;

    /**
     * Passed to BuildingDialog; the map lookups elsewhere use the same id as a literal.
     */
    private final String buildingId = "christmas_building_13";
    private final String resourceId = "xmas_paper_angel";
    /**
     * Cap on delivered resources; the count label writes the literal 50 rather than reading this
     * field, so both must change together.
     */
    private final int maxResources = 50;
    /**
     * Refreshed from the warehouse as a side effect of every isResourcesComplete call, and read by
     * the count label.
     */
    private int resourceCount = 0;
    private RelativeLayout stepOneLayout;
    private RelativeLayout stepTwoLayout;
    private RelativeLayout stepThreeLayout;
    /**
     * Event window bounds in seconds; activation time arrives in milliseconds and is divided by
     * 1000, while the end time is used as read.
     */
    private long startTime;
    private long endTime;
    private long totalDuration;

    /**
     * Static, so its value is shared across window instances; it stays -1 until computeState runs,
     * and it feeds back into isResourcesComplete.
     */
    private static int selectedState = -1;
    /**
     * Both listeners react to the same event name, and both are removed by the dismiss listener
     * the constructor installs.
     */
    EventListener updateListener;
    private EventListener windowUpdateListener;
    /**
     * Seconds left, decremented once per timer tick and clamped at zero.
     */
    private Long remainingTime;
    private ChristmasBuilding13 event;
    /**
     * Single worker thread for the countdown; it is set to null once the countdown reaches zero.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Order matters: setupViews creates the dialog, which must exist before the dismiss listener
     * is replaced and before show is called. The first updateTimer call runs immediately, so the
     * label is filled before the first tick; it already decrements once, so time 3600 shows 3599
     * at once.
     */
    private ChristmasBuildingWindow(long time)
    {
        updateListener = new EventListener("NotifyUpdateWindows")
        {
            @Override
            public void onEvent(Object sender, Object arguments)
            {
                updateViews();
            }
        };
        EventBus.getInstance().addListener(updateListener);
        setupViews();

        // Divided by 1000 so that it shares units with the end time and with the current time in
        // seconds used by updateTimer.
        startTime = ServiceLocator.getItemRepository().getEvent("christmasBuilding13").getActivationTime() / 1000L;
        endTime = ServiceLocator.getItemRepository().getEvent("christmasBuilding13").getTimeEnd();
        totalDuration = endTime - startTime;
        remainingTime = time;
        updateTimer();

        // Ticks run on the executor thread, so updateTimer must hand every view change to the UI
        // thread.
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // First tick after one second, then one every second until shutdownNow.
        timerExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                updateTimer();
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);

        // Replaces the dismiss listener set in createDialog
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Any exception from shutdownNow is swallowed, so the flag reset and listener
                // removal below still run.
                try
                {
                    timerExecutor.shutdownNow();
                }
                catch (Exception e)
                {
                }
                isOpen = false;
                EventBus.getInstance().removeListener(updateListener);
                EventBus.getInstance().removeListener(windowUpdateListener);
                // These two calls pair with the d.b().a(false) and c.h().r() calls made in show
                // before the window was posted.
                c.h().s();
                d.b().a(true);
            }
        });

        // Fills the views from the current state before the dialog becomes visible.
        updateViews();
        dialog.show();
    }

    /**
     * time is the number of seconds left in the event; the guard and flag make repeated taps open
     * at most one window.
     */
    public static void show(final long time)
    {
        if (!isOpen)
        {
            isOpen = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new ChristmasBuildingWindow(time);
                }
            });
        }
    }

    /**
     * Gets the activity from c.h().b() and inflates the layout into a themed dialog. The dismiss
     * listener set here is later replaced by the constructor.
     */
    private void createDialog()
    {
        windowUpdateListener = new EventListener("NotifyUpdateWindows")
        {
            @Override
            public void onEvent(Object sender, Object arguments)
            {
                updateViews();
            }
        };
        EventBus.getInstance().addListener(windowUpdateListener);

        Activity activity = c.h().b();
        this.dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.christmas_building_view);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // Cleanup is posted through c.h().f().a rather than run inside the dismiss
                // callback itself.
                c.h().f().a(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        try
                        {
                            if (timerExecutor != null)
                            {
                                timerExecutor.shutdownNow();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        isOpen = false;
                        EventBus.getInstance().removeListener(windowUpdateListener);
                    }
                });
            }
        });
    }

    /**
     * createDialog must come first, since every findViewById below reads from the dialog it
     * creates.
     */
    private void setupViews()
    {
        createDialog();

        resourcesCountText = (TextView) dialog.findViewById(R.id.resources_count);
        // Shows the initial field value, 0/50, until updateViews writes the real warehouse count.
        resourcesCountText.setText(this.resourceCount + "/" + 50);
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);

        foundationCompleteIcon = (ImageView) dialog.findViewById(R.id.foundation_complete);
        resourcesCompleteIcon = (ImageView) dialog.findViewById(R.id.resources_complete);
        finishCompleteIcon = (ImageView) dialog.findViewById(R.id.finish_complete);
        lineLayoutIcon = (ImageView) dialog.findViewById(R.id.line_layout);

        stepOneLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout01);
        stepTwoLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout02);
        stepThreeLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout03);

        startImage = (ImageView) dialog.findViewById(R.id.resources_img_start);
        collectImage = (ImageView) dialog.findViewById(R.id.resources_img_collect);
        completeImage = (ImageView) dialog.findViewById(R.id.resources_img_complete);

        // Step two stays disabled until updateViews enables it for state 2.
        stepTwoLayout.setEnabled(false);

        buildButton = (Button) dialog.findViewById(R.id.build_btn);
        completeButton = (Button) dialog.findViewById(R.id.complete_btn);

        // Has its own listener that calls collectResources directly; that method still routes by
        // state.
        collectButton = (Button) dialog.findViewById(R.id.Button01);
        collectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                collectResources();
            }
        });

        // The tags select the switch case in the shared listener below: 1 build, 2 collect, 3
        // complete.
        buildButton.setTag(1);
        stepTwoLayout.setTag(2);
        completeButton.setTag(3);
        View.OnClickListener stateClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The building and the state are looked up again on each click, so the action
                // methods check fresh values rather than those from the last refresh.
                event = (ChristmasBuilding13) ServiceLocator.getMapController().getBuildingManager().findBuilding("christmas_building_13");
                int selection = (Integer) v.getTag();
                selectedState = computeState();

                // Each action method checks selectedState itself; for example, tapping build in
                // state 2 does nothing, and tapping step two in state 1 falls through to building.
                switch (selection)
                {
                    case 1:
                        buildBuilding();
                        break;
                    case 2:
                        collectResources();
                        break;
                    case 3:
                        completeBuilding();
                        break;
                }
            }
        };
        buildButton.setOnClickListener(stateClickListener);
        stepTwoLayout.setOnClickListener(stateClickListener);
        completeButton.setOnClickListener(stateClickListener);

        Button localButton = (Button) dialog.findViewById(R.id.cancel_event_button);
        localButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });

        // The info and reward buttons share showRewardInfo; only the type string differs, and it
        // matters only before the event is finished.
        Button infoButton = (Button) dialog.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRewardInfo("info");
            }
        });

        Button rewardButton = (Button) dialog.findViewById(R.id.reward_event_button);
        rewardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRewardInfo("award");
            }
        });
    }

    /**
     * Resets every indicator and button to invisible and every step to disabled, so each state
     * branch in updateViews only has to switch on what it needs.
     */
    private void hideViews()
    {
        foundationCompleteIcon.setVisibility(View.INVISIBLE);
        resourcesCompleteIcon.setVisibility(View.INVISIBLE);
        finishCompleteIcon.setVisibility(View.INVISIBLE);
        lineLayoutIcon.setVisibility(View.INVISIBLE);
        resourcesCountText.setVisibility(View.INVISIBLE);
        buildButton.setVisibility(View.INVISIBLE);
        collectButton.setVisibility(View.INVISIBLE);
        completeButton.setVisibility(View.INVISIBLE);
        collectButton.setVisibility(View.INVISIBLE);
        stepOneLayout.setEnabled(false);
        stepTwoLayout.setEnabled(false);
        stepThreeLayout.setEnabled(false);
    }

    /**
     * Example: the building is placed with 30 angels delivered, giving state 2; the foundation
     * check, the label "30/50" and the collect button become visible, and only the start image
     * uses its active version.
     */
    private void updateViews()
    {
        selectedState = computeState();
        hideViews();

        Bitmap bitmap;

        // These are separate ifs, but computeState yields a single value, so at most one branch
        // runs; with -1 everything stays hidden.
        if (selectedState == 1)
        {
            buildButton.setVisibility(View.VISIBLE);
            stepOneLayout.setEnabled(true);
            // In state 1 the state clause in isResourcesComplete is false, so this shows the check
            // mark only when the warehouse count equals 50.
            if (isResourcesComplete())
            {
                resourcesCompleteIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                resourcesCountText.setVisibility(View.VISIBLE);
                lineLayoutIcon.setVisibility(View.VISIBLE);
            }
            // A failed icon load is logged and skipped, and the view keeps whatever image it had.
            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_start_inactive.png");
                startImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_collect_inactive.png");
                collectImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_complete_inactive.png");
                completeImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
        if (selectedState == 2)
        {
            foundationCompleteIcon.setVisibility(View.VISIBLE);
            resourcesCountText.setVisibility(View.VISIBLE);
            lineLayoutIcon.setVisibility(View.VISIBLE);
            stepTwoLayout.setEnabled(true);
            // This call also refreshes resourceCount, and the label text below depends on that.
            if (isResourcesComplete())
            {
                collectButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                collectButton.setVisibility(View.VISIBLE);
            }

            // Uses the count just refreshed by isResourcesComplete, for example "30/50".
            resourcesCountText.setText(this.resourceCount + "/" + 50);

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_start_active.png");
                startImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_collect_inactive.png");
                collectImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_complete_inactive.png");
                completeImage.setImageBitmap(bitmap);
            } catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

        }
        // Ready to complete: the first two step checks are shown and the start and collect images
        // switch to their active versions.
        if (selectedState == 3)
        {
            foundationCompleteIcon.setVisibility(View.VISIBLE);
            resourcesCompleteIcon.setVisibility(View.VISIBLE);
            completeButton.setVisibility(View.VISIBLE);
            collectButton.setVisibility(View.INVISIBLE);
            stepThreeLayout.setEnabled(true);

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_start_active.png");
                startImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_collect_active.png");
                collectImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_complete_inactive.png");
                completeImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
        // Finished: all three checks and active images are shown, and no action button appears;
        // the reward is claimed through the reward button.
        if (selectedState == 4)
        {
            foundationCompleteIcon.setVisibility(View.VISIBLE);
            resourcesCompleteIcon.setVisibility(View.VISIBLE);
            finishCompleteIcon.setVisibility(View.VISIBLE);
            collectButton.setVisibility(View.INVISIBLE);

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_start_active.png");
                startImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_collect_active.png");
                collectImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }

            try
            {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/christmasBuilding_complete_active.png");
                completeImage.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
    }

    /**
     * Acts only in state 1. It opens BuildingDialog for the building with no info text and closes
     * this window.
     */
    private void buildBuilding()
    {
        if (selectedState == 1)
        {
            BuildingDialog.show(buildingId, null);
            dialog.dismiss();
        }
    }

    /**
     * Example: the warehouse holds 30 of the resource, so 20 remain; if storage holds 12 of the
     * linked item, 12 can be added, and if it holds 40, the limit is 20. The smaller value is
     * passed as both limits. Outside state 2 it defers to buildBuilding, which acts only in state
     * 1.
     */
    private void collectResources()
    {
        if (selectedState == 2)
        {
            int countLeftToCollect = (int) (this.maxResources - ServiceLocator.getUserProfile().getWarehouse().getResourceCount(resourceId));
            // The int returned here is used as the key for the stored-count lookup on the next
            // line.
            int resourceForStorage = GameConfig.getItemSecondaryPrice(resourceId);
            int resourceInStorage = ServiceLocator.getUserProfile().getWarehouse().getStoredCount(resourceForStorage);
            int canBeAdded = (countLeftToCollect < resourceInStorage) ? countLeftToCollect : resourceInStorage;
            ResourceDialogLauncher.showWithLimits(resourceId, resourceForStorage, canBeAdded, canBeAdded);
        }
        else
        {
            buildBuilding();
        }
    }

    /**
     * Acts only in state 3 and opens BuildingDialog with the localized info text. The collect
     * reminder is appended only when the building is at stage 0 and isResourcesComplete returns
     * false.
     */
    private void completeBuilding()
    {
        if (selectedState == 3)
        {
            String infoText = IslandGameController.getLocalizedString("christmas_building_13_info_text");
            if (event != null && event.getCurrentStage() == 0 && !isResourcesComplete())
                infoText = IslandGameController.getLocalizedString("christmas_building_13_info_text") + "\n" + IslandGameController.getResourceString(R.string.christmas_collect_resources_text);
            BuildingDialog.show(buildingId, infoText);
        }
    }

    /**
     * Plays the click sound, then dismisses; the dismiss listener stops the timer and unregisters
     * the listeners.
     */
    private void closeDialog()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    /**
     * The building counts as present only when the map's building manager can find it by its id.
     */
    private boolean hasEvent()
    {
        return ServiceLocator.getMapController().getBuildingManager().findBuilding("christmas_building_13") != null;
    }

    /**
     * Returns true whenever the state from the last computation is above 2, whatever the count, so
     * it stays complete once the collecting step has passed. Otherwise the count must equal 50
     * exactly; 49 gives false.
     */
    private boolean isResourcesComplete()
    {
        resourceCount = (int) ServiceLocator.getUserProfile().getWarehouse().getResourceCount(resourceId);
        return selectedState > 2 || resourceCount == maxResources;
    }

    // 1: not built, 2: collecting resources, 3: ready to complete, 4: finished
    private int computeState()
    {
        // The looked-up building is stored in the event field, which completeBuilding and the
        // reward callback later use.
        event = (ChristmasBuilding13) ServiceLocator.getMapController().getBuildingManager().findBuilding("christmas_building_13");
        // Stays -1 when no branch matches, and selectedState is then set to -1 as well.
        int selectedId = -1;

        // Checked in order: no building gives 1; building present, resources incomplete and stage
        // not at stageCount gives 2; resources complete with stage below stageCount gives 3; stage
        // equal to stageCount gives 4. For example, with stageCount 3 and stage 3 the result is 4.
        if (!hasEvent())
        {
            selectedId = 1;
            selectedState = 1;
        }
        else if (hasEvent() && !isResourcesComplete() && event.getCurrentStage() != event.stageCount)
        {
            selectedId = 2;
            selectedState = 2;
        }
        else if (isResourcesComplete() && event != null && event.getCurrentStage() != event.stageCount)
        {
            selectedId = 3;
            selectedState = 3;
        }
        else if (event != null && event.getCurrentStage() == event.stageCount)
        {
            selectedId = 4;
            selectedState = 4;
        }
        else
        {
            selectedState = -1;
        }
        return selectedId;
    }

    /**
     * Builds the message map from the award bonus table: a list of id and count pairs plus text,
     * title and icon. In state 4 it offers the claim; in any lower state, including -1, "award"
     * shows a warning and "info" shows the reward list with an OK button and no callback.
     */
    private void showRewardInfo(String type)
    {
        selectedState = computeState();

        final String rewardTableKey = "bonus_christmas_building_award";
        final BonusTable bonusTable = GameConfig.getBonus(rewardTableKey);
        final ArrayList<BonusEntry> entries = bonusTable.getEntries();
        final ArrayList<HashMap<String, Object>> resources = new ArrayList<HashMap<String, Object>>();
        for (BonusEntry entry : entries)
        {
            HashMap<String, Object> hashEntry = new HashMap<String, Object>();
            // The count is stored as a String, not a number.
            hashEntry.put("count", String.valueOf(entry.getCount()));
            hashEntry.put("id", entry.getId());
            resources.add(hashEntry);
        }
        Resources res = c.h().b().getResources();
        HashMap<String, Object> messageMap = new HashMap<String, Object>();
        messageMap.put("resources", resources);
        messageMap.put("text", res.getString(R.string.christmas_building_reward_text));
        messageMap.put("title", res.getString(R.string.christmas_building_award_title));
        messageMap.put("icon", "christmasBuildingResourcesPack.png");
        // Only state 4 passes this test.
        if (selectedState > 3)
        {
            messageMap.put("button", res.getString(R.string.chestButtonTake));
            RewardDialog.show(messageMap, true, new RewardDialog.Callback()
            {
                @Override
                public void onComplete()
                {
                    // On claim, the reward items from the server store spawn at the building's
                    // position. The event status is set to 2 and saved, the building becomes
                    // movable, and the window closes.
                    final ArrayList<RewardItem> items = ServiceLocator.getServerStore().getRewardItems(bonusTable);
                    // event was set by the computeState call at the top of this method.
                    ServiceLocator.getMapController().spawnRewards(items, event.getPosition());
                    GameEvent gameEvent = ServiceLocator.getItemRepository().getEvent("christmasBuilding13");
                    if (gameEvent != null)
                    {
                        gameEvent.setStatus(2);
                        ServiceLocator.getItemRepository().save();
                    }
                    event.setMoveable(true);
                    dialog.dismiss();
                }
            });
        }
        else if (selectedState <= 3)
        {
            if (type.equals("award"))
            {
                MessageDialog.show(IslandGameController.getLocalizedString("warningTitleText"), IslandGameController.getLocalizedString("christmas_event_not_done"), IslandGameController.getLocalizedString("buttonOkText"), null);
            }
            else if (type.equals("info"))
            {
                messageMap.put("button", res.getString(R.string.buttonOkText));
                RewardDialog.show(messageMap, true, null);
            }
        }
    }

    /**
     * Runs once from the constructor and then on each timer tick. At zero it stops the timer and
     * closes the window on the UI thread; otherwise it recolors and reformats the countdown.
     */
    private void updateTimer()
    {
        remainingTime--;
        remainingTime = Math.max(remainingTime, 0L);
        if (remainingTime == 0)
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The executor is nulled here; the dismiss that closeDialog triggers then
                        // runs the cleanup listener.
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                        closeDialog();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // position is the percentage of the event window still left. For example, start 1000,
            // end 2000 and current time 1700 give 30, which falls in the middle band.
            double distance = (double) (endTime - startTime);
            double position = 100 * ((double) (endTime - System.currentTimeMillis() / 1000L) / distance);
            ColorStateList timeColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            // Above 40 percent the first color is used, above 10 up to 40 the middle one, and 10
            // or less the last one; an end time of 0 forces the middle color.
            if (position > 40)
                timeColor = ColorStateList.valueOf(Color.parseColor("#30D451"));
            else if (position <= 40 && position > 10)
                timeColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            else if (position <= 10)
                timeColor = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            if (endTime == 0)
                timeColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            final ColorStateList timeColorCopy = timeColor;

            String time;
            // More than 86400 seconds, a full day, uses IslandUtils.formatClock with its flag set;
            // anything shorter uses CommonUtils.formatClockTime.
            if (remainingTime.intValue() > 86400)
            {
                time = IslandUtils.formatClock(remainingTime.intValue(), true);
            }
            else
            {
                time = CommonUtils.formatClockTime(remainingTime.intValue());
            }
            final String timeCopy = time;

            // The text and color values are copied into final locals so the UI-thread runnable can
            // read them; views may only be changed on that thread.
            c.h().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    timerText.setText(timeCopy);
                    timerText.setTextColor(timeColorCopy);
                }
            });
        }
    }
}
