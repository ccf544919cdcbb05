/*
 * A pannable, zoomable map layer. It stacks a background node, the Map and a placing layer as
 * children. One-finger drags scroll the map and two-finger pinches zoom it around the screen
 * centre. Every change clamps the scale between limits derived from window and map size, and
 * clamps the position so the map keeps covering the window. Four discrete zoom levels can be
 * cycled, and `NotifyMapZoomChanged` is posted with the current level index. The zoom table `z`
 * stays null until `checkZoomValue` runs through `setBordersAndLocations` or an orientation
 * change, so zoom cycling depends on that having happened first.
 */
package com.garsanex.android.island;

import android.content.res.Configuration;
import android.os.Build;
import android.view.MotionEvent;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.PositionController;
import com.garsanex.android.island.services.GraphicsService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.OrientationConfig;
import com.garsanex.android.island.util.Util5;

import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.util.CGPointUtil;

/**
 * Acts as the Map's position controller, so the Map reports its borders back through
 * `setBordersAndLocations`.
 */
public class MapLayer extends CCLayer implements PositionController {
    CCSprite bg;

    /**
     * Recomputed by `checkZoomValue` whenever the window or map size may have changed.
     */
    private float ZOOM_MIN;
    private float ZOOM_MAX;

    /**
     * Map offset and size in unscaled map units; `checkScroll` derives the allowed position range
     * from them.
     */
    private int mapOffsetX;
    private int mapOffsetY;

    private int mapWidth;
    private int mapHeight;

    /**
     * Four ascending zoom scales, from `ZOOM_MIN` to `ZOOM_MAX` in equal steps.
     */
    private float z[];

    /**
     * `inittouch` and `initpos` anchor a drag; `oldCenter` is the layer position relative to the
     * screen centre, divided by the scale when a pinch starts.
     */
    CGPoint inittouch, initpos, oldCenter;
    /**
     * Reused buffers for touch points converted to GL coordinates.
     */
    private CGPoint p1, p2;
    float initdist, initscale;
    private NotificationObserver observer;
    
    /**
     * Index into `z` of the current zoom level.
     */
    int cyclezoom;

    public MapLayer(){

        inittouch = new CGPoint();
        initpos = new CGPoint();
        oldCenter = new CGPoint();

        p1 = new CGPoint();
        p2 = new CGPoint();
        setAnchorPoint(CGPoint.getZero());


        CCNode background = CCNode.node();
        // The background at -2 and the map at -1 draw beneath the placing layer, which is added at
        // the default z-order.
        this.addChild(background, -2);
        ServiceLocator.getGraphicsService().registerNode("bg", background);

        Map map = new Map();
        map.setPositionController(this);
        this.addChild(map, -1);
        ServiceLocator.getGraphicsService().registerNode("map", map);
        ServiceLocator.getGameService().setMap(map);

        MapPlacingLayer placingLayer = new MapPlacingLayer();
        this.addChild(placingLayer);

        cyclezoom = 2;

        // Created here but registered only in `onEnter` and removed in `onExit`.
        mObservers = new NotificationObserver[] {
                new NotificationObserver("ActionNextZoom") {
                    @Override
                    public void onMessage(Object object, Object data)
                    {
                        nextZoom();
                    }
                },
                new NotificationObserver("NotifyOrientationChanged") {
                    @Override
                    public void onMessage(Object object, Object data)
                    {
                        // Passes the current fields, so only the orientation config actually
                        // changes.
                        MapLayer.this.onOrientationChanged(mapOffsetX, mapOffsetY, mapWidth, mapHeight, (OrientationConfig) data);
                    }
                }
        };


        this.setIsTouchEnabled(true);
    }

    private void debug(String msg)
    {
    }

	private void checkZoomValue(){
        // Landscape takes `ZOOM_MAX` from the window height, portrait from the width. `ZOOM_MIN`
        // is the smallest scale at which the map covers the window on both axes. Example: a
        // 480x320 landscape window with a 1000x800 map gives `ZOOM_MAX` 320/245 ≈ 1.306 and
        // `ZOOM_MIN` max(0.4, 0.48) = 0.48.
        int orientation = WindowsManager.orientation();
        CGSize winSize = CCDirector.sharedDirector().winSize();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            ZOOM_MAX = winSize.height / 245.0f;
            ZOOM_MIN = Math.max(winSize.height / (float)mapHeight, winSize.width / (float)mapWidth);
        }
        else
        {
            ZOOM_MAX = winSize.width / 245.0f;
            ZOOM_MIN = Math.max(winSize.width / (float)mapWidth, winSize.height / (float)mapHeight);
        }

