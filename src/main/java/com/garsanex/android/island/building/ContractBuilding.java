/*
 * Ties a building to contracts held by the manager from ServiceLocator.getPurchaseManager(), keyed
 * by the building's unique id as a string. Status changes refresh or start those contracts.
 * updateStateTimeout switches between the plain status sprite and a MapTooltip badge that shows
 * contract progress or a pulsing ready marker. onReset, also reached by tapping the tooltip, pays
 * out completed contracts in state 3. The building cannot be placed while any contract is active
 * or completed but not yet paid out.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.ChestHandler.Contract;
import com.garsanex.android.island.ChestHandler.ContractManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.MapTooltip;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ContractBuilding extends Building {
	/**
	 * Captured once at construction; updateStateTimeout uses this field, while the other methods
	 * fetch the manager from ServiceLocator again.
	 */
	private ContractManager questManager = ServiceLocator.getPurchaseManager();
	
	protected MapTooltip contractBadge;
	public ContractBuilding(IslandMap grid, String objectId) {
        super(grid, objectId);
        // Tapping the tooltip runs the same onReset as tapping the building.
        contractBadge = new MapTooltip(this, new MapTooltip.MapTooltipListener() {
			
			@Override
			public void onTap() {
				onReset();
			}
		});
        contractBadge.setOffset(getBadgeOffset());
    }
	
	public org.cocos2d.m.d getBadgeOffset() {
		org.cocos2d.m.d badgeOffset = org.cocos2d.m.d.b();
		// A badge_contract_offset entry in the building info supplies x and y. Otherwise the
		// offset is half the sprite's content-size c() and b() values, which requires sprite to be
		// set when the constructor runs.
		HashMap<String, Object> buildingInfo = (HashMap<String, Object>)ServiceLocator.getKeyValueStore().getBuildingInfo(getObjectId());
		if(buildingInfo != null && buildingInfo.containsKey("badge_contract_offset"))
		{
			HashMap<String, Object> offsetObj = (HashMap<String, Object>)buildingInfo.get("badge_contract_offset");
			badgeOffset.a = CommonUtils.toInt(offsetObj.get("x"));
			badgeOffset.b = CommonUtils.toInt(offsetObj.get("y"));
		} else
		{
			badgeOffset.a = sprite.getContentSize().c()/2;
			badgeOffset.b = sprite.getContentSize().b()/2;
		}
		return badgeOffset;
	}
	
	@Override
	public void setStatus(int value) {
		super.setStatus(value);
		// Status 2 refreshes this building's contracts and status 0 starts them; other statuses
		// leave them as they are.
		if(value == 2)
		{
			Log.e("contract", "building status broken");
			ServiceLocator.getPurchaseManager().refreshAll(String.valueOf(getUniqueId()));
		}
		if(value == 0)
		{
			Log.e("contract", "building status none");
			ServiceLocator.getPurchaseManager().startAll(String.valueOf(getUniqueId()));
		}
	}
	
	public void hideBadgeSprite()
	{
		// Visibility changes only once the grid is loaded, and only when the sprite is not already
		// in the target state.
		if(grid.isLoaded())
			if(statusSprite.getVisible())
				statusSprite.setVisible(false);
	}
	
	public void showBadgeSprite()
	{
		if(grid.isLoaded())
			if(!statusSprite.getVisible())
				statusSprite.setVisible(true);
	}
	
	public boolean hasContract()
	{
		// True when the manager reports completed contracts for this building; onReset clears them
		// with removeContracts after paying out.
		return ServiceLocator.getPurchaseManager().hasCompleted(String.valueOf(getUniqueId()));
	}
	
	@Override
	public void onReset() {
		// In state 3 with no completed contracts, control falls through to super.onReset without
		// opening the window; any other state opens BuildingWindow first.
		if(this.getState() == 3)
        {
			if(ServiceLocator.getPurchaseManager().hasCompleted(String.valueOf(getUniqueId())))
			{
				String buildingId = String.valueOf(getUniqueId());
				
				// Rewards drop at the sprite's centre: its position plus half its content size on
				// each axis.
				float dropX = sprite.getContentSize().a/2;
				float dropY = sprite.getContentSize().b/2;
				
				org.cocos2d.m.d dropPosition = org.cocos2d.m.d.c(dropX + sprite.getPosition().a,dropY + sprite.getPosition().b);
				
				
				ArrayList<Object> bonuses = ServiceLocator.getPurchaseManager().getBonusObjects(buildingId);
				
				if (bonuses != null) {
                    // Refuse the rewards when the fabric warehouse cannot hold them
                    boolean show = false;
                    // Each fabric item is checked on its own against canStoreFabric, not summed:
                    // if canStoreFabric(30) is true, two fabric rewards of 30 each both pass. The
                    // first item that does not fit shows the warning and returns before anything
                    // is granted or removed, so the contracts remain for a later tap.
                    for(Object obj : bonuses)
                    {
                        HashMap<String, Object> item = (HashMap<String, Object>)obj;
                        int count = CommonUtils.toInt(item.get("count"));
                        String subtype = (String)ServiceLocator.getUserProfile().getResourceManager().getSubtype(String.valueOf(item.get("name")));
                        
                        if(subtype.equals("fabric")){
                        	if(!ServiceLocator.getGameEngine().canStoreFabric(count))
                        	{
                        		show = true;
                        		break;
                        	}
                        }
                    }
                    
                    if(show)
                    {
                    	String message = IslandGameController.getLocalizedStringById(R.string.fabric_warehouse_limit_text);
                    	String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    	String but = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                    	
                    	 MessageDialog.show(title, message, but, null);
                    	
                    	return;
                    }
                    
					// Each bonus object becomes a RewardItem of its type, count and name;
					// removeResource is called with the negated count, and the items then spawn at
					// dropPosition.
					ArrayList<RewardItem> bonusItems = new ArrayList<RewardItem>();
					for(Object _bonus : bonuses) {
			            HashMap<String, Object> dict = (HashMap<String, Object>)_bonus;
			            String type = (String) dict.get("type");
			            String name = (String) dict.get("name");
			            int count = CommonUtils.toInt(dict.get("count"));
			            ServiceLocator.getUserProfile().getResourceManager().removeResource(name, -count);
			            bonusItems.add(new RewardItem(type,count,name));
			        }
					
					ServiceLocator.getMapController().spawnItems(bonusItems, dropPosition);
				}
				
				// The summed money award is added and shown as a money_bucks.png drop only when it
				// is positive.
				int money = ServiceLocator.getPurchaseManager().sumCompletedAwards(buildingId);
				if(money > 0)
				{
					ServiceLocator.getUserProfile().addMoney((long) money);
					ServiceLocator.getMapController().placeItem(money, "money_bucks.png", dropPosition);
				}
				// Bonus items from the manager are spawned, and each one is registered with the
				// server store.
				ArrayList<RewardItem> bonusItems = ServiceLocator.getPurchaseManager().getBonusItems(buildingId);
				if(bonusItems != null && bonusItems.size() > 0)
				{
					ServiceLocator.getMapController().spawnItems(bonusItems, dropPosition);
					for(RewardItem item : bonusItems)
						ServiceLocator.getServerStore().registerItem(item);
				}
				// Clearing the contracts and hiding the tooltip ends the payout; the early return
				// keeps super.onReset from running afterwards.
				ServiceLocator.getPurchaseManager().removeContracts(String.valueOf(getUniqueId()));
				contractBadge.hide();
				
				return;
			}
		}
		else
		{
			BuildingWindow.open(this);
		}
		super.onReset();
	}
	
	public String getBadgeImage()
	{
		// Both badge getters fall back to quest_badge_info.png and otherwise name the badge after
		// the first contract's id.
		String img = "quest_badge_info.png";
		ArrayList<Contract> qsts = ServiceLocator.getPurchaseManager().getContracts(String.valueOf(getUniqueId()));
		if(qsts != null && qsts.size() > 0)
			img = ContractManager.getBadgeName(qsts.get(0).getId());
		return img;
	}
	
	public String getBadgeLabel()
	{
		String img = "quest_badge_info.png";
		ArrayList<Contract> qsts = ServiceLocator.getPurchaseManager().getContracts(String.valueOf(getUniqueId()));
		if(qsts != null && qsts.size() > 0)
			img = ContractManager.getPulseBadgeName(qsts.get(0).getId());
		return img;
	}
	
	@Override
	public void updateStateTimeout() {
		super.updateStateTimeout();
		// For state2 2, the status sprite is shown and the tooltip hidden when contracts are
		// completed or active or status is nonzero; when none of these holds, nothing changes.
		switch (state2) {
		case 2:
			if(questManager.hasCompleted(String.valueOf(getUniqueId())))
			{
				showBadgeSprite();
				
				contractBadge.hide();
			}
			else if(questManager.countActiveContracts(String.valueOf(getUniqueId())) > 0)
			{
				showBadgeSprite();
				
				contractBadge.hide();
			}
			else if(status != 0)
			{
				showBadgeSprite();
				contractBadge.hide();
			}
			break;
		case 3:

			if(questManager.hasCompleted(String.valueOf(getUniqueId())))
			{
				hideBadgeSprite();
				
				contractBadge.hideHint();
				
				// The pulse starts only when there is no bubble or getAction(1) on it returns
				// null, so repeated ticks do not restart it.
				if(contractBadge.getBubble() == null || contractBadge.getBubble().getAction(1) == null)
                {
                    contractBadge.showPulsing(getBadgeLabel(), 0);
                }
			}
			else if(questManager.countActiveContracts(String.valueOf(getUniqueId())) > 0)
			{
				// Statuses 1 and 5 keep the plain sprite even while contracts are active.
				if(status != 1 && status != 5)
				{
					hideBadgeSprite();
					
					// The tooltip bubble is created once; later ticks only update its progress.
					if(contractBadge.getBubble() == null)
					{
						contractBadge.show(getBadgeImage(), 1);
					}
					
					if(contractBadge.getBubble() != null)
					{
						ArrayList<Contract> fst = questManager.getContracts(String.valueOf(getUniqueId()));
						// Progress follows only the first contract in the list.
						Contract qs = fst.get(0);
						
						// getDuration is in seconds and getStartTime in milliseconds. Example: a
						// duration of 600 started 150 s ago gives time = 450000 ms, timeDiff = 600
						// - 450 = 150 and percents = 25. The integer division truncates the
						// remaining seconds.
						long time = qs.getStartTime() + qs.getDuration() * 1000L - System.currentTimeMillis();
						float timeDiff = qs.getDuration() - time/1000;
						float percents = (float)timeDiff / (float)qs.getDuration() * 100.0f;
						contractBadge.updateProgress(percents,true);
					}
				}
				else
				{
					showBadgeSprite();
					contractBadge.hide();
				}
			}
			else if(status != 0)
			{
				showBadgeSprite();
				contractBadge.hide();
			}
			break;
		// For state2 7, the status sprite is always shown and the tooltip hidden.
		case 7:
			showBadgeSprite();
			contractBadge.hide();
			break;

		default:
			break;
		}
	}
	
	public MapTooltip getContractBadge() {
		return contractBadge;
	}
	
	@Override
	public boolean isPlaceable() {
        // Placement is refused while contracts are completed but unpaid or still active, in
        // addition to the base rules.
        boolean hasActiveContract = ServiceLocator.getPurchaseManager().countActiveContracts(String.valueOf(getUniqueId())) > 0;
        return !hasContract() && !hasActiveContract && super.isPlaceable();
    }
}
