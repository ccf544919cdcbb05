/*
 * Builds the island scene's node tree and switches it between two HUD arrangements. The
 * constructor stacks the zoomable map, a snow layer and worldLayer holding the HUD panels, then
 * publishes itself through the static instance. It wires shop open and close to two event
 * listeners, which onExit removes and onEnter adds again. overlayLayer is attached only by
 * switchToOverlay, which rebuilds a friends menu and toolbar on it, and switchToWorld swaps back,
 * with cityView moved between the two layers each time. Snow emitters are added to snowLayer on
 * request, and draw only forwards to a callback set through requestCapture.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.Analytics.SnowEmitter;
import com.garsanex.android.island.dialogs.ShopDialog;
import com.garsanex.android.island.hud.BuffPanel;
import com.garsanex.android.island.hud.EnergyBarWidget;
import com.garsanex.android.island.hud.ServicePanel;
import com.garsanex.android.island.render.ScreenshotNode;
import com.garsanex.android.island.services.ServiceLocator;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.h.f;
import org.cocos2d.m.d;
import org.cocos2d.m.k;

public class IslandScene extends ScreenshotNode
{
    /**
     * Set by the constructor, so it refers to the most recently built scene and stays null until
     * one exists.
     */
    static IslandScene instance = null;
    ZoomableMapLayer mapLayer;
    f snowLayer;
    f worldLayer;
    f overlayLayer;
    private EventsPanelLayer gridLayer;
    private BuffPanel hudLayer;
    private MainPanel shopPanel;
    private IslandInfoPanel sidePanel;
    private ServicePanel toolbar;

    private EnergyBarWidget cityView;
    private ShopDialog shopController;
    PlacementPanel cameraController;

    /**
     * Holds the two shop listeners so onExit can remove exactly these objects and
     * registerListeners can add the same objects again.
     */
    private EventListener[] actionListeners;

    public interface DrawCallback {
        void onDraw();
    }
    private DrawCallback drawCallback;

    public static IslandScene getInstance() {
        return instance;
    }

    public PlacementPanel getCameraController() {
        return cameraController;
    }

    public IslandInfoPanel getSidePanel() {
		return sidePanel;
	}

    public MainPanel getShopPanel() {
        return shopPanel;
    }
    
    public ShopDialog getShopController() {
        return shopController;
    }

    public ServicePanel getToolbar() {
        return toolbar;
    }

    public EnergyBarWidget getCityView() {
        return cityView;
    }
    

    public void switchToWorld()
    {
        // cityView is detached with false before the bulk removal below, which keeps it out of
        // removeAllChildren(true) so the same widget can be reattached to worldLayer.
        overlayLayer.removeChild(cityView, false);

        removeChild(overlayLayer, false);
        overlayLayer.removeAllChildren(true);

        addChild(worldLayer);
        worldLayer.addChild(cityView);
    }

    public void switchToOverlay() {
        // cityView is removed from both layers because either one may hold it when this runs.
        worldLayer.removeChild(cityView, false);
        overlayLayer.removeChild(cityView, false);

        removeChild(worldLayer, false);
        removeChild(overlayLayer, false);
        // overlayLayer is reattached and emptied, then refilled with a new FriendsMenuLayer and a
        // ServicePanel built with true on every call, so no widget from an earlier overlay visit
        // is reused.
        addChild(overlayLayer);
        overlayLayer.removeAllChildren(true);

        FriendsMenuLayer friendsLayer = new FriendsMenuLayer();
        overlayLayer.addChild(friendsLayer);

        ServicePanel friendsToolbar = new ServicePanel(true);
        overlayLayer.addChild(friendsToolbar);

        // cityView is added last, after the friends widgets, in overlayLayer's children.
        overlayLayer.addChild(cityView);
    }


    public IslandScene()
    {
        instance = this;

        mapLayer = new ZoomableMapLayer();
        addChild(mapLayer);

        snowLayer = f.node();
        addChild(snowLayer);

        worldLayer = f.node();
        addChild(worldLayer);

        // overlayLayer is created but not attached here; only switchToOverlay adds it to the
        // scene.
        overlayLayer = f.node();

        gridLayer = new EventsPanelLayer();
        worldLayer.addChild(gridLayer);

        hudLayer = new BuffPanel();
        worldLayer.addChild(hudLayer);

        shopPanel = new MainPanel();
        worldLayer.addChild(shopPanel);

        sidePanel = new IslandInfoPanel(true);
        worldLayer.addChild(sidePanel);
        // Fired right after sidePanel is attached, and again at the end of the constructor once
        // the shop listeners are registered.
        EventBus.getInstance().notifyListeners("NotifyProgressChanged", null, null);

        toolbar = new ServicePanel();
        worldLayer.addChild(toolbar);

        cityView = new EnergyBarWidget();
        worldLayer.addChild(cityView);

        shopController = new ShopDialog();
        cameraController = new PlacementPanel();
        addChild(cameraController);

        // shopPanel.showPanel is called with false here, while the shop handlers below use true;
        // the camera controller starts hidden.
        shopPanel.showPanel(false);
        cameraController.hidePanel();
        
        actionListeners = new EventListener[2];
        
        // Index 0 runs openShop and index 1 runs closeShop; onExit removes them by these
        // positions.
        actionListeners[0] = new EventListener("ActionShowShop") {
        			@Override
        			public void onEvent(Object sender, Object args) {
        				openShop();
        			} 
        		};
        		
        actionListeners[1] = new EventListener("ActionHideShop") {
    			@Override
    			public void onEvent(Object sender, Object args) {
    				closeShop();
    			} 
    		};
    		
        EventBus eBus = EventBus.getInstance();
        eBus.addListener(actionListeners[0]);
        eBus.addListener(actionListeners[1]);
        
        eBus.notifyListeners("NotifyProgressChanged", null, null);
    }

    @Override
    public void onExit()
    {
	    	EventBus eBus = EventBus.getInstance();
	    	eBus.removeListener(actionListeners[0]);
	    	eBus.removeListener(actionListeners[1]);
    		
        super.onExit();
    }
    
    @Override
    public void onEnter()
    {
    		registerListeners();
    		
        super.onEnter();
    }
    
    protected void registerListeners(){
    		// Skips a null array or null entries, then adds each listener to the bus.
    		if(actionListeners != null){
    			EventBus eBus = EventBus.getInstance();
    	        
    	        for(EventListener listener: actionListeners){
    	        		if(listener != null){
    	        			eBus.addListener(listener);
    	        		}
    	        }
    		}
    }

    @Override
    public void draw(GL10 gl) {
        if (drawCallback != null) {
            drawCallback.onDraw();
        }
    }

    public void requestCapture(DrawCallback callback) {
        drawCallback = callback;
    }

    /**
     * Hides the persistent shop panel before showing the dialog; closeShop reverses both steps in
     * the same order.
     */
    private void openShop()
    {
        shopPanel.hidePanel(true);
        shopController.show();
    }

    private void closeShop()
    {
        shopPanel.showPanel(true);
        shopController.hide();
    }

    public void addDefaultSnow()
    {
        float snowForce2 = 0.4f;
	   	// Nothing is created when the resource loader reports snow disabled. The count passed to
	   	// SnowEmitter.create is 500 scaled by the a value of c.h().i(): at 480 or below the factor
	   	// is 0.4, above 480 and below 1280 it is a × 0.4 / 480, and from 1280 on it stays 1. For
	   	// example, a = 800 gives 800 × 0.4 / 480 ≈ 0.667, so 500 becomes 333 after the int cast.
	   	if (ServiceLocator.getResourceLoader().isSnowEnabled())
	   	{
	        float screenScale = org.cocos2d.h.c.h().i().a;
	        float scaleMul = 1;
	        if(screenScale<=480)
	            scaleMul = snowForce2;
	        else if(screenScale>480 && screenScale<1280)
	            scaleMul = screenScale*snowForce2/480;
	        org.cocos2d.i.c snow = SnowEmitter.create((int)(500*scaleMul));
	        float height = org.cocos2d.h.c.h().i().c();
	        float width = org.cocos2d.h.c.h().i().b();
	        // The emitter is placed at half of width and 95 above height; the point passed to a
	        // next uses the same x at height itself.
	        snow.setPosition(d.c(width/2, 95+height));
	        snow.a(d.c(width/2, height));
	        snow.u(1.0f);
	        snow.l(2.0f);
	        snow.t(26.0f);
	        snow.b(d.c(0.0f, -10.0f));
	        snow.r(100.0f);
	        snow.s(50.0f);
	
	        k color = new k();
	        color.a = 1;
	        color.b = 1;
	        color.c = 1;
	        color.d = 1;
	        snow.a(color);
	
	        k endColor = new k();
	        endColor.a = 0.5f;
	        endColor.b = 0.5f;
	        endColor.c = 0.5f;
	        endColor.d = 0.5f;
	        snow.c(endColor);
	        snow.m(snow.a()/snow.c());
	
	        // The texture is looked up under the name snow.png, and the emitter is added to
	        // snowLayer, so repeated calls stack emitters.
	        snow.a(org.cocos2d.h.k.a().a("snow.png"));
	
	        snowLayer.addChild(snow);
	   	}
    }
    
    
    /**
     * Same setup as addDefaultSnow, except that count replaces 500, speed replaces 26 in the call
     * to t, and snowTexture replaces snow.png. The same scaling applies, so count 300 with an a of
     * 320 gives 120.
     */
    public void addSnow(String snowTexture, int count, int speed)
    {
        float snowForce2 = 0.4f;
       	if (ServiceLocator.getResourceLoader().isSnowEnabled())
       	{
        float screenScale = org.cocos2d.h.c.h().i().a;
        float scaleMul = 1;
        if(screenScale<=480)
            scaleMul = snowForce2;
        else if(screenScale>480 && screenScale<1280)
            scaleMul = screenScale*snowForce2/480;
        org.cocos2d.i.c snow = SnowEmitter.create((int)(count*scaleMul));
        float height = org.cocos2d.h.c.h().i().c();
        float width = org.cocos2d.h.c.h().i().b();
        snow.setPosition(d.c(width/2, 95+height));
        snow.a(d.c(width/2, height));
        snow.u(1.0f);
        snow.l(2.0f);
        snow.t(speed);
        snow.b(d.c(0.0f, -10.0f));
        snow.r(100.0f);
        snow.s(50.0f);

        k color = new k();
        color.a = 1;
        color.b = 1;
        color.c = 1;
        color.d = 1;
        snow.a(color);

        k endColor = new k();
        endColor.a = 0.5f;
        endColor.b = 0.5f;
        endColor.c = 0.5f;
        endColor.d = 0.5f;
        snow.c(endColor);
        snow.m(snow.a()/snow.c());

        snow.a(org.cocos2d.h.k.a().a(snowTexture));

        snowLayer.addChild(snow);
       	}
    }
    
    public f getSnowLayer() {
        return snowLayer;
    }
    
    public ZoomableMapLayer getMapLayer() {
        return mapLayer;
    }
    
    public EventsPanelLayer getGridLayer() {
        return gridLayer;
    }
}
