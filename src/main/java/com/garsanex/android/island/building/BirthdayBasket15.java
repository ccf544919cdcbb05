/*
 * Runs an event basket building that turns the player's count of the event's target resource into
 * one of up to four presents, pays the present out after a timer, and becomes a movable monument
 * once the event is no longer active for it. presentState drives the flow: it is 0 while the
 * counter fills, 1 while a present waits and 2 after the event. updateStateTimeout recomputes
 * currentPresent and moves state 0 to 1 when nextResetTime passes. onReset, reached by a tap or by
 * the badge, shows the info dialog or pays out through getBaseCost. toSaveMap and loadSaveData
 * persist the state, the timer and the badge flags.
 */
package com.garsanex.android.island.building;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BirthdayBasketDialog;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.ResourcesDiscountDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.events.BirthdayBasketEvent;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BirthdayBasket15 extends Building
{
	protected ClickableNode basketSprite;
	protected ClickableNode badgeSprite;
	/**
	 * 0 means the counter is filling, 1 means a present is ready to take, and 2 means the event is
	 * over and the basket acts as a monument.
	 */
	protected int presentState=0;
	
	/**
	 * Offsets added when placing the badge and basket overlays above the top-right of the main
	 * sprite, used by showBadge and restoreEnergyState.
	 */
	protected org.cocos2d.m.d badgeOffset = org.cocos2d.m.d.a(-20,20);
	protected org.cocos2d.m.d basketOffset = org.cocos2d.m.d.c(-3,-9);
	

	/**
	 * Index into presentIds of the present the counter currently earns, or -1 when none; it is
	 * only recomputed while presentState is 0.
	 */
	private int currentPresent = -1;
	/**
	 * Epoch time in seconds at which the waiting present becomes available; 0 means not started
	 * yet, and updateStateTimeout replaces it with a fresh timer.
	 */
	private long nextResetTime = 0;
	/**
	 * Last present and state that triggered a redraw, so updatePresentState only refreshes and
	 * plays the bag effect when one of them changes; -1 forces the first refresh.
	 */
	private long lastShownPresent = -1;
	private long lastShownState = -1;
	
	/**
	 * Counter values needed for presents 0 to 3, read once from the event config when the building
	 * is created.
	 */
	private final int stage1Threshold = BirthdayBasketEvent.presentPrice0;
	private final int stage2Threshold = BirthdayBasketEvent.presentPrice1;
	private final int stage3Threshold = BirthdayBasketEvent.presentPrice2;
	private final int stage4Threshold = BirthdayBasketEvent.presentPrice3;
	
	private String presentCounterKey = BirthdayBasketEvent.targetResource;
	
	/**
	 * Effect names passed to loadLayout, which only reacts to snow, flower or heart.
	 */
	private String takingPresentKey = (String) BirthdayBasketEvent.effects.get("takingPresent");
	private String bag2PresentKey = (String) BirthdayBasketEvent.effects.get("bag2present");
	private  String bag2BagKey = (String) BirthdayBasketEvent.effects.get("bag2bag");
	
	private final ArrayList<String> presentIds = BirthdayBasketEvent.presentBonuses;
	private int resetInterval = BirthdayBasketEvent.resetPeriod;
	
	public BirthdayBasket15(IslandMap grid, String room)
	{
		super(grid, room);
		// Stays registered for the life of the object, so gameLoadedListener can leave monument
		// state when a load finds the event running for this basket.
		EventBus.getInstance().addListener(gameLoadedListener);
	}
	
	/**
	 * badgeClicked and haveBadge keep the info badge from reappearing after its first tap;
	 * faqShown is handed to the info dialog; veryFirstDrop gates the one-off drop in
	 * startCollecting.
	 */
	public boolean badgeClicked = false;
	public boolean haveBadge = false;
	public boolean faqShown = false;
	public boolean veryFirstDrop = false;
	@Override
	public void onReset()
	{
		// Nothing happens while the game controller reports dirty, so a tap can neither pay out
		// nor change state then.
		if(ServiceLocator.getGameController().isDirty())
			return;
		
		// Any tap counts as reading the badge, so the badge is removed for good. The state is
		// refreshed first, so a counter that has just filled is seen before the dialog is chosen.
		badgeClicked = true;
		removeBadgeSprite();
		updatePresentState();
		
		if (presentState == 0)
		{
			// In the filling state the info dialog shows the countdown to nextResetTime;
			// confirming it records faqShown, which is passed back on later opens.
			BirthdayBasketDialog.show("dr15_basket", nextResetTime, new WindowUtils.SimpleCallback()
			{
				@Override
				public void onConfirm()
				{
					faqShown = true;
				}
			}, faqShown);
		}
		else if (presentState == 1)
			getBaseCost();
	}

	/**
	 * Gives out the current present and shows the reward dialog.
	 */
	private void getBaseCost()
	{
		// Skips the payout when the counter earns no present.
		if(currentPresent == -1)
			return;
		
		BonusTable bt = GameConfig.getBonus(presentIds.get(currentPresent));
		ArrayList<RewardItem> list = ServiceLocator.getServerStore().getRewards(bt);
		Resources res = org.cocos2d.h.c.h().b().getResources();
		
		ArrayList<Map<String,Object>> resources = new ArrayList<Map<String, Object>>();
		for(RewardItem r: list)
		{
			String name = r.getResourceId();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("count", String.valueOf(r.getCount()));
			map.put("id", name);
			
			resources.add(map);
		}
		
		// The dr15 basket also tops up birthday cards to six. With 2 cards held the count is 7 - 2
		// - 1 = 4, which is added to the profile and listed as a reward; at six or more nothing is
		// added.
		if(this.getObjectId().equals("dr15_basket"))
		{
			if(ServiceLocator.getUserProfile().getResourceManager().getResourceCount("birthday_card") < 6)
			{
				int count = 7 - (int)ServiceLocator.getUserProfile().getResourceManager().getResourceCount("birthday_card") - 1;
				ServiceLocator.getUserProfile().getResourceManager().addResource("birthday_card", count);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", "birthday_card");
				map.put("count", count);
				
				resources.add(map);
			}
		}

        // When the event is no longer active, configured resources are dropped from the list that
        // is shown and placed on the map. A copy is iterated so removing from resources does not
        // disturb the loop, and the birthday cards above stay in the profile either way.
        if (ServiceLocator.getItemRepository().getActiveEvent("birthdayBasket") == null) {
            ArrayList<String> removeResources = (ArrayList<String>) BirthdayBasketEvent.config.get("removeResources");
            ArrayList<HashMap> resourcesCopy = (ArrayList<HashMap>) resources.clone();
            for (HashMap r : resourcesCopy) {
                String resource = String.valueOf(r.get("id"));
                if (removeResources.contains(resource)) {
                    resources.remove(r);
                }
            }
        }

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("resources", resources);
		
		StringBuilder sb = new StringBuilder(20);
		// Keys and icon are numbered from 1, so present index 0 uses
		// birthdayBasket_event_present1_reward, bd_gift1.png and birthdayBasket_present1_title.
		sb.append("birthdayBasket_event_present").append(String.valueOf(currentPresent + 1)).append("_reward");
		String text = IslandGameController.getLocalizedString(sb.toString());
		
		args.put("text", text);

		sb = new StringBuilder(20);
		sb.append("bd_gift").append(String.valueOf(currentPresent + 1)).append(".png");
		String imgName = sb.toString();
		
		args.put("icon", imgName);
		
		sb = new StringBuilder(100);
		sb.append("birthdayBasket_present").append(String.valueOf(currentPresent + 1)).append("_title");
		
		args.put("title", IslandGameController.getLocalizedString(sb.toString()));
		args.put("button", res.getString(R.string.buttonOkText));
		
		// Rewards fly out from the centre of the building sprite, with one placed item per listed
		// resource carrying its count.
		float dx = this.sprite.getContentSize().a /2;
		float dy = this.sprite.getContentSize().b /2;
		
		org.cocos2d.m.d sp = org.cocos2d.m.d.c(sprite.getPosition().a + dx, sprite.getPosition().b + dy);
		
		for(Map<String, Object> map : resources)
		{
			String idRes = String.valueOf(map.get("id"));
			int townValue = CommonUtils.toInt(map.get("count"));
			ServiceLocator.getMapController().placeItem(townValue, "icons/" + ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(idRes), sp);
		}
		
		loadLayout(takingPresentKey);
		
		// Giving the last present in presentIds also counts toward a separate achievement.
		if(currentPresent>=presentIds.size()-1)
			AchievementManager.getInstance().increaseCounter(1,"count_" + this.getObjectId()+ "_max_preset_give");

		// getOrigPrice only removes the counter while currentPresent is still set, so it must run
		// before currentPresent is cleared. The timer then restarts, and the basket returns to
		// filling, or goes straight to monument if the event has ended.
		getOrigPrice();
		resetTimer();
		currentPresent = -1;
		setPresentState(0);
		
		AchievementManager.getInstance().increaseCounter(1, "count_birthday_basket_prents");
		if(getLuxuryExchangeRate())
			setPresentState(2);
		
		// Refreshes currentPresent and the basket overlay against the now emptied counter before
		// the reward dialog opens.
		updatePresentState();
		ResourcesDiscountDialog.show(args, true, null);
	}

	/**
	 * Removing the basket is denied while the birthday event is running
	 */
	@Override
	public void setState(int aState)
	{
		// The denied path never calls super.setState, so the building keeps its current state.
		if(aState == 5 && getLuxuryExchangeRate() == false)
		{
			SoundManager.playEffect(R.raw.mouse_click);
			
			String title = org.cocos2d.h.c.h().b().getString(R.string.birthdayBasket_remove_building_denied_title);
			String text = org.cocos2d.h.c.h().b().getString(R.string.birthdayBasket_remove_building_denied_text);
			String ok = org.cocos2d.h.c.h().b().getString(R.string.birthdayBasket_remove_building_denied_button);
			
			MessageDialog.show(title, text, ok, null, null, null);
		}
		else if (aState==3 && !badgeClicked && !haveBadge)
		{
			showBadge();
			super.setState(aState);
		}
		else
			super.setState(aState);
	}

	/**
	 * Placing and moving are only allowed once the event is over; until then only the first part
	 * of the building is used.
	 */
	@Override
	public boolean isPlaceable()
	{
		return presentState == 2;
	}
	
	@Override
	public boolean canMove()
	{
		return presentState == 2;
	}
	
	@Override
	public boolean isFirstPartOnly()
	{
		return presentState!=2;
	}

	/**
	 * Defines which present is actually comming
	 */
	public void updatePresentState()
	{
		// Maps the counter to a present index, and the highest threshold reached wins. With
		// thresholds of 10, 20, 30 and 40, a count of 25 gives 1 and a count of 40 or more gives
		// 3. A count above 0 but below stage1Threshold matches no branch and leaves currentPresent
		// unchanged.
		int cost = (int)ServiceLocator.getUserProfile().getResourceManager().getResourceCount(presentCounterKey);
		
		if(presentState == 0)
		{
			if(cost == 0)
				currentPresent = -1;
			else if(cost == stage1Threshold)
				currentPresent = 0;
			else if(cost > stage1Threshold && cost <= stage2Threshold)
			{
				if(cost == stage2Threshold)
					currentPresent = 1;
				else
					currentPresent = 0;
			}
			else if(cost > stage2Threshold && cost <= stage3Threshold)
			{
				if(cost >= stage3Threshold)
					currentPresent = 2;
				else
					currentPresent = 1;
			}
			else if(cost > stage3Threshold)
			{
				if(cost >= stage4Threshold)
					currentPresent = 3;
				else
					currentPresent = 2;
			}
		}
		
		// No overlay is shown in monument state or when no present is earned. Otherwise the
		// building is redrawn in state 3, with the bag effect only when the present index changed.
		if (presentState == 2 || currentPresent == -1)
		{
			removeBasketSprite();
		}
		else if (currentPresent != lastShownPresent || presentState != lastShownState)
		{
			if (currentPresent != lastShownPresent)
			{
				loadLayout(bag2BagKey);
			}
			
			super.setState(3);
			
			lastShownPresent = currentPresent;
			lastShownState = presentState;
		}
	}
	
	@Override
	public HashMap<String, Object> toSaveMap()
	{
		// The keys written here are the ones loadSaveData reads back.
		HashMap<String,Object> map = super.toSaveMap();
		map.put("mCurrentPresentState", presentState);
		map.put("mCurrentPresent", currentPresent);
		map.put("nextResetTime", nextResetTime);
		map.put("isBadgeClick", badgeClicked);
		map.put("haveBadge", haveBadge);
		map.put("mIsFAQ15Showed", faqShown);
		map.put("mVeryFirstDropForMiniGame", veryFirstDrop);
		
		return map;
	}
	
	@Override
	public void loadSaveData(HashMap<String,Object> map)
	{
		super.loadSaveData(map);
		
		// While the controller is dirty, only the base data is loaded and this class keeps its
		// defaults.
		if(ServiceLocator.getGameController().isDirty())
			return;
		
		// These three keys must be present, because a missing entry casts to null and cannot be
		// unboxed. setPresentState here also redraws the building in state 3.
		setPresentState(Integer.class.cast(map.get("mCurrentPresentState")));
		currentPresent = Integer.class.cast(map.get("mCurrentPresent"));
		nextResetTime = ((Number)(map.get("nextResetTime"))).longValue();
		
		// Badge flags are only restored from saves that contain haveBadge; an unclicked badge is
		// re-created, which sets haveBadge again.
		if(map.containsKey("haveBadge"))
		{
			badgeClicked = Boolean.class.cast(map.get("isBadgeClick"));
			if(badgeClicked == false)
				showBadge();
		}
		
		this.faqShown = CommonUtils.toBoolean(map.get("mIsFAQ15Showed"));
		this.veryFirstDrop = CommonUtils.toBoolean(map.get("mVeryFirstDropForMiniGame"));
		
		// Recomputes the present and the overlay from the live counter after all fields are
		// restored.
		updatePresentState();
		
		Log.e("wops", "basket15 loaded");
	}

	public void resetTimer()
	{
		// The timer is in whole seconds: the current epoch second plus resetPeriod from the event
		// config.
		nextResetTime = System.currentTimeMillis()/1000+this.resetInterval;
	}

	public void showBadge()
	{
		// Tapping the badge runs onReset, the same path as a tap on the basket.
		badgeSprite = new ClickableNode("quest_badge_info.png");
		badgeSprite.setListener(new ArrivalListener()
		{
			@Override
			public void onArrive() { onReset(); }
			@Override
			public void onLeave() { }
		});
		
		// The badge is placed right of the sprite's horizontal centre at its top edge, shifted by
		// badgeOffset; restoreEnergyState repeats this formula.
		badgeSprite.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a/2 + badgeSprite.getContentSizeRef().a/2 + badgeOffset.a,
				sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);

		org.cocos2d.a.d.n pulsing = org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.25f, 1.1f), org.cocos2d.a.d.m.a(0.25f, 0.9f));
		badgeSprite.runAction(org.cocos2d.a.a.c.a(pulsing));

		// The badge lives on the map node, the clickables and the updatables, and
		// removeBadgeSprite takes it out of all three.
		ServiceLocator.getResourceLoader().getNode("map").addChild(badgeSprite, 5);
		grid.getMapView().addClickable(badgeSprite, true);
		grid.addUpdatable(badgeSprite);

		haveBadge = true;
	}

	@Override
	public void restoreEnergyState()
	{
		// Shows the basket overlay again and moves both overlays to the sprite's current position;
		// the badge is repositioned but its visibility is left as it is.
		if (basketSprite!=null)
		{
			basketSprite.setVisible(true);
			basketSprite.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a/2 + basketSprite.getContentSizeRef().a/2 + basketOffset.a,
					sprite.getPosition().b + basketOffset.b + sprite.getContentSizeRef().b);
		}

		if (badgeSprite!=null)
		{
			badgeSprite.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a/2 + badgeSprite.getContentSizeRef().a/2 + badgeOffset.a,
					sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
		}
	}

	@Override
	public void saveEnergyState()
	{
		// Hides both overlays without removing them, so restoreEnergyState can bring them back.
		if (basketSprite!=null)
			basketSprite.setVisible(false);

		if (badgeSprite!=null)
			badgeSprite.setVisible(false);
	}
	
	public void removeBasketSprite()
	{
		if (basketSprite!=null)
		{
			// Detaches the overlay from the scene, the clickable list and the updatable list, then
			// clears the field so later calls do nothing.
			basketSprite.stopAllActions();
			basketSprite.removeFromParentAndCleanup(true);
			
			grid.getMapView().removeClickable(basketSprite);
			grid.removeUpdatable(basketSprite);
			basketSprite = null;
		}
	}
	
	public void removeBadgeSprite()
	{
		if (badgeSprite!=null)
		{
			badgeSprite.stopAllActions();
			badgeSprite.removeFromParentAndCleanup(true);
			
			grid.getMapView().removeClickable(badgeSprite);
			grid.removeUpdatable(badgeSprite);
			badgeSprite = null;
		}
	}

	/**
	 * Detects if update needed
	 * Detecs time for making dialog with present visable
	 */
	@Override
	public void updateStateTimeout()
	{
		// Records the event's remaining time in a timed flag first, whatever the state.
		getExchangeRate();
		
		if (!ServiceLocator.getGameController().isDirty() && presentState!=2)
		{
			// A zero timer, as on a new basket, starts a full reset period instead of firing at
			// once.
			if (nextResetTime == 0)
				resetTimer();
				
			updatePresentState();
	
			// When the timer is due, a filling basket with an earned present becomes ready and
			// plays the bag-to-present effect; with nothing earned, the timer simply restarts.
			if(nextResetTime <= System.currentTimeMillis() / 1000)
			{
				if(presentState == 0)
				{
					if (currentPresent != -1)
					{
						setPresentState(1);
						loadLayout(bag2PresentKey);
					}
					else
					{
						resetTimer();
					}
				}
			}
		}
		
		// Runs even while dirty, so a filling basket becomes a monument once the event is no
		// longer active for it.
		if(presentState == 0 && getLuxuryExchangeRate())
			setPresentState(2);

		super.updateStateTimeout();
	}
	
	@Override
	public void finishDestroy()
	{
		super.finishDestroy();
		removeBasketSprite();
		removeBadgeSprite();
	}
	

	private void getOrigPrice()
	{
		// Spends the whole counter when a present was earned, and removes 0 otherwise.
		long spentResourse = 0;
		if(currentPresent != -1)
		{
			spentResourse = (long)ServiceLocator.getUserProfile().getResourceManager().getResourceCount(presentCounterKey);
		}
		
		ServiceLocator.getUserProfile().getResourceManager().removeResource(presentCounterKey, spentResourse);
		
		String achievementKey = null;
		// The last active resources competition with the basketResourceCompetition15 subtype sets
		// the achievement key. The spent amount is only counted while the birthday event is
		// running.
		for (GameEvent event : ServiceLocator.getItemRepository().getEventsByType("resourcesCompetition", true)) {
			String subtype = event.getSubtype();
			if (subtype.equals("basketResourceCompetition15")) achievementKey = "count_competition_for_event_spent_resource_" + event.getEventId();
		}
		if(achievementKey != null && ServiceLocator.getItemRepository().getActiveEvent("birthdayBasket") != null) AchievementManager.getInstance().increaseCounter(spentResourse, achievementKey);
	}
	
	@Override
	public String getConstructingName() {
		// Picks the displayed stage name. A ready present gives stage_5; otherwise it is
		// stage_(present + 2) capped at stage_4, so present -1 gives stage_1, 0 gives stage_2, and
		// 2 or 3 give stage_4. Stage_1 is also used for present 0 before the badge exists or is
		// tapped, and whenever the event is over.
		String result;
		if(getPresentState() == 1)
		{
			result = "dr15_basket_stage_5";
		}
		else
		{
			if(getCurrentPresent() == 3)
				result = "dr15_basket_stage_4";
			else
				result = "dr15_basket_stage_" + (getCurrentPresent() + 2);
			
			if((getCurrentPresent() == 0 && (haveBadge || badgeClicked)== false) || getLuxuryExchangeRate() )
				result = "dr15_basket_stage_1";
				
		}
		
		return result;
	}
	
	@Override
	public String getPlaceName()
	{
		return getConstructingName();
	}

	@Override
	public String getUpgradeTitle()
	{
		return getConstructingName();
	}

	public int getCurrentPresent()
	{
		return currentPresent;
	}

	public int getPresentState()
	{
		return presentState;
	}
	
	@Override
	public boolean isMonument()
	{
		return presentState == 2;
	}
	
	// true when the birthday event is not running or this is not the dr15 basket
	private boolean getLuxuryExchangeRate()
	{
		if (ServiceLocator.getItemRepository().getActiveEvent("birthdayBasket") == null)
		{
			return true;
		}
		else 
		{
			if("dr15_basket".equals(getObjectId()))
			{
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Plays the upgrade sound at once, then hands the call below a runnable that shows the effect
	 * at the sprite centre; any name other than snow, flower or heart shows no effect.
	 */
	private void loadLayout(final String effect)
	{
		SoundManager.playEffect(R.raw.upgrade);
		
		org.cocos2d.h.c.h().f().a(new Runnable ()
		{
			@Override
			public void run ()
			{				
				float dx = sprite.getContentSize().a /2;
				float dy = sprite.getContentSize().b /2;
				
				org.cocos2d.m.d sp = org.cocos2d.m.d.c(sprite.getPosition().a + dx, sprite.getPosition().b + dy);
				
				if(effect.equals("snow"))
				{
					MapEffects.showSnowEffect(sp);
				}
				else if(effect.equals("flower"))
				{
					MapEffects.showFlowerEffect(sp);
				}
				else if(effect.equals("heart"))
				{
					MapEffects.showHeartEffect(sp);
				}
			}
		});
	}

	public void setPresentState(final int state)
	{
		// Calls the base setState directly to redraw the building in state 3, skipping this
		// class's removal check and badge logic.
		this.presentState = state;
		super.setState(3);
	}
	
	
	/**
	 * While the birthday event is active, sets the timed flag once to the seconds left until the
	 * event ends, at least 1. An event ending 300 s from now gives 300, and one already past gives
	 * 1.
	 */
	@Deprecated
	private void getExchangeRate()
	{
		if(!ServiceLocator.getUserProfile().getTimedFlags().hasFlag("resources_birthday_set_15_dirty_hack"))
		{
			if(ServiceLocator.getItemRepository().getActiveEvent("birthdayBasket") != null)
			{
			long endTime = ServiceLocator.getItemRepository().getActiveEvent("birthdayBasket").getEndTime();
			
			long remaining = Math.max(endTime - System.currentTimeMillis() / 1000, 1);
			ServiceLocator.getUserProfile().getTimedFlags().setFlag("resources_birthday_set_15_dirty_hack", (int) remaining);
			}
		}
	}
	
	/**
	 * After a game load, a basket saved as a monument goes back to filling if the event is running
	 * again for the dr15 basket.
	 */
	private EventListener gameLoadedListener = new EventListener("NotifyGameLoaded")
	{
		@Override
		public void onEvent(Object sender, Object details)
		{
			if(presentState == 2)
			{
				if (!getLuxuryExchangeRate())
				{
					setPresentState(0);
				}
			}
		}
	};
	@Override
	public void startCollecting(){
		// Spawns the configured dropOnFirstBuildingPlace rewards at the sprite centre only once;
		// veryFirstDrop is saved, so reloading does not repeat the drop.
		if(!veryFirstDrop){
			veryFirstDrop = true;
			float dx = sprite.getContentSize().a /2;
			float dy = sprite.getContentSize().b /2;
			
			org.cocos2d.m.d sp = org.cocos2d.m.d.c(sprite.getPosition().a + dx, sprite.getPosition().b + dy);
			BonusTable bonus = GameConfig.getBonus(String.valueOf(BirthdayBasketEvent.config.get("dropOnFirstBuildingPlace")));
			ArrayList<RewardItem> list = ServiceLocator.getServerStore().getRewards(bonus);
			ServiceLocator.getMapController().spawnItems(list, sp);
		}
	}
}
