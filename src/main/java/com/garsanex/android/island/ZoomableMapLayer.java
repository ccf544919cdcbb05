/*
 * Pans and zooms the island map from touch input and keeps it inside the map bounds. The
 * constructor builds a background node and a MapTouchLayer beneath a PlacementController, and
 * registers itself as the touch layer's bounds listener. onBoundsChanged then stores the map size,
 * derives four zoom levels and places the view. One finger drags through setAnchor and
 * applyOffset, two fingers pinch through beginPinch and updatePinch, and ActionNextZoom cycles the
 * levels. Each position change passes through clampScaleAndPosition, and zoom index changes are
 * announced as NotifyMapZoomChanged.
 */
package com.garsanex.android.island;

import android.os.Build;
import android.view.MotionEvent;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BoundsListener;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.Util5;

import org.cocos2d.a.d.j;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.o;
import org.cocos2d.f.b;
import org.cocos2d.h.c;
import org.cocos2d.h.f;
import org.cocos2d.m.d;

public class ZoomableMapLayer extends b implements BoundsListener {
    private int viewX;
    private int viewY;
    private int mapWidth;
    private int mapHeight;
    d anchorOffset = new d();
    d anchorPos = new d();
    /**
     * Four scales filled by computeZoomLevels; the array is null until onBoundsChanged first runs.
     */
    private float[] zoomLevels;
    private float minScale;
    private float maxScale;
    int zoomIndex;
    d touchCenter = new d();
    float pinchDistance;
    float pinchStartScale;

    private EventListener zoomListener;

    private d touchFirst = new d();
    private d touchSecond = new d();

    /**
     * maxScale is the view size's b divided by 245, and minScale is the larger of the view-to-map
     * ratios in b and a, so at minScale the scaled map is at least as large as the view on both
     * axes. The middle levels split the gap into thirds. With a view of 480 by 320 and a map of
     * 1200 by 1000, maxScale ≈ 1.306 and minScale = max(0.32, 0.4) = 0.4, giving levels 0.4,
     * 0.702, 1.004 and 1.306. zoomIndex is reset to 1 and that level is returned.
     */
    private float computeZoomLevels() {
        org.cocos2d.m.f size = c.h().i();
        float maxStep = 245.0f;
        maxScale = size.b / maxStep;

        minScale = Math.max((size.b / (float) mapHeight), (size.a / (float) mapWidth));
        
        float numSteps = 3.0f;
        float step = (maxScale - minScale) / numSteps;
        zoomLevels = new float[(int) numSteps + 1];
        zoomLevels[0] = minScale;
        zoomLevels[1] = minScale + step;
        zoomLevels[2] = maxScale - step;
        zoomLevels[3] = maxScale;
        zoomIndex = 1;
        return zoomLevels[1];
    }

    @Override
    public void onBoundsChanged(int vX, int vY, int mW, int mH, int iX, int iY) {
        this.viewX = vX;
        this.viewY = vY;
        this.mapWidth = mW;
        this.mapHeight = mH;
        // The start position shifts by half the amount the map exceeds 480 by 320, using integer
        // division, then subtracts iX and iY; mW of 1200 gives x = -360 - iX. The position
        // reference is then clamped in place at the initial zoom and set back together with the
        // scale.
        setPosition(-((mapWidth - 480) / 2) - iX, -((mapHeight - 320) / 2) - iY);

        float initialZoom = computeZoomLevels();
        d p = getPositionRef();
        float scale = clampScaleAndPosition(p, initialZoom);

        this.setPosition(p);
        this.setScale(scale);

        EventBus.getInstance().notifyListeners("NotifyMapZoomChanged", null, zoomIndex);
    }

    @Override
    public void onExit() {
        EventBus.getInstance().removeListener(zoomListener);
        super.onExit();
    }

    @Override
    public void onEnter() {
        registerZoomListener();
        super.onEnter();
    }

    protected void registerZoomListener() {
        if (zoomListener != null) {
            EventBus.getInstance().addListener(zoomListener);
        }
    }

    @Override
    protected void g_() {
        org.cocos2d.c.d.b().a(this, 60, true);
    }

