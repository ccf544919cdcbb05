/*
 * Shows a column of buff gift box icons below the top-right corner of the screen. Each icon has a
 * clock badge and a countdown label, and tapping it opens the box's buff window. buildContent
 * rebuilds the whole menu from the profile's gift box manager on construction and on each gift-box
 * notification. Orientation and map-loaded notifications only move the menu. A shared-scheduler
 * entry calls update every second to refresh the labels kept in mTimers. hidePanel and showPanel
 * slide the layer out and back and toggle item input and the timer. cleanup releases the three
 * observers and the scheduler entry that the constructor sets up.
 */
package com.garsanex.android.island.panels;

import android.graphics.Bitmap;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.BuffGiftBox;
import com.garsanex.android.island.BuffGiftBoxManager;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.MarathonBuffWindow;
import com.garsanex.android.island.util.CustomMenu;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class GiftBoxPanel extends CCLayer implements UpdateCallback {
	private static final String LABEL_FONT = "DroidSansMono";
	
	private static final int panel_offset_x = 60;
	private static final float panel_anchor_x = 1.f;
	/**
	 * Read from the director's activity when the class is first loaded, so the activity must
	 * already be set at that point.
	 */
	private static final float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
	/**
	 * Vertical inset grows with density: density 2 gives round(62 + 12) = 74.
	 */
	private static final int panel_offset_y = Math.round(62 + scale * 6.f);
	private static final float panel_anchor_y = 1.f;
	
	
	private static final float timer_offset_y = 5.5f;
	private static final int timer_offset_x = -5;
	private static final float timer_anchor_x = 0.5f;
	private static final float timer_anchor_y = 0.5f;
	
	private static final float timerbg_anchor_x = 0.5f;
	private static final float timerbg_anchor_y = 0.5f;
	private static final int timerbg_offset_y = 5;
	private static final int timerbg_offset_x = 0;
	
	private boolean mActionsEnabed = true;
	
	/**
	 * Countdown labels keyed by box id; update iterates this map, so only labels from the latest
	 * build are refreshed.
	 */
	private HashMap<String, CCLabel> mTimers = new HashMap<String, CCLabel>();
	CCMenu menu;
	private HashMap<String, BuffGiftBox> mBoxes = new HashMap<String, BuffGiftBox>();
	
	// НОтификации
    private NotificationObserver mGiftBoxNotify;
    private NotificationObserver mOrientationChangedNotify;
    private NotificationObserver mMapLoadedNotify;
	
	public GiftBoxPanel()
	{
		mGiftBoxNotify = new NotificationObserver("NotificationGiftBoxChanged")
		{
			@Override
			public void onMessage(Object pSender, Object pData)
			{
				// The rebuild creates sprites from bitmaps, so it runs through GLResourceHelper
				// rather than directly in the notification callback.
				GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
					@Override
					public void perform(GL10 gl)
					{
						buildContent();						
					}
				});		
			}
		};
		
		NotificationCenter.defaultCenter().addObserver(mGiftBoxNotify);
		
		mOrientationChangedNotify = new NotificationObserver("NotifyOrientationChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				onOrientationChanged();
			}
		};
		NotificationCenter.defaultCenter().addObserver(mOrientationChangedNotify);
		
		mMapLoadedNotify = new NotificationObserver("NotifyMapLoaded") {
			@Override
			public void onMessage(Object sender, Object data) {
				onOrientationChanged();
			}
		};
		NotificationCenter.defaultCenter().addObserver(mMapLoadedNotify);
		
		buildContent();
		
		// Makes update fire every second on this panel.
		CCScheduler.sharedScheduler().schedule(this, this, 1, false);
	}
	private void onOrientationChanged(){
		CGSize s = CCDirector.sharedDirector().winSize();
		menu.setPosition(s.width - panel_offset_x * GraphicsManager.getStretchMultiplier(), s.height -  panel_offset_y * GraphicsManager.getStretchMultiplier());
	}
	private void buildContent()
	{
		CGSize s = CCDirector.sharedDirector().winSize();

    	mTimers.clear();
		// Clearing both the timer map and the children makes each build start from an empty menu
		// and label set.
		removeAllChildren(true);
	    this.mBoxes = ServiceLocator.getProfileState().getGiftBoxManager().getBoxes();
		
		menu = new CustomMenu();
		menu.setAnchorPoint(panel_anchor_x, panel_anchor_y);
		menu.setPosition(s.width - panel_offset_x * GraphicsManager.getStretchMultiplier(), s.height -  panel_offset_y * GraphicsManager.getStretchMultiplier());		
		float wOffset = 0;
        
		// Items are stacked downward. Each call returns the next item's y, so the order follows
		// the key order of the boxes map.
		for(String key : this.mBoxes.keySet())
		{
			wOffset = addEvent(wOffset, key);
		}
		
		if(menu.getChildren() != null)
		{
			addChild(menu);
			
			// Refreshes the labels straight away instead of waiting up to a second for the
			// scheduler.
			update(0);
		}
	}
	
	protected float addEvent(float wOffset, String str)
	{
		final BuffGiftBox box = this.mBoxes.get(str);
		HashMap<String, Object> box_info = BuffGiftBoxManager.getBoxInfo(box.getId());
		// The box info supplies the buff name used for the first countdown text and the icon file
		// name without its extension.
		String buff_name = (String) box_info.get("buff");
		String buff_icon = box_info.get("icon") + ".png";

		Bitmap im_n = ServiceLocator.getContentService().getImage(buff_icon);
		
		CCSprite spr_n = new CCSprite(im_n, null);
	
		// Both the normal and the selected sprite come from the same bitmap, so a tapped icon
		// looks unchanged; the tap goes to onEvent with this box.
		CCMenuItemSprite item = CCMenuItemSprite.item(spr_n, new CCSprite(im_n, null), null, new CallFuncDelegate()
	    {
		    public void invoke(Object b)
		    {
		        onEvent(b, box);
		    }
	    }, "invoke");
		item.setAnchorPoint(1,1);
		item.setPosition(0, wOffset);
		
		menu.addChild(item);
		
		float sp = 4 * scale;
		// With a 100-high icon and density 2, sp is 8 and the next item starts 100 * 2 + 8 = 208
		// lower.
		wOffset += -item.getContentSize().height * scale - sp;
		
		
		ccColor3B col = ccColor3B.ccc3(0, 0, 0);
        String time = "???";
        // "???" is kept when the buff is not active. Otherwise the remaining seconds are the
        // buff's end time minus now in seconds, and an empty formatted string becomes a single
        // space.
        if (ServiceLocator.getProfileState().getBuffsManager().isBuffActive(buff_name))
        {
            long end = ServiceLocator.getProfileState().getBuffsManager().getTimeEnd(buff_name) - System.currentTimeMillis()/1000L;
            time = Helpers.timeStr((int)end, true);
            if (time.length()<=0)
            {
                time = " ";
            }
        }
        
        CCNode node = CCNode.node();
        
        CCLabel label = CCLabel.makeLabel(time, LABEL_FONT, 13, 1);
        label.setColor(col);
        label.setAnchorPoint(timer_anchor_x, timer_anchor_y);
		label.setPosition(spr_n.getContentSize().width/2 + timer_offset_x * GraphicsManager.getStretchMultiplier(), -timer_offset_y * GraphicsManager.getStretchMultiplier() );
		label.setVisible(true);
		label.setScale(1.6f);
		// The label is registered under the box id so update can find the box again through the
		// gift box manager.
		this.mTimers.put(new String(box.getId()), label);
		
		CCSprite timePanelSprite = CCSprite.sprite("clock_panel.png");
        timePanelSprite.setAnchorPoint(timerbg_anchor_x, timerbg_anchor_y);
        timePanelSprite.setPosition(spr_n.getContentSize().width/2 + timerbg_offset_x * GraphicsManager.getStretchMultiplier(), -timerbg_offset_y * GraphicsManager.getStretchMultiplier());
        timePanelSprite.setScale(0.6f);
        node.addChild(timePanelSprite);
        node.addChild(label);
		// The badge and label share a wrapper node under the item, so they scale and move with the
		// icon.
		item.addChild(node);
		
		item.setScale(0.5f * scale);
		
		return wOffset;
	}
	
	public void onEvent(Object pSender, final BuffGiftBox box)
	{
		// Taps are ignored while the panel is hidden.
		if(!mActionsEnabed) return;	
		MarathonBuffWindow.show(box, true);
	}
	
	@Override
	public void update(float arg0)
	{
		for(String key :  this.mTimers.keySet())
		{
			CCLabel label = this.mTimers.get(key);
			BuffGiftBoxManager bgm = ServiceLocator.getProfileState().getGiftBoxManager();
			BuffGiftBox box = bgm.getBox(key);
			if(box != null)
			{
				// Only boxes with status 1 have their label refreshed, using the buff for the
				// current day.
				if (box.getStatus() == 1)
				{
					String buff = box.getBuffNameForCurrentDay();
					
					String time = "???";
					if (ServiceLocator.getProfileState().getBuffsManager().isBuffActive(buff))
					{
						long end = ServiceLocator.getProfileState().getBuffsManager().getTimeEnd(buff) - System.currentTimeMillis()/1000L;
						time = Helpers.timeStrSecond((int)end, true);
						if (time != null && time.length() > 0) 
						{
							// The label's grandparent is the menu item. The text changes only
							// while the label is still attached there, and it is re-centred on
							// that item's width because the text width changes.
							CCNode parent = label.getParent();
							if(parent !=  null)
							{
								CCNode handler = parent.getParent();
								if(handler != null)
								{
									label.setString(time);
									label.setPosition(handler.getContentSize().width/2 + timer_offset_x * GraphicsManager.getStretchMultiplier(), -timer_offset_y * GraphicsManager.getStretchMultiplier() );
								}
							}
						}
							
					}
				}
			}
		}
	}
	public void hidePanel(boolean anim)
	{
		mActionsEnabed = false;
		// Stops the panel's scheduled updates so hidden labels are not refreshed.
		this.unscheduleAllSelectors();
		if(menu != null && menu.getChildren() != null)
			for(CCNode child : menu.getChildren())
			{
				CCMenuItem item = (CCMenuItem)	child;
				item.setIsEnabled(false);
			}
		 // Slides the layer 200 * scale to the left, for example 400 at density 2.
		 moveTo(CGPoint.ccp(-200 * scale,0),anim);
	}
	
	public void showPanel(boolean anim)
	{
		this.unscheduleAllSelectors();
		if(menu != null && menu.getChildren() != null)
		{
			for(CCNode child : menu.getChildren())
			{
				CCMenuItem item = (CCMenuItem)	child;
				item.setIsEnabled(true);
			}
			// One-shot callback: it unschedules itself after 0.5 s, the same length as the slide,
			// then refreshes the labels and restarts the per-second timer.
			schedule( new UpdateCallback()
			{
				@Override
				public void update(float arg0)
				{
					GiftBoxPanel.this.unschedule(this);
					onPanelShowed();
				}
			}, 0.5f);
		}
		else
		{
			// With no items there is nothing to wait for, so the per-second timer resumes at once.
			CCScheduler.sharedScheduler().schedule(this, this, 1, false);
		}
		 moveTo(CGPoint.ccp(0, 0),anim);
		 mActionsEnabed = true;
	}
	protected void onPanelShowed()
	{
		update(0);
		CCScheduler.sharedScheduler().schedule(this, this, 1, false);
	}
	private void moveTo(CGPoint pos, boolean anim)
	{
		 if(anim)
		 {
			 // Stops a slide that is still running, so two moves do not act on the position at
			 // once.
			 this.stopAllActions();
			 runAction(CCMoveTo.action(0.5f, pos));
		 }
		 else
		 {
			 setPosition(pos);
		 }
	}
	
	@Override
	public void cleanup() {
		NotificationCenter.defaultCenter().removeObserver(mGiftBoxNotify);
		NotificationCenter.defaultCenter().removeObserver(mOrientationChangedNotify);
		NotificationCenter.defaultCenter().removeObserver(mMapLoadedNotify);
		// Drops the per-second entry the constructor placed on the shared scheduler.
		CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
		super.cleanup();
	}
	
	/**
	 * Observers and the scheduler entry are released in cleanup when the panel is discarded, and
	 * again here at garbage collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		NotificationCenter.defaultCenter().removeObserver(mGiftBoxNotify);
		NotificationCenter.defaultCenter().removeObserver(mOrientationChangedNotify);
		NotificationCenter.defaultCenter().removeObserver(mMapLoadedNotify);
		CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
		super.finalize();
	}
}
