/*
 * Beach walkers that carry two badges, a normal one and a second, hidden one, and flip between
 * them by scaling each badge along X. A walker starts at its home building, walks to a random
 * beach cell, picks a new one each time its path ends, and flags itself for removal when no cell
 * or path is found. mBadgesSwapped records which badge is showing; setBadge, setSecondBadge,
 * swapBadges and closeBadge all set the scales to match it. project keeps the second badge, which
 * lives on a separate status_layer sheet, above the walker's sprite.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class PairWalker extends MapTouchStaff
{
    /**
     * Chooses the model set and is copied into replacement walkers.
     */
    private boolean mIsMan;
    private boolean mIsWalkerClicked;
    private CCSprite mSecondBadge;
    /**
     * True while the second badge is the visible one.
     */
    private boolean mBadgesSwapped;
    /**
     * Building whose coordinate is the start cell and whose size pathToTarget uses.
     */
    private Building _home;
    public PairWalker(LogicMap map, Building home, boolean isMan)
    {
    	super(map, CGPoint.ccp(home.coord().x,home.coord().y), true);
    	_home = home;
    	mIsMan = isMan;
    	// randomModel reads mIsMan, so the flag is set just before it is called.
    	setModel(randomModel());
    }

	/**
	 * Starts at the building sprite's position as a man with a given model; this form keeps
	 * autoRemove true.
	 */
	public PairWalker(LogicMap logicMap, Building building, int model) 
	{
		super(logicMap, building.getSpr().getPosition(), true);
		mIsMan = true;
		setModel(model);
	}
	
	public PairWalker(LogicMap logicMap, Building building, boolean autoRemove, int model)
	{
		super(logicMap, building.getSpr().getPosition(), autoRemove);
		mIsMan = true;
		setModel(model);
	}
	
	/**
	 * Builds a one-cell path to a random beach cell. It returns false if setPath throws, or flags
	 * the walker for removal and returns false when no cell is found.
	 */
	public boolean genInitialPath()
	{
		CellCoord coord = randomBeachNotWaterCoord();
		if (coord != null)
		{
	    	try {
	    		RoadPath initPath = new RoadPath();
	    		initPath.addCoord(coord);
	    		setPath(initPath);
	    		return true;
			} catch (Exception e) {
				return false;
			}
		}
		else
		{
			setShouldBeRemoved(true);
			return false;
		}
	}
	@Override
	protected int randomModel() 
	{
		// Picks a model from {1, 2, 3, 4} for men and {7, 8} otherwise.
		int models[];
		if (mIsMan)
		{
			models = new int[]{1, 2, 3, 4};
			return models[AndroidHelpers.random_int(0, models.length)];
		}
		else
		{
			models = new int[]{7, 8};
			return models[AndroidHelpers.random_int(0, models.length)];
		}
	}
   /**
    * Tries up to 100 random beach cells for one in region type 2 and stops early on null; after
    * 100 misses the last cell tried is returned even if it is another type.
    */
   private CellCoord randomBeachNotWaterCoord() 
   {
	   CellCoord res = null;
	   int counter = 0;
	   while(counter < 100)
	   {
			res = _map.randomBeachCoord(true);
			if(res == null)
				break;
			if(ServiceLocator.getRegions().regionTypeAt(res.x, res.y) == 2)
				break;
			counter++;
	   }
	   return res;
   }
    
    /**
     * t in 0..3 picks a corner beside home, offset by 0 or 1 + size on each axis, minus one: home
     * at (10,10) with size 2 and t = 2 gives the target (12,12). The path starts at the walker's
     * current cell.
     */
    private RoadPath pathToTarget()
    {
    	RoadPath path = null;
    	int tickCount = 5;

    	int dist = _home.size();

    	int t = (int)(Math.random()*4);

    	int offset_i = 0;
    	int offset_j = 0;

    	if (t == 0)
    	{	
    		offset_i = 0;
    		offset_j = 0;
    	}
    	else if ( t == 1)
    	{				
    		offset_i = 0;
    		offset_j = 1 + dist; 
    	}
    	else if ( t == 2)
    	{
    		offset_i = 1 + dist;
    		offset_j = 1 + dist;
    	}
    	else if ( t == 3)
    	{
    		offset_i = 1 + dist;
    		offset_j = 0;
    	}

    	int ex_ii = _home.coord().x + offset_i  - 1; 
    	int ex_jj = _home.coord().y + offset_j  - 1; 
    	int ex_i = (int) _coord.x;
    	int ex_j = (int) _coord.y;
    	path = _map.findPathFromCoord(ex_i, ex_j, ex_ii, ex_jj, tickCount);


    	return path;
    }
 
	@Override
	public void onPathEndApproach()
    {
   	    CellCoord coord = randomBeachNotWaterCoord();
    	// A missing cell or path flags the walker for removal instead of leaving it idle.
    	RoadPath path = coord == null ? null : _map.findPathFromCoord((int) _coord.x, (int) _coord.y, coord.x, coord.y, 5, true);
    	if (path != null)
    	{
    	    setPath(path);
    	}
    	else
    		setShouldBeRemoved(true);
    }
	
	@Override
	public void click()
	{
		super.click();
	}
	
	public void setIsClicked(boolean flag)
	{
		mIsWalkerClicked = flag;
	}
	
	public boolean isWalkerClicked()
	{
		return mIsWalkerClicked;
	}
	
	/**
	 * Replaces any existing second badge; null just clears it. The name is looked up in the sprite
	 * frame cache first and otherwise used as an image file. X scale starts at 1 only if the
	 * badges are already swapped, so a new badge stays hidden until flipped.
	 */
	public void setSecondBadge(String badgeName)
	{
		removeSecondBadge();
		
		if (badgeName == null)
			return;

		CCSpriteFrame badgeFrame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(badgeName);
		if (badgeFrame != null)
			mSecondBadge = CCSprite.sprite(badgeFrame);
		else
			mSecondBadge = CCSprite.sprite(badgeName);
		mSecondBadge.setAnchorPoint(CGPoint.make(0.5f, 0));
		mSecondBadge.setPosition(sprite.getContentSize().width/2, sprite.getContentSize().height);
		float scaleX = mBadgesSwapped ? 1.0f : 0.0f;
		mSecondBadge.setScaleX(scaleX);
		mSecondBadge.setScaleY(1);
		
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(mSecondBadge.getTexture()).addChild(mSecondBadge);
	}
	
	public void removeSecondBadge()
	{
		if (mSecondBadge != null)
			mSecondBadge.removeFromParentAndCleanup(true);
		mSecondBadge = null;
	}

	public CCSprite getSecondBadge()
	{
		return mSecondBadge;
	}
	
	public void swapBadges()
	{
		swapBadges(true);
	}
	
	public void swapBadges(boolean animated)
	{
		// Nothing happens unless both badges exist, and the flag is left unchanged.
		if (mBadge == null || mSecondBadge == null)
			return;
		
		float scaleX1 = !mBadgesSwapped ? 0.0f : 1.0f;
		float scaleX2 = mBadgesSwapped ? 0.0f : 1.0f;
		
		// Stops running flips so quick repeated taps can't leave a badge at a half scale.
		mBadge.stopAllActions();
		mSecondBadge.stopAllActions();

		if (animated)
		{
			CCScaleTo scale1 = CCScaleTo.action(0.2f, scaleX1, 1.0f);
			CCScaleTo scale2 = CCScaleTo.action(0.2f, scaleX2, 1.0f);
			mBadge.runAction(scale1);
			mSecondBadge.runAction(scale2);
		}
		else
		{
			mBadge.setScaleX(scaleX1);
			mBadge.setScaleY(1.0f);
			mSecondBadge.setScaleX(scaleX2);
			mSecondBadge.setScaleY(1.0f);
		}
		
		// Toggled right away even when animated, so the flag gives the target state while the 0.2
		// s scale runs.
		mBadgesSwapped = !mBadgesSwapped;
	}
	
	/**
	 * Shows the normal badge and hides the second one at once, without animation.
	 */
	public void closeBadge()
	{
		if (mBadge == null || mSecondBadge == null)
			return;

		mBadgesSwapped = false;
		
		mBadge.stopAllActions();
		mSecondBadge.stopAllActions();

		mBadge.setScaleX(1.0f);
		mBadge.setScaleY(1.0f);
		mSecondBadge.setScaleX(0.0f);
		mSecondBadge.setScaleY(1.0f);
	}
	
	public CGPoint secondBadgeAbsPos()
	{
		// Returns the zero point when there is no second badge.
		if (mSecondBadge == null)
			return CGPoint.zero();
		
		return mSecondBadge.getPosition();
	}
	
	@Override
	public void setBadge(String badge)
	{
		super.setBadge(badge);
		if (mBadge != null)
		{
			// Keeps a newly set normal badge hidden while the second badge is showing.
			float scaleX = !mBadgesSwapped ? 1.0f : 0.0f;
			mBadge.setScaleX(scaleX);
			mBadge.setScaleY(1);
		}
	}
	
	@Override
	protected void project()
	{
		// After the base projection, the second badge is placed at the top centre of the walker's
		// sprite.
		super.project();

		CGPoint pos = sprite.getPositionRef();
		CGSize size = sprite.getContentSizeRef();
		if (mSecondBadge != null)
		{
			mSecondBadge.setAnchorPoint(CGPoint.make(0.5f, 0));
			mSecondBadge.setPosition(pos.x, pos.y + size.height);
		}
	}
	
	@Override
	public void removeSelf()
	{
		// The second badge sits on another sheet, so it is removed here as well.
		super.removeSelf();
		
		if (mSecondBadge != null)
		{
			mSecondBadge.removeFromParentAndCleanup(true);
			mSecondBadge = null;
		}
	}

	public boolean isMan()
	{
		return mIsMan;
	}
	
	public boolean getIsBadgeSwapped()
	{
		return mBadgesSwapped;
	}
	
	/**
	 * Clears only the flag; the badge scales are left unchanged.
	 */
	public void resetBadgeSwapped()
	{
		mBadgesSwapped = false;
	}
	
	public int getModel()
	{
		return _model;
	}
}
