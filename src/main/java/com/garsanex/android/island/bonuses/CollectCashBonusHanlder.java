/*
 * Instant bonus that collects from buildings on the map without charge through MapController, then
 * calls onApplied only when that collection reports success. It keeps no state: save returns null,
 * so BonusManager.save omits it, load and onApply do nothing, its value is 0, and it accepts every
 * building.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class CollectCashBonusHanlder implements BonusHandler {

  private static final String sTypeWaitCash = "waitForCash";
  private static final String sTypeNoWaitCash = "noWaitForCash";

  public static final String sType = "collectCashBonus";

  @Override
  public String getBonusType() {
    return sType;
  }

  @Override
  public void initBonus(HashMap<String, Object> data, BonusApplyInterface bonusApplyInterface) {
    MapController mapController = ServiceLocator.getMap().getController();
    String option = (String)data.get("option");
    boolean waitForCash = false;
    if (option != null) {
      waitForCash = option.equals(sTypeWaitCash);
    }
    // A missing option, or any value other than "waitForCash", selects mode 2.
    if (mapController.collectAllWithoutCharge(waitForCash ? 1 : 2)) {
      if (bonusApplyInterface != null) {
        bonusApplyInterface.onApplied();
      }
    }
  }

  @Override
  public int bonusValue(Object bonusInstanceParams) {
    return 0;
  }

    @Override
    public boolean buildingFilter(Building building) {
        return true;
    }

    @Override
  public HashMap<String, Object> save() {
    return null;
  }

  @Override
  public void load(HashMap<String, Object> data) {
  }

  @Override
  public void onApply(Object bonusInstanceParams) {
  }
}
