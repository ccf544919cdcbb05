/*
 * Shows one treasure-map step as a dialog with its title, description, picture, remaining task
 * count, the bonus items it awards and one or two buttons. The static show sets a flag so that
 * only one window is open at a time, and posts construction to the OpenGL view. The flag is
 * cleared again when the dialog is dismissed or its setup fails. The constructor stores the
 * arguments in a Params holder that createLandScapeDialog reads to build the views. Buttons grant
 * the step's bonus and drop it at the map's default drop building, run the step's action (opening
 * panels, scrolling the map, switching island part), or just close.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SocialityPanel;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.WonderGirl;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class TreasureStepWindow extends WindowDialog {
    /**
     * Set by show and cleared in initDialogFail and on dismiss; while it is true, further show
     * calls are ignored.
     */
    private static boolean _showed = false;
    /**
     * Prefix joined to the step's src value to find the step picture through the content service.
     */
    private static String PATH_PREFIX_STEPS = "treasure_maps/steps/";
    protected HashMap<String, Object> _stepInfo;

    /**
     * Arguments from the constructor, kept so the later dialog build can read them.
     */
    private Params mParams;

    /**
     * congrat marks a finished step whose bonus is still to be granted; awardTaken marks a step
     * already rewarded. The window is created inside a Runnable posted to the OpenGL view, so it
     * is built later, not during this call.
     */
    public static void show(final HashMap<String, Object> stepInfo, final boolean congrat, final boolean awardTaken) {
        // A second call before the first window closes returns without doing anything.
        if (_showed)
            return;
        _showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new TreasureStepWindow(stepInfo, congrat, awardTaken);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();

        // Cleared here so that a failed build does not block every later show.
        _showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        HashMap<String, Object> stepInfo = mParams.stepInfo;
        boolean congrat = mParams.congrat;
        boolean awardTaken = mParams.awardTaken;

        dialog().setContentView(com.garsanex.android.island.R.layout.treasure_maps_step_view);

        String name = (String) stepInfo.get("name");
        String imageName = (String) stepInfo.get("src");

        ImageView image = (ImageView) dialog().findViewById(com.garsanex.android.island.R.id.image);
        TextView title = (TextView) dialog().findViewById(com.garsanex.android.island.R.id.title_text);
        TextView description = (TextView) dialog().findViewById(com.garsanex.android.island.R.id.text_info);
        // Texts are looked up from the step name plus a suffix, so a step named X uses X_title and
        // X_description.
        title.setText(Game.getStringById(String.format("%s_title", name)));
        description.setText(Game.getStringById(String.format("%s_description", name)));

        TextView tasksLeftTextView = (TextView) dialog().findViewById(com.garsanex.android.island.R.id.text_task_left);

        // The remaining-task line appears only when the step asks for it and is neither a
        // congratulation nor already rewarded; every other path hides the view.
        if (stepInfo.containsKey("show_tasks_left") && AndroidHelpers.getBooleanValue(stepInfo.get("show_tasks_left")) && !awardTaken && !congrat) {
            String questName = (String) stepInfo.get("quest");
            Quest quest = ServiceLocator.getQuestService().getActiveQuest(questName);

            if (quest != null) {
                // Only the quest's first condition is counted.
                QuestCondition condition = quest.getConditions().get(0);
                boolean saveStartValue = AndroidHelpers.getBooleanValue(condition.getQuestConditionDesc().get("save_start_value"));
                long counter;
                long currentValue;
                long startValue;
                String scope = condition.restrictionItem().getType();
                String object = condition.restrictionItem().getSubType();
                long count = condition.restrictionItem().getValue();
                // Progress depends on the restriction scope. Game counters and achievement
                // counters count either in total or, with save_start_value, as the rise since the
                // quest started. resource_diff and buildingsNow use the restriction's own current
                // value, and resource uses the player's stock.
                if (scope.equals("game_counter")) {
                    if (!saveStartValue) {
                        counter = GameCounters.instance().valueForCounter(object);
                    } else {
                        currentValue = condition.restrictionItem().currentValue();
                        startValue = quest.startValueForRestriction(condition.restrictionName());
                        counter = currentValue - startValue;
                    }
                } else if(scope.equals("resource_diff")){
                    counter = condition.restrictionItem().currentValue();
                } else if(scope.equals("resource")){
                    ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
                    counter = rm.resourceCount(object);
                } else if(scope.equals("buildingsNow")){
                    counter = condition.restrictionItem().currentValue();
                } else {
                    if (!saveStartValue) {
                        counter = AchievementsLogic.sharedLogic().valueForCounter(object);
                    } else {
                        currentValue = condition.restrictionItem().currentValue();
                        startValue = quest.startValueForRestriction(condition.restrictionName());
                        counter = currentValue - startValue;
                    }
                }
                // Turns the target into what is left, clamped at zero: a target of 10 with counter
                // 7 leaves 3, and counter 12 leaves 0.
                if(counter >= count){
                    count = 0;
                } else {
                    count = count - counter;
                }
                if (count > 0) {
                    // The X_left string is a format that takes the remaining count, for example 3.
                    tasksLeftTextView.setText(String.format(Game.getStringById(String.format("%s_left", name)), count));
                } else {
                    tasksLeftTextView.setVisibility(View.GONE);
                }
            }
            else {
                tasksLeftTextView.setVisibility(View.GONE);
            }
        }
        else {
            tasksLeftTextView.setVisibility(View.GONE);
        }

        TextView awardTakenTextView = (TextView) dialog().findViewById(com.garsanex.android.island.R.id.your_reward_text);
        // Replaces the reward caption only for rewarded steps; otherwise the layout's own text
        // stays.
        if (awardTaken){
            awardTakenTextView.setText(Game.getStringById(com.garsanex.android.island.R.string.did_and_got_award_text));
        }

        Bitmap info = ServiceLocator.getContentService().getImage(PATH_PREFIX_STEPS + imageName);

        float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        // Scaled by display density, so a 100-pixel-wide picture at density 2.0 becomes 200 pixels
        // wide.
        image.setImageBitmap(Bitmap.createScaledBitmap(info, (int)(info.getWidth()*scale), (int)(info.getHeight()*scale), true));

        LinearLayout buttonsLayout = (LinearLayout) dialog().findViewById(com.garsanex.android.island.R.id.linearLayout1);
        // One tile per item of the step's bonus is added to the row.
        Bonus bonus = StaticInfo.getBonus((String) stepInfo.get("bonus"));
        for (final BonusItem item : bonus.getItems()) {
            buttonsLayout.addView(getView(item));
        }

        Button butClose = (Button) dialog().findViewById(com.garsanex.android.island.R.id.but_close);
        // With congrat, closing through this button still grants the bonus, so the reward is not
        // lost by closing.
        butClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (congrat) {
                    String bonusType = (String) stepInfo.get("bonus");
                    applyBonus(bonusType);
                }
                TreasureStepWindow.this.dialog().cancel();
            }
        });
        // Every way of closing ends here: the single-window flag is cleared, the click plays and
        // the window is discarded.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                _showed = false;
                SoundSystem.playSound(R.raw.mouse_click);

                TreasureStepWindow.this.discard();
            }
        });


        dialog().setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
                // appear runs only once the dialog is actually on screen.
                appear();
            }
        });
        //buttons blocks
        RelativeLayout btn1Block = (RelativeLayout) dialog().findViewById(com.garsanex.android.island.R.id.button1_layout);
        RelativeLayout btn2Block = (RelativeLayout) dialog().findViewById(com.garsanex.android.island.R.id.button2_layout);
        // action and action_param choose what the main button does; action_param may be absent.
        String action = (String) stepInfo.get("action");
        HashMap<String, Object> actionParam = (HashMap<String, Object>) stepInfo.get("action_param");
        Button actionBut = (Button) dialog().findViewById(com.garsanex.android.island.R.id.but_first);
        TextView actionBtnText = (TextView) dialog().findViewById(com.garsanex.android.island.R.id.textView6);
        Button closeBut = (Button) dialog().findViewById(com.garsanex.android.island.R.id.but_second);
        TextView closeBtnText = (TextView) dialog().findViewById(com.garsanex.android.island.R.id.TextView01);
        ImageView complete = (ImageView) dialog().findViewById(com.garsanex.android.island.R.id.imageComplete);
        // The complete mark starts hidden and is shown below only for rewarded or congratulated
        // steps.
        complete.setVisibility(View.INVISIBLE);

        View.OnClickListener closeHandler = new View.OnClickListener() {
            public void onClick(View v) {
                actionClose();
            }
        };
        boolean isGuest = ServiceLocator.getGameService().isGuestMode();
        // There are three layouts. A single button is used for congrat (grant and close) or for an
        // unrewarded step without an action (OK). An action button plus close is used for an
        // unrewarded step with an action when the player is not a guest. Otherwise only close is
        // shown, with the complete mark.
        if ((action == null && !awardTaken) || congrat) {


            if (congrat) {
                SoundSystem.playSound(R.raw.fanf_3);
                actionBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String bonusType = (String) stepInfo.get("bonus");
                        applyBonus(bonusType);
                        actionClose();
                    }
                });
                btn2Block.setVisibility(View.GONE);
            } else {
                btn2Block.setVisibility(View.GONE);
                actionBut.setOnClickListener(closeHandler);
                actionBtnText.setText(Game.getStringById(com.garsanex.android.island.R.string.buttonOkText));
                if (awardTaken) {
                    complete.setVisibility(View.VISIBLE);
                }
            }
        } else if (!awardTaken && !isGuest) {
            actionBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    performAction(action, actionParam);
                    actionClose();
                }
            });
            closeBut.setOnClickListener(closeHandler);
        } else {
           // Reached for rewarded steps, and for guests whose step has an action.
           btn1Block.setVisibility(View.GONE);
           btn2Block.setVisibility(View.VISIBLE);
           closeBut.setOnClickListener(closeHandler);
           complete.setVisibility(View.VISIBLE);
        }

        // Swaps the main button text for the reward label. The complete mark grows from zero to
        // full size around its centre over 750 ms.
        if (congrat) {
            TextView tv = (TextView)dialog().findViewById(com.garsanex.android.island.R.id.textView6);
            tv.setText(Game.getStringById(com.garsanex.android.island.R.string.buttonRewardText));

            ScaleAnimation sanim = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            sanim.setDuration(750);
            complete.setVisibility(View.VISIBLE);
            complete.setAnimation(sanim);
        }

        // Shown last, after every listener is set, so the show and dismiss callbacks see the
        // finished layout.
        dialog().show();
    }

    /**
     * Holds the show arguments between construction and the dialog build.
     */
    private class Params {
        public HashMap<String, Object> stepInfo;
        public boolean congrat;
        public boolean awardTaken;
        public Params(HashMap<String, Object> stepInfo, boolean congrat, boolean awardTaken) {
            this.stepInfo = stepInfo;
            this.congrat = congrat;
            this.awardTaken = awardTaken;
        }
    }

    /**
     * mParams must be set before createDialog, since the dialog build reads it.
     */
    protected TreasureStepWindow(final HashMap<String, Object> stepInfo, final boolean congrat, final boolean awardTaken) {
        mParams = new Params(stepInfo, congrat, awardTaken);
        createDialog();
    }

    /**
     * Grants the named bonus through the bonus service, then shows the dropped items from the
     * centre of the default drop building's sprite. Without such a building the bonus is still
     * granted, but no drop is shown.
     */
    protected void applyBonus(String bonusType) {
        Bonus bonus = StaticInfo.getBonus(bonusType);
        ArrayList<BonusDropItem> dropItems = ServiceLocator.getBonuses().applyBonus(bonus);
        Building dropBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        if (dropBuilding==null)
            return;
        CCSprite spr = dropBuilding.spr;
        float x = spr.getContentSize().width/2.f;
        float y = spr.getContentSize().height/2.f;
        // Sprite position plus half its size: a sprite at (100, 50) of size 40x20 gives the point
        // (120, 60).
        CGPoint p = CGPoint.ccp(spr.getPosition().x+x, spr.getPosition().y+y);
        ServiceLocator.getMap().showBonuses(dropItems, p);
    }

    protected void actionClose() {
        dialog().dismiss();
    }

    /**
     * Closes this window and the treasure maps window, then dispatches on the action string; an
     * action matching no branch does nothing more.
     */
    private void performAction(final String action, final HashMap<String, Object> action_param) {
        actionClose();
        TreasureMapsWindow.close();
        if (action.equals("add_friend")) {
            if (ServiceLocator.getSocial().isPlayerRegistered()) {
                // Unregistered players go through registration first, and the same panel opens
                // from the register callback.
                SocialityPanel.show(5, 3);
            } else {
                RegisterWindow.show(new RegisterWindow.RegisterListener() {
                    public void showWindow() {
                        SocialityPanel.show(5, 3);
                    }
                });
            }
        } else if (action.equals("rate_game")) {
            ServiceLocator.getGameService().rateIt();
        } else if (action.equals("post_screenshot_fb")) {
            ServiceLocator.getQuestService().finishQuest("treasure_map1_step_post_screenshot_fb");
        } else if (action.equals("post_screenshot_tw")) {
            ServiceLocator.getQuestService().finishQuest("treasure_map1_step_post_screenshot_tw");
        } else if (action.equals("show_shop")) {
            // With parameters, the shop opens only when shop_tab is given; with no parameters the
            // main panel opens the shop.
            if (action_param != null) {
                if (action_param.containsKey("shop_tab")) {
                    int tabIdx = AndroidHelpers.getIntValue(action_param.get("shop_tab"));
                    MainScene.instance().getShopPanel().showAtTab(tabIdx);
                }
            } else {
                MainScene.instance().getMainPanel().showShop();
            }
        } else if (action.equals("show_warehouse")) {
            // The warehouse follows the same rule: with parameters it needs tab, and with none it
            // opens on its default view.
            if (action_param != null) {
                if (action_param.containsKey("tab")) {
                    int tabIdx = AndroidHelpers.getIntValue(action_param.get("tab"));
                    WarehouseWindow.show(Integer.valueOf(tabIdx));
                }
            } else
                WarehouseWindow.show();
        } else if (action.equals("show_trader")) {
            Building trader = ServiceLocator.getMap().getBuildings().get("trader");
            // Only a trader that is a TraderBuilding gets the click.
            if (trader != null && trader instanceof TraderBuilding) {
                ((TraderBuilding) trader).onClick();
            }
        } else if (action.contains("scroll_to_")) {
            String b_name = action.substring(10);
            scroll_to(b_name);
        } else if (action.equals("move_to_craft_building")) {
            String b_name = "craft_building";
            scroll_to(b_name);
        } else if (action.equals("move_to_bridge")) {
            Building building = ServiceLocator.getMap().getBuildings().get("bridge");
            MainScene.instance().getMapLayer().scrollTo(building);
        } else if (action.equals("move_to_world_wonder")) {
            // Asks other open windows to close before the map moves.
            NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, null);
            final int currentMapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
            String fbName = "world_wonder";
            int targetMapInx = ServiceLocator.getGameService().getBuildingMapIndex("world_wonder");
            // If no map holds world_wonder, the target becomes the wonder girl on map index 0.
            if (targetMapInx == -1) {
                fbName = "world_wonder_girl";
                targetMapInx = 0;
            }
            final String fbName2 = fbName;
            // Runs once the target map is current. It scrolls to the world_wonder building if it
            // is found, otherwise to the wonder girl of the current part.
            final TreasureCallback cb = new TreasureCallback() {
                public void call() {
                    if (fbName2.equals("world_wonder")) {
                        MapObject wonderGirlB = null;
                        try {
                            // Lookup errors are swallowed, leaving the reference null so no scroll
                            // happens.
                            wonderGirlB = ServiceLocator.getMap().getBuildings().get(fbName2);
                        }
                        catch (Exception e) {}
                        if (wonderGirlB != null) {
                            MainScene.instance().getMapLayer().scrollTo(wonderGirlB);
                        }
                    }
                    else {
                        WonderGirl wonderGirl = ServiceLocator.getMap().getWonderGirlInCurPart();
                        MainScene.instance().getMapLayer().scrollTo(wonderGirl);
                    }
                }
            };

            // If the target map is already current, the scroll happens now; otherwise it waits for
            // NotifyMapLoaded after the part switch.
            if (currentMapIndex == targetMapInx) {
                cb.call();
            } else {
                // Replacing the static observer makes any earlier pending one inert, because each
                // observer checks that it is still the one stored.
                _switch2ndPartToLeonidNotif = new NotificationObserver("NotifyMapLoaded") {
                    public void onMessage(Object beginObject, Object msg) {
                        if (_switch2ndPartToLeonidNotif != this) return;
                        _switch2ndPartToLeonidNotif = null;
                        cb.call();
                    }
                };
                // Registered before the switch starts, so a load notice sent during the switch
                // reaches it.
                NotificationCenter.defaultCenter().addObserver(_switch2ndPartToLeonidNotif);
                ServiceLocator.getGameService().switchIslandPartAutoRenewSecondIslandGl(targetMapInx, false);
            }
        } else if (action.equals("visit_fb")) {
            // Opens the fixed community page through an ACTION_VIEW intent and adds one to
            // counter_visit_fb.
            Uri uri = Uri.parse("https://fanpage.example/community");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            CCDirector.sharedDirector().getActivity().startActivity(intent);
            GameCounters.instance().addValue(1L, "counter_visit_fb");
        }
    }

    /**
     * A single static field holds the last map-load observer. Only the observer held here acts,
     * once; clearing the field lets the weakly held observer go.
     */
    private static NotificationObserver _switch2ndPartToLeonidNotif = null;

    /**
     * Deferred step run once the needed map is loaded.
     */
    private interface TreasureCallback {
        void call();
    }



    /**
     * Dismisses the dialog, closes other windows and scrolls to the named building, switching
     * island part first if the building lives on another map.
     */
    private void scroll_to(final String _buildingName) {
        dialog().dismiss();
        NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, null);
        int targetMapIndex = ServiceLocator.getGameService().getBuildingMapIndex(_buildingName);
        Building building = ServiceLocator.getMap().getBuildings().get(_buildingName);
        // An index of -1 means no map holds the building, so the current map's default drop
        // building is used instead.
        if (targetMapIndex == -1) {
            building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        }

        // Switches only for a known building on another map. After loading, the building is looked
        // up again, because the earlier lookup came from the old map.
        if (ServiceLocator.getMap().getMapIndex() != targetMapIndex &&  targetMapIndex != -1) {
            _switch2ndPartToLeonidNotif = new NotificationObserver("NotifyMapLoaded") {
                public void onMessage(Object beginObject, Object msg) {
                    if (_switch2ndPartToLeonidNotif != this) return;
                    _switch2ndPartToLeonidNotif = null;
                    Building building = ServiceLocator.getMap().getBuildings().get(_buildingName);
                    if (building != null) {
                        MainScene.instance().getMapLayer().scrollTo(building);
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(_switch2ndPartToLeonidNotif);
            ServiceLocator.getGameService().switchIslandPartAutoRenewSecondIslandGl(targetMapIndex, false);
        } else {
            if (building != null) {
                MainScene.instance().getMapLayer().scrollTo(building);
            }
        }
    }

    /**
     * money2, money1 and exp count as stats; they get big icons, bare counts and no zoom.
     */
    private boolean isStat(String type) {
        if (type.equals("money2") || type.equals("money1") || type.equals("exp")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one reward tile with an icon, a localized name, a quantity and a zoom button whose
     * click opens the info window that fits the item type.
     */
    private View getView(final BonusItem item) {
        boolean isBlueprint = item.getType().equals("blueprint");

        LayoutInflater vi = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View.OnClickListener iconClick = null;

        RelativeLayout buttonLayout = (RelativeLayout) vi.inflate(com.garsanex.android.island.R.layout.donat_pursuit_chestbutton, null, false);
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        final String resName = item.getValue();
        String type = item.getType();
        ImageView buttonImage = (ImageView) buttonLayout.findViewById(com.garsanex.android.island.R.id.imageView3);
        String resImg = null;

        try // если не удается поставить иконку - функция все равно будет работать кнопка
        {
            // Icon source by type: a fixed blueprint icon; a big_ image for stats, with exp mapped
            // to big_xp.png; the building icon stream for buildings; otherwise the resource's
            // discount icon under icons/.
            if (isBlueprint) {
                resImg = "icons/resources/blueprint/aqua_price.png";
            } else if (isStat(type)) {
                if (type.equals("exp")) {
                    resImg = "big_xp.png";
                } else {
                    resImg = "big_" + type + ".png";
                }
            } else if (type.equals("building")){
                resImg = null;
            }
            else
                resImg = "icons/" + rm.resourceIconDiscount(resName);
            Bitmap bImage = null;
            if(type.equals("building")) {
                InputStream is = BitmapHelpers.getBuildingIcon(resName);
                bImage = BitmapFactory.decodeStream(is);
            }
            else{
                bImage = ServiceLocator.getContentService().getImage(resImg);
            }

            buttonImage.setImageBitmap(bImage);
        } catch (Exception e) {
            // Only logs; the tile is still built and returned without a picture.
            Log.e("TreasureStepWindow", "icon lost: " + resImg);
        }


        TextView itemNameTextView = (TextView) buttonLayout.findViewById(com.garsanex.android.island.R.id.TextView1);
        String name;
        // Blueprints and buildings use their value as a string id; stats use their type, with exp
        // mapped to xp; other resources ask the resource manager.
        if (isBlueprint) {
            name = Game.getStringById(resName);
        } else if (isStat(type)) {
            if (type.equals("exp")) {
                name = Game.getStringById("xp");
            } else {
                name = Game.getStringById(type);
            }
        } else {
            if(type.equals("building")) {
                name = Game.getStringById(resName);
            }
            else{
                name = rm.resourceName(resName);
            }

        }
        itemNameTextView.setText(name);

        TextView quantityTextView = (TextView) buttonLayout.findViewById(com.garsanex.android.island.R.id.textView2);
        // The count is turned into an int and then a string, so the check below always passes.
        // Stats show the bare number, and other items add the pieces word.
        String quantityString = String.valueOf(AndroidHelpers.getIntValue(item.getCount()));

        if (quantityString != null) {
            if (isStat(type)) {
                quantityTextView.setText(String.valueOf(quantityString));
            } else {
                String pcsText = Game.getStringById(com.garsanex.android.island.R.string.soc_pcsText);

                quantityTextView.setText(quantityString + " " + pcsText);
            }
        }

        ImageView buttonZoom = (ImageView) buttonLayout.findViewById(com.garsanex.android.island.R.id.imageView2);

        // Zoom targets: blueprint info, building info, cert info, the chest bonus craft window, or
        // resource info. Stats hide the zoom and keep a null listener.
        if (isBlueprint) {
            buttonZoom.setVisibility(View.VISIBLE);
            iconClick = new View.OnClickListener() {
                public void onClick(View v) {
                    WindowUtils.showBlueprintInfo(resName);
                }
            };
        } else if (isStat(type)) {
            buttonZoom.setVisibility(View.INVISIBLE);
        } else if (type.equals("building")) {
            buttonZoom.setVisibility(View.VISIBLE);
            iconClick = new View.OnClickListener() {
                public void onClick(View v) {
                    InfoWindow.show(resName, true, true);
                }
            };
        } else if (type.equals("cert")) {
            buttonZoom.setVisibility(View.VISIBLE);
            iconClick = new View.OnClickListener() {
                public void onClick(View v) {
                    // build_ is six characters long, so build_mill opens the info window for mill.
                    if (resName.startsWith("build_"))
                        InfoWindow.show(resName.substring(6), true, true);
                    else
                        WindowUtils.showResourceInfo(resName);
                }
            };
        }else if (type.equals("chest_bonus")) {
            buttonZoom.setVisibility(View.VISIBLE);
            iconClick = new View.OnClickListener() {
                public void onClick(View v) {
                    WindowUtils.showChestBonusCraftWindow(resName, null, null, 3);
                }
            };
        }else {
            buttonZoom.setVisibility(View.VISIBLE);
            iconClick = new View.OnClickListener() {
                public void onClick(View v) {
                    WindowUtils.showResourceInfo(resName);
                }
            };
        }

        // The same listener goes on the icon and on the zoom button; for stats it is null.
        buttonZoom.setOnClickListener(iconClick);
        buttonImage.setOnClickListener(iconClick);

        return buttonLayout;
    }

}
