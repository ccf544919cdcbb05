/*
 * Shows a loading-screen progress bar that advances one stage on each "NotifyProgressChanged"
 * notification, as a share of the stage count.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;

import org.cocos2d.actions.CCProgressTimer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCSprite;

public class ProgressBarLayer extends CCLayer {
	private CCProgressTimer timer;
	private int _curStage;
	private int _numStages;
	
	/**
	 * Sets the stage count after the single-argument constructor has built the bar.
	 */
	public ProgressBarLayer(int numStages, int stage) {
		this(stage);
		setNumStages(numStages);
	}
	
	public ProgressBarLayer(int stage) {
		
        // The observer field initializer runs before this constructor body, so the observer
        // already exists here. onEnter registers it again and onExit removes it.
        NotificationCenter.defaultCenter().addObserver(observer);
        
		String path = "loadscreens/progressbar/";
		CCSprite bgSprite = CCSprite.sprite(path + "loadscreen_bar_bg.png");
        addChild(bgSprite);
        
        timer = CCProgressTimer.progress(path + "loadscreen_bar_full.png");
        timer.setType(2);
		timer.setPercentage(0);
		timer.setPosition(0,-1.25f);
		addChild(timer);
	}
	
    @Override
    public void onExit() {
        NotificationCenter.defaultCenter().removeObserver(observer);
        super.onExit();
    }
    
    @Override
    public void onEnter() {
        addObservers();
        super.onEnter();
    }
    
    
	protected void addObservers() {
	    if (observer == null) return;
	    NotificationCenter.defaultCenter().addObserver(observer);
	}
    
    private NotificationObserver observer = new NotificationObserver("NotifyProgressChanged") {
        @Override
        public void onMessage(Object sender, Object data) {
        	onProgressChanged();
        }
    };
    
    // advances one stage and updates the bar
    private void onProgressChanged() {
    	// With 4 stages, the first notification gives 1 / 4 * 100 = 25 percent.
    	if (_curStage <= _numStages) {
    		++_curStage;
    		timer.setPercentage(((float)_curStage / (float)_numStages) * 100);
    	}
    }
    
    public void setNumStages(int numStages) {
		_numStages = numStages;
	}
}
