/*
 * Runs a timed route-rotation minigame inside a dialog. Opening the dialog charges the location's
 * energy cost, builds a grid of cells from a PipePuzzle, and places start and finish markers
 * beside the grid. Each tap on an unlocked cell animates a quarter turn, stores the new angle on
 * the slot and asks the puzzle whether the route now connects. The first tap starts a one-second
 * timer, and the elapsed seconds pick a rank index, which selects the bonus table rolled for the
 * reward on a win. The static sActive flag keeps a second dialog from opening until the dialog is
 * dismissed or the energy charge fails.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.expeditions.ExpeditionSlots;
import com.garsanex.android.island.expeditions.PipePuzzle;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class RouteMakingEventDialog {
    /**
     * Set by show before the dialog is built, and cleared by onDismissed or by the constructor
     * when energy is short, so repeated show calls in that span do nothing.
     */
    private static boolean sActive = false;

    /**
     * Owns the grid model; generate must run before getCells, getStartRow and getEndRow are read
     * in the constructor.
     */
    PipePuzzle routeManager = new PipePuzzle();
    /**
     * Converts the 40-unit cell size to pixels; at density 2.0 one cell is 80 px.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;
    private Dialog dialog;
    private LinearLayout cellsLayout;
    HashMap<String, Object> eventData;
    /**
     * The outer list holds columns and each inner list holds the cells of one column, in the same
     * order as the views buildRoutes adds, which refreshShadows relies on to map indices back to
     * views.
     */
    private ArrayList<ArrayList<ExpeditionSlots>> routeCells;
    private String routeCellPostfix;
    private String location;

    private TextView timerText;

    /**
     * Created on the first accepted tap, so the clock only runs once the player starts turning
     * cells, and shut down in onDismissed.
     */
    private ScheduledThreadPoolExecutor timerExecutor;
    /**
     * Raised by one per timer tick, then compared with the time thresholds for the rank and shown
     * in the reward text.
     */
    private int elapsedSeconds = 0;

    /**
     * icon may be a String building icon name or a Building; a config "icon" entry is used in
     * preference to either.
     */
    public RouteMakingEventDialog(String locationS, final Object icon) {
        HashMap<String, Object> miniGameSettings = (HashMap<String, Object>)GameConfig.getInstance().getMinigame().get(locationS);
        // Energy is spent before the dialog exists, and nothing in this class gives it back when
        // the dialog is closed without winning.
        if (!tryConsumeEnergy(CommonUtils.toInt(miniGameSettings.get("energy")))) {
            sActive = false;
            return ;
        }

        location = locationS;
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.route_making_event_window);

        eventData = miniGameSettings;

        routeCellPostfix = (String)eventData.get("route_cell_postfix");

        // Build the route grid from the options
        HashMap<String, Object> options = (HashMap<String, Object>) eventData.get("options");
        // Runs before getCells and the row getters below, which read what it builds.
        routeManager.generate(options);

        routeCells = routeManager.getCells();

        // The close button and the win path both end in dismiss, so this listener is the single
        // place that frees sActive and stops the timer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView title = (TextView)dialog.findViewById(R.id.titleText);
        ImageView iconImage = (ImageView)dialog.findViewById(R.id.locationImage);

        title.setText(IslandGameController.getLocalizedString((String) eventData.get("title")));
        // Icon source order is a config asset path, then a String icon name, then a Building's
        // icon name; a failed load is only logged and leaves the image unset.
        if(eventData.containsKey("icon")) {
            try {
                String file = (String)eventData.get("icon");
                iconImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (icon!= null && icon instanceof String) {
            try {
                iconImage.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon((String)icon)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(icon!= null && icon instanceof Building){
            try {
                iconImage.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(((Building)icon).getIconName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Time rank
        LinearLayout rewardCellsContainer = (LinearLayout)dialog.findViewById(R.id.rankLayout);
        rewardCellsContainer.removeAllViews();
        // Adds one rank row per time threshold; getRankIndex takes the first threshold not below
        // the elapsed time, so in ascending order index 0 is the fastest rank.
        ArrayList<Integer> timeRanks = (ArrayList<Integer>) miniGameSettings.get("time");
        for(int i = 0; i < timeRanks.size(); ++i)
            rewardCellsContainer.addView(createRewardCell(i));

        // Award list
        ImageView infoButton = (ImageView)dialog.findViewById(R.id.infoButton);
        ImageView chestImage = (ImageView)dialog.findViewById(R.id.chestImage);
        final String chestIcon = (String)eventData.get("chestIcon");
        try {
            chestImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(chestIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ArrayList<String> possibleAwards = (ArrayList<String>) eventData.get("possible_award");
        final String awardTitle = IslandGameController.getLocalizedString((String)eventData.get("possibleAwardTitle"));
        final String awardText = IslandGameController.getLocalizedString((String)eventData.get("possibleAwardText"));
        // Only previews the possible awards; nothing is granted here.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                ChestRewardDialog2.show(awardTitle, awardText, chestIcon, possibleAwards);
            }
        });

        // Fill common element
        cellsLayout = (LinearLayout)dialog.findViewById(R.id.cellsLinearLayout);

        ImageView startIcon = (ImageView)dialog.findViewById(R.id.startImage);
        ImageView finishIcon = (ImageView)dialog.findViewById(R.id.finishImage);
        String startValue = (String)eventData.get("startIcon");
        String finishValue = (String)eventData.get("finishIcon");

        try {
            startIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(startValue));
            finishIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(finishValue));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The start marker sits at the left edge, moved down by whole 40-dp rows; with start row 2
        // at density 1.5 the top margin is 2*40*1.5 = 120 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                CommonUtils.toInt(40 * density),
                CommonUtils.toInt(40 * density)
        );
        lp.setMargins(
                0,
                CommonUtils.toInt(routeManager.getStartRow() * 40 * density), 0, 0
        );
        startIcon.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(
                CommonUtils.toInt(40 * density),
                CommonUtils.toInt(40 * density)
        );
        // The finish marker is placed 280 dp from the left, moved down to the end row in the same
        // way.
        lp.setMargins(
                CommonUtils.toInt(280 * density),
                CommonUtils.toInt(routeManager.getEndRow() * 40 * density), 0, 0
        );
        finishIcon.setLayoutParams(lp);

        // Must follow the routeCells assignment, since buildRoutes iterates it.
        buildRoutes();

        timerText = (TextView)dialog.findViewById(R.id.myTimeTimerText);

        dialog.show();
    }

    /**
     * Sets sActive at once so a second call returns straight away, while the dialog itself is only
     * built when the posted Runnable runs.
     */
    public static void show(final String location, final Object icon) {
        if (sActive)
            return;

        sActive = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new RouteMakingEventDialog(location, icon);
            }
        });
    }

    /**
     * Asks whether energy can change by the negative cost, so a cost of 5 checks a drop of 5; only
     * then is it subtracted, otherwise the not-enough-energy window is shown and nothing changes.
     */
    private boolean tryConsumeEnergy(int energy) {
        if (ServiceLocator.getUserProfile().canAddEnergy(-energy)) {
            ServiceLocator.getUserProfile().addEnergy(-energy);
            return true;
        }

        WindowUtils.showNotEnoughEnergy();
        return false;
    }

    /**
     * Inflates one rank row: the i-th time threshold as a formatted duration beside the rank icon
     * numbered i+1, so index 0 loads boss_fighter_level_1.png.
     */
    private View createRewardCell(int i) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rewardCell = (RelativeLayout)inflater.inflate(R.layout.route_making_event_reward_cell, null, false);

        int rewardTime = CommonUtils.toInt(((ArrayList<Object>)eventData.get("time")).get(i));

        ImageView rankImage = (ImageView)rewardCell.findViewById(R.id.rankImage);
        TextView timeRank = (TextView)rewardCell.findViewById(R.id.timeText);

        timeRank.setText(IslandUtils.formatDuration(rewardTime));

        try {
            rankImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_fighter_level_" + (i+1) + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rewardCell;
    }

    /**
     * shutdownNow cancels pending ticks so no more time updates are posted after the dialog
     * closes.
     */
    public void onDismissed() {
        sActive = false;
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
    }

    /**
     * Adds one vertical LinearLayout per column in routeCells order, so child j of column view i
     * shows routeCells.get(i).get(j).
     */
    private void buildRoutes() {
        cellsLayout.removeAllViews();
        for (ArrayList<ExpeditionSlots> aRouteCells : routeCells) {
            LinearLayout column = new LinearLayout(c.h().b());
            column.setOrientation(LinearLayout.VERTICAL);

            for (final ExpeditionSlots route : aRouteCells)
                column.addView(createRouteCell(route));

            cellsLayout.addView(column);
        }
    }

    /**
     * Builds one cell view, binds its image and shadow, applies the slot's starting angle and
     * attaches the tap handler that turns the cell and runs the win check.
     */
    private View createRouteCell(final ExpeditionSlots slot) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rewardCell = (RelativeLayout)inflater.inflate(R.layout.route_making_event_cell, null, false);

        final ImageView bgImage = (ImageView) rewardCell.findViewById(R.id.bg);
        ImageView shadowImage = (ImageView) rewardCell.findViewById(R.id.shadowImage);

        bindCell(slot, bgImage, shadowImage);

        // The starting angle is the slot's rotations times 90, applied by an animation with
        // fill-after so the image keeps it; the stored bonus is that angle mod 360, so 5 rotations
        // give 450 and store 90.
        float bonus = slot.getRotations() * 90;
        RotateAnimation anim = new RotateAnimation(0, bonus, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        bgImage.startAnimation(anim);
        slot.setBonus(CommonUtils.toInt(bonus % 360));

        // Rotate the cell on tap
        final boolean[] rotating = new boolean[1];
        bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from the last completed turn, so from a stored 270 the target is 360, which
                // onAnimationEnd stores back as 0.
                final float currentBonus = slot.getBonus();
                final float nextBonus = currentBonus + 90;

                if (slot.isLocked()) return;
                if (rotating[0]) return;

                // A single-thread schedule fires every 1000 ms after a 1000 ms delay; each tick
                // posts the count and the text update instead of changing them on the executor
                // thread.
                if (timerExecutor == null) {
                    timerExecutor = new ScheduledThreadPoolExecutor(1);
                    timerExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            c.h().f().post(new Runnable() {
                                @Override
                                public void run() {
                                    elapsedSeconds += 1;
                                    timerText.setText(IslandUtils.formatDuration(elapsedSeconds));
                                }
                            });
                        }
                    }, 1000, 1000, TimeUnit.MILLISECONDS);
                }

                // Rotates from the stored angle to 90 degrees more. Taps during a running
                // animation are ignored, so each visible turn matches one rotate() call.
                RotateAnimation anim = new RotateAnimation(currentBonus, nextBonus, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The angle and the slot's own rotation state change only after the
                        // animation finishes, so the win check sees the same state that is drawn.
                        slot.setBonus(CommonUtils.toInt(nextBonus % 360));
                        slot.rotate();
                        rotating[0] = false;

                        // The puzzle answers with onWon or onLost, and both handlers post their UI
                        // work instead of doing it in place.
                        routeManager.checkConnection(new PipePuzzle.Listener() {
                            @Override
                            public void onWon() {
                                c.h().f().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int rankIndex = getRankIndex();
                                        // A rank index of 0 or 1 counts toward this location's
                                        // fast-finish achievement.
                                        if (rankIndex <= 1) {
                                            AchievementManager.getInstance().increaseCounter(1, "count_maze_minimal_time_" + location);
                                        }

                                        EventLogger.getInstance().logEvent(
                                                "event_expedition_started",
                                                "minigame_time", elapsedSeconds,
                                                "location", location
                                        );


                                        ArrayList<String> bonus = (ArrayList<String>) eventData.get("bonus");
                                        ArrayList<String> possibleItems = (ArrayList<String>) eventData.get("possible_award");

                                        // The rank is clamped into the bonus list: with three
                                        // tables and four thresholds, a time slower than all four
                                        // gives rank 4 and uses index 2. The roll is then filtered
                                        // to the names in possible_award before it is stored and
                                        // shown.
                                        ArrayList<RewardItem> rewards = CommonUtils.filterItemsByNames(
                                                BonusTable.loadByName(bonus.get(Math.min(Math.max(rankIndex, 0), bonus.size() - 1))).rollDefault(),
                                                possibleItems
                                        );
                                        ServiceLocator.getServerStore().addRewards(rewards);
                                        ChestRewardDialog.show(
                                                rewards,
                                                IslandGameController.getLocalizedString((String) eventData.get("awardTitle")),
                                                String.format(IslandGameController.getLocalizedString((String) eventData.get("awardText")),
                                                        IslandUtils.formatDuration(elapsedSeconds)),
                                                (String) eventData.get("chestIcon"),
                                                new ChestRewardDialog.DismissCallback() {
                                                    @Override
                                                    public void onClosed() {

                                                    }
                                                },
                                                IslandGameController.getLocalizedStringById(R.string.gift_button_take),
                                                true);

                                        // Dismissing runs onDismissed, which stops the timer and
                                        // clears sActive.
                                        dialog.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onLost() {
                                c.h().f().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed check only redraws each cell's shadow from its
                                        // slot's current lock state.
                                        refreshShadows();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // Each quarter turn takes 200 ms; fill-after holds the end angle until the next
                // animation starts from the stored bonus.
                anim.setDuration(200);
                anim.setFillAfter(true);
                rotating[0] = true;
                bgImage.startAnimation(anim);
            }
        });

        return rewardCell;
    }

    /**
     * Walks routeCells by index and finds the matching view; a missing child view is skipped.
     */
    private void refreshShadows() {
        for (int i = 0; i < routeCells.size(); ++i) {
            ArrayList<ExpeditionSlots> routeColumn = routeCells.get(i);
            for (int j = 0; j < routeColumn.size(); ++j) {
                LinearLayout column = (LinearLayout) cellsLayout.getChildAt(i);
                View rewardCell = column.getChildAt(j);

                if (rewardCell == null)
                    continue;

                ImageView shadowImageView = (ImageView)rewardCell.findViewById(R.id.shadowImage);

                updateShadowVisibility(routeColumn.get(j), shadowImageView);
            }
        }
    }

    /**
     * Loads minigame/route_cell_<postfix>_<level>.png, so postfix "a" at level 3 gives
     * minigame/route_cell_a_3.png; a failed load is only logged. The shadow is shown for locked
     * slots and hidden otherwise.
     */
    public void bindCell(ExpeditionSlots slot, ImageView bgImageView, ImageView shadowImageView) {
        int level = slot.getLevel();
        String path = "route_cell_" + routeCellPostfix + "_" + String.valueOf(level) + ".png";

        try {
            bgImageView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("minigame/" + path));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (slot.isLocked()) {
            shadowImageView.setVisibility(View.VISIBLE);
        } else {
            shadowImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same shadow rule as bindCell without reloading the cell image.
     */
    public void updateShadowVisibility(ExpeditionSlots slot, ImageView shadowImageView) {
        if (slot.isLocked()) {
            shadowImageView.setVisibility(View.VISIBLE);
        } else {
            shadowImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index of the first threshold the elapsed time does not exceed, or the list size
     * if it exceeds all of them; with thresholds 30, 60 and 120 and 45 seconds elapsed, the result
     * is 1.
     */
    public int getRankIndex() {
        ArrayList<Object> timeRanks = (ArrayList<Object>) eventData.get("time");
        for (int i = 0; i < timeRanks.size(); i++) {
            if (elapsedSeconds <= (Integer)timeRanks.get(i))
                return i;
        }
        return timeRanks.size();
    }
}
