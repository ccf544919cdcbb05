/*
 * Defines a map walker that carries two badges, one shown and one hidden, and flips between them
 * with a horizontal scale animation. It starts at a building's sprite position and wanders to a
 * beach cell. On reaching the end of a path it is given the pier-to-admin route, or flagged for
 * removal. The second badge lives on the status_layer sprite sheet, so setSecondBadge, project and
 * removeSelf create, position and destroy it alongside the inherited first badge. swapBadges and
 * closeBadge keep mBadgesSwapped in step with the visible badge, and click records a flag read
 * back through isWalkerClicked.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.buildings.PierBuilding;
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

public class GroupWalker extends MapTouchStaff
{
    private boolean _isLeprechaun = false;
    private boolean _isLeprechaunClicked = false;
    private Building _home;

    /**
     * False while the first badge is visible. It is toggled only by swapBadges and reset by
     * closeBadge.
     */
    private boolean mBadgesSwapped;
    private CCSprite mSecondBadge;

    public GroupWalker(LogicMap map, Building home, boolean isLeprechaun, String firstBadge, String secondBadge)
    {
        // The walker starts at the sprite position of the given building; the building itself is
        // not stored.
        super(map, home.getSpr().getPosition(), false);

        _isLeprechaun = isLeprechaun;
        setBadge(firstBadge);
        setSecondBadge(secondBadge);
        setModel(randomModel());
    }

    protected int randomModel()
    {
        // Model ids are drawn uniformly from this fixed list.
        int [] id = {1, 2, 3, 4, 7, 8};
        int r = AndroidHelpers.random_int(0, id.length - 1);
        return id[r];
    }

    public boolean isLeprechaun()
    {
        return _isLeprechaun;
    }

    /**
     * A one-cell path to a random beach cell starts the walk. With no such cell the walker is
     * flagged for removal and false is returned.
     */
    public boolean genInitialPath()
    {
        CellCoord c = randomBeachNotWaterCoord();
        if (c != null)
        {
            try
            {
                RoadPath p = new RoadPath();
                p.addCoord(c);
                setPath(p);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }

        }

        setShouldBeRemoved(true);
        return false;
    }

    /**
     * Makes up to 100 draws for a beach cell in region type 2, falling back to the last draw if
     * none matches.
     */
    private CellCoord randomBeachNotWaterCoord()
    {
        CellCoord c = null;

        for (int i = 0; i < 100; ++i)
        {
            c = _map.randomBeachCoord(true);
            if (c == null)
                break;
            if (ServiceLocator.getRegions().regionTypeAt(c.x, c.y) == 2)
                break;
        }

        return c;
    }

    private RoadPath pathToTarget()
    {
        int size = _home.size();

        // pick one of four cells next to the home building
        int d = (int) (4 * Math.random());
        int dx = 0;
        int dy = 0;

        if (d == 0)
        {
        }
        else if (d == 1)
        {
            dy = size + 1;
        }
        else if (d == 2)
        {
            dx = size + 1;
            dy = dx;
        }
        else if (d == 3)
        {
            dx = size + 1;
        }

        int x = _home.coord().x + dx - 1;
        int y = _home.coord().y + dy - 1;

        RoadPath path = _map.findPathFromCoord((int) _coord.x, (int) _coord.y, x, y, 5);

        return path;
    }

    @Override
    public void onPathEndApproach()
    {
        MapObjectCollection<Building> _buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding)_buildings.get("pier");
        Building admin = _buildings.get("admin");

        if ( pier != null )
        {
            // The new route runs from the pier to the admin building, not from the walker's
            // current cell. A missing pier or no route flags the walker for removal.
            RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);

            if ( path != null )
                setPath(path);
            else
                setShouldBeRemoved(true);
        }
        else
            setShouldBeRemoved(true);
    }
    public void click()
    {
        // Set Leprechaun clicked
        super.click();
        _isLeprechaunClicked = true;
    }

    public void setSecondBadge(String name)
    {
        removeSecondBadge();

        if ( name == null )
            return;

        // Looks the name up as a cached sprite frame first, and otherwise creates the sprite from
        // the name directly.
        CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(name);
        if ( frame != null )
            mSecondBadge = CCSprite.sprite(frame);
        else
            mSecondBadge = CCSprite.sprite(name);

        mSecondBadge.setAnchorPoint(CGPoint.make(0.5f, 0));
        mSecondBadge.setPosition(sprite.getContentSize().width/2, sprite.getContentSize().height);
        // An X scale of 0 keeps the second badge edge-on, and so invisible, until swapBadges grows
        // it. It is anchored at its bottom centre on top of the walker sprite.
        mSecondBadge.setScaleX(0);
        mSecondBadge.setScaleY(1);
        // The badge is added to the status_layer sheet batch for its texture, not to the walker
        // sprite, so it has to be removed explicitly.
        ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(mSecondBadge.getTexture()).addChild(mSecondBadge);
    }

    public void removeSecondBadge()
    {
        if ( mSecondBadge != null )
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
        // With either badge missing nothing happens, and the swapped flag does not change.
        if ( mBadge == null || mSecondBadge == null )
            return;

        // Only the X scale changes, which gives a card flip. When unswapped, the first badge
        // shrinks to 0 and the second grows to 1; when swapped, the reverse happens.
        float scaleBadge = !mBadgesSwapped ? 0.0f : 1.0f;
        float scaleSecond = !mBadgesSwapped ? 1.0f : 0.0f;

        // Stopping running actions first lets a quick second click reverse a flip that is still
        // animating.
        mBadge.stopAllActions();
        mSecondBadge.stopAllActions();

        // Animated flips take 0.2 seconds, but the flag toggles immediately, before the animation
        // finishes.
        if ( animated )
        {
            CCScaleTo actionBadge = CCScaleTo.action(0.2f, scaleBadge, 1.0f);
            CCScaleTo actionSecond = CCScaleTo.action(0.2f, scaleSecond, 1.0f);

            mBadge.runAction(actionBadge);
            mSecondBadge.runAction(actionSecond);
        }
        else
        {
            mBadge.setScaleX(scaleBadge);
            mBadge.setScaleY(1.0f);

            mSecondBadge.setScaleX(scaleSecond);
            mSecondBadge.setScaleY(1.0f);
        }

        mBadgesSwapped = !mBadgesSwapped;
    }

    /**
     * Shows the first badge and hides the second, without animation.
     */
    public void closeBadge()
    {
        if ( mBadge == null || mSecondBadge == null )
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
        // A walker without a second badge reports the origin.
        if ( mSecondBadge == null )
            return CGPoint.zero();

        // project() already places the badge in map space, so its position is returned as is.
        return mSecondBadge.getPosition();
    }

    public void setBadge(String name)
    {
        super.setBadge(name);
    }

    /**
     * Re-anchors the second badge above the walker on every projection, so it follows the sprite
     * as it moves.
     */
    protected void project()
    {
        super.project();

        CGPoint center = sprite.getPositionRef();
        CGSize sz = sprite.getContentSizeRef();

        if ( mSecondBadge != null )
        {
            mSecondBadge.setAnchorPoint(CGPoint.make(0.5f, 0));
            mSecondBadge.setPosition(center.x, center.y + sz.height);
        }
    }

    /**
     * The second badge sits outside the walker sprite, so it is removed here as well.
     */
    public void removeSelf()
    {
        super.removeSelf();
        if ( mSecondBadge != null )
        {
            mSecondBadge.removeFromParentAndCleanup(true);
            mSecondBadge = null;
        }
    }

    /**
     * Reports the flag set by click; nothing shown here clears it.
     */
    public boolean isWalkerClicked()
    {
        return _isLeprechaunClicked;
    }

}