        // With the numbers above, the step is (1.306-0.48)/3 ≈ 0.275, giving levels 0.48, 0.755,
        // 1.031 and 1.306.
        float middleZoomDelta = (ZOOM_MAX - ZOOM_MIN)/3.0f;

		z = new float[4];
		z[0] = ZOOM_MIN;
		z[1] = ZOOM_MIN+middleZoomDelta;
		z[2] = ZOOM_MAX-middleZoomDelta;
		z[3] = ZOOM_MAX;
	}

	/**
	 * Starts at the second level and sets `cyclezoom` to match it.
	 */
	private float initZoomValues(){
		checkZoomValue();
        cyclezoom = 1;
		return z[1];
	}

    public void onOrientationChanged(int mapOffsetX, int mapOffsetY, int mapWidth, int mapHeight, OrientationConfig config)
    {
        debug("onOrientationChanged");
        this.mapOffsetX = mapOffsetX;
        this.mapOffsetY = mapOffsetY;

        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;

        checkOrientationPosition(config);
    }

    public void checkOrientationPosition(OrientationConfig config)
    {
        CGPoint pos = getPosition();
        CGPoint portBefore = CGPoint.zero();
        CGPoint portNew = CGPoint.zero();
        if (config == null)
        {
            GraphicsService graphicsService = ServiceLocator.getGraphicsService();
            if (graphicsService == null)
                return;

            config = graphicsService.getOrientationConfig();
            if (config == null)
                return;
        }

        CGSize newSize = config.getNewSize();
        CGSize beforeSize = config.getBeforeSize();

        debug("display newSize = {" + newSize.width + ";" + newSize.height + "}   beforeSize = {" + beforeSize.width + ";" + beforeSize.height + "}");

        // Limits are rebuilt for the new window size before the old scale is clamped to them.
        float scale = getScale();

        checkZoomValue();
        scale = checkScale(scale);

        portNew.x = newSize.width;
        portNew.y = newSize.height;
        portBefore.x = beforeSize.width;
        portBefore.y = beforeSize.height;

        debug("port before = {" + portBefore.x + ";" + portBefore.y + "}  portNew = {" + portNew.x + ";" + portNew.y + "}");
        debug("pos before = {" + pos.x + ";" + pos.y + "}");

        // keep the same map point in the centre of the screen after the size change
        CGPoint portCenter = CGPoint.ccp(pos.x - portBefore.x/2.0f, pos.y - portBefore.y/2.0f);

        // Example: position (-100,-50) with a 480x320 window before and 320x480 after gives
        // `portCenter` (-340,-210) and a new position of (-180,30), before clamping.
        pos = CGPoint.ccp(portCenter.x + portNew.x/2.0f, portCenter.y + portNew.y/2.0f);

        // The returned scale is not needed, because `checkScale` already clamped it; this call
        // only clamps `pos` in place.
        checkScroll(pos, scale);

        debug("portCenter = {" + portCenter.x + ";" + portCenter.y + "}");

        setPosition(pos);
        setScale(scale);

        // Re-posts the stored level; `cyclezoom` is not recomputed from the new scale here.
        NotificationCenter.defaultCenter().postNotification("NotifyMapZoomChanged", null, cyclezoom);

        debug("scale = " + scale + "  newPos = {" + pos.x + ";" + pos.y + "}  mapOffsetX = " + mapOffsetX + "  mapOffsetY = " + mapOffsetY + "  mapWidth = " + mapWidth + "  mapHeight = " + mapHeight);
    }

	@Override
	public void setBordersAndLocations(int mapOffsetX,int mapOffsetY, int mapWidth, int mapHeight, int bottomOffsetX,int bottomOffsetY)
	{
        debug("set borders and locations");
		this.mapOffsetX = mapOffsetX;
		this.mapOffsetY = mapOffsetY;
		
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
        // Centres the map on a 480x320 or 320x480 reference screen, using integer division, then
        // shifts it by the bottom offsets. Example: `mapWidth` 1000 in landscape gives x = -260 -
        // `bottomOffsetX`.
        if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE)
            setPosition(-(this.mapWidth-480)/2-bottomOffsetX, -(this.mapHeight-320)/2 - bottomOffsetY);
        else
		    setPosition(-(this.mapWidth-320)/2-bottomOffsetX, -(this.mapHeight-480)/2 - bottomOffsetY);

		float scale = initZoomValues();
		CGPoint pos = getPositionRef();
		// `checkScroll` clamps `pos` in place and returns the clamped scale; both are then
		// applied.
		scale = checkScroll(pos, scale);
		
		setPosition(pos);
		setScale(scale);

		NotificationCenter.defaultCenter().postNotification("NotifyMapZoomChanged", null, cyclezoom);

        debug("scale = " + scale + "  pos = {" + pos.x + ";" + pos.y + "}  mapOffsetX = " + this.mapOffsetX + "  mapOffsetY = " + this.mapOffsetY + "  mapWidth = " + this.mapWidth + "  mapHeight = " + this.mapHeight);
	}

    @Override
    public void onExit() {
        removeObservers();
        super.onExit();
    }

    @Override
    public void onEnter() {
        addObservers();
        super.onEnter();
    }

    private NotificationObserver[] mObservers;

	
