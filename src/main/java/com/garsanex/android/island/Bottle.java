/*
 * Places a message bottle on the current map at a random moment each day and lets the player
 * collect it. Every second, updatePerSecond asks isBottleTime whether the clock is inside the
 * window that starts at mBottleAddTime and lasts the configured nextAddTime seconds. checkBottle
 * then shows or hides the sprite and keeps mBottleIsAdded in step with it. Clicking a shown bottle
 * grants one projector_scheme, takes the object off the map and out of the chests manager, and
 * opens its window. load restores only mBottleAddTime.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.map.ClickableObject;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BottleWindow;

import java.util.HashMap;

import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class Bottle implements MapSecondaryObject, ClickableObject
{
	private boolean mBottleIsAdded = false;
	public int mMapIndex;
	public String mBottleId;
	
	private CGPoint position;
	private CCSprite mBottle;

	private long mBottleAddTime;	// время, начиная с которого можно вновь добавлять бутылку
	
	private MapTouchDelegate mDelegate;
	
	public Bottle(CGPoint point, String bottleId, int mapIndex)
	{
		// With no point given, the position comes from the bottle's global config entry under
		// x_position and y_position.
		if(point == null)
		{
			HashMap<String, Object> info = info(bottleId);
			position = CGPoint.make(AndroidHelpers.getIntValue(info.get("x_position")), AndroidHelpers.getIntValue(info.get("y_position")));
		}
		else
			position = CGPoint.make(point.x, point.y);
		mBottleId = bottleId;
		mMapIndex = mapIndex;
	}
	
	@Override
	public void update(float dt)
	{
	}

	/*********************************************************/
	//Clickable support
	/*********************************************************/
	@Override
	public boolean isClicked(CGPoint touchLocation)
	{
		if (!mBottleIsAdded) return false;
		// The hit box is 40 by 40 and starts 10 units left of and below position, which is the
		// sprite's lower-left corner because bottleAdd sets anchor (0,0).
		return CGRect.containsPoint(CGRect.make(position.x-10, position.y-10, 40, 40), touchLocation);
	}

	@Override
	public void click()
	{
		ServiceLocator.getProfileState().getResourceManager().addResource("projector_scheme", 1L);
		bottleRemove();
		
		BottleWindow.show(mBottleId);		
	}
	
	/*********************************************************/
	//MapSecondaryObject support
	/*********************************************************/
	@Override
	public void reset()
	{
		bottleHide();
		mBottleIsAdded = false;
	}

	@Override
	public void updatePerSecond()
	{
		// In guest mode the schedule is not checked, so no bottle is shown or hidden.
		if (!ServiceLocator.getGameService().isGuestMode())
			checkBottle();
	}
	
	private boolean isBottleTime()
	{
		long currentTime = System.currentTimeMillis();
		long time = mBottleAddTime + getNextAddTime(mBottleId)*1000;
		
		if(mBottleAddTime < currentTime)
			if(currentTime < time)
				return true;
		// Once the window has ended, the start moves to a random moment within a day. Example: a
		// window of 10:00 to 11:00 checked at 11:30 finds today's midnight before 10:00, so day++
		// and the new start falls in tomorrow. Before the window opens nothing changes and the
		// result is false.
		if(time < currentTime)
		{
			long day = (int) (currentTime / (1000*60*60*24));
			if((day * 1000 * 60 * 60 * 24) < mBottleAddTime)
				day++;				

			mBottleAddTime = day * 1000 * 60 * 60 * 24 + (long)(Math.random()*1000 * 60 * 60 * 24);				
		}
		
		return false;
	}
	
	
	public static HashMap<String, Object> info(String bottleId)
	{
		HashMap<String, Object> info = new HashMap<String, Object>();
		
		// The result is an empty map when the id has no entry under bottles.
		HashMap<String, Object> bottles = (HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("bottles");
		if(bottles.containsKey(bottleId))
			info = (HashMap<String, Object>)bottles.get(bottleId);
		
		return info;
	}
	public static long getNextAddTime(String bottleId)
	{
		return AndroidHelpers.getLongValue(info(bottleId).get("nextAddTime"));
	}
	
	private void checkBottle()
	{
		// isBottleTime may run twice here, and each call can move mBottleAddTime once the window
		// is over; that is what hides a shown bottle.
		if (!mBottleIsAdded && isBottleTime())
		{
			//bottleAdd
			mBottleIsAdded = true;
			bottleAdd();			
		}
		else if (mBottleIsAdded && !isBottleTime())
		{
			//bottleHide
			mBottleIsAdded = false;
			bottleHide();
		}
	}
	
	private void bottleAdd()
	{
		mBottle = CCSprite.sprite("message_bottle.png");
		mBottle.setPosition(position);
		mBottle.setAnchorPoint(CGPoint.ccp(0,0));
		mBottle.setOpacity(0);

		ServiceLocator.getGameService().getCurrentMap().getGraphicsMap().addChild(mBottle);

		mBottle.setVertexZ(-550 );
		
		CCFadeTo action = CCFadeTo.action(0.5f, 255);
		mBottle.runAction(action);
	}
	
	/**
	 * This drops only the sprite, so the object stays on the map and can show again.
	 */
	public void bottleHide()
	{
		if (mBottle != null)
		{
			mBottle.removeFromParentAndCleanup(true);
			mBottle = null;		
		}
	}

	
	public void bottleRemove()
	{
		ServiceLocator.getGameService().getCurrentMap().removeSecondaryObject(this);
 		ServiceLocator.getGameService().getCurrentMap().getGraphicsMap().removeClickableObject(this);

 		if (mBottle != null)
 		{
 			mBottle.removeFromParentAndCleanup(true);
 			mBottle = null;
 		}
 		ServiceLocator.getGameService().getChestsManager().removeBottle(mBottleId);
	}
	
	public void setDelegate(MapTouchDelegate de)
	{
		mDelegate = de;
	}
	
	@SuppressWarnings("unchecked")
	public void load(HashMap<String, Object> stateDict)
	{
		if(stateDict == null) return;
			
		mBottleAddTime = AndroidHelpers.getLongValue(stateDict.get("mBottleAddTime"));
	}
	
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> stateDict = new HashMap<String, Object>();
		
		stateDict.put("mBottleAddTime", new Long(mBottleAddTime));
		stateDict.put("mMapIndex", mMapIndex);
		stateDict.put("mBottleId", mBottleId);
		// The position is written as one "x;y" string.
		stateDict.put("position", Float.toString(position.x) + ';' +  Float.toString(position.y));
		
		return stateDict;
	}
}
