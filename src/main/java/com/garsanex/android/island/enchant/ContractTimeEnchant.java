/*
 * Contract-time enchant that accepts buildings in state 3 that take contracts, have at least one
 * contract in the purchase manager, no available bonus and no enchant block, and on apply cuts the
 * duration of each contract found by the building's unique id.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.bonus2.BonusCheck;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.services.ServiceLocator;

public class ContractTimeEnchant extends Enchant {

    public ContractTimeEnchant() {
        this.effectName = "enchantContractTime";
    }

    @Override
    public boolean canApply(Building target) {
        return target.getState() == 3 &&
               target.isContractBuilding() &&
               ServiceLocator.getPurchaseManager().getContractsForBuilding(target.getObjectId()).size() > 0 &&
               !BonusCheck.isAvailable(target) &&
               !target.isEnchantDisabled();
    }

    @Override
    public void onApply(Building target, int level) {
        shortenContracts(target);
    }

    // shortens the running contracts of the building by the enchant's percentage
    private void shortenContracts(Building target) {
        // getValue returns a whole percentage, so a value of 20 gives ratio 0.2 and a duration of
        // 600 becomes 600 × 0.8 = 480.
        double ratio = getValue(target) / 100.0;
        for (Contract contract : ServiceLocator.getPurchaseManager()
                .getContractsByUniqueId(String.valueOf(target.getUniqueId()))) {
            int duration = CommonUtils.toInt(contract.getDuration() * (1 - ratio));
            contract.setDuration(duration);
        }
    }
}
