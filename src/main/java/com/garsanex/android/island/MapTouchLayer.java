/*
 * Hosts the map's fixed render layers and turns touches on registered Hittable items into tap
 * actions. The constructor creates five TextureNodeCache layers plus a MapBorderLayer and
 * registers the caches by name with the resource loader; reset clears them by the same names. A
 * touch that lands on an item starts a short pending tap: a(float) counts dragTimer down,
 * d(MotionEvent) cancels it on movement beyond a density-scaled distance, and b(MotionEvent) fires
 * swimAnimName if the tap is still pending. listener receives update through tick and
 * updateEntities through a(float), and visit can also draw a colour-cell grid.
 */
package com.garsanex.android.island;

import android.os.Build;
import android.view.MotionEvent;

import com.garsanex.android.island.building2.BoundsListener;
import com.garsanex.android.island.building2.Hittable;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.render.TextureNodeCache;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.f;
import org.cocos2d.f.b;
import org.cocos2d.h.c;
import org.cocos2d.m.d;

public class MapTouchLayer extends b implements f {
    d touchPos = new d();
    d tempPoint = new d();
    /**
     * True while a tap on touchedItem is still pending. It is cleared by timeout, by movement or
     * on release, and while it is set, new touches are refused.
     */
    boolean dragging;
    d touchOrigin = new d();
    /**
     * Remaining time for the pending tap: set to 0.3 on touch begin and reduced by dt in a(float).
     */
    float dragTimer;

    private float density;

    /**
     * Hit-test list searched from index 0, so earlier items take precedence where they overlap;
     * addItemAt with front true puts an item first.
     */
    private ArrayList<Hittable> items;
    private IslandMap listener;

    public void setListener(IslandMap listener) {
        this.listener = listener;
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    private Hittable touchedItem;

    public MapTouchLayer() {
        // The Android display-metrics density, later used to scale the 5-unit movement tolerance
        // in d(MotionEvent).
        density = c.h().b().getResources().getDisplayMetrics().density;
        items = new ArrayList<Hittable>();

        // fixed layers, ordered by render order
        TextureNodeCache rootA = new TextureNodeCache(this, 0);
        // Each cache is registered under a fixed name so reset can reach it through the resource
        // loader; the integers 0 to 5 leave slot 1 for MapBorderLayer, between road_layer and
        // color_layer.
        ServiceLocator.getResourceLoader().putNode("road_layer", rootA);
        
        addChild(new MapBorderLayer(), 1);

        TextureNodeCache rootB = new TextureNodeCache(this, 2);
        ServiceLocator.getResourceLoader().putNode("color_layer", rootB);

        TextureNodeCache rootM = new TextureNodeCache(this, 3);
        ServiceLocator.getResourceLoader().putNode("human_layer", rootM);

        TextureNodeCache rootC = new TextureNodeCache(this, 4);
        ServiceLocator.getResourceLoader().putNode("opaque_layer", rootC);

        TextureNodeCache rootD = new TextureNodeCache(this, 5);
        ServiceLocator.getResourceLoader().putNode("status_layer", rootD);

        e(true);

        // a(float) handles dragTimer and updateEntities, while the callback scheduled with 1 calls
        // tick, which forwards to listener.update.
        scheduleUpdate();

        schedule(new f() {
            @Override
            public void a(float dt) {
                tick(dt);
            }
        }, 1);
    }

    public void reset() {
        // Dropping listener first stops tick and a(float) from forwarding updates while the caches
        // and the item list are emptied.
        listener = null;
        ServiceLocator.getResourceLoader().getNode("road_layer").clear();
        ServiceLocator.getResourceLoader().getNode("color_layer").clear();
        ServiceLocator.getResourceLoader().getNode("human_layer").clear();
        ServiceLocator.getResourceLoader().getNode("opaque_layer").clear();
        ServiceLocator.getResourceLoader().getNode("status_layer").clear();
        
        items.clear();
    }

    private void tick(float dt) {
        if (listener != null) listener.update(dt);
    }

    // region Overrides cocos2d-android
    @Override
    public void a(float dt) {
        // Once dt values sum past 0.3 after a touch began, dragTimer goes negative and the pending
        // tap is cancelled, so a long press never fires swimAnimName.
        if (dragging) {
            dragTimer -= dt;
            if (dragTimer < 0) dragging = false;
        }

        if (listener != null) {
            listener.updateEntities(dt);
        }
    }
    // endregion

    private BoundsListener mapListener;

    // region Overrides cocos2d-android
    @Override
    public void visit(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);

        gl.glEnable(GL10.GL_ALPHA_TEST);
        // Alpha testing with GL_GREATER 0.1 discards fragments whose alpha is 0.1 or less. Both
        // tests are switched off again after the children have been visited.
        gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);

