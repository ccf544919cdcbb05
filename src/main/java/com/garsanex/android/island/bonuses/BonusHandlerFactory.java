/*
 * Maps bonus names to handler classes in a static table, and creates a fresh handler for each
 * request through the class's public no-argument constructor.
 */
package com.garsanex.android.island.bonuses;

import java.util.HashMap;

public class BonusHandlerFactory
{
	@SuppressWarnings("unchecked")
	private static HashMap<String, Class> sHandlers = new HashMap<>();

	static {
		// A registered class must implement BonusHandler; otherwise the cast in makeHandler fails
		// and null is returned.
		sHandlers.put("economyBonus", EconomyBonusHandler.class);
		sHandlers.put("timeBonus", TimeBonusHandler.class);
		sHandlers.put("profitBonus", ProfitBonusHadler.class);
		sHandlers.put("destroyBonus", DestroyBonusHandler.class);
		sHandlers.put("repairBonus", RepairBonusHandler.class);

		sHandlers.put("upgradeBonus", UpgradeBonusHandler.class);
		sHandlers.put("sellBonus", SellBonusHandler.class);
		sHandlers.put("collectCashBonus", CollectCashBonusHanlder.class);
		sHandlers.put("relocateBonus", RelocateBonusHandler.class);
		sHandlers.put("extendWarehouse", ExtentWarehouseBonusHandler.class);
		sHandlers.put("restoreEnergyBonus", RestoreEnergyBonusHandler.class);
		sHandlers.put("breakChanceReductionBonus", DestroyChanceReductionHandler.class);
	}

	/**
	 * An unknown name returns null. Any reflective failure, such as a missing public no-argument
	 * constructor, also returns null after its stack trace is printed, so callers must check for
	 * null.
	 */
	public static BonusHandler makeHandler(String bonusName)
	{
        Class cls = sHandlers.get(bonusName);

        BonusHandler handler = null;
        if(cls != null) {
            try {
                handler = ((BonusHandler)cls.getConstructor().newInstance());
            } catch (Exception e){
                e.printStackTrace();
            }
        }

		return handler;
	}
}
