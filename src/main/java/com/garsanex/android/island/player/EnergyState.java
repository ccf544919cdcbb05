/*
 * Holds a player's energy and staff pools, each as a total and a used amount. It also holds the
 * next times a water chest appears and disappears, and exposes all of these through the Counter
 * interface's generic getters and setters. toMap and fromMap save and restore the six values under
 * fixed keys, and restoring re-aligns the chest times with the current game time. Chest intervals
 * come from the waterChest setting's times list, picked by the game controller's current tick.
 */
package com.garsanex.android.island.player;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.BuffManager;
import com.garsanex.android.island.services.Counter;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class EnergyState implements Counter {
    private int energy;
    private int usedEnergy;
    private int staff;
    private int usedStaff;
    /**
     * Chest times are in the same units as GameTimer.getCurrentTime, cast to int.
     */
    private int nextAddTime;
    private int nextRemoveTime;

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap();
        result.put("energy", this.energy);
        result.put("usedEnergy", this.usedEnergy);
        result.put("staff", this.staff);
        result.put("usedStaff", this.usedStaff);
        result.put("nextChestAddTime", this.nextAddTime);
        result.put("nextChestRemoveTime", this.nextRemoveTime);
        return result;
    }

    public void fromMap(HashMap<String, Object> data) {
        // Every key must be present and hold an Integer, or the cast or unboxing fails.
        this.energy = ((Integer) data.get("energy")).intValue();
        this.usedEnergy = ((Integer) data.get("usedEnergy")).intValue();
        this.staff = ((Integer) data.get("staff")).intValue();
        this.usedStaff = ((Integer) data.get("usedStaff")).intValue();
        this.nextAddTime = ((Integer) data.get("nextChestAddTime")).intValue();
        this.nextRemoveTime = ((Integer) data.get("nextChestRemoveTime")).intValue();
        updateChestTimes();
    }

    @Override
    public int getIndex() {
        return this.nextAddTime;
    }

    @Override
    public int getOffset() {
        return this.nextRemoveTime;
    }

    private int getAddInterval() {
        HashMap<String, Object> chestSettings = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("waterChest");
        ArrayList<HashMap<String, Object>> timesData = (ArrayList) chestSettings.get("times");
        // The times list is indexed by the current tick, so the tick must be a valid index into
        // it.
        return ((Integer) ((HashMap<String, Object>) timesData.get(ServiceLocator.getGameController().getTick()))
                .get("nextChestAddTime")).intValue();
    }

    private int getRemoveInterval() {
        HashMap<String, Object> chestSettings = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("waterChest");
        ArrayList<HashMap<String, Object>> timesData = (ArrayList) chestSettings.get("times");
        return ((Integer) ((HashMap<String, Object>) timesData.get(ServiceLocator.getGameController().getTick()))
                .get("nextChestRemoveTime")).intValue();
    }

    public void resetChestTimes() {
        this.nextAddTime = ((int) GameTimer.getCurrentTime()) + getAddInterval();
        // The remove time counts from the add time, not from now.
        this.nextRemoveTime = this.nextAddTime + getRemoveInterval();
        updateChestTimes();
    }

    public void updateChestTimes() {
        int unixtime = (int) GameTimer.getCurrentTime();
        // A zero in either time means unset, so both are rebuilt from now.
        if (this.nextAddTime == 0 || this.nextRemoveTime == 0) {
            this.nextAddTime = unixtime + getAddInterval();
            this.nextRemoveTime = this.nextAddTime + getRemoveInterval();
        } else {
            // Otherwise the add/remove cycle rolls forward until removal is no earlier than now:
            // add 100, remove 150, now 400, add interval 200, remove interval 50 passes through
            // add 350, then ends with remove 400.
            while (this.nextRemoveTime < unixtime) {
                this.nextRemoveTime = this.nextAddTime + getRemoveInterval();
                if (this.nextRemoveTime < unixtime) {
                    this.nextAddTime = this.nextRemoveTime + getAddInterval();
                }
            }
        }
    }

    @Override
    public void reset() {
        // The next chest is placed 5 units from now rather than one add interval away, and
        // updateChestTimes is not called.
        this.nextAddTime = ((int) GameTimer.getCurrentTime()) + 5;
        this.nextRemoveTime = this.nextAddTime + getRemoveInterval();
    }

    @Override
    public int getStep() {
        return this.staff;
    }

    @Override
    public int getCount() {
        return this.usedStaff;
    }

    public boolean canTakeStaff(int value) {
        // True when free staff (total minus used) plus the change stays at or above zero, so a
        // negative value tests a withdrawal.
        return (this.staff - this.usedStaff) + value >= 0;
    }

    @Override
    public void setStep(int step) {
        // Both staff setters adjust rather than replace: setStep adds to the total, and setCount
        // subtracts from used staff.
        this.staff += step;
    }

    @Override
    public void setCount(int count) {
        this.usedStaff -= count;
    }

    @Override
    public int getMaxCount() {
        return this.energy;
    }

    @Override
    public int getMin() {
        return this.usedEnergy;
    }

    @Override
    public boolean isAtLimit(int value) {
        // Same test as canTakeStaff, applied to the energy pool.
        return (this.energy - this.usedEnergy) + value >= 0;
    }

    @Override
    public void setMaxCount(int count) {
        BuffManager buffs;
        int prevEnergy = this.energy;
        this.energy += count;
        // The new total goes to the achievement counter before the buff state is touched.
        AchievementManager.getInstance().setCounter(this.energy, "count_total_energy");
        buffs = ServiceLocator.getUserProfile().getStatistics();
        // This marks dirty only when used energy was below the old total but is above the new one:
        // total 10, used 8, count -3 gives total 7, so dirty.
        if (!(this.usedEnergy >= prevEnergy || this.usedEnergy <= this.energy)) {
            buffs.setDirty(true);
        }
        // While the primary timer is not due, any dirty flag is cleared again at once.
        if (!buffs.isPrimaryTimerDue()) {
            if (buffs.isDirty()) {
                buffs.setDirty(false);
            }
        }
    }

    @Override
    public void setMin(int min) {
        // Subtracts from used energy, so a negative argument spends energy.
        this.usedEnergy -= min;
    }
}
