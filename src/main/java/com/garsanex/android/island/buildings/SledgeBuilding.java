/*
 * Runs a seasonal building that turns a collected event resource into one of three tiered presents
 * on a timer. On each update call it recomputes the tier from the held resource count, and once
 * the stored reset time passes with a tier reached it moves from waiting to ready. A click then
 * applies that tier's bonus, zeroes the resource and restarts the timer. checkCurrentPresent keeps
 * a pulsing present badge over the sprite in step with tier and state, and a separate info badge
 * stays until the first click. Once no "sledge" event is active the building becomes an expired
 * monument that may be destroyed, and dictionary and loadFromDictionary carry the state across
 * sessions.
 */
package com.garsanex.android.island.buildings;

import android.content.res.Resources;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.network.SledgeEventHandler;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.ResorcesDiscountPackInfo;
import com.garsanex.android.island.ui.SledgeWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class SledgeBuilding extends Building{
	
  /**
   * Only update moves waiting to ready. Expired ends the cycle unless a game-load message finds
   * the event active again.
   */
  public final static int STATE_WAITING_FOR_PRESENT = 0;
  public final static int STATE_PRESENT_READY = 1;
  public final static int STATE_EVENT_EXPIRED = 2;
  
  /**
   * Drop id that takeCurrentPresent lists first in the reward popup and flags as hidden.
   */
  public final static String DECLINED_RESOURCE = "xmas_paper_angel";
  
  protected int mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
  protected ClickableImage mBadge;
  protected ClickableImage mBadgePulse;
  
  /**
   * Offset of the pulsing info badge from the sprite's top edge; mBadgeStandartOffset plays the
   * same role for the present badge.
   */
  protected CGPoint mBadgeOffset = CGPoint.make(-20,20);
  protected CGPoint mBadgeStandartOffset = CGPoint.ccp(-3,-9);
  
  /**
   * Index into bonuses and into the gift icon and string keys; -1 means no tier reached.
   */
  private int mCurrentPresent = -1;
  /**
   * Seconds since the epoch at which the waiting period ends; 0 means unset, and update then
   * starts a period.
   */
  private long nextResetTime = 0;
  /**
   * Tier and state last drawn as the present badge, so checkCurrentPresent rebuilds the badge only
   * when either changes.
   */
  private long prevPresent = -1;
  private long prevState = -1;
  /**
   * Thresholds and resource name are copied from SledgeEventHandler's static fields when the
   * object is built, so later changes there are not seen here.
   */
  private final int mFirstCount = SledgeEventHandler.mFirstCount;
  private final int mSecondCount = SledgeEventHandler.mSecondCount;
  private final int mThirdCount = SledgeEventHandler.mThirdCount;
  private String mResource = SledgeEventHandler.mResourceName;
  
  /**
   * Effect names looked up by key; showEffect acts only on "snow", "flower" and "heart".
   */
  private String TAKING_PRESENT_EFFECT = (String)SledgeEventHandler.mEffects.get("takingPresent");
  private String BAG_2_PRESENT_EFFECT = (String)SledgeEventHandler.mEffects.get("bag2present");
  private String BAG_2_BAG_EFFECT = (String)SledgeEventHandler.mEffects.get("bag2bag");
  
  private final ArrayList<String> bonuses = SledgeEventHandler.mBonuses;
  
  /**
   * Waiting period in seconds, added to the current time by getNewResetTime.
   */
  private int mResetPeriod = SledgeEventHandler.mResetPeriod;
  /**
   * isBadgeClick records that the building was clicked once, which keeps the info badge from
   * returning; haveBadge is set when that badge is added and is not cleared on removal.
   */
  public boolean isBadgeClick = false;
  public boolean haveBadge = false;
	
	/**
	 * Guest mode ignores clicks. The first click removes the info badge, then the tier is
	 * refreshed so the window or reward matches the current count; in the expired state nothing
	 * more happens.
	 */
	public void onClick()
	{
		if (ServiceLocator.getGameService().isGuestMode())
			return;
		isBadgeClick = true;
		removePulseBadge();
		checkCurrentPresent();
		
		if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT)
		{
			SledgeWindow.show("sledge_building", nextResetTime);
		}
		else if (mCurrentPresentState == STATE_PRESENT_READY)
		{
			takeCurrentPresent();
		}
		
	}
	
	public SledgeBuilding(LogicMap map, String building)
	{
		super(map, building);
		
		// Instance initialisers run right after super, before this line, so the observer field is
		// already set when it is registered.
		NotificationCenter.defaultCenter().addObserver(mNotifyGameLoaded);
	}
	
	/**
	 * On a game-load message, an expired building whose event is active again goes back to
	 * waiting; its tier is picked up on the next update.
	 */
	private NotificationObserver mNotifyGameLoaded = new NotificationObserver("NotifyGameLoaded") {
        @Override
		public void onMessage(Object subject, Object data)
		{
			if(mCurrentPresentState == STATE_EVENT_EXPIRED && !eventExpired()) 
			{
				mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
			}
        }

	};
	
	/**
	 * Returns at once if no tier is set. The reward is the bonus named at the tier's index in
	 * bonuses; for tier 1 the popup uses text key "sledge_event_present2_reward", icon "gift2.png"
	 * and title key "sledge_present2_title".
	 */
	private void takeCurrentPresent()
	{
		if (mCurrentPresent == -1)return ;
		ArrayList<BonusDropItem> result = null; 
		String b = bonuses.get(mCurrentPresent);
		
		result = ServiceLocator.getBonuses().applyBonus(StaticInfo.getBonus(b));
		
		Resources res = CCDirector.sharedDirector().getActivity().getResources();
		
		// Only the first declined-resource drop is listed, marked hidden and ahead of every other
		// drop; the others keep the order applyBonus returned.
		ArrayList<HashMap> droppedResources = new ArrayList<HashMap>();
		for(BonusDropItem i : result)
		{
			String id = i.getDropName();
			
			if(id.equals(DECLINED_RESOURCE))
			{
				HashMap a = new HashMap();
				a.put("count", String.valueOf(i.getAmount()));
				a.put("id", id);
				a.put("hidden", true);
				droppedResources.add(a);
				break;
			}
		}
		for(BonusDropItem i : result) 
		{
			String id = i.getDropName();
			
			if(!id.equals(DECLINED_RESOURCE))
			{
				HashMap a = new HashMap();
				a.put("count", String.valueOf(i.getAmount()));
				a.put("id", id);
				droppedResources.add(a);
			}
		}
		
		HashMap<String,Object> data = new HashMap<String, Object>();
		data.put("resources",droppedResources);
		data.put("text", Game.getStringById("sledge_event_present"+ String.valueOf(mCurrentPresent+1)+"_reward"));
		data.put("icon", new StringBuilder(20).append("gift").append(String.valueOf(mCurrentPresent+1)).append(".png").toString());
		data.put("title", Game.getStringById(new StringBuilder(100).append("sledge_present").append(String.valueOf(mCurrentPresent+1)).append("_title").toString()));
		data.put("button", res.getString(R.string.buttonOkText));
		
		// Bonuses fly out from the sprite's centre, its position plus half its content size.
		float offsetX = spr.getContentSize().width / 2;
		float offsetY = spr.getContentSize().height / 2;
		
		CGPoint point = CGPoint.ccp(spr.getPosition().x + offsetX, spr.getPosition().y + offsetY);
		
		ServiceLocator.getMap().showBonuses(result, point);
		
		showEffect(TAKING_PRESENT_EFFECT);
		
		// Must run while mCurrentPresent still holds the tier, since clipResources removes the
		// resource only when a tier is set; clearing the tier first would leave the count in
		// place.
		clipResources();
		
		getNewResetTime();
		
		mCurrentPresent = -1;
		mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
		
		AchievementsLogic.sharedLogic().addValue(1, "count_sledge_prents");
		if(eventExpired()) 
		{
			mCurrentPresentState = STATE_EVENT_EXPIRED;
		}
		
		// Recomputes the tier from the cleared count and redraws or removes the badge before the
		// popup opens.
		checkCurrentPresent();
		SoundSystem.playSound(R.raw.gift_open);
		
		ResorcesDiscountPackInfo.show(data, true, null);
	}
	/**
	 * A destroy request while the event is active is refused with an alert and never reaches
	 * super, so the state stays as it was. Entering the working state adds the info badge only if
	 * the building was never clicked and no badge was added yet.
	 */
	public void setState(int newState)
	{
		if (newState == STATE_DESTROYING && eventExpired() == false)
		{
			SoundSystem.playSound(R.raw.mouse_click);
			Resources res = CCDirector.sharedDirector().getActivity().getResources();
			AlertLayer.showAlert(res.getString(R.string.sledge_remove_building_denied_title), res.getString(R.string.sledge_remove_building_denied_text), res.getString(R.string.sledge_remove_building_denied_button), null, null, null);
			return;
		}
		if (newState == STATE_WORKING)
		{
			if (!isBadgeClick && !haveBadge)
			{
				addPulseBadge();
			}
		}
		super.setState(newState);
	}
	
	/**
	 * canDestroy, needShowInfo and isMonument turn true only after the event has expired;
	 * isFirstPartOnly is the reverse.
	 */
	public boolean canDestroy()
	{
		return (mCurrentPresentState == STATE_EVENT_EXPIRED);
	}
	
	public boolean needShowInfo()
	{
		return (mCurrentPresentState == STATE_EVENT_EXPIRED);
	}
	
	public boolean isFirstPartOnly()
	{
		return (mCurrentPresentState != STATE_EVENT_EXPIRED);
	}
	
	private void checkCurrentPresent()
	{	
		// Picks the present tier from the held count while waiting. With counts 5/10/20: 5 gives
		// 0, 7 gives 0, 10 gives 1, 15 gives 1, 25 gives 2. A count below the first count gives
		// no present.
		int resourceCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
		
		// Only the waiting state recomputes the tier. Once ready, the tier stays at the value
		// reached when the period ended, so gathering more does not change the reward.
		if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT)
		{
			if (resourceCount < mFirstCount)
			{
				mCurrentPresent = -1;
			}
			else if (resourceCount == mFirstCount)
			{
				mCurrentPresent = 0;
			}
			else if (resourceCount <= mSecondCount)
			{
				if (resourceCount == mSecondCount)
				{
					mCurrentPresent = 1;
				}
				else
				{
					mCurrentPresent = 0;
				}
			}
			else if (resourceCount >= mThirdCount)
			{
				mCurrentPresent = 2;
			}
			else
			{
				mCurrentPresent = 1;
			}
		}
		
		// Expiry or no tier removes the badge and clears prevPresent, so the next tier reached is
		// drawn again. A tier change plays the bag-to-bag effect; a state change alone, such as
		// waiting to ready, only swaps the badge image.
		if (mCurrentPresentState == STATE_EVENT_EXPIRED || mCurrentPresent == -1)
		{
			removeBadge();
			prevPresent = -1;
		}
		else
		{
			if (mCurrentPresent != prevPresent || mCurrentPresentState != prevState)
			{
				if (mCurrentPresent != prevPresent)
				{
					showEffect(BAG_2_BAG_EFFECT);
				}
				addStaticBadge(getBadgeName(mCurrentPresentState, mCurrentPresent));
				prevPresent = mCurrentPresent;
				prevState = mCurrentPresentState;
			}	
		}
	}
	
	/**
	 * prevPresent and prevState are not saved, so the badge is redrawn after loading.
	 */
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> buildingData = super.dictionary();
		buildingData.put("mCurrentPresentState", mCurrentPresentState);
		buildingData.put("mCurrentPresent", mCurrentPresent);
		buildingData.put("nextResetTime", nextResetTime);
		buildingData.put("isBadgeClick", isBadgeClick);
		buildingData.put("haveBadge", haveBadge);
		return buildingData;		
	}
	
	/**
	 * Guest mode keeps only the base data. The three present keys are read without checks, so the
	 * map must hold them; casting nextResetTime through Number accepts an Integer or a Long.
	 */
	public void loadFromDictionary(HashMap<String, Object> buildingData)
	{	
		super.loadFromDictionary(buildingData);
		if (ServiceLocator.getGameService().isGuestMode())
			return;
		mCurrentPresentState = (Integer) buildingData.get("mCurrentPresentState");
		mCurrentPresent = (Integer) buildingData.get("mCurrentPresent");
		nextResetTime = ((Number) buildingData.get("nextResetTime")).longValue();
		// Only the presence of the haveBadge key is checked, not its value; an unclicked building
		// gets its info badge back.
		if (buildingData.containsKey("haveBadge"))
		{
			isBadgeClick = (Boolean)buildingData.get("isBadgeClick");
			if (!isBadgeClick)
			{
				addPulseBadge();
			}
		}
		checkCurrentPresent();
		
	}
	
	private void getNewResetTime()
	{
		// With the clock at 1000 s and a period of 3600, the period ends at 4600.
		nextResetTime = (System.currentTimeMillis()/1000) + mResetPeriod; 
	}
	
	/**
	 * The info badge opens onClick on any touch. It sits right of the sprite's centre by half its
	 * own width minus 20 and 20 above the sprite's top. It scales between 1.1 and 0.9 every half
	 * second forever, is added to the "map" node at z 5, and is registered with the map for
	 * touches and movement.
	 */
	public void addPulseBadge() 
	{	
		mBadgePulse = new ClickableImage("quest_badge_info.png");
		mBadgePulse.setDelegate(new MapTouchDelegate() {
				
			@Override
			public void onTouch() 
			{
				SledgeBuilding.this.onClick();
			}
			
			@Override
			public void onShouldBeRemoved() 
			{
			}
		
		});
		
		mBadgePulse.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + mBadgePulse.getContentSizeRef().width / 2 + mBadgeOffset.x,
				spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height );
		
		CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f));
		mBadgePulse.runAction(CCRepeatForever.action(seq));						
		ServiceLocator.getGraphicsService().getNode("map").addChild(mBadgePulse, 5);
		_map.getGraphicsMap().addClickableObject(mBadgePulse, true);				
		
		_map.addSecondaryObject(mBadgePulse);
		haveBadge = true;
	}
	
	/**
	 * Shows both badges again and places them from the sprite's new position with the same offsets
	 * used when they were built.
	 */
	public void onRelocateEnded()
	{
		if(mBadge != null) 
		{
			mBadge.setVisible(true);
			mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + mBadge.getContentSizeRef().width / 2 +
					mBadgeStandartOffset.x, spr.getPosition().y + mBadgeStandartOffset.y + spr.getContentSizeRef().height);
		}
		
		if(mBadgePulse != null) 
		{
			mBadgePulse.setVisible(true);
			mBadgePulse.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + mBadgePulse.getContentSizeRef().width / 2 + mBadgeOffset.x,
				spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height );	
		}
	}
	
	public void onRelocateBegan() 
	{
		if(mBadge != null) 
			mBadge.setVisible(false);
		if(mBadgePulse != null) 
			mBadgePulse.setVisible(false);
	}
	
	/**
	 * Replaces any existing present badge, so at most one exists; a null name, as in the expired
	 * state, leaves none.
	 */
	public void addStaticBadge(String src) 
	{
		removeBadge();
		
		if (src == null)return ;
		
		mBadge  = new ClickableImage(src, true);
		mBadge.setDelegate(new MapTouchDelegate() {
				
			@Override
			public void onTouch() 
			{
				// Touches pass to onClick only while the placing layer's mode is 0.
				if(MapPlacingLayer.instance().mode() == 0)
					SledgeBuilding.this.onClick();
			}
			
			@Override
			public void onShouldBeRemoved() 
			{
			}
		
		});
		
		mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width/2 + mBadge.getContentSizeRef().width / 2 + mBadgeStandartOffset.x,
				spr.getPosition().y + mBadgeStandartOffset.y + spr.getContentSizeRef().height );						
		ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
		
		CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f));
		mBadge.runAction(CCRepeatForever.action(seq));
		
		_map.getGraphicsMap().addClickableObject(mBadge, true);						
		_map.addSecondaryObject(mBadge);
	}
	
	/**
	 * Waiting maps tiers 0, 1 and 2 to gift2, gift3 and gift4, and any other tier to the build
	 * badge. Ready maps them to gift5, gift6 and gift1 and returns null otherwise. Expired returns
	 * null, and an unknown state gives the build badge.
	 */
	private String getBadgeName(int state, int present)
	{
		String badgeName = null;
		switch (state)
		{
			case STATE_WAITING_FOR_PRESENT:
			{
				if (present == 0) 
				{
					badgeName = "xmas_sleigh_gift2.png";
				}
				else if (present == 1)
				{
					badgeName = "xmas_sleigh_gift3.png";
				}
				else if (present == 2)
				{
					badgeName = "xmas_sleigh_gift4.png";
				}
				else
				{
					badgeName = "quest_badge_build.png";
				}
			}
			break;
			
			case STATE_PRESENT_READY:
			{
				switch (present)
				{
					case 0:
						badgeName = "xmas_sleigh_gift5.png";
					break;
					case 1:
						badgeName = "xmas_sleigh_gift6.png";
					break;
					case 2:
						badgeName = "xmas_sleigh_gift1.png";
					break;
				}
			}
			break;
			
			case STATE_EVENT_EXPIRED:
			{
				badgeName = null;
			}
			break;
			
			default:
				badgeName = "quest_badge_build.png";
			break;
		}
		return badgeName;
	}

	/**
	 * Stops the pulse, detaches the node and drops it from the map's clickable and secondary
	 * lists; the null check makes repeat calls do nothing.
	 */
	public void removeBadge()
	{
		if (mBadge != null)
		{
			mBadge.stopAllActions();
			mBadge.removeFromParentAndCleanup(true);
			_map.getGraphicsMap().removeClickableObject(mBadge);
			_map.removeSecondaryObject(mBadge);
			mBadge = null;
		}
	}
	
	/**
	 * Same steps for the info badge; haveBadge is left true.
	 */
	public void removePulseBadge()
	{
		if (mBadgePulse != null)
		{
			mBadgePulse.stopAllActions();
			mBadgePulse.removeFromParentAndCleanup(true);
			_map.getGraphicsMap().removeClickableObject(mBadgePulse);
			_map.removeSecondaryObject(mBadgePulse);
			mBadgePulse = null;
		}
	}
	
	/**
	 * Guest mode and the expired state skip the timer entirely.
	 */
	public void update()
	{
		if (!ServiceLocator.getGameService().isGuestMode() && mCurrentPresentState != STATE_EVENT_EXPIRED)
		{
			if (nextResetTime == 0) 
			{
				getNewResetTime();
			}
			checkCurrentPresent();
			
			// When the period elapses with a tier reached, the present becomes ready. Below the
			// first count, the timer just restarts.
			if (nextResetTime <= System.currentTimeMillis()/1000)
			{
				if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT)
				{
					if (mCurrentPresent != -1)
					{
						mCurrentPresentState = STATE_PRESENT_READY;
						showEffect(BAG_2_PRESENT_EFFECT);
					}
					else
					{
						getNewResetTime();
					}
				}
			}
		}
		// Expiry is taken only from waiting, so a ready present can still be taken after the event
		// ends, and takeCurrentPresent then moves to expired.
		if(mCurrentPresentState == STATE_WAITING_FOR_PRESENT && eventExpired()) 
		{
			mCurrentPresentState = STATE_EVENT_EXPIRED;
		}
		
		super.update();
	}
	
	/**
	 * The badges are separate nodes on the map node, so they are removed here along with the
	 * building.
	 */
	public void removeSelfFromGame()
	{
		super.removeSelfFromGame();
		removeBadge();
		removePulseBadge();
	}
	
	private void clipResources()
	{
		long newResourceValue = 0;
		// If a present is set, its current count is taken off, so the resource drops to zero;
		// otherwise 0 is applied.
		if (mCurrentPresent != -1)
		{
			newResourceValue = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
		}
		ServiceLocator.getProfileState().getResourceManager().applyResource(mResource,-newResourceValue);
	}
	
	public int getCurrentPresent()
	{
		return mCurrentPresent;
	}
	
	public int getCurrentPresentState()
	{
		return mCurrentPresentState;
	}
	
	public long getNextResetTime()
	{
		return nextResetTime;
	}
	
	public boolean isSpecialBuilding()
	{
		return true;
	}
	
	public boolean isMonument()
	{
		return (mCurrentPresentState == STATE_EVENT_EXPIRED);
	}
	
	/**
	 * Counts as expired when no active event of type "sledge" is found.
	 */
	private boolean eventExpired()
	{
		return ServiceLocator.getEvents().getActiveEventByType("sledge") == null;
	}
	
	/**
	 * The sound plays at once, while the effect runs on the OpenGL render thread through
	 * queueEvent and reads the sprite's centre there. Any other name gives only the sound.
	 */
	private void showEffect(final String effect)
	{
		SoundSystem.playSound(R.raw.upgrade);
		CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable(){
			
			public void run() {
				float offsetX = spr.getContentSize().width / 2;
				float offsetY = spr.getContentSize().height / 2;
				
				CGPoint point = CGPoint.ccp(spr.getPosition().x + offsetX, spr.getPosition().y + offsetY);
				if(effect.equals("snow"))
				{
					Effects.snow(point);
				}
				else if(effect.equals("flower"))
				{
					Effects.shine(point);
				}
				else if(effect.equals("heart"))
				{
					Effects.heartShine(point);
				}
			}
		});

		
	}
	
	/**
	 * Changes only the period used by the next getNewResetTime; the current nextResetTime is kept.
	 */
	public void setResetTime(int time)
	{
		mResetPeriod = time;
	}
	
	/**
	 * Sets the state without touching the badge; with a tier set, the next checkCurrentPresent
	 * redraws it because the state differs from prevState.
	 */
	public void setCurrentPresentState(int state)
	{
		mCurrentPresentState = state;
	}
}
