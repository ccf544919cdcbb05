/*
 * Shortens contract durations when the contract-time enchant is applied. On selection, the base
 * bonus percentage becomes a fraction, and each of the building's contracts is scaled by one minus
 * that fraction. Only working contract buildings with at least one enabled contract qualify.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.bonuses.BonusHandlerHelper;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class ContractTimeEnchantHandler extends EnchantHandler
{
	public static final String type = "enchantContractTime";
	
	public ContractTimeEnchantHandler()
	{
		super();
		sType = type;
	}
	
	@Override
	public boolean buildingFilter(Building building)
	{
		return building.state() == Building.STATE_WORKING 
				&& building.isContract()
				&& ServiceLocator.getContractsManager().getEnableContractsList(building.name()).size() > 0
				&& !BonusHandlerHelper.isBase(building)
				&& !building.enchantDisable();
	}
	
	@Override
	public void onBuildingSelected(Building building, int time)
	{
		recalcContractTimeInBuilding(building);
	}
	
	private void recalcContractTimeInBuilding(Building building)
	{
		// Example: a bonus of 20 gives dval 0.2, so a duration of 600 becomes 480 after conversion
		// back to an int.
		int val = bonusValue(building);
		double dval = (double)val/100.;
		// Contracts are looked up by the building's uniq as a string and rewritten in place, so
		// each call reduces the current durations again.
		final ArrayList<Contract> contracts = ServiceLocator.getContractsManager().getBuildingContracts(String.valueOf(building.getUniq()));
		for (Contract contract : contracts)
		{
			double dtime = contract.getDuration() * (1. - dval);
			int time = AndroidHelpers.getIntValue(dtime);
			contract.setDuration(time);
		}
	}
}