    public ZoomableMapLayer() {
        setAnchorPoint(d.a());

        f bg = f.node();
        addChild(bg, -2);
        ServiceLocator.getResourceLoader().putNode("bg", bg);
        
        
        MapTouchLayer map = new MapTouchLayer();
        map.setMapListener(this);
        addChild(map, -1);
        ServiceLocator.getResourceLoader().putNode("map", map);

        ServiceLocator.getGameController().setMapLayer(map);
        
        PlacementController placementController = new PlacementController();
        addChild(placementController);
        // Starting index before any bounds arrive; computeZoomLevels overwrites it with 1.
        zoomIndex = 2;

        zoomListener = new EventListener("ActionNextZoom") {
		    @Override
		    public void onEvent(final Object sender, final Object args) {
		    		zoomToNextLevel();
		    }
	    };
	    
	    EventBus eBus = EventBus.getInstance();
	    eBus.addListener(zoomListener);
	    
	    e(true);
    }

    /**
     * Range-only clamp used while pinching, where the position is clamped separately afterwards.
     */
    private float clampScale(float scale) {
        if (scale < minScale) {
            scale = minScale;
        } else if (scale > maxScale) {
            scale = maxScale;
        }
        
        return scale;
    }

    /**
     * Clamps scale to the zoom range, then clamps desiredPos in place so the scaled map keeps
     * covering the view. With all borders 0, x must lie between viewWidth + (-viewX - mapWidth) ×
     * scale and -viewX × scale. For viewX 0, mapWidth 1200, scale 0.5 and viewWidth 480, that is
     * -120 to 0, so x = 50 becomes 0 and x = -200 becomes -120. The upper bound is tested first,
     * so it wins if the map is narrower than the view; y follows the same rule.
     */
    private float clampScaleAndPosition(d desiredPos, float scale) {
    	if (scale < minScale) {
        	scale = minScale;
        } else if (scale > maxScale) {
        	scale = maxScale;
        }
    	
        org.cocos2d.m.f viewSize = c.h().i();
        int viewWidth = (int) viewSize.a; // viewSize.width;
        int viewHeight = (int) viewSize.b; //viewSize.height;

        int worldWidth = mapWidth;
        int worldHeight = mapHeight;
        float borderLeft = 0;
        float borderRight = 0;
        float borderBottom = 0;
        float borderTop = 0;

        int overlapRight = viewWidth + (int) ((-viewX - worldWidth) * scale - (-borderRight));
        int overlapLeft = (int) ((-viewX) * scale - (-borderLeft));

        int overlapTop = (int) ((-viewY) * scale - (-borderTop));
        int overlapBottom = viewHeight + (int) ((-viewY - worldHeight) * scale - (-borderBottom));

        if (desiredPos.a > overlapLeft) {
            desiredPos.a = overlapLeft;
        } else if (desiredPos.a < overlapRight) {
            desiredPos.a = overlapRight;
        }

        if (desiredPos.b > overlapTop) {
            desiredPos.b = overlapTop;
        } else if (desiredPos.b < overlapBottom) {
            desiredPos.b = overlapBottom;
        }

        return scale;
    }
    
    public void moveBy(d delta) {
        d p = getPosition();
        // The position from getPosition is combined with delta through org.cocos2d.m.a.b.b, then
        // clamped at the current scale before being set.
        org.cocos2d.m.a.b.b(p, delta);
        clampScaleAndPosition(p, getScale());
        setPosition(p);
    }

    /**
     * Records the starting org.cocos2d.m.a.b.d value for the two touches and the starting scale.
     * touchCenter is the current position offset by half the view size and combined with 1 /
     * pinchStartScale, ready for updatePinch to rescale.
     */
    private void beginPinch(d touch1, d touch2) {

        pinchDistance = org.cocos2d.m.a.b.d(touch1, touch2);
        pinchStartScale = getScale();
        org.cocos2d.m.f viewSize = c.h().j();
        touchCenter.a(getPositionRef());
        touchCenter.a -= viewSize.a /*viewSize.width*/ * 0.5f;
        touchCenter.b -= viewSize.b /*viewSize.height*/ * 0.5f;
        org.cocos2d.m.a.b.a(touchCenter, 1.0f/pinchStartScale);
    }

