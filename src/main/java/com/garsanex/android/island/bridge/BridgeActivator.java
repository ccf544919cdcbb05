/*
 * Handles the bridge's side of its quests: it answers quest condition actions with dialogs and
 * charges, reacts to quest events by activating or upgrading the bridge, and runs timed side
 * scenes whenever the bridge is shown. Condition actions that need the player's consent go through
 * confirmPayment and then chargeAndLog, while the immediate ones return true from
 * onConditionChecked. setVisible3(true) checks the active bridge quest and then dispatches
 * builders on a timer, clears invaders, or spawns a stonemason or smith visitor. Invader walkers
 * share the invaderOffers list, and staffAddTime is shared by the timed branches and mirrored into
 * each quest's start values so it can be restored.
 */
package com.garsanex.android.island.bridge;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PersonActor;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building.Bridge;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BridgeArchitectNpc;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.AwardDialog;
import com.garsanex.android.island.dialogs.BatteryListDialog;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.DonateDialog;
import com.garsanex.android.island.dialogs.HireEmployerDialog;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.util.PointPool;
import com.garsanex.android.island.creatures.WalkerUnit;
import com.garsanex.android.island.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

/**
 * Quest listener bound to one bridge; all the state it keeps between calls lives in the fields
 * below and in achievement counters and quest start values.
 */
public class BridgeActivator implements QuestListener
{
    private Bridge bridge;
    /**
     * Map used to create invader walkers and to look up the "trader" object they start from.
     */
    private IslandMap island;
    /**
     * Epoch milliseconds of the next timed staff event; zero means not loaded yet, and it is reset
     * to zero whenever the bridge is hidden.
     */
    private long staffAddTime;
    /**
     * True while a builder dispatch is in flight, so a second dispatch is not started before the
     * first one's onDone clears it.
     */
    private boolean busy = false;
    /**
     * Built once per activator; sendInvader shuffles it in place, so its order changes on each
     * call.
     */
    private ArrayList<InvaderOffer> invaderOffers;
    /**
     * Whether a stonemason or smith visitor is currently on the map for the open visit window.
     */
    private boolean questActive = false;
    
    /**
     * One kind of invader deal: name is both the resource that is paid and part of the badge image
     * name, cost is the resource units taken per deal, amount is passed to the dialog and checked
     * with isValid, limit caps the persistent counter, and count is the number of walkers
     * currently holding this offer.
     */
    private static class InvaderOffer
    {
        String name;
        String counterKey;
        int cost;
        int amount;
        int limit;
        int count = 0;
    }
    
    public BridgeActivator(IslandMap island, Bridge bridge)
    {
        this.bridge = bridge;
        this.island = island;
        
        staffAddTime = 0;
        
        // The three limits add up to 20 + 15 + 10 = 45, the same figure used as the beach invader
        // threshold in setVisible3 and spawnInvaders.
        invaderOffers = createInvaderOffers();       
    }
    
    /**
     * Builds the three fixed offers; each persistent counterKey is specific to its offer, so their
     * progress adds up across sessions while count starts at zero.
     */
    private ArrayList<InvaderOffer> createInvaderOffers()
    {
        ArrayList<InvaderOffer> array = new ArrayList<>();
        InvaderOffer offer = new InvaderOffer();
        offer.name = "shell";
        offer.cost = 20;
        offer.counterKey = "counter_bridge_upgrade1_3_invader_shell";
        offer.limit = 20;
        offer.amount = 5;
        array.add(offer);
        
        offer = new InvaderOffer();
        offer.name = "pearl";
        offer.cost = 10;
        offer.counterKey = "counter_bridge_upgrade1_3_invader_pearl";
        offer.limit = 15;
        offer.amount = 5;
        array.add(offer);
        
        offer = new InvaderOffer();
        offer.name = "golden_ring";
        offer.cost = 5;
        offer.counterKey = "counter_bridge_upgrade1_3_invader_golden_ring";
        offer.limit = 10;
        offer.amount = 5;
        array.add(offer);
        return array;
    }
    
