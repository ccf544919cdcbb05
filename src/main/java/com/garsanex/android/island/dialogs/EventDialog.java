/*
 * Shows a modal panel for one timed event. It looks up the event's config by id in GameConfig,
 * lays out one cell per configured stage, marks each cell from the progress map, and runs a
 * one-second countdown that closes the panel at zero. The static show method keeps a second copy
 * from opening through the showing flag, which only the dismiss path clears. Every dismissal
 * (close button, an ActionHideShop bus event, or the countdown) ends in onDialogDismissed, which
 * stops the timer and unregisters the bus listener. Tapping the current stage opens StageDialog
 * for that stage index.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class EventDialog {
    private Dialog dialog;
    private String eventId;
    private HashMap<String, Object> progress;
    /**
     * Shared by all instances: true from the moment show posts a new dialog until that dialog is
     * dismissed, so show calls in between are ignored.
     */
    private static boolean showing = false;
    private TextView clockView;
    /**
     * Remaining countdown in seconds; written by tick on the executor thread and read later by the
     * runnables tick posts.
     */
    private int secondsLeft;
    private ScheduledThreadPoolExecutor timer;
    private EventListener hideShopListener;
    private HashMap<String, Object> eventConfig;
    public EventDialog(int secondsLeft, String eventId, HashMap<String, Object> progress)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.new_event_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismissed();
            }
        });


        this.progress = progress;
        this.eventId = eventId;
        // Per-event settings read by fillViews and createStageView: title_text, main_text,
        // bottom_panel, reward_building and the stages list.
        eventConfig = (HashMap<String, Object>)GameConfig.getInstance().getEventsMap().get(eventId);

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // Any ActionHideShop broadcast on the bus closes this dialog; the listener is removed in
        // onDialogDismissed so it does not outlive the dialog.
        hideShopListener = new EventListener("ActionHideShop") {
            @Override
            public void onEvent(Object sender, Object param) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        EventBus.getInstance().addListener(hideShopListener);

        this.secondsLeft = secondsLeft;
        clockView = (TextView)dialog.findViewById(R.id.clockText);
        // Called once before the timer starts so the clock shows a value at once. Because tick
        // decrements first, a start of 60 shows 59 immediately and 58 a second later. A start of 0
        // or 1 closes the dialog right away.
        tick();
        // A single-thread executor runs ticks one after another, one second apart, after a
        // one-second initial delay.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        fillViews();
        dialog.show();
    }

    /**
     * Entry point for callers: the constructor runs later inside the posted runnable, not during
     * this call.
     */
    public static void show(final int secondsLeft, final String eventId, final HashMap<String, Object> progress)
    {
        if (!showing)
        {
            showing = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new EventDialog(secondsLeft, eventId, progress);
                }
            });
        }
    }

    /**
     * Counts down by one, clamped at zero. At zero it stops the timer and dismisses the dialog;
     * otherwise it updates the clock text. Both UI changes go through runOnUiThread because every
     * call after the first runs on the executor thread.
     */
    private void tick()
    {
        secondsLeft--;
        secondsLeft = Math.max(secondsLeft, 0);
        if (secondsLeft == 0)
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try {
                        timer.shutdownNow();
                        // Clearing the field makes onDialogDismissed, which the dismiss below
                        // triggers, skip a second shutdown.
                        timer = null;
                        dialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        else
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Reads the field when the runnable runs, not when it was posted, so it shows
                    // the latest count.
                    clockView.setText(IslandUtils.formatDuration(secondsLeft));
                }
            });
        }
    }

    /**
     * Fills the static parts from eventConfig, then appends one stage cell per entry in the stages
     * list. Image load failures are only logged and leave that image unset. The text setters and
     * the stages loop are outside any try.
     */
    private void fillViews()
    {
        LinearLayout stagesLinearLayout = (LinearLayout) dialog.findViewById(R.id.stagesLinearLayout);
        // Clears the container so only the cells built below remain.
        stagesLinearLayout.removeAllViews();

        ImageView bottomImage = (ImageView) dialog.findViewById(R.id.bottomImage);
        try{
            String bottomBgImage = (String) eventConfig.get("bottom_panel");
            Bitmap bitmap = ServiceLocator.getAssetLoader().getBitmap(bottomBgImage + ".png");
            bottomImage.setImageBitmap(bitmap);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
        TextView mainText = (TextView) dialog.findViewById(R.id.mainText);

        titleText.setText(IslandGameController.getLocalizedString((String) eventConfig.get("title_text")));
        mainText.setText(IslandGameController.getLocalizedString((String) eventConfig.get("main_text")));
        mainText.setGravity(Gravity.CENTER_VERTICAL);

        ImageView rewardImage = (ImageView) dialog.findViewById(R.id.rewardImage);

        final String rewardBuilding = (String)eventConfig.get("reward_building");
        try
        {
            Bitmap bitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(rewardBuilding));
            rewardImage.setImageBitmap(bitmap);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        ImageView rewardInfoImage = (ImageView) dialog.findViewById(R.id.rewardInfoImage);
        rewardInfoImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HashMap<String, Object> buildingInfo = ServiceLocator.getKeyValueStore().getBuildingInfo(rewardBuilding);
                BuildingInfoWindow.show(rewardBuilding, true, null, null, null, false, false, false, null, null, null, buildingInfo);
            }
        });

        final ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) eventConfig.get("stages");
        for (HashMap<String, Object> stage : stages) {
            // The stage position comes from indexOf, which compares by equals, so equal stage maps
            // share the first match's index. For the last of three stages the index is 2, equal to
            // size minus 1, so that cell hides its arrow.
            boolean isLastStage = stages.indexOf(stage) == stages.size() - 1;
            View view = createStageView(stage, stages.indexOf(stage), isLastStage);
            stagesLinearLayout.addView(view);
        }
    }

    /**
     * Reached for every kind of dismissal through the dismiss listener set in the constructor;
     * resets the shared flag so show works again.
     */
    private void onDialogDismissed() {
        showing = false;
        if (timer != null)
            timer.shutdownNow();
        EventBus.getInstance().removeListener(hideShopListener);
    }

    /**
     * Builds one stage cell: the icon, a completion check, a go button for the current stage, and
     * an arrow leading to the next stage.
     */
    private View createStageView(HashMap<String, Object> stage, final int index, boolean isLastStage){
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.new_event_stage_cell, null, false);

        String icon = String.valueOf(stage.get("icon"));

        ImageView bgImage = (ImageView) view.findViewById(R.id.bgStageImage);
        try{
            Bitmap bitmap = null;
            // The icon name building_icon means the reward building's icon is drawn instead, but
            // only when the reward type is building; any other icon value is opened as a resource
            // path.
            if(icon.equals("building_icon"))
            {
                HashMap<String, Object> reward = (HashMap<String, Object>)stage.get("reward");
                String rewardType = String.valueOf(reward.get("type"));
                if(rewardType.equals("building"))
                {
                    InputStream is = ResourceHelper.openBuildingIcon(String.valueOf(reward.get("name")));
                    bitmap = CommonUtils.decodeBitmap(is);
                }
            }
            else
            {
                InputStream is = ResourceHelper.openResource(icon);
                bitmap = CommonUtils.decodeBitmap(is);
            }

            if(bitmap != null)
                bgImage.setImageBitmap(bitmap);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        // Number of finished stages, taken from progress currentStage.
        int completedStages = CommonUtils.toInt(progress.get("currentStage"));

        // Completion rules in priority order: the last stage is done once progress has a
        // rewardBuildingTaken key, whatever its value; otherwise an explicit stage_N_completed
        // entry decides; otherwise a stage is done when its index is below currentStage. With
        // currentStage 2, stages 0 and 1 are done and stage 2 is not.
        boolean isCompleted = false;
        if (isLastStage && progress.containsKey("rewardBuildingTaken")) {
            isCompleted = true;
        }
        else {
            if (progress.containsKey("stage_" + index + "_completed")) {
                isCompleted = CommonUtils.toBoolean(progress.get("stage_" + index + "_completed"));
            } else isCompleted = index < completedStages;
        }

        ImageView check = (ImageView) view.findViewById(R.id.check);

        if(isCompleted)
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.INVISIBLE);

        Button gotoStage = (Button) view.findViewById(R.id.gotoStage);
        // Only the stage whose index equals currentStage and is not yet done gets a visible go
        // button. The same listener is set on the whole cell, so a tap anywhere on it opens
        // StageDialog for that index.
        if(completedStages == index && !isCompleted) {
            gotoStage.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StageDialog.show(eventConfig, eventId, index);
                }
            };
            gotoStage.setOnClickListener(listener);
            view.setOnClickListener(listener);
        }
        else
            gotoStage.setVisibility(View.INVISIBLE);

        ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
        if(isLastStage)
            arrow.setVisibility(View.GONE);
        else
            arrow.setVisibility(View.VISIBLE);

        return view;
    }
}