    private void updatePinch(d touch1, d touch2) {

        float distance = org.cocos2d.m.a.b.d(touch1, touch2);

        // Scale follows the ratio of the current value to the starting one. A start of 100 at
        // scale 0.7 and a current value of 150 give 1.05, which is held within minScale and
        // maxScale before the position is rebuilt from touchCenter and clamped.
        float scale = distance/pinchDistance*pinchStartScale;
        scale = clampScale(scale);
        org.cocos2d.m.f viewSize = c.h().j();
        d p = getPositionRef();
        org.cocos2d.m.a.b.a(touchCenter, scale, p);
        p.a += viewSize.a /*viewSize.width*/ * 0.5f;
        p.b += viewSize.b /*viewSize.height*/ * 0.5f;

        scale = clampScaleAndPosition(p, scale);

        setScale(scale);
        setPosition(p);
        // Pinching changes scale continuously, so the index is recomputed from the resulting
        // scale.
        updateZoomIndex();
    }

    /**
     * Picks the highest level the scale has reached, with anything below zoomLevels[1] counting as
     * 0; with levels 0.4, 0.702, 1.004 and 1.306, a scale of 0.9 maps to 1 and 1.1 maps to 2. The
     * event is sent only when the index changes.
     */
    public void updateZoomIndex() {
        float scale = getScale();
        int newIndex = 0;
        if (scale >= zoomLevels[1]) newIndex = 1;
        if (scale >= zoomLevels[2]) newIndex = 2;
        if (scale >= zoomLevels[3]) newIndex = 3;
        if (zoomIndex != newIndex) {
            zoomIndex = newIndex;
            EventBus.getInstance().notifyListeners("NotifyMapZoomChanged", null, zoomIndex);
        }
    }

    public void setClampedPosition(d position) {
        float scale = getScale();
        scale = clampScaleAndPosition(position, scale);
        setScale(scale);
        setPosition(position);
    }

    /**
     * Steps zoomIndex forward and wraps with modulo, so from 3 it returns to 0. Running actions
     * are stopped first, and the target position is derived from the current position, half the
     * view size and the old and new scales. Position and scale are both clamped before being
     * handed to the actions built with 0.3. Unlike updateZoomIndex, this sends the event on every
     * call.
     */
    public void zoomToNextLevel() {
    	float scale = getScale();
    	
        int n = zoomLevels.length;

        org.cocos2d.m.f viewSize = c.h().i();
        stopAllActions();
        d pt = d.a(d.c(getPosition(), d.c(viewSize.a/*width*/ * .5f, viewSize.b/*height*/ * .5f)), 1.0f/scale);
        zoomIndex++;
        zoomIndex %= n;
        float newScale = zoomLevels[zoomIndex];
        d pt2 = d.b(d.a(pt, newScale), d.c(viewSize.a/*width*/ * .5f, viewSize.b/*height*/ * .5f));

        scale = clampScaleAndPosition(pt2, newScale);
        runAction(o.a(j.b(0.3f, pt2), m.a(0.3f, scale)));
        EventBus.getInstance().notifyListeners("NotifyMapZoomChanged", null, zoomIndex);
    }
       
    /**
     * Records the touch point and the current layer position at touch begin. applyOffset then
     * combines anchorPos with the rounded diff computed from the new point and anchorOffset, so
     * each move is measured from where the drag started.
     */
    private void setAnchor(d point) {
        anchorOffset.a(point);
        anchorPos.a(getPositionRef());
    }

    private void applyOffset(d point) {
        d diff = d.c(point, anchorOffset);
        diff.a = (float) Math.round(diff.a);
        diff.b = (float) Math.round(diff.b);
        setClampedPosition(d.b(anchorPos, diff));
    }

