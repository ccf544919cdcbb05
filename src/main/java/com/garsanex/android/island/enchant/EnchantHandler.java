/*
 * Base behaviour for enchant handlers: subclasses set sType, override buildingFilter and
 * optionally the selection and removal hooks. initBonus stores the enchant item and callback. On
 * the OpenGL thread it then hides the main panel and starts building selection with a validator
 * that runs shared checks before delegating to the handler registered for the item's name.
 * bonusValue turns slot contents into a percentage, using getEnchantEnhanceMult for upgrade
 * enchants. load spreads saved enchant lists, keyed by building uniq, into live buildings, into
 * saved map data for levels one and two, and into warehouse items.
 */
package com.garsanex.android.island.enchant;

import android.opengl.GLSurfaceView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonuses.BonusApplyInterface;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.cocos2d.nodes.CCDirector;

public abstract class EnchantHandler
{
    /**
     * Enchant item info stored by initBonus or simpleInitBonus; the validator reads its
     * resourcesName key.
     */
    public HashMap<String, Object> mCurEnchant;
    public BonusApplyInterface mCallback;
    /**
     * Set by the validator on the first building that passes. Once set, rejected buildings no
     * longer overwrite the hint text.
     */
    public Building mSelectedBuilding;
    public NotificationObserver mObserver;
    /**
     * Type key set by subclass constructors. It selects which value enchantValue returns and
     * whether getEnchantEnhanceMult applies.
     */
    public String sType;
    
    /**
     * Resource manager from the profile state, captured at construction and used for enchant
     * groups and single-type hints.
     */
    ResourceManager manager;
    
    public EnchantHandler ()
    {
        manager = ServiceLocator.getProfileState().getResourceManager();
    }
    
    public String getBonusType()
    {
        return sType;
    }
    
