/*
 * Runs a limited-time offer that sells one building for piastres through an in-app purchase pack.
 * The static checkInAppEvent decides whether to start the offer for a building. It needs the event
 * in status 5, the player to qualify, a passing random roll and a price that maps to a pack.
 * setBuilding then records the building in the handler's options and registers a reward entry
 * keyed by the pack name, and setStatus(0) shows the offer window and listens to purchase
 * progress. The static tier methods turn a building's money2 price into a pack name, a piastre
 * amount and a discount, with separate tiers for paying and non-paying profiles.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InappBuildingWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class InAppPiasterBuildingEventHandler extends EventHandler implements EventHandlerInterfaceEx
{
    /**
     * Used both as the lookup key for this event and in the icon path, so renaming it changes
     * both.
     */
    public final static String eventType = "inapp_piaster_building";
    /**
     * Static and shared by all instances; it is assigned only in the constructor, so the static
     * pack-name lookups read it only after at least one handler has been constructed.
     */
    private static PurchaseData _purchase;
    
    /**
     * Kept so that setStatus can unregister the listener when the event ends.
     */
    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;
    
    /**
     * Receives the building name as the message data and hands it to setBuilding.
     */
    private NotificationObserver mBuildingSetObserver = new NotificationObserver("NotifyInAppBuildingSet")
    {
        @Override
        public void onMessage(Object sender, Object data)
        {
            setBuilding((String)data);
        }
    };

    public InAppPiasterBuildingEventHandler(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
        // The observer stays registered until setStatus receives status 1, 2 or 6.
        NotificationCenter.defaultCenter().addObserver(mBuildingSetObserver);

        _purchase = PurchaseData.sharedData();
    }

   
    @Override
    public String iconName()
    {
        // Yields "events/inapp_piaster_building.png".
        return "events/" + eventType + ".png";
    }
    
    @Override
    public ArrayList<HashMap<String, Object>> getStatus()
    {
        return new ArrayList<HashMap<String, Object>>();
    }
    
    @Override
    public void setStatus(int status)
    {
        // Status 0 reactivates the event and opens the offer window; statuses 1, 2 and 6 only
        // unregister observers.
        if(status == 0)
        {
            Event event = ServiceLocator.getEvents().getActiveEventByType(eventType);
            event.reActivate();
            
            String building = getBuilding();
            // Without a chosen building no listener is registered and no window is shown.
            if(building == null)
                return;

            int money2 = ServiceLocator.getMapObjectInfo().getMoney2(building);
            getPurchasePachName(money2);
            
            // Each callback changes "windowBlocked" only when the options already hold that key: a
            // sent purchase sets it to true, and a failure or cancel removes it.
            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener()
            {
                @Override
                public void purchaseIsSent(String aPurchaseId)
                {
                    if(mOptions.containsKey("windowBlocked"))
                        mOptions.put("windowBlocked", true);
                }
                
                @Override
                public void purchaseFailed()
                {
                    if(mOptions.containsKey("windowBlocked"))
                        mOptions.remove("windowBlocked");
                }
                
                @Override
                public void purchaseCanceled()
                {
                    if(mOptions.containsKey("windowBlocked"))
                        mOptions.remove("windowBlocked");
                }

				@Override
				public void paymentTransactionDone(
						IPaymentTransaction aTransaction) {
					
				}
            };
            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);
            
            // The time passed to the window is the event's end time minus the current time,
            // truncated to a long.
            InappBuildingWindow.show((long)(ServiceLocator.getEvents().event(((InAppPiasterBuildingEventHandler)event.handler()).mEventId).timeEnd() - TimeSource.timeStatic()), building, mOptions);

        }
        else if(status == 1 || status == 2 || status == 6)
        {
            NotificationCenter.defaultCenter().removeObserver(mBuildingSetObserver);
            if(mPurchaseListener != null)
                IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
        }
    }
    
    @Override
    public void iconAction()
    {
        // Nothing is shown until setBuilding has stored a building.
        if(!mOptions.containsKey("building"))
            return;

        InappBuildingWindow.show((long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), getBuilding(), mOptions);
    }

    /**
     * Stores the building and its money2 price in the options, then publishes a purchase entry
     * under the matching pack name and logs the choice with price, pack and discount.
     */
    public void setBuilding(String pBuilding)
    {
        int money2 = ServiceLocator.getMapObjectInfo().getMoney2(pBuilding);
        getPurchasePachName(money2);
        getDiscount(money2);
        mOptions.put("building", pBuilding);
        mOptions.put("money2", money2);

        String packName = getPurchasePachName(money2);
        ArrayList<HashMap<String, Object>> rewards = constractArray(pBuilding);

        HashMap<String, Object> alertWindow = new HashMap<String, Object>();
        alertWindow.put("title", Game.getStringById(R.string.after_buy_title));
        // The message text is formatted with the building's localized name.
        alertWindow.put("message", String.format(Game.getStringById(R.string.inapp_building_move_to_special_cell_in_warehouse),Game.getStringById(pBuilding)));
        alertWindow.put("button", Game.getStringById(R.string.actionWarehouseStoreHint));
        HashMap<String, Object> alertListener = new HashMap<String, Object>();
        // The alert's listener points to the warehouse window at tab 0.
        alertListener.put("window", "warehouse");
        alertListener.put("tab", 0);
        alertWindow.put("listener", alertListener);

        HashMap<String, Object> inappEvent = new HashMap<String, Object>();
        inappEvent.put("items", rewards);
        inappEvent.put("event_type", eventType);
        inappEvent.put("alertWindow", alertWindow);
        // The entry lists the building as the purchase item and carries the alert, keyed by the
        // pack name chosen from the price tier.
        ServiceLocator.getGameService().getEventPiastrePurchase().put(packName, inappEvent);

        LogManager.instance().logEvent("event_innapp_building_set", "building", pBuilding, "buildingPrice", String.valueOf(money2), "purchaseId", getPurchasePachName(money2), "discount", String.valueOf(getDiscount(money2)));

    }
    
    /**
     * Returns exactly one reward: the named building with a count of "1", stored as a string.
     */
    private ArrayList<HashMap<String, Object>> constractArray(String buildingName)
    {
        ArrayList<HashMap<String, Object>> rewardArray = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> variant = new HashMap<String, Object>();
        variant.put("type", "building");
        variant.put("name", buildingName);
        variant.put("count", "1");

        rewardArray.add(variant);

        return rewardArray;
    }

    public boolean isBuildingSet()
    {
        return mOptions.containsKey("building");
    }
    
    public String getBuilding()
    {
        return (String)mOptions.get("building");
    }

    /**
     * Returns false when the player is below level 7 or when a luckyStar or moneyBonusPack event
     * is active.
     */
    public static boolean checkInAppCondition()
    {
        Event luckyStarEvent = ServiceLocator.getEvents().getActiveEventByType("luckyStar");
        Event moneyBonusPackEvent = ServiceLocator.getEvents().getActiveEventByType("moneyBonusPack");

        int playerLevel = ServiceLocator.getProfileState().getLevel();
        if(playerLevel < 7 || luckyStarEvent != null)
            return false;

        if(moneyBonusPackEvent != null)
            return false;

        return true;
    }
    
    public static boolean checkInAppEvent(String buildingName)
    {
        // Looks the event up regardless of activity; the status check below requires status 5.
        Event partnerEvent = ServiceLocator.getEvents().getEventByType(InAppPiasterBuildingEventHandler.eventType);
        if(partnerEvent == null)
            return false;

        boolean conditionTest = checkInAppCondition();
        // The building must pass the max-count check and must be constructible at the player's
        // level, because availabilityTest is negated again in the condition.
        boolean maxbuildingTest = ServiceLocator.getMap().getController().checkMaxCount(buildingName, true);
        boolean availabilityTest = !ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName(buildingName);
        int money2 = ServiceLocator.getMapObjectInfo().getMoney2(buildingName);
        // A price falling between tiers, such as 22, yields no pack name and rejects the building.
        boolean priceTest = (getPurchasePachName(money2) != null);
        
        if(conditionTest && maxbuildingTest && !availabilityTest && priceTest && partnerEvent != null && partnerEvent.status() == 5)
        {
            HashMap<String, Object> options = partnerEvent.getOptions();
            
            int randomProb = 100;
            if(options.containsKey("prob"))
            {
                // values in (0, 1] are fractions, anything else is already a percentage
                double tempProb = AndroidHelpers.getDoubleValue(options.get("prob"));
                randomProb = (int)((0.0 < tempProb && tempProb <= 1.0) ? tempProb*100.0 : tempProb);
            }

            // nextInt(101) returns 0 to 100 inclusive, so a prob of 0.35 gives randomProb 35 and a
            // 36 in 101 chance to pass; a prob of 0 still passes when the roll is 0.
            int rand = new Random().nextInt(101);
            
            if(rand <= randomProb)
            {
                ((InAppPiasterBuildingEventHandler)partnerEvent.handler()).setBuilding(buildingName);
                // The building is stored before the status changes, so setStatus(0) finds it when
                // it opens the window.
                partnerEvent.setStatus(0);
                ServiceLocator.getEvents().notifyEvents();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Chooses between the two tier tables by the profile flag, so the same price can map to
     * different packs for paying and non-paying players.
     */
    public static String getPurchasePachName(int price)
    {
    	// bit 1 of the profile flags marks a paying player
    	if ((ServiceLocator.getProfileState().getFlags() & 1) > 0)
    	{
    		return getPurchasePachNamePayment(price);
    	}
    	else
    	{
    		return getPurchasePachNameNotPayment(price);
    	}
    }
    
    public static String getPurchasePachNamePayment(int price)
    {
    	
        // Paying tiers 11–20, 25–37, 40–60, 65–85 and 90–110 map to entries 0 to 4 of the common
        // pack list; any other price returns null.
        if(price >= 11 && price <= 20)
          return (String) _purchase.common().get(0);
        else if(price >= 25 && price <= 37)
          return (String) _purchase.common().get(1);
        else if(price >= 40 && price <= 60)
          return (String) _purchase.common().get(2);
        else if(price >= 65 && price <= 85)
          return (String) _purchase.common().get(3);
        else if(price >= 90 && price <= 110)
          return (String) _purchase.common().get(4);
        else
          return null;
    }
    
    public static String getPurchasePachNameNotPayment(int price)
    {
        // Non-paying tiers are 11–20, 25–40, 45–65 and 70–99, while entry 4 is reached only by a
        // price of exactly 110.
        if(price >= 11 && price <= 20)
           return (String) _purchase.common().get(0);
        else if(price >= 25 && price <= 40)
           return (String) _purchase.common().get(1);
        else if(price >= 45 && price <= 65)
           return (String) _purchase.common().get(2);
        else if(price >= 70 && price <= 99)
           return (String) _purchase.common().get(3);
        else if(price == 110)
          return (String) _purchase.common().get(4);
        else
          return null;
    }
    
    public static int getPiastr(int price)
    {
    	if ((ServiceLocator.getProfileState().getFlags() & 1) > 0)
    	{
    		return getPiastrPayment(price);
    	}
    	else
    	{
    		return getPiastrNotPayment(price);
    	}
    }
    
    public static int getDiscount(int price)
    {
    	if ((ServiceLocator.getProfileState().getFlags() & 1) > 0)
    	{
    		return getDiscountPayment(price);
    	}
    	else
    	{
    		return getDiscountNotPayment(price);
    	}
    }
    
    /**
     * The subtracted constants equal the piastre amounts from getPiastrNotPayment, so the result
     * is the truncated share of the price not charged: a price of 30 gives (30-22)/30 ≈ 0.267,
     * which returns 26; out-of-tier prices return 0.
     */
    public static int getDiscountNotPayment(int price){
        double persent = 0.0;
        if(price >= 11 && price <= 20) persent = (price-10.0)/price;
        if(price >= 25 && price <= 40) persent = (price-22.0)/price;
        if(price >= 45 && price <= 65) persent = (price-38.0)/price;
        if(price >= 70 && price <= 99) persent = (price-55.0)/price;
        if(price == 110) persent = (price-79.0)/price;
        return (int)(100.0*persent);
    }
    
    /**
     * Same formula over the paying tiers: a price of 40 gives (40-38)/40 = 0.05, which returns 5.
     */
    public static int getDiscountPayment(int price){
        double persent = 0.0;
        if(price >= 11 && price <= 20) persent = (price-10.0)/price;
        if(price >= 25 && price <= 37) persent = (price-22.0)/price;
        if(price >= 40 && price <= 60) persent = (price-38.0)/price;
        if(price >= 65 && price <= 85) persent = (price-55.0)/price;
        if(price >= 90 && price <= 110) persent = (price-79.0)/price;
        return (int)(100.0*persent);
    }

    /**
     * Returns the piastre amount for the price's non-paying tier, or 0 when the price fits no
     * tier.
     */
    public static int getPiastrNotPayment(int price)
    {
        if(price >= 11 && price <= 20)
          return 10;
        else if(price >= 25 && price <= 40)
          return 22;
        else if(price >= 45 && price <= 65)
          return 38;
        else if(price >= 70 && price <= 99)
          return 55;
    	else if (price == 110)
    	    return 79;
        else
          return 0;
    }
    
    /**
     * Returns the piastre amount for the price's paying tier, or 0 when the price fits no tier.
     */
    public static int getPiastrPayment(int price)
    {
      if(price >= 11 && price <= 20)
    	  return 10;
      else if(price >= 25 && price <= 37)
    	  return 22;
      else if(price >= 40 && price <= 60)
    	  return 38;
      else if(price >= 65 && price <= 85)
    	  return 55;
  	  else if (price >= 90 && price <= 110)
  	      return 79;
      else
    	  return 0;
    }

    @Override
    public String type()
    {
        return eventType;
    }
}
