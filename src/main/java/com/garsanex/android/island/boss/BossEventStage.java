/*
 * Models a boss tied to one stage of a multi-stage event: its stage number comes from the boss's
 * custom data under "eventStage", and eventStageEnable compares it with the event's "currentStage"
 * option. openWindow only opens when that check passes. reset and setStatus both post
 * "NotifyWeaponWalkerRemove" for this boss, on reset and on death.
 */
package com.garsanex.android.island.boss;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.Weapon;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class BossEventStage extends Boss {
    /**
     * Stays at INCORRECT_STAGE when the custom data has no "eventStage" entry, so the equality
     * branch of eventStageEnable can then never enable this boss.
     */
    private int mStage = -2;
    public final static int INCORRECT_STAGE = -2;


    public BossEventStage(String id, long uniqId, boolean newBoss) {
        super(id, uniqId, newBoss);

        HashMap<String, Object> customData =   BossManager.getCustomData(id);
        if(customData.containsKey("eventStage")) {
            mStage = AndroidHelpers.getIntValue(customData.get("eventStage"));
        }
    }


    @Override
    public void openWindow() {
        if(eventStageEnable()) {
            super.openWindow();
        }
    }


    @Override
    public void reset() {
        mHealth = mHealthMax;
        // After a reset, a boss that can be fought until the event ends is ready again, while any
        // other boss is disabled.
        if(mCanFightUntilEnd) {
            setStatus(BOSS_STATUS_READY);
        } else {
            setStatus(BOSS_STATUS_DISABLE);
        }
        mBattleId = 0;
        mHitsCount = 0;
        mTimeBossWillReset = 0;
        mTimeChestGeneration = 0;

        mBossChestStatus = BOSS_CHEST_STATUS_WAIT;

        mFighters = null;

        mIsPublic = 0;

        for(Weapon m : mWeapons) {
            m.reset();
        }

        NotificationCenter.defaultCenter().postNotification("NotifyWeaponWalkerRemove", id(), null);
    }




    @Override
    public void setStatus(int status) {
        super.setStatus(status);
        if(status() == BOSS_STATUS_DEAD) {
            NotificationCenter.defaultCenter().postNotification("NotifyWeaponWalkerRemove", id(), null);
        }
    }

    @Override
    public boolean eventStageEnable() {
        Event event = ServiceLocator.getEvents().event(mEventId);
        // A missing event is treated as enabled.
        if(event == null) {
            return true;
        }

        int currentStage = INCORRECT_STAGE;
        if(event.getOptions().containsKey("currentStage")) {
            currentStage = AndroidHelpers.getIntValue(event.getOptions().get("currentStage"));
        }

        boolean equals;
        if ((currentStage != INCORRECT_STAGE && mStage != INCORRECT_STAGE) && currentStage == mStage) {
            equals = true;
        } else {
            equals = false;
        }
        // Example: with mStage 2 and currentStage 3, the result is true only if the boss is dead
        // or mCanFightUntilEnd is set; with currentStage 1 it falls through to equals and gives
        // false.
        if(currentStage > mStage) {
            boolean kClose = false;

            if(status() == BOSS_STATUS_DEAD || mCanFightUntilEnd) {
                kClose = true;
            }
            return kClose;
        }

        return equals;
    }

    @Override
    public int getLeftTimeForBossEvent() {
        Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
        int period = 0;

        if(event != null) {
            // Uses seconds on both sides, taking timeEnd() as epoch seconds; the result stays 0
            // when no active event has this id.
            period = (int)(event.timeEnd() - System.currentTimeMillis() / 1000);
        }

        return period;
    }


}
