/*
 * Shows one stage of a seasonal event as a dialog, built from a config map that holds a "stages"
 * list, and lets the player claim that stage's reward once every task is met. The static show
 * method opens at most one window at a time: it posts construction to the OpenGL view, the
 * constructor stores the arguments in Params, and createLandScapeDialog reads them, picks the
 * stage and calls constructWindow to fill the layout. constructWindow builds one row per task
 * through getTaskView, and the main button checks canGiveReward before calling giveReward. The
 * static flag and the "ActionHideShop" observer are both released only in dismissDialog, which
 * every close path reaches through the dismiss listener.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.Halloween15EventHandler;
import com.garsanex.android.island.network.IndependenceDayEventHandler;
import com.garsanex.android.island.network.Thanksgiving15EventHandler;
import com.garsanex.android.island.network.Xmas15EventHandler;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Dialog window for one event stage: a title, stage text, a reward icon, a list of task rows with
 * have/need counts, and one action button.
 */
public class NewEventStageWindow extends WindowDialog {

    /**
     * Set to true when show accepts a request, and cleared only by initDialogFail and
     * dismissDialog; while it is true, further show calls are ignored.
     */
    private static boolean sShow = false;

    /**
     * Whole event config. Besides "stages" it supplies "title_text" and the optional
     * "bottom_panel_properties".
     */
    private HashMap<String, Object> mEventConfig;
    /**
     * Zero-based index into the event's "stages" list; the visible stage label adds one.
     */
    private int mStageIndex;
    /**
     * Config of the selected stage; it supplies the texts, reward, tasks, boss id and the
     * "lastStage" and "moveToStage" flags.
     */
    private HashMap<String, Object> mStageConfig;
    /**
     * Event type key, used to look up the active event and to choose the handler that advances the
     * stage.
     */
    private String mEventType;
    /**
     * Registered in createLandScapeDialog and removed in dismissDialog, so it must outlive the
     * dialog until it is dismissed.
     */
    private NotificationObserver mCloseWindowObserver;

    /**
     * If the dialog cannot be set up, the flag is cleared here so that a later show call is not
     * blocked for good.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShow = false;
    }

    /**
     * Assigned in the constructor before createDialog; createLandScapeDialog dereferences it, so
     * it must be set before any path reaches that method.
     */
    private Params mParams;

