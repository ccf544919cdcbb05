/*
 * Shows the player's energy as a bar pinned to the top-right corner of the screen, with a
 * "current/max" label, a refill countdown and a plus marker, and opens a refill or hint alert when
 * the bar is tapped. The constructor builds the node tree once. After that the bar refreshes in
 * three ways: a one-second schedule while the layer is on screen, energy-change notifications, and
 * orientation notifications that move the main node. The energy observer is owned by the bar
 * subtree, so addEnergyBar and removeEnergyBar register and release it, and onEnter/onExit toggle
 * it while it exists.
 */
package com.garsanex.android.island.panels;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.WindowsManager;

import org.cocos2d.actions.CCProgressTimer;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class EnergyPanel extends CCLayer implements UpdateCallback
{
    /**
     * Cached values behind the label text; -1 never matches a real reading, so the next
     * updateEnergy always writes the label.
     */
    private int lastActionEnergy = -1;
    private int lastTotalEnergy = -1;
    private CCProgressTimer energyProgress;
    private CCLabel labelActionEnergy;
    private CCLabel labelEnergyTimer;
    private CCSprite refillItem;
    private CCSprite timeBar;
    private CCNode energyNode;
    private CCNode mainNode;
    /**
     * Observers registered in onEnter and removed in onExit; the energy observer is kept
     * separately because it exists only while the bar subtree does.
     */
    private NotificationObserver[] mObservers = new NotificationObserver[1];
    private NotificationObserver mEnergyObserver;
    private static final String XP_LABEL_FONTNAME = "fonts/Quicksand-Bold.ttf";

    public EnergyPanel()
    {
        
        // Only created here; it starts receiving orientation messages once onEnter runs
        // addObservers.
        mObservers[0] = new NotificationObserver("NotifyOrientationChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				onOrientationChanged();
			}
		};
		 // Builds the tree first, because onOrientationChanged positions mainNode and needs it to
		 // exist.
		 buildPanel();
	     onOrientationChanged();
    }
    private void onOrientationChanged(){
    	CGSize winSize = CCDirector.sharedDirector().winSize();
    	// mainNode is anchored at its top-right corner. In portrait it is pushed 35 * DENSITY past
    	// the right edge: a 720-wide window with DENSITY 2 gives x = 790.
    	if(WindowsManager.orientation()== Configuration.ORIENTATION_PORTRAIT)
    		mainNode.setPosition(winSize.width + 35 * Constants.DENSITY, winSize.height);
    	else
    		mainNode.setPosition(winSize.width, winSize.height);
    }
    private void buildPanel()
    {
    	// Discards any earlier main node and its children before a new tree is created.
    	removeChild(mainNode, true);
        CGSize winSize = CCDirector.sharedDirector().winSize();
        Resources r = CCDirector.sharedDirector().getActivity().getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        float scale = displayMetrics.density;
        
        mainNode = CCNode.node();
        mainNode.setAnchorPoint(1, 1);
        mainNode.setPosition(winSize.width, winSize.height);
        // Scaling by display density lets the child offsets below be written in
        // density-independent units: at density 2 the menu's (-240, -54) lands 480 px left of and
        // 108 px below the corner.
        mainNode.setScale(scale);
        addChild(mainNode);
        
        addEnergyBar();
    }
    
    public void addEnergyBar()
    {
    	// Calling this twice does nothing; a rebuild needs removeEnergyBar first, which clears
    	// energyNode.
    	if(energyNode!=null) return;
    	
    	energyNode = CCNode.node();
    	
    	energyNode.setAnchorPoint(0, 0);
		energyNode.setPosition(0, 0);
		mainNode.addChild(energyNode);
		
		CCMenu node = CCMenu.menu();
		node.setAnchorPoint(0, 0);
		node.setPosition(-240, -54);
		energyNode.addChild(node);
		
		// The empty-bar image serves as both the normal and the selected sprite, so the whole bar
		// acts as the tap target for refillEnergy.
		CCMenuItemSprite energyBar = CCMenuItemSprite.item(CCSprite.sprite("new_energybar_empty.png"), CCSprite.sprite("new_energybar_empty.png"),
				new CallFuncDelegate()
			    {
					public void invoke(Object b)
					{
						refillEnergy(b);
					}
			    }, "invoke");
		energyBar.setAnchorPoint(0, 0);
		energyBar.setPosition(0, 0);
		node.addChild(energyBar);
    	
    	energyProgress = CCProgressTimer.progress("new_energybar_full.png");
		energyProgress.setAnchorPoint( 0.5f, 0 );
		energyProgress.setPosition(energyBar.getContentSize().width/2, 3);
    	energyProgress.setType( CCProgressTimer.kCCProgressTimerTypeHorizontalBarLR  );
    	energyBar.addChild(energyProgress);
    	
    	CCSprite energyIcon = CCSprite.sprite("new_energybar_0.png");
    	energyIcon.setAnchorPoint(0, 0);
    	energyIcon.setPosition(11, 3);
    	energyBar.addChild(energyIcon);
    	
    	labelActionEnergy = CCLabel.makeLabel(" ",XP_LABEL_FONTNAME, 12);
    	labelActionEnergy.setAnchorPoint(0.5f, 0);
    	labelActionEnergy.setPosition(energyBar.getContentSize().width/2, 4);
    	energyBar.addChild(labelActionEnergy);
    	
    	timeBar = CCSprite.sprite("new_energybar_timer.png");
    	// The top-centre anchor at y = 1 makes the timer strip hang just below the bar.
    	timeBar.setAnchorPoint(0.5f, 1);
    	timeBar.setPosition(energyBar.getContentSize().width/2, 1);
    	energyBar.addChild(timeBar);
    	
    	labelEnergyTimer = CCLabel.makeLabel(" ",XP_LABEL_FONTNAME, 12);
    	labelEnergyTimer.setAnchorPoint(0.5f, 0);
    	labelEnergyTimer.setPosition(timeBar.getContentSize().width/2, 3);
    	labelEnergyTimer.setColor(ccColor3B.ccc3(255, 234, 117));
    	timeBar.addChild(labelEnergyTimer);
    	
    	refillItem = CCSprite.sprite("new_energybar_plus.png");
    	energyBar.addChild(refillItem);
    	refillItem.setAnchorPoint(1, 0.5f);
    	// Right-middle anchor keeps the plus marker 8 units inside the bar's right edge,
    	// vertically centred.
    	refillItem.setPosition(energyBar.getContentSize().width - 8, energyBar.getContentSize().height/2 + 1);
	        
	     
	    mEnergyObserver = new NotificationObserver("NotifyEnergyChanged") {
	        public void onMessage(Object sender, Object data) 
	        {
					// Notifications may arrive off the GL thread, so the refresh is queued onto
					// the OpenGL view's thread, where the label and sprite updates are made.
					CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() 
			    	{
					    public void run() 
					    {
					    	updateEnergy();
					    }
					});
	            }
	        };

	    NotificationCenter.defaultCenter().addObserver(mEnergyObserver);
	    
	    // Resets the cache so a rebuilt bar shows text at once even if the energy values did not
	    // change.
	    lastActionEnergy = -1;
	    lastTotalEnergy = -1;
	    updateEnergy();
    }
    
    public void removeEnergyBar()
    {
    	// Nulling the observer here makes onEnter/onExit skip it, and nulling energyNode turns
    	// updateEnergy into a no-op until the bar is added again.
    	if(energyNode==null) return;
		mainNode.removeChild(energyNode, true);
    	if(mEnergyObserver!= null){
    		NotificationCenter.defaultCenter().removeObserver(mEnergyObserver);
    		mEnergyObserver = null;
    	}
    	energyNode = null;
    }
    
    private void updateEnergy()
    {
    	// Also stops the scheduled and queued updates from touching sprites of a bar that has been
    	// removed.
    	if(energyNode==null) return;
    	ProfileStateSevice profile = ServiceLocator.getProfileState();
        
        int eng = (int)profile.getEnergy();
        int maxEng = (int)profile.maxEnergy();
        // Only rewrites the label text when either value changed, but the progress, timer and plus
        // marker are set on every call.
        if(eng != lastActionEnergy || maxEng != lastTotalEnergy)
        {
        	String strAction = String.format("%d/%d", eng, maxEng);
            labelActionEnergy.setString(strAction);
            lastActionEnergy = eng;
            lastTotalEnergy = maxEng;
        }
        
        // Fill ratio as a percentage: 7 of 20 energy gives 35.
        energyProgress.setPercentage(eng * 100.0f / maxEng);
        
        long timeTillRefill = ServiceLocator.getProfileState().timeTillRefill();
        // The countdown strip shows only while a refill is pending; zero or negative hides it.
        if(timeTillRefill > 0)
        {
        	timeBar.setVisible(true);
        	labelEnergyTimer.setString(AndroidHelpers.timeStr((int)timeTillRefill));
        }
        else timeBar.setVisible(false);
        
        // The plus marker shows only while energy is below the maximum.
        refillItem.setVisible(eng < maxEng);
    }
    
    @Override
    public void update(float arg0)
    {
    	// Runs every second once onEnter schedules it.
    	updateEnergy();
    	
    }
    
    
    @Override
	public void onExit()
	{
		// Mirrors onEnter: observers, the one-second schedule and the energy observer are
		// released, so a panel off screen gets no updates.
		removeObservers();
		super.onExit();

		this.unschedule(this);
		
		if(mEnergyObserver!=null)
	        NotificationCenter.defaultCenter().removeObserver(mEnergyObserver);
	}
	
	@Override
	public void onEnter()
	{
		addObservers();
		super.onEnter();
		
		schedule(this, 1.0f);
		
		if(mEnergyObserver!=null)
			NotificationCenter.defaultCenter().addObserver(mEnergyObserver);
	}
    
    public void refillEnergy(Object pSender)
    {
    	ProfileStateSevice profile = ServiceLocator.getProfileState();
    	int eng = (int)profile.getEnergy();
        int maxEng = (int)profile.maxEnergy();
    	
    	// Three cases: below level 5 with full energy shows an explanatory alert (level 3, 10/10);
    	// level 5 or above with full energy does nothing (level 7, 10/10); any level below max
    	// opens the fill alert (6/10).
    	if(profile.getLevel() < 5 && eng >= maxEng)
	    {
			Resources r = CCDirector.sharedDirector().getActivity().getResources();
			AlertLayer.showAlert(r.getString(R.string.actionEnergyTitle), r.getString(R.string.actionEnergyHint), r.getString(R.string.buttonCloseText),null);
	    }
	    else
	    {
	    	if(eng >= maxEng) return;
	     	WindowUtils.showFillActionEnergyAlert();
	    }
    }
    
    private void addObservers() {
        // The null checks guard the loops over mObservers.
        if(mObservers == null) return;

        for (NotificationObserver notification : mObservers) {
            NotificationCenter.defaultCenter().addObserver(notification);
        }
    }

    private void removeObservers() {
        if(mObservers == null) return;

        for (NotificationObserver notification : mObservers) {
            NotificationCenter.defaultCenter().removeObserver(notification);
        }
    }
}
