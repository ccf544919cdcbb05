/*
 * A standing quest-giver that registers itself with the quest service as an activator. Its map
 * cell and its activator name depend on the player level, the tutorial state, and progress in the
 * first quest chain and the first world-wonder stage. The quest service drives its badge through
 * notifyNew and notifyProgress. A click may grant a "base" blueprint part and then launches quests
 * under the current name. Quest conditions open purchase or info windows, an arrow on the side
 * panel, or a mini-game.
 */
package com.garsanex.android.island.map;

import android.util.Log;

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.minigame.MiniGame;
import com.garsanex.android.island.minigame.MiniGameScene;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import org.cocos2d.types.CGRect;

public class WonderGirl extends StandingPerson implements QuestActivator {
    
    /**
     * Used both as the base activator name and as the name passed to the parent.
     */
    public static final String sName = "world_wonder_girl";
    public static final String FIRST_QUEST_PREFIX = "quest_between_tutor_and_7lvl_";
    public static final String WONDER_QUEST_PREFIX = "quest_world_wonder_stage_";

    /**
     * Cell used during the first wonder stage or after the first chain ends; sPosition1st is used
     * otherwise.
     */
    private static final CellCoord sPosition = new CellCoord(35,52);
    private static final CellCoord sPosition1st = new CellCoord(36,58);

    
    public WonderGirl(LogicMap map) {
        super(map, sName);
        CGRect rc = spr.getTextureRect();
        // Grows the texture rect by one unit at top and bottom: origin y 10 with height 50 becomes
        // y 9 with height 52.
        spr.setTextureRect(CGRect.make(rc.origin.x, rc.origin.y - 1, rc.size.width, rc.size.height + 2));
        // The cell is chosen from the quest state at construction time; the shown code does not
        // recompute it later.
        setCoord(WonderGirl.getPosition());
        // Registration lets the quest service call notifyNew, notifyProgress and the action
        // methods on this object.
        ServiceLocator.getQuestService().registerActivator(this);
    }

    public String getNpcName() {
        return Game.getStringById("girlName");
    }

    @Override
    public String getCaption() {
        return Game.getStringById("girlName");
    }

    @Override
    public boolean allowMultipleWindows() {
        return false;
    }

    @Override
    public void click() {
        if (MapPlacingLayer.instance().mode() == 0) {
            // Once the first chain's last quest is done, a click makes sure the player owns at
            // least one "base" part; adding only at zero keeps repeated clicks from stacking
            // parts.
            if (ServiceLocator.getQuestService().isQuestFinished("quest_between_tutor_and_7lvl_4")) {
                BlueprintsManager bm = ServiceLocator.getProfileState().getBlueprintManager();
                if (bm.getBlueprintPartCount("base") == 0)
                    bm.addBlueprintPart("base", 1, 1);
            }
            // The name from getName picks which quest set is launched.
            ServiceLocator.getQuestService().activatorLaunched(getName());
        }
    }

    @Override
    public String getName() {
        // At level 7 or above, with wonder stage 1 active and unfinished and the chain unfinished,
        // the plain name is used; for example, at level 5 after the tutorial with the chain
        // unfinished it returns "world_wonder_girl_first_quest".
        if (ServiceLocator.getProfileState().getLevel() >= 7 && !ServiceLocator.getQuestService().isQuestFinished("quest_between_tutor_and_7lvl_4")
                && ServiceLocator.getQuestService().isQuestActive(WONDER_QUEST_PREFIX + 1)
                && !ServiceLocator.getQuestService().isQuestFinished(WONDER_QUEST_PREFIX + 1))
            return sName;
        else if (TutorialController.sharedController().isOver() && !ServiceLocator.getQuestService().isQuestFinished("quest_between_tutor_and_7lvl_4"))
            return sName+"_first_quest";
        return sName;
    }

    @Override
    public String getNpcIcon() {
        return "girlAvatar.png";
    }

    @Override
    public void onQuestFinished(String questName) {}

    @Override
    public void notifyNew(boolean hasNew) {
        // New quests show the pulsing badge. Because an existing badge blocks a new one, a still
        // badge stays still until it is removed.
        if (hasNew)
            addPulseBadge();
        else
            removeBadge();
    }

    @Override
    public void notifyProgress(boolean hasProgress) {
        if (hasProgress)
            addBadge();
        else
            removeBadge();
    }

    @Override
    public void showFinishWindow(Quest quest) {}

    @Override
    public void showQuestWindow(Quest quest) {}

