/*
 * Runs the clan hall building, which keeps the clan manager's building state in step with its own
 * state outside guest mode. A click shows ClanHallWindow with true when working or false while
 * building. The hall cannot be paid, stored, repaired, cleaned, destroyed or enchanted.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.clans.ClanHallWindow;

public class ClanHall extends Building {
	public ClanHall(LogicMap aMap, String aName) {
		super(aMap, aName);
		// Starts at upgrade level 1.
		_upgradeLevel = 1;
	}
	
	public void onClick() {
		// Outside guest mode, a click pushes the state to the clan manager if it differs, in case
		// the two drifted apart.
		if(!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getClanManager().getClanBuildingState() != state()){
				ServiceLocator.getClanManager().setClanBuildingState(state());
		}
		
		// Any state other than working or building shows no window.
		if(state() == STATE_WORKING){
			ClanHallWindow.show(true);
		}
		else if(state() == STATE_BUILDING)
			ClanHallWindow.show(false);
	}

	public static String type() {
		return "clan_hall";
	}
	
	public void setState(int state){
		super.setState(state);
		// Guest views never write the clan manager's building state.
		if(!ServiceLocator.getGameService().isGuestMode())
			ServiceLocator.getClanManager().setClanBuildingState(state);
	}
	
	@Override
	public boolean enchantsEnabled() {
		return false;
	}

	@Override
	public boolean canPay() {
		return false;
	}

	@Override
	public boolean canWarehouseStore() {
		return false;
	}

	@Override
	public boolean canRepair() {
		return false;
	}

	@Override
	public boolean canBeCleaned() {
		return false;
	}

	@Override
	public boolean canDestroy() {
		return false;
	}

	@Override
	public boolean needShowInfo() {
		return false;
	}

	@Override
	public boolean isSpecialBuilding() {
		return true;
	}

}
