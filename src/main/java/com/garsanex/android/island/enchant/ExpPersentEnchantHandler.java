/*
 * Computes the experience-percent bonus for working, cash-producing, non-base buildings that allow
 * enchants. It reads slot contents from a Building or takes a slot array directly. It adds up
 * per-slot points and applies the slots' combined enchantMultiple percentage.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class ExpPersentEnchantHandler extends EnchantHandler
{
    public static final String type = "enchantExpPercent";

    public ExpPersentEnchantHandler()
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
        }
        else if (data instanceof String[])
            contents = (String[]) data;

        int bonusValue = 0;

        // An empty or missing slot array skips the calculation and returns 0.
        if (contents != null && contents.length > 0)
        {
            int points = 0;
            try
            {
                for (int idx = 0; idx < contents.length; ++idx)
                {
                    String content = contents[idx];
                    if (content != null && !content.equals("empty"))
                    {
                        // Points are rounded one slot at a time. For example, values 0.03 and 0.04
                        // with an enhance multiplier of 1.5 give 5 + 6 = 11.
                        points += Math.round((Double)ServiceLocator.getEnchantService().enchantValue(content, sType)*100 * getEnchantEnhanceMult(contents));
                    }
                }

                // The percentage is turned into a factor. An enchantMultiple value of 200 doubles
                // the example sum to 22.
                float mult = ServiceLocator.getEnchantService().instantEnchantValue("enchantMultiple", contents) / 100.f;
                int resPoints = Math.round(points * mult);

                bonusValue = resPoints;
            }
            catch (Exception e)
            {
                // If any step throws, the result is the partial sum without the multiplier, so
                // slots after the failing one are not counted.
                bonusValue = points;
                e.printStackTrace();
            }
        }

        return bonusValue;
    }

}