    /**
     * Runs one condition action and returns true only when the action completed on the spot;
     * actions that open a dialog return false here and take effect later in their callbacks.
     */
    @Override
    public boolean onConditionChecked(QuestCondition condition, int stage) 
    {
        boolean result = false;
        
        String action;
        // Stage 0 runs the condition's primary action and any other stage runs its second action.
        if (stage == 0)
        {
            action = condition.getAction();
        }
        else
        {
            action = condition.getSecondAction();
        }
        
        if (action.equals("buyRequiredItems:"))
        {
            BuildingActions.applyTaskReward(condition);
            result = true;
        }
        else if (action.equals("buyRequiredItemsUpLimitSlider"))
        {
            BuildingActions.applyTaskRewardLimited(condition);
            result = true;
        }
        else if (action.equals("bridgeApplyEnergy"))
        {
            // The result depends on whether the bridge could actually collect energy.
            result = bridge.tryCollectEnergy();
        }
        else if (action.equals("buyMoney"))
        {
            MoneyTypeActions.selectDollar();
            result = true;
        }
        
        else if (action.equals("bridgeApplyEnergyRoll"))
        {
            // The result stays false; the energy is applied later through the battery dialog
            // callback.
            applyEnergy();        	
        }     
       
        else if (action.equals("driveAway"))
        {
            // Costs 10 per unit still missing, for example required 7 with progress 3 gives 10 * 4
            // = 40; the same figure is shown in the dialog and charged on confirm.
            confirmPayment(new MessageDialog.Callback() {
                @Override
                public void onConfirm()
                {
                    chargeAndLog(10*(int)(condition.getRequiredCount() - condition.getProgress()), condition);
                }
            }, 10*(int)(condition.getRequiredCount() - condition.getProgress()), condition);
        }        
        else if (action.equals("donateMoney"))
        {
        	final QuestCondition cond = condition;
        	// The dialog is given the remaining amount (required minus progress) and the
        	// condition's long description.
        	DonateDialog.show(new DonateDialog.DonateCallback() {
				@Override
				public void onAmountChosen(long amount) {
					// The chosen amount goes to setLastSeen as a negative value and is added to
					// the quest's "_money1" counter, then open windows are told to refresh.
					ServiceLocator.getUserProfile().setLastSeen(-amount);
					AchievementManager.getInstance().increaseCounter(amount,
	                        "counter_" + cond.getQuestId() + "_money1");
					
					EventBus.getInstance().notifyListeners("NotifyUpdateWindows",
                            null, null);
				}
        		
			}, condition.getRequiredCount() - condition.getProgress(), condition.getLongDescription());
        }
        else if ("hireBuilders".equals(action) || "hireForemans".equals(action))
        {
            // Builders cost 3 and foremen 30 per missing unit, for example 4 foremen still needed
            // gives 30 * 4 = 120.
            final int cost = ("hireBuilders".equals(action) ? 3 : 30) * (int)(condition.getRequiredCount() - condition.getProgress());
            // When nothing is missing the cost is zero and no dialog is shown.
            if (cost > 0)
            {
				confirmPayment(new MessageDialog.Callback() {
					@Override
					public void onConfirm() {
						chargeAndLog(cost, condition);
					}}, cost, condition);
            }
        }
       
        else if (action.equals("useBuildingEnergy"))
        {
           // Only opens shop tab 2; the result stays false.
           IslandScene.getInstance().getShopController().showTab(2);
        }

        return result;
    }
    
    @Override
    public void onQuestActivated(String questId) {
    }

  
    
    /**
     * Shows a confirmation for amount and, on confirm, runs callback only if the profile's
     * isRecent(-amount) check passes; otherwise it shows the not-enough-money dialog with type 1,
     * so the charge in chargeAndLog happens only after this check.
     */
    private void confirmPayment(final MessageDialog.Callback callback, final int amount, final QuestCondition condition)
    {
    	Resources res = org.cocos2d.h.c.h().b().getResources();
        
        String title = res.getString(R.string.infoTitleText);
        // The amount is formatted into the localized warning text, so that string must take one
        // integer placeholder.
        String text = String.format(res.getString(R.string.completeTaskForMoneyWarning), amount);

        MessageDialog.Callback subcallback = new MessageDialog.Callback() {
			@Override
			public void onConfirm() {
				if (ServiceLocator.getUserProfile().isRecent(-amount))
				{
					if (callback != null)
					    callback.onConfirm();
					
				}
				else
				{
					WindowUtils.showNotEnoughMoneyDialog(1);
				}
			}
		};
                
        HireEmployerDialog.show(title, text, condition.getIconPath(), subcallback, amount);
    }
    
