/*
 * Player profile state. It covers level and experience, three currencies, regular, minigame and
 * per-state PvP energy with refill timers, chest pursuit points, social-network flags and user
 * ids, and getters for the buffs, boss, resource, blueprint, gift-box and chest managers.
 * Resources commonly come in pairs where canApply tests an amount and apply changes it. Energy,
 * minigame energy and PvP energy also offer tryToApply, which returns a boolean.
 */
package com.garsanex.android.island.services;

import android.content.Context;

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.BuffGiftBoxManager;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.ContentManager;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.map.ChestsManager;

import java.util.ArrayList;
import java.util.HashMap;

public interface ProfileStateSevice {

    int getLevel();
    void applyExp(long exp);

    long timeTillRefill();
    long timeTillRefillMinigameEnergy();
    /**
     * PvP energy is kept per state string, so every PvP call takes that key.
     */
    long timeTillRefillPvPEnergy(String state);

    boolean canApplyChestPursuitPoints(int countPointsToErase, String type);
    /**
     * Applying pursuit points takes an int x and a param string that the canApply check does not.
     */
    void applyChestPursuitPoints(int value, String type, int x, String param);

    int getChestPursuitPoints(String stateId);
    /**
     * Deprecated, so callers compiling against it get a warning; it returns a long, while the
     * keyed overload returns an int per state.
     */
    @Deprecated
    long getChestPursuitPoints();
    void resetChestPursuitPoints(String stateId);

    void startMinigameEnergyTimer();
    void startEnergyTimer();
    long maxEnergy();
    long maxMinigameEnergy();
    void refillEnergy();
    void refillMinigameEnergy();
    void stopMinigameEnergyTimer();
    void stopEnergyTimer();

    void refillPvPEnergy(String state);
    /**
     * Without a state key this returns the whole map; the overload below returns one int per
     * state.
     */
    HashMap<String, Object> getPvPEnergy();
    void stopPvPEnergyTimer(String state);
    void startPvPEnergyTimer(String state);

    boolean canApplyEnergy(long energy);
    boolean canApplyMinigameEnergy(long energy);
    boolean tryToApplyEnergy(long energy);
    boolean tryToApplyMinigameEnergy(long energy);

    void facebookRegistered();
    void twitterRegistered();
    int getFlags();

    void applyMoney1(long money);
    boolean canApplyMoney1(long amount);
    boolean isEnigmaBoxActive();

    ArrayList<Integer> getRandomEventRepairExp();
    void applyExpToNextLevel();

    void applyPvPEnergy(String state, int count);
    boolean tryToApplyPvPEnergy(String state, int count);

    boolean canApplyPvPEnergy(String state, int count);

    void applyResources(HashMap<String, Object> item);
    boolean canApplyResources(HashMap<String, Object> item);

    void applyResources(ArrayList<HashMap<String, Object>> resources);
    boolean canApplyResources(ArrayList<HashMap<String, Object>> resources);

    int getPvPEnergy(String state);
    void checkPvPEnergy();

    String getSaveID();

    void setLevelUpFacebookChecked(boolean val);
    boolean isLevelUpFacebookChecked();

    void applyMoney2(long count, boolean ys);
    void applyMoney2(long count);

    /**
     * Deprecated in favour of the applyMoney2 overloads above; callers compiling against it get a
     * warning.
     */
    @Deprecated
    void addMoney2(long money);

    /**
     * With checkOnly the same call can test an item; the boolean result reports the outcome.
     */
    boolean applyCommonItem(HashMap<String, Object> item, boolean checkOnly);
    boolean applyCommonItem(HashMap<String, Object> item);
    long getEnergy();

    void applyEnergy(long energy);
    void applyMinigameEnergy(long energy);
    void applyMoney1(long energy, boolean removeOnBoolean);

    long getMoney1();
    /**
     * Deprecated next to the applyMoney1 overloads; the parameter name energy is kept as it
     * stands.
     */
    @Deprecated
    void addMoney1(long energy);

    ArrayList<Integer> getRandomEventCollectExp();

    ContentManager contentManager();

    int refillPvPEnergyPeriod(String stateId);

    /**
     * Flags travel as one int, with getFlags above as the reader.
     */
    void resetFlags(int flags);
    void setFlags(int flags);

    void facebookLogout();

    void twitterLogout();

    void vkLogout();

    void vkRegistered();

    long getExp();
    /**
     * getExpForLevel maps a level to an exp amount, and expToLevel maps an exp amount back to a
     * level.
     */
    long getExpForLevel(int value);
    int getLevelCount();
    long levelUpMoney1(int value);

    long levelUpMoney2(int value);

    long expToNextLevel();

    /**
     * Returned as a float, unlike the long exp values.
     */
    float expPart();

    int expToLevel(long exp);

    void checkArtType(HashMap<String, Object> event);

    String determineResourceType(String event);

    boolean isLevelUpTwitterChecked();

    void setLevelUpTwitterChecked(boolean val);

    boolean isLevelUpVKChecked();

    void setLevelUpVKChecked(boolean val);

    void setSecondIslandValidFlag(boolean val);
    boolean getSecondIslandValidFlag();

    long getLastGameTime();

    void setLastGameTime(long val);

    void setTwitterUserId(String userId);
    String getTwitterUserId();

    void setFacebookUserId(String userId);
    String getFacebookUserId();

    void setFacebookAppUserID(String userId);
    String getFacebookAppUserID();

    /**
     * Without a state this returns the whole map; with a state it returns one int.
     */
    HashMap<String, Object> maxPvPEnergy();
    int maxPvPEnergy(String state);

    /**
     * Needs an Android Context; the resulting id is read back with getSaveID.
     */
    void generateSaveID(Context context);

    long getMoney3();

    long getMinigameEnergy();

    long getMoney2();

    BuffsManager getBuffsManager();
    void applyMoney3(long count);
    boolean canApplyMoney2(long amount);
    /**
     * Money3 has a canApply check here, and applyMoney3 sits just above it.
     */
    boolean canApplyMoney3(long countOfRes);

    void setRelease(boolean val);
    boolean isRelease();

    void checkActionEnergy();

    void setAuthCode(String code);
    String getAuthCode();

    void setVkGroupRewardGet(boolean val);
    boolean getVkGroupRewardGet();

    BlueprintsManager getBlueprintManager();

    BossManager getBossManager();
    ResourceManager getResourceManager();

    /**
     * The only setter for the enigma box state that isEnigmaBoxActive reads.
     */
    void setEnigmaBoxEnabled(boolean enigmaBoxEnabled);

    BuffGiftBoxManager getGiftBoxManager();
    ChestsManager getChestsManager();

    /**
     * Returns social groups as an untyped map keyed by string.
     */
    HashMap<String, Object> getSocialGroups();
}
