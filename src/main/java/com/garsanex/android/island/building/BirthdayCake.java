/*
 * Runs a birthday cake building that, when tapped, plays a looping birthday tune with a confetti
 * show and then restores normal music. A tap with no show running calls getExchangeRate, which
 * starts the tune, adds four confetti layers, sets nextSpawnTime ahead and schedules updateTimer
 * on a one-thread executor. While the show runs, isSellable is true and a tap selects the building
 * instead. updateTimer hands cleanup to the UI thread, where getOrigPrice clears the confetti,
 * resets nextSpawnTime and stops the executor. The cake also gives a single drop, tracked by the
 * saved dropCounter.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BirthdayCake extends Building
{
	private ScheduledThreadPoolExecutor updateExecutor;
	/**
	 * Stays 0 until the one-off drop is given, then becomes 1; it is saved so the drop happens
	 * only once.
	 */
	private int dropCounter = 0;
	
	/**
	 * GameTimer time at which the current show ends; while it lies ahead, isSellable is true and
	 * taps select the building.
	 */
	private double nextSpawnTime;
	
	private void stopUpdateExecutor()
	{
		try
		{
			if(updateExecutor != null)
			{
				updateExecutor.shutdownNow();
				updateExecutor = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the show: clears the confetti layer, moves nextSpawnTime to now so a new tap can start
	 * another show, restarts music if it is enabled but not playing, and stops the executor.
	 */
	private void getOrigPrice()
	{
		if(IslandScene.getInstance().getSnowLayer() != null)
		{
			try
			{
				IslandScene.getInstance().getSnowLayer().removeAllChildren(true);
				nextSpawnTime = GameTimer.getCurrentTime();
			}
			catch(Exception e)
			{
				Log.e("Map: ", "_effectsNode.cleanup() error");
				e.printStackTrace();
			}
		}
		
		if(!SoundManager.isMusicPlaying() && SoundManager.isMusicEnabled())
		{
			SoundManager.restartMusic();
			SoundManager.playMusic();
		}
		
		stopUpdateExecutor();
	}
	
	public BirthdayCake(IslandMap grid, String room)
	{
		super(grid, room);
		
		Updatable updatable = new Updatable()
		{
			@Override
			public void update2(float delta)
			{
			}
			
			@Override
			public void updateFrame()
			{
				// On each frame, a dirty game controller ends any running show.
				if(ServiceLocator.getGameController().isDirty())
				{
					getOrigPrice();
				}		
			}
			
			@Override
			public void onReset()
			{
			}
		};
		grid.addUpdatable(updatable);
	}
	
	@Override
	public boolean canRelocate()
	{
		return false;
	}
	
	@Override
	public boolean canUpgrade()
	{
		return false;
	}
	
	@Override
	public boolean isWorking()
	{
		return this.status == 8;
	}
	
	@Override
	public void setStatus(int status)
	{
		// Statuses 1 and 5 are ignored, so the cake never enters them.
		if(status == 1 || status == 5)
		{
			return;
		}
		super.setStatus(status);
	}
	
	@Override
	public boolean needsWarehouse()
	{
		return false;
	}
	
	@Override
	public boolean isBroken()
	{
		return false;
	}

	@Override
	public boolean hasProduction()
	{
		return false;
	}

	@Override	 
	public boolean isPlaceable()
	{
		return status != 8;
	}
	
	@Override
	public boolean canMove()
	{
		return false;
	}

	@Override
	public void onReset()
	{
		// No action in mode 4, or while dragging in modes 3 and 5.
		int m = PlacementController.getInstance().getMode();
		boolean dragging = m == 3 || m == 5;

		if(m == 4 || dragging) return;
		if(isSellable())
			ServiceLocator.getMapController().getLayerManager().selectBuilding(this);
		else
			getExchangeRate();
	}
	
	public void playMusic(String name, boolean remember)
	{
		if(SoundManager.isMusicEnabled())
		{
			SoundManager.stopMusic();
			SoundManager.playLoopingSound(name, remember);
		}
	}

	private void getExchangeRate()
	{
		if(nextSpawnTime < GameTimer.getCurrentTime())
		{
			playMusic("happybirthday", false);
			
			IslandScene.getInstance().addSnow("kon_blue.png",   125, 8);
			IslandScene.getInstance().addSnow("kon_green.png",  125, 8);
			IslandScene.getInstance().addSnow("kon_red.png",    125, 8);
			IslandScene.getInstance().addSnow("kon_yellow.png", 125, 8);
			
			// nextSpawnTime is set 10 ahead to match updateTimer's first run after 10000 ms.
			// setMusicPlaying(false) lets getOrigPrice later see the music as stopped and restart
			// it.
			nextSpawnTime = GameTimer.getCurrentTime() + 10;
			updateExecutor = new ScheduledThreadPoolExecutor(1);
			updateExecutor.scheduleAtFixedRate(new Runnable()
			{				
				@Override
				public void run()
				{
					updateTimer();
				}
			}, 10000, 10000, TimeUnit.MILLISECONDS);
			
			SoundManager.setMusicPlaying(false);
		}
	}

	@Override
	public boolean isSellable() {
		return nextSpawnTime > GameTimer.getCurrentTime();
	}

	@Override
	public void setState(int aState)
	{
		super.setState(aState);
		
		if(dropCounter == 0)
		{
		}
	}
	
	@Override
	public void updateStateTimeout()
	{
		super.updateStateTimeout();
		
		// Once the collect time has passed, the cake switches to status 8 unless the controller is
		// dirty or the drop was already given.
		if(getElapsedTime() > getCollectTime() && status != 8)
		{
			if (!ServiceLocator.getGameController().isDirty() && dropCounter != 1)
				setStatus(8);
		}
	}
	
	@Override
	public HashMap<String,Object> getDrop()
	{
		HashMap<String,Object> bonus = new HashMap<String, Object>();
		HashMap<String, Integer> resources = new HashMap<String, Integer>();
		
		Random rnd = new Random();
		// The first drop gives one roll_relocate_wonder and 10 to 15 money2, since nextInt(6)
		// yields 0 to 5. Later drops return an empty resources map and no money.
		if(dropCounter == 0)
		{
			resources.put("roll_relocate_wonder", 1);
			bonus.put("money2", 10 + rnd.nextInt(6));
			dropCounter = 1;
		}			
		
		if(resources != null) bonus.put("resources", resources);
		return bonus;
	}
	
	@Override
	public HashMap<String, Object> toSaveMap()
	{
		HashMap<String, Object> res = super.toSaveMap();
		
		res.put("dropCounter", dropCounter);
		
		return res;
	}

	@Override
	public void loadSaveData(HashMap<String, Object> savedData)
	{
		// A missing or non-Integer value leaves dropCounter at 0 after the exception is printed.
		try {dropCounter = (Integer) savedData.get("dropCounter");}
		catch (Exception e) {e.printStackTrace();}
		
		super.loadSaveData(savedData);		
	}
	
	private void updateTimer()
	{
		// Runs on the executor thread, so the cleanup and music restart are posted to the UI
		// thread. Shutting the executor down right after means the fixed-rate task fires only
		// once.
		Log.e("BirthdayCake", "updateTimer");
		org.cocos2d.h.c.h().b().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getOrigPrice();
				
				try
				{
					if(SoundManager.isMusicEnabled())
					{
						SoundManager.restartMusic();
						SoundManager.playMusic();
					}
				}
				catch (Exception e)
				{
					Log.e("BirthdayCake:", "");
					e.printStackTrace();
				}
				
			}
		});
		
		try
		{
			if(updateExecutor != null)
			{
				updateExecutor.shutdownNow();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	

}
