/*
 * An architect NPC at a fixed cell that serves as a quest activator. It registers with the quest
 * service on construction and is badged through notifyNew and notifyProgress. Clicking it launches
 * its quests and records an achievement value, and the removeSelf action takes it off the map.
 * Quest conditions open the buy flow or a donation window that pays money toward the quest.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.activators.BridgeActivator;
import com.garsanex.android.island.activators.CommonActions;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.DonateMoneyWindow;

public class BridgeArchitect extends StandingPerson implements QuestActivator {
	public static final String sName = "bridge_architect";
	public static final CellCoord sPosition = new CellCoord(73, 51);
	
	private BridgeActivator mBridgeActivator;
	
	public BridgeArchitect(LogicMap map, BridgeActivator bridgeActivator) {
		super(map, sName);
		
		mBridgeActivator = bridgeActivator;
		
		spr.setContentSize(32, 54);
		setCoord(sPosition);
		ServiceLocator.getQuestService().registerActivator(this);
	}

	@Override
	public String getNpcName() {
		return Game.getStringById("architectName");
	}

	@Override
	public String getCaption() {
		return Game.getStringById("architectTitle");
	}
	
	@Override
	public String getName()
	{
		return sName;
	}

	@Override
	public String getNpcIcon() 
	{
		return "architectAvatar.png";
	}

	@Override
	public boolean allowMultipleWindows() 
	{
		return false;
	}

	@Override
	public void notifyNew(boolean isNew) 
	{
		if(isNew)
			addPulseBadge();
		else
			removeBadge();
	}

	@Override
	public void notifyProgress(boolean inProgress) 
	{
		if(inProgress)
			addBadge();
		else
			removeBadge();
	}

	@Override
	public void doAction(Object action, String context) 
	{
		if(action == null)
			return;

		if(action.equals("removeSelf"))
		{
			getAway();
		}
	}
	
	private void getAway()
	{
		removeSelf();
		// Dropping it from the clickable list keeps clicks from reaching the removed NPC.
		_map.getGraphicsMap().removeClickableObject(this);
	}
	
	@Override
	public void showQuestWindow(Quest quest) 
	{
	}

	@Override
	public void showFinishWindow(Quest quest) 
	{
	}

	@Override
	public void onQuestFinished(String questId) 
	{
		
	}
	
	@Override
	public void click()
	{
		ServiceLocator.getQuestService().activatorLaunched(this.getName());
		// This uses setValue, not addValue as the donation does, so each click writes the same
		// value 1.
		AchievementsLogic.sharedLogic().setValue(1L, "count_bridge_upgrade3_3_architect_hired");
	}
	
	@Override
	public boolean doActionFromCondition(final QuestCondition cond, int status)
	{
		boolean handled = false;

		final String action = cond.getAction();

		if (action.equals("buyRequiredItems"))
		{
			CommonActions.buyRequiredItems(cond);
			handled = true;
		} else if(action.equals("donateMoney")){
			// The window is offered the remaining amount, required minus current; e.g. 5000
			// required with 2000 already given offers 3000.
			DonateMoneyWindow.show(new DonateMoneyWindow.DonateMoneyWindowDelegate() {
				
				@Override
				public void onDonale(long money)
				{
					// take the money and update quest
					ServiceLocator.getProfileState().applyMoney1(-money);
					// The donated sum is charged by applying its negation to money1 and added to
					// an achievement counter named counter_ plus the quest name plus _money1.
					// NotifyUpdateWindows is then posted so open windows can refresh.
					AchievementsLogic.sharedLogic().addValue(money, "counter_" + cond.getQuestName() + "_money1");
					NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
				}
			}, cond.requiredValue() - cond.currentValue(), cond.getLongDesc());
		}

		return handled;
	}
}
