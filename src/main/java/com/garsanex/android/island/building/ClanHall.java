/*
 * A clan hall that cannot be moved, placed, broken, enchanted or set working, and that opens the
 * clan window when tapped. setState and onReset both copy the state into the texture cache, but
 * only while the game controller is not dirty.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.clan.ClanHallWindow;
import com.garsanex.android.island.services.ServiceLocator;

public class ClanHall extends Building {
	public ClanHall(IslandMap map, String objectId) {
		super(map, objectId);
		// Sets upgradeLevel to 1 after the base constructor has run.
		upgradeLevel = 1;
	}
	
	public static String getBuildingId() {return "clan_hall";}
	
    @Override
    public void onReset() {
    	// Writes only when the cached hall state differs, whereas setState writes every time the
    	// controller is not dirty.
    	if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getTextureCache().getHallState() != getState())
    		ServiceLocator.getTextureCache().setHallState(getState());
    	
    	// State 3 opens the window with true and state 1 with false; any other state opens
    	// nothing.
    	if(this.getState() == 3)
        {
            ClanHallWindow.show(true);
        } else if(this.getState() == 1)
            ClanHallWindow.show(false);
    }
    
    @Override
    public void setState(int value) {
    	super.setState(value);
    	if (!ServiceLocator.getGameController().isDirty())
    		ServiceLocator.getTextureCache().setHallState(value);
    }
    
    @Override
    public boolean canMove() {
        return false;
    }
    
    @Override
    public boolean clearSprites(){
    	return false;
    }
    
    @Override
    public boolean isWorking()
    {
        return false;
    }
    
    @Override
    public boolean isBroken() {
        return false;
    }
    
    @Override
    public boolean needsWarehouse() {
        return false;
    }
    
    @Override
    public boolean isPlaceable() {
        return false;
    }
    
    @Override
    public boolean needsEnchant() {
        return false;
    }
}
