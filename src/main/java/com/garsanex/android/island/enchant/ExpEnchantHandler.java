/*
 * Computes the experience bonus of a working, cash-producing, non-base building from the enchants
 * in its slots. bonusValue takes either a Building or a raw slot array. It sums each filled slot's
 * value as whole points, then scales the sum by the slots' enchantMultiple value, given in
 * percent.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class ExpEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantExp";

    public ExpEnchantHandler()
    {
        sType = type;
    }

    public boolean buildingFilter(Building building)
    {
        return (building.state() == Building.STATE_WORKING && building.maxCash() > 0 && !building.isPiastresProfit() && !BonusHandlerHelper.isBase(building) && !building.enchantDisable());
    }

    public int bonusValue(Object data)
    {
        String[] contents = null;
        if (data instanceof Building)
        {
            Building building = (Building) data;
            if (building.slots() != null)
                contents = building.slots().getContents();
        } else if (data instanceof String[])
            contents = (String[]) data;

        int bonusValue = 0;

        // No slots, a null slot holder, or any other argument type gives 0.
        if (contents != null && contents.length > 0)
        {
            int points = 0;
            try
            {
                for (int idx = 0; idx < contents.length; ++idx)
                {
                    String content = contents[idx];
                    // Null entries and the "empty" marker are skipped.
                    if (content != null && !content.equals("empty"))
                    {
                        // Each value becomes points through ×100 and the enhance multiplier of the
                        // whole slot array. For example, 0.05 with a multiplier of 1 gives 5.
                        points += Math.round((Double) ServiceLocator.getEnchantService().enchantValue(content, sType) * 100 * getEnchantEnhanceMult(contents));
                    }
                }

                // Two slots of 5 points each with an enchantMultiple value of 150 give round(10 ×
                // 1.5) = 15.
                float mult = ServiceLocator.getEnchantService().instantEnchantValue("enchantMultiple", contents) / 100.f;
                int resPoints = Math.round(points * mult);

                bonusValue = resPoints;
            } catch (Exception e)
            {
                bonusValue = points;
                e.printStackTrace();
            }
        }

        return bonusValue;
    }

}
