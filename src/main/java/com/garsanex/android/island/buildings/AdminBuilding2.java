/*
 * Administration building at (86, 94), registered as the map's admin, that only shows as ruins:
 * destroying, breaking, repairing, paying, cleaning, moving and storing are all refused. A click
 * opens a dialog from the islander with a ruins title instead of any building window.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.ui.QuestWindow;

import org.cocos2d.nodes.CCDirector;

public class AdminBuilding2 extends Building {
	
    public AdminBuilding2(LogicMap map, String name)
    {
        super(map, name);

        setCoord(86, 94);
        map.setAdmin(this);
    }

    @Override
    public String brokenName() {
        return "admin2_broken";
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canBreak() {
        return false;
    }

    @Override
    public boolean canRepair() {
        return false;
    }

    @Override
    public boolean canPay() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean canWarehouseStore()
    {
        return false;
    }

    @Override
    public void setState(int value) {
        // Whatever state is set, status is forced back to 0 afterward.
        super.setState(value);
        setStatus(0);
    }

    @Override
    public void onClick() {
        String str = CCDirector.sharedDirector().getActivity().getString(R.string.ruins);
        // The message comes from the "admin2_alert_mes" string key, and the avatar and name are
        // the islander's.
        QuestWindow window = new QuestWindow(str,Game.getStringById("admin2_alert_mes"),null,"islanderAvatar.png");
        window.setNpcName(Game.getStringById("islanderName"));
        window.show();
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }


    @Override
    public void onBroken() {
    }

    @Override
    public void onRepaired() {
    }
}
