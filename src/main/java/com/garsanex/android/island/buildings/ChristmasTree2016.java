/*
 * Runs a seasonal tree that gives rewards for a limited period and, when clicked, plays a holiday
 * tune with snowfall for 30 seconds. buildEnd opens the reward period, and update marks the tree
 * payable (status 8) once a collect cycle has passed inside that period. drop then picks and
 * applies a bonus chosen by _dropCounter. A click starts the snowfall and a single-thread
 * scheduler; after 30 seconds updateTimer posts removeAdditionalEffects to the UI thread.
 * mTimeToDisableSnow is shared by the click, canMove and cleanup code, so a tree with snow active
 * is relocated rather than restarted.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ChristmasTree2016 extends ChristmasTreeP{

	/**
	 * End of the reward period in epoch seconds; it stays 0 until an unlocked buildEnd, so
	 * canGivePresent is false before then.
	 */
	private long mDisableTime = 0;
	/**
	 * Number of drops so far, persisted; 0 means the first reward is still due, which also changes
	 * how setState sets the timer.
	 */
	public int _dropCounter = 0;
	/**
	 * TimeSource time until which the snow counts as running; it is reset to the current time when
	 * the effect is removed.
	 */
	private double mTimeToDisableSnow;
	private ScheduledThreadPoolExecutor mExecutor;
	private boolean mIsRepair;

	/**
	 * Seconds, not milliseconds: 20*24*60*60 = 1,728,000, which is 20 days on the
	 * currentTimeMillis()/1000 scale.
	 */
	private final static long WORK_TIME = (20*24*60*60);
	private final static int MONEY2_DROP_COUNT = 1;
	
	/**
	 * Clearing the field after shutdownNow lets the next snowfall click create a fresh executor.
	 */
	private void stopTimer(){
		try {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Removes the snowfall node and sets mTimeToDisableSnow to now, so canMove turns false and a
	 * later click can start snow again; then restores the main music and stops the timer.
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
	
		// The main theme is restarted only if something else was playing, which
		// specialBuildingClick signals through setMainThemePlaying(false).
		if (!SoundSystem.isMainThemePlaying()) {
			if (SoundSystem.isMusicOn()) {
				SoundSystem.stopNotMainMusic();
				SoundSystem.playMusic();
			}
		}
		
		stopTimer();
	}
	
	public ChristmasTree2016(LogicMap aMap, String aName) {
		super(aMap, aName);

		// Only reset does work: in guest mode it clears any snow or timer left by this tree.
		aMap.addSecondaryObject(new MapSecondaryObject() {
			@Override
			public void update(float deltaTime) {
			}

			@Override
			public void updatePerSecond() {					
			}

			@Override
			public void reset(){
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
		// Statuses 1 and 5 are dropped silently, so this tree can never enter them.
		if(value != 1 && value != 5)
			super.setStatus(value);
	}

	@Override
	public boolean canDestroy() {
		// Destroying is allowed only once the reward period is over or the farm is locked.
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
		
		// Modes 3, 4 and 5 ignore clicks entirely.
		boolean other_selling_mode = mode == 3 || mode == 5;
		if (other_selling_mode)
			return;

        if (mode == 4)
            return;
		
		// While snow is running a click starts relocation; otherwise it starts the snow.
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

		// Only starts when the previous 30-second window has passed, so repeated clicks do not
		// stack effects or executors.
		if(mTimeToDisableSnow < TimeSource.timeStatic()){

			playMusicFile("new_year_theme", false);
			MainScene.instance().startObjfall("snow.png", 500, 28, "snowfall");
			mTimeToDisableSnow = TimeSource.timeStatic() + 30.0;
			mExecutor = new ScheduledThreadPoolExecutor(1);

			// The first run fires after 30000 ms, matching the 30.0 seconds above; updateTimer
			// shuts the executor down, so the fixed-rate task runs once.
			mExecutor.scheduleAtFixedRate(
					new Runnable() {
						@Override
						public void run()
						{
							updateTimer();
						}
					}, 30000, 30000, TimeUnit.MILLISECONDS);
			SoundSystem.setMainThemePlaying(false);
		}
	}

	@Override
	public void setState(int state){
		super.setState(state);
		// Before the first drop, backdates _stateStartTime by collectTime() minus 2; for example,
		// with collectTime 3600 at time 10000 it becomes 6402.
		if(_dropCounter == 0)
			_stateStartTime = TimeSource.timeStatic()-collectTime()+2;
	}

	@Override
	public boolean canGetBonus() {
		return false;
	}

	@Override
	public boolean canMove() {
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
		
		if (mLockFarm) {
			return;
		}
		
		// Marks the tree payable only when the cycle time has passed, the period is open, it is
		// not already 8 and this is not a guest view.
		if(stateTime() > collectTime() && canGivePresent() && _status != 8  && !ServiceLocator.getGameService().isGuestMode()) {
			setStatus(8);
		}
	}

	@Override
	public HashMap<String, Object> drop() {
		// Trace: counter 0 gives the first reward and ends at 2, and later drop n runs with
		// counter n. Counters 5, 9, …, 37 (nine drops) give piastres, and every other drop gives
		// the common reward.
		String bonusId = "bonus_xmas_tree_2016_common_reward";
		if(_dropCounter == 0){
			bonusId = "bonus_xmas_tree_2016_first_reward";
			_dropCounter = 1;
		}
		else if((_dropCounter % 4 == 1) && _dropCounter < 2*19){
			bonusId = "bonus_xmas_tree_2016_piastres_reward";
		}
		_dropCounter += 1;

		Bonus bonus = Bonus.makeBonus(bonusId);
		
		ArrayList<BonusDropItem> items = bonus.apply();
		ServiceLocator.getBonuses().applyDropItems(items);
		ServiceLocator.getGameService().getCurrentMap().showBonuses(items,statusPosition());
		
		// Rewards are already applied and shown above, so an empty map is returned.
		return new HashMap<String, Object>();
	}

	/**
	 * First call returns _dropCounter/4 + 1 (counter 10 gives 3) and sets mIsRepair; later calls
	 * return 1.
	 */
	private int repairCount(){
		int repairs = 1;
		if(!mIsRepair){
			repairs =_dropCounter/4 + 1;
			mIsRepair = true;
		}
		return  repairs;
	}

	@Override
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dict = super.dictionary();
		dict.put("dropCounter", _dropCounter);
		dict.put("disableTime", mDisableTime);
		dict.put("mIsRepair", mIsRepair);
		return dict;
	}

	@Override
	public void loadFromDictionary(HashMap<String, Object> aDictionary) {
		try {
			// A missing or mistyped key throws here and skips the rest of the block; disableTime
			// is read through Number so both Integer and Long work.
			_dropCounter = (Integer)aDictionary.get("dropCounter");
			mDisableTime = ((Number)aDictionary.get("disableTime")).longValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIsRepair = AndroidHelpers.getBooleanValue(aDictionary.get("mIsRepair"));
		super.loadFromDictionary(aDictionary);
	}

	private void updateTimer() {
		// Runs on the scheduler thread, so scene and music changes are posted to the UI thread.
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
	@Override
	public void buildEnd() {
		if (!mLockFarm) {
			// A locked farm gets no reward period; otherwise the period ends 1,728,000 seconds
			// from now.
			mDisableTime = (System.currentTimeMillis()/1000) + WORK_TIME;
		}
		super.buildEnd();

	}
	
	private boolean canGivePresent() {
		// Compares epoch seconds against mDisableTime; a locked farm always returns false.
		boolean canGivePresent = (System.currentTimeMillis()/1000) < mDisableTime;
		if (mLockFarm) {
			canGivePresent = false;
		}
		return canGivePresent;
	}

	/**
	 * Clears any running snow and timer when the tree leaves the game.
	 */
	public void onBuildingRemoveFromGame() {
		removeAdditionalEffects();
	};

}