    @Override
    public void doAction(Object param, String key) {
        // Params are matched with equals against fixed strings; unknown values do nothing.
        if (param == null)
            return;
        Log.v("wonder girl", "action = " + param);
        // The first three recognised actions only write a log line; getAway takes the girl off the
        // map.
        if (param.equals("addPersonWithBlueprint"))
            Log.v("wonder girl", "addPersonWithBlueprint");
        else if (param.equals("buildWorldWonder"))
            Log.v("wonder girl", "buildWorldWonder");
        else if (param.equals("personWithFirstQuest"))
            Log.v("wonder girl", "startFirstQuest");
        else if (param.equals("buyRequiredItems:"))
            ;
        else if (param.equals("buildWorldWonder"))
            InfoWindow.show("world_wonder");
        else if (param.equals("getAway"))
            getAway();
    }

    @Override
    public boolean doActionFromCondition(QuestCondition condition, int state) {
        // getAction() must not return null, because equals is called on it.
        String actionName = condition.getAction();

        Log.v(this.getClass().getName(), "wondergirl:doActionFromCondition:"+actionName);

        // Only this action returns true; the arrow and mini-game branches act but still return
        // false.
        if (actionName.equals("buyRequiredItems:")) {
            actionBuyRequiredItems(condition);
            return true;
        }

        if (actionName.equals("showArrowOnTreasureMap")) {
            // The arrow starts only when the subtype names both the window opening and the
            // treasure map.
            if (condition.restrictionSubType().contains("open_window") && condition.restrictionSubType().contains("treasure_map")) {
                MainScene.instance().getSidePanel().startElenaQuestArrowAnimation();
            }
        } else if (actionName.equals("start_minigame")) {
            startMiniGame(condition);
        }

        return false;
    }

    public void startMiniGame(QuestCondition condition) {
        final String minigame = condition.getMiniGameName();
        // If the mini-game has FAQ text, the FAQ window is shown first and the game starts when it
        // is dismissed; otherwise the game starts at once.
        String text = MiniGame.faq(minigame);
        if (text != null && !text.equals(""))
            BossFaqWindow.show(text, new BossFaqWindow.BossFaqDelegate() {
                @Override
                public void onDismiss() {
                    MiniGameScene.reallyShow(minigame);
                }

                @Override
                public void onButtonOk() { }
                @Override
                public void onButtonClose() {}
            });
        else
            MiniGameScene.reallyShow(minigame);
    }

    private void actionBuyRequiredItems(QuestCondition condition) {

        // Picks a window by restriction type; any other type does nothing.
        if (condition.restrictionType().equals("resource")) {
            String resourceName = condition.restrictionSubType();

            // Uses the resource's cost from StaticInfo and the largest count the profile can
            // afford at that price as the slider's upper bound.
            int resourceCost = StaticInfo.getResourceMoney2Cost(resourceName);
            int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resourceCost);

            SliderWindow.show(resourceName, resourceCost, 1, maxCount);

        } else if (condition.restrictionType().equals("building")) {
            String building = condition.restrictionSubType();
            InfoWindow.show(building);

        } else if (condition.restrictionType().equals("blueprint_part")) {
            String blueprintPart = condition.restrictionSubType();
            BlueprintWindow.showWindow(blueprintPart);

        } else if (condition.restrictionType().equals("counter")) {
            // The number of trailing name parts to drop; names with neither marker open no window.
            Integer num = null;
            if (condition.restrictionName().contains("building_base"))
                num = 2;
            else if (condition.restrictionName().contains("after_quest_start"))
                num = 3;
            if (num != null) {
                // Drops the first part and the trailing parts and joins the rest without
                // underscores: "c_big_mill_building_base" splits into 6 parts, max = 4, so parts 1
                // to 3 give "bigmill".
                String[] buildingName = condition.restrictionName().split("_");
                StringBuilder sb = new StringBuilder(20);
                for (int i = 1, max = buildingName.length - num; i < max; i++)
                    sb.append(buildingName[i]);

                InfoWindow.show(sb.toString());
            }
        }
    }

    public static CellCoord getPosition() {
        // The cast requires the quest service to be a QuestsManager.
        QuestsManager qm = (QuestsManager) ServiceLocator.getQuestService();
        // Uses the same first test as getName, so the name and the cell change together; a
        // finished first chain also selects sPosition.
        if (ServiceLocator.getProfileState().getLevel() >= 7 && !ServiceLocator.getQuestService().isQuestFinished("quest_between_tutor_and_7lvl_4")
                && ServiceLocator.getQuestService().isQuestActive(WONDER_QUEST_PREFIX + 1)
                && !ServiceLocator.getQuestService().isQuestFinished(WONDER_QUEST_PREFIX + 1))
            return sPosition;
        else if (qm.isQuestFinished("quest_between_tutor_and_7lvl_4"))
            return sPosition;
        return sPosition1st;
    }

    private void getAway() {
        // Removes the sprite, then drops the click registration from the constructor, then removes
        // the object from the logic map.
        removeSelf();
        _map.getGraphicsMap().removeClickableObject(this);
        _map.removeObject(this);
    }
}
