/*
 * Builds and shows a modal window for one treasure-map step. The window holds a title, a
 * description, a step image, an optional count of tasks left, a row for each bonus entry, and one
 * or two buttons. The static show method guards against a second window with a static flag, which
 * only the dismiss listener clears, and it posts the construction as a Runnable. The constructor
 * reads all content from the data map and wires the buttons by the reward and gotAward flags and
 * by the configured action. A button either closes the window, moves the reward items to the admin
 * sprite through focusOnBonus, or calls handleAction. handleAction dispatches on the action string
 * to open other windows or to centre the map, waiting for a NotifyMapLoaded event when the map is
 * not ready yet.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SocialDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building.RuinsAdminBadge;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.WonderGirlNpc;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2d.h.c;

public class TreasureStepWindow
{
    /**
     * Folder prefix that is joined with the data map's "src" value to load the step image.
     */
    private static String stepImagePath = "treasure_maps/steps/";

    private Dialog dialog;
    /**
     * Static so that it spans instances. It is set in show before the post and cleared only in the
     * dismiss listener, so a call to show while a window is pending or open is ignored.
     */
    private static boolean isShowing = false;
    /**
     * Holds at most one pending NotifyMapLoaded listener. Assigning a new one makes any older
     * listener ignore its event, because each listener acts only while it is still the value held
     * here and then clears it.
     */
    private static EventListener mapLoadedListener;

    /**
     * Показать диалог
     */
    public static void show(final HashMap<String, Object> data,final boolean reward, final boolean gotAward) {

        // The check and set happen before posting, so the guard also covers the gap between this
        // call and the construction of the window.
        if (isShowing) return;
        isShowing = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new TreasureStepWindow(data,reward,gotAward);
            }
        });
    }

    /**
     * Builds and shows the dialog at once; after that the instance is reached only through the
     * listeners it installs.
     */
    protected TreasureStepWindow(final HashMap<String, Object> data, final boolean reward, final boolean gotAward) {
        dialog = new Dialog(c.h().b(),R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.treasure_maps_step_view);

        // "name" is a prefix for localization keys. With name "step3", the title uses
        // "step3_title", the description "step3_description" and the remaining count "step3_left".
        String step = (String) data.get("name");
        String imageName = (String)data.get("src");

        ImageView image = (ImageView) dialog.findViewById(R.id.image);

        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        TextView info = (TextView) dialog.findViewById(R.id.text_info);

        title.setText(IslandGameController.getLocalizedString(step + "_title"));
        info.setText(IslandGameController.getLocalizedString(step + "_description"));

        TextView tasksLeft = (TextView) dialog.findViewById(R.id.text_task_left);
        // The tasks-left line appears only when the data asks for it and the step is neither being
        // rewarded nor already awarded. Every other path hides the view.
        if(data.containsKey("show_tasks_left") && CommonUtils.toBoolean(data.get("show_tasks_left")) && !gotAward && !reward) {
            String questName = (String) data.get("quest");
            Quest q = ServiceLocator.getAchievementTracker().getQuest(questName);
            if(q != null) {
                // Only the quest's first condition is counted toward the tasks-left figure.
                QuestCondition condition = (QuestCondition) q.getConditions().get(0);

                // When save_start_value is set, progress is measured from the value stored when
                // the quest started, so work done before the quest does not count.
                boolean saveStart = CommonUtils.toBoolean(condition.getParams().get("save_start_value"));
                String type = condition.getRestrictionEntry().getType();
                String key = condition.getRestrictionEntry().getKey();
                long left = condition.getRestrictionEntry().getRequiredCount();
                long current_progress;
                // The progress source depends on the restriction type. game_counter uses the
                // entry's progress or the counter, resource_diff and buildingsNow use the entry's
                // progress, resource uses the current resource count, and any other type uses the
                // entry's progress or the achievement counter.
                if(type.equals("game_counter")){
                    if(saveStart)
                        current_progress = (condition.getRestrictionEntry().getProgress() - q.getStartValue(condition.getRestrictionKey()));
                    else
                        current_progress = CounterManager.getInstance().get(key);
                } else if(type.equals("resource_diff")){
                    current_progress = condition.getRestrictionEntry().getProgress();
                } else if(type.equals("resource")){
                    current_progress =ServiceLocator.getUserProfile().getResourceManager().getResourceCount(key);
                } else if(type.equals("buildingsNow")){
                    current_progress = condition.getRestrictionEntry().getProgress();
                } else {
                    if(saveStart)
                        current_progress = (condition.getRestrictionEntry().getProgress() - q.getStartValue(condition.getRestrictionKey()));
                    else {
                        current_progress = AchievementManager.getInstance().getCounter(key);
                    }
                }

                // Clamps the count to zero. Required 10 with progress 7 leaves 3; progress 12
                // leaves 0, and the line is then hidden.
                left = (current_progress < left ? left - current_progress : 0);

                if(left > 0) {
                    // The localized "_left" string is used as a format pattern, with the long
                    // count as its only argument.
                    String left_str = String.format(IslandGameController.getLocalizedString(step + "_left"), left);
                    tasksLeft.setText(left_str);
                }
                else
                    tasksLeft.setVisibility(View.GONE);
            } else {
                tasksLeft.setVisibility(View.GONE);
            }
        } else {
            tasksLeft.setVisibility(View.GONE);
        }

        TextView yourReward = (TextView) dialog.findViewById(R.id.your_reward_text);
        // For an already awarded step the reward caption is replaced; otherwise the text from the
        // layout stays.
        if (gotAward) {
            yourReward.setText(IslandGameController.getLocalizedStringById(R.string.did_and_got_award_text));
        }

        // The asset is scaled by display density, so a 100x80 image at density 2.0 is shown at
        // 200x160.
        Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(stepImagePath + imageName);
        float d = c.h().b().getResources().getDisplayMetrics().density;
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * d), (int) (bitmap.getHeight() * d), true);
        image.setImageBitmap(bitmap);

        LinearLayout bonus_area = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        // Each entry of the bonus table named by "bonus" gets its own row from createBonusView, in
        // table order.
        BonusTable bonusTable = GameConfig.getBonus((String) data.get("bonus"));
        List<BonusEntry> lst = bonusTable.getItems();
        for (BonusEntry entry : lst)
        {
            View v = createBonusView(entry);
            bonus_area.addView(v);
        }

        //Confirm button
        Button confirm = (Button) dialog.findViewById(R.id.but_close);
        // When the reward flag is set, closing also moves the bonus items through focusOnBonus
        // before the dialog is cancelled.
        confirm.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (reward)
                {
                    String bonus = (String) data.get("bonus");
                    focusOnBonus(bonus);
                }
                dialog.cancel();
            }
        });

        // Resets the static guard so that show can open a window again. It runs whether the dialog
        // was cancelled or dismissed.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                isShowing = false;
                SoundManager.playEffect(R.raw.mouse_click);
            }
        });

        RelativeLayout rl1 = (RelativeLayout) dialog.findViewById(R.id.button1_layout);
        RelativeLayout rl2 = (RelativeLayout) dialog.findViewById(R.id.button2_layout);

        // Either value may be absent from the data map; a null action counts as "no action" in the
        // button layout below.
        final String action = (String)data.get("action");
        final HashMap<String,Object> actionParams = (HashMap<String,Object>)data.get("action_param");

        final Button but1 = (Button)dialog.findViewById(R.id.but_first);
        final TextView but1_text = (TextView)dialog.findViewById(R.id.textView6);

        final Button but2 = (Button)dialog.findViewById(R.id.but_second);
        final TextView but2_text = (TextView)dialog.findViewById(R.id.TextView01);

        final ImageView img_complete = (ImageView)dialog.findViewById(R.id.imageComplete);
        // The tick mark starts hidden and is revealed only for awarded steps or reward windows.
        img_complete.setVisibility(View.INVISIBLE);

        View.OnClickListener button_close_listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        };

        boolean is_tutorial = ServiceLocator.getGameController().isDirty();
        // Reward windows, and steps with no action that are not yet awarded, use only the first
        // button. Any other step either shows only the closing second button with the tick, when
        // awarded or when isDirty() is true, or else offers the action on the first button and
        // closing on the second.
        if((action == null && !gotAward) || reward) {
            if (reward)
            {
                SoundManager.playEffect(R.raw.fanf_3);
                // The reward button moves the bonus items and then closes, which is the same
                // effect as the close button when reward is set.
                but1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String bonus = (String) data.get("bonus");
                        focusOnBonus(bonus);
                        dismiss();
                    }
                });
                rl2.setVisibility(View.GONE);
            }
            else
            {
                rl2.setVisibility(View.GONE);
                but1.setOnClickListener(button_close_listener);
                but1_text.setText(IslandGameController.getLocalizedStringById(R.string.buttonOkText));
                if (gotAward) {
                    img_complete.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (gotAward || is_tutorial) {
                rl1.setVisibility(View.GONE);
                rl2.setVisibility(View.VISIBLE);
                but2.setOnClickListener(button_close_listener);
                img_complete.setVisibility(View.VISIBLE);
            } else {
                // Wired only when action is non-null, so handleAction never gets a null action
                // from here.
                but1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // handleAction dismisses this dialog and closes TreasureMapsDialog itself
                        // before it acts.
                        handleAction(action, actionParams);
                        dismiss();
                    }
                });
                but2.setOnClickListener(button_close_listener);
            }
        }

        // Reward window: relabels the first button and grows the tick from zero to full size
        // around its centre over 750 ms.
        if (reward) {
            TextView but1_reward = (TextView)dialog.findViewById(R.id.textView6);
            but1_reward.setText(IslandGameController.getLocalizedStringById(R.string.buttonRewardText));

            Animation anim = new ScaleAnimation(0, 1, 0, 1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(750);
            img_complete.setVisibility(View.VISIBLE);
            img_complete.setAnimation(anim);
        }

        // Shown last, so that all texts, listeners and visibilities are set before the window
        // appears.
        dialog.show();
    }

    /**
     * A deferred centring step for the world-wonder action. It runs either at once or from the
     * map-loaded listener.
     */
    private interface Callback {
        void run();
    }


    /**
     * Resolves the bonus table to reward items and moves them to a point on the admin sprite. The
     * sprite comes from the "admin" item when the history has one, otherwise from "admin2". The
     * point is the sprite position offset by half of the content size's a and b components.
     * Position (100, 200) with size components (40, 60) gives (120, 230).
     */
    protected void focusOnBonus(final String bonus) {
        final BonusTable bonusTable = GameConfig.getBonus(bonus);
        final ArrayList<RewardItem> rewProjects = ServiceLocator.getItemRepository().getItemsForBonus(bonusTable);

        org.cocos2d.h.g mainSprite;
        if (ServiceLocator.getMapController().getHistory().getItem("admin") != null)
            mainSprite = ((AdminStaffBadge)ServiceLocator.getMapController().getHistory().getItem("admin")).getMainSprite();
        else
            mainSprite = ((RuinsAdminBadge)ServiceLocator.getMapController().getHistory().getItem("admin2")).getMainSprite();

        float dw = mainSprite.getContentSize().a / 2.0f;
        float dh = mainSprite.getContentSize().b / 2.0f;
        org.cocos2d.m.d p = org.cocos2d.m.d.c(mainSprite.getPosition().a + dw, mainSprite.getPosition().b + dh);
        ServiceLocator.getMapController().moveTo(rewProjects, p);
    }

    /**
     * Dismissing, not cancelling, still fires the dismiss listener, so the show guard is reset.
     */
    protected void dismiss() {
        dialog.dismiss();
    }

    /**
     * Closes this window and the treasure maps dialog first, then dispatches on the action string.
     * An action that matches no branch only closes the windows.
     */
    private void handleAction(String action, HashMap<String,Object> params)
    {
        this.dismiss();
        TreasureMapsDialog.closeIfOpen();

        // If social data is loaded, the social tab opens directly. Otherwise IslandNameDialog is
        // shown first, and the same tab opens from its completion callback.
        if (action.equals("add_friend")) {
            if (ServiceLocator.getSocialManager().isLoaded()) {
                SocialDialog.showAtTab(5, 3);
            } else {
                IslandNameDialog.Callback callback = new IslandNameDialog.Callback() {
                    @Override
                    public void onComplete() {
                        SocialDialog.showAtTab(5, 3);
                    }
                };
                IslandNameDialog.show(callback);
            }
        } else if (action.equals("rate_game")) {
            ServiceLocator.getGameController().reset();
        } else if (action.equals("post_screenshot_fb") || action.equals("post_screenshot_tw")) {
            c.h().f().post(new Runnable(){
                @Override
                public void run() {
                ServiceLocator.getGameController().stopLoop();
                }
            });
        } else if (action.equals("show_shop")) {
            // With params, a tab is selected only when "shop_tab" is present, so params without
            // that key do nothing. Without params, the shop panel is refreshed instead.
            if (params != null) {
                String key = "shop_tab";
                if (params.containsKey(key)) {
                    int tabNum = CommonUtils.toInt(params.get(key));
                    IslandScene.getInstance().getShopController().selectTab(tabNum);
                }
            }
            else
                IslandScene.getInstance().getShopPanel().refresh();
        } else if (action.equals("show_warehouse")) {
            // Same pattern as the shop: with params, only the "tab" key opens a given tab, and
            // without params the default warehouse window opens.
            if (params != null) {
                String key = "tab";
                if (params.containsKey(key)) {
                    int tabNum = CommonUtils.toInt(params.get(key));
                    WarehouseDialog.show(tabNum);
                }
            }
            else
                WarehouseDialog.open();
        } else if (action.equals("show_trader")) {
            Building obj = (Building) ServiceLocator.getMapController().getHistory().getItem("trader");
            if(obj != null && obj instanceof TraderBuilding)
                ((TraderBuilding)obj).reset();

        } else if (action.contains("scroll_to_")){
            // The prefix "scroll_to_" is ten characters long, so "scroll_to_market" yields the
            // target key "market".
            final String scroll_to = action.substring(10);

            // If the map is ready, centre now; otherwise turn auto-save off and centre when
            // NotifyMapLoaded fires. The listener is kept in a static field and drops itself
            // after its first map load.
            if(ServiceLocator.getMapController().getAllData() == 0){
                // Lookup or cast errors are swallowed, which leaves obj null, so a missing target
                // just skips centring.
                Building obj = null;
                try {
                    obj = (Building) ServiceLocator.getMapController().getHistory().getItem(scroll_to);
                } catch (Exception ex) {

                }
                if(obj != null)
                    IslandScene.getInstance().getMapLayer().centerOn(obj);

            } else {
                ServiceLocator.getGameController().setAutoSave(false);
                mapLoadedListener = new EventListener("NotifyMapLoaded") {
                    @Override
                    public void onEvent(Object sender, Object data) {
                        if (mapLoadedListener != this) return;
                        mapLoadedListener = null;
                        ServiceLocator.getGameController().setAutoSave(true);
                        Building obj = (Building) ServiceLocator.getMapController().getHistory().getItem(scroll_to);
                        IslandScene.getInstance().getMapLayer().centerOn(obj);
                    }
                };
                EventBus.getInstance().addListener(mapLoadedListener);
            }
        } else if(action.equals("move_to_craft_building")){
            int tick = ServiceLocator.getGameController().getTick();
            final String scroll_to;
            // When getValue returns -1 for craft_building, the trader becomes the target. The
            // ready check and the wait that follow match the scroll_to_ branch.
            if(ServiceLocator.getGameController().getValue("craft_building") != -1)
                scroll_to = "craft_building";
            else
                scroll_to = "trader";
            if(ServiceLocator.getMapController().getAllData() == 0){
                Building obj = null;
                try {
                    obj = (Building) ServiceLocator.getMapController().getHistory().getItem(scroll_to);
                } catch (Exception ex) {

                }
                if(obj != null)
                    IslandScene.getInstance().getMapLayer().centerOn(obj);

            } else {
                ServiceLocator.getGameController().setAutoSave(false);
                mapLoadedListener = new EventListener("NotifyMapLoaded") {
                    @Override
                    public void onEvent(Object sender, Object data) {
                        if (mapLoadedListener != this) return;
                        mapLoadedListener = null;
                        ServiceLocator.getGameController().setAutoSave(true);
                        Building obj = (Building) ServiceLocator.getMapController().getHistory().getItem(scroll_to);
                        IslandScene.getInstance().getMapLayer().centerOn(obj);
                    }
                };
                EventBus.getInstance().addListener(mapLoadedListener);
            }
        } else if(action.equals("move_to_bridge")){
            // Centres at once, without the ready check the other move actions use.
            Building obj = (Building) ServiceLocator.getMapController().getHistory().getItem("bridge");
            IslandScene.getInstance().getMapLayer().centerOn(obj);
        } else if(action.equals("move_to_world_wonder")){
            int tick = ServiceLocator.getGameController().getTick();

            String wonder = "world_wonder";
            // When getValue returns -1 for world_wonder, the target becomes the wonder girl NPC
            // and the ready comparison uses 0. The window centres at once only when the tick
            // equals that value; otherwise it waits for NotifyMapLoaded.
            int state_key = ServiceLocator.getGameController().getValue(wonder);
            if (state_key == -1) {
                wonder = "world_wonder_girl";
                state_key = 0;
            }
            final String w = wonder;
            // Only the world_wonder path looks the object up in history, with errors swallowed.
            // The girl path asks the map controller for the NPC directly.
            final Callback r =  new Callback(){
                public void run(){
                    IslandObject obj = null;
                    if(w.equals("world_wonder")){
                        try {
                            obj = (IslandObject) ServiceLocator.getMapController().getHistory().getItem(w);
                        } catch (Exception ex) {

                        }
                        if (obj != null)
                            IslandScene.getInstance().getMapLayer().centerOn(obj);
                    } else {
                        WonderGirlNpc npc = ServiceLocator.getMapController().getWonderGirl();
                        IslandScene.getInstance().getMapLayer().centerOn(npc);
                    }
                }
            };

            if(tick == state_key){
                r.run();
            } else {
                mapLoadedListener = new EventListener("NotifyMapLoaded") {
                    @Override
                    public void onEvent(Object o, Object o2) {
                        if (mapLoadedListener != this) return;
                        mapLoadedListener = null;
                        ServiceLocator.getGameController().setAutoSave(true);
                        r.run();
                    }
                };
                // Here the listener is registered before auto-save is turned off, the reverse of
                // the order in the other waiting branches.
                EventBus.getInstance().addListener(mapLoadedListener);
                ServiceLocator.getGameController().setAutoSave(false);
            }
        } else if(action.equals("visit_fb")) {
            // Opens an external page through an ACTION_VIEW intent and adds one to the
            // counter_visit_fb counter.
            Intent fb_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/redirect_facebook.php"));
            c.h().b().startActivity(fb_intent);
            CounterManager.getInstance().add(1, "counter_visit_fb");

        }
    }

    /**
     * The three plain resource types get "big_" icons, no info button, and a bare number as their
     * count.
     */
    private boolean isResourceBonus(String type){
        return type.equals("money2") || type.equals("money1") || type.equals("exp");
    }

    /**
     * Inflates one bonus row and fills its icon, title and count. It installs a single info
     * listener, which is shared by the icon and the info button.
     */
    private View createBonusView(BonusEntry entry)
    {
        final String type = entry.getType();
        final boolean isBlueprint = type.equals("blueprint");
        LayoutInflater ltInflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) ltInflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        final String key = entry.getValue();

        ImageView icon = (ImageView) v.findViewById(R.id.imageView3);
        Bitmap bmp = null;
        String path = null;
        // Icon source by type: "money1" gives "big_money1.png", "exp" gives "big_xp.png", and a
        // building is decoded from the stream for its key. If loading fails, the path is logged
        // and the icon is left empty.
        try {
            if (isBlueprint) {
                path = "icons/resources/blueprint/aqua_price.png";
            } else if(isResourceBonus(type)){
                if(type.equals("exp"))
                    path = "big_xp.png";
                else
                    path = "big_" + type + ".png";
            } else if(type.equals("building")){
                //путь формируется ниже
                path = null;
            } else {
                path = "icons/" + resourceManager.getDiscountIconPath(key);
            }
            bmp = null;
            if(type.equals("building")){
                InputStream is = ResourceHelper.openBuildingIcon(key);
                bmp = BitmapFactory.decodeStream(is);
            } else {
                bmp = ServiceLocator.getAssetLoader().loadBitmap(path);
            }
            icon.setImageBitmap(bmp);
        } catch (Exception ex) {
            Log.e("TreasureStepWindow", "icon lost: " + path);
        }

        TextView bonusText = (TextView) v.findViewById(R.id.TextView1);
        // Blueprints and buildings localize the key. "exp" localizes "xp", and the other resource
        // types localize the type name. Everything else asks the resource manager for the title.
        String title = isBlueprint ? IslandGameController.getLocalizedString(key) : isResourceBonus(type) ? (type.equals("exp") ? IslandGameController.getLocalizedString("xp"): IslandGameController.getLocalizedString(type)) : type.equals("building") ? IslandGameController.getLocalizedString(key) : resourceManager.getResourceTitle(key);
        bonusText.setText(title);

        TextView count = (TextView) v.findViewById(R.id.textView2);
        // Resource rows show the bare number. Other rows append the localized soc_pcsText word, so
        // an amount of 3 shows as 3 followed by that word.
        int num = entry.rollCount();
        String pcs = String.valueOf(CommonUtils.toInt(num));
        if (pcs != null) {
            if(isResourceBonus(type))
                count.setText(String.valueOf(pcs));
            else
                count.setText(pcs + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
        }

        View.OnClickListener chestButtonClickListener = null;
        ImageView chestInfoButton = (ImageView) v.findViewById(R.id.imageView2);

        // Resource types hide the info button and get a null listener, so tapping their icon does
        // nothing.
        if (isBlueprint)
        {
            chestInfoButton.setVisibility(View.VISIBLE);
            chestButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    WindowUtils.showBlueprintPrice(key);
                }
            };
        }
        else if(isResourceBonus(type)){
            chestInfoButton.setVisibility(View.INVISIBLE);
            chestButtonClickListener = null;
        }
        else if( type.equals("building"))
        {
            chestInfoButton.setVisibility(View.VISIBLE);
            chestButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    BuildingInfoWindow.show(key, true, true);
                }
            };
        }
        else if (type.equals("cert"))
        {
            chestInfoButton.setVisibility(View.VISIBLE);
            chestButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // A "build_" prefix marks a building certificate: "build_farm" opens the
                    // building info for "farm".
                    if (key.startsWith("build_")) {
                        BuildingInfoWindow.show(key.substring(6), true, true);
                    } else {
                        WindowUtils.showItemInfo(key);
                    }
                }
            };
        } else if (type.equals("chest_bonus")){
            chestInfoButton.setVisibility(View.VISIBLE);
            chestButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    WindowUtils.showChestBonusDialog(key, null, null, 3);
                }
            };
        } else {
            chestInfoButton.setVisibility(View.VISIBLE);
            chestButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    WindowUtils.showItemInfo(key);
                }
            };
        }

        chestInfoButton.setOnClickListener(chestButtonClickListener);
        icon.setOnClickListener(chestButtonClickListener);

        return v;
    }
}
