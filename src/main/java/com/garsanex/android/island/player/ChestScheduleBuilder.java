/*
 * Builds a list of times at which bonuses appear. For each level below the player's current rank,
 * it reads from the named setting how many bonuses that level gets. It then spreads them evenly
 * across the span between that level's recorded start and end.
 */
package com.garsanex.android.island.player;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public final class ChestScheduleBuilder {

    public static ArrayList<Integer> buildSchedule(String bonusName) {

        // Per-level bonus counts from settings
        ArrayList<Integer> shakeTimes = CommonUtils.parseIntList((String) ServiceLocator.getSettingsReader().getSetting(bonusName));
        ArrayList<Integer> result = (ArrayList<Integer>)new ArrayList(shakeTimes.size());

        int shakeLevel = ServiceLocator.getUserProfile().getRank();
        // Levels run from 1 to rank minus 1, so entry 0 of the setting list is never read, and a
        // rank of 1 or less returns an empty list.
        for (int l = 1; l < shakeLevel; l++) {
            int timeToTake = shakeTimes.get(l).intValue();
            if (timeToTake > 0) {
                // получаем двухсторонний интервал, на котором надо кидать бонус
                int fromTime = (int)ServiceLocator.getUserProfile().getRecordAt(l - 1);
                int toTime = (int)ServiceLocator.getUserProfile().getRecordAt(l);

                int ttl = (toTime - fromTime);

                // делим интервал на равные части, бонус в середине каждой
                int wordCount = (int)(ttl / timeToTake);
                for (int i = 0; i < timeToTake; i++) {
                    result.add(Integer.valueOf((int)(fromTime + wordCount * (0.5f + i))));
                }
            }
        }

        return result;
    }

}
