/*
 * Shows one stage of an event: its reward, its task list with have-versus-needed amounts, and a
 * button that claims the reward once every task is met. The stage map is taken by index from the
 * event data's stages list. areTasksCompleted and createTaskView apply the same progress rules to
 * resource and boss tasks. Claiming a reward either opens building info, or drops resources and
 * broadcasts ActionHideShop, which closes this dialog through its own listener; for the
 * independence15 event it can also advance the event's stage. The static showing flag allows one
 * instance at a time and is reset on dismissal.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.events.IndependenceEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class StageDialog {
    private Dialog dialog;
    private int stageIndex;
    private HashMap<String, Object> stage;
    /**
     * Event config map as passed by the caller; its title_text and stages list are read here.
     */
    private HashMap<String, Object> data;
    private static boolean showing = false;
    private EventListener hideShopListener;
    private String eventId;
    public StageDialog(HashMap<String, Object> data, String eventId, int stageIndex)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.new_stage_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismissed();
            }
        });

        this.data = data;
        // Throws if stageIndex is outside the stages list; EventDialog passes a cell index taken
        // from that same list.
        stage = ((ArrayList<HashMap<String, Object>>)this.data.get("stages")).get(stageIndex);

        this.stageIndex = stageIndex;
        this.eventId = eventId;

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // Closes on any ActionHideShop broadcast, including the one completeTask sends; the
        // listener is removed in onDialogDismissed.
        hideShopListener = new EventListener("ActionHideShop") {
            @Override
            public void onEvent(Object sender, Object param) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        EventBus.getInstance().addListener(hideShopListener);

        fillViews();
        dialog.show();

    }

    /**
     * The constructor runs later inside the posted runnable. showing is set first, so repeated
     * calls before dismissal do nothing.
     */
    public static void show(final HashMap<String, Object> data, final String eventId, final int stageIndex)
    {
        if (!showing)
        {
            showing = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new StageDialog(data, eventId, stageIndex);
                }
            });
        }
    }

    /**
     * Fills the panel from stage and data. Image failures are logged and leave the image empty;
     * missing text, reward or tasks entries are not caught.
     */
    private void fillViews()
    {
        LinearLayout stagesLinearLayout = (LinearLayout) dialog.findViewById(R.id.stagesLinearLayout);
        stagesLinearLayout.removeAllViews();

        ImageView bottomImage = (ImageView) dialog.findViewById(R.id.bottomImage);
        try{
            String bottomBgImage = (String) stage.get("bottom_panel");
            Bitmap bitmap = ServiceLocator.getAssetLoader().getBitmap(bottomBgImage + ".png");
            bottomImage.setImageBitmap(bitmap);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
        TextView mainText = (TextView) dialog.findViewById(R.id.mainText);

        titleText.setText(IslandGameController.getLocalizedString((String) data.get("title_text")));
        mainText.setText(IslandGameController.getLocalizedString((String) stage.get("stage_text")));
        mainText.setGravity(Gravity.CENTER_VERTICAL);

        ImageView rewardImage = (ImageView) dialog.findViewById(R.id.rewardImage);

        final HashMap<String, Object> reward = (HashMap<String, Object>)stage.get("reward");
        final String type = String.valueOf(reward.get("type"));
        final String name = String.valueOf(reward.get("name"));
        // Reward image: a building icon for building rewards, icons/ plus the resource manager's
        // icon name for resource rewards, and nothing for any other type.
        Bitmap bitmap = null;
        try{
            if(type.equals("building"))
            {
                InputStream is = ResourceHelper.openBuildingIcon(name);
                bitmap = CommonUtils.decodeBitmap(is);
            }
            else if(type.equals("resource"))
            {
                String icon = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name);
                bitmap = CommonUtils.decodeBitmap(ResourceHelper.openResource(icon));
            }
            if(bitmap != null)
                rewardImage.setImageBitmap(bitmap);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        TextView stageText = (TextView) dialog.findViewById(R.id.stageText);
        // The stage number shown is one-based: index 2 is formatted into the localized stage
        // string as 3.
        stageText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.stage), stageIndex+1));

        // Only building rewards react to a tap, opening that building's info window.
        rewardImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(type.equals("building")) {
                    HashMap<String, Object> buildingInfo = ServiceLocator.getKeyValueStore().getBuildingInfo(name);
                    BuildingInfoWindow.show(name, true, null, null, null, false, false, false, null, null, null, buildingInfo);
                }

            }
        });

        final ArrayList<HashMap<String, Object>> tasks = (ArrayList<HashMap<String, Object>>) stage.get("tasks");
        for (HashMap<String, Object> task : tasks) {
            View view = createTaskView(task);
            stagesLinearLayout.addView(view);
        }

        TextView resHeaderText = (TextView) dialog.findViewById(R.id.resHeaderText);
        resHeaderText.setText(IslandGameController.getLocalizedString(String.valueOf(stage.get("task_text"))));

        final Button button = (Button) dialog.findViewById(R.id.btn_first);
        final String buttonText = String.valueOf(stage.get("button_text"));

        TextView button1_text = (TextView) dialog.findViewById(R.id.button1_text);
        button1_text.setText(IslandGameController.getLocalizedString(buttonText));
        // Claims only when all tasks are met at click time, rechecking live counts rather than the
        // numbers drawn in the cells.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(areTasksCompleted(tasks))
                    completeTask(reward);
                else
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedStringById(R.string.stage_not_completed_alert),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
            }
        });

        // On the final building stage, if at least one of the reward building already exists, the
        // button is relabelled Close and its listener is replaced so it only dismisses. lastStage
        // must be a Boolean when present, since it is cast and unboxed.
        if(type.equals("building") && stage.containsKey("lastStage") && (Boolean) stage.get("lastStage"))
        {
            String building = String.valueOf(reward.get("name"));
            int buildCount = ServiceLocator.getMapController().getBuildingManager().getBuildingCount(building, true);
            if(buildCount > 0)
            {
                button1_text.setText(IslandGameController.getLocalizedStringById(R.string.buttonCloseText));
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(dialog != null)
                            dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * ANDs the result of every task, so an empty list returns true. Resource tasks compare the
     * owned amount with count. Boss tasks use the stage's boss_id, not the task's. The required
     * amount is max health and the current amount is damage dealt: 0 during registration and full
     * when the status is unknown. With max 1000 and health 250, current is 750 and the task is not
     * met. Unknown task types or a missing boss leave both amounts at 0, so the task passes.
     */
    private boolean areTasksCompleted(ArrayList<HashMap<String, Object>> tasks)
    {
        boolean completed = true;
        for (HashMap<String, Object> task : tasks) {
            long currentAmount = 0;
            long requiredAmount = 0;
            String type = String.valueOf(task.get("type"));
            if(type.equals("resource"))
            {
                String name = String.valueOf(task.get("name"));
                requiredAmount = CommonUtils.toInt(task.get("count"));
                currentAmount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name);
            }
            else if(type.equals("boss"))
            {
                String boss_id = String.valueOf(stage.get("boss_id"));
                BossBattle bossBattle = ServiceLocator.getUserProfile().getBossManager().findBoss((Object) boss_id);
                if(bossBattle != null)
                {
                    requiredAmount = bossBattle.getMaxHealth();
                    if(bossBattle.getStatus() == BossBattle.REGISTRATION)
                        currentAmount = 0;
                    else if(bossBattle.getStatus() == BossBattle.UNKNOWN_STATUS)
                        currentAmount = bossBattle.getMaxHealth();
                    else
                        currentAmount = bossBattle.getMaxHealth() - bossBattle.getHealth();
                }
            }

            boolean taskCompleted = currentAmount >= requiredAmount;
            completed = completed && taskCompleted;
        }
        return completed;
    }

    /**
     * Grants the reward. A building reward opens the building info flow. A resource reward
     * animates a drop from the admin building, or from admin2 when the game tick equals 1, then
     * adds the amount and broadcasts ActionHideShop.
     */
    private void completeTask(HashMap<String, Object> reward)
    {
        String type = String.valueOf(reward.get("type"));
        if(type.equals("building"))
        {
            String name = String.valueOf(reward.get("name"));
            BuildingInfoWindow.showInfo(name);
        }
        else if(type.equals("resource")) {
            String name = String.valueOf(reward.get("name"));
            int amount = CommonUtils.toInt(reward.get("count"));

            String key = ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name);

            Building building = (Building) ServiceLocator.getMapController().getObjectManager().findObject("admin");

            if(ServiceLocator.getGameController().getTick() == 1)
                building = (Building) ServiceLocator.getMapController().getObjectManager().findObject("admin2");

            ServiceLocator.getMapController().showResourceDrop(amount, "icons/" + key, building.getCenter());
            ServiceLocator.getUserProfile().getResourceManager().addResource(name, amount);

            // Sent after the resource is added; this dialog's listener dismisses it, and
            // EventDialog's listener closes that dialog too.
            EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
        }
        // The stage advance applies only to the independence15 event, and only when the stage sets
        // moveToStage; it moves the event controller to the next stage.
        if(stage.containsKey("moveToStage") && CommonUtils.toBoolean(stage.get("moveToStage")) && eventId.equals("independence15"))
        {
            IndependenceEvent event = (IndependenceEvent)ServiceLocator.getItemRepository().getEvent(eventId).getController();
            event.setStage(event.getCurrentStage() + 1, true);
        }
    }

    /**
     * Resets the flag so show can open a new stage dialog, and drops the bus listener.
     */
    private void onDialogDismissed()
    {
        showing = false;
        EventBus.getInstance().removeListener(hideShopListener);
    }

    /**
     * Builds one task row showing have and needed amounts: green with a check when met, red
     * without one otherwise. It uses the same amount rules as areTasksCompleted.
     */
    private View createTaskView(final HashMap<String, Object> task) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.new_stage_res_cell, null, false);

        long currentAmount = 0;
        long requiredAmount = 0;
        final String type = String.valueOf(task.get("type"));
        if(type.equals("resource"))
        {
            String name = String.valueOf(task.get("name"));
            requiredAmount = CommonUtils.toInt(task.get("count"));
            currentAmount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name);
        }
        else if(type.equals("boss"))
        {
            String boss_id = String.valueOf(stage.get("boss_id"));
            BossBattle bossBattle = ServiceLocator.getUserProfile().getBossManager().findBoss((Object) boss_id);
            if(bossBattle != null)
            {
                requiredAmount = bossBattle.getMaxHealth();
                if(bossBattle.getStatus() == BossBattle.REGISTRATION)
                    currentAmount = 0;
                else if(bossBattle.getStatus() == BossBattle.UNKNOWN_STATUS)
                    currentAmount = bossBattle.getMaxHealth();
                else
                    currentAmount = bossBattle.getMaxHealth() - bossBattle.getHealth();
            }
        }

        TextView resHave = (TextView) view.findViewById(R.id.resHave);
        TextView resNeeded = (TextView) view.findViewById(R.id.resNeeded);
        ImageView check = (ImageView) view.findViewById(R.id.check);

        resHave.setText(String.valueOf(currentAmount));
        resNeeded.setText(String.valueOf(requiredAmount));
        if(currentAmount >= requiredAmount) {
            resHave.setTextColor(Color.parseColor("#57c700"));
            resNeeded.setTextColor(Color.parseColor("#57c700"));
            check.setVisibility(View.VISIBLE);
        }
        else
        {
            resHave.setTextColor(Color.parseColor("#ec3a36"));
            resNeeded.setTextColor(Color.parseColor("#ec3a36"));
            check.setVisibility(View.INVISIBLE);
        }

        // Info tap: a resource task opens the item info. A boss task first broadcasts
        // ActionHideShop to close the dialogs, then hands over to the boss battle's own click
        // handling.
        ImageView info = (ImageView) view.findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(type.equals("resource"))
                {
                    WindowUtils.showItemInfo(String.valueOf(task.get("name")));
                }
                else if(type.equals("boss"))
                {
                    String boss_id = String.valueOf(stage.get("boss_id"));
                    BossBattle bossBattle = ServiceLocator.getUserProfile().getBossManager().findBoss((Object) boss_id);
                    if(bossBattle != null) {
                        EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
                        bossBattle.onClick();
                    }
                }
            }
        });

        // Row icon: the resource icon path for resource tasks, and the task's icon field for boss
        // tasks.
        ImageView bgImage = (ImageView) view.findViewById(R.id.bgStageImage);
        try{
            Bitmap bitmap = null;
            if(type.equals("resource"))
            {
                String key = ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(String.valueOf(task.get("name")));
                InputStream is = ResourceHelper.openResource("icons/" + key);
                bitmap = CommonUtils.decodeBitmap(is);
            }
            else if(type.equals("boss"))
            {
                String icon = String.valueOf(task.get("icon"));
                bitmap = CommonUtils.decodeBitmap(ResourceHelper.openResource(icon));
            }
            if(bitmap != null)
                bgImage.setImageBitmap(bitmap);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }
}
