/*
 * A two-stage superhero event building: a base at stage 0 that the player turns into a working
 * comic store at stage 1 by paying cape, boots and mask. upgradeSuperhero checks and spends the
 * price from the static superheroConfig. advanceStage then calls finishBuilding, which activates
 * the store, sets state 3 and marks the superhero event done. While the building is a base,
 * getBaseCost creates a clickable badge node and hideBadge removes it; haveBadge is saved so that
 * loadSaveData can rebuild the badge. Profit, clean exp, electricity, energy and staff getters
 * return 0 until stage 1.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BadgeManager;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ComicBookStore extends Building {
	
	/**
	 * Build progress: 0 while a base and 1 once finished; advanceStage never raises it past 1.
	 */
	protected int stage;
	protected ClickableNode badgeView;
    protected org.cocos2d.m.d badgeOffset = org.cocos2d.m.d.b();
    /**
     * Read once at class initialisation from the "superhero" event entry of GameConfig; getPrice
     * reads its "price" list.
     */
    public static HashMap<String, Object> superheroConfig = (HashMap<String, Object>)GameConfig.getEvents().get("superhero");
    /**
     * Set true by finishBuilding and saved as mIsActive; it switches getConstructingName, and with
     * it the place and upgrade titles, from comic_book_base to comic_book_store.
     */
    private boolean isActive;
	/**
	 * Records whether the badge node exists, so that a reload can rebuild it.
	 */
	private boolean haveBadge = false;
	
	public ComicBookStore(IslandMap grid, String objectId) {
        super(grid, objectId);
    }
	
	@Override
	public int getRewardExp() { return 0;};
	
	@Override
	public void onReset() {
        // Only the unfinished base shows the BadgeManager entry on tap; a finished store does
        // nothing here.
        if (stage < 1) BadgeManager.show("comic_book_store",stage);
    }
	
    @Override
    public boolean canMove() {
        return (stage == 1);
    }
    
    @Override
    public void setState(int value) {
        // Demolishing (value 5) an unfinished base does not change state; a confirmation dialog
        // opens instead. Yes goes through confirmDemolish, which calls super.setState(5) directly,
        // so this check is not hit again. No credits getDestroyMoneyPaid() back to the player's
        // money.
        if ((stage == 0) && (value == 5)) {
            SoundManager.playEffect(R.raw.mouse_click);
            
            String title = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
            org.cocos2d.h.c.h().b().getString(R.string.destroyBuildingWarning);
            String message = org.cocos2d.h.c.h().b().getString(R.string.removeComicsShop);
            
            String buttonYes = org.cocos2d.h.c.h().b().getString(R.string.buttonYesText); 
            String buttonNo = org.cocos2d.h.c.h().b().getString(R.string.buttonNoText);  
           
            MessageDialog.show(title, message, buttonYes, new MessageDialog.Callback() {
    	        @Override
    	        public void onClick() {ComicBookStore.this.confirmDemolish();};
    	    }, buttonNo, new MessageDialog.Callback() {
    	        @Override
    	        public void onClick() {ServiceLocator.getUserProfile().addMoney(getDestroyMoneyPaid());};
    	    });
        } else {
            super.setState(value);
        }
        
        // When a base enters state 1 and the item repository has no "superhero" event, getBaseCost
        // also creates the badge node.
        if ((value == 1) && (stage == 0)) {
        	if(ServiceLocator.getItemRepository().getEvent("superhero") == null) {
        		getBaseCost();
        	}
        }
    }
    
    private void confirmDemolish() {
        hideBadge();
        super.setState(5);
    }
    
    @Override
    public boolean isWorking() {
        return false;
    }
    
    @Override
    public boolean isBroken() {
        // A base never reports broken; a finished store reports broken only while state2 is 2.
        return ((stage >= 1) && (state2 == 2));
    }
    
    @Override
    public boolean needsWarehouse() {
        return true;
    }
    
    @Override
    public int getProfit() {
        // Profit is 0 unless the stage is exactly 1.
        return (getCurrentStage() == 0 || getCurrentStage() != 1) ? 0 : super.getProfit();
    }
    
    public int getStage() {
        return stage;
    }
    
    public void advanceStage() {
        // Because the stage is capped at 1, calls after completion neither run finishBuilding
        // again nor post the update event.
        if (stage < 1) {
            stage++;
            // finishBuilding runs after the increment, so its getEnergyUse and getStaffUse calls
            // see stage 1 and return the base-class values instead of 0.
            if (stage >= 1) finishBuilding();
            EventBus.getInstance().notifyListeners("NotifySuperheroBuildingUpdate", stage, null);
        };
    }
    
    @Override
    public HashMap<String, Object> toSaveMap() {
		HashMap<String, Object> data = super.toSaveMap();
        data.put("mIsActive", isActive);
        data.put("mCurrentStage", stage);
        data.put("haveBadge",haveBadge);
        
        return data;
	}
    
    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        // mIsActive and mCurrentStage must both be present: unboxing a null from the map throws
        // before super.loadSaveData runs.
        isActive = (Boolean)data.get("mIsActive");
        stage = (Integer)data.get("mCurrentStage");
        super.loadSaveData(data);
        // The badge is rebuilt only when the controller is not dirty and the key exists; otherwise
        // haveBadge keeps its previous value.
        if(!ServiceLocator.getGameController().isDirty() && data.containsKey("haveBadge"))
        {
	        haveBadge = (Boolean)data.get("haveBadge");
	        if(haveBadge)
	        	getBaseCost();
        }
    }
    
    public void finishBuilding() {
        isActive = true;
        // When called from advanceStage the stage is already 1, so setState(3) takes the plain
        // super path and creates no badge.
        setState(3);
        hideBadge();

        ServiceLocator.getCounter().addEnergyUse(getEnergyUse());
        ServiceLocator.getCounter().addStaffUse(getStaffUse());
        // If the superhero event exists, it is set to status 2, saved, and counted toward
        // count_superhero_completed.
        GameEvent e = ServiceLocator.getItemRepository().getEvent("superhero");
        if(e != null)
        {
        	AchievementManager.getInstance().increaseCounter((long)1,"count_superhero_completed");
        	e.setStatus(2);
        	ServiceLocator.getItemRepository().saveEvents();
        }
    }
    @Override
    public String getConstructingName() {
        return isActive ? "comic_book_store" : "comic_book_base";
    }
    
    @Override
    public String getPlaceName() {
        return getConstructingName();
    }
    
    @Override
    public String getUpgradeTitle() {
        return getConstructingName();
    }
    
    public int getCurrentStage(){
    	return stage;
    }
    
    public void upgradeSuperhero() {
    	// Nothing happens unless the layer manager reports comic_book_store as available.
    	if(ServiceLocator.getMapController().getLayerManager().isBuildingAvailable("comic_book_store",false))
        {
	        HashMap<String, Object> price = getPrice();
	        
	        ResourceManager wm = ServiceLocator.getUserProfile().getResourceManager();
	        // The price map must hold cape, boots and mask. All three counts are checked before
	        // any is spent, so a shortfall in one leaves every resource untouched.
	        int cape = (Integer) price.get("cape");
	        int boots = (Integer) price.get("boots");
	        int mask = (Integer) price.get("mask");
	    	        
	        if (!wm.hasResourceCount("cape", cape) || !wm.hasResourceCount("boots", boots) || !wm.hasResourceCount("mask", mask)) {
	            WindowUtils.showNotEnoughResourcesDialog();
	            return;
	        }
	        
	        HashMap<String, Object> compConfig = (HashMap<String, Object>)ServiceLocator.getKeyValueStore().getBuildingInfo("comic_book_store");
	        // The exp value from the building info is added to the player and also passed to
	        // applyToField.
	        int position = (Integer)compConfig.get("exp");
	        ServiceLocator.getUserProfile().addExperience((long)position);
	        applyToField(0, 0, position, null);
	        
	        wm.removeResource("cape", (long)cape);
	        wm.removeResource("boots", (long)boots);
	        wm.removeResource("mask", (long)mask);
	        
	        advanceStage();
        }
    }
    
    public HashMap<String, Object> getPrice() {
    	// Flattens the config's list of {resource, count} entries into a resource-to-count map; if
    	// a resource appears twice, the later entry wins. Example: [{cape,3},{boots,2},{mask,1}]
    	// gives {cape=3, boots=2, mask=1}.
    	ArrayList<HashMap<String, Object>> priceList = (ArrayList<HashMap<String, Object>>) superheroConfig.get("price");
        HashMap<String, Object> price = new HashMap<String, Object>();
        for (int i = 0; i < priceList.size(); i++) {
            price.put((String) priceList.get(i).get("resource"), priceList.get(i).get("count"));
        }
        return price;
    }
    
    public void getBaseCost(){
    	// Creates the clickable badge image node; tapping it runs onReset only while
    	// PlacementController is in mode 0.
    	badgeView = new ClickableNode(getLuxuryExchangeRate());
        badgeView.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                if (PlacementController.getInstance().getMode() == 0)
                	onReset();
            }
            @Override
            public void onLeave() {
            }
        });
        
        // The a coordinate is the sprite's a position plus half the sprite's content-size a, half
        // the badge's content-size a, and badgeOffset.a. The b coordinate is the sprite's b
        // position plus the full sprite content-size b plus badgeOffset.b. Example with an offset
        // of 0: a sprite at a=100 with size a=80 and a badge with size a=20 gives 100 + 40 + 10 =
        // 150.
        badgeView.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2.0f +  badgeView.getContentSizeRef().a / 2.0f + badgeOffset.a, sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
        
        // The node joins the map layer at z order 5, the touch dispatcher and the grid updatables;
        // hideBadge undoes all three.
        ServiceLocator.getResourceLoader().getLayer("map").addChild(badgeView, 5);
        
        grid.getTouchDispatcher().addTarget(badgeView, true);
        grid.addUpdatable(badgeView);
        haveBadge = true;
    }
    
    private String getLuxuryExchangeRate() {
    	return "quest_badge_build.png";
    		
    }
    
    public void hideBadge() {
    	// When no node exists the map is left alone, but haveBadge is cleared either way.
    	if (badgeView != null) {
	        badgeView.removeFromParentAndCleanup(true);
	        grid.getTouchDispatcher().removeTarget(badgeView);
	        grid.removeUpdatable(badgeView);
	        badgeView = null;
    	}
    	haveBadge = false;
    }
    
    @Override
    public void resetState() {
    	// After the base reset, the badge is recreated whatever the stage.
    	super.resetState();
    	getBaseCost();
    }

    @Override
    public int getCleanExp() {
        // getCleanExp, getElectricityUse, getEnergyUse and getStaffUse all report 0 at stage 0 and
        // the base-class value afterwards.
        return getCurrentStage() == 0 ? 0 : super.getCleanExp();
    }    

    @Override
    public int getElectricityUse() {
        return getCurrentStage() == 0 ? 0 : super.getElectricityUse();
    }

    @Override
    public int getEnergyUse() {
        return getCurrentStage() == 0 ? 0 : super.getEnergyUse();
    }

    @Override
    public int getStaffUse() {
        return getCurrentStage() == 0 ? 0 : super.getStaffUse();
    }

}
