/*
 * Runs a trader building that alternates between a home phase and an away phase on a timed cycle,
 * and keeps a shop of item cards built from the "trader" config section and the trader shop map.
 * The constructor registers a time-changed listener, and each event then runs on the main thread.
 * On each event, getExchangeRate folds elapsed time into the current phase, updateStateTimeout
 * switches phase and refreshes the shop when a phase runs out, and getLuxuryExchangeRate sets the
 * matching symbol. refreshShop rerolls sold or random slots using generateStock, which rolls
 * restricted resources and blueprints, tops up with weighted picks and may add a bonus item. Flags
 * and shop content round-trip through toSaveMap and loadSaveData.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.bridge.TraderActivator;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.condition.ConditionGroup;
import com.garsanex.android.island.ac.trader.TraderWindow;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TraderBuilding extends BaseBadge {
	/**
	 * Shared generator for the blueprint coin flips in refreshShop and generateStock and for the
	 * uniform picks in createBonusItem and pickFillerItem.
	 */
	private Random random = new Random();
	private boolean refreshing = false;
	private boolean needsReroll = false;
	/**
	 * While true, getDestroyTime shortens the away phase by the buff percentage; it is saved under
	 * "buffLeoReturnTimeActivated".
	 */
	private boolean buffLeoReturnActivated = false;
	
	/**
	 * True during the home phase (length activeTime), false during the away phase (length
	 * inactiveTime); it selects which duration and symbol apply.
	 */
	private boolean home;
	/**
	 * Set once from the broken state when canUnlock passes; until then onClick only shows the
	 * locked dialog.
	 */
	private boolean unlocked;
	/**
	 * Cards are maps with keys such as name, resources, isBlueprint and a string "sold" flag;
	 * refreshShop treats indices 0 to 3 as regular slots and index 4 as the optional bonus slot.
	 */
	private ArrayList<Object> shopContent = new ArrayList<Object>();
	
    public TraderBuilding(IslandMap grid, String type_name)
    {
    	super(grid, type_name);

		// Field initializers run before this constructor body, so the listener object already
		// exists when it is registered here.
		EventBus.getInstance().addListener(notifyTimeChangedListener);

		home = true;
    }

	/**
	 * Reports the home flag: true while the trader is in its home phase.
	 */
	public boolean getBaseCost() {
		return home;
	}
	
	@Override
    public QuestListener createAction()
    {
        // The quest action is a TraderActivator bound to this grid and building.
        return new TraderActivator(grid, this);
    }

	@Override
	protected int getRepairTime()
	{
		// Both repair values come from this building's properties and are converted with
		// CommonUtils.toInt.
		return CommonUtils.toInt(properties.get("repair_time"));
	}
	
	@Override
	public int getRepairCost()
	{
		return CommonUtils.toInt(properties.get("repair_cost"));
	}
	
	@Override
	public void mirrorSprites()
	{
		// Opens the trader window for this building.
		TraderWindow.show(this);
	}
	
	@Override
	public void onClick()
	{
		// A locked trader shows a dialog naming the required level instead of the default click
		// handling; the sound below plays in both cases.
		if (unlocked) {
			super.onClick();
		}
		else {
			MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.traderDisabledTitle),
					org.cocos2d.h.c.a.getString(R.string.traderDisabledText, getMinLevel()),
					org.cocos2d.h.c.a.getString(R.string.buttonOkText), null);
		}
		SoundManager.play(R.raw.trader_open);
	}
	
	@Override
	public boolean clearSprites()
	{
		return false;
	}
	
	/**
	 * The trader is fixed on the map: it cannot be placed, upgraded or sold.
	 */
	@Override
	public boolean isPlaceable() 
	{
		return false;
	}	
	
	@Override
	public boolean canUpgrade() {
		return false;
	}	
	
	@Override
	public boolean isSellable() {
		return false;
	}
	
	/**
	 * Broken-count changes are ignored, so this building never changes that count.
	 */
	@Override
	public void incrementBrokenCount() 
	{}	
	
	@Override
	public void decrementBrokenCount() 
	{}	
	
	@Override
	public HashMap<String, Object> toSaveMap() {
		// Four keys are added on top of the base save data; loadSaveData reads the same keys back.
		HashMap<String, Object> result = super.toSaveMap();
		result.put("isUnlocked", unlocked);
		result.put("isHome", home);
		result.put("traderShopContent",shopContent);
		result.put("buffLeoReturnTimeActivated", buffLeoReturnActivated);
		return result;
	}
	
	@Override
	public void loadSaveData(HashMap<String, Object> data) {
		super.loadSaveData(data);
		// The isUnlocked and isHome values are unboxed directly, so they must be present. The buff
		// key is checked first, so a save without it keeps the current field value.
		unlocked=(Boolean) data.get("isUnlocked");
		home=(Boolean) data.get("isHome");
		this.shopContent=(ArrayList<Object>) data.get("traderShopContent");
		if(data.containsKey("buffLeoReturnTimeActivated"))
			buffLeoReturnActivated =(Boolean) data.get("buffLeoReturnTimeActivated");

		// Reapplies the home or away symbol for the loaded phase.
		if(state2==STATE_WORKING)
		{
			getLuxuryExchangeRate();
		}
	}

	@Override
	public void updateStateTimeout()
	{
		// Runs the base timeout handling first, so state2 below reflects any state change it made.
		super.updateStateTimeout();

		switch (state2) {
			case STATE_WORKING: {
				// The home phase is over once elapsed time reaches activeTime. The trader then
				// leaves, shows the away symbol and rerolls the shop, and the window is told to
				// redraw. If the return buff is positive at that moment, it is latched for the
				// coming away phase.
				if(getElapsedTime() >= getUpgradeFactor() && activated && home) {
					Log.e("TraderBuilding", "STATE_WORKING + go away");
					this.setState(STATE_WORKING);
					this.setSymbol(getUpgradePayTime());
					home = false;
					Log.e("TraderBuilding", "updateContent");
					refreshShop();
					if(ServiceLocator.getBuffManager().getBuffValue("global_decrease_leo_time_to_return_buff")>0) {
						buffLeoReturnActivated = true;
					}
					EventBus.getInstance().notifyListeners("NotifyTraderShopUpdateGridView", null, null);
				}
				else if(getElapsedTime() >= getDestroyTime() && activated && !home){
					Log.e("TraderBuilding", "STATE_WORKING + go home");
					this.setState(STATE_WORKING);
					this.setSymbol(getCurrentDuration());
					home = true;
					// The latch is cleared only when the buff has dropped to zero, so an active
					// buff keeps shortening later away phases.
					if(ServiceLocator.getBuffManager().getBuffValue("global_decrease_leo_time_to_return_buff")==0)
					{
						buffLeoReturnActivated = false;
					}
				}
			}break;
			case STATE_BROKEN:
			{
				// The unlocked guard makes the repair quest activate only once, not on every
				// timeout.
				if(canUnlock() && !unlocked) {
					Log.e("TraderBuilding", "STATE_BROKEN + time to activate quests");
					unlocked = true;
					ServiceLocator.getQuestManager().activateQuest("quest_trader_repair");
				}
			} break;
			default:
			break;
		}
	}
	
	private boolean canUnlock() {
		// Unlocking needs the profile level to reach minLevel from the trader config and the game
		// controller to be unblocked.
		return ((ServiceLocator.getProfile().getLevel() >= getMinLevel()) && !ServiceLocator.getGameController().isBlocked());
	}
	
	@Override
	public boolean isPaidWithPiastres() {
		return true;
	}
	
	@Override
    public boolean isWorking() 
    {
        return false;
    }	
	
	@Override
    public boolean needsWarehouse() 
    {
        return false;
    }	
	
	@Override
	public boolean isPaidBuilding() 
    {
       return false;
    }

	/**
	 * Marks the trader as activated and working, at home, showing the active-phase symbol.
	 */
	public void getOrigPrice() {
		activated = true;
		setState(STATE_WORKING);
		this.setSymbol(getCurrentDuration());
		home= true;
	}

	public void setHome(boolean home) {
		this.home = home;
	}
	
	/**
	 * Sets the symbol for the current phase; it does nothing while the trader is not activated.
	 */
	protected void getLuxuryExchangeRate(){
		if(activated && home) {
			this.setSymbol(getCurrentDuration());
		}
		else if(activated && !home) {
			this.setSymbol(getUpgradePayTime());
		}
	}

    /**
     * Catches the cycle up after time jumps. Example: activeTime 3600 and inactiveTime 1800 give a
     * cycle of 5400. At home with 7000 elapsed, the shop refreshes and 7000 % 5400 = 1600 < 3600,
     * so the trader stays home and the start moves to now minus 1600. With 4000 elapsed instead,
     * 4000 ≥ 3600, so the trader leaves and the start becomes now minus 400.
     */
    public void getExchangeRate() {
		// The cycle length uses getDestroyTime, so a latched buff also shortens the modulo period.
		long fullCycle = getUpgradeFactor() + getDestroyTime();

		// Despite its name, this holds the elapsed time since stateStartTime, clamped to zero when
		// the clock is behind the start.
		double seconds_left = GameTimer.getCurrentTime() - stateStartTime;
		if (seconds_left < 0) seconds_left = 0;

		double passedTime = seconds_left;
		seconds_left = seconds_left % fullCycle;
		// Uses the total elapsed time from before the modulo, so any fully elapsed home phase
		// triggers a refresh, even if the trader lands back home.
		if (home && passedTime >= this.getUpgradeFactor()) {
			refreshShop();
		}
		if (home) {
			if (seconds_left < this.getUpgradeFactor()) {
				stateStartTime = GameTimer.getCurrentTime() - seconds_left;
			}
			else {
				home = false;
				seconds_left = seconds_left - this.getUpgradeFactor();
				stateStartTime = GameTimer.getCurrentTime() - seconds_left;
			}
		}
		else {
			if (seconds_left < this.getDestroyTime()) {
				stateStartTime = GameTimer.getCurrentTime() - seconds_left;
			}
			else {
				seconds_left = seconds_left - this.getDestroyTime();
				stateStartTime = GameTimer.getCurrentTime() - seconds_left;
				home = true;
			}
		}
    }

	/**
	 * Keys read from this section: minLevel, activeTime, inactiveTime, activeSymbol and
	 * inactiveSymbol.
	 */
	private HashMap<String, Object> getConfig()
	{
		return (HashMap<String, Object>)ServiceLocator.getConfigManager().getSection("trader");
	}

	private int getMinLevel()
	{
		return (Integer) getConfig().get("minLevel");
	}

	/**
	 * Length of the home phase (activeTime), compared against elapsed time.
	 */
	public int getUpgradeFactor()
	{
		return (Integer) getConfig().get("activeTime");
	}

	/**
	 * Length of the away phase (inactiveTime). Example: 1800 with a buff value of 25 gives a
	 * factor of 0.25 and (int)(1800 × 0.75) = 1350.
	 */
	public int getDestroyTime()
	{
		int ret = (Integer) getConfig().get("inactiveTime");
		if(buffLeoReturnActivated)
		{
			float inactiveTimeBuff = ServiceLocator.getBuffManager().getBuffValue("global_decrease_leo_time_to_return_buff")/100f;
			if(inactiveTimeBuff>0)
			{
				ret = (int)(ret*(1-inactiveTimeBuff));
			}
		}
		return ret;
	}

	/**
	 * Symbol shown during the home phase.
	 */
	public String getCurrentDuration()
	{
		return (String) getConfig().get("activeSymbol");
	}

	/**
	 * Symbol shown during the away phase.
	 */
	public String getUpgradePayTime()
	{
		return (String) getConfig().get("inactiveSymbol");
	}

	/**
	 * Returns the shop list itself, not a copy, so callers see and share later rerolls.
	 */
	public ArrayList<Object> getRepairSpeedup()
	{
		return shopContent;
	}

	public void setShopContent(ArrayList<Object> content) {
		 this.shopContent = content;
		 // Marks the game as changed so the new content is saved.
		 ServiceLocator.getGameController().markChanged();
	}

	/**
	 * Rerolls part of the shop in place. It does nothing while the shop is empty and assumes at
	 * least four regular entries.
	 */
	public void refreshShop() {
		GameConfig.getInstance();
		HashMap<String, Object> content = GameConfig.getTraderShopMap();
		ArrayList<Object> items = (ArrayList<Object>)content.get("resources");
		ArrayList<Object> blueprints = (ArrayList<Object>)content.get("blueprint");

		ArrayList<Integer> soldItemsIndex = new ArrayList<Integer>();
		
		refreshing = false;
		needsReroll = false;
		// Starts from a coin flip, so slot 3 becomes a blueprint at most half the time, and never
		// when a blueprint is already shown.
		boolean noBlueprint = random.nextBoolean();
		if(shopContent.size()!=0)
		{
			for(int i=0; i < shopContent.size() && i<4; i++)
			{
				HashMap<String, Object> itemHash = (HashMap<String, Object>)shopContent.get(i);
				String s = (String)itemHash.get("name");
				String sold = (String)itemHash.get("sold");

				if(itemHash.containsKey("isBlueprint"))
				{
					if( (Boolean)(Boolean)itemHash.get("isBlueprint"))
					{
						noBlueprint = false;
					}
				}

				// The sold flag is compared as the string "true"; each card in the first four
				// slots must carry it.
				if(sold.equals("true"))
				{
					Log.e("soldindex", "true");
					soldItemsIndex.add(i);
				}
			}

			// When nothing was sold, one random slot from 0 to 3 is rerolled, so every refresh
			// changes at least one regular slot.
			if(soldItemsIndex.size() == 0)
			{
				soldItemsIndex.add(new Random().nextInt(4));
			}

			for(int i = 0; i < soldItemsIndex.size(); i++)
			{
				// Slot 3 gets a weighted non-quest blueprint when allowed. If no part passes its
				// restrictions, it falls back to slot 3 of a freshly generated stock.
				if(soldItemsIndex.get(i) == 3 && noBlueprint) 
				{
					ArrayList<Object> newBlueprints = filterNonQuest(blueprints);
					HashMap<String ,Object> blueprint = (HashMap<String, Object>) newBlueprints.get(pickWeightedIndex(newBlueprints));
					HashMap<String, Object> newBlueprint = makeBlueprint(blueprint, false);
					if (newBlueprint == null)
					{
						newBlueprint = (HashMap<String, Object>) this.generateStock().get(soldItemsIndex.get(i));
					}
					shopContent.set(soldItemsIndex.get(i), newBlueprint);
					noBlueprint = false;
				}
				else
				{
					// Each other slot takes the card at the same index from a new generateStock
					// call. That call always yields four regular entries, so indices 0 to 3 exist.
					ArrayList<Object> preGenerated = this.generateStock();
					shopContent.set(soldItemsIndex.get(i),preGenerated.get(soldItemsIndex.get(i)));
				}
			}

			HashMap<String, Object> hash = null;
			hash = this.createBonusItem();
			// The bonus card is appended to a four-item shop or replaces index 4 in a five-item
			// shop; when none is rolled, any existing bonus is removed.
			if(hash != null && hash.size() > 0)
			{
				if(shopContent.size() == 4)
				{
					shopContent.add(hash);
				}
				else if(shopContent.size() == 5)
				{
					shopContent.set(4, hash);
				}
			}
			else
			{
				if(shopContent.size() == 5)
				{
					shopContent.remove(4);
				}

			}
			// Passes the same list back only so the change gets marked for saving.
			this.setShopContent(shopContent);
		}
	}


	/**
	 * Considers only entries that carry restrictions; unrestricted entries never pass here. A
	 * single roll from 0 to 100 is shared by every entry, so an entry with probability "0.3"
	 * passes when the roll is 30 or less.
	 */
	private ArrayList<Object> rollItems (ArrayList<Object> items)
	{
		ArrayList<Object> filteredItems = new ArrayList<Object>();
		HashMap<String, Object> providedResource;
		ArrayList<String> restrictions;
		boolean resourceAvailable;
		
		Random random = new Random();
		int randomNumber = random.nextInt(101);
		
		
		for (ArrayList<Object> itemGroup : (ArrayList<ArrayList<Object>>) (ArrayList) items) {
			for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) (ArrayList) itemGroup) {
				if (item.containsKey("restrictions")) {
					resourceAvailable = false;
					restrictions = (ArrayList<String>)item.get("restrictions");
					String restrictType;
					// Without a restrictionType, every condition must be met; "oneOfThem" needs
					// only one met condition.
					if (item.containsKey("restrictionType"))
					{
						restrictType = (String)item.get("restrictionType");
					}
					else
					{
						restrictType = "all";
					}
					if (restrictType.equals("oneOfThem"))
					{
						for (String cond : restrictions)
						{
							ConditionGroup conditions = ConditionGroup.loadByKey(cond);
							if (conditions.isMet())
							{
								resourceAvailable = true;
								break;
							}
						}
					}
					else
					{
						resourceAvailable = true;
						for (String cond : restrictions) 
						{
							ConditionGroup conditions = ConditionGroup.loadByKey(cond);
								if (!conditions.isMet())
								{
									resourceAvailable = false;
								}
						}
					}
					if (resourceAvailable && (randomNumber <= 100 * Double.parseDouble((String)item.get("probability"))))
					{
						HashMap<String, Object> newItem = makeItem(item);
						if (newItem != null)
						{
							filteredItems.add(newItem);
						}
					}
				}
			}
		}
		ArrayList<Object> restrictedItems = new ArrayList<Object>();
		// Keeps at most one passing card, picked by weight relative to the total; an empty result
		// stays empty.
		if (filteredItems.size() > 0)
		{
			int pickedItem = pickWeightedIndexTotal (filteredItems);
			
			restrictedItems.add(filteredItems.get(pickedItem));
		}
		else
		{
			restrictedItems = filteredItems;
		}
		return restrictedItems;
	}
	
	/**
	 * Entries with a "group" key delegate to pickGroupItem, which can return null. Other entries
	 * become a card marked unsold, with isQuest defaulting to false.
	 */
	private HashMap<String, Object> makeItem(HashMap<String, Object> itemData)
	{
		HashMap<String, Object> result;
		
		if (itemData.containsKey("group")) {
			result = pickGroupItem(itemData);
		}
		else 
		{
			result = new HashMap<String, Object>();
			String name = (String)itemData.get("name");
			String probability = (String)itemData.get("probability");
			HashMap<String, Object> resources = (HashMap<String, Object>)itemData.get("resources");
			boolean isQuestResource = false;
			if(itemData.containsKey("isQuest"))
			{
				isQuestResource = (Boolean)itemData.get("isQuest");
			}
			
			result.put("name", name);
			result.put("isBlueprint", false);
			result.put("probability", probability);
			result.put("resources", resources);
			result.put("sold", "false");
			result.put("isQuest", isQuestResource);
		}
		return result;
	}
	
	/**
	 * Only group members whose restrictions are all met become candidates; members without
	 * restrictions are skipped. Returns null when no member qualifies.
	 */
	private HashMap<String, Object> pickGroupItem(HashMap<String, Object> itemData){
		ArrayList<HashMap<String, Object>> itemsGroup = (ArrayList<HashMap<String, Object>>)itemData.get("group");
		ArrayList<Object> groupChances = new ArrayList<Object>();
		
		for(int i = 0; i < itemsGroup.size(); i++){
			HashMap<String, Object> groupItem = itemsGroup.get(i);		
			if(groupItem.containsKey("restrictions")){
				boolean resourceAvailable = true;
				ArrayList<String> restrictions = (ArrayList<String>)groupItem.get("restrictions");
				for (String key : restrictions){
					ConditionGroup restrictionGroup = ConditionGroup.loadByKey(key);
					if (!restrictionGroup.isMet()){
						resourceAvailable = false;
						break;
					}
				}
				if(resourceAvailable)
				{
					groupChances.add(groupItem);
				}			
			}
		}

		HashMap<String, Object> itemCard = null;
		if(groupChances != null && groupChances.size() >= 1){
			int index = pickWeightedIndexTotal(groupChances);		
			HashMap<String, Object> groupItem = (HashMap<String, Object>)groupChances.get(index);
			itemCard = new HashMap<String, Object>();
			String name = (String)groupItem.get("name");
			HashMap<String, Object> resources = (HashMap<String, Object>)groupItem.get("resources");
			boolean isQuestResource = false;
			if(groupItem.containsKey("isQuest"))
			{
				isQuestResource = (Boolean)groupItem.get("isQuest");
			}
		
			itemCard.put("name", name);
			itemCard.put("isBlueprint", false);
			itemCard.put("resources", resources);	
			itemCard.put("sold", "false");
			itemCard.put("isQuest", isQuestResource);		
		}
		return itemCard;
	}
	
	/**
	 * Entries without restrictions always pass. With the default "oneOfThem" type, an entry passes
	 * when one of its conditions is met; entries with any other type are dropped.
	 */
	private ArrayList<Object> filterByRestrictions(ArrayList<Object> items){
		ArrayList<Object> filteredElements = new ArrayList<Object>();
		for(Object item : items){
			String restrictType = "oneOfThem";
			if(((HashMap<String, Object>)item).containsKey("restrictionType"))
			{
				restrictType = (String)((HashMap<String, Object>)item).get("restrictionType");
			}
			if(((HashMap<String, Object>)item).containsKey("restrictions"))
			{
				ArrayList<String>restrictions = (ArrayList<String>)((HashMap<String, Object>)item).get("restrictions");
				if(restrictType.equals("oneOfThem"))
				{
					for (String cond : restrictions)
					{
						ConditionGroup conditions = ConditionGroup.loadByKey(cond);
						if (conditions.isMet())
						{						
							filteredElements.add(item);
							
						}
					}
				}
			}
			else
			{
				filteredElements.add(item);
			}
		}
		return filteredElements;
		
	}
	
	/**
	 * Returns false for entries without restrictions. With the default "oneOfThem" type, every
	 * listed condition must be met; any other type yields true without checks.
	 */
	private boolean isAvailable(HashMap<String, Object> item){
		boolean isAvailable = false;
		String restrictType = "oneOfThem";
		if(item.containsKey("restrictionType"))
		{
			restrictType = (String)item.get("restrictionType");
		}	
		if(item.containsKey("restrictions"))
		{
			ArrayList<String>restrictions = (ArrayList<String>)item.get("restrictions");
			isAvailable = true;
			if(restrictType.equals("oneOfThem"))
			{
				for (String cond : restrictions)
				{
					ConditionGroup conditions = ConditionGroup.loadByKey(cond);
					if (!conditions.isMet())
					{						
						isAvailable = false;
						break;
					}
				}		
			}				
		}
		return isAvailable;		
	}

	/**
	 * Builds a blueprint card for one part, or returns null. In roll mode, a weighted part that
	 * fails isAvailable (including one without restrictions) gives null. Otherwise the weighted
	 * pick is made among parts that pass filterByRestrictions, and null means none passed.
	 */
	private HashMap<String,Object> makeBlueprint(HashMap<String, Object> item, boolean needRollItem)
	{
		HashMap<String,Object> selectedBlueprint = new HashMap<String, Object>();
		
		String name = (String) item.get("name");
		ArrayList<Object> parts = (ArrayList<Object>) item.get("parts");
		
		if (needRollItem)
		{	HashMap<String,Object> rolledPart = (HashMap<String, Object>) parts.get(pickWeightedIndex(parts));
			if(!isAvailable(rolledPart))
			{
				selectedBlueprint = null;
				return selectedBlueprint;
			}
			// The Integer partNumber is turned into a string, which is stored as partNum and used
			// to look up the part's resources in the profile blueprints.
			String rolledNumber = String.valueOf((Integer) rolledPart.get("partNumber"));
			HashMap<String, Object> resource = ServiceLocator.getProfile().getBlueprints().getPartResources(name, (Object) rolledNumber);
			boolean isQuestResource = false;
			if(item.containsKey("isQuest"))
			{
				isQuestResource = (Boolean)item.get("isQuest");
			}
			selectedBlueprint.put("name", name);
			selectedBlueprint.put("isBlueprint", true);
			selectedBlueprint.put("resources", resource);
			selectedBlueprint.put("partNum", rolledNumber);
			selectedBlueprint.put("sold", "false");
			selectedBlueprint.put("isQuest", isQuestResource);	
		}
		else
		{
			ArrayList<Object> filteredParts = filterByRestrictions(parts);
			if (filteredParts != null && filteredParts.size() >= 1) {	
			HashMap<String,Object> rolledPart = (HashMap<String, Object>)filteredParts.get(pickWeightedIndex(filteredParts));
			String rolledNumber = String.valueOf((Integer) rolledPart.get("partNumber"));
			HashMap<String, Object> resource = ServiceLocator.getProfile().getBlueprints().getPartResources(name, (Object) rolledNumber);
			boolean isQuestResource = false;
			if(item.containsKey("isQuest"))
			{
				isQuestResource = (Boolean)item.get("isQuest");
			}
			selectedBlueprint.put("name", name);
			selectedBlueprint.put("isBlueprint", true);
			selectedBlueprint.put("resources", resource);
			selectedBlueprint.put("partNum", rolledNumber);
			selectedBlueprint.put("sold", "false");
			selectedBlueprint.put("isQuest", isQuestResource);
		    }
			else
			{	selectedBlueprint = null;
				return selectedBlueprint;
			}
		}
		return selectedBlueprint;
	}
	
	/**
	 * Only blueprints whose restrictions are all met are rolled, each with its own roll from 0 to
	 * 100 against its probability. When several pass, only the first is kept, so at most one is
	 * returned.
	 */
	private ArrayList<Object> rollBlueprints (ArrayList<Object> blueprints)
	{
		ArrayList<Object> rolledBlueprints = new ArrayList<Object>();
		ArrayList<Object> restrictedBlueprints = new ArrayList<Object>();
		
		
		for (Object blueprint : blueprints)
		{
			if (((HashMap<String,Object>)blueprint).containsKey("restrictions")) 
			{
				boolean resourceAvailable = true;
				ArrayList<String> restrictions = (ArrayList<String>)((HashMap<String,Object>)blueprint).get("restrictions");
				for (String key : restrictions)
				{
					ConditionGroup restrictionGroup = ConditionGroup.loadByKey(key);
					if (!restrictionGroup.isMet())
					{
						resourceAvailable = false;
						break;
					}
				}
			
				if (resourceAvailable) 
				{
					double blueprintDropChance = Double.parseDouble((String) ((HashMap<String,Object>)blueprint).get("probability"));
					Random random = new Random();
					int randomNumber = random.nextInt(101);
					if (randomNumber <= 100 * blueprintDropChance)
					{					
						HashMap<String,Object> selectedBlueprint = makeBlueprint((HashMap<String,Object>)blueprint, true);
						if(selectedBlueprint != null && selectedBlueprint.size() >= 1)
						{
							rolledBlueprints.add(selectedBlueprint);
						}						
					}
				}
			}
		}
		int restrictedBlueprintsCount = 1;
		if (rolledBlueprints.size() > restrictedBlueprintsCount)
		{
			int index = 0;	
			restrictedBlueprints.add(rolledBlueprints.get(index));
		}
		else
		{
			restrictedBlueprints = rolledBlueprints;
		}
		
		return restrictedBlueprints;
	}
	
	/**
	 * Every entry must carry an isQuest Boolean, since the value is unboxed directly.
	 */
	private ArrayList<Object> filterNonQuest(ArrayList<Object> items)
	{
		ArrayList<Object> result = new ArrayList<Object>();
		
		for(Object item: items)
		{
			boolean isQuest = (Boolean)((HashMap<String, Object>)item).get("isQuest");
            if(!isQuest)
            {                
                result.add(item);
            }
		}
		return result;
	}


	/**
	 * Rolls the "bonus_trader_enchants_items" table and picks one drop uniformly; it returns null
	 * when nothing drops. The card omits the isQuest key.
	 */
	private HashMap<String, Object> createBonusItem()
	{
		HashMap<String, Object> result = null;
		BonusTable table = BonusTable.loadByName("bonus_trader_enchants_items");
		ArrayList<RewardItem> bonuses = table.rollDefault();
		if(bonuses==null || bonuses.size()==0)
		{
			return result;
		}

		RewardItem bonus = bonuses.get(random.nextInt(bonuses.size()));

		result = new HashMap<String, Object>();
		String name = bonus.getDropName();

		result.put("name",name);
		result.put("isBlueprint", false);
		result.put("resources", ServiceLocator.getProfile().getResourceManager().getItemResources(name));
		result.put("sold","false");
		return result;
	}

	/**
	 * Keeps drawing a random group and then a weighted entry in it until a non-quest entry yields
	 * a non-null card.
	 */
	private HashMap<String, Object> pickFillerItem(ArrayList<Object> items)
	{
		HashMap<String, Object> result = null;
		while (result == null)
		{
			ArrayList<Object> temp = (ArrayList<Object>) items.get(random.nextInt(items.size()));
			HashMap<String, Object> resource = (HashMap<String, Object>) temp.get(pickWeightedIndex(temp));
			if (!(resource.containsKey("isQuest") && (Boolean) resource.get("isQuest")))
			{
				result = makeItem(resource);
			}
		}
		return result;
	}

	/**
	 * Builds a fresh stock of four regular cards plus an optional bonus card. It combines at most
	 * one rolled resource, at most one rolled blueprint, weighted filler picks and possibly one
	 * trailing blueprint.
	 */
	public ArrayList<Object> generateStock() {
		GameConfig.getInstance();
		HashMap<String, Object> content = GameConfig.getTraderShopMap();
		ArrayList<Object> items = (ArrayList<Object>)content.get("resources");
		ArrayList<Object> blueprints = (ArrayList<Object>)content.get("blueprint");
		ArrayList<Object> generateContent = new ArrayList<Object>();
		ArrayList<Object> rolledResources = this.rollItems(items);
		ArrayList<Object> rolledBlueprints = this.rollBlueprints(blueprints);

		for(Object resource : rolledResources)
		{
			((HashMap<String, Object>)resource).put("sold", "false");
			generateContent.add(resource);
		}

		// Example: one rolled resource, no rolled blueprint and a true flip start the loop at 1,
		// giving two fillers. With the trailing blueprint or filler, that makes 1 + 2 + 1 = 4
		// cards.
		boolean noBlueprint = random.nextBoolean();

		// when a blueprint is added below, one slot is left free for it
		for(int i = (rolledBlueprints.size()==0 && noBlueprint) ? 1 : 0; i<4-rolledResources.size()-rolledBlueprints.size(); i++)
		{
			// A rolled blueprint already fills the blueprint slot, so no trailing blueprint is
			// added.
			if(rolledBlueprints.size()>0) {
				noBlueprint = false;
			}

			ArrayList<Object> temp = (ArrayList<Object>) items.get(new Random().nextInt(items.size()));
			HashMap<String ,Object> resource = (HashMap<String, Object>) temp.get(pickWeightedIndex(temp));
			if(resource.containsKey("isQuest") && (Boolean)resource.get("isQuest"))
			{
				// Quest entries and null cards do not count, so the same slot is drawn again.
				i--;
			}
			else
			{
				HashMap<String, Object> item = makeItem(resource);
				if (item != null)
				{
					generateContent.add(item);
				}
				else
				{
					i--;
				}
			}
		}

		for(Object blueprint : rolledBlueprints)
		{
			generateContent.add(blueprint);
		}

		HashMap<String, Object> trade = null;
		// Adds a weighted non-quest blueprint, or a filler card when none of its parts qualify.
		if(noBlueprint)
		{
			ArrayList<Object> newBlueprints = filterNonQuest(blueprints);
			HashMap<String ,Object> blueprint = (HashMap<String, Object>) newBlueprints.get(pickWeightedIndex(newBlueprints));
			trade = makeBlueprint(blueprint, false);
			if (trade == null)
			{
				trade = pickFillerItem(items);
			}
			generateContent.add(trade);
		}
		HashMap<String, Object> hash = null;
		hash = this.createBonusItem();

		// The bonus card, when rolled, becomes the fifth entry.
		if(hash!=null && hash.size() > 0) {
			{
				generateContent.add(hash);
			}
		}

		return generateContent;
	}

	/**
	 * Walks the cumulative probabilities against one draw in [0, 1). Example: "0.2", "0.5", "0.3"
	 * with a draw of 0.6 gives running totals 0.2 and 0.7, so index 1 is returned. If the weights
	 * sum below the draw, the last index is returned. If they sum to zero, the index is uniform.
	 * The list must not be empty.
	 */
	public static int pickWeightedIndex(ArrayList<Object> weights) {
		double result = Math.random();
		int i = 0;
		double pointer = 0;
		for (HashMap<String, Object> weight: (ArrayList<HashMap<String, Object>>) (ArrayList) weights) {
			pointer += CommonUtils.toDouble((String) weight.get("probability"));
			if (result <= pointer) return i;
			i++;
		}        
		return (pointer == 0)? new Random().nextInt(weights.size()): i - 1;
	}
	

	/**
	 * Scales the draw by the weight total, so the weights need not sum to 1. Example: "2", "1",
	 * "1" total 4; a chance of 2.5 passes the running totals 2 and 3, so index 1 is returned.
	 */
	public static int pickWeightedIndexTotal(ArrayList<Object> weights) {
		double total = 0;
		for (HashMap<String, Object> weight: (ArrayList<HashMap<String, Object>>) (ArrayList) weights) {
			total += CommonUtils.toDouble((String) weight.get("probability"));
        }
		
		double chance = (double)Math.random() * total;
		int i = 0;
		double pointer = 0;
		for (HashMap<String, Object> weight: (ArrayList<HashMap<String, Object>>) (ArrayList) weights) {
			pointer += CommonUtils.toDouble((String) weight.get("probability"));
			if (chance <= pointer) return i;
			i++;
		}        
		return (pointer == 0)? new Random().nextInt(weights.size()): i - 1;		
	}

	/**
	 * The order matters: getExchangeRate first moves the phase and start time into the current
	 * cycle, so updateStateTimeout judges only the time within that phase. The symbol is then
	 * reapplied.
	 */
	private EventListener notifyTimeChangedListener = new EventListener("NotifyTimeChanged") {
        @Override
        public void onEvent(Object param1, Object param2)
        {
            ServiceLocator.getGameController().runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                	getExchangeRate();
					updateStateTimeout();
					if(state2==STATE_WORKING)
					{
						getLuxuryExchangeRate();
					}
                }
            });
        }
    };


	/**
	 * Matches exact names across every slot, including the bonus; every card must have a name.
	 */
	public boolean containsItem(String name)
	{
		for(HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) (ArrayList) shopContent)
		{
			if(((String) item.get("name")).equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets other code set or clear the latched return buff directly.
	 */
	public void setBuffLeoReturnActivated(boolean activated)
	{
		buffLeoReturnActivated = activated;
	}
}
