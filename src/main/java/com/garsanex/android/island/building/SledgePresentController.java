/*
 * Drives a map building that turns an accumulated resource count, configured by SledgeEvent, into
 * one of three present tiers, shown as a pulsing badge above its sprite. updateStateTimeout
 * advances a three-value state: while waiting, refreshPresentState maps the count to a tier and
 * swaps the badge image; once the saved reset time passes with a tier set, the state moves to
 * awaiting pickup. Tapping a badge calls onReset, which either opens the timer window or, through
 * giveSledgeReward, spawns the bonus items, clears the count and timer and shows a reward dialog.
 * When no "sledge" item is found, the building becomes a monument that can be moved and placed,
 * and toSaveMap and loadSaveData persist state, tier, reset time and badge flags.
 */
package com.garsanex.android.island.building;

import android.content.res.Resources;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.RewardDialog;
import com.garsanex.android.island.dialogs.SledgeWindow;
import com.garsanex.android.island.events.SledgeEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class SledgePresentController extends Building 
{
	/**
	 * Holds one of the three STATE_ constants and is saved as mCurrentPresentState;
	 * updateStateTimeout moves it from waiting to pickup, giveSledgeReward moves it back to
	 * waiting or on to monument, and the game-loaded listener can move a monument back to waiting.
	 */
	protected int presentState = STATE_WAIT_TIMER;
	
	private static final int STATE_WAIT_TIMER		= 0;
	private static final int STATE_WAIT_TAKE_PRESENT= 1;
	private static final int STATE_MONUMENT			= 2;
	
    /**
     * Tier index into presentIds, 0 to 2, or -1 when the first price is not reached;
     * giveSledgeReward uses the index plus one to build text, title and icon names.
     */
    private int currentPresent = -1;

    /**
     * Epoch seconds at which the waiting timer ends; 0 means not yet scheduled, and
     * updateStateTimeout then schedules it.
     */
    private long nextResetTime = 0;
    
    /**
     * Tier and state last used to build the badge, compared in refreshPresentState so the badge is
     * rebuilt only on a change; starting at -1 means the first real tier or state always counts as
     * a change.
     */
    private long lastPresent = -1;
    private long lastPresentState = -1;
    
    /**
     * Count thresholds for tiers 0, 1 and 2, which refreshPresentState tests in ascending order.
     */
    private final int firstPresentCount = SledgeEvent.presentPriceFirst;
    private final int secondPresentCount = SledgeEvent.presentPriceSecond;
    private final int thirdPresentCount = SledgeEvent.presentPriceThird;
    
    /**
     * Level-manager counter key whose value is the accumulated count; refreshPresentState reads it
     * and storePresentTimer writes it back.
     */
    private String presentTimerKey = SledgeEvent.targetResource;

    /**
     * Effect names handed to playEffect, which only draws something for "snow", "flower" or
     * "heart".
     */
    private String takePresentEffect = SledgeEvent.effects.get("takingPresent");
    private String bagToPresentEffect = SledgeEvent.effects.get("bag2present");
    private String bagToBagEffect = SledgeEvent.effects.get("bag2bag");
    
    /**
     * Bonus ids indexed by currentPresent; giveSledgeReward looks up the matching BonusTable.
     */
    private final ArrayList<String> presentIds = SledgeEvent.presentBonuses;
    
    //reset period in seconds
    private int resetIntervalSeconds = SledgeEvent.resetPeriod;
    
    /**
     * Badge created by loadLayout and cleared by removePresentBadge; the quest badge is created by
     * showQuestBadge and cleared by removeQuestBadge.
     */
    protected ClickableNode presentBadge;
    protected ClickableNode questBadge;
    
    protected org.cocos2d.m.d questBadgeOffset = org.cocos2d.m.d.a(-20, 20);
    protected org.cocos2d.m.d presentBadgeOffset = org.cocos2d.m.d.c(-3.0f, -9.0f);
    
    /**
     * badgeClicked becomes true on the first onReset and is saved as isBadgeClick; hasBadge is set
     * by showQuestBadge and saved as haveBadge, and setState(3) shows the quest badge only while
     * both are false.
     */
    public boolean badgeClicked=false;
    public boolean hasBadge=false;
    /**
     * Registered on the event bus by the constructor; it only touches the monument state and
     * leaves the others alone.
     */
    private EventListener gameLoadedListener = new EventListener("NotifyGameLoaded") {
    	@Override
    	public void onEvent(Object sender, Object param) {
    		if (presentState == STATE_MONUMENT) {
    			// исправление состояния, если Сани снова есть на карте
	    		if (!isSledgeAbsent()) {
	    			presentState = STATE_WAIT_TIMER;
	    		}
    		}
    	}
    };
    public SledgePresentController(IslandMap map, String key)
    {
        super(map, key);
        EventBus.getInstance().addListener(gameLoadedListener);
    }

    @Override
    public void onReset()
    {
        // Taps do nothing while the game controller reports dirty, the same guard loadSaveData and
        // updateStateTimeout use.
        if (ServiceLocator.getGameController().isDirty()) return;

        // Any tap counts as the first click, so the quest badge goes away and setState will not
        // show it again.
        badgeClicked=true;
        removeQuestBadge();
        // The tier is refreshed before branching so the window or reward reflects the latest
        // count.
        refreshPresentState();
    	if (presentState==STATE_WAIT_TIMER)
    	{
    		SledgeWindow.show("sledge_building", nextResetTime);
    	}
    	else if (presentState==STATE_WAIT_TAKE_PRESENT)
    	{
            giveSledgeReward();
    	}
    }
    
    private void giveSledgeReward()
    {
    	// With no tier there is nothing to give, so the reward path ends before any state change.
    	if (currentPresent==-1)
    		return;
    
        BonusTable bonus = GameConfig.getBonus(presentIds.get(currentPresent));
        ArrayList<RewardItem> drop = ServiceLocator.getServerStore().getBonusItems(bonus);

        Resources res = org.cocos2d.h.c.h().b().getResources();
        
        ArrayList resources = new ArrayList<>();
        
        // Two passes build the dialog list: the first puts the first "xmas_paper_angel" entry at
        // its head marked hidden, the second appends every other id. Example: drop [coin x3, angel
        // x1, angel x2] yields [angel x1 hidden, coin x3]; later angel entries are not listed,
        // though spawnItems still receives the whole drop.
        for (RewardItem item: drop)
        {
            String id = item.getId();
            if (id.equals("xmas_paper_angel"))
            {
                HashMap res1 = new HashMap();
                res1.put("count", String.valueOf(item.getCount()));
                res1.put("id", id);
                res1.put("hidden", true);
                resources.add(res1);
                break;
            }
        }
        
        for (RewardItem item: drop)
        {
            String id = item.getId();
            if (!id.equals("xmas_paper_angel"))
            {
                HashMap res1 = new HashMap();
                res1.put("count", String.valueOf(item.getCount()));
                res1.put("id", id);
                resources.add(res1);
            }
        }
        
        HashMap<String, Object> rewardInfo = new HashMap<>();
        rewardInfo.put("resources", resources);

        StringBuilder textKey = new StringBuilder(20);
        // Example: tier 1 builds sledge_event_present2_reward, then gift2.png and
        // sledge_present2_title below.
        textKey.append("sledge_event_present").append(String.valueOf(currentPresent + 1)).append("_reward");
        rewardInfo.put("text", IslandGameController.getLocalizedString(textKey.toString()));

        StringBuilder iconResource = new StringBuilder(20);
        iconResource.append("gift").append(String.valueOf(currentPresent + 1)).append(".png");
        rewardInfo.put("icon", iconResource.toString());

        StringBuilder titleKey = new StringBuilder(100);
        titleKey.append("sledge_present").append(String.valueOf(currentPresent + 1)).append("_title");
        rewardInfo.put("title", IslandGameController.getLocalizedString(titleKey.toString()));

        rewardInfo.put("button", res.getString(R.string.buttonOkText));
        
        // Items spawn at the sprite position offset by half its content size, the same point
        // playEffect uses.
        float dx = sprite.getContentSize().a/2;
        float dy = sprite.getContentSize().b/2;
        org.cocos2d.m.d pos = org.cocos2d.m.d.c(sprite.getPosition().a+dx, sprite.getPosition().b+dy);
        ServiceLocator.getMapController().spawnItems(drop, pos);
        playEffect(takePresentEffect);
        // The count is written back before the state changes. With a present pending it is
        // consumed back to zero; the current count is kept only when no tier was set.
        storePresentTimer();
        // storePresentTimer must run while currentPresent still holds the tier, because the tier
        // is cleared just after; clearing it first would keep the full count.
        scheduleReset();
        this.currentPresent=-1;
        presentState = STATE_WAIT_TIMER;
        AchievementManager.getInstance().increaseCounter(1L, "count_sledge_prents");
        // If the sledge item is gone, the building becomes a monument right after the reward, and
        // the following refreshPresentState then removes the present badge.
        if (isSledgeAbsent()) {
        	presentState = STATE_MONUMENT;
        }
        refreshPresentState();
        SoundManager.playEffect(R.raw.gift_open);
        RewardDialog.show(rewardInfo, true, null);
    }
    
    @Override
    public void setState(int state) {
    	// State 5 is refused with a message dialog while the sledge item still exists, and the
    	// base class state stays unchanged.
    	if ((state == 5) && (!isSledgeAbsent())) {
    		SoundManager.playEffect(R.raw.mouse_click);
    		MessageDialog.show(
    				org.cocos2d.h.c.h().b().getString(R.string.sledge_remove_building_denied_title), 
    				org.cocos2d.h.c.h().b().getString(R.string.sledge_remove_building_denied_text), 
    				org.cocos2d.h.c.h().b().getString(R.string.sledge_remove_building_denied_button), 
    				null, null, null);
    	} else {
    		// Entering state 3 shows the quest badge only if the player has never tapped and it
    		// has not been shown yet.
    		if (state == 3) {
        		if (!badgeClicked && !hasBadge) {
	    			showQuestBadge();
	    		}
    		}
        	super.setState(state);
    	}
    }

    
    /**
     * Only a monument may be placed or moved; every other state reports first part only.
     */
    @Override
    public boolean isPlaceable() {
    	return (presentState == STATE_MONUMENT);
    }
    
    @Override
    public boolean canMove() {
    	return (presentState == STATE_MONUMENT);
    }

    @Override
    public boolean isFirstPartOnly() {
    	return (presentState != STATE_MONUMENT);
    }

    
    private void refreshPresentState()
    {
        // Maps the accumulated resource count to a present tier (0, 1, 2) or -1 when the first
        // price is not reached. The branch order matters: an exact first-price match wins before
        // the range tests. Example with prices 5/10/20: count 5 gives 0, 7 gives 0, 10 gives 1,
        // 15 gives 1, 25 gives 2.
        int count = (int) ServiceLocator.getUserProfile().getLevelManager().getCount(presentTimerKey);
        // The tier is recomputed only while waiting, so a pending present keeps its tier in the
        // pickup state even if the count changes.
        if (presentState == STATE_WAIT_TIMER) 
        {
	        if (count<firstPresentCount)
	        {
	            currentPresent=-1;
	        }
	        else if (count==firstPresentCount)
	        {
	            currentPresent=0;
	        }
	        else if (count <= secondPresentCount)
	        {
	            if (count == secondPresentCount)
	                currentPresent=1;
	            else
	                currentPresent=0;
	        }
	        else if (count >= thirdPresentCount)
	        {
	            currentPresent=2;
	        }
	        else
	        {
	            currentPresent=1;
	        }
        }
        
        // A monument or a missing tier shows no badge; otherwise a new tier also plays the bag
        // effect before the layout is rebuilt.
        if (presentState == STATE_MONUMENT || currentPresent == -1) {
        	removePresentBadge();
        } else if (currentPresent != lastPresent || presentState != lastPresentState) {
        	if (currentPresent != lastPresent) {
        		playEffect(bagToBagEffect);
        	}
        	// The pickup state uses its own image set, picked by getPresentImageName.
        	loadLayout(getPresentImageName(presentState, currentPresent));
        	lastPresent = currentPresent;
        	lastPresentState = presentState;
        }
    }
    
    @Override
    public HashMap<String, Object> toSaveMap()
    {
        HashMap<String, Object> result = super.toSaveMap();
        
        // These keys are read back by loadSaveData; the first three must be present there, since
        // unboxing a missing value throws.
        result.put("mCurrentPresentState", presentState);
        result.put("mCurrentPresent", currentPresent);
        result.put("nextResetTime", nextResetTime);
        result.put("isBadgeClick", badgeClicked);
        result.put("haveBadge", hasBadge);
        return result;
    }
    
    @Override
    public void loadSaveData(HashMap<String, Object> data)
    {
        super.loadSaveData(data);
        // Base data loads first, and the building's own fields are skipped while the game is
        // dirty.
        if (ServiceLocator.getGameController().isDirty()) 
            return;

        presentState = (Integer) data.get("mCurrentPresentState");
        currentPresent= (Integer) data.get("mCurrentPresent");
        nextResetTime = ((Number) data.get("nextResetTime")).longValue();
        // The quest badge is restored only from saves that contain haveBadge, and only when
        // isBadgeClick was false.
        if (data.containsKey("haveBadge")) {
        	badgeClicked=(Boolean)data.get("isBadgeClick");
        	if(!badgeClicked)
        	{
        		showQuestBadge();
        	}
        }
        refreshPresentState();
    }
    
    private void scheduleReset()
    {
    	// Example: at 1,000,000 seconds with a 3600-second period, the timer ends at 1,003,600.
    	nextResetTime = System.currentTimeMillis()/1000 + resetIntervalSeconds;
    }
    
    public void showQuestBadge()
    {
    	questBadge = new ClickableNode("quest_badge_info.png");
    	questBadge.setListener(new ArrivalListener() {
    		@Override
    		public void onClick()
            {
            	onReset();
            }

            @Override
            public void onRelease()
            {}
		});
    	// x is the sprite x plus half the sprite width, half the badge width and the offset; y is
    	// the sprite y plus the sprite height and the offset, putting the badge over the sprite's
    	// upper right.
    	questBadge.setPosition(
    			sprite.getPosition().a + sprite.getContentSizeRef().a / 2.0f + questBadge.getContentSizeRef().a/2 + questBadgeOffset.a,
    			sprite.getPosition().b + questBadgeOffset.b + sprite.getContentSizeRef().b);

    	
    	org.cocos2d.a.d.n pulseAction=org.cocos2d.a.d.n.a(
    			org.cocos2d.a.d.m.a(0.25f, 1.1f), 
    			org.cocos2d.a.d.m.a(0.25f, 0.9f)
    			);
   	 	
    	questBadge.runAction(org.cocos2d.a.a.c.a(pulseAction));
    	
    	// Added to the map layer at z 5 and registered for touches and with BadgeTracker;
    	// removeQuestBadge undoes each of these steps.
    	ServiceLocator.getResourceLoader().getLayer("map").addChild(questBadge,5);
    	BadgeTracker.getTouchDispatcher().addTarget(questBadge, true);
    	BadgeTracker.addBadge(questBadge);
    	hasBadge=true;
    }
    
    @Override
    public void restoreEnergyState()
    {
        // Recomputes both badge positions from the current sprite position; only the present badge
        // is made visible again here.
        if (presentBadge!=null)
        {
            presentBadge.setVisible(true);
            presentBadge.setPosition(
	    			sprite.getPosition().a + sprite.getContentSizeRef().a / 2.0f + presentBadge.getContentSizeRef().a/2 + presentBadgeOffset.a,
	    			sprite.getPosition().b + presentBadgeOffset.b + sprite.getContentSizeRef().b);
        }

        if (questBadge!=null)
        {
        	questBadge.setPosition(
	    			sprite.getPosition().a + sprite.getContentSizeRef().a / 2.0f + questBadge.getContentSizeRef().a/2 + questBadgeOffset.a,
	    			sprite.getPosition().b + questBadgeOffset.b + sprite.getContentSizeRef().b);
        }
    }

    @Override
    public void saveEnergyState()
    {
        if (presentBadge!=null)
        {
            presentBadge.setVisible(false);
        }
        if (questBadge!=null)
        {
        	questBadge.setVisible(false);
        }
        
    }
    
    public void loadLayout(String layout)
    {
    	// Any earlier badge is removed first, so at most one present badge exists; a null layout
    	// simply leaves none.
    	removePresentBadge();
    	if (layout!=null)
    	{
    		presentBadge = new ClickableNode(layout, true);
    	    
    		presentBadge.setListener(new ArrivalListener() {
    	    		@Override
    	    		public void onClick()
    	            {
    	            	// The tap only acts when the placement controller reports mode 0.
    	            	if (PlacementController.getInstance().getMode() == 0) {
    	            		onReset();
    	            	}
    	            }
    	
    	            @Override
    	            public void onRelease()
    	            {}
    			});
    	    	
    		 	presentBadge.setPosition(
    	    			sprite.getPosition().a + sprite.getContentSizeRef().a / 2.0f + presentBadge.getContentSizeRef().a/2 + presentBadgeOffset.a,
    	    			sprite.getPosition().b + presentBadgeOffset.b + sprite.getContentSizeRef().b);
    	    	 
    	    	ServiceLocator.getResourceLoader().getLayer("map").addChild(presentBadge, 5);
    	    	
    	    	org.cocos2d.a.d.n pulseAction=org.cocos2d.a.d.n.a(
    	    			org.cocos2d.a.d.m.a(0.25f, 1.1f), 
    	    			org.cocos2d.a.d.m.a(0.25f, 0.9f)
    	    			);
    	   	 	
    	    	presentBadge.runAction(org.cocos2d.a.a.c.a(pulseAction));
    	    	
    	    	BadgeTracker.getTouchDispatcher().addTarget(presentBadge, true);
    	    	BadgeTracker.addBadge(presentBadge);
    	    }
    }
        
    /**
     * Waiting-state tiers map to gift images 2 to 4 and a missing tier to the build badge;
     * pickup-state tiers map to 5, 6 and 1, while a monument, or a pickup index outside 0 to 2,
     * yields null and so no badge.
     */
    private String getPresentImageName(int presentState, int presentNumber) 
    {
    	String retvalue = null;
    	if (presentState == STATE_WAIT_TIMER) {
	        switch (presentNumber)
	        {
		        case 0:
		            retvalue = "xmas_sleigh_gift2.png";
		            break;
		        case 1:
		        	retvalue = "xmas_sleigh_gift3.png";
		            break;
		        case 2:
		        	retvalue = "xmas_sleigh_gift4.png";
		            break;
		        default:
		        	retvalue = "quest_badge_build.png";
		            break;
	        }
    	} else if (presentState == STATE_WAIT_TAKE_PRESENT) {
	        switch (presentNumber)
	        {
		        case 0:
		            retvalue = "xmas_sleigh_gift5.png";
		            break;
		        case 1:
		        	retvalue = "xmas_sleigh_gift6.png";
		            break;
		        case 2:
		        	retvalue = "xmas_sleigh_gift1.png";
		            break;
	        }
    	} else if (presentState == STATE_MONUMENT) {
    	} else {
    		retvalue = "quest_badge_build.png";
    	}
    	
		return retvalue;
	}

    /**
     * Stops actions, detaches from the layer, unregisters touch and tracker entries, then nulls
     * the field so repeat calls do nothing.
     */
    public void removePresentBadge()
    {
        if (presentBadge!=null)
        {
        	presentBadge.stopAllActions();
        	presentBadge.removeFromParentAndCleanup(true);
        	BadgeTracker.getTouchDispatcher().removeTarget(presentBadge);
        	BadgeTracker.removeBadge(presentBadge);
            presentBadge=null;
        }
    }
    
    public void removeQuestBadge()
    {
        if (questBadge!=null)
        {
        	questBadge.stopAllActions();
        	questBadge.removeFromParentAndCleanup(true);
        	BadgeTracker.getTouchDispatcher().removeTarget(questBadge);
        	BadgeTracker.removeBadge(questBadge);
        	questBadge=null;
        }
    }
    
    @Override
    public void updateStateTimeout()
    {
        // Timer logic is skipped while dirty and for a monument.
        if (!ServiceLocator.getGameController().isDirty() && presentState != STATE_MONUMENT) {
        	if (nextResetTime==0) scheduleReset();
        	refreshPresentState();
        	
        	// When the timer expires below the first price, the timer is simply restarted rather
        	// than offering an empty present.
        	if (nextResetTime <= (System.currentTimeMillis()/1000) && presentState == STATE_WAIT_TIMER)
        	{
        		// A set tier moves the building to pickup and plays the bag-to-present effect;
        		// from then on refreshPresentState keeps the tier fixed.
        		if (currentPresent != -1) {
        			presentState = STATE_WAIT_TAKE_PRESENT;
                	playEffect(bagToPresentEffect);
        		} else {
        			scheduleReset();
        		}
        	}
        }
        // This check runs even while dirty: a waiting building with no sledge item on the map
        // becomes a monument.
        if (presentState == STATE_WAIT_TIMER && isSledgeAbsent()) {
        	presentState = STATE_MONUMENT;
        }
        super.updateStateTimeout();
    }
    
    @Override
    public void finishDestroy()
    {
        // Both the present badge and the quest badge are removed here.
        super.finishDestroy();
        removePresentBadge();
        removeQuestBadge();
    }

    private void storePresentTimer() {
    	long presentCount=0;
    	if (currentPresent==-1) {
    		presentCount = ServiceLocator.getUserProfile().getLevelManager().getCount(presentTimerKey);
    	}
    	ServiceLocator.getUserProfile().getLevelManager().setCount(presentTimerKey, presentCount);
    }
    
    public int getPresentState() 
    {
    	return presentState;
    }

    @Override
    public boolean isMonument() {
    	if (presentState == STATE_MONUMENT) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Absent means the item repository finds no item with id "sledge".
     */
    private boolean isSledgeAbsent() {
    	return (ServiceLocator.getItemRepository().findItem("sledge") == null);
    }
    
	/**
	 * The upgrade sound plays immediately and the map effect runs in a Runnable; names other than
	 * "snow", "flower" and "heart" draw nothing.
	 */
	private void playEffect(final String effectType) {
        SoundManager.playEffect(R.raw.upgrade);
        org.cocos2d.h.c.h().f().a(new Runnable() {
		
			@Override
			public void run() {
		        float dx = sprite.getContentSize().a/2;
		        float dy = sprite.getContentSize().b/2;
		        org.cocos2d.m.d pos = org.cocos2d.m.d.c(sprite.getPosition().a+dx, sprite.getPosition().b+dy);
		        if (effectType.equals("snow")) {
		        	MapEffects.addSnow(pos);
		        } else if (effectType.equals("flower")) {
		        	MapEffects.addStarsToMap(pos);
		        } else if (effectType.equals("heart")) {
		        	MapEffects.addHeartPair(pos);
		        }
			}
		});
	}

}
