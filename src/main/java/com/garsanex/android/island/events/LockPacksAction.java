/*
 * Locks each pack named in the "itemPacks" list through the profile's pack manager, then posts one
 * "NotifyPackLock" event carrying the whole list. It always reports success.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class LockPacksAction implements ActionDispatcher.ActionHandler
{
    @Override
    public String getActionName()
    {
        return "lockPacks";
    }

    @Override
    public boolean handle(HashMap<String, Object> params)
    {
        // The list must be present, because a null here fails in the loop below.
        ArrayList<String> packs = (ArrayList<String>)params.get("itemPacks");

        for (String pack: packs)
        {
            ServiceLocator.getUserProfile().getPackManager().lockPack(pack);
        }

        if (packs.size() > 0)
            EventBus.getInstance().notifyListeners("NotifyPackLock", packs, null);
        return true;
    }
}