/*
 * touch events control
 */


    @Override
   	protected void registerWithTouchDispatcher() {
       // Priority 60; the last argument makes the dispatcher swallow touches this layer claims.
       CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 60, true);
    }
    
    private float checkScale(float scale) {
    	if(scale<ZOOM_MIN)
    		scale=ZOOM_MIN;
    	else if(scale>ZOOM_MAX)
    		scale=ZOOM_MAX;
        
    	return scale;
    }
    
    // clamps the scale and keeps the map position inside the map borders
	public float checkScroll(CGPoint pnt, float zoomScale) {
		if (zoomScale < ZOOM_MIN)
            zoomScale = ZOOM_MIN;
        else if (zoomScale > ZOOM_MAX)
            zoomScale = ZOOM_MAX;
        CGSize s = CCDirector.sharedDirector().winSize();
        // The int casts truncate the bounds toward zero.
        int winWidth = (int) s.width, winHeight = (int) s.height;
        int mnX = (int) (-mapOffsetX * zoomScale + 0);
        int mnY = (int) (-mapOffsetY * zoomScale + 0);
        int mxX = (int) ((-mapOffsetX - mapWidth) * zoomScale - 0) + winWidth;
        int mxY = (int) ((-mapOffsetY - mapHeight) * zoomScale - 0)
                + winHeight;

        if (pnt.x > mnX)
            pnt.x = mnX;
        else if (pnt.x < mxX)
            pnt.x = mxX;

        if (pnt.y > mnY)
            pnt.y = mnY;
        else if (pnt.y < mxY)
            pnt.y = mxY;

        return zoomScale;
	}
	
	/**
	 * Moves by `p` at the current scale, and clamps before applying.
	 */
	public void scrollBy(CGPoint p){
		CGPoint pnt = getPosition();
		CGPointUtil.add(pnt, p);
		checkScroll(pnt, getScale());
		setPosition(pnt);
	}

    
    private void initPinch(CGPoint point1, CGPoint point2)
    {
        // Records the finger distance and scale at pinch start. `oldCenter` stores the unscaled
        // offset of the layer origin from the screen centre, so `changePinch` can rebuild the
        // position for any scale while keeping the same map point centred.
        initdist = CGPointUtil.distance(point1, point2);
        initscale = getScale();
        
        CGSize size = CCDirector.sharedDirector().winSizeRef();
        oldCenter.set(getPositionRef());
        oldCenter.x -= size.width/2.0f;
        oldCenter.y -= size.height/2.0f;
        CGPointUtil.mult(oldCenter, 1.0f / initscale);
    }

    

    private void changePinch(CGPoint point1, CGPoint point2)
    {
        float curdist = CGPointUtil.distance(point1, point2);
      
        // Example: `initdist` 100, current distance 150 and `initscale` 0.8 give 1.2, which is
        // then clamped.
        float val = curdist/initdist;
               
    	float scale = initscale*val;
        scale = checkScale(scale);
        
        
        CGSize size = CCDirector.sharedDirector().winSize();
        CGPoint pos = getPositionRef();
        
        // Writes `oldCenter`×`scale` into `pos`; adding half the window turns it back into a layer
        // position.
        CGPointUtil.mult(oldCenter, scale, pos);
        pos.x += size.width/2.0f;
        pos.y += size.height/2.0f;

        // Scrolling is clamped with the new scale before both values are applied.
        scale = checkScroll(pos, scale);
        setScale(scale);
        setPosition(pos);
                        
        checkScaleChanged();
    }

    
    /**
     * Picks the highest level whose threshold the scale meets; with the example levels, 0.9 gives
     * level 1. A notification is posted only when the level changes.
     */
    public void checkScaleChanged(){
    	float scale = getScale();
		int zoom = 0;
		if(scale>=z[1])
			zoom = 1;
		if(scale>=z[2])
			zoom = 2;
		if(scale>=z[3])
			zoom = 3;
		if(cyclezoom != zoom){
			cyclezoom = zoom;
            NotificationCenter.defaultCenter().postNotification("NotifyMapZoomChanged", null, cyclezoom);
        }
    }
    /**
     * Cycles through the levels, wrapping from 3 back to 0.
     */
    public void nextZoom(){
    	int levels = z.length;
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CGPoint in = CGPoint.ccp(winSize.width/2, winSize.height/2);
		// Stops a running zoom animation so two animations don't drive position and scale at once.
		stopAllActions();
    	// The same screen-centre-relative unscaled offset as `oldCenter`, so the map point at the
    	// centre stays there.
    	CGPoint center = CGPoint.ccpMult(CGPoint.ccpSub(getPosition(), in), 1.0f/getScale());
		cyclezoom=(cyclezoom+1) % levels;
		
		float scale = z[cyclezoom];
    	CGPoint mp = CGPoint.ccpAdd(CGPoint.ccpMult(center, scale), in);
    	// The target is clamped for the new scale so the animation ends inside the borders.
    	scale = checkScroll(mp, scale);
        runAction(CCSpawn.actions(
        		CCMoveTo.action(0.3f, mp),
        		CCScaleTo.action(0.3f, scale)
        		));
        
        // Posted right away, while the 0.3 s animation is still running.
        NotificationCenter.defaultCenter().postNotification("NotifyMapZoomChanged", null, cyclezoom);
    }

    
    
    private void initScrollWithPoint(CGPoint point1)
    {
    	// Drag anchor: later moves are applied relative to this touch and the position at this
    	// moment.
    	inittouch.set(point1);
    	initpos.set(getPositionRef());
    }
    
    
    private void changeScrollWithPoint(CGPoint point1)
    {
    	CGPoint offset = CGPoint.ccpSub(point1, inittouch);
    	// Rounding keeps the position on whole pixels.
    	offset.x = Math.round(offset.x);
    	offset.y = Math.round(offset.y);
    	CGPoint toPos = CGPoint.ccpAdd(initpos, offset);
    	scrollTo(toPos);
    }

    /**
     * Computes the centre of the sprite's content box in map units, scales it, and picks the layer
     * position that puts that point at the screen centre. Example: sprite position (100,200) and
     * size (40,60) give (120,230); at scale 2 that is (240,460), and a 480x320 window gives
     * (0,-300).
     */
    public void scrollTo(Building b){
    	if(b==null) return;
    	CGPoint pos = b.spr.getPosition();
    	CGSize size = b.spr.getContentSizeRef();
    	pos.x+=size.width*0.5f;
    	pos.y+=size.height*0.5f;
    	float scale = getScale();
        pos.x *= scale;
        pos.y *= scale;
    	CGSize ss = CCDirector.sharedDirector().winSize();
        pos.x = ss.width*0.5f-pos.x;
        pos.y = ss.height*0.5f-pos.y;
        scrollTo(pos);
    }

    /**
     * Same centring as the `Building` overload, applied to a `MapObject`'s sprite.
     */
    public void scrollTo(MapObject map) {
    	if (map == null)
            return;
    	CGPoint pos = map.spr.getPosition();
    	CGSize size = map.spr.getContentSizeRef();
    	pos.x+=size.width*0.5f;
    	pos.y+=size.height*0.5f;
    	float scale = getScale();
        pos.x *= scale;
        pos.y *= scale;
    	CGSize ss = CCDirector.sharedDirector().winSize();
        pos.x = ss.width*0.5f-pos.x;
        pos.y = ss.height*0.5f-pos.y;
        scrollTo(pos);

     }

    public void scrollToPoint(CGPoint pos){
    	// Works on a copy, so the caller's point is not modified.
    	pos = CGPoint.ccp(pos.x, pos.y);
        float scale = getScale();
        pos.x *= scale;
        pos.y *= scale;
    	CGSize ss = CCDirector.sharedDirector().winSize();
        pos.x = ss.width*0.5f-pos.x;
        pos.y = ss.height*0.5f-pos.y;
        scrollTo(pos);
    }



    public void scrollTo(CGPoint pos){
    	// Clamps `pos` in place. The second call starts from an already clamped scale and repeats
    	// the same bounds.
    	float scale = checkScroll(pos, getScale());
    	scale = checkScroll(pos, scale);
    	setScale(scale);
    	setPosition(pos);
    }

    
