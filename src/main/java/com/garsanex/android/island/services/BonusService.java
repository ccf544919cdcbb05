/*
 * Declares the contract for a bonus component. It registers and removes named bonuses and buffs,
 * queues a roll, applies a Bonus to produce drop items, and reads back integer values and start
 * times by name or parameter. applyBonus returns a list of BonusDropItem, which is the type
 * applyDropItems accepts, and applyDropItem takes one such item, so drop results can be passed
 * straight on. Untyped ArrayList<Object> and HashMap<String, Object> arguments leave the shape of
 * bonus, buff and instant-bonus entries to the implementation.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusApplyInterface;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.map.Building;

import java.util.ArrayList;
import java.util.HashMap;

public interface BonusService {

    void addBonus(String name);
    void removeBonus(String name);
    int valueForBonus(String name);

    void addRollBonus(String name);
    void setCurrentRoll(String name);
    /**
     * applyRoll takes no argument, so whatever it applies must come from state held by the
     * implementation.
     */
    void applyRoll();

    void applyBuff(String name, long time);

    ArrayList<BonusDropItem> applyBonus(Bonus bonus);
    ArrayList<BonusDropItem> applyBonus(Bonus bonus, String parameter);
    void applyDropItems(ArrayList<BonusDropItem> dropItems);

    /**
     * Deprecated, so callers compiling against it get a warning; unlike the other applyBonus
     * overloads it returns a String instead of a drop-item list.
     */
    @Deprecated
    String applyBonus(Bonus bonus, String parameter, boolean multiply, int bonusValue);

    ArrayList<BonusItem> getAllElementsList(HashMap<String, Object> bonusList);

    boolean allRollBonusesCanBeApplied(Building roller);

    long startTimeForBuffParam(String param);

    void applyBuffs(ArrayList<Object> buffs, long timeLeft);

    void addInstantBonus(HashMap<String, Object> bonus, BonusApplyInterface delegate);

    ArrayList<HashMap<String, Object>> selectRandomBonusAndSave(String name);

    HashMap<String, Object> getBonusesForParam(String name);

    int valueForBuffParam(String param);

    void addBonuses(ArrayList<Object> bonuses);

    void applyDropItem(BonusDropItem bonus);

    /**
     * This overload picks elements by a type string, while the one above takes a raw bonus map.
     */
    ArrayList<BonusItem> getAllElementsList(String bonusType);

    void removeBuff(String name);

    void removeBuffs(ArrayList<Object> buffs);

    String paramForBonus(String bonusId);

    void onInstantBonusApplied(String type, Object param);
    int instantBonusValue(String type, Object param);

    int valueForBuffParam(String param, String subParam);

    long startTimeForBuffParam(String param, String subParam);

    void removeBonuses(ArrayList<Object> bonuses);

    void removeBonusesForParam(String param);

    void checkAfterBuff(String param);

    int valueForBonusParam(String param);
}
