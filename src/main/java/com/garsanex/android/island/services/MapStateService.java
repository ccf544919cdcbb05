/*
 * Holds map-level counters for money1, total and used staff and energy, and chest add and remove
 * times. canApplyStaff, canApplyEnergy and canApplyMoney1 let callers test an amount before
 * changing it.
 */
package com.garsanex.android.island.services;

public interface MapStateService {

    void setChestTimes(int add, int remove);
    int nextChestAddTime();
    int nextChestRemoveTime();
    void resetChestTime();

    long getMoney1();

    boolean canApplyStaff(int staff);
    boolean canApplyEnergy(int energy);
    boolean canApplyMoney1(long amount);

    void applyTotalEnergy(int energy);
    void applyTotalStaff(int staff);
    void applyMoney1(long amount);

    void applyUsedEnergy(int energy);
    void applyUsedStaff(int staff);

    long levelUpMoney1(int level);

    int getTotalStaff();
    int getUsedStaff();
    int getTotalEnergy();
    int getUsedEnergy();
}
