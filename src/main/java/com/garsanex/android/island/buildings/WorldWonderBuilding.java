/*
 * Models a wonder building that the player raises through stages by feeding it action energy, and
 * that, once finished, crafts bonus chests over time. Energy gathers in mEnergyCount and is
 * cleared on each stage advance. Reaching MAX_STAGE removes the "wonder" blueprints, marks the
 * building activated and records the achievement. A craft starts with activateCraft; update
 * compares elapsed state time with the craft's configured time, and completeCraft shows a pulsing
 * badge. The next click goes through giveCraftBonus, which either opens the chest via openWWChest
 * or stores it as a resource.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.activators.WorldWonderActivator;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.WorldWonderWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

public class WorldWonderBuilding extends ActivatingBuilding implements AccumulatingEnergyBuilding
{
    /**
     * Shared by all instances: nonzero while a chest-craft window is open, so giveCraftBonus on
     * any wonder returns early until one of that window's callbacks resets it to 0.
     */
    private static byte sOpenedCraftAlert = 0;
    /**
     * Stages run from 0 to 4; only stage 4 counts as complete, and earlier stages map to the names
     * world_wonder_stage1 to world_wonder_stage4.
     */
    static private final int MAX_STAGE = 4;
    private int mEnergyCount;
    private int mStage;
    /**
     * 0 means no craft; 1 to 3 pick the time key, the instant cost and, one-based, the chest in
     * mBonusChests.
     */
    private int mActiveCraft;
    /**
     * Not written by dictionary, so after a load it is false until update sees the state time pass
     * craftTime again.
     */
    private boolean mCraftComplete;

    /**
     * Order matters: the entry at mActiveCraft - 1 is the crafted chest, and its one-based
     * position is the itemId logged on opening.
     */
    public static String[] mBonusChests = {"ww_chest_small", "ww_chest_medium", "ww_chest_large"};

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canMove() {
        boolean movable = false;
        // Only a finished wonder can be moved.
        if (mStage >= MAX_STAGE) {
            movable = true;
        }
        return movable;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canPay() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
        return false;
    }

    public WorldWonderBuilding(LogicMap map, String name)
    {
        super(map, name);

        setQuestBadgeName("quest_badge_build.png");

        // mStage is still 0 here, so the badge gets the higher -110 offset.
        checkBadgePosition();
    }

    protected QuestActivator createActivator()
    {
        return new WorldWonderActivator(this);
    }

    @Override
    public void activatedClick()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        // A finished craft takes priority, so the click collects the chest instead of opening the
        // wonder window.
        if (mCraftComplete)
        {
            giveCraftBonus();
        }
        else
        {
            WorldWonderWindow.show(this);
        }
    }

    private void checkBadgePosition()
    {
        if (mStage == 0)
        {
            mBadgeOffset = CGPoint.make(0, -110);
        }
        else
        {
            mBadgeOffset = CGPoint.make(0, -70);
        }
        // Lower stages use a higher badge offset; updateBadgePos applies the chosen value.
        updateBadgePos();
    }

    public int getmActiveCraft()
    {
        return mActiveCraft;
    }

    public boolean applyEnergy()
    {
        // Costs one action energy; the check comes first so nothing is charged when the player is
        // short, in which case an alert is shown and false returned.
        if (ServiceLocator.getProfileState().canApplyEnergy(-1))
        {
            mEnergyCount += 1;
            ServiceLocator.getProfileState().applyEnergy(-1);
            return true;
        }

        WindowUtils.showNotEnoughActionEnergyAlert();

        return false;
    }

    public void collectEnergy(int count)
    {
        // All or nothing: asking for 5 with 3 stored removes nothing and leaves 3, with no signal
        // to the caller.
        if (count <= mEnergyCount)
        {
            mEnergyCount -= count;
        }
    }

    public void addEnergy(int count)
    {
        mEnergyCount += count;
    }

    public int getEnergyCount()
    {
        return mEnergyCount;
    }

    public void gotoNextStage()
    {
        // At MAX_STAGE this does nothing except reposition the badge.
        if (mStage < MAX_STAGE)
        {
            mStage += 1;
            resetEnergyValue();

            if (mStage == MAX_STAGE)
            {

                // The same completion steps are repeated in loadFromDictionary and
                // instantWonderBuild; keep the three in step when changing one.
                ServiceLocator.getProfileState().getBlueprintManager().deleteBlueprintByParentName("wonder");
                mEnergyCount = 0;
                mIsActivated = true;
                AchievementsLogic.sharedLogic().setValue(1, "count_wonder_completed");
            }

            // Re-applies the current state through this class's setState, which finishes the
            // stage-1 quest when working outside guest mode.
            setState(_state);
        }
        checkBadgePosition();
    }

    public void resetEnergyValue()
    {
        mEnergyCount = 0;
    }

    public int getStage()
    {
        return mStage;
    }

    public int craftTime()
    {
        // For example craft 2 reads "craft2_time" from _info; the result is compared with
        // stateTime, so it shares its unit.
        String timeKey = String.format("craft%d_time", mActiveCraft);
        Object value = _info.get(timeKey);
        return AndroidHelpers.getIntValue(value);
    }

    public int craftInstantlyCompleteCost()
    {
        // Craft 1 and any value other than 2 or 3, including 0, cost 4; craft 2 costs 9 and craft
        // 3 costs 15.
        int cost = 4;

        switch (mActiveCraft)
        {
            case 1:
                break;
            case 2:
                cost = 9;
                break;
            case 3:
                cost = 15;
                break;
        }
        return cost;
    }

    public int timeToCraft()
    {
        // Clamped at zero: craftTime 600 with stateTime 650 gives 0 rather than -50.
        return Math.max(craftTime() - (int) stateTime(), 0);
    }

    public void giveCraftBonus()
    {
        if (mActiveCraft == 0 || !mCraftComplete)
            return;

        if (sOpenedCraftAlert != 0)
        {
            return;
        }

        // Out-of-range crafts fall back to the last chest, e.g. 5 becomes 3 and selects
        // "ww_chest_large".
        if (mActiveCraft > mBonusChests.length)
        {
            mActiveCraft = mBonusChests.length;
        }

        final String chestId = mBonusChests[mActiveCraft - 1];

        // Set before showing the window so further clicks cannot open a second one.
        sOpenedCraftAlert = 1;

        WindowUtils.showChestBonusCraftWindow(chestId, new WindowUtils.CallbackDelegate() {
            public void call() {
                final float x = spr.getPositionRef().x;
                final float y = spr.getPositionRef().y;

                // The drop point is the sprite position shifted by half its content size on each
                // axis.
                final CGPoint point = CGPoint.make((float) (x + spr.getContentSizeRef().width * 0.5), (float) (y + spr.getContentSizeRef().height * 0.5));

                // Craft state and badge are cleared before the chest is opened, so the building is
                // free for a new craft.
                mCraftComplete = false;
                mActiveCraft = 0;
                removeBadge();
                sOpenedCraftAlert = 0;

                openWWChest(chestId, point);
            }
        }, new WindowUtils.CallbackDelegate() {
            public void call() {
                // The other choice keeps the chest as a resource of the same id instead of opening
                // it now.
                ServiceLocator.getProfileState().getResourceManager().addResource(chestId, 1);
                mCraftComplete = false;
                mActiveCraft = 0;
                removeBadge();
                sOpenedCraftAlert = 0;
            }
        }, 1);
    }

    public static void openWWChest(final String chestId, final CGPoint dropPos)
    {
        // The bonus id is the chest id with a "bonus_" prefix, e.g. "bonus_ww_chest_small".
        Bonus bonus = Bonus.makeBonus("bonus_" + chestId);
        final ArrayList<BonusDropItem> bonusItems = ServiceLocator.getBonuses().applyBonus(bonus);

        boolean dropMainToo = false;

        // an extra money2 drops on the 1st, 5th, 15th, 30th, 60th and every 100th chest opened
        int currentCount = AndroidHelpers.getIntValue(GameCounters.instance().valueForCounter("ww_new_drop_count")) + 1;
        // The stored counter is read before it is incremented, so the first chest sees 1 and
        // drops; a stored 99 gives 100, and 100 % 100 == 0 drops too, while 150 does not.
        if(currentCount < 100)
            dropMainToo = currentCount == 1 || currentCount == 5 || currentCount == 15 || currentCount == 30 || currentCount == 60;
        else
            dropMainToo = (currentCount%100 == 0);

        // Incremented on every opening, whether or not the extra money2 dropped.
        GameCounters.instance().addValue(1, "ww_new_drop_count");
        if(dropMainToo)
        {
            // The extra money2 is credited at once and also appended to the list so the chest
            // window shows it.
            ServiceLocator.getProfileState().applyMoney2(1);
            bonusItems.add(new BonusDropItem("money2", 1));
        }

        // Logging and the map drop wait until the player confirms the window; a null dropPos skips
        // the map drop only.
        BonusChestWindow.show(bonusItems, chestId, new BonusChestWindow.callBackDelegate()
        {
            @Override
            public void onOk()
            {
                // an unknown chest is logged as the last one
                int currentBonus = mBonusChests.length > 0 ? mBonusChests.length : 1;
                for(int i = 0; i < mBonusChests.length; i++)
                {
                    if(mBonusChests[i].equals(chestId))
                    {
                        currentBonus = (i + 1);
                        break;
                    }
                }

                LogManager.instance().logEvent("ww_open_bonus", "itemId", currentBonus);

                if (dropPos != null)
                {
                    ServiceLocator.getMap().showBonuses(bonusItems, dropPos);
                }
            }
        });

        // Saves right away, with the counter already incremented, without waiting for the window
        // to close.
        ServiceLocator.getGameService().saveGame();
    }

    public boolean hasActiveCraft()
    {
        return mActiveCraft != 0;
    }

    public void setState(int state)
    {
        super.setState(state);

        // Every switch to working outside guest mode asks the quest service to finish the stage-1
        // quest.
        if (state == STATE_WORKING && !ServiceLocator.getGameService().isGuestMode())
        {
            ServiceLocator.getQuestService().finishQuest("quest_world_wonder_stage_1");
        }
    }

    public void update()
    {
        // Guest mode skips the superclass update as well, so crafts never complete there.
        if (ServiceLocator.getGameService().isGuestMode())
        {
            return;
        }

        super.update();

        if (_state == STATE_WORKING && mActiveCraft != 0 && !mCraftComplete)
        {
            // mCraftComplete guards this, so completeCraft runs once per craft.
            if (stateTime() >= craftTime())
            {
                completeCraft();
            }
        }
    }

    public void instantlyCompleteCraft()
    {
        // Backdating _stateStartTime by the remaining time makes stateTime reach craftTime: with
        // craftTime 600 and 200 elapsed, the start moves 400 earlier; no cost is charged here.
        int timeToCraft = craftTime() - (int) stateTime();
        if (timeToCraft > 0)
        {
            _stateStartTime -= timeToCraft;
        }

        completeCraft();
    }

    public void completeCraft()
    {
        mCraftComplete = true;
        addBadgeWork();
    }

    public boolean isCraftComplete()
    {
        return mCraftComplete;
    }

    public String buildingName()
    {
        String name = "world_wonder";
        if (mStage != MAX_STAGE)
        {
            name = "world_wonder_stage" + (mStage + 1);
        }

        return name;
    }

    public String placingName()
    {
        return buildingName();
    }

    public String workingName()
    {
        return buildingName();
    }

    private void addBadgeWork()
    {
        // If any badge already exists, no new one is created.
        if (mBadge == null)
        {
            mBadge = new ClickableImage("badge_world_wonder.png");
            mBadge.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    // Touching the badge goes through onClick, like touching the building.
                    onClick();
                }

                @Override
                public void onShouldBeRemoved()
                {
                }
            });
            updateBadgePos();

            // Pulses between scale 1.1 and 0.9, taking 0.5 in total per cycle, until removed.
            CCSequence badgeAction = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f),
                    CCScaleTo.action(0.25f, 0.9f));
            mBadge.runAction(CCRepeatForever.action(badgeAction));

            // Added to the map node at z-order 5 and registered as clickable and secondary so the
            // map can handle it.
            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
            _map.getGraphicsMap().addClickableObject(mBadge, true);
            _map.addSecondaryObject(mBadge);
        }
    }

    public void activateCraft(int craftType)
    {
        // Switching to working also finishes the stage-1 quest outside guest mode.
        setState(STATE_WORKING);
        mActiveCraft = craftType;
    }

    public HashMap<String, Object> dictionary()
    {
        HashMap<String, Object> dict = super.dictionary();
        dict.put("mEnergyCount", mEnergyCount);
        dict.put("mStage", mStage);
        dict.put("mActiveCraft", mActiveCraft);
        return dict;
    }

    public void loadFromDictionary(HashMap<String, Object> dict)
    {
        // Each key must be present as an Integer; a missing key makes the unboxing throw
        // NullPointerException.
        mEnergyCount = (Integer) dict.get("mEnergyCount");
        mStage = (Integer) dict.get("mStage");
        mActiveCraft = (Integer) dict.get("mActiveCraft");
        super.loadFromDictionary(dict);

        // A finished last stage quest forces the wonder to completion on load, even if the saved
        // stage is lower.
        if (ServiceLocator.getQuestService().isQuestFinished("quest_world_wonder_stage_5"))
        {
            if (mStage < MAX_STAGE)
            {
                mStage = MAX_STAGE;
                resetEnergyValue();

                if (mStage == MAX_STAGE)
                {
                    ServiceLocator.getProfileState().getBlueprintManager().deleteBlueprintByParentName("wonder");
                    mEnergyCount = 0;
                    mIsActivated = true;
                    AchievementsLogic.sharedLogic().setValue(1, "count_wonder_completed");
                }

                setState(_state);
            }
        }

        // The badge offset is recomputed for the loaded stage.
        checkBadgePosition();
    }

    public void instantWonderBuild()
    {
        // Jumps straight to completion without stage steps, and cancels all five stage quests.
        mStage = MAX_STAGE;
        ServiceLocator.getProfileState().getBlueprintManager().deleteBlueprintByParentName("wonder");
        mEnergyCount = 0;
        mIsActivated = true;

        ServiceLocator.getQuestService().cancelQuestWithNextStart("quest_world_wonder_stage_1");
        ServiceLocator.getQuestService().cancelQuestWithNextStart("quest_world_wonder_stage_2");
        ServiceLocator.getQuestService().cancelQuestWithNextStart("quest_world_wonder_stage_3");
        ServiceLocator.getQuestService().cancelQuestWithNextStart("quest_world_wonder_stage_4");
        ServiceLocator.getQuestService().cancelQuestWithNextStart("quest_world_wonder_stage_5");
        AchievementsLogic.sharedLogic().setValue(1, "count_wonder_completed");

        setState(_state);
    }

    @Override
    public void removeSelf()
    {
        super.removeSelf();
        // Unregisters the quest activator under the "world_wonder" key.
        ServiceLocator.getQuestService().unRegisterActivator("world_wonder");
    }
}
