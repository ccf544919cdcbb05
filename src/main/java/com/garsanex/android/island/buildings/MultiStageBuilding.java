/*
 * Building assembled in stages, whose count is the size of the "stage_resources" list in its info.
 * Until the current stage reaches that count, exp, energy and staff are zero and the name carries
 * a "_stage" suffix. nextStage advances one stage, posts "NotifyMultistageBuildingUpdate" and
 * calls the activate hook on completion. A badge, pulsing or static, is drawn above the sprite,
 * and its flags are saved and restored with the building.
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

public class MultiStageBuilding extends Building {
	protected int          mCurrentStage;
	protected ClickableImage mBadge;
	protected CGPoint     mBadgeOffset;
	private boolean        haveBadge       = false;
	public boolean isBadgeClick = false;
	/**
	 * Equals the number of stage resources. Without that list it stays 0, so the building counts
	 * as complete from the start.
	 */
	public int STAGE_COMPLETE;
	public ArrayList<Object> resources = null;

	public MultiStageBuilding(LogicMap map, String buildingId)
	{
		super(map, buildingId);
		mBadgeOffset = CGPoint.zero();
		resources = getStageResources();
		if (resources != null)
			STAGE_COMPLETE = resources.size();
	}

	@Override
	public boolean needShowInfo()
	{
		return (mCurrentStage == STAGE_COMPLETE);
	}

	@Override
	public boolean canRepair()
	{
		// Repair is offered only to a completed building that is broken.
		return getCurrentStage() >= STAGE_COMPLETE && _state == STATE_BROKEN;
	}

	public int getCurrentStage()
	{
		return mCurrentStage;
	}

	/**
	 * Empty hook that nextStage calls when the last stage is reached.
	 */
	public void activate(){

	}

	public void nextStage()
	{
		// With three resources, calls take the stage 0→1→2→3, and activate runs at 3. Later calls
		// do nothing.
		if (mCurrentStage < STAGE_COMPLETE) {
			mCurrentStage++;
			if (mCurrentStage >= STAGE_COMPLETE)
				activate();

			NotificationCenter.defaultCenter().postNotification("NotifyMultistageBuildingUpdate", mCurrentStage, null);
			Log.v("MultiStageBuilding Stage:", String.valueOf(mCurrentStage));
		}

	}

	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> dict = super.dictionary();

		dict.put("mCurrentStage", Integer.valueOf(mCurrentStage));
		dict.put("haveBadge", haveBadge);
		dict.put("isBadgeClick", isBadgeClick);
		return dict;
	}

	public void loadFromDictionary(HashMap<String, Object> dict)
	{
		// Loaded before the base load, so anything the base load reads through getCurrentStage or
		// buildingName sees the saved stage.
		mCurrentStage = (Integer) dict.get("mCurrentStage");
		super.loadFromDictionary(dict);

		// In guest mode the badge flags are not read and no badge is rebuilt.
		if (!ServiceLocator.getGameService().isGuestMode()) {
			if (dict.containsKey("haveBadge")) {
				haveBadge = (Boolean) dict.get("haveBadge");
				isBadgeClick = (Boolean) dict.get("isBadgeClick");
				if (haveBadge) {
					if (isBadgeClick)
						addStaticBadge();
					else
						addPulseBadge();
				}
			}
		}
	}

	public String placingName()
	{
		return buildingName();
	}

	public String workingName()
	{
		return buildingName();
	}

	public void destroyCancel()
	{
		super.destroyCancel();
		if (haveBadge) {
			// removeBadge clears isBadgeClick, so the flag is saved first and the same kind of
			// badge is rebuilt.
			boolean click = isBadgeClick;
			removeBadge();
			isBadgeClick = click;
			if (!isBadgeClick)
				addPulseBadge();
			else
				addStaticBadge();
		}
	}

	public int buildingExp()
	{
		return 0;
	}

	public int destroyExp()
	{
		// Destroying an unfinished building gives no exp; energy, effective energy and staff below
		// follow the same rule.
		if (getCurrentStage() < STAGE_COMPLETE)
			return 0;
		else
			return super.destroyExp();
	}

	public int effectiveEnergy()
	{
		if (getCurrentStage() < STAGE_COMPLETE)
			return 0;
		else
			return super.effectiveEnergy();
	}

	public int energy()
	{
		if (getCurrentStage() < STAGE_COMPLETE)
			return 0;
		else
			return super.energy();
	}

	public int staff()
	{
		if (getCurrentStage() < STAGE_COMPLETE)
			return 0;
		else
			return super.staff();
	}

	@Override
	public boolean canBeCleaned()
	{
		return false;
	}

	@Override
	public boolean canWarehouseStore()
	{
		return true;
	}

	@Override
	public boolean isSpecialBuilding()
	{
		return true;
	}

	public void addStaticBadge()
	{
		mBadge = new ClickableImage(getBadgeName());
		mBadge.setDelegate(new MapTouchDelegate() {
			@Override
			public void onShouldBeRemoved(){

			}

			@Override
			public void onTouch()
			{
				// The static badge forwards touches only in placing-layer mode 0, while the
				// pulsing badge forwards every touch.
				if (MapPlacingLayer.instance().mode() == 0)
					onClick();
			}
		});
		// Sits right of the sprite's centre by half the badge width plus offset x, at the sprite's
		// top plus offset y; with sprite x 100, width 60, badge width 20 and offset 15, x = 100 +
		// 30 + 10 + 15 = 155.
		mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeOffset.x, spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
		ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
		_map.getGraphicsMap().addClickableObject(mBadge, true);

		_map.addSecondaryObject(mBadge);

		haveBadge = true;
	}

	public void addPulseBadge()
	{
		mBadge = new ClickableImage(getBadgeName());
		mBadge.setDelegate(new MapTouchDelegate() {
			@Override
			public void onShouldBeRemoved(){

			}

			@Override
			public void onTouch()
			{
				onClick();
			}
		});
		mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeOffset.x, spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
		// One pulse scales to 1.1 and then 0.9 over 0.25 s each, a 0.5 s cycle repeated forever.
		CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f));
		CCRepeatForever action = CCRepeatForever.action(seq);
		mBadge.runAction(action);
		ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
		_map.getGraphicsMap().addClickableObject(mBadge, true);

		_map.addSecondaryObject(mBadge);

		haveBadge = true;
	}

	public void removeBadge()
	{
		// Undoes the three registrations made by the add methods. Both flags are cleared even when
		// no badge exists.
		if (mBadge != null) {
			mBadge.removeFromParentAndCleanup(true);
			_map.getGraphicsMap().removeClickableObject(mBadge);
			_map.removeSecondaryObject(mBadge);
			mBadge = null;
		}
		haveBadge = false;
		isBadgeClick = false;
	}

	public void setDestroyedState()
	{
		// The badge is removed before the state switches to destroying.
		removeBadge();
		super.setState(STATE_DESTROYING);
	}

	public ArrayList<Object> getStageResources()
	{
		return (ArrayList<Object>)_info.get("stage_resources");
	}

	public int getCompleteStage(){
		return STAGE_COMPLETE;
	}

	public void upgradeForRes(){
	}

	public String buildingName()
	{
		// For a name "tower" with three stages, stage 1 gives "tower_stage1" and stage 3 gives
		// "tower".
		return mCurrentStage == STAGE_COMPLETE ? this.name() : this.name() + "_stage" + mCurrentStage;
	}

	private String getBadgeName()
	{
		return "quest_badge_build.png";
	}

}
