/*
 * Rolls a table of BonusEntry rows into RewardItems. fillFromMap loads the entries and the table
 * restrictions. roll checks those restrictions and seeds a Random from the user id and a per-key
 * counter. It then gives every near-zero-weight entry its own roll and picks one positive-weight
 * entry by cumulative weight. Because the counter is stored and advanced on each roll, repeated
 * rolls with one key differ but are repeatable for the same user and counter value.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.condition.ConditionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Оболочка над списком бонусов. Хранит список возможных бонусов и их веса.
 * Бонусы с нулевым весом разыгрываются всегда, из остальных по весу выбирается один.
 */
public class BonusTable {

    private String sourceName;

    protected ArrayList<BonusEntry> items = new ArrayList<>();
    private ArrayList<Object> restrictions;
    /**
     * Set to the value of the entry chosen by the weighted pick; it is not cleared when no entry
     * is picked.
     */
    private String selectedValue;

    public static BonusTable loadByName(String key) {
        return GameConfig.getBonus(key);
    }

    public static BonusTable loadFromMap(HashMap<String, Object> params) {
        return GameConfig.getBonusFromMap(params);
    }

    public void fillFromMap(HashMap<String, Object> params, String key) {
        sourceName = key;
        items.clear();

        // A missing "items" key throws NullPointerException; each map becomes a freshly loaded
        // BonusEntry.
        for (HashMap<String, Object> m : (ArrayList<HashMap<String, Object>>)params.get("items")) {
            BonusEntry entry = new BonusEntry();
            entry.load(m);
            items.add(entry);
        }

        restrictions = (ArrayList<Object>) params.get("restrictions");
    }

    public ArrayList<RewardItem> rollDefault() {
        return roll("default_counter_for_bonus_apply");
    }

    public ArrayList<RewardItem> roll(String counterKey) {
        ArrayList<RewardItem> result = new ArrayList<>();

        if (!checkRestrictions()) {
            return result;
        }

        Random rnd = createRandom(counterKey);

        double weightSum = 0;
        for (BonusEntry item : items) {
            double w = item.getWeight();
            weightSum += w;

            // Weights up to 1e-4 get a guaranteed roll yet still add to weightSum, and a tiny
            // positive weight such as 0.00005 also takes part in the weighted pick, because only
            // weights of 0 or less are skipped there.
            if (w <= 1e-4) {
                result.addAll(item.rollRewards(rnd, counterKey));
            }
        }

        if (weightSum > 0) {
            // For weights 0, 2 and 3 the sum is 5; a point of 3.4 falls in [2, 5) and selects the
            // third entry, while the zero-weight entry was already rolled above.
            double point = weightSum * rnd.nextDouble();

            double s = 0;
            for (BonusEntry item : items) {
                if (item.getWeight() <= 0) {
                    continue;
                }

                double ns = s + item.getWeight();
                if ((s <= point) && (point < ns)) {
                    selectedValue = item.getValue();
                    result.addAll(item.rollRewards(rnd, counterKey));
                    break;
                }

                s = ns;
            }
        }

        return result;
    }

    public boolean checkRestrictions() {
        if (restrictions != null) {
            boolean meet = true;

            for (Object o : restrictions) {
                ConditionGroup c;
                if (o instanceof String)
                    c = ConditionGroup.loadByKey((String) o);
                else
                    c = ConditionGroup.parse((HashMap<String, Object>) o);

                if (!c.isMet()) {
                    meet = false;
                    break;
                }
            }

            return meet;
        } else {
            return true;
        }
    }

    public void addItem(BonusEntry entry) {
        items.add(entry);
    }

    public ArrayList<BonusEntry> getItems() {
        return items;
    }

    public static Random createRandom(String counterKey) {
        // The seed is the user id hash times the incremented counter, promoted to long; for
        // example, hash 7 and a stored counter of 4 give counter 5 and seed 35. The new counter is
        // saved before returning, so it advances even if the Random goes unused.
        int seed = ServiceLocator.getUserProfile().getUserId().hashCode();

        long counter = AchievementManager.getInstance().getCounter(counterKey);
        ++counter;

        Random rnd = new Random(CommonUtils.toLong(Long.valueOf(seed * counter)));
        AchievementManager.getInstance().setCounter(counter, counterKey);
        return rnd;
    }
}