/*
 * touches
 */

        
    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
    	
         // Multi-pointer data is read through `Util5` only on API level 5 and above. Two or more
         // pointers start a pinch; otherwise the first pointer anchors a drag.
         if (android.os.Build.VERSION.SDK_INT >= 5 && Util5.getPointerCount(event) > 1){
 	        float x1 = Util5.getX(event, 0);
 	        float y1 = Util5.getY(event, 0);
 	        
 	        float x2 = Util5.getX(event, 1);
 	        float y2 = Util5.getY(event, 1);    
 	        
 	        CCDirector.sharedDirector().convertToGL(x1, y1, p1);
 	        CCDirector.sharedDirector().convertToGL(x2, y2, p2);
 	       
 	        initPinch(p1, p2);
         } else {     
     		float x1 = event.getX();
     		float y1 = event.getY();
     		CCDirector.sharedDirector().convertToGL(x1, y1, p1);
     		initScrollWithPoint(p1);
      	 }
 		return true;
   }

	   
	   @Override
		public boolean ccTouchesEnded(MotionEvent event) {
			
	         if (android.os.Build.VERSION.SDK_INT >= 5 && Util5.getPointerCount(event) > 1){
	  	         // Shifting the action right by 8 gives the index of the pointer that went up. A
	  	         // remaining finger is chosen (index 1 if finger 0 lifted, otherwise the one
	  	         // before) and becomes the new drag anchor, so moving from pinch to drag doesn't
	  	         // make the map jump.
	  	         int i = event.getAction() >> 8;
	 	         int index = 0;
	 	         if (i == 0)
	 	            index = 1;
	 	         else
	 	            index = i - 1;
	 	         
	 	        float _x1 = Util5.getX(event, index);
	 	        float _y1 = Util5.getY(event, index);
	 	        
	 	        CCDirector.sharedDirector().convertToGL(_x1, _y1, p1);
	        	
	 	        initScrollWithPoint(p1);
	        	
	          }

			return true;
		}

  

   @Override
