/*
 * Places the beach gamer character on the map at a fixed cell and manages a clickable badge above
 * it that opens the minigame window. The constructor subscribes to two notifications: full
 * minigame energy starts the badge pulse, and reaching level 5 creates the badge for players who
 * were below that level when the character was built. Tapping the badge calls click, which checks
 * level and registration before showing the window. The first opening grants one of each starter
 * minigame resource, tracked by a game counter.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.StandingPerson;
import com.garsanex.android.island.minigame.ui.GamerWindowNew;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;

public class GamerPerson extends StandingPerson
{
	/**
	 * Set by setBadgePulse and cleared in showGamerWindow, so the repeating scale action is
	 * started at most once between openings of the window.
	 */
	private boolean isBadgePulsing=false;
	NotificationObserver mEnergyObserver;
	NotificationObserver mLevelUpObserver;
	public GamerPerson(LogicMap map)
	{
		super(map, sName);
		setCoord(sPosition);
		spr.setFlipX(true);
		addBadge();
		// Fires on each energy change but only pulses the badge once energy has reached the
		// profile's maximum.
		mEnergyObserver = new NotificationObserver("NotifyMinigameEnergyChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				if(ServiceLocator.getProfileState().getMinigameEnergy() >=  ServiceLocator.getProfileState().maxMinigameEnergy()) {
					setBadgePulse();
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(mEnergyObserver);
		mLevelUpObserver = new NotificationObserver("NotifyLevelUp") {
			@Override
			public void onMessage(Object sender, Object data) {
				// Only the exact transition to level 5 adds the badge; addBadge ignores repeat
				// calls once mBadge exists.
				int level = AndroidHelpers.getIntValue(((HashMap)data).get("level"));
				if(level == 5)
				{
					addBadge();
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(mLevelUpObserver);
	}

	public void setBadgePulse(){
		if(!isBadgePulsing && mBadge != null) {
			CCSequence sequence;
			CCRepeatForever repeat;
			// One cycle grows to 1.1 then shrinks to 0.9 over 0.25 s each, half a second in all,
			// repeated without end.
			CCScaleTo from = CCScaleTo.action(.25f, 1.1f);
			CCScaleTo to = CCScaleTo.action(.25f, .9f);
			sequence = CCSequence.actions(from, to);
			repeat = CCRepeatForever.action(sequence);
			mBadge.runAction(repeat);
			isBadgePulsing = true;
		}
	}

	public void addBadge() {
		// Below level 5 no badge is created; the level-up observer calls this again when the
		// player reaches it.
		if(ServiceLocator.getProfileState().getLevel() < 5){
			return;
		}

		if(mBadge==null)
		{
			mBadge = new ClickableImage("splash_beach_badge.png");
			mBadge.setDelegate(new MapTouchDelegate()
			{
				@Override
				public void onTouch()
				{
					if(MapPlacingLayer.instance().mode() == 0)
					{
						click();
					}
				}

				@Override
				public void onShouldBeRemoved()
				{

				}
			});
			
			// Puts the badge above the sprite: x adds half the sprite width plus mBadgeOffsetX, y
			// adds the sprite height, half the badge height, 10 and mBadgeOffsetY.
			mBadge.setPosition(spr.getPosition().x+spr.getContentSizeRef().width/2+mBadgeOffsetX, spr.getPosition().y+spr.getContentSizeRef().height+mBadge.getContentSizeRef().height/2+10+mBadgeOffsetY);
			ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
			_map.getGraphicsMap().addClickableObject(mBadge, true);
			_map.addSecondaryObject(mBadge);
		}
	}
	
	public void click()
	{
		if(ServiceLocator.getProfileState().getLevel() < 5)
		{
			AlertLayer.showAlert(Game.getStringById(R.string.minigame_on_beach), Game.getStringById(R.string.minigame_on_beach_lvl_alert), Game.getStringById(R.string.buttonOkText), null);
		}
		else if(ServiceLocator.getSocial().isPlayerRegistered()){
			showGamerWindow();
		}
		else{
			// Unregistered players see the registration window, whose listener opens the gamer
			// window afterwards.
			RegisterWindow.show(new RegisterWindow.RegisterListener(){
				@Override
				public void showWindow() {
					showGamerWindow();
				}
			});
		}
	}

	private void showGamerWindow(){
		// Must run before the counter is set to 1 below, because checkFirstClick only grants
		// resources while the counter still reads 0.
		checkFirstClick("gamer_first_click", firstClickResources());
		GameCounters.instance().setValue(1L, "gamer_first_click");
		GamerWindowNew.showWindow();
		// Clears the pulse state after removeBadge and addBadge, so the next full-energy
		// notification can start setBadgePulse again.
		if(isBadgePulsing){
			removeBadge();
			addBadge();
			isBadgePulsing=false;
		}
	}

	public void checkFirstClick(String COUNTER, ArrayList<String> resourceTypes){
		long firstClick = GameCounters.instance().valueForCounter(COUNTER);
		// Any nonzero counter value skips the grant; each listed resource is added with amount 1.
		if(firstClick == 0) {
			for (String res : resourceTypes) {
				ServiceLocator.getProfileState().getResourceManager().addResource(res, 1);
			}
		}
	}

	public ArrayList<String> firstClickResources(){
		ArrayList<String> resourceTypes = new ArrayList<String>();
		resourceTypes.add("minigame_shrimp");
		resourceTypes.add("minigame_fugu_fish");
		resourceTypes.add("minigame_goldfish");
		return resourceTypes;
	}


	public static final String sName = "gamer";
	public static final CellCoord sPosition = new CellCoord(57, 75);
}