        // The drawColorCells setting is cast to Boolean; when true, the grid is drawn before the
        // children.
        if (((Boolean) ServiceLocator.getSettingsReader().getValue("drawColorCells")).booleanValue())
            drawGrid(gl);
        super.visit(gl);

        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    @Override
    protected void g_() {
        org.cocos2d.c.d.b().a(this, 50, false);
    }

    // endregion

    // region Overrides cocos2d-android
    @Override
    public boolean a(MotionEvent event) {
        // touchedItem is cleared on every begin, so a refused or missed touch leaves no item for
        // b(MotionEvent) to act on.
        touchedItem = null;
        if (dragging || ServiceLocator.getGameController().isInputBlocked()) {
            return false;
        }

        // While the tutorial is unfinished and on step 0, 8, 11 or 12, a touch that passes the
        // first check only advances the tutorial and returns false, so no map item is hit.
        if(!TutorialManager.getInstance().isOver() 
        		&& (TutorialManager.getInstance().getCurrentStepId() == 0 
        		|| TutorialManager.getInstance().getCurrentStepId() == 8
        		|| TutorialManager.getInstance().getCurrentStepId() == 11
        		|| TutorialManager.getInstance().getCurrentStepId() == 12)){
        	TutorialManager.getInstance().advanceStep();
        	return false;
        }
        
        // map items ignore taps in these placement modes
        int mode = PlacementController.getInstance().getMode();
        if(mode == 5 || mode == 2
        		|| mode == 1 || mode == 6) return false;
        
        convertTouchToNodeSpace(event, touchPos);
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            Hittable item = items.get(i);
            // touchPos is in this layer's node space. The first item whose containsPoint accepts
            // it wins, and the method returns true; a miss on every item returns false.
            if (item.containsPoint(touchPos)) {
                touchedItem = item;

                dragTimer = 0.3f;
                dragging = true;
                // On API level 5 and above, the pointer index is taken by shifting the action by
                // ACTION_POINTER_ID_SHIFT, so the origin is recorded for the finger that went down
                // rather than always the first one.
                if (Build.VERSION.SDK_INT >= 5) {
                    int action = event.getAction();
                    int ptrID = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    
                    c.h().a(event.getX(ptrID), event.getY(ptrID), touchOrigin);
                } else
                    c.h().a(event.getX(), event.getY(), touchOrigin);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean b(MotionEvent event) {
        if (dragging) {
        	int mode = PlacementController.getInstance().getMode();
        	// in these placement modes releasing a touch does not activate the item
        	boolean acceptEvent = (mode == 3 || mode == 5);
        	
            // The tap fires only if the pending state survived until release, the mode is not one
            // of those two, and the event carries a single pointer.
            if (!acceptEvent && touchedItem != null && event.getPointerCount() == 1) {
                touchedItem.swimAnimName();
            }
        }
        // Cleared unconditionally so the next touch can begin, whether or not the tap fired.
        dragging = false;

        return false;
    }

    @Override
    public boolean c(MotionEvent event) {
        return b(event);
    }

    @Override
    public boolean d(MotionEvent event) {
        if (dragging) {
            d touchPoint = new d();

            c.h().a(event.getX(), event.getY(), touchPoint);

            // Tolerance is 5 per unit of density. With density 2, the pending tap survives moves
            // up to 10 on each axis, and a move of 12 along x cancels it.
            float epsilon = 5 * density;
            if (Math.abs(touchPoint.a - touchOrigin.a) > epsilon || Math.abs(touchPoint.b - touchOrigin.b) > epsilon) {
                dragging = false;
            }
        }

        return false;
    }
    // endregion

    public void addItem(Hittable item) {
        items.add(item);
    }

    public void addItemAt(Hittable item, boolean front) {
        int position = (front) ? 0 : items.size();
        items.add(position, item);
    }

    public void removeItem(Hittable item) {
        items.remove(item);
    }

    public void setMapListener(BoundsListener mapListener) {
        this.mapListener = mapListener;
    }

    public BoundsListener getMapListener() {
        return mapListener;
    }

    public void drawGrid(GL10 gl){
        // groupCellsByType returns null only when no grid state exists, and then nothing is drawn.
        HashMap<String, Object> cellsData = groupCellsByType(ServiceLocator.getGameController().getMapSize());

        if (cellsData == null) return;

        int numPointsV = ServiceLocator.getGridState().getWidth();

        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glLineWidth(1);

        d pp[] = new d[numPointsV * 2];

        int ii = 0;
        gl.glColor4f(0.5f, 0.0f, 0.0f, 0.5f);

        // Both line sets use the grid width as their count and span from 0 to width + 1 on the
        // other axis, with each endpoint converted by IsoUtils.toIsoWithOffset. The first set is
        // dark red and the second dark green, both at half alpha.
        for (int i = 0; i < numPointsV; i++) {
            d pp1 = d.c(0, i);
            d pp2 = d.c(numPointsV + 1, i);
            IsoUtils.toIsoWithOffset(pp1, pp1);
            IsoUtils.toIsoWithOffset(pp2, pp2);

            pp[ii++] = pp1;
            pp[ii++] = pp2;

            org.cocos2d.opengl.c.a(gl, pp1, pp2);
        }

        ii = 0;
        gl.glColor4f(0.0f, 0.5f, 0.0f, 0.5f);
        for (int i = 0; i < numPointsV; i++) {
            d pp1 = d.c(i, 0);
            d pp2 = d.c(i, numPointsV + 1);
            IsoUtils.toIsoWithOffset(pp1, pp1);
            IsoUtils.toIsoWithOffset(pp2, pp2);

            pp[ii++] = pp1;
            pp[ii++] = pp2;
            org.cocos2d.opengl.c.a(gl, pp1, pp2);
        }

        gl.glLineWidth(2);

        for (int i = 0; i < ServiceLocator.getGridState().getWidth(); i++) {
            for (int j = 0; j < ServiceLocator.getGridState().getHeight(); j++) {
                int type = ServiceLocator.getGridState().getCellType(i, j);
                int c = ServiceLocator.getGridState().getCellZone(i,j);
                float r,g,b;
                // Bits 0, 1 and 2 of the zone select the red, green and blue channels. Brightness
                // is 0.2, rising to 0.5 above 7 and 0.8 above 15, so zone 5 gives (0.2, 0, 0.2)
                // and zone 10 gives (0, 0.5, 0).
                r = c & 1;
                g = (c & 2)>>1;
                b = (c & 4)>>2;
                float a = 0.2f;
                if (c > 7)
                    a = 0.5f;
                if (c > 15)
                    a = 0.8f;
                r *= a;
                g *= a;
                b *= a;
                gl.glColor4f(r, g, b, 0.5f);

                // Only cells of type 1, 2 or 3 get a filled square; cells of other types show only
                // the lines.
                if (type == 1||type == 3||type == 2 ) drawRect(gl, 1, new ShortPoint(i, j));
            }
        }

        // Depth testing is turned back on because visit enabled it before calling drawGrid.
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    public void drawRect(GL10 gl, int w, ShortPoint p){
        // The four corners of a w by w square starting at p, in order around it, are converted to
        // isometric positions before being passed to org.cocos2d.opengl.c.a.
        d pp[] = new d[] {
                d.c(p.x,p.y),
                d.c(p.x + w,p.y),
                d.c(p.x + w,p.y + w),
                d.c(p.x,p.y + w)
        };

        for (int i=0;i<4;i++)
            IsoUtils.toIsoWithOffset(pp[i], pp[i]);

        org.cocos2d.opengl.c.a(gl, pp, 4, true);
    }

    private HashMap<String, Object> groupCellsByType(int size){
        // Maps each zone id, as a string, to the list of cells whose zone matches it, scanning the
        // whole grid once per zone. A repeated zone id replaces the earlier entry with an equal
        // list, and an empty zone list yields an empty, non-null map.
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (ServiceLocator.getGridState() == null) return null;

        for (int i=0;i<ServiceLocator.getGridState().getZones().size();i++){
            int type = ServiceLocator.getGridState().getZones().get(i);

            ArrayList<ShortPoint> items = new ArrayList<ShortPoint>();

            int limitX = ServiceLocator.getGridState().getWidth();
            int limitY = ServiceLocator.getGridState().getHeight();

            for (int x = 0; x < limitX; x++) {
                for (int y = 0; y < limitY; y++) {
                    int str = type;
                    if (str == ServiceLocator.getGridState().getCellZone(x, y)) {
                        items.add(new ShortPoint(x, y));
                    }
                }
            }

            result.put(String.valueOf(type), items);
        }

        return result;
    }

}