public boolean ccTouchesCancelled(MotionEvent event) {
	
	// A cancelled gesture re-anchors the same way as an ended one.
	return ccTouchesEnded(event);
}

@Override
    public boolean ccTouchesMoved(MotionEvent event) {
        // Map movement is blocked until the tutorial is over.
        if(!TutorialController.sharedController().isOver()) return false;

        if (android.os.Build.VERSION.SDK_INT >= 5 && Util5.getPointerCount(event) > 1) {
	        float x1 = Util5.getX(event, 0);
	        float y1 = Util5.getY(event, 0);
	        
	        float x2 = Util5.getX(event, 1);
	        float y2 = Util5.getY(event, 1);    
	        
	        CCDirector.sharedDirector().convertToGL(x1, y1, p1);
	        CCDirector.sharedDirector().convertToGL(x2, y2, p2);
	            	    
	        changePinch(p1, p2);
        } else {     
    		float x1 = event.getX();
    		float y1 = event.getY();
    		CCDirector.sharedDirector().convertToGL(x1, y1, p1);
    		changeScrollWithPoint(p1);
        }
        return true;

    }


    public int getCurrentZoom(){
    	return cyclezoom;
    }

    /**
     * `n` indexes the four levels, 0 to 3.
     */
    public float getZoomScale(int n){
    	return z[n];
    }
    
    private void addObservers() {
        // Tolerates being called before the observer array exists.
        if (mObservers == null)
            return;

        NotificationCenter nc = NotificationCenter.defaultCenter();
        for (NotificationObserver observer : mObservers)
            nc.addObserver(observer);
    }
    
    private void removeObservers() {
        if (mObservers == null)
            return;

        NotificationCenter nc = NotificationCenter.defaultCenter();
        for (NotificationObserver observer : mObservers)
            nc.removeObserver(observer);
    }
}
