/*
 * One row of a bonus table: load fills it from a config map, and rollRewards turns it into zero or
 * more RewardItems. A roll first passes a probability test drawn from the caller's Random and
 * every restriction condition. It then rolls a count between minCount and maxCount and branches on
 * the lowercased type. Blueprint types consult the user profile's BlueprintManager. The "bonus"
 * and "bonus_dict" types recurse into BonusTable.roll with the same counter key, so each nested
 * roll also advances that stored counter.
 */
package com.garsanex.android.island.bonus2;

import android.util.Log;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CollectionUtils;
import com.garsanex.android.island.condition.ConditionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BonusEntry {

    private String type;
    private String value;
    /**
     * Holds a nested table description for the "bonus_dict" type; load replaces it only when the
     * key is present, otherwise it keeps its earlier value.
     */
    private HashMap<String, Object> bonusDict = new HashMap<>();

    /**
     * Chance that a roll yields anything at all; a value of 1 or more always passes, because
     * nextDouble is below 1.
     */
    private double probability = 1.0f;
    private int minCount = 1;
    private int maxCount = 1;
    /**
     * Weights up to 1e-4 make BonusTable roll this entry unconditionally, while positive weights
     * compete in its single weighted pick.
     */
    private double weight = 0;

    private ArrayList<String> restrictions;
    private HashMap<String, Object> params;

    private boolean flagged;

    public void load(HashMap<String, Object> params) {
        // The type is lowercased so config casing does not matter to the string branches in
        // rollRewards; a missing "type" key throws NullPointerException here.
        type = ((String) params.get("type")).toLowerCase();
        value = ((String) params.get("value"));

        // Each optional numeric key falls back to its default when absent, so reloading an entry
        // also resets values that an earlier load had set.
        Object o = params.get("min_count");
        if (o != null) {
            minCount = CommonUtils.toInt(o);
        } else {
            minCount = 1;
        }

        o = params.get("max_count");
        if (o != null) {
            maxCount = CommonUtils.toInt(o);
        } else {
            maxCount = 1;
        }

        o = params.get("weight");
        if (o != null) {
            weight = CommonUtils.toDouble(o);
        } else {
            weight = 0;
        }

        o = params.get("probability");
        if (o != null) {
            probability = CommonUtils.toDouble(o);
        } else {
            probability = 1.0f;
        }

        // Unlike bonusDict, restrictions and params are overwritten on every load and become null
        // when their keys are absent.
        restrictions = (ArrayList<String>) params.get("restrictions");
        this.params = (HashMap<String, Object>) params.get("params");

        if (params.containsKey("bonus_dict")) {
            bonusDict = (HashMap<String, Object>) params.get("bonus_dict");
        }
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Returns an empty list when the probability test or a restriction fails. The rolled count
     * means different things per type: the amount for resources and money, the count field for
     * blueprint items, and the number of draws or nested rolls for scrolls and tables.
     */
    public ArrayList<RewardItem> rollRewards(Random rnd, String counterKey) {
        ArrayList<RewardItem> result = new ArrayList<>();

        if (!passesProbability(rnd) || !checkRestrictions()) {
            return result;
        }

        // The count is rolled once here; the "id" branch ignores it and rolls again.
        int count = rollCount();

        // This Random and the other new Random instances below are unseeded, so choices made with
        // them cannot be reproduced from the counter-based seed in rnd.
        Random random = new Random();
        if (type.equals("box_in_box")) {
            result.add(new RewardItem(type, count, value));
        } else if (type.equals("resource") ||
                type.equals("cert") ||
                type.equals("recipe") ||
                type.equals("chest_bonus") ||
                type.equals("boss_chest_bonus") ||
                type.equals("bonus_chest")) {
            result.add(new RewardItem(type, count, value));
        } else if (type.equals("blueprint")) {
            // A whole blueprint carries amount 0, and its quantity travels in the count field.
            result.add(new RewardItem(type, 0, value, count));
        } else if (type.equals("blueprint_part")) {
            // A valid "blueprint_part_num" in params fixes the part; otherwise the result is -1
            // and a part is chosen below.
            int blueprintPartNum = getBlueprintPartNum();

            if (blueprintPartNum == -1) {
                BlueprintManager p = ServiceLocator.getUserProfile().getBlueprintManager();
                int partCount = p.getPartCount(value);

                // For "wonder" and "base", only parts the player still lacks are candidates, and
                // with none missing the number stays -1 and nothing is added; other names draw
                // uniformly from 1..partCount, and nextInt throws if partCount is 0 or less.
                if (value.equals("wonder") || value.equals("base")) {
                    ArrayList<Integer> missingParts = p.getMissingPartIndices(value);
                    if (missingParts.size() > 0) {
                        Random r = new Random();
                        blueprintPartNum = missingParts.get(r.nextInt(missingParts.size()));
                    }
                } else {
                    blueprintPartNum = new Random().nextInt(partCount) + 1;
                }
            }

            if (blueprintPartNum != -1) {
                result.add(new RewardItem(type, blueprintPartNum, value, count));
            }
        } else if (type.equals("rand_blueprint_part")) {
            BlueprintManager p = ServiceLocator.getUserProfile().getBlueprintManager();
            ArrayList<String> allBlueprintNames = p.getBlueprintNamesFiltered(false, false);

            // With a non-empty "blueprints" list in params, one blueprint is picked by weight, and
            // then a zero-based index is picked by weight from its "parts" list; index 2 means
            // part 3, which is dropped if it exceeds the blueprint's part count.
            ArrayList paramsBlueprints = params != null ? (ArrayList) params.get("blueprints") : null;
            if (paramsBlueprints != null && paramsBlueprints.size() > 0) {

                HashMap<String, Object> h = (HashMap<String, Object>) paramsBlueprints.get(CollectionUtils.pickWeighted(paramsBlueprints));
                String name = (String) h.get("name");

                ArrayList partNumbers = (ArrayList) h.get("parts");

                int blueprintPartCount = p.getPartCount(name);

                int partNumberIndex = CollectionUtils.pickWeighted(partNumbers);
                int partNumber = partNumberIndex + 1;

                if (partNumber >= 1 && partNumber <= blueprintPartCount) {
                    result.add(new RewardItem(type, partNumber, name, count));
                }
            } else {
                // Without that list, any name from the filtered blueprint list is drawn uniformly,
                // and nextInt throws if that list is empty.
                String blueprintName = allBlueprintNames.get(random.nextInt(allBlueprintNames.size()));
                int blueprintPartCount = p.getPartCount(blueprintName);

                int blueprintPartNum = new Random().nextInt(blueprintPartCount) + 1;
                if (blueprintPartNum >= 1 && blueprintPartNum <= blueprintPartCount) {
                    result.add(new RewardItem(type, blueprintPartNum, blueprintName, count));
                }
            }
        } else if (type.equals("rand_scroll")) {
            // The value holds the scroll level as decimal text; a parse failure is logged and
            // leaves -1, so no scrolls are given.
            int scrollLevel = -1;
            try {
                scrollLevel = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                Log.e(getClass().getName(), "rand_scroll : error parsing scroll level : " + value);
            }

            if (scrollLevel >= 0) {
                ArrayList<String> rolls = ServiceLocator.getUserProfile().getScrollManager().getRollsForLevel(scrollLevel);
                // The excluded names are removed from the very list object returned by the scroll
                // manager.
                rolls = removeExcluded(rolls);

                if (rolls.size() > 0) {
                    Random r = new Random();
                    HashMap<String, Integer> scrollCounters = new HashMap<>();

                    // There are count draws with replacement, tallied per name; for example, count
                    // 3 drawing A, B, A gives one item for A with amount 2 and one for B with
                    // amount 1, in HashMap iteration order.
                    for (int i = 0; i < count; i++) {
                        int index = r.nextInt(rolls.size());
                        String rollName = rolls.get(index);
                        Integer counter = scrollCounters.get(rollName);
                        if (counter == null) {
                            scrollCounters.put(rollName, new Integer(1));
                        } else {
                            scrollCounters.put(rollName, counter + 1);
                        }
                    }

                    for (String rollName : scrollCounters.keySet()) {
                        result.add(new RewardItem(type, scrollCounters.get(rollName), rollName));
                    }
                }
            }
        } else if (type.equals("money1")) {
            result.add(new RewardItem(type, count));
        } else if (type.equals("money2")) {
            result.add(new RewardItem(type, count));
        } else if (type.equals("bonus")) {
            // The named table is looked up again on each pass, and each nested roll builds its
            // Random from counterKey, so the counter rises once per pass.
            for (int i = 0; i < count; i++) {
                BonusTable bonusTable = BonusTable.loadByName(value);
                ArrayList<RewardItem> rewards = bonusTable.roll(counterKey);
                result.addAll(rewards);
            }
        } else if (type.equals("bonus_dict")) {
            for (int i = 0; i < count; i++) {
                BonusTable bonusTable = new BonusTable();
                // The generated key only sets the nested table's sourceName; the time and the hash
                // just vary it between calls.
                bonusTable.fillFromMap(bonusDict, "bonus_dict_" + bonusDict.hashCode() + "_" + String.valueOf(System.currentTimeMillis()));
                ArrayList<RewardItem> rewards = bonusTable.roll(counterKey);
                result.addAll(rewards);
            }
        } else if (type.equals("exp")) {
            result.add(new RewardItem(type, count));
        } else if (type.equals("id")) {
            // Rolls its own count, separate from the count rolled above.
            result.add(new RewardItem(type, rollCount(), value));
        }

        return result;
    }

    /**
     * Removes each listed name by value; List.remove(Object) drops only the first occurrence and
     * ignores absent names, and the same list is returned.
     */
    private ArrayList<String> removeExcluded(ArrayList<String> rolls) {
        //Исключаем следующие рушки
        rolls.remove("roll_sell_2");

        rolls.remove("roll_time_4");
        rolls.remove("roll_economy_4");
        rolls.remove("roll_economy_5");

        rolls.remove("roll_profit_4");
        rolls.remove("roll_expeditions_0");
        rolls.remove("roll_expeditions_1");
        rolls.remove("roll_expeditions_2");
        rolls.remove("roll_expeditions_3");

        return rolls;
    }

    /**
     * Returns the configured part number only if it lies within 1..partCount for the blueprint
     * named by value. It returns -1 when params or the key is missing or the number is out of
     * range, and a non-Number value throws ClassCastException.
     */
    public int getBlueprintPartNum() {
        if (params == null) {
            return -1;
        }

        Number n = (Number) params.get("blueprint_part_num");
        if (n == null) {
            return -1;
        }

        int blueprintPartNum = n.intValue();
        BlueprintManager p = ServiceLocator.getUserProfile().getBlueprintManager();
        int partCount = p.getPartCount(value);

        if (blueprintPartNum < 1 || blueprintPartNum > partCount) {
            return -1;
        }

        return blueprintPartNum;
    }

    /**
     * Equal bounds return that value, and a max below the min returns 1; otherwise the call uses
     * CommonUtils.randomInt with the max plus 1, so min 2 and max 5 pass (2, 6).
     */
    public int rollCount() {
        int range = maxCount - minCount;
        if (range == 0) {
            return maxCount;
        } else if (range < 0) {
            return 1;
        } else {
            return Integer.valueOf(CommonUtils.randomInt(minCount, maxCount + 1));
        }
    }

    /**
     * Every listed condition must be met; the loop stops at the first unmet one, and a null or
     * empty list passes.
     */
    private boolean checkRestrictions() {
        if (restrictions == null) {
            return true;
        }

        boolean meet = true;

        for (String key : restrictions) {
            ConditionGroup c = ConditionGroup.loadByKey(key);
            if (!c.isMet()) {
                meet = false;
                break;
            }
        }

        return meet;
    }

    /**
     * This always consumes one value from rnd, even when probability is 1, which shifts the
     * sequence that later entries sharing rnd will see.
     */
    private boolean passesProbability(Random rnd) {
        double p = rnd.nextDouble();
        return p < probability;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Creates params on first use, so entries built in code can carry keys such as
     * "blueprint_part_num" for getBlueprintPartNum.
     */
    public void putParam(String name, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }

        params.put(name, value);
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
