/*
 * Builds and drives the bottom-right control strip shown while a road or building is being placed:
 * OK, cancel, rotate and store-to-warehouse buttons, plus a hint panel with a text label. The
 * constructor creates every node and registers nine observers with the shared NotificationCenter.
 * Incoming "Action..." messages choose which buttons are shown, and "Notify..." messages switch OK
 * on or off as the placement changes. Button taps play a click, post a matching notification and
 * usually hide the layer. Observers are removed in onExit and added again by onEnter, and
 * panelPosition is re-run whenever rotate or warehouse visibility changes, because the hint
 * panel's x depends on them.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.CCComposite3Sprite;
import com.garsanex.android.island.util.CustomMenu;

import java.util.HashMap;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class MyTestPanel extends CCLayer {
	/**
	 * Horizontal spacing between neighbouring buttons, in unscaled units that are multiplied by
	 * display density.
	 */
	private static final int GAP = 80;
	/**
	 * Width of the hint panel background, also used to size its label and to offset the panel by
	 * half its width.
	 */
	private static final int PANEL_SIZE = 230;
	/**
	 * Margin of the buttons from the right and bottom screen edges, also used as the hint panel's
	 * y in the non-1 orientation.
	 */
	private static final int OFFSET = 40;
	/**
	 * Hint panel y in orientation 1, where the panel sits above the buttons instead of beside
	 * them.
	 */
	private static final int OFFSET_PORT = 100;
	
    private CCMenuItemSprite itemOk;
    private CCMenuItemSprite itemRoadCancel;
    private CCMenuItemSprite itemRotate;
    private CCMenuItemSprite itemWarehouse;
	private CCNode itemPanel;
	/**
	 * Holds all four buttons; hidePanel and showPanel switch its touch handling together with the
	 * layer's visibility.
	 */
	private CustomMenu _menu = new CustomMenu();
	
	/**
	 * Slot order is fixed: onExit removes indices 0 to 8 one by one, so adding an observer means
	 * growing the array and the removal list.
	 */
	private NotificationObserver[] observers;
	
	public MyTestPanel(){
		_menu.setPosition(0,0);
		addChild(_menu);


    	CGSize s = CCDirector.sharedDirector().winSize();
    	// Screen density scales every unscaled distance; at density 2, GAP 80 puts buttons 160
    	// pixels apart.
    	float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    	CCSprite spritePressed = CCSprite.sprite("setup_ok_normal.png", true);
    	CCSprite spriteSelected= CCSprite.sprite("setup_ok_pressed.png", true);
    	CCSprite blockSprite = CCSprite.sprite("setup_ok_disabled.png", true);
    	// Only OK gets a disabled image, so only its setIsEnabled(false) shows a distinct greyed
    	// look.
    	itemOk = CCMenuItemSprite.item(spritePressed, spriteSelected, blockSprite, new CallFuncDelegate() {
            public void invoke(Object _sender) {
                actionPlaceOk(_sender);
            }
    	}, "invoke");
    	// Buttons run right to left as cancel, OK, rotate, warehouse; at width 800 and scale 1
    	// their x values are 760, 680, 600 and 520, all at y 40.
    	itemOk.setPosition(s.width-((GAP+OFFSET)*scale), OFFSET*scale);
        itemOk.setScale(scale);
    	_menu.addChild(itemOk);
    	
    	CCSprite spritePressedRoadCancel = CCSprite.sprite("setup_cancel_normal.png", true);
    	CCSprite spriteSelectedRoadCancel = CCSprite.sprite("setup_cancel_pressed.png", true);
    	
    	itemRoadCancel = CCMenuItemSprite.item(spritePressedRoadCancel, spriteSelectedRoadCancel, new CallFuncDelegate() {
            public void invoke(Object _sender) {
                actionPlaceCancel(_sender);
            }
    	}, "invoke");
        itemRoadCancel.setPosition(s.width-((OFFSET)*scale), OFFSET*scale);
        itemRoadCancel.setScale(scale);
    	_menu.addChild(itemRoadCancel);
    	
    	CCSprite spritePressedRotate = CCSprite.sprite("setup_rotate_normal.png", true);
    	CCSprite spriteSelectedRotate = CCSprite.sprite("setup_rotate_pressed.png", true);
    	
    	itemRotate = CCMenuItemSprite.item(spritePressedRotate, spriteSelectedRotate, new CallFuncDelegate() {
            public void invoke(Object _sender) {
            	actionPlaceRotate(_sender);
            }
    	}, "invoke");
        itemRotate.setPosition(s.width-((GAP*2+OFFSET)*scale), OFFSET*scale);
        itemRotate.setScale(scale);
        
    	_menu.addChild(itemRotate);
        
    	CCSprite spritePressedWarehouse = CCSprite.sprite("gift_to_warehouse_button_normal.png");
    	CCSprite spriteSelectedWarehouse = CCSprite.sprite("gift_to_warehouse_button_press.png");
    	
    	itemWarehouse = CCMenuItemSprite.item(spritePressedWarehouse, spriteSelectedWarehouse, new CallFuncDelegate() {
            public void invoke(Object _sender) {
            	actionWarehouse(_sender);
            }
    	}, "invoke");
        itemWarehouse.setPosition(s.width-((GAP*3+OFFSET)*scale), OFFSET*scale);
        itemWarehouse.setScale(scale);
    	_menu.addChild(itemWarehouse);	
    	
    	String[] spriteNames = new String[3];
    	spriteNames[0] = "panel_left.png";
    	spriteNames[1] = "panel_center.png";
    	spriteNames[2] = "panel_right.png";
    	CCComposite3Sprite panel = new CCComposite3Sprite(spriteNames, PANEL_SIZE);

    	// Tag 1 marks the background; the label below uses tag 0, which setHintText relies on to
    	// find it.
    	panel.setTag(1);
    	panel.setAnchorPoint(0.5f, 0.5f);
    	panel.setScale(scale);

    	// The label starts with a single space and gets its real text only through setHintText.
    	CCLabel textLabel = CCLabel.makeLabel(" ", CGSize.make(PANEL_SIZE-5, panel.getContentSize().height),
                CCLabel.TextAlignment.CENTER, "DroidSansMono", 17, 1);
    	textLabel.setTag(0);
    	textLabel.setColor(ccColor3B.ccc3(0x57, 0x29, 0));
        textLabel.setAnchorPoint(0.5f, 0.5f);
        textLabel.setScale(scale);

    	// Groups background and label so one setPosition or setVisible moves or hides both.
    	itemPanel = CCNode.node();
    	itemPanel.setAnchorPoint(0.5f, 0.5f);
    	itemPanel.addChild(panel);
    	itemPanel.addChild(textLabel);
    	addChild(itemPanel);
    	
    	// Rotate and warehouse are visible here, so the first layout leaves room for all four
    	// buttons.
    	panelPosition(true, true);

        NotificationCenter dc = NotificationCenter.defaultCenter();
        
        
        observers = new NotificationObserver[9];
        
        observers[0] = new NotificationObserver("NotifyPlaceRoad") {
        	public void onMessage(Object sender, Object data) {
                // The data must be a non-null Integer; a null would throw when unboxed into the
                // int parameter.
                onNotifyPlaceRoad((Integer) data);
            }
        };
        dc.addObserver(observers[0]);

        observers[1] = new NotificationObserver("NotifyPlaceBuilding") {
        	@SuppressWarnings("unchecked")
        	public void onMessage(Object sender, Object data) {
                // The data must be a map holding at least an Integer "state"; see
                // onNotifyPlaceBuilding.
                onNotifyPlaceBuilding((HashMap<String, Object>) data);
            }
        };
        dc.addObserver(observers[1]);

        observers[2] = new NotificationObserver("ActionPlaceRoad") {
        	public void onMessage(Object sender, Object data) {
                onActionPlaceRoad();
            }
        };
        dc.addObserver(observers[2]);

        observers[3] = new NotificationObserver("ActionPlaceBuilding") {
        	public void onMessage(Object sender, Object data) {
                onActionPlaceBuilding();
            }
        };
        dc.addObserver(observers[3]);        
        
        observers[4] = new NotificationObserver("ActionRelocateBuilding") {
        	public void onMessage(Object sender, Object data) {
                onActionRelocateBuilding();
            }
        };
        dc.addObserver(observers[4]);

        observers[5] = new NotificationObserver("ActionRemoveStuff") {
        	public void onMessage(Object sender, Object data) {
                onActionRemoveStuff();
            }
        };
        dc.addObserver(observers[5]);
        
        observers[6] = new NotificationObserver("ActionSelectBuilding") {
        	public void onMessage(Object sender, Object data) {
                onActionSelectBuilding();
            }
        };
        dc.addObserver(observers[6]);
        
        observers[7] = new NotificationObserver("NotifySelectBuilding") {
        	public void onMessage(Object sender, Object data) {
                onNotifySelectBuilding();
            }
        };
        dc.addObserver(observers[7]);
        
        observers[8] = new NotificationObserver("NotifyOrientationChanged") {
        	public void onMessage(Object sender, Object data) {
                onOrientationChanged();
            }
        };
        dc.addObserver(observers[8]);		
	}
	
	/**
	 * Relays the current rotate and warehouse visibility so the hint panel keeps its gap after the
	 * screen size changes.
	 */
	private void onOrientationChanged() {
		panelPosition(itemRotate.getVisible(), itemWarehouse.getVisible());
		
    	CGSize s = CCDirector.sharedDirector().winSize();
    	float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        // Both branches place the buttons the same way, right-aligned to the new width, so only
        // winSize changes their result.
        if(WindowsManager.orientation() == 1){
        itemOk.setPosition(s.width-((GAP+OFFSET)*scale), OFFSET*scale);
        itemRoadCancel.setPosition(s.width-((OFFSET)*scale), OFFSET*scale);
        itemRotate.setPosition(s.width-((GAP*2+OFFSET)*scale), OFFSET*scale);
        itemWarehouse.setPosition(s.width-((GAP*3+OFFSET)*scale), OFFSET*scale);
        }
        else{
        itemOk.setPosition(s.width-((GAP+OFFSET)*scale), OFFSET*scale);
        itemRoadCancel.setPosition(s.width-((OFFSET)*scale), OFFSET*scale);
        itemRotate.setPosition(s.width-((GAP*2+OFFSET)*scale), OFFSET*scale);
        itemWarehouse.setPosition(s.width-((GAP*3+OFFSET)*scale), OFFSET*scale);
        }
	}

	/**
	 * Work is queued onto the GL view's thread, so the label changes later on the render thread
	 * and callers need not be on it.
	 */
	public void setHintText(final String hintText)
	{
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
		    	((CCLabel)itemPanel.getChildByTag(0)).setString(hintText);
		    	itemPanel.setVisible(true);
            }
        });
	}
	
	/**
	 * Queued like setHintText; panelPosition is not called, so the hint panel keeps its last
	 * position.
	 */
	public void showWarehouseButton()
	{
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                itemWarehouse.setVisible(true);
                itemWarehouse.setIsEnabled(true); 	
            }
        });
	}
	
    @Override 
    public void onExit() 
    {     
    	// Every observer is removed before super.onExit so no message reaches this layer once it
    	// has left the scene.
    	NotificationCenter dc = NotificationCenter.defaultCenter();
    	
    	dc.removeObserver(observers[0]);
    	dc.removeObserver(observers[1]);
    	dc.removeObserver(observers[2]);
    	dc.removeObserver(observers[3]);
    	dc.removeObserver(observers[4]);
    	dc.removeObserver(observers[5]);
    	dc.removeObserver(observers[6]);
    	dc.removeObserver(observers[7]);
    	dc.removeObserver(observers[8]);
    	
    	super.onExit();
    }
    
    @Override
	public void onEnter() 
    {
    	// Registers again on each entry, pairing with the removals in onExit.
    	addObservers();
    	super.onEnter();
    }
    
	protected void addObservers() {
		// Skips work when the array or any slot is still unset.
		if(observers == null)
			return;
    	NotificationCenter dc = NotificationCenter.defaultCenter();
		for(NotificationObserver observer : observers) {
			if(observer != null)
				dc.addObserver(observer);
		}
	}

	public void hidePanel()
    {
		// Touch is turned off as well as visibility so hidden buttons cannot take taps.
		_menu.setIsTouchEnabled(false);
        this.setVisible(false);
    }
    
    public void showPanel()
    {
    	_menu.setIsTouchEnabled(true);
        this.setVisible(true);
    }
    
    @SuppressWarnings("unused")
	public void actionPlaceOk(Object _sender)
    {
        // Unlike the other buttons, OK skips the tutorial check, so it works while the tutorial
        // runs.
        SoundSystem.playSound(R.raw.mouse_click);
        NotificationCenter dc = NotificationCenter.defaultCenter();
        dc.postNotification("ActionPlaceOk", null, null);
        hidePanel();
    }
    
    @SuppressWarnings("unused")
	public void actionPlaceCancel(Object _sender)
    {
        SoundSystem.playSound(R.raw.mouse_click);
        // The click still sounds, but cancel does nothing until the tutorial is over.
        if (!TutorialController.sharedController().isOver()) return;
        NotificationCenter dc = NotificationCenter.defaultCenter();
        dc.postNotification("ActionPlaceCancel", null, null);
        hidePanel();
    }
    
    @SuppressWarnings("unused")
	public void actionPlaceRotate(Object _sender)
    {
        SoundSystem.playSound(R.raw.mouse_click);
        if (!TutorialController.sharedController().isOver()) return;
        NotificationCenter dc = NotificationCenter.defaultCenter();
        // The panel stays open because rotating does not end placement.
        dc.postNotification("ActionPlaceRotate", null, null);
    }
    
    @SuppressWarnings("unused")
	public void actionWarehouse(Object _sender)
    {
        SoundSystem.playSound(R.raw.mouse_click);
        if (!TutorialController.sharedController().isOver()) return;
        // Posts the request and closes the panel; the move itself is left to whatever observes
        // "ActionStoreGiftToWarehouse".
        NotificationCenter.defaultCenter().postNotification("ActionStoreGiftToWarehouse", null, null);
        hidePanel();
    }
    
    /**
     * Road mode keeps only OK and cancel and hides the hint panel.
     */
    private void onActionPlaceRoad()
    {
        itemRotate.setVisible(false);
        itemRotate.setIsEnabled(false);
        
        itemWarehouse.setVisible(false);
        itemWarehouse.setIsEnabled(false);
        panelPosition(itemRotate.getVisible(), itemWarehouse.getVisible());
        itemPanel.setVisible(false);
        showPanel();
    }
    
    private void onActionRemoveStuff()
    {
        itemRotate.setVisible(false);
        itemRotate.setIsEnabled(false);
        
        itemWarehouse.setVisible(false);
        itemWarehouse.setIsEnabled(false);
        panelPosition(itemRotate.getVisible(), itemWarehouse.getVisible());
        
        itemPanel.setVisible(false);
        showPanel();
    }
    
    /**
     * OK stays disabled until "NotifySelectBuilding" arrives; hint panel visibility is left as it
     * was.
     */
    private void onActionSelectBuilding()
    { 
        itemRotate.setVisible(false);
        itemRotate.setIsEnabled(false);
        
        itemWarehouse.setVisible(false);
        itemWarehouse.setIsEnabled(false);
        panelPosition(itemRotate.getVisible(), itemWarehouse.getVisible());
        
        // onNotifySelectBuilding re-enables this once a building is chosen.
        itemOk.setIsEnabled(false);
        
        showPanel();
    }
    
    private void onActionPlaceBuilding()
    {
    	// The label text is set later on the GL thread, while the panel becomes visible at once
    	// with its previous text.
    	setHintText(Game.getStringById("placeLocationHint"));
    	
        itemPanel.setVisible(true);        
        showPanel();
    }
    
    private void onActionRelocateBuilding()
    {
        itemPanel.setVisible(true);
        setHintText(Game.getStringById("relocationHint"));       
        showPanel();
    }
    
    /**
     * Makes OK blink and moves the shared tutorial arrow above it when needArrow holds; otherwise
     * it stops the blink.
     */
    public void checkForTutorialBlink() {
        if (needArrow()){
        	Helpers.enableBlinkNode(itemOk);
        	float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        	CCNode arrow = TutorialController.sharedController().getArrow();
        	arrow.setAnchorPoint(0.0f, 0.0f);
        	// Passing false detaches the arrow from its old parent while keeping its actions, so
        	// it can be re-added here.
        	arrow.removeFromParentAndCleanup(false);
        	arrow.setScale(1);
        	this.addChild(arrow);
        	// The arrow sits an unscaled 33 above OK plus OK's scaled height; with OK at y 40,
        	// height 60 and scale 1.5, y is 40 + 33 + 90 = 163.
        	arrow.setPosition(itemOk.getPosition().x, itemOk.getPosition().y + (33 + itemOk.getContentSize().getHeight()*scale));
        } 
        else
        	Helpers.disableBlinkNode(itemOk);
    }
    
    private void onNotifyPlaceRoad(int value)
    {
        // 0 marks an invalid road spot, which disables OK and stops the blink; 1 enables OK and
        // may start the tutorial blink; other values are ignored.
        switch(value)
        {
        case 0:
        	itemOk.setIsEnabled(false);
        	Helpers.disableBlinkNode(itemOk);     
            break;
        case 1:
        	itemOk.setIsEnabled(true);
        	checkForTutorialBlink();
            break;
        default:
            break;
        }
    }
    
    @SuppressWarnings("unchecked")
	private void onNotifyPlaceBuilding(HashMap<String, Object> value)
    {
        // A missing or non-Integer "state" throws here, before any button changes.
        int state = (Integer)value.get("state");
        // The warehouse flag goes through a helper, while norotate below is read by a plain cast.
        boolean canMoveToWarehouse = AndroidHelpers.getBooleanValue(value.get("canMoveToWarehouse"));
        boolean noRotate = false;
        
        // A missing "norotate" unboxes null and a non-Boolean fails the cast; both are caught,
        // leaving rotation allowed.
        try{
        	noRotate = (Boolean)value.get("norotate");
        }
        catch(Exception e){
        	
        }
        
        switch(state)
        {
        case 0:
            itemOk.setIsEnabled(false);
            itemRotate.setIsEnabled(!noRotate);
            itemRotate.setVisible(!noRotate);
            
            itemWarehouse.setVisible(canMoveToWarehouse);
            itemWarehouse.setIsEnabled(canMoveToWarehouse); 
            // Passes rotate visibility as just set, so the hint panel makes room only for buttons
            // that are shown.
            panelPosition(itemRotate.getVisible(), canMoveToWarehouse);
            
            Helpers.disableBlinkNode(itemOk);    
            // Shows the map arrow over the building being placed, with zero offset, only when the
            // placing layer reports mode 3 and needArrow holds.
            if(MapPlacingLayer.instance().mode() == 3 && needArrow() )
            {
            	ServiceLocator.getMap().showArrow(MapPlacingLayer.instance().getBuilding(), CGSize.make(0.0f, 0.0f));
            }
            break;
        case 1:
            itemOk.setIsEnabled(true);
            itemRotate.setIsEnabled(!noRotate);
            itemRotate.setVisible(!noRotate);
            
            itemWarehouse.setVisible(canMoveToWarehouse);
            itemWarehouse.setIsEnabled(canMoveToWarehouse);
            panelPosition(itemRotate.getVisible(), canMoveToWarehouse);
            
            checkForTutorialBlink();
            break;
        // State 2 hides the whole layer and leaves the button states as they were.
        case 2:
            hidePanel();
            break;
        default:
            break;
        }
    }
    

	
    
	/**
	 * True only when the tutorial is at a build step, a building is being placed, and its name
	 * equals the step's building.
	 */
	private boolean needArrow()
	{
	    // is it tutorial build step
		Building b = MapPlacingLayer.instance().getBuilding();
	    if(!TutorialController.sharedController().isBuildStep() || b == null)
	    {
	        return false;
	    }
	    
	    // for building on current step
	    String tutorialBuilding=TutorialController.sharedController().buildingForCurrentStep();
	    // A null step building gives false instead of a failed comparison.
	    if(tutorialBuilding != null && b.name().equals(tutorialBuilding))
	    {   // show arrow
	        return true;
	    } else
	    {
	        return false; 
	    }
	}
	
    private void onNotifySelectBuilding()
    {			 
        // Pairs with onActionSelectBuilding, which turned OK off.
        itemOk.setIsEnabled(true); 
    }
    
    /**
     * Lets other code switch off OK without going through notifications.
     */
    public void  disableItemOk()
    {
        itemOk.setIsEnabled(false);
    }
    
    /**
     * Puts the hint panel's centre left of the leftmost visible button, where warehouse outranks
     * rotate and the rotate flag is ignored when warehouse is true.
     */
    private void panelPosition(boolean rotate, boolean warehouse){
    	CGSize s = CCDirector.sharedDirector().winSize();
    	float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        if(WindowsManager.orientation() == 1){
        	// Orientation 1 keeps the panel right-aligned, 15 scaled units from the edge, whatever
        	// buttons are shown.
        	float x = s.width - PANEL_SIZE*scale/2 - 15*scale;
        	itemPanel.setPosition(x, OFFSET_PORT*scale);
        }
        else{
        	float x = 0;
        	
        	if(warehouse){
        		// The panel needs to clear four button slots; at width 800 and scale 1, x is 800 -
        		// 360 - 115 = 325.
        		x = s.width - (GAP*4 + OFFSET)*scale - PANEL_SIZE*scale/2;
        	}
        	else if(rotate){
        		x = s.width - (GAP*3 + OFFSET)*scale - PANEL_SIZE*scale/2;
        	}
        	else{
        		x = s.width - (GAP*2 + OFFSET)*scale - PANEL_SIZE*scale/2;
        	}
        	
        	// A result right of centre is clamped to the middle; at width 1280 and scale 1 with
        	// warehouse, x is 805, so the panel goes to 640; otherwise, 325 in the 800 example
        	// becomes 365.
        	if(x > s.width/2)
        		itemPanel.setPosition(s.width/2, OFFSET*scale);
        	else
        		itemPanel.setPosition(x + OFFSET*scale, OFFSET*scale);
        }
    }

	/**
	 * Hides only the hint panel and leaves the buttons and menu touch as they are.
	 */
	public void hideHintPanel() {
		itemPanel.setVisible(false);
	}
    

}
