/*
 * Decides whether a bonus may be used on a building: only a ComicBookStore at stage 0 qualifies,
 * and every other building gets false.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.island.building.ComicBookStore;
import com.garsanex.android.island.building2.Building;

public class BonusCheck {

    /**
     * Возможность использования бонуса
     *
     * @param building - здание
     * @return результат
     */
    public static boolean isAvailable(Building building) {
        if (building instanceof ComicBookStore)
            return ((ComicBookStore) building).getCurrentStage() == 0;

        return false;
    }
}