    public void initBonus(HashMap<String, Object> itemInfo, BonusApplyInterface callBack)
    {
        mCurEnchant = itemInfo;
        mCallback = callBack;
        
        // The item's name picks the handler whose buildingFilter is consulted, which need not be
        // this handler.
        final String handlerName = (String)itemInfo.get("name");
        final MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator()
        {
            @Override
            public boolean canSelect(Building building)
            {
            	// Checks run in a fixed order and the first failure sets the hint: enchant not
            	// possible for this type, no free cell, same-group enchant, unusable state,
            	// intersecting effects, then the handler's filter.
            	if (!building.enchantIsPossibly(sType))
            	{
            		if (mSelectedBuilding == null)
            		{
            			MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.cantApplayEnchant));
            		}
            		return false;
            	}
            	
                if (!building.canApplyEnchant())
                {
                	if (mSelectedBuilding == null)
                	{
                		MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.allEnchantCell));
                	}
                    return false;
                }
                
                // Items with no resourcesName, or whose group is unknown, are also rejected here,
                // and fall back to the generic same-effect hint.
                if (!checkForSingleTypeEnchant(building))
                {
                	if (mSelectedBuilding == null)
                	{
                		if (mCurEnchant.containsKey("resourcesName"))
                		{
                			String targetResourceName = (String)mCurEnchant.get("resourcesName");
                			String singleEnchantHint = manager.resourceEnchantSingleTypeHint(targetResourceName);
                			MainScene.instance().getMyTestPanel().setHintText(singleEnchantHint);
                		}
                		else
                		{
                			MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.same_effect_enchant_informer));
                		}
                	}
                	return false;
                }
                
                // Broken, upgrading, under-construction and destroying buildings are rejected even
                // if the handler's filter would accept them.
                if (building.state() == Building.STATE_BROKEN ||
                		building.state() == Building.STATE_UPGRADING ||
                		building.state() == Building.STATE_BUILDING ||
                		building.state() == Building.STATE_DESTROYING)
                {
                	if (mSelectedBuilding == null)
                	{
                		MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.cantUseEnchantInformer));
                	}
                	
                	return false;
                }
                
                if (building != null && ServiceLocator.getEnchantService().enchantsIntersect(building, (String)mCurEnchant.get("resourcesName")))
                {
                	if (mSelectedBuilding == null)
                	{
                		MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.same_effect_enchant_informer));
                	}
                	return false;
                }
                
                boolean res = false;
                // If no handler is registered under the name, res stays false and the building is
                // rejected.
                EnchantHandler handler = ServiceLocator.getEnchantService().getEnchantHandler(handlerName);
                if (handler != null)
                    res = handler.buildingFilter(building);
                
                if (res)
                {
                	mSelectedBuilding = building;
                	// The hint string is looked up as the handler name plus the suffix "Hint".
                	MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(handlerName + "Hint"));
                }
                else if (mSelectedBuilding == null)
                {
                	MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.cantUseEnchantInformer));
                }
                return res;
            }
        };
        mObserver = new NotificationObserver("NotifySelectBuilding")
        {
            @Override
            public void onMessage(Object from, Object param)
            {
            	
            }
        };
        NotificationCenter.defaultCenter().addObserver(mObserver);
        GLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();
        // Queued onto the GL thread, so the panel changes and the selection request run there
        // after initBonus returns.
        view.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
            	MainScene.instance().getMainPanel().hidePanel(true);
            	MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("selectBuildingHint"));
            	NotificationCenter.defaultCenter().postNotification("ActionSelectBuilding", null, validator);
            }
        });
    }
    
    // Multiplier from the enchant-upgrade enchants placed alongside the given ones
    protected float getEnchantEnhanceMult(String[] enchants)
    {
        // An upgrade enchant does not boost itself, so its multiplier stays 1.
        boolean isEnchantUpgrade = sType.equals(EnchantEnhanceEnchantHandler.type); 
        if (isEnchantUpgrade)
            return 1.0f;
        float result = 1.0f;
        
        try 
        {
            for (int i = 0; i < enchants.length; ++i)
            {
                String curEnchant = enchants[i];
                if (curEnchant != null && !curEnchant.equals("empty"))
                {
                    ArrayList<String> handlers = ServiceLocator.getEnchantService().getEnchantHandlerNames(curEnchant);
                    // Only the first handler name of each enchant is checked. Each upgrade's value
                    // is added onto 1, so two upgrades of 0.25 give 1.5. An empty handler list
                    // throws, which is caught, and the multiplier reached so far is returned.
                    if ((handlers.get(0)).equals(EnchantEnhanceEnchantHandler.type))
                        result = (float)(result + ServiceLocator.getEnchantService().enchantValue(curEnchant, EnchantEnhanceEnchantHandler.type));
                }
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        
        return result;
    }
    
    /**
     * Accepts a Building, whose slot contents are read, or a raw slot array; any other object, or
     * missing or empty slots, yields 0. Each filled slot adds round(value*100*multiplier): a value
     * of 0.15 with multiplier 1.2 adds 18. On an exception the partial sum is returned.
     */
    public int bonusValue (Object object)
    {
        String[] slots = null;
        
        if (object instanceof Building)
        {
            Building building = (Building) object;
            if (building.slots() != null)
                slots = building.slots().getContents();
        }
        else if (object instanceof String[])
        {
            slots = (String[]) object;
        }
        
        int result = 0;
        
        if (slots != null && slots.length > 0)
        {
            try
            {
                for (int i = 0; i < slots.length; ++i)
                {
                    String curEnchant = slots[i];
                    if (curEnchant != null && !curEnchant.equals("empty"))
                        result += (int)Math.round(ServiceLocator.getEnchantService().enchantValue(curEnchant, sType)*100.0*getEnchantEnhanceMult(slots));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Default no-op; subclasses may override.
     */
    public void check()
    {
        
    }
    
    public void checkMulti(Object object)
    {
        
    }

    
    /**
     * info maps building uniq strings to lists of enchant names, and null info changes nothing.
     * Live buildings receive their lists first, then saved map entries and warehouse items get
     * slot arrays.
     */
    public void load(HashMap<String, Object> info)
    {
        if (info == null)
			return;
			
        for (Building building : ServiceLocator.getMap().getBuildings().objects())
        {
            String uniq = String.valueOf(building.getUniq());
            if (info.containsKey(uniq))
            {
                ArrayList<String> enchants = (ArrayList<String>)info.get(uniq);
                building.slots().addItems(enchants);
                // A building with enchant level 1 or more and exactly two slots has slot index 1
                // unlocked after its enchants are added.
                if (building.getEnchantLevel() >= 1 && building.slots().getSize() == 2)
                    building.slots().unlockSlot(1);
            }
        }
        
        // Levels 1 and 2 are read separately. A level with no map data, or no buildings list, is
        // skipped.
        ArrayList<HashMap<String, Object>> buildings = getBuildingsList(1);
        if (buildings != null)
        {
            for (HashMap<String, Object> itemInfo : buildings)
            {
                addEnchantToBuildingInfo(itemInfo, info);
            }
        }
        
        buildings = getBuildingsList(2);
        if (buildings != null)
        {
            for (HashMap<String, Object> itemInfo : buildings)
            {
                addEnchantToBuildingInfo(itemInfo, info);
            }
        }
        
        for (HashMap<String, Object> itemInfo : ServiceLocator.getWarehouse().getObjects())
        {
            addEnchantToBuildingInfo(itemInfo, info);
        }
    }
    
    /**
     * Entries with no uniq, or whose uniq is absent from the enchants map, are left unchanged.
     */
    private void addEnchantToBuildingInfo(HashMap<String, Object> itemInfo, HashMap<String, Object> enchants)
    {
        if (itemInfo.containsKey("uniq"))
        {
            String uniq = String.valueOf(itemInfo.get("uniq"));
            if (enchants.containsKey(uniq))
            {
                ArrayList<String> enchantsArr = (ArrayList<String>)enchants.get(uniq);
                
                // This default is used when slots exists but is not a String[]. In that case no
                // enchant is placed, and the default is written back.
                String[] slots = {"",null};
                
                if (itemInfo.containsKey("slots"))
                {
                    
                    if (itemInfo.get("slots") instanceof String[])
                    {
                        // The existing array is filled in place, and enchants beyond its free
                        // slots are dropped.
                        slots = (String[])itemInfo.get("slots");
                        
                        for (String curEnchantName : enchantsArr)
                        {
                            addToFirstEmptySlot(slots, curEnchantName);
                        }
                    }
                }
                else
                {
                    // Without saved slots a two-element array is built. For example, enchants a, b
                    // and c fill both slots, and c is dropped.
                    slots = new String[2];
                    if (enchantsArr != null)
                    {
                        for (String curEnchantName : enchantsArr)
                        {
                            addToFirstEmptySlot(slots, curEnchantName);
                        }
                    }
                }
                
                if (itemInfo.containsKey("enchantLevel"))
                {
                    int level = AndroidHelpers.getIntValue(itemInfo.get("enchantLevel"));
                    // With enchant level 1 or more, a second slot still null is marked "empty".
                    if (level >= 1 && slots[1] == null)
                    {
                        slots[1] = "empty";
                    }
                }
                
                itemInfo.put("slots", slots);
            }
        }
    }
    
    /**
     * Writes the name into the first null or "empty" slot. If no slot is free, the name is
     * discarded.
     */
    private void addToFirstEmptySlot(String[] slots, String enchantName)
    {
        for (int i = 0; i < slots.length; ++i)
        {
            if (slots[i] == null || "empty".equals(slots[i]))
            {
                slots[i] = enchantName;
                break;
            }
        }
    }
    
    /**
     * Returns the buildings list from the given level's map data, or null when there is no map
     * data or no list.
     */
    private ArrayList<HashMap<String, Object>> getBuildingsList(int level)
    {
        HashMap<String, Object> buildingsInfo = ServiceLocator.getGameService().getMapData(level);
        if (buildingsInfo == null)
            return null;
        
        return (ArrayList<HashMap<String, Object>>)buildingsInfo.get("buildings");
    }
    
    /**
     * Default no-op hook, called with the chosen building.
     */
    public void onBuildingSelected(Building building, int time)
    {
        
    }
    
    public void onRemoveOnWarehouse(String enchant, Object param)
    {
        
    }
    
    public void onAllRemove(Object object)
    {
        
    }
    
    /**
     * The default accepts no building, so a handler without an override always fails the
     * validator's last check.
     */
    public boolean buildingFilter(Building building)
    {
        return false;
    }
    
    /**
     * Stores the item and callback like initBonus, but starts no selection and registers no
     * observer.
     */
    public void simpleInitBonus(HashMap<String, Object> itemInfo,
            BonusApplyInterface callBack)
    {
        mCurEnchant = itemInfo;
        mCallback = callBack;
    }
    
    // True only if every enchant on the building belongs to a group other than the current enchant's
    private boolean checkForSingleTypeEnchant(Building building)
    {
    	// Also rejects when no item is set, the item has no resourcesName, or that name has no
    	// group. A building with no enchants passes once the target group is known.
    	if (mCurEnchant == null)
    		return false;
    	
    	String targetResourceName = (String)mCurEnchant.get("resourcesName");
    	if (targetResourceName == null)
    		return false;
    	
    	String targetGroup = manager.resourceGroup(targetResourceName);
    	if (targetGroup == null)
    		return false;
    	
        ArrayList<String> curBuildingEnchants = building.getEnchants();
        for (String curEnchantName : curBuildingEnchants)
        {
        	String curEnchantGroup = manager.resourceGroup(curEnchantName);
        	if (curEnchantGroup == null || curEnchantGroup.equals(targetGroup))
        		return false;
        }
        
        return true;
    }
    
    /**
     * Removes duplicates through a HashSet; the returned order is not preserved.
     */
    private ArrayList<String> getUniq(ArrayList<String> array)
    {
    	HashSet<String> hashSetArr = new HashSet<String> (array);
    	return new ArrayList<String>(hashSetArr);
    }

}
