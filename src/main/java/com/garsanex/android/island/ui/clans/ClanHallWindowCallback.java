/*
 * Building-window callback that nulls its owner's building, so timer updates and actions stop, and
 * then dismisses the owner's dialog.
 */
package com.garsanex.android.island.ui.clans;

import com.garsanex.android.island.ui.BuildingWindowNew;

class ClanHallWindowCallback implements BuildingWindowNew.CallbackDelegateBuildingWindow
{
    final ClanHallWindow owner;

    ClanHallWindowCallback(ClanHallWindow aOwner)
    {
        owner = aOwner;
    }

    public void call()
    {
        owner.building = null;
        owner.dialog().dismiss();
    }
}