    /**
     * Centres the building's node at the current scale: half the view size minus (position + half
     * the content size) × scale. A node at (100, 200) of size 40 by 60, at scale 0.5 with a 480 by
     * 320 view, gives (240 - 60, 160 - 115) = (180, 45) before clamping. A null building is
     * ignored.
     */
    public void focusOn(Building building) {
        if (building != null) {
            d point = building.node.getPosition();
            org.cocos2d.m.f size = building.node.getContentSizeRef();

            point.a += size.a * .5f;
            point.b += size.b * .5f;
            float scale = getScale();
            point.a *= scale;
            point.b *= scale;
            org.cocos2d.m.f viewSize = c.h().i();
            point.a = viewSize.a /*width*/ * .5f - point.a;
            point.b = viewSize.b /*height*/ * .5f - point.b;

            setClampedPosition(point);
        }
    }    
    
    /**
     * Same centring as the Building overload, applied to an IslandObject's node.
     */
    public void focusOn(IslandObject object) {
        if (object != null) {
            d point = object.node.getPosition();
            org.cocos2d.m.f size = object.node.getContentSizeRef();

            point.a += size.a * .5f;
            point.b += size.b * .5f;
            float scale = getScale();
            point.a *= scale;
            point.b *= scale;
            org.cocos2d.m.f viewSize = c.h().i();
            point.a = viewSize.a /*width*/ * .5f - point.a;
            point.b = viewSize.b /*height*/ * .5f - point.b;

            setClampedPosition(point);
        }
    }
    
    /**
     * Centres the view on gPoint, given in the layer's unscaled coordinates, without changing the
     * scale.
     */
    public void zoomAt(d gPoint) {
        d point = d.c(gPoint.a, gPoint.b);
        float scale = getScale();
        point.a *= scale;
        point.b *= scale;
        org.cocos2d.m.f viewSize = c.h().i();
        point.a = viewSize.a /*width*/ * .5f - point.a;
        point.b = viewSize.b /*height*/ * .5f - point.b;

        setClampedPosition(point);
    }

    // region Overrides cocos2d-android
    @Override
    public boolean a(MotionEvent e) {
        // Two or more pointers on API level 5 and above start a pinch from pointers 0 and 1;
        // otherwise the single touch becomes the drag anchor. Always returns true.
        if (Build.VERSION.SDK_INT >= 5 && Util5.getPointerCount(e) > 1) {
            c.h().a(Util5.getX(e, 0), Util5.getY(e, 0), touchFirst);
            c.h().a(Util5.getX(e, 1), Util5.getY(e, 1), touchSecond);
            beginPinch(touchFirst, touchSecond);
        }
        else {
            c.h().a(e.getX(), e.getY(), touchFirst);
            setAnchor(touchFirst);
        }

        return true;
    }

    @Override
    public boolean b(MotionEvent e) {
        if (Build.VERSION.SDK_INT >= 5 && Util5.getPointerCount(e) > 1) {
            int event = e.getAction();
            int ptrID = event >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            
            // The index from the action is the finger being lifted, so the drag is re-anchored on
            // a neighbouring pointer: 0 switches to 1, and any other index to the one below. This
            // lets the remaining finger keep panning from its own position.
            if(ptrID == 0)
                ptrID++;
            else
                ptrID--;
            
            c.h().a(Util5.getX(e, ptrID), Util5.getY(e, ptrID), touchFirst);
            setAnchor(touchFirst);
        }

        return true;
    }

    @Override
    public boolean c(MotionEvent e) {
        return b(e);
    }

    @Override
    public boolean d(MotionEvent e) {
        // Panning and pinching are ignored until the tutorial is over, and the move is then
        // reported as not handled.
        if (TutorialManager.getInstance().isOver())
        {
            if (Build.VERSION.SDK_INT >= 5 && Util5.getPointerCount(e) > 1) {
                c.h().a(Util5.getX(e, 0), Util5.getY(e, 0), touchFirst);
                c.h().a(Util5.getX(e, 1), Util5.getY(e, 1), touchSecond);
                updatePinch(touchFirst, touchSecond);
            }
            else {
                c.h().a(e.getX(), e.getY(), touchFirst);
                applyOffset(touchFirst);
            }
            return true;
        }
        return false;
    }
    // endregion

    public float getZoomLevel(int index) {
        return zoomLevels[index];
    }
}