    /**
     * Updates the field and the quest's "_staffAddTime" start value together so the schedule can
     * be read back once the field has been reset to zero.
     */
    private void setStaffAddTime(long time, Quest quest)
    {
    	staffAddTime = time;
		quest.setStartValue("_staffAddTime", staffAddTime);
    }
    
    /**
     * Shown: selects the bridge and runs at most one quest branch, checked in the order below.
     * Hidden: deselects it and clears staffAddTime.
     */
    @Override
    public void setVisible3(boolean isVisible)
    {
        if (isVisible)
        {
            bridge.showSelection();
           
            // Repair quest: builders are dispatched one at a time until the employ counter reaches
            // 40, and once it is exactly 40 the four helmet workers are removed.
            if (ServiceLocator.getQuestManager().isQuestActive("quest_bridge_repair1")
                && AchievementManager.getInstance().getCounter("count_bridge_upgrade1_1_employ_builder") <= 40)
            {
                if (AchievementManager.getInstance().getCounter("count_bridge_upgrade1_1_employ_builder") == 40)
                {
                    ServiceLocator.getMapController().getCamera().removeWorkers(4, "badge_helmet.png");
                }
                else
                {
                	final Quest quest = ServiceLocator.getQuestManager().getQuest("quest_bridge_repair1");
	                Object obj = quest.getStartValueObject("_staffAddTime");
	                // The field is loaded from the saved start value only when it is still zero,
	                // for example right after the bridge was hidden.
	                if (staffAddTime == 0 && obj != null)
	                {
	                    staffAddTime = (Long)obj;
	                }
                    // A new dispatch waits for the scheduled time and for any earlier dispatch to
                    // finish.
                    if (System.currentTimeMillis() > staffAddTime && busy == false)
	                { 
	                    BuildingActions.Callback callback = new BuildingActions.Callback() {                
	                        @Override
	                        public void onDone() {
	                            AchievementManager.getInstance().increaseCounter(1, "count_bridge_upgrade1_1_employ_builder");
	                            // The next builder is due 20 minutes after this one finishes (20 *
	                            // 60000 = 1,200,000 ms).
	                            setStaffAddTime(System.currentTimeMillis() + 20*60000, quest);
	                            busy = false;
	                        }
	                    };
	                    // busy is set only if the dispatch was actually started; if it fails, the
	                    // next call can try again.
	                    if (BuildingActions.dispatchCollectors(4, "badge_helmet.png", 1, callback))
                        {
                            busy = true;
                        }
                    }
                }
            }
            else if ((ServiceLocator.getMapController().getTileCount() == 0) 
                && ServiceLocator.getQuestManager().isQuestActive("quest_bridge_upgrade2_2")
                && AchievementManager.getInstance().getCounter("count_bridge_upgrade2_2_employ_builder") <= 5)
            {
                // Same pattern for upgrade 2_2, allowed only when getTileCount() is zero; at 5
                // hires the star-helmet workers are removed.
                if (AchievementManager.getInstance().getCounter("count_bridge_upgrade2_2_employ_builder") == 5)
                {
                    ServiceLocator.getMapController().getCamera().removeWorkers(4, "badge_helmet_with_star.png");
                }
                else
                {
                	final Quest quest = ServiceLocator.getQuestManager().getQuest("quest_bridge_upgrade2_2");
                    Object obj = quest.getStartValueObject("_staffAddTime");
                    if (staffAddTime == 0 && obj != null)
	                {
	                    staffAddTime = (Long)obj;
	                }
					if (System.currentTimeMillis() > staffAddTime && busy == false)
					{
						BuildingActions.Callback callback = new BuildingActions.Callback() {
							@Override
							public void onDone() {
								AchievementManager.getInstance().increaseCounter(1, "count_bridge_upgrade2_2_employ_builder");
						
								// The next hire is due 12 hours plus a random part of up to 24
								// hours after completion, so 12 to 36 hours later.
								long msDelay = (long) (1000 * 60 * 60 * 24 * Math.random());
	                            setStaffAddTime(msDelay + (System.currentTimeMillis() + 43200000), quest);
								busy = false;
							}
						};
						if (BuildingActions.dispatchCollectors(4, "badge_helmet_with_star.png", 1, callback))
                        {
                            busy = true;
                        }
					}
                }
            }
            else if (ServiceLocator.getQuestManager().isQuestActive("quest_bridge_upgrade1_3")
                && AchievementManager.getInstance().getCounter("count_bridge_upgrade1_3_beach_invader") >= 45)
            {
                // After 45 invader deals any invaders still walking are removed.
                ServiceLocator.getMapController().getCamera().removeByType("bridge_invader");
            }
            else if (ServiceLocator.getQuestManager().isQuestActive("quest_bridge_upgrade4_3")
                && (AchievementManager.getInstance().getCounter("stonemason")
                    + AchievementManager.getInstance().getCounter("smith")) < 2)
            {
                // Runs until both the stonemason and the smith counters have been set, that is
                // until their sum reaches 2.
                updateStaffQuest();
            }
        }
        else
        {
            bridge.deselect();          
            
            // Clearing the field makes the next show reload it from the active quest's start
            // value.
            staffAddTime = 0;
        }
    }
    
