/*
 * Extends the warehouse by the configured amount through the event log service, then runs the
 * callback; nothing is saved.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ExtendWarehouseBonus implements Bonus
{
    @Override
    public String getKind()
    {
        return "extendWarehouse";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> data, BonusCallback callback)
    {
        if (data != null)
        {
            // "value" must be an Integer; when it is missing, nothing happens and the callback
            // does not run.
            Integer value = (Integer) data.get("value");
            if (value != null)
            {
                ServiceLocator.getEventLog().extendWarehouse(value.intValue());
                if (callback != null)
                {
                    callback.execute();
                }
            }
        }
    }

    @Override
    public void load(HashMap<String, Object> state) {}
    @Override
    public HashMap<String, Object> toMap() {return null;}
    @Override
    public void add(Object data) {}
    @Override
    public int findIndex(Object data) {return 0;}

}
