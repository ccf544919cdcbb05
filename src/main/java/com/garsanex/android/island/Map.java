package com.garsanex.android.island;

import android.view.MotionEvent;

import com.garsanex.android.island.map.ClickableObject;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.PositionController;
import com.garsanex.android.island.graphics.SheetProvider;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

import java.util.ArrayList;

/**
 * The graphic map node that holds the current island's sprites. A tap (a touch that ends near
 * where it began) is hit-tested in map coordinates against the clickable objects, the ones added
 * to the front first and the latest added first, and the first hit gets click().
 */
public class Map extends CCLayer
{
    /**
     * In GL points: a move of more than 10 on either axis counts as a drag, not a tap.
     */
    private static final float TAP_DISTANCE = 10.0f;

    private PositionController mPositionController;
    private LogicMap mLogicMap;
    private final ArrayList<ClickableObject> mFrontObjects = new ArrayList<ClickableObject>();
    private final ArrayList<ClickableObject> mObjects = new ArrayList<ClickableObject>();
    private final CGPoint mTouchStart = new CGPoint();

    public Map()
    {
        setAnchorPoint(CGPoint.getZero());
        setIsTouchEnabled(true);
        addLayers();
        // Interval 0 runs every frame and interval 1 once per second. Both skip while no LogicMap
        // is set, as after resetAll.
        schedule(new UpdateCallback() {
            public void update(float dt) { if (mLogicMap != null) mLogicMap.update(dt); }
        }, 0);
        schedule(new UpdateCallback() {
            public void update(float dt) { if (mLogicMap != null) mLogicMap.updatePerSecond(dt); }
        }, 1);
    }

    /**
     * The fixed layers in draw order; map objects put their sprites on these sheets by name.
     */
    private void addLayers()
    {
        // Z-orders 0 to 5, with the border layer at 1 between roads and colour. Map objects must
        // ask for these exact names.
        ServiceLocator.getGraphicsService().registerSheetProvider("road_layer", new SheetProvider(this, 0));
        addChild(new ZoneBorderLayer(), 1);
        ServiceLocator.getGraphicsService().registerSheetProvider("color_layer", new SheetProvider(this, 2));
        ServiceLocator.getGraphicsService().registerSheetProvider("human_layer", new SheetProvider(this, 3));
        ServiceLocator.getGraphicsService().registerSheetProvider("opaque_layer", new SheetProvider(this, 4));
        ServiceLocator.getGraphicsService().registerSheetProvider("status_layer", new SheetProvider(this, 5));
    }

    public void setPositionController(PositionController controller)
    {
        mPositionController = controller;
    }

    public PositionController getPositionController()
    {
        return mPositionController;
    }

    public void setLogicMap(LogicMap logicMap)
    {
        mLogicMap = logicMap;
    }

    public void addClickableObject(ClickableObject obj)
    {
        addClickableObject(obj, false);
    }

    public void addClickableObject(ClickableObject obj, boolean front)
    {
        // Null and duplicates are ignored. An object sits in only one list, so adding it again
        // with the other flag does not move it.
        if (obj == null || mFrontObjects.contains(obj) || mObjects.contains(obj))
            return;
        if (front)
            mFrontObjects.add(obj);
        else
            mObjects.add(obj);
    }

    public void removeClickableObject(ClickableObject obj)
    {
        mFrontObjects.remove(obj);
        mObjects.remove(obj);
    }

    /**
     * Called before the next island part is built: drops the old part's sprites and clickables.
     */
    public void resetAll()
    {
        mFrontObjects.clear();
        mObjects.clear();
        mLogicMap = null;
        // Every child goes, the fixed layers included, so they have to be added again right after.
        removeAllChildren(true);
        addLayers();
    }

    @Override
    protected void registerWithTouchDispatcher()
    {
        // Ahead of MapLayer (60) and without swallowing, so the map still scrolls under the finger.
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 55, false);
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event)
    {
        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), mTouchStart);
        // Claims every touch so that its end reaches ccTouchesEnded.
        return true;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event)
    {
        CGPoint pt = new CGPoint();
        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), pt);
        // Compared before conversion to map space, so zoom does not change the tap threshold.
        if (Math.abs(pt.x - mTouchStart.x) > TAP_DISTANCE || Math.abs(pt.y - mTouchStart.y) > TAP_DISTANCE)
            return false;
        clickAt(convertToNodeSpace(pt));
        // Always returns false.
        return false;
    }

    /**
     * Hit-tests the given point in map coordinates and clicks the first object that takes it.
     */
    public boolean clickAt(CGPoint pt)
    {
        // The front list is searched first, and each list from its end, so the latest added wins.
        for (ArrayList<ClickableObject> list : new ArrayList[] { mFrontObjects, mObjects })
        {
            for (int i = list.size() - 1; i >= 0; i--)
            {
                ClickableObject obj = list.get(i);
                if (obj.isClicked(pt))
                {
                    obj.click();
                    return true;
                }
            }
        }
        return false;
    }
}
