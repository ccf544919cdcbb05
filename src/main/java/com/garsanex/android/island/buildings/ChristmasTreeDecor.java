/*
 * Runs a decorative Christmas tree that gives no rewards but shares the click effect: outside
 * placing modes 3 to 5, a click plays the holiday tune with 30 seconds of snowfall, or starts
 * relocation while that snow is still running. A scheduler fires after 30 seconds and posts
 * removeAdditionalEffects to the UI thread. That method also runs on guest-mode reset and on
 * removal from the game. It clears the snow node, resets mTimeToDisableSnow and restores the main
 * music. drop returns null, and canGivePresent is always false, so the tree can always be
 * destroyed.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ChristmasTreeDecor extends ChristmasTreeP{

	/**
	 * TimeSource time until which snow counts as active; it is read by canMove and
	 * specialBuildingClick.
	 */
	private double mTimeToDisableSnow;
	private ScheduledThreadPoolExecutor mExecutor;
	
	private void stopTimer(){
		try {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Setting mTimeToDisableSnow to now when the node is removed makes canMove false and allows a
	 * new snowfall.
	 */
	private void removeAdditionalEffects()
	{
		try {
			CCNode effectNode1 = MainScene.instance().getEffectsNode();
			CCNode effect = MainScene.instance().getObjfall("snowfall");

			if(effectNode1 != null && effect != null) {
				effectNode1.removeChild(effect, true);
				mTimeToDisableSnow = TimeSource.timeStatic();
			}
		}catch (Exception e){e.printStackTrace();}
	
		if (!SoundSystem.isMainThemePlaying()) {
			if (SoundSystem.isMusicOn()) {
				SoundSystem.stopNotMainMusic();
				SoundSystem.playMusic();
			}
		}
		
		stopTimer();
	}
	
	public ChristmasTreeDecor(LogicMap aMap, String aName) {
		super(aMap, aName);

		aMap.addSecondaryObject(new MapSecondaryObject() {
			@Override
			public void update(float deltaTime) {
			}

			@Override
			public void updatePerSecond() {					
			}

			@Override
			public void reset(){
				// Only in guest mode does a map reset clear this tree's snow and timer.
				if(ServiceLocator.getGameService().isGuestMode())
					removeAdditionalEffects();
			}
		});
	}

	@Override
	public boolean canBeCleaned() {
		return false;
	}

	@Override
	public boolean canPay() {
		return _status == 8;
	}

	@Override
	public void setStatus(int value) {
		// Statuses 1 and 5 are silently ignored.
		if(value != 1 && value != 5)
			super.setStatus(value);
	}

	@Override
	public boolean canDestroy() {
		// Always true, since canGivePresent returns false.
		return  !canGivePresent();
	}

	@Override
	public boolean canRepair() {
		return false;
	}

	@Override
	public boolean canWarehouseStore() {
		return true;
	}

	@Override
	public boolean isSpecialBuilding() {
		return true;
	}

	@Override
	public void onClick() {
		MapPlacingLayer layer = MapPlacingLayer.instance();
		int mode = layer.mode();
		
		boolean other_selling_mode = mode == 3 || mode == 5;
		if (other_selling_mode)
			return;

        if (mode == 4)
            return;
		
		if (canMove()) {
			ServiceLocator.getMap().getController().relocateBuildingBegan(this);
		}
		else {
			specialBuildingClick();
		}
	}

	@Override
	public int collectSoundId() {
		return R.raw.gift_open;
	}

	public void playMusicFile(String filename, boolean loop)
	{
		if(SoundSystem.isMusicOn()){
			SoundSystem.stopMusic();
			SoundSystem.playMusicFileWithName(filename, loop);
		}
	}

	private void specialBuildingClick(){

		// Starts nothing while the previous 30-second window is still open, so clicks cannot stack
		// executors.
		if(mTimeToDisableSnow < TimeSource.timeStatic()){

			playMusicFile("new_year_theme", false);
			MainScene.instance().startObjfall("snow.png", 500, 28, "snowfall");
			mTimeToDisableSnow = TimeSource.timeStatic() + 30.0;
			mExecutor = new ScheduledThreadPoolExecutor(1);

			// The first run fires after 30000 ms, and updateTimer then shuts the executor down, so
			// the repeat never runs.
			mExecutor.scheduleAtFixedRate(
					new Runnable() {
						@Override
						public void run()
						{
							updateTimer();
						}
					}, 30000, 30000, TimeUnit.MILLISECONDS);
			// Flags the main theme as stopped so cleanup knows to restart it.
			SoundSystem.setMainThemePlaying(false);
		}
	}

	@Override
	public boolean canGetBonus() {
		return false;
	}

	@Override
	public boolean canMove() {
		// True while the snow window is open or a snowfall node still exists.
		return mTimeToDisableSnow > TimeSource.timeStatic() || MainScene.instance().getObjfall("snowfall") != null;
	}

	@Override
	public boolean needShowInfo() {
		return false;
	}

	@Override
	public boolean canUpgrade() {
		return false;
	}

	@Override
	public boolean canBreak() {
		return false;
	}

	public static String type() { return "ChristmasTree2016"; }

	@Override
	public void update() {
		super.update();
	}

	@Override
	public HashMap<String, Object> drop() {
		// The decor gives no rewards, so drop returns null instead of a map.
		return null;
	}

	private void updateTimer() {
		// Runs on the scheduler thread, so scene and sound changes are posted to the UI thread.
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {

			public void run() {
				removeAdditionalEffects();
				try {
					if (SoundSystem.isMusicOn()) {
						SoundSystem.stopNotMainMusic();
						SoundSystem.playMusic();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});		
		try {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean canGivePresent() {
		return false;
	}

	public void onBuildingRemoveFromGame() {
		removeAdditionalEffects();
	};

}
