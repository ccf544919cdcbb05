/*
 * Runs a holiday sledge building that turns a collected resource count into one of three presents,
 * shows the present or a quest badge as tappable sprites above the building, and hands out rolled
 * bonus rewards. The present state field drives everything: 0 while collecting, 1 once a present
 * is waiting, and 2 once the item "sledge13" no longer exists, at which point the building becomes
 * a placeable, movable monument. updateStateTimeout advances state 0 to 1 when the timer expires,
 * onReset (from a tap) opens the timer window or collects the reward, and the save map and the
 * game-loaded listener restore the state across sessions.
 */
package com.garsanex.android.island.building;

import android.content.res.Resources;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.RewardDialog;
import com.garsanex.android.island.dialogs.SledgeWindow;
import com.garsanex.android.island.events.Sledge13Event;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class SledgePresent extends Building
{
    protected ClickableNode presentSprite;
	protected ClickableNode badgeSprite;
    protected int presentState	= 0;
	/**
	 * Offsets added to the anchor point above the building's top-right corner when placing the
	 * badge and present sprites.
	 */
	protected org.cocos2d.m.d badgeOffset    = org.cocos2d.m.d.a(-20.0f, 20.0f);
    protected org.cocos2d.m.d presentOffset  	= org.cocos2d.m.d.c(-3.0f, -9.0f);
    
    /**
     * Index into presentIds of the present earned so far, or -1 when the count is below the first
     * threshold.
     */
    private int currentPresent = -1;
    /**
     * Absolute deadline in epoch seconds; 0 means not started yet, which updateStateTimeout treats
     * as a cue to start it.
     */
    private long nextResetTime = 0;
    /**
     * Sprite cache keys; starting at -1 forces the first updatePresentState with a present to
     * create its sprite.
     */
    private long lastPresent = -1;
    private long lastState = -1;

    private final  int firstStageCount  = Sledge13Event.presentPriceFirst;
    private final  int secondStageCount = Sledge13Event.presentPriceSecond;
    private final  int thirdStageCount  = Sledge13Event.presentPriceThird;

    private String presentCounterKey  = Sledge13Event.targetResource;
    private String takingPresentEffect  = (String) Sledge13Event.effects.get("takingPresent");
    private String bagToPresentEffect  = (String) Sledge13Event.effects.get("bag2present");
    private String bagToBagEffect = (String) Sledge13Event.effects.get("bag2bag");

    private final ArrayList<String> presentIds = Sledge13Event.presentBonuses;

    private int presentIntervalSeconds = Sledge13Event.resetPeriod;
    
    public SledgePresent(IslandMap map, String type)
    {
        super(map, type);

        // Registered here so the monument state can be rechecked once the whole game, including
        // the sledge item, has loaded.
        EventBus.getInstance().addListener(gameLoadedListener);
        
    }
    
    public boolean badgeClicked = false;
    public boolean haveBadge = false;

    @Override
    public void onReset()
    {
        // Taps are ignored while the game controller reports dirty; otherwise the badge is cleared
        // for good and the action depends on the freshly recomputed state.
        if (!ServiceLocator.getGameController().isDirty())
        {
			badgeClicked = true;
			removeBadgeSprite();
					
            updatePresentState();

            if (presentState == 0)
            {
                SledgeWindow.show("sledge_building_13", nextResetTime);
            } else if (presentState == 1)
            {
                giveReward();
            }
        }
    }

    /**
     * Rolls and shows the reward for the pending present, then restarts the cycle. Returns early
     * when no present index is set.
     */
    private void giveReward()
    {
        if (currentPresent == -1)
        {
            return;
        }

        BonusTable bonusTable = GameConfig.getBonus(presentIds.get(currentPresent));

        ArrayList<RewardItem> rewardItems = ServiceLocator.getServerStore().rollBonus(bonusTable);

        Resources res = org.cocos2d.h.c.h().b().getResources();

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        // Puts the first "xmas_paper_angel" drop at the head of the list, flagged hidden; the next
        // loop skips every angel drop, so at most one angel entry reaches the dialog.
        for (RewardItem i : rewardItems)
        {
            String resId = i.getDropName();

            if (resId.equals("xmas_paper_angel"))
            {
                HashMap<String, Object> resource = new HashMap<String, Object>();
                resource.put("count", String.valueOf(i.getAmount()));
                resource.put("id", resId);
                resource.put("hidden", true);
                items.add(resource);
                break;
            }
        }
        
        for (RewardItem i : rewardItems)
        {
            String resId = i.getDropName();

            if (resId.equals("xmas_paper_angel"))
            {
                continue;
            }
            HashMap<String, Object> resource = new HashMap<String, Object>();
            resource.put("count", String.valueOf(i.getAmount()));
            resource.put("id", resId);
            items.add(resource);
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("resources", items);

        StringBuilder textKey = new StringBuilder(20);
        // Keys and icon use a 1-based number; for example currentPresent 2 gives
        // "sledge_event_present3_reward", "gift3.png" and "sledge_present3_title".
        textKey.append("sledge_event_").append("present").append(String.valueOf(currentPresent + 1)).append("_").append("reward");
        params.put("text", IslandGameController.getLocalizedString(textKey.toString()));

        StringBuilder iconName = new StringBuilder(20);
        iconName.append("gift").append(String.valueOf(currentPresent + 1)).append(".png");
        params.put("icon", iconName.toString());

        StringBuilder titleKey = new StringBuilder(100);
        titleKey.append("sledge_").append("present").append(String.valueOf(currentPresent + 1)).append("_").append("title");
        params.put("title", IslandGameController.getLocalizedString(titleKey.toString()));

        params.put("button", res.getString(R.string.buttonOkText));

        // The drops spawn from the centre of the building sprite: its position plus half its
        // content size.
        float addX = (sprite.getContentSize().a / 2);
        float addY = (sprite.getContentSize().b / 2);
        org.cocos2d.m.d pos = org.cocos2d.m.d.c(addX + sprite.getPosition().a, addY + sprite.getPosition().b);

        ServiceLocator.getMapController().spawnItems(rewardItems, pos);

        
        playEffect(takingPresentEffect);

        // updateLastState must run before currentPresent is cleared: with an index still set it
        // writes 0 to the counter, while with -1 it would keep the collected count.
        resetTimer();
        updateLastState();

        currentPresent = -1;
        presentState = 0;

        AchievementManager.getInstance().increaseCounter(1L, "count_sledge_prents");
        AchievementManager.getInstance().increaseCounter(1L, "count_sledge13_prents");
       
        
        
        // If the sledge item is already gone, the building skips straight to the monument state
        // instead of starting another cycle.
        if (isSledgeGone())
        {
            presentState = 2;
        }
        updatePresentState();

        SoundManager.playEffect(R.raw.gift_open);
        RewardDialog.show(params, true, null);
    }

    @Override
    public void setState( int mState ) {
    	// state 5 is removal, which is denied while the sledge still exists
    	if ((mState == 5) && !isSledgeGone()) {
    		SoundManager.playEffect(R.raw.mouse_click);
            MessageDialog.show(
            		org.cocos2d.h.c.h().b().getString(R.string.sledge_remove_building_denied_title),
            		org.cocos2d.h.c.h().b().getString(R.string.sledge_remove_building_denied_text),
            		org.cocos2d.h.c.h().b().getString(R.string.sledge_remove_building_denied_button),
			null, null, null);
    	} else {
    		// State 3 shows the quest badge only if it was never tapped and is not already shown,
    		// so repeated calls create no second badge.
    		if ((mState == 3) && !badgeClicked && !haveBadge) {
    			showQuestBadge();
    		}
    		super.setState(mState);
    	}
    }
    
    @Override
	public boolean isPlaceable() {
		return presentState == 2;
	}

	@Override
	public boolean canMove() {
		return presentState == 2;
	}
	
    
    @Override
	public boolean isFirstPartOnly() {
		return presentState != 2;
	}
    
    private void updatePresentState()
    {
        // Maps the resource count to the best earned present. For example, with first=10,
        // second=20, third=30: 10 or 11..19 give 0, 20..29 give 1, and 30 or more give 2. A count
        // below firstStageCount gives -1. The count is only re-evaluated while collecting, so a
        // pending present keeps its index.
        int total = (int) ServiceLocator.getUserProfile().getLevelManager().getCount(presentCounterKey);
        
        // A pending present (state 1) keeps its index; in state 2 the index is not recomputed and
        // the sprite is removed below.
        if (presentState == 0)
        {
            if (total < firstStageCount)
            {
                currentPresent = -1;
            } else if (total == firstStageCount)
            {
                currentPresent = 0;
            } else if (total <= secondStageCount)
            {
                if (total == secondStageCount)
                {
                    currentPresent = 1;
                } else
                {
                    currentPresent = 0;
                }
            } else if (total >= thirdStageCount)
            {
                currentPresent = 2;
            } else
            {
                currentPresent = 1;
            }
        }

        if (presentState == 2 || currentPresent == -1)
        {
            removePresentSprite();    
        } else
        {
            // The sprite is rebuilt only when the index or state changed since the last call; the
            // bag-to-bag effect plays only on an index change, not on the 0-to-1 state change.
            if ((currentPresent != lastPresent) || (presentState != lastState))
            {
                if (currentPresent != lastPresent)
                {
                    playEffect(bagToBagEffect);
                }
                createPresentSprite(pickSpriteName(presentState, currentPresent));
                lastPresent = currentPresent;
                lastState = presentState;
            }
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap()
    {
        HashMap<String, Object> map = super.toSaveMap();

        map.put("mCurrentPresentState", presentState);
        map.put("mCurrentPresent", currentPresent);

        map.put("nextResetTime", nextResetTime);

        map.put("isBadgeClick", badgeClicked);
        map.put("haveBadge", haveBadge);
        return map;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> map)
    {
        super.loadSaveData(map);
        
        // Everything below is skipped while the controller is dirty, leaving the defaults in
        // place.
        if (!ServiceLocator.getGameController().isDirty()) {
        
		if (!map.containsKey("mCurrentPresentState"))
		{
			// Saves without this key start as a monument; the game-loaded listener moves them back
			// to 0 if the sledge item still exists.
			presentState = 2;
		} else
		{
			presentState = CommonUtils.toInt(map.get("mCurrentPresentState"));
		}
		
		if (!map.containsKey("mCurrentPresent"))
		{
			currentPresent = -1;
		} else
		{
			currentPresent = CommonUtils.toInt(map.get("mCurrentPresent"));
		}
		
		nextResetTime = CommonUtils.toLong(map.get("nextResetTime"));
			
	        // The badge flags are restored only when the save has the "haveBadge" key, and the
	        // badge is recreated if it was never tapped; showQuestBadge then sets haveBadge again.
	        if (map.containsKey("haveBadge"))
	        {
	            badgeClicked = (Boolean) map.get("isBadgeClick");
	
	            if (badgeClicked == false)
	            {
	                showQuestBadge();
	            }            
	        }
	
			updatePresentState();

        }
    }

    public void resetTimer()
    {
        // Works in seconds to match the check in updateStateTimeout; for example, a current time
        // of 1000 s and an interval of 3600 give 4600.
        nextResetTime = System.currentTimeMillis() / 1000 + presentIntervalSeconds;
    }


    public void showQuestBadge()
    {
        badgeSprite = new ClickableNode("quest_badge_info.png");
        // Tapping the badge runs the same handler as tapping the building.
        badgeSprite.setListener(new ArrivalListener()
        {
            @Override
            public void onArrive()
            {
                onReset();
            }

            @Override
            public void onLeave()
            {

            }
        });

        // x sits to the right of the building (its x plus half its width plus half the badge width
        // plus the offset's x); y sits at the building's top plus the offset's y.
        badgeSprite.setPosition(
                sprite.getPosition().a + sprite.getContentSizeRef().a/2.0f + badgeSprite.getContentSizeRef().a/2.0f + badgeOffset.a,
                sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);

        org.cocos2d.a.d.n action1 = org.cocos2d.a.d.n.a(
                org.cocos2d.a.d.m.a(0.25f, 1.1f),
                org.cocos2d.a.d.m.a(0.25f, 0.9f));
        badgeSprite.runAction(org.cocos2d.a.a.c.a(action1));

        // Added to the "map" layer at z-order 5 and registered with badgeTracker, which
        // removeBadgeSprite undoes in the same order.
        ServiceLocator.getResourceLoader().getLayer("map").addChild(badgeSprite, 5);

        
        badgeTracker.getBadgeOverlay().addBadge(badgeSprite, true);
        badgeTracker.register(badgeSprite);

        haveBadge = true;
    }

	@Override
	public void restoreEnergyState() {
		
        // Makes the present sprite visible again and recomputes both sprite positions from the
        // current building sprite, since the building may have moved while they were hidden.
        if (presentSprite != null)
        {
        	presentSprite.setVisible(true);
        	 presentSprite.setPosition(
        			 sprite.getPosition().a + sprite.getContentSizeRef().a/2.0f + presentSprite.getContentSizeRef().a/2.0f + presentOffset.a,
        			 sprite.getPosition().b + presentOffset.b + sprite.getContentSizeRef().b );
        }
      

        if (badgeSprite != null)
        {
        	badgeSprite.setPosition( 
        			sprite.getPosition().a + sprite.getContentSizeRef().a/2 + badgeSprite.getContentSizeRef().a/2 + badgeOffset.a,
        			sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
	    }
	}

	@Override
	public void saveEnergyState() {
        if (presentSprite != null)  {
        	presentSprite.setVisible(false);
        } 
        if (badgeSprite != null)  {
        	badgeSprite.setVisible(false);
        }
	}

    /**
     * Removes any previous present sprite first, so at most one exists; a null name leaves none.
     */
    public void createPresentSprite(String resName)
    {
        removePresentSprite();

        if (resName != null)
        {
            presentSprite = new ClickableNode(resName, true);
            presentSprite.setListener(new ArrivalListener()
            {
                @Override
                public void onArrive()
                {
                    // The tap counts only when placement mode is 0, so taps during placement do
                    // not collect or open the window.
                    if(PlacementController.getInstance().getMode() == 0)
                        onReset();
                }

                @Override
                public void onLeave()
                {
                }
            });

            presentSprite.setPosition(
                    sprite.getPosition().a + sprite.getContentSizeRef().a/2.0f + presentSprite.getContentSizeRef().a/2.0f + presentOffset.a,
                    sprite.getPosition().b + presentOffset.b + sprite.getContentSizeRef().b);

            ServiceLocator.getResourceLoader().getLayer("map").addChild(presentSprite, 5);

            org.cocos2d.a.d.n action1 = org.cocos2d.a.d.n.a(
                    org.cocos2d.a.d.m.a(0.25f, 1.1f),
                    org.cocos2d.a.d.m.a(0.25f, 0.9f));
            presentSprite.runAction(org.cocos2d.a.a.c.a(action1));

            badgeTracker.getBadgeOverlay().addBadge(presentSprite, true);
            badgeTracker.register(presentSprite);
        }
    }

    public void removePresentSprite()
    {
        if (presentSprite != null)
        {

            presentSprite.stopAllActions();
            presentSprite.removeFromParentAndCleanup(true);

            badgeTracker.getBadgeOverlay().removeBadge(presentSprite);
            badgeTracker.unregister(presentSprite);

            presentSprite = null;
        }
    }

    public void removeBadgeSprite()
    {
        if (badgeSprite != null)
        {

            badgeSprite.stopAllActions();
            badgeSprite.removeFromParentAndCleanup(true);

            badgeTracker.getBadgeOverlay().removeBadge(badgeSprite);
            badgeTracker.unregister(badgeSprite);

            badgeSprite = null;
        }
    }

    /**
     * Chooses the image from the state field, not from the action argument: state 0 maps present
     * 0..2 to gift2..gift4, state 1 maps them to gift5, gift6 and gift1, state 2 gives null, and
     * an unmatched state 0 index or an unknown state gives the build badge.
     */
    private String pickSpriteName(int action, int present)
    {
        String spriteName = null;

        if (presentState == 0) {
			switch (present) {
			case 0:
				spriteName = "xmas_sleigh_gift2.png";
				break;
			case 1:
				spriteName = "xmas_sleigh_gift3.png";
				break;
			case 2:
				spriteName = "xmas_sleigh_gift4.png";
				break;
			default:
				spriteName = "quest_badge_build.png";
				break;
			}
		} else if (presentState == 1) {
			switch (present) {
			case 0:
				spriteName = "xmas_sleigh_gift5.png";
				break;
			case 1:
				spriteName = "xmas_sleigh_gift6.png";
				break;
			case 2:
				spriteName = "xmas_sleigh_gift1.png";
				break;
			}
		} else if (presentState == 2) {
			spriteName = null;
		} else {
			spriteName = "quest_badge_build.png";
		}

        return spriteName;
    }

    @Override
    public void updateStateTimeout()
    {
        // Timer work runs only when the controller is not dirty and the building is not a
        // monument; the monument check further down runs every tick.
        if (!ServiceLocator.getGameController().isDirty() && presentState != 2)
        {
            if (nextResetTime == 0)
            {
                resetTimer();
            }

            // Refreshes the index and sprite before the deadline check, so the switch to state 1
            // below shows its new sprite on the next tick.
            updatePresentState();

            if (nextResetTime <= System.currentTimeMillis()/1000)
            {
                // At the deadline an earned present becomes pending (state 1); with nothing earned
                // the timer restarts and collection continues.
                if (presentState == 0)
                {
                    if (currentPresent != -1)
                    {
                        presentState = 1;

                        playEffect(bagToPresentEffect);
                    } else
                    {
                        resetTimer();
                    }
                }
            }
        }

        if (presentState == 0)
        {
            if (isSledgeGone())
            {
                presentState = 2;
            }
        }

        super.updateStateTimeout();
    }

    @Override
    public void finishDestroy()
    {
        super.finishDestroy();
        removePresentSprite();
    }

    private void updateLastState()
    {
        // Starts at 0, so the counter is cleared whenever a present index is set.
        long stageCount = 0;

        if (currentPresent == -1)
        {
            stageCount = ServiceLocator.getUserProfile().getLevelManager().getCount(presentCounterKey);
        }

        // Sets the counter to 0 when a present was just earned, which consumes the collected
        // count, or keeps its current value when none was.
        ServiceLocator.getUserProfile().getLevelManager().setCount(presentCounterKey, stageCount);
    

    }

    private EventListener gameLoadedListener = new EventListener("NotifyGameLoaded")
    {
        @Override
        public void onEvent(Object sender, Object data)
        {
            // Undoes the default monument state from older saves once loading shows the sledge
            // item still exists.
            if (presentState == 2)
            {
                if (!isSledgeGone())
                {
                    presentState = 0;
                }
            }
        }
    };

    public int getPresentState(){ return presentState;}

    @Override
    public boolean isMonument() {
        return (presentState == 2);
    }

    private boolean isSledgeGone()
    {
        // The sledge counts as gone when the item repository has no entry for "sledge13".
        Object sledge13 = ServiceLocator.getItemRepository().find("sledge13");
        return (sledge13 == null);
    }

    private void playEffect(final String effectName)
    {
        // The upgrade sound plays straight away; the visual effect is handed off in a Runnable
        // that computes the building sprite's centre when it runs.
        SoundManager.playEffect(R.raw.upgrade);
        org.cocos2d.h.c.h().f().a(new Runnable()
        {
            @Override
            public void run()
            {
                float addX = (sprite.getContentSize().a / 2);
                float addY = (sprite.getContentSize().b / 2);
                org.cocos2d.m.d pos = org.cocos2d.m.d.c(addX + sprite.getPosition().a, addY + sprite.getPosition().b);

                // Only "snow", "flower" and "heart" map to map effects; any other name shows no
                // visual.
                if (effectName.equals("snow"))
                {
                    MapEffects.addSnow(pos);
                } else if (effectName.equals("flower"))
                {
                    MapEffects.addStarsToMap(pos);
                } else if (effectName.equals("heart"))
                {
                    MapEffects.addHeartPair(pos);
                }
            }
        });
    }
}