    @Override
    public void onQuestEvent(String action, String args)
    {
        // Invaders are removed before the bridge is activated.
        if (action.equals("activateBridge"))
        {
            removeInvaderQuest();
            bridge.activate();
        }
        else if (action.equals("upgradeBridge"))
        {
            int level = -1;
            try
            {
                // The stage digit sits right before the last two characters
                if (args.contains("upgrade"))
                    level = Integer.parseInt(args.substring(args.length() - 3, args.length() - 2));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // The bridge upgrades only if the parsed stage is at least its current level; a
            // missing "upgrade" or a failed parse leaves level at -1, which is logged instead of
            // upgrading when the level is zero or more.
            if (level >= bridge.getLevel())
            {
                bridge.upgrade();
            }
            else
            {
                Log.e("BridgeActivator", "QuestStage > bridge level");
            }
        }
        else if (action.equals("unloadInvaders"))
        {
            // Invaders are only unloaded when the game controller's tick is 0.
            if (ServiceLocator.getGameController().getTick() == 0)
                spawnInvaders("count_bridge_upgrade1_3_beach_invader");
        }
        else if (action.equals("recalcEnergy"))
        {
            bridge.recalcEnergy();
        }
        else if (action.equals("architectCheck"))
        {
            checkArchitect();
        }
        else if (action.equals("recalcBuildingsEnergy"))
        {
            // Recalculates the bridge's energy first, then that of every building.
            bridge.recalcEnergy();
            ServiceLocator.getGameController().recalcBuildingsEnergy();
        }
    }
    
    /**
     * Only when tick is 1 and the architect quest is not finished: starts the quest if it is not
     * running yet and always adds a new architect NPC to the bridge's map.
     */
    private void checkArchitect()
    {
        if (ServiceLocator.getGameController().getTick() == 1)
        {
            boolean hasArchitect = false;
            hasArchitect = ServiceLocator.getQuestManager().isQuestFinished("quest_bridge_upgrade3_3_architect");
            
            if (!hasArchitect)
            {
                if (!ServiceLocator.getQuestManager().isQuestActive("quest_bridge_upgrade3_3_architect"))
                {
                    ServiceLocator.getQuestManager().startQuest("quest_bridge_upgrade3_3_architect");
                                        
                    // Resets the hire counter and, for each condition of type "building", copies
                    // the current total count into a "_before_architect" counter so later progress
                    // can be measured from this baseline.
                    AchievementManager.getInstance().setCounter(0, "count_bridge_upgrade3_3_architect_hired");
                    ArrayList<QuestCondition> conditions = new ArrayList<>();
                     
                    Quest quest = ServiceLocator.getQuestManager().getQuest("quest_bridge_upgrade3_3_architect");
                    for (QuestCondition condition : quest.getConditions())
                    {
                        if (condition.getResourceType().equals("building")) 
                        {
                            int counterValue = (int)AchievementManager.getInstance().getCounter("count_total_" + condition.getResourceId());
                        
                            AchievementManager.getInstance().setCounter(counterValue, "count_bridge_upgrade3_3_" + condition.getResourceId() + "_before_architect");
                        }                       
                    }
                }
                 
                IslandMap map = bridge.getMap();
                BridgeArchitectNpc npc = new BridgeArchitectNpc(map, this);
                map.addNpc(npc);
            }
        }
    }
    
    /**
     * Gives walker the first offer, after a random shuffle, that still has room (persistent
     * counter plus walkers holding it below limit) and sets that offer's badge; if no offer has
     * room the walker is removed from the camera and the map.
     */
    private void sendInvader(final WalkerUnit walker, final String counterEvent)
    {
        Collections.shuffle(invaderOffers);       
        
        int idx = -1;
        InvaderOffer offer = null;
        for (int i = 0; i < invaderOffers.size(); i++)
        {
            offer = invaderOffers.get(i);
            // For example shell with counter 18 and count 2 gives 20, which is not below its limit
            // of 20, so the next offer is tried.
            if (AchievementManager.getInstance().getCounter(offer.counterKey) + offer.count < offer.limit)
            {
                idx = i;
                break;
            }
        }
        
        if (idx >= 0)
        {
            // Reserves the offer for this walker so that walkers spawned together cannot go past
            // the limit.
            offer.count++;
            walker.setBadgeImage("badge_" + offer.name + ".png");
            
            final InvaderOffer chosen = offer;          
            
            walker.setListener(new ArrivalListener() {
                @Override
                public void onArrive()
                {
                    AwardDialog.showCounted(  
                        IslandGameController.getLocalizedString("invadercoaxtitle"),
                        "mapstaff/badgeSad_large.png",
                        IslandGameController.getLocalizedString("quest_bridge_upgrade1_3_invader_replic"),
                        0, 0, 0, 
                        chosen.name, chosen.cost, chosen.amount,
                        new AwardDialog.AwardDialogCallback() {
                            
                        @Override
                        public boolean confirm() 
                        {
                            UserProfile profile = ServiceLocator.getUserProfile();
                            // deduct is true only when the player holds at least cost units of the
                            // offer's resource.
                            boolean deduct = profile.getGameSettings().hasResource(chosen.name, chosen.cost);
                            
                            if (!deduct)
                            {
                                // Buy slider preset: the shortfall capped by how many the player
                                // can afford, for example cost 20 with 12 held gives 8, capped to
                                // 5 if only 5 are affordable.
                                int deficit = (int)(chosen.cost - profile.getGameSettings().getResourceCount(chosen.name));
                                int price = GameConfig.getPrice(chosen.name);
                                int itemCount = ServiceLocator.getUserProfile().getGameSettings().getAffordableCount(price);
                                if (deficit >= itemCount)
                                {
                                    deficit = itemCount;
                                }

                                BuySliderDialog.showWithLimits(chosen.name, price, deficit, deficit);
                                return false;
                            }
                            
                            boolean hasEnergy = profile.isValid(-chosen.amount);
                            if (!hasEnergy)
                            {
                                WindowUtils.showNotEnoughEnergy();
                                return false;
                            }
                            
                            if (!deduct || !hasEnergy)
                                return deduct && hasEnergy;
                                
                            walker.isMaleModel(0);
                            
                            // A completed deal adds one to both the shared event counter and the
                            // offer's own counter, before the resource is removed.
                            AchievementManager.getInstance().increaseCounter(1, counterEvent);
                            AchievementManager.getInstance().increaseCounter(1, chosen.counterKey);
                            
                            ServiceLocator.getUserProfile().getGameSettings().removeResource(chosen.name, ((long)(chosen.cost)));
                            
                            // Clears the finished deal's listener and bubble and releases the
                            // reservation, then the same walker is offered the next deal or
                            // removed if none has room.
                            walker.setListener((ArrivalListener)null);
                            walker.setBubbleImage((String)null);
                            chosen.count--;
                            sendInvader(walker, counterEvent);
                            
                            SoundManager.playSound("invader_deal");
                            
                            return true;
                        }
                        @Override
                        public boolean decline() 
                        {
                            return true;
                        }
                    });
                }
                @Override
                public void onLeave() { }
            });               
        }
        else
        {
            ServiceLocator.getMapController().getCamera().removePerson(walker);
            walker.remove();
        }
    }
    
    /**
     * Spawns as many walkers as there are deals left, capped at 5; for example remaining room of
     * 2, 0 and 6 gives 8, so 5 walkers.
     */
    private void spawnInvaders(String counterEvent)
    {
        if (AchievementManager.getInstance().getCounter("count_bridge_upgrade1_3_beach_invader") <= 45)
        {
            int count = 0;
           
            for (int i = 0; i < invaderOffers.size(); i++)
            {
                InvaderOffer offer = invaderOffers.get(i);
                long counter = AchievementManager.getInstance().getCounter(offer.counterKey);
                // The room left can be negative if a counter went past its limit, so only positive
                // values are added.
                long delta = offer.limit - counter;
                if (0 < delta)
                {
                    count += delta;
                }
            }
            
            count = Math.min(count, 5);
            
            for (int i = 0; i < count; i++)
            {
                WalkerUnit walker = new WalkerUnit(island, (TraderBuilding) island.getObjects().get("trader"));
                walker.setType("bridge_invader");
                ServiceLocator.getMapController().getCamera().addPerson((PersonActor) walker);
                
                sendInvader(walker, counterEvent);
                
                // Only the first walker shows its badge as a bubble, and this runs after
                // sendInvader has set that badge.
                if (i == 0)
                {
                    walker.setBubbleImage(walker.getBadgeImage());
                }
            }    
        }
    }
    
    private void removeInvaderQuest()
    {
        ServiceLocator.getMapController().getCamera().removeByType("bridge_invader");
    }
    
    /**
     * Builds the stonemason visitor at the bridge's position; it walks to three tiles at x+9 and
     * y-4 to y-6, for example (39,46), (39,45) and (39,44) for a bridge at (30,50).
     */
    private BubbleCreature createStonemasonQuest()
    {
        IslandMap map = bridge.getMap();
        Building building = (Building)map.getObjects().get("bridge");
        ShortPoint shortPoint = building.getPosition();
        
        BubbleCreature res = new BubbleCreature(map, org.cocos2d.m.d.a(shortPoint.x, shortPoint.y), false);
        
        res.move(1);
        res.setBubbleImage("badge_stone_hammer.png");        
        
        res.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                AwardDialog.show(
                    IslandGameController.getLocalizedString("stonemason_title"),
                    "icons/quests/icon_stonemason_pick.png", 
                    IslandGameController.getLocalizedString("stonemason_message"),
                    -20000000, 0, 0, null,
                    new AwardDialog.AwardDialogCallback() 
	                {
		                @Override
		                public boolean confirm()
		                {
		                    UserProfile profile = ServiceLocator.getUserProfile();
		                    // If the isExpired(-20000000) check fails, the not-enough-money dialog
		                    // is shown and nothing is charged; the callback still returns true.
		                    if (!profile.isExpired(-20000000))
		                    {                
		                        WindowUtils.showNotEnoughMoneyDialog(0);

		                        return true;
		                    }
		                    
		                    profile.setLastSeen(-20000000);
		                    SoundManager.playEffect(R.raw.click_to_collect_profit);
				                        
		                    // Every "stoneAndSmith" creature is removed, and setting the counter
		                    // to 1 stops later days from spawning this craftsman again.
		                    ServiceLocator.getMapController().getCamera().removeByType("stoneAndSmith");
		                    AchievementManager.getInstance().setCounter(1, "stonemason");
		                    
		                    return true;
		                }
		        
		                @Override
		                public boolean decline()
		                {
		                    return true;
		                }
                    }
		        );
            }

            @Override
            public void onLeave() {
                // Leaving also removes every creature of the shared "stoneAndSmith" type.
                ServiceLocator.getMapController().getCamera().removeByType("stoneAndSmith");
            }
        });
        
        // The shared type lets removeByType clear either visitor.
        res.setType("stoneAndSmith");
        
        TileSelection field = PointPool.obtainList();
        field.addPointAt(shortPoint.x + 9, shortPoint.y - 4);
        field.addPointAt(shortPoint.x + 9, shortPoint.y - 5);
        field.addPointAt(shortPoint.x + 9, shortPoint.y - 6);
        res.setTargetTiles(field);
        
        return res;
    }
    
    /**
     * Same as the stonemason visitor except for the anvil badge, the smith strings and icon, and
     * the "smith" counter it sets.
     */
    private BubbleCreature createSmithQuest()
    {
        IslandMap map = bridge.getMap();
        Building building = (Building)map.getObjects().get("bridge");
        ShortPoint shortPoint = building.getPosition();
        
        BubbleCreature res = new BubbleCreature(map, org.cocos2d.m.d.a(shortPoint.x, shortPoint.y), false);   
        
        res.move(1);
        res.setBubbleImage("badge_envil.png");        
        
        res.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                AwardDialog.show(
                    IslandGameController.getLocalizedString("smith_title"),
                    "icons/quests/icon_smith_anvil.png", 
                    IslandGameController.getLocalizedString("smith_message"),
                    -20000000, 0, 0, null,
                    new AwardDialog.AwardDialogCallback() 
	                {
		                @Override
		                public boolean confirm()
		                {
		                    UserProfile profile = ServiceLocator.getUserProfile();
		                    if (!profile.isExpired(-20000000))
		                    {                
		                        WindowUtils.showNotEnoughMoneyDialog(0);

		                        return true;
		                    }
		                    
		                    profile.setLastSeen(-20000000);
		                    SoundManager.playEffect(R.raw.click_to_collect_profit);
				                        
		                    ServiceLocator.getMapController().getCamera().removeByType("stoneAndSmith");
		                    AchievementManager.getInstance().setCounter(1l, "smith");
		                    
		                    return true;
		                }
		        
		                @Override
		                public boolean decline()
		                {
		                    return true;
		                }
                    }
		        );
            }

            @Override
            public void onLeave() {
                ServiceLocator.getMapController().getCamera().removeByType("stoneAndSmith");
            }
        });
        
        res.setType("stoneAndSmith");
        
        TileSelection field = PointPool.obtainList();
        field.addPointAt(shortPoint.x + 9, shortPoint.y - 4);
        field.addPointAt(shortPoint.x + 9, shortPoint.y - 5);
        field.addPointAt(shortPoint.x + 9, shortPoint.y - 6);
        res.setTargetTiles(field);
        
        return res;
    }
    
    /**
     * Returns true only while now lies in the 45-minute window (2,700,000 ms) that starts at
     * staffAddTime. Once that window has passed it schedules a new random time and saves it, so
     * calling it can change staffAddTime.
     */
    private boolean shouldRefreshStaff()
    {
        boolean shouldRefresh = false;
        long ms = System.currentTimeMillis();
        long msNext = staffAddTime + (1000 * 45 * 60);
        if (staffAddTime < ms && ms < msNext)
        {
            shouldRefresh = true;
        }
        else
        {
            if (msNext < ms)
            {
                // Reschedule to a random moment of the current or next day
                int idx = (int)(ms / 86400000);
                // The long literal keeps the day-start multiplication from overflowing int.
                long msNextOffset = idx * 86400000L;
                // If the finished window began today, the new time goes to tomorrow; an older or
                // zero staffAddTime gives a random time today, which may already be past.
                if (msNextOffset < staffAddTime)
                    idx++;
                
                Quest quest = ServiceLocator.getQuestManager().getQuest("quest_bridge_upgrade4_3");
                // For example a window at 08:00 on day 20000 checked at 10:00 moves to day 20001
                // plus a random time of day.
                long addTime = ((long)idx * 86400000) + (long) (1000 * 60 * 60 * 24 * Math.random());
                setStaffAddTime(addTime, quest);
            }
        }
        
        return shouldRefresh;
    }
    
    /**
     * Shows a stonemason or smith visitor while the visit window is open and removes it when the
     * window closes; nothing happens while the camera has no persons.
     */
    private void updateStaffQuest()
    {
    	// The saved start value is loaded only when the field is zero, for example after the
    	// bridge was hidden.
    	if (staffAddTime == 0)
    	{
    		Quest quest = ServiceLocator.getQuestManager().getQuest("quest_bridge_upgrade4_3");
        	Object obj = quest.getStartValueObject("_staffAddTime");
        	if (obj != null)
        	{
        		staffAddTime = (Long)obj;
        	}
    	}
    	
        IslandMap map = bridge.getMap();
        if (bridge.getMap().getCamera().getPersonCount() != 0) 
        {
            // questActive is cleared when the visit window ends, so a later window can spawn
            // again.
            if (!questActive && shouldRefreshStaff())
            {
                questActive = true;
                
                GregorianCalendar calendar = new GregorianCalendar();
                BubbleCreature actor;
                // Field 7 is Calendar.DAY_OF_WEEK. Even days bring the stonemason and odd days the
                // smith. Nothing spawns if that day's craftsman is already hired, and questActive
                // stays true until the visit window ends.
                if (calendar.get(7) % 2 == 0)
                {
                    if (AchievementManager.getInstance().getCounter("stonemason") >= 1)
                        return;
                    
                    actor = createStonemasonQuest();
                }
                else
                {
                    if (AchievementManager.getInstance().getCounter("smith") >= 1)
                        return;
                    
                    actor = createSmithQuest();
                }
                
                // The visitor is added to the creature layer and also to the camera's persons.
                map.getCreatureLayer().add(actor);
                map.getCamera().addPerson((PersonActor)actor);
            }
            else
            {
                // shouldRefreshStaff is called here only while a visitor is active, and once the
                // window is over it also reschedules the next visit.
                if (questActive && !shouldRefreshStaff())
                {
                    ServiceLocator.getMapController().getCamera().removeByType("stoneAndSmith");
                    questActive = false;
                }                
            }
        }
    }

    @Override
    public void onQuestToggled(boolean selected)
    {
        // Selection follows the quest entry's toggle.
        if (selected)
        {
            bridge.select();
        }
        else
        {
            bridge.deselect();       
        }
    }
    
    @Override
    public boolean isEnabled() 
    {
        // Always returns false.
        return false;
    }

    @Override
    public String getLabel() 
    {
        return "bridge";
    }

    @Override
    public String getTitle() 
    {
        // The title is the localized islanderName string; subtitle and icon are fixed.
        return org.cocos2d.h.c.h().b().getString(R.string.islanderName);
    }

    @Override
    public String getSubtitle() 
    { 
        return ""; 
    }

    @Override
    public String getIconPath() 
    { 
        return "islanderAvatar.png"; 
    }

    
    
    /**
     * The dialog reports how much energy was used, and the bridge's start time is shifted by that
     * amount.
     */
    private void applyEnergy()
    {
    	BatteryListDialog.EnergyCallback callback = new BatteryListDialog.EnergyCallback()
    	{
			@Override
			public void onEnergyUsed(int energyUsed) {
        		bridge.shiftStartTime(energyUsed);
			}
    	};
    	
    	BatteryListDialog.show(callback);
    }
    
    /**
     * Takes the payment with setDeadline(-chargeValue), logs it with the restriction key, and
     * then, for a "counter" restriction, sets the counter named by its subtype to its value before
     * asking windows to refresh.
     */
    private void chargeAndLog(final int chargeValue, QuestCondition condition)
    {
        ServiceLocator.getUserProfile().setDeadline(-chargeValue);
		EventLogger.getInstance().logEvent("egi", "type", "action", "cost", chargeValue, "itemId", "questCondComplete",
                "cond", condition.getRestrictionKey());
		
		Condition cond = condition.getRestrictionEntry();
        if (cond.getType().equals("counter"))
        {
            String name = cond.getSubType();
            AchievementManager.getInstance().setCounter(cond.getValue(), name);
        }

		EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
    }
}
