/*
 * Models a quest-gated wonder built up through stages 0 to 4. Reaching stage 4 completes it: this
 * unlocks "wonder", activates the building and allows rotation. Once activated, a click either
 * opens a finished chest or shows the wonder window. Crafting runs in state 3: startCraft records
 * a chest kind from 1 to 3, and update completes the craft once the state's elapsed time reaches
 * that kind's time. A pulsing badge then leads to openChest, which grants the reward at once or
 * stores the chest. Energy, stage and active craft are saved; readiness is not.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.Converter;
import com.garsanex.android.common.Counters;
import com.garsanex.android.island.AchievementCounters;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundPlayer;
import com.garsanex.android.island.bonus.Bonus;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.map.Badge;
import com.garsanex.android.island.map.BadgeListener;
import com.garsanex.android.island.map.GameMap;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quests.WonderQuest;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.windows.RewardWindow;
import com.garsanex.android.island.windows.WonderChestWindow;
import com.garsanex.android.island.windows.WonderWindow;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldWonder extends BadgeBuilding implements EnergyHolder {
    /**
     * Static flag that is 1 while a chest window is open; it blocks a second openChest from any
     * instance until a listener resets it.
     */
    private static byte sIsOpeningChest;
    /**
     * Craft kinds 1 to 3 map to these names at index kind minus one.
     */
    public static String[] CHEST_NAMES = {"ww_chest_small", "ww_chest_medium", "ww_chest_large"};
    private int mStage;
    private int mEnergyCount;
    private int mActiveCraft;
    /**
     * Not among the saved keys; after a load, update sets it again once state 3's elapsed time
     * reaches the craft time.
     */
    private boolean mCraftReady;

    public WorldWonder(GameMap map, String type) {
        super(map, type);
        setBadgeImage("quest_badge_build.png");
        updateBadgeOffset();
    }

    @Override
    protected Quest createQuest() {
        return new WonderQuest(this);
    }

    @Override
    public void onActivatedClick() {
        SoundPlayer.play(R.raw.mouse_click);
        if (mCraftReady) {
            openChest();
        } else {
            WonderWindow.show(this);
        }
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isSellable() {
        return false;
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public boolean isRotatable() {
        // Only the finished wonder can be rotated.
        return mStage >= 4;
    }

    @Override
    public boolean isStorable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    private void updateBadgeOffset() {
        // At stage 0 the badge sits 110 units below the sprite top, and at later stages 70. The
        // badge is then moved at once if it exists.
        if (mStage == 0) {
            mBadgeOffset = CGPoint.ccp(0.0F, -110.0F);
        } else {
            mBadgeOffset = CGPoint.ccp(0.0F, -70.0F);
        }
        updateBadgePosition();
    }

    public int getActiveCraft() {
        return mActiveCraft;
    }

    public boolean buyEnergy() {
        boolean bought;
        // The profile decides whether a purchase is possible. On success the wonder's own counter
        // rises by one; otherwise the no-energy window is shown and false is returned.
        if (ServiceLocator.getProfile().canBuyEnergy(-1L)) {
            mEnergyCount++;
            ServiceLocator.getProfile().buyEnergy(-1L);
            bought = true;
        } else {
            WonderChestWindow.showNoEnergy();
            bought = false;
        }
        return bought;
    }

    public void spendEnergy(int amount) {
        // A request larger than the stored energy is ignored entirely, rather than spending part
        // of it.
        if (amount <= mEnergyCount) {
            mEnergyCount -= amount;
        }
    }

    public void addEnergy(int amount) {
        mEnergyCount += amount;
    }

    @Override
    public int getEnergyCount() {
        return mEnergyCount;
    }

    public void nextStage() {
        // Stage 4 is the last one; a call at stage 4 only refreshes the badge offset.
        if (mStage < 4) {
            mStage++;
            // Energy is collected per stage, so each advance starts again from zero.
            resetEnergy();
            if (mStage == 4) {
                ServiceLocator.getProfile().getUnlocks().unlock("wonder");
                mEnergyCount = 0;
                mIsActivated = true;
                AchievementCounters.getInstance().add(1L, "count_wonder_completed");
            }
            // Reapplies the current state so that setState side effects run for the new stage; in
            // state 3 this includes the quest start in the override below.
            setState(mState);
        }
        updateBadgeOffset();
    }

    public void resetEnergy() {
        mEnergyCount = 0;
    }

    public int getCraftTime() {
        // The key is built from the craft kind, so craft 2 reads "craft2_time" and no craft reads
        // "craft0_time".
        String key = String.format("craft%d_time", Integer.valueOf(mActiveCraft));
        return Converter.toInt(mInfo.get(key));
    }

    public int getRequiredEnergy() {
        // Kind 2 needs 9 and kind 3 needs 15; every other value, including 0 and 1, needs 4.
        int energy = 4;
        switch (mActiveCraft) {
            case 2:
                energy = 9;
                break;
            case 3:
                energy = 15;
                break;
            default:
                break;
        }
        return energy;
    }

    public int getCraftTimeLeft() {
        // Clamped at zero once the state has run past the craft time, so 3600 with 4000 elapsed
        // gives 0.
        return Math.max(getCraftTime() - (int) getStateTime(), 0);
    }

    public void openChest() {
        // Requires an active, finished craft and no chest window already open.
        if (mActiveCraft != 0 && mCraftReady && sIsOpeningChest == 0) {
            // Kinds above 3 are treated as the large chest.
            if (mActiveCraft > CHEST_NAMES.length) {
                mActiveCraft = CHEST_NAMES.length;
            }
            String chestName = CHEST_NAMES[mActiveCraft - 1];
            sIsOpeningChest = 1;
            WonderChestWindow.show(chestName, new WonderChestWindow.Listener() {
                @Override
                public void onAction() {
                    // The reward spawn point is the centre of the sprite's content.
                    float x = WorldWonder.this.mSprite.getPositionRef().x;
                    float y = WorldWonder.this.mSprite.getPositionRef().y;
                    CGPoint center = CGPoint.ccp((float) (x + WorldWonder.this.mSprite.getContentSizeRef().width * 0.5),
                            (float) (y + WorldWonder.this.mSprite.getContentSizeRef().height * 0.5));
                    // Both listeners clear the craft, drop the badge and release the static guard,
                    // so a new craft can start.
                    WorldWonder.this.mCraftReady = false;
                    WorldWonder.this.mActiveCraft = 0;
                    WorldWonder.this.removeBadge();
                    WorldWonder.sIsOpeningChest = 0;
                    WorldWonder.giveChestReward(chestName, center);
                }
            }, new WonderChestWindow.Listener() {
                @Override
                public void onAction() {
                    // Keeping the chest puts it in the inventory instead of rolling its reward
                    // now.
                    ServiceLocator.getProfile().getInventory().addItem(chestName, 1L);
                    WorldWonder.this.mCraftReady = false;
                    WorldWonder.this.mActiveCraft = 0;
                    WorldWonder.this.removeBadge();
                    WorldWonder.sIsOpeningChest = 0;
                }
            }, 1);
        }
    }

    public static void giveChestReward(String chestName, CGPoint position) {
        Bonus bonus = Bonus.get("bonus_" + chestName);
        ArrayList drops = ServiceLocator.getBonusManager().createDrop(bonus);
        // One-based number of this drop, counted across all earlier chest openings.
        int dropNumber = Converter.toInt(Long.valueOf(Counters.getInstance()
                .get("ww_new_drop_count"))) + 1;
        // Some drops (first few milestones, then every hundredth) add one money2
        int giveMoney = 0;
        // Below 100, only drops 1, 5, 15, 30 and 60 qualify; from 100 on, only drops 100, 200 and
        // so on do.
        if (dropNumber < 100) {
            switch (dropNumber) {
                case 1:
                case 5:
                case 15:
                case 30:
                case 60:
                    giveMoney = 1;
                    break;
                default:
                    break;
            }
        } else if (dropNumber % 100 == 0) {
            giveMoney = 1;
        }
        // The counter advances before the reward is shown, so the next call sees the following
        // drop number.
        Counters.getInstance().add(1L, "ww_new_drop_count");
        if (giveMoney != 0) {
            // The extra currency is credited here and also appended to the drop list, so the
            // reward window shows it.
            ServiceLocator.getProfile().addMoney2(1L);
            drops.add(new BonusItem("money2", 1));
        }
        RewardWindow.show(drops, chestName, new RewardWindow.Listener() {
            @Override
            public void onClose() {
                int index = 0;
                int previous = 0;
                // Finds the chest's position in CHEST_NAMES; an unknown name falls back to the
                // last checked index, 2.
                while (true) {
                    if (index >= WorldWonder.CHEST_NAMES.length) {
                        index = previous;
                        break;
                    }
                    if (WorldWonder.CHEST_NAMES[index].equals(chestName)) {
                        break;
                    }
                    previous = index;
                    index++;
                }
                // Logged as one-based, so "ww_chest_medium" logs 2 and an unknown name logs 3.
                index++;
                Analytics.getInstance().logEvent("ww_open_bonus", "itemId", Integer.valueOf(index));
                // Drops are spawned on the map only when a position was given.
                if (position != null) {
                    ServiceLocator.getDropManager().spawnDrops(drops, position);
                }
            }
        });
        // Saves as soon as the window is shown, not when it closes.
        ServiceLocator.getGame().save();
    }

    public boolean isCrafting() {
        return mActiveCraft != 0;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Runs on every call with state 3, including startCraft and the reapplication after a
        // stage change, but never in visit mode.
        if (state == 3 && !ServiceLocator.getGame().isVisitMode()) {
            ServiceLocator.getQuestManager().startQuest("quest_world_wonder_stage_1");
        }
    }

    @Override
    public void update() {
        // In visit mode the building does not advance at all, not even through the base update.
        if (!ServiceLocator.getGame().isVisitMode()) {
            super.update();
            switch (mState) {
                case 3:
                    // The mCraftReady check stops later frames from completing the same craft
                    // again.
                    if (mActiveCraft != 0 && !mCraftReady && getStateTime() >= getCraftTime()) {
                        completeCraft();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void finishCraftNow() {
        // Moving the state start earlier by the remaining time makes the elapsed time equal the
        // craft time; for example, with 200 of 600 elapsed the start moves back by 400.
        int remaining = getCraftTime() - (int) getStateTime();
        if (remaining > 0) {
            mStateStartTime -= (double) remaining;
        }
        completeCraft();
    }

    public void completeCraft() {
        // Leaves mActiveCraft set; openChest clears it when the chest is taken.
        mCraftReady = true;
        showReadyBadge();
    }

    public boolean isCraftReady() {
        return mCraftReady;
    }

    @Override
    public String getSpriteName() {
        // Stages 0 to 3 use "world_wonder_stage1" to "world_wonder_stage4", and the finished stage
        // 4 uses "world_wonder".
        return mStage == 4 ? "world_wonder" : "world_wonder_stage" + (mStage + 1);
    }

    @Override
    public String getIconName() {
        return getSpriteName();
    }

    @Override
    public String getTitleName() {
        return getSpriteName();
    }

    private void showReadyBadge() {
        // If a badge of any kind already exists, it is kept and no ready badge is created.
        if (mBadge == null) {
            mBadge = new Badge("badge_world_wonder.png");
            mBadge.setListener(new BadgeListener() {
                @Override
                public void onTap() {
                    // Unlike the base badge, this tap does not check the touch count.
                    WorldWonder.this.onClick();
                }

                @Override
                public void onRelease() {}
            });
            updateBadgePosition();
            CCSequence pulse = CCSequence.actions(CCScaleTo.action(0.25F, 1.1F),
                    CCScaleTo.action(0.25F, 0.9F));
            mBadge.runAction(CCRepeatForever.action(pulse));
            ServiceLocator.getSceneManager().getLayer("map").addChild(mBadge, 5);
            mMap.getDepthSorter().add(mBadge, true);
            mMap.addAnnotation(mBadge);
        }
    }

    public void startCraft(int craft) {
        // The state is set before the craft kind, so the state-3 hook in setState still sees the
        // previous kind.
        setState(3);
        this.mActiveCraft = craft;
    }

    @Override
    public HashMap<String, Object> toDictionary() {
        HashMap<String, Object> map = super.toDictionary();
        map.put("mEnergyCount", mEnergyCount);
        map.put("mStage", mStage);
        map.put("mActiveCraft", mActiveCraft);
        return map;
    }

    @Override
    public void fromDictionary(HashMap<String, Object> map) {
        // The wonder's own fields are read before the base restore and must be present as
        // Integers; the base call then restores the activated flag.
        mEnergyCount = (Integer) map.get("mEnergyCount");
        mStage = (Integer) map.get("mStage");
        mActiveCraft = (Integer) map.get("mActiveCraft");
        super.fromDictionary(map);
        // A save whose final stage quest is already complete but whose stage lags behind is
        // brought to completion, using the same steps nextStage takes on reaching stage 4.
        if (ServiceLocator.getQuestManager().isQuestCompleted("quest_world_wonder_stage_5") && mStage < 4) {
            mStage = 4;
            resetEnergy();
            if (mStage == 4) {
                ServiceLocator.getProfile().getUnlocks().unlock("wonder");
                mEnergyCount = 0;
                mIsActivated = true;
                AchievementCounters.getInstance().add(1L, "count_wonder_completed");
            }
            setState(mState);
        }
        // The restored stage decides the badge offset.
        updateBadgeOffset();
    }

    public void completeWonder() {
        mStage = 4;
        ServiceLocator.getProfile().getUnlocks().unlock("wonder");
        mEnergyCount = 0;
        mIsActivated = true;
        // All five stage quests are marked complete, so the quest chain matches the finished
        // wonder.
        ServiceLocator.getQuestManager().completeQuest("quest_world_wonder_stage_1");
        ServiceLocator.getQuestManager().completeQuest("quest_world_wonder_stage_2");
        ServiceLocator.getQuestManager().completeQuest("quest_world_wonder_stage_3");
        ServiceLocator.getQuestManager().completeQuest("quest_world_wonder_stage_4");
        ServiceLocator.getQuestManager().completeQuest("quest_world_wonder_stage_5");
        AchievementCounters.getInstance().add(1L, "count_wonder_completed");
        setState(mState);
    }

    @Override
    public void onBuilt() {
        super.onBuilt();
        // Reports the wonder to the quest manager by its fixed type name.
        ServiceLocator.getQuestManager().onBuildingBuilt("world_wonder");
    }
}
