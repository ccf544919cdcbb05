/*
 * A gift building that hands out a fixed drop sequence on each collect and plays a timed seasonal
 * theme when tapped. getDrop builds the rewards from dropCounter and places them through
 * giveRewards. startCollecting sets disableTime 20 days ahead, which blocks placement and lets
 * updateStateTimeout move the building to status 8. Tapping starts the snow and theme sound
 * through startThemeTimer. resetThemeState ends the theme; it is called by the executor tick, or
 * by the registered updatable when the controller is dirty.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GiftBuilding extends Building {
	/**
	 * Counts drops handed out; at 0, setState backdates the start time and getDrop adds extra
	 * items.
	 */
	public int dropCounter = 0;
	private ScheduledThreadPoolExecutor themeTimer;
	
	/**
	 * Theme end in GameTimer time; while it is ahead of the current time the theme counts as
	 * running and isSellable returns true.
	 */
	private double themeEndTime;
	/**
	 * Epoch seconds until which the building counts as disabled; 0 means it is not disabled.
	 */
	private long disableTime = 0;
	private boolean isRepairing; 
    public GiftBuilding(IslandMap grid, String  objectId) {
        super(grid, objectId);
        // Every frame, a dirty game controller cancels any running theme.
        grid.addUpdatable(new Updatable() {
			
			@Override
			public void update2(float dt) {
			}
			
			@Override
			public void updateFrame() {
				if (ServiceLocator.getGameController().isDirty())
					resetThemeState();
			}
			
			@Override
			public void onReset() {
			}
		});
    }
    
    
   
    private void stopThemeExecutor()
    {
    	try {
    		if(themeTimer != null){
    			// shutdownNow cancels any pending tick, and nulling the field stops
    			// onThemeTimerTick from shutting the executor down again.
    			themeTimer.shutdownNow();
    			themeTimer = null;
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    private void resetThemeState(){
    	
    
    	if(IslandScene.getInstance().getSnowLayer() != null){
			try {
				IslandScene.getInstance().getSnowLayer().removeAllChildren(true);
				// Only when a snow layer exists does the end time move to now. That makes
				// isSellable false and lets startThemeTimer run again later.
				themeEndTime = GameTimer.getCurrentTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// Music restarts only if it is enabled and not already playing.
		if(!SoundManager.isMusicPlaying() && SoundManager.isMusicEnabled()){
			SoundManager.restartMusic();
			SoundManager.playMusic();
		}
		
		
		stopThemeExecutor();
    }
    
    @Override
    public boolean canRepair() {
        return false;
    } 
    
    @Override
    public boolean canUpgrade()
    {
        return false;
    }
    
    @Override
    public boolean clearSprites(){
    	// Status 8 is set by updateStateTimeout while the building is disabled.
    	return (status == 8);
    }
    
    @Override
    public void setStatus(int value) {
        // Statuses 1 and 5 are ignored and the current status stays.
        if ((value == 1) || (value == 5)) {
        	return;
        } else {
            super.setStatus(value);
        }
        
    }
    
    @Override
    public boolean isWorking() {
        return false;
    }
    
    
    @Override
    public boolean isBroken() {
        return false;
    }
    
    @Override
    public boolean needsWarehouse() {
        return false;
    }

    @Override
    public boolean isPlaceable() {
        // Placeable only after the disable window set by startCollecting has passed.
        return !isDisabled();
    }

    @Override
    public boolean canMove() {
        return false;
    }
    
    
    @Override
    public void onReset() {
        boolean ret = false;
        
        int mode = PlacementController.getInstance().getMode();
        // Placement modes 3, 4 and 5 ignore taps. Otherwise a running theme opens the building
        // menu and an idle one starts the theme.
        if ((mode == 3) || (mode == 5))
            ret = true;
        
        if (!ret && (mode != 4))
        {
        	if (isSellable())
        		ServiceLocator.getMapController().getLayerManager().showBuildingMenu(this);
        	else
        		startThemeTimer();
        }
    }
    
    public void saveThemeSetting(String soundName,boolean bLoopSound)
    {
    	// Only with music enabled is the background music stopped and the named sound played.
    	if(SoundManager.isMusicEnabled() == true){
	   		SoundManager.stopMusic();
	   		SoundManager.playLoopingSound(soundName,bLoopSound);
    	}
    	
    }
    
    private void startThemeTimer()
    {
    	// A theme whose end time has not yet passed is not restarted.
    	if(themeEndTime >= GameTimer.getCurrentTime())
    		return;
    	saveThemeSetting("new_year_theme",false);
    	IslandScene.getInstance().addDefaultSnow();
		
    	// The theme lasts 30 GameTimer units, and the executor tick first fires after 30000 ms.
    	// onThemeTimerTick shuts the executor down, so the fixed-rate schedule fires once.
    	themeEndTime =  GameTimer.getCurrentTime() + 30;
    	

    	themeTimer = new ScheduledThreadPoolExecutor(1);
		themeTimer.scheduleAtFixedRate(new Runnable() {
					public void run() {
						onThemeTimerTick();
					}
				},  30000, 30000, TimeUnit.MILLISECONDS);
		
		// Marking music as not playing lets the isMusicPlaying check in resetThemeState restart it
		// when the theme ends.
		SoundManager.setMusicPlaying(false);
		
    }
    
    @Override
    public boolean isSellable()
    {
    	return themeEndTime > GameTimer.getCurrentTime();
    }
    
    @Override
    public void setState(int value)
    {
    	super.setState(value);
    	// On the first cycle, stateStartTime is placed getCollectTime() - 2 time units in the
    	// past.
    	if (dropCounter == 0)
    		stateStartTime = GameTimer.getCurrentTime() - getCollectTime() + 2;
    }
    
    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();
        // Once the collect time has passed, a disabled building not yet at status 8 switches to
        // it, unless the controller is dirty.
        if (getElapsedTime() > getCollectTime()) {
            if ((isDisabled()) && (status != 8) && (!ServiceLocator.getGameController().isDirty())) {
                setStatus(8);

            } 
        }
    }
    
     
    @Override
    public int getClickSoundRes() {
        return R.raw.gift_open;
    }
    
    @Override
    public HashMap<String, Object> getDrop() {
    	// Every drop gives 2 shell and 1 pearl. The first call, at counter 0, also gives
    	// cert_staff_buff_2 and 3 pvp_perm_seastar, sets the counter to 1 (so it also gets
    	// money2), and leaves the counter at 2. golden_ring comes at counters 12, 24, 36 and so
    	// on. money2 comes when counter % 4 == 1 and the counter is below 38, that is at 1, 5,
    	// ..., 37.
    	ArrayList<HashMap<String, Object>> drops = new ArrayList<HashMap<String,Object>>();
        HashMap<String, Object> drop;
        
        drop = new HashMap<String, Object>();
        drop.put("type", "resource");
        drop.put("id", "shell");
        drop.put("count", 2);
        drops.add(drop);
        
        drop = new HashMap<String, Object>();
        drop.put("type", "resource");
        drop.put("id", "pearl");
        drop.put("count", 1);
        drops.add(drop);
        
        if (dropCounter == 0) {
        	dropCounter = 1;
        	
        	drop = new HashMap<String, Object>();
            drop.put("type", "resource");
            drop.put("id", "cert_staff_buff_2");
            drop.put("count", 1);
            drops.add(drop);

            drop = new HashMap<String, Object>();
            drop.put("type", "resource");
            drop.put("id", "pvp_perm_seastar");
            drop.put("count", 3);
            drops.add(drop);
        }
        
        if (dropCounter % 12 == 0) {
        	drop = new HashMap<String, Object>();
            drop.put("type", "resource");
            drop.put("id", "golden_ring");
            drop.put("count", 1);
            drops.add(drop);
        }
        
        if ((dropCounter % 4 == 1) && (dropCounter < 38)) {
        	drop = new HashMap<String, Object>();
            drop.put("type", "stat");
            drop.put("id", "money2");
            drop.put("count", 1);
            drops.add(drop);
        }
        
        dropCounter++;
        
        giveRewards(drops);
        // Rewards are already granted through giveRewards, so the returned map is always empty.
        return new HashMap<String, Object>();
    }
    
    private void giveRewards(ArrayList<HashMap<String, Object>> rewards) {
        for (HashMap<String, Object> reward : rewards) {
            String objectId = (String)reward.get("id");
            int count = CommonUtils.toInt(reward.get("count"));
            String type = (String)reward.get("type");
            // A stat reward named money2 is placed with type money2 instead of stat.
            if (type.equals("stat") && objectId.equals("money2"))
                type = "money2";
            
            ServiceLocator.getMapController().placeTile(count, type, objectId, getPosition());
            ServiceLocator.getUserProfile().addReward(reward);
        }
    }
    
    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> data = super.toSaveMap();
        data.put("dropCounter", dropCounter);
        data.put("disableTime", disableTime);
        data.put("mIsRepair", isRepairing);
        return data;
    }
    
    @Override
    public void loadSaveData(HashMap<String, Object> data) {
    	// dropCounter and disableTime share one try: a missing or mistyped dropCounter throws
    	// before disableTime is read, and both keep their previous values.
    	try {
	        dropCounter = (Integer)data.get("dropCounter");
	        disableTime = ((Number)data.get("disableTime")).longValue();
    	}catch (Exception e) {
    		e.printStackTrace();
		}
        isRepairing = CommonUtils.toBoolean(data.get("mIsRepair"));
        super.loadSaveData(data);
    }
    
    private void onThemeTimerTick(){
		// The tick runs on the executor thread, so the snow and music reset is posted with
		// runOnUiThread; the music is then restarted again if enabled.
		org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
		    public void run() {
		    	resetThemeState();
		
	    	   	try{
			   		if (SoundManager.isMusicEnabled()) {
						SoundManager.restartMusic();
						SoundManager.playMusic();
			   		}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
		    }
		});
		
		// Shutting the executor down from inside the tick ends the fixed-rate schedule after this
		// first run.
		try{
	    	if(themeTimer != null)
	    		themeTimer.shutdownNow();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void startCollecting() {
        // Disables the building for 20 days: 20 * 24 * 3600 = 1,728,000 seconds after the current
        // epoch second.
        disableTime = System.currentTimeMillis() / 1000 + 20 * 24 * 3600;
        super.startCollecting();
    }
    
    private boolean isDisabled() {
        return System.currentTimeMillis() / 1000 < disableTime;
    }
}