    @Override
    public void createLandScapeDialog () {

        // ориентация    -   LandScape
        // загрузка конфигурационного файла layout
        dialog().setContentView(R.layout.new_stage_view);
        // обработчик закрытия окна
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            // The cross button, the observer and the close button all call dismiss, so cleanup
            // runs in this one place for every way of closing.
            public void onDismiss(DialogInterface arg0) {
                dismissDialog();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        mEventConfig = mParams.eventConfig;
        mStageIndex = (Integer) mParams.stageIndex;
        // Selects the stage map by index; an index outside the "stages" list throws here, before
        // any view is filled.
        mStageConfig = ((ArrayList<HashMap<String, Object>>) mEventConfig.get("stages")).get(mStageIndex);
        mEventType = mParams.eventType;

        final Button crossButton = (Button) dialog().findViewById(R.id.closeButton);

        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // наблюдатель, закрывающий окно по уведомлению ActionHideShop
        mCloseWindowObserver = new NotificationObserver("ActionHideShop") {
            @Override
            public void onMessage(Object sender, Object param) {
                // giveReward and the boss info action post this same notification, so granting a
                // resource or bonus reward, or opening a boss, also closes this window.
                dialog().dismiss();
            }
        };

        // инициация наблюдателей
        NotificationCenter.defaultCenter().addObserver(mCloseWindowObserver);

        // конструирование активити
        constructWindow();

        dialog().show();
    }

    /**
     * Entry point. The flag is set before the Runnable is posted, so a second call made before
     * construction runs is rejected as well. View.post runs the construction on the UI thread.
     */
    public static void show(final HashMap<String, Object> eventConfig, final String eventType,
                            final int stageIndex) {

        if (sShow)
            return;

        sShow = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new NewEventStageWindow(eventConfig, eventType, stageIndex);
            }
        });
    }

    /**
     * The parameters are only stored here; the views are filled later, from createLandScapeDialog.
     */
    public NewEventStageWindow(HashMap<String, Object> eventConfig, String eventType,
                                int stageIndex) {

        mParams = new Params(eventConfig, eventType, stageIndex);
        createDialog();

    }

    /**
     * конструирование активити
     */
    private void constructWindow() {
        LinearLayout linearLayoutContainer = (LinearLayout) dialog().findViewById(R.id.stagesLinearLayout);
        // constructWindow runs again after a slider purchase, so the old task rows are cleared
        // first; without this the rows would be added twice.
        linearLayoutContainer.removeAllViews();

        final Button button1 = (Button) dialog().findViewById(R.id.btn_first);

        ImageView bottomImage = (ImageView) dialog().findViewById(R.id.bottomImage);
        // Any failure here, such as a missing key or image, is only logged. The window then keeps
        // the layout's default panel, and the image becomes visible only if no exception came
        // before.
        try {
            String bottomImageName = (String) mStageConfig.get("bottom_panel");
            bottomImage.setImageBitmap(ServiceLocator.getContentService().getImage(bottomImageName + ".png"));
            bottomImage.setVisibility(View.VISIBLE);

            HashMap<String, Object> bottomPanelConfig = (HashMap<String, Object>) mEventConfig.get("bottom_panel_properties");
            if (bottomPanelConfig != null) {
                RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(button1.getLayoutParams());
                RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(bottomImage.getLayoutParams());
                // Config sizes are in dp and converted to pixels by density; for example, an
                // img_height of 40 at density 2.0 gives 80 px.
                float scale = CCDirector.theApp.getResources().getDisplayMetrics().density;
                imageViewLayoutParams.height = (int) (AndroidHelpers.getIntValue(bottomPanelConfig.get("img_height")) * scale);
                imageViewLayoutParams.bottomMargin = (int) (AndroidHelpers.getIntValue(bottomPanelConfig.get("img_bottom_margin")) * scale);
                imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomImage.setLayoutParams(imageViewLayoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView titleText = (TextView) dialog().findViewById(R.id.titleText);
        TextView mainText = (TextView) dialog().findViewById(R.id.mainText);

        String title = Game.getStringById((String) mEventConfig.get("title_text"));
        String text = Game.getStringById((String) mStageConfig.get("stage_text"));
        // Html.fromHtml treats newlines as plain whitespace, so they are turned into <br/> to keep
        // the line breaks of the localized text.
        text = text.replaceAll("\n", "<br/>");

        titleText.setText(title);
        mainText.setText(Html.fromHtml(text));

        ImageView rewardImage = (ImageView) dialog().findViewById(R.id.rewardImage);

        final HashMap<String, Object> reward = (HashMap<String, Object>) mStageConfig.get("reward");
        // String.valueOf turns a missing key into the text "null", which matches no branch below
        // instead of throwing.
        final String type = String.valueOf(reward.get("type"));
        final String name = String.valueOf(reward.get("name"));
        Bitmap bitmap = null;
        try {
            // Only building, resource and bonus rewards get an icon; any other type leaves the
            // layout's default image.
            if (type.equals("building")) {
                bitmap = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(name));
            }
            else if (type.equals("resource")) {
                bitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(name)));
            }
            else if (type.equals("bonus")) {
                String bonusWindowIcon = (String) reward.get("bonusWindowIcon");
                bitmap = ServiceLocator.getContentService().getImage(bonusWindowIcon);
            }
            if (bitmap != null)
                rewardImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView stageText = (TextView) dialog().findViewById(R.id.stageText);
        // Converts the zero-based index for display; index 2 is shown as stage 3.
        stageText.setText(String.format(Game.getStringById(R.string.stage), mStageIndex+1));

        // Tapping the reward shows details: building info, or the contents of the bonus chest.
        // Tapping a resource reward does nothing.
        rewardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("building")) {
                    HashMap<String, Object> buildingParams = ServiceLocator.getMapObjectInfo().info(name);
                    InfoWindow.show(name, true, null, null, null, false, false, false, null, null, null, buildingParams);
                }
                else if (type.equals("bonus")) {
                    String title = Game.getStringById((String) reward.get("bonusWindowTitle"));
                    String body = Game.getStringById((String) reward.get("bonusWindowText"));
                    String icon = (String) reward.get("bonusWindowIcon");
                    // The chest window receives each bonus item's value as an id, in list order.
                    ArrayList<BonusItem> items = ServiceLocator.getBonuses().getAllElementsList(name);
                    ArrayList<String> ids = new ArrayList<>();
                    for (BonusItem item : items) {
                        ids.add(item.getValue());
                    }
                    BonusChestInfoWindow.show(title, body, icon, ids, null, Game.getStringById(R.string.buttonOkText));
                }
            }
        });

        final ArrayList<HashMap<String, Object>> tasks = (ArrayList<HashMap<String, Object>>) mStageConfig.get("tasks");

        for (HashMap<String, Object> task : tasks) {
            linearLayoutContainer.addView(getTaskView(task));
        }

        TextView resHeaderText = (TextView) dialog().findViewById(R.id.resHeaderText);
        resHeaderText.setText(Game.getStringById(String.valueOf(mStageConfig.get("task_text"))));

        String button1_text = String.valueOf(mStageConfig.get("button_text"));
        TextView button1_textview = (TextView) dialog().findViewById(R.id.button1_text);
        button1_textview.setText(Game.getStringById(button1_text));

        // The button re-checks live counts on every tap rather than relying on the colors drawn
        // when the rows were built. A stage that is not complete only raises an alert.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canGiveReward(tasks))
                    giveReward(reward);
                else
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.stage_not_completed_alert),
                            Game.getStringById(R.string.buttonOkText), null);
            }
        });

        // On a last stage whose reward is a building the player already has, the claim listener is
        // replaced by one that just closes the window, so that reward cannot be claimed through
        // this button.
        if (type.equals("building") && mStageConfig.containsKey("lastStage") && (Boolean) mStageConfig.get("lastStage")) {
            MapService mapService = ServiceLocator.getMap();
            int buildingCount = mapService.getController().getBuildingCount(String.valueOf(reward.get("name")), true);
            if (buildingCount > 0) {
                button1_textview = (TextView) dialog().findViewById(R.id.button1_text);
                button1_textview.setText(Game.getStringById(R.string.buttonCloseText));

                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog().dismiss();
                    }
                });
            }
        }
    }

    /**
     * Returns whether every task is met. An empty task list, a task of unknown type, and a boss
     * task whose boss is not found all leave need and have at 0, so they count as met.
     */
    private boolean canGiveReward(ArrayList<HashMap<String, Object>> tasks) {
        boolean res = true;

        for (HashMap<String, Object> task : tasks) {
            String type = String.valueOf(task.get("type"));
            String name = "";
            int needAmount = 0;
            long haveAmount = 0;

            if (type.equals("resource")) {
                name = String.valueOf(task.get("name"));
                needAmount = AndroidHelpers.getIntValue(task.get("count"));
                haveAmount = ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
            }
            else if (type.equals("boss")) {
                // The boss id comes from the stage config, not from the task, so every boss task
                // in a stage checks the same boss.
                String bossId = String.valueOf(mStageConfig.get("boss_id"));
                Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(bossId);
                if (boss != null) {
                    needAmount = boss.getMaxHP();
                    // A ready boss counts as beaten only if it has at least one win; a disabled
                    // boss always counts as beaten.
                    if (boss.status() == Boss.BOSS_STATUS_READY) {
                        if (boss.getWinCount() > 0)
                            haveAmount = boss.getMaxHP();
                    }
                    else if (boss.status() == Boss.BOSS_STATUS_DISABLE) {
                        haveAmount = boss.getMaxHP();
                    }
                    else {
                        if (boss.getCanFightUntilEnd() && boss.getWinCount() > 0)
                            haveAmount = boss.getMaxHP();
                        else
                            haveAmount = boss.getMaxHP() - boss.currentHp();
                    }
                }
            }
            else if (type.equals("building")) {
                name = String.valueOf(task.get("name"));
                needAmount = AndroidHelpers.getIntValue(task.get("count"));
                MapService map = ServiceLocator.getMap();
                WarehouseService warehouse = ServiceLocator.getWarehouse();
                try {
                    // Buildings stored in the warehouse count together with those on the map. If
                    // the lookup throws, have stays 0 and the task is not met.
                    haveAmount = warehouse.countBuildingsByName(name) + map.countBuildingsByName(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (type.equals("localParam")) {
                String key = (String) task.get("localParamName");
                int value = 0;
                Event e = ServiceLocator.getEvents().getActiveEventByType(mEventType);
                // With no active event of this type, the task is skipped and does not affect the
                // result.
                if (e == null)
                    continue;
                HashMap<String, Object> options = e.getOptions();
                needAmount = AndroidHelpers.getIntValue(task.get("count"));
                value = AndroidHelpers.getIntValue(options.get(key));
                haveAmount = value;
            }
            else if (type.equals("achi_counter")) {
                String key = (String) task.get("name");
                needAmount = AndroidHelpers.getIntValue(task.get("count"));
                haveAmount = (int) AchievementsLogic.sharedLogic().valueForCounter(key);
            }

            // Once one task fails, res stays false. The loop still visits the remaining tasks.
            if (haveAmount >= needAmount)
                res &= true;
            else
                res &= false;
        }

        return res;
    }

    /**
     * Grants the reward by type, then advances the event stage if the stage config asks for it. A
     * building reward only opens the building's info window here.
     */
    private void giveReward(HashMap<String, Object> reward) {
        String type = String.valueOf(reward.get("type"));
        if (type.equals("building")) {
            String name = String.valueOf(reward.get("name"));
            InfoWindow.show(name);
        }
        else if (type.equals("resource")) {
            String name = String.valueOf(reward.get("name"));
            int count = AndroidHelpers.getIntValue(reward.get("count"));
            String iconName = ServiceLocator.getProfileState().getResourceManager().resourceIcon(name);
            Building defaultBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
            // The drop animation needs the map's default drop building and is skipped without one,
            // but the resource is added either way.
            if(defaultBuilding != null){
                ServiceLocator.getMap()
                        .showClickableDrop2(count, "icons/" + iconName, defaultBuilding.statusPosition());
            }
            ServiceLocator.getProfileState().getResourceManager().addResource(name, count);
            // Closes this window through its own observer once the reward has been granted.
            NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
        }
        else if (type.equals("bonus")) {
            String bonusId = (String) reward.get("name");
            Bonus bonus = Bonus.makeBonus(bonusId);
            // apply produces the drop items, and the same list is used both for the animation and
            // for crediting the player.
            ArrayList<BonusDropItem> bonusDropItems = bonus.apply();

            // показ бонусов
            Building defaultBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
            if(defaultBuilding != null){
                ServiceLocator.getGameService().getCurrentMap().showBonuses(bonusDropItems, defaultBuilding.statusPosition());
            }

            ServiceLocator.getBonuses().applyDropItems(bonusDropItems);

            NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
        }

        // Only the four event types below move to another stage; for any other type the flag has
        // no effect here.
        if (mStageConfig.containsKey("moveToStage") && AndroidHelpers.getBooleanValue(mStageConfig.get("moveToStage"))) {
            int nextStage = 0;
            if (mEventType.equals("independence15")) {
                IndependenceDayEventHandler eventHandler = (IndependenceDayEventHandler) ServiceLocator.getEvents().getActiveEventByType(mEventType).handler();
                // This branch advances from the current stage directly and sets
                // thirdStageRewardTaken.
                nextStage = eventHandler.currentStage() + 1;
                eventHandler.options().put("thirdStageRewardTaken", true);
                eventHandler.moveToStage(nextStage, true);
            }
            else if (mEventType.equals("halloween15")) {
                Halloween15EventHandler eventHandler = (Halloween15EventHandler) ServiceLocator.getEvents().getActiveEventByType(mEventType).handler();
                nextStage = eventHandler.currentStage();
                // A current stage of -1 is treated as 0, so the next stage is 1; a current stage
                // of 2 gives 3.
                if (nextStage == -1)
                    nextStage = 0;
                nextStage++;
                eventHandler.options().put("firstStageRewardTaken", true);
                eventHandler.moveToStage(nextStage, true);
            }
            else if (mEventType.equals("thanksgiving15")) {
                Thanksgiving15EventHandler eventHandler = (Thanksgiving15EventHandler) ServiceLocator.getEvents().getActiveEventByType(mEventType).handler();
                nextStage = eventHandler.currentStage();
                if (nextStage == -1)
                    nextStage = 0;
                nextStage++;
                eventHandler.options().put("firstStageRewardTaken", true);
                eventHandler.moveToStage(nextStage, true);
            }
            else if (mEventType.equals("xmas15")) {
                Xmas15EventHandler eventHandler = (Xmas15EventHandler) ServiceLocator.getEvents().getActiveEventByType(mEventType).handler();
                nextStage = eventHandler.currentStage();
                if (nextStage == -1)
                    nextStage = 0;
                nextStage++;
                eventHandler.options().put("firstStageRewardTaken", true);
                eventHandler.moveToStage(nextStage, true);
            }
        }
    }

    /**
     * выход
     */
    private void dismissDialog()
    {
        // Clears the flag so show can open a new window, and unregisters the observer so later
        // notifications do not reach this closed dialog.
        sShow = false;
        NotificationCenter.defaultCenter().removeObserver(mCloseWindowObserver);
        discard();
    }

    /**
     * Inflates one task row. It works out have/need the same way as canGiveReward, colors the
     * counts, shows a check mark when the task is met, wires the info button and sets the row
     * icon.
     */
    private View getTaskView(final HashMap<String, Object> task) {
        LayoutInflater vi = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.new_stage_res_cell, null, false);

        String type = String.valueOf(task.get("type"));

        final String taskType = type;

        String name = "";
        int needAmount = 0;
        long haveAmount = 0;

        if (type.equals("resource")) {
            name = String.valueOf(task.get("name"));
            needAmount = AndroidHelpers.getIntValue(task.get("count"));
            haveAmount = ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
        }
        else if (type.equals("boss")) {
            String bossId = String.valueOf(mStageConfig.get("boss_id"));
            Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(bossId);
            if (boss != null) {
                needAmount = boss.getMaxHP();
                // In this method, a ready boss counts as beaten only when it can be fought until
                // the end and has at least one win.
                if (boss.status() == Boss.BOSS_STATUS_READY) {
                    if (boss.getCanFightUntilEnd() && boss.getWinCount() > 0)
                        haveAmount = boss.getMaxHP();
                }
                else if (boss.status() == Boss.BOSS_STATUS_DISABLE) {
                    haveAmount = boss.getMaxHP();
                }
                else {
                    if (boss.getCanFightUntilEnd() && boss.getWinCount() > 0)
                        haveAmount = boss.getMaxHP();
                    else
                        haveAmount = boss.getMaxHP() - boss.currentHp();
                }
            }
        }
        else if (type.equals("building")) {
            name = String.valueOf(task.get("name"));
            needAmount = AndroidHelpers.getIntValue(task.get("count"));
            MapService map = ServiceLocator.getMap();
            WarehouseService warehouse = ServiceLocator.getWarehouse();
            try {
                haveAmount = warehouse.countBuildingsByName(name) + map.countBuildingsByName(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (type.equals("localParam")) {
            String key = (String) task.get("localParamName");
            int value = 0;
            Event event = ServiceLocator.getEvents().getActiveEventByType(mEventType);
            // With no active event, both counts stay 0, so the row is drawn as met.
            if (event != null) {
                HashMap<String, Object> options = event.getOptions();
                needAmount = AndroidHelpers.getIntValue(task.get("count"));
                value = AndroidHelpers.getIntValue(options.get(key));
                haveAmount = value;
            }
        }
        else if (type.equals("achi_counter")) {
            String key = (String) task.get("name");
            needAmount = AndroidHelpers.getIntValue(task.get("count"));
            haveAmount = (int) AchievementsLogic.sharedLogic().valueForCounter(key);
        }

        TextView resHave = (TextView) v.findViewById(R.id.resHave);
        TextView resNeeded = (TextView) v.findViewById(R.id.resNeeded);

        final ImageView checkImage = (ImageView) v.findViewById(R.id.check);

        resHave.setText(String.valueOf(haveAmount));
        resNeeded.setText(String.valueOf(needAmount));

        // Met rows use one color for both counts and show the check mark; unmet rows use the other
        // color and keep the mark's space with INVISIBLE.
        if (haveAmount >= needAmount) {
            resHave.setTextColor(Color.parseColor("#57c700"));
            resNeeded.setTextColor(Color.parseColor("#57c700"));
            checkImage.setVisibility(View.VISIBLE);
        }
        else {
            resHave.setTextColor(Color.parseColor("#ec3a36"));
            resNeeded.setTextColor(Color.parseColor("#ec3a36"));
            checkImage.setVisibility(View.INVISIBLE);
        }

        ImageView infoButton = (ImageView) v.findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A configured taskInfoAction takes precedence over the type-based actions, and
                // only its "showFAQ" action does anything.
                if (task.containsKey("taskInfoAction")) {
                    HashMap<String, Object> taskInfoAction = (HashMap<String, Object>) task.get("taskInfoAction");
                    String actionType = (String) taskInfoAction.get("actionType");
                    if (actionType.equals("showFAQ")) {
                        String faqLabel = (String) taskInfoAction.get("FAQ");
                        BossFaqWindow.show(faqLabel);
                    }
                }
                else if (taskType.equals("resource")) {
                    String name = (String) task.get("name");
                    int costBucks = AndroidHelpers.getIntValue(StaticInfo.getResourceMoney1Cost(name));
                    int costCaps = AndroidHelpers.getIntValue(StaticInfo.getResourceMoney2Cost(name));
                    // If there is no price in the second currency, the first currency's price is
                    // used instead.
                    if (costCaps <= 0)
                        costCaps = costBucks;
                    long count = AndroidHelpers.getIntValue(task.get("count"));
                    long resourceCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                    boolean canBuy = AndroidHelpers.getBooleanValue(task.get("canBuy"));
                    // Offers to buy exactly the shortfall when the resource has a price, is short
                    // and the task allows buying; for example, needing 10 with 4 owned opens the
                    // slider at 6.
                    if(costCaps > 0 && resourceCount < count && canBuy){
                        int emptySpace = (int)(count - resourceCount);
                        SliderWindow.show(name, costCaps, emptySpace, emptySpace, 2, new SliderWindow.OnClickListener() {
                            @Override
                            public void onClick() {
                                // Rebuilds the window after buying so the rows show the new
                                // counts.
                                constructWindow();
                            }
                        });
                    }
                    else{
                        WindowUtils.showResourceInfo(String.valueOf(task.get("name")));
                    }
                }
                else if (taskType.equals("boss")) {
                    String bossId = String.valueOf(mStageConfig.get("boss_id"));
                    Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(bossId);
                    if (boss != null) {
                        // Closes this window through the observer before opening the boss window.
                        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                        boss.openWindow();
                    }
                }
                else if (taskType.equals("building")) {
                    String buildingName = String.valueOf(task.get("name"));
                    InfoWindow.show(buildingName);
                }
            }
        });

        ImageView bgStageImage = (ImageView) v.findViewById(R.id.bgStageImage);
        try {
            Bitmap bitmap = null;
            // A configured taskIcon takes precedence; otherwise the icon depends on the task type,
            // and a boss uses the task's "icon" asset path.
            if (task.containsKey("taskIcon")) {
                String image = (String) task.get("taskIcon");
                bitmap = ServiceLocator.getContentService().getImage(image);
            }
            else if (type.equals("resource")) {
                bitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(String.valueOf(task.get("name")))));
            }
            else if (type.equals("boss")) {
                bitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(String.valueOf(task.get("icon"))));
            }
            else if (type.equals("building")) {
                bitmap = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(String.valueOf(task.get("name"))));
            }
            if (bitmap != null)
                bgStageImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog copies them into the fields.
     */
    private class Params {
        public HashMap<String, Object> eventConfig;
        public String eventType;
        public int stageIndex;

        public Params(HashMap<String, Object> eventConfig, String eventType, int stageIndex) {
            this.eventConfig = eventConfig;
            this.eventType = eventType;
            this.stageIndex = stageIndex;
        }
    }
}
