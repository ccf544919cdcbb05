/*
 * Links the trader building to the quest system. Quest toggles and visibility show or remove the
 * trader's badge. Quest events either send a wave of invaders or activate the trader, and
 * condition checks either repair the trader or buy required items. Activation clears the invaders,
 * activates the trader, sets the activation counter and unlocks the idol building if one is on the
 * map.
 */
package com.garsanex.android.island.bridge;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.IdolBuilding;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.creatures.WalkerUnit;

import java.util.Random;

public class TraderActivator implements QuestListener {
	
	private TraderBuilding trader;
	private IslandMap island;
			
	public TraderActivator(IslandMap island, TraderBuilding trader)
	{
		this.island = island;
		this.trader = trader;
	}
		
	@Override
	public String getLabel() {
		return "trader";
	}

	@Override
	public String getTitle() {
		return org.cocos2d.h.c.h().b().getString(R.string.traderName);
	}

	@Override
	public String getSubtitle() {
		return org.cocos2d.h.c.h().b().getString(R.string.traderName);
	}

	@Override
	public String getIconPath() {
		return "ipad/traderAvatar.png";
	}
	
	//////////////////////////////////////////////////////////
	// QuestListener
	//////////////////////////////////////////////////////////

	@Override
	public void onQuestActivated(String questId) {
	}
	
	
	@Override
	public void onQuestToggled(boolean active) 
	{
		if(active) {
			trader.showBadgeAnimated();
		}			
		else {
			trader.removeBadge();
		}
		
	}

	@Override
	public void onQuestEvent(String event, String param) {
		
		if(event.equals("unloadInvaders")) {
			unloadInvaders();
		}
		else if(event.equals("activateTrader")) {
			activateTrader();
		}
	}

	@Override
	public void setVisible3(boolean visible) {
		if(visible) {
			trader.ensureBadge();
		}
		else {
			trader.removeBadge();				
		}	
	}
	
	/**
	 * Only the main action is read; the restriction argument is not used. Repair returns whether
	 * storing succeeded, and actions it does not know return false.
	 */
	@Override
	public boolean onConditionChecked(final QuestCondition condition, int restriction) 
	{
		String action = condition.getAction();
		
		boolean result = false;
		if(action.equals("traderRepair")) {
			result = tryRepairTrader();
		}
		else if(action.equals("buyRequiredItems:")) {
			BuildingActions.applyTaskReward(condition);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
	
	/**
	 * Repair goes through the layer manager: if the trader can be stored, it is stored and true is
	 * returned; otherwise a not-enough-money dialog is shown and false is returned.
	 */
	private boolean tryRepairTrader()
	{
		boolean result = false;
        if (ServiceLocator.getMapController().getLayerManager().canStore(trader))
		{	
			ServiceLocator.getMapController().getLayerManager().store(trader);
			result = true;
		} 
		else 
		{
			WindowUtils.showNotEnoughMoneyDialog(0);
		}
		
		return result;
	}
	
	private void activateTrader() 
	{
		// The invaders are removed before activation, so none stay on the camera next to the
		// active trader.
		clearInvaders();
		
		trader.activate();
		
		AchievementManager.getInstance().setCounter(1, "count_trader_activated");

		Building idol = (Building) ServiceLocator.getMapController().getObjects().getByName("idol");
		// The instanceof test also covers a missing idol, since null is not an instance of any
		// type.
		if (idol instanceof IdolBuilding) {
			IdolBuilding idolBuilding = (IdolBuilding) idol;
			idolBuilding.setUnlocked(true);
		}
	}
	
	/**
	 * Marks the trader as not at home and adds five invaders in the "trader_invader" group. When
	 * an invader's arrival fires and isValid(-1) passes, the invader switches to model 0, one
	 * driven-off invader is counted, its overlay is dropped and one of three sounds plays;
	 * otherwise a not-enough-energy window is shown.
	 */
	private void unloadInvaders()
	{
		trader.setHome(false);
		
		for(int idx = 0; idx < 5; idx++) {	

			final WalkerUnit invader = new WalkerUnit(island, trader);
			
			invader.setArrivalListener(new ArrivalListener()
			{
				@Override
				public void onArrive()
				{
					if (ServiceLocator.getUserProfile().isValid(-1))
					{
						invader.isMaleModel(0);

						AchievementManager.getInstance().increaseCounter(1, "count_invaders_driven_off");
						
						invader.setBadgeOverlay((String) null);

						Random rand = new Random();
						// nextInt(3) returns 0 to 2, which indexes the three-sound array.
						int rnd = rand.nextInt(3);
						int [] sounds = {R.raw.invader_1, R.raw.invader_2, R.raw.invader_3};
						SoundManager.playEffect(sounds[rnd]);
					}
					else
					{
	                    WindowUtils.showNotEnoughEnergy();
					}

				}

				@Override
				public void onLeave()
				{
				}
			});

			invader.setGroup("trader_invader");
					
			ServiceLocator.getMapController().getCamera().addActor(invader);
		}
	}
	
	/**
	 * Removes the invaders by the group name given to them in unloadInvaders. It is called by
	 * activateTrader and is public for other callers.
	 */
	public void clearInvaders()
	{
        ServiceLocator.getMapController().getCamera().removeByName("trader_invader");
	}
	
	
}
