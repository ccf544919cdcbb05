/*
 * Shows the in-battle PvP window: a weapon grid split across two tabs of nine, ally and enemy
 * fighter lists with HP bars, target headers with buffs, and countdowns to battle start and end.
 * show opens at most one instance, pausing the cocos2d director, and the window then builds itself
 * from battle data that is either passed in or fetched with requestBattleStatus. A one-thread
 * executor ticks every second and posts to the UI thread, where it refreshes the countdowns and
 * weapon cooldowns and, every sixtieth tick, polls the server for fresh status. A hit goes from a
 * weapon cell through WeaponInfoWindow to actionKick, whose response replaces mData, redraws the
 * fighters, applies server cooldowns and may close the window into the result window. Shared state
 * is mData, the two selected target ids, the active tab, the cooldown timer lists and the block
 * and kick flags; onDialogDismiss tears this down when the window closes.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Weapon;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WeaponInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * Extends WindowDialog, whose dialog() supplies the Android dialog in which every view here is
 * looked up; mParams carries the constructor arguments to the build step.
 */
public class PvPBattleWindow extends WindowDialog {
	/**
	 * Cells per weapon column: the grid is laid out as vertical columns of three, so a
	 * tab-relative index i sits in column i / 3 at cell i % 3.
	 */
	private static final int LINES_COUNT = 3;
	private static final int TAB_COUNT = 2;
	/**
	 * Number of one-second ticks between status polls, so the server is asked about once a minute.
	 */
	private static final int TICK_TIMER_REQUEST = 60;
	/**
	 * Seconds a hit request may stay pending after the battle has started before the tick shows
	 * the blocking overlay for it.
	 */
	private static final int TICK_TIMER_DELAY_FOR_BLOCK_ON_HIT_REQUEST = 1;
	
	/**
	 * Latest battle data; replaced by every successful status poll and hit response, and read by
	 * the fighter, HP and avatar code.
	 */
	private HashMap<String, Object> mData;
	private LinearLayout mWeaponLayout;
	private ProgressBar mHpBarAllies;
	private ProgressBar mHpBarEnemies;
	private LinearLayout mFightersAlliesLayout;
	private LinearLayout mFightersEnemiesLayout;
	private TextView mAllyText;
	private TextView mEnemyText;
	private RelativeLayout mBlockLayout;
	/**
	 * Follows the visibility of mBlockLayout; while true, tab switches and weapon cell taps are
	 * ignored.
	 */
	private boolean mBlock;
	private RelativeLayout mAvatar;
	private PvPManager mPvPManager;
	private String _battleId;
	/**
	 * True until the first fighter render picks a target: the ally target becomes the local
	 * player's own row and the enemy target a random enemy.
	 */
	private boolean mAllyTargetInit = true;
	private boolean mEnemyTargetInit = true;
	/**
	 * User ids of the selected ally and enemy; the enemy id is sent with each hit, and both drive
	 * the HP bars, headers and target borders.
	 */
	private String mAllyTargetUserId = "";
	private String mEnemyTargetUserId ="";
	private ScheduledThreadPoolExecutor mExecutorLocal;
	/**
	 * Epoch second at which the battle starts; before it the grid stays blocked behind the start
	 * countdown.
	 */
	private int mTimeShift;
	/**
	 * Epoch second at which the battle ends; once the tick passes it, the window closes and the
	 * PvP's own window opens.
	 */
	private int mTimeEnd;
	/**
	 * Counts ticks toward TICK_TIMER_REQUEST and drops back to zero at each poll.
	 */
	private int mTickTimer;
	/**
	 * All weapons of this PvP in order; tab 0 shows entries 0 to 8 and tab 1 entries 9 to 17.
	 */
	private ArrayList<Weapon> mWeapons;
	private Params mParams;
	/**
	 * Cells whose cooldown is counted down, each a map of index (column), line (cell in that
	 * column) and weaponIndex (tab-relative); positions are only valid for the grid of the active
	 * tab.
	 */
	private ArrayList<HashMap<String, Object>> mCoolDownTimer = new ArrayList<HashMap<String, Object>>();
	/**
	 * Entries found finished during a pass over mCoolDownTimer, removed after the loop so that
	 * list is not changed while it is walked.
	 */
	private ArrayList<HashMap<String, Object>> mCoolDownTimerToRemove = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set on the UI thread when a hit request starts and cleared when it answers; blocks further
	 * hits and tab switches meanwhile.
	 */
	private boolean mKickInProgress;
	private String mPvPId;
	/**
	 * Set once the local player's row shows zero HP; updateTimer then keeps the grid blocked
	 * behind the dead banner.
	 */
	private boolean mPlayerIsDead;
	private int mActiveTab = 0;
	private HorizontalScrollView mScroll;
	private ImageView mArrowLeft;
	private ImageView mArrowRight;
	/**
	 * Display density, used to turn the 15 dp buff icon size into pixels.
	 */
	float mScale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
	
	/**
	 * Guards against a second battle window; cleared on dismissal and on a failed init.
	 */
	private static boolean showed = false;
	/**
	 * Set while a buff, reload or damage animation plays, so the tick skips the countdown and
	 * cooldown refresh.
	 */
	private boolean timerDisabled = false;
	/**
	 * Rounded epoch second at which the pending hit request was started.
	 */
	private long mTimeHitRequest;
	
	/**
	 * Opens the window unless one is already showing. Touch dispatch to the game scene is switched
	 * off and the director paused first, and the window is built in a Runnable posted to the GL
	 * view so construction runs on the UI thread. sendRequest chooses between fetching fresh
	 * battle status and using data as given.
	 */
	public static void show(final String pvpId, final String battleId, final HashMap<String, Object> data,  final boolean sendRequest){
		if(showed)
			return;
				
		showed = true;
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			public void run() {
				new PvPBattleWindow(pvpId, battleId, data, sendRequest);
			}
		});		
	}
	
	/**
	 * Keeps the arguments in mParams and starts the inherited dialog build; createLandScapeDialog
	 * reads them back from mParams.
	 */
	public PvPBattleWindow(final String pvpId, final String battleId, final HashMap<String, Object> data, boolean needSendRequest){
		mParams = new Params(pvpId, battleId, data, needSendRequest);
		createDialog();
	}
	
	@Override
	public void initDialogFail()
	{
		super.initDialogFail();
		// Frees the single-instance guard so a later show call can open the window again.
		showed = false;
	}
	
	/**
	 * Sets the ids and manager, builds mWeapons from the PvP's current weapons and installs the
	 * layout before any battle data is known. With needSendRequest the grid is built only once
	 * requestBattleStatus succeeds; an error map or a failed request closes the window and runs
	 * the teardown directly. Without it the passed data is used at once, and null data closes the
	 * window the same way.
	 */
	@Override
	public void createLandScapeDialog()
	{		
		_battleId = mParams.battleId;
		mPvPId = mParams.pvpId;
		mPvPManager = ServiceLocator.getPvPManager();
		mPvPManager.showWeaponOffer(mPvPId);
		// mWeapons is built once here; cooldowns from later responses update these same Weapon
		// objects.
		mWeapons = makeWeapons(mPvPManager.getPvP(mParams.pvpId).getCurrentWeapons());
		dialog().setContentView(R.layout.pvp_battle_view);

		// Stops the manager's own updates while this window polls on its own; onDialogDismiss
		// starts them again.
		ServiceLocator.getPvPManager().stopUpdate();
		mPvPManager.stopUpdate();
	
		if(mParams.needSendRequest){
			mPvPManager.requestBattleStatus(mPvPId, _battleId, new PvPManager.PvPRequestAdapter() {		
					@Override
					public void onSuccess(Object response) {
						if (response instanceof HashMap) {
							// A good response needs a data map and no error key; anything else
							// goes to errorHandling and ends the window. A response that is not a
							// map is ignored.
							if (!((HashMap)response).containsKey("error") && ((HashMap)response).containsKey("data")) {
								mData = (HashMap<String, Object>)((HashMap)response).get("data");
								createDialog(mData);
							} else {
								PvPManager.errorHandling((HashMap)response);
								// The dismiss listener is only set inside createDialog(HashMap),
								// which has not run on this path, so the teardown is called by
								// hand.
								dialog().dismiss();
								onDialogDismiss();
							}
						}
					}
					
					@Override
					public void onError() {
						dialog().dismiss();
						onDialogDismiss();
					}
			});
		}else{
			if(mParams.data != null){
				mData = mParams.data;
				createDialog(mData);
			}else {
				dialog().dismiss();
				onDialogDismiss();
			}
		}
		SoundSystem.playSound(R.raw.villain_disappear);
	}

	// index in the full weapon list for an index on the active tab
	private int realIndex(int idx) {
		// With nine cells per tab, index 4 on tab 1 maps to 13, and tab 0 indices pass through
		// unchanged.
		return idx + mActiveTab * 9;
	}

	/**
	 * Returns the nine weapons of the active tab, read from offset mActiveTab * 9; mWeapons must
	 * hold 9 entries for tab 0 and 18 for tab 1.
	 */
	private ArrayList<Weapon> getWeapons() {
		ArrayList<Weapon> list = new ArrayList<Weapon>();
		for(int i = 0; i < 9; i++) {
			final int index = mActiveTab * 9 + i;
			Weapon weapon = mWeapons.get(index);
			list.add(weapon);
		}
		return list;
	}

	/**
	 * Wraps each weapon map in a Weapon in the same order, so list positions match the tab layout.
	 */
	private ArrayList<Weapon> makeWeapons(ArrayList<HashMap<String, Object>> weaponsData)
	{
		ArrayList<Weapon> weapons = new ArrayList<Weapon>();
		for (HashMap<String, Object> data : weaponsData)
		{
			Weapon weapon = new Weapon(data);
			weapons.add(weapon);
		}
		return weapons;
	}

	/**
	 * Wires the views and listeners, builds the first grid and fills it from data, seeds cooldowns
	 * from data, then starts the one-second tick and shows the dialog. Null data returns before
	 * any of this. Fields such as mWeaponLayout and the HP bars are only set once this has run.
	 */
	private void createDialog(HashMap<String, Object> data){		
		if(data == null)
			return;
		
		mWeaponLayout = (LinearLayout)dialog().findViewById(R.id.weaponLinearLayout);
		final Button buttonExit = (Button) dialog().findViewById(R.id.button);
		buttonExit.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				// Dismissal fires the listener set further down, which runs the teardown.
				dialog().dismiss();
				
			}
		});
		
		mHpBarAllies = (ProgressBar)dialog().findViewById(R.id.hpProgressBarAllies);
		mHpBarEnemies = (ProgressBar)dialog().findViewById(R.id.hpProgressBarEnemies);
		mFightersAlliesLayout = (LinearLayout)dialog().findViewById(R.id.listOfAlliesLayout);
		mFightersEnemiesLayout = (LinearLayout)dialog().findViewById(R.id.listOfEnemiesLayout);
		mBlockLayout = (RelativeLayout)dialog().findViewById(R.id.blockLayout);
		mBlock = false;
		mAllyText = (TextView)dialog().findViewById(R.id.allyText);
		mEnemyText = (TextView)dialog().findViewById(R.id.enemyText);
		mAvatar = (RelativeLayout)dialog().findViewById(R.id.avatarEnemiesLayout);

		// Window styling for this PvP from the static config under battle_window; it supplies the
		// title and both avatars.
		HashMap<String, Object> conf = (HashMap<String, Object>)((HashMap<String, Object>)StaticInfo.instance().getPvP().get(mPvPId)).get("battle_window");

		TextView title = (TextView) dialog().findViewById(R.id.titleView);
		String dialogText = (String) mPvPManager.getPvP(mPvPId).getPvpInfoStyledField("title", conf);
		title.setText(Game.getStringById(dialogText));
		
        Button infoButton = (Button) dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new Button.OnClickListener() {			
        	public void onClick(View v) {
        		SoundSystem.playSound(R.raw.mouse_click);
				BossFaqWindow.show(PvPManager.getPvPFAQ(mPvPId)+".html");
			}
		});
        
        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new Button.OnClickListener() {			
        	public void onClick(View v) {
        		actionCancel();
			}
		});
        
        updateAvatar(conf);

		// The grid must exist before setupArrow counts its columns and before updateDialog
		// refreshes cooldown cells inside it.
		createWeaponsView();
		setupArrow();
		
		// Fills fighters, timers and HP; its first fighter render also chooses both targets.
		updateDialog(data);
		
		final RadioButton label1 = (RadioButton) dialog().findViewById(R.id.weapon1Tab);
		final RadioButton label2 = (RadioButton) dialog().findViewById(R.id.weapon2Tab);
		
		// One listener serves both tabs: after the click, the checked state of label1 tells which
		// tab is now on, and the grid is rebuilt for it. The work is posted to the GL view and
		// skipped while blocked or while a hit is pending.
		View.OnClickListener listener = new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					public void run() {
						if (!mBlock && !mKickInProgress) {
							if (!label1.isChecked())
							{
								WeaponInfoWindow.closeWindowInstance();
								SoundSystem.playSound(R.raw.mouse_click);
								label2.setBackgroundResource(R.drawable.pvp_tab_right_active);
								label1.setBackgroundResource(R.drawable.pvp_tab_left_unactive);
								mActiveTab = 1;
								createWeaponsView();
							}
							else
							{
								WeaponInfoWindow.closeWindowInstance();
								SoundSystem.playSound(R.raw.mouse_click);
								label2.setBackgroundResource(R.drawable.pvp_tab_right_unactive);
								label1.setBackgroundResource(R.drawable.pvp_tab_left_active);
								mActiveTab = 0;
								createWeaponsView();
							}
						}
					}
				});
			}
		};
		label1.setOnClickListener(listener);
		label2.setOnClickListener(listener);
		
		// Seeds cooldowns from the server. Each entry gives config, passed to setCoolDown, and
		// value; the weapon is treated as used config minus value seconds ago. Example: config 30
		// and value 12 give a usage time 18 seconds before now.
		if(mData != null && mData.containsKey("cooldown"))
		{
			HashMap<String, Object> coolDown = (HashMap<String, Object>)mData.get("cooldown");
			
			Set<String> wpnKey = coolDown.keySet();
			for( String key : wpnKey)
			{
				Weapon weapon = getWeapon(key);
				if (weapon != null)
				{
					HashMap<String, Object> cooldownHM = (HashMap<String, Object>)coolDown.get(key);
					int cdConfig = AndroidHelpers.getIntValue(cooldownHM.get("config"));
					int cdValue = AndroidHelpers.getIntValue(cooldownHM.get("value"));					
					weapon.setCoolDown(cdConfig);
					int weaponIdx = getWeaponIndex(weapon.id());
					// mActiveTab is 0 on the first build, so only first-tab weapons are tracked
					// here; second-tab weapons keep their usage time and are tracked when
					// createWeaponsView builds that tab.
					if (mActiveTab == 0) {
						if (weaponIdx < 9) 
						{
							HashMap<String, Object> cooldownTimer = new HashMap<String, Object>();
							// Example: weapon 7 goes to column 7 / 3 = 2, cell 7 - 6 = 1.
							int index = weaponIdx/LINES_COUNT;
							int line = weaponIdx-index*LINES_COUNT;
							
							cooldownTimer.put("index",index);
							cooldownTimer.put("line",line);
							cooldownTimer.put("weaponIndex",weaponIdx);
							mCoolDownTimer.add(cooldownTimer);
						}
					} else 
					if (mActiveTab == 1) {
						if (weaponIdx >= 9) 
						{
							// Made tab-relative first: weapon 13 becomes 4, which is column 1,
							// cell 1.
							weaponIdx -= 9; 
							HashMap<String, Object> cooldownTimer = new HashMap<String, Object>();
							int index = weaponIdx/LINES_COUNT;
							int line = weaponIdx-index*LINES_COUNT;
							
							cooldownTimer.put("index",index);
							cooldownTimer.put("line",line);
							cooldownTimer.put("weaponIndex",weaponIdx);
							mCoolDownTimer.add(cooldownTimer);
						}						
					}
					
					long usageTime =  (System.currentTimeMillis() / 1000) - AndroidHelpers.getLongValue( cdConfig - cdValue );
					weapon.setUsageTime(usageTime);
					// Writes the updated weapons back to the PvP so its stored list carries the
					// new cooldowns.
					mPvPManager.getPvP(mPvPId).setCurrentWeapons(mWeapons);
				}
			}
		}

		// Any dismissal after this point, from a button, the tick or a final status, runs the
		// teardown through this listener.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				onDialogDismiss();
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				appear();
			}
		});
		// A back-button cancel plays the click and dismisses, like the close button.
		dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				actionCancel();
			}
		});
		
		// One thread fires every 1000 ms after a one-second delay. Its body is posted to the GL
		// view, so all view and field work happens on the UI thread; the null check drops ticks
		// that were posted just before shutdownExecutor cleared the executor.
		mExecutorLocal = new ScheduledThreadPoolExecutor(1);
		mExecutorLocal.scheduleAtFixedRate(new Runnable() {	
			@Override
			public void run() {
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					public void run() {
						if(mExecutorLocal == null)
							return;

						if (!timerDisabled) {
							updateTimer();
						}
						// The tick count advances even while animations disable the timer, so
						// polls keep their pace.
						mTickTimer++;
						if(mTickTimer >= TICK_TIMER_REQUEST){
							mTickTimer = 0;
							sendBattleStatusRequest();
						}
						if (!timerDisabled) {
							updateWeaponCoolDownTimer();
						}
						// Shows the hit overlay once the battle has started, a hit is pending and
						// more than TICK_TIMER_DELAY_FOR_BLOCK_ON_HIT_REQUEST seconds have passed
						// since it was sent. Example: sent at second 100, the overlay appears from
						// a tick at second 102; the hit's response hides it again.
						if (((mTimeShift - System.currentTimeMillis()/1000) < 0) && mKickInProgress 
								&& (Math.round(System.currentTimeMillis()/1000.0) - mTimeHitRequest > TICK_TIMER_DELAY_FOR_BLOCK_ON_HIT_REQUEST)) {
							blockLayout(true);
							mBlock = true;
							dialog().findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.VISIBLE);
						}
					}});
			}
	    }, 1000,1000, TimeUnit.MILLISECONDS);
		
		dialog().show();
	}
	
	/**
	 * Polls the server for battle status and refreshes the view. Status 3 or 4 closes the window
	 * into the result window. Here mTimeEnd is recomputed from duration plus any positive
	 * timeshift, as updateDialog does.
	 */
	private void sendBattleStatusRequest() {
		mPvPManager.requestBattleStatus(mPvPId, _battleId, new PvPManager.PvPRequestAdapter() {		
			@Override
			public void onSuccess(Object response) {
				if (response instanceof HashMap) {
					if (((HashMap)response).containsKey("data") && !((HashMap)response).containsKey("error")) {
						mData = (HashMap<String, Object>)((HashMap)response).get("data");
						int status = AndroidHelpers.getIntValue(mData.get("status"));
						updateDialog(mData);
						checkWindow(status);
						int duration = AndroidHelpers.getIntValue(mData.get("duration")) + Math.max(0, AndroidHelpers.getIntValue(mData.get("timeshift")));
						mTimeEnd = (int) (System.currentTimeMillis()/1000 + duration);
					} else if (((HashMap)response).containsKey("error")) {
						// An error from a poll is only reported; the window stays open and the
						// next poll asks again.
						PvPManager.errorHandling((HashMap)((HashMap)response).get("error"));
					}		
				}
			}
			
			// A failed poll is ignored; the tick asks again sixty ticks later.
			@Override
			public void onError() {
			}
		});
	}

	/**
	 * Shows or hides the overlay over the grid, sets mBlock to match and disables or enables both
	 * tab buttons. updateTimer calls it every tick, so the state follows the start countdown and
	 * the death flag.
	 */
	private void blockLayout(boolean block){
		if(block){
			mBlockLayout.setVisibility(View.VISIBLE);
			
			mBlock = true;
			// A missing tab button is logged rather than thrown, so the overlay and mBlock still
			// change.
			try{
				RadioButton radio = (RadioButton)dialog().findViewById(R.id.weapon1Tab);
				radio.setEnabled(false);
				RadioButton radio_2 = (RadioButton)dialog().findViewById(R.id.weapon2Tab);
				radio_2.setEnabled(false);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else{
			mBlockLayout.setVisibility(View.GONE);
			
			mBlock = false;
			try{
				RadioButton radio = (RadioButton)dialog().findViewById(R.id.weapon1Tab);
				radio.setEnabled(true);
				RadioButton radio_2 = (RadioButton)dialog().findViewById(R.id.weapon2Tab);
				radio_2.setEnabled(true);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Drives both countdowns from wall-clock seconds. Before the start the grid is blocked and the
	 * start countdown shown; after it the grid is blocked only if the local player is dead. Once
	 * the end second has passed, the window closes and the PvP's own window opens.
	 */
	private void updateTimer() 
	{
		
		TextView timeShiftView = (TextView)dialog().findViewById(R.id.minAndSecTV);
		TextView timeEndView = (TextView)dialog().findViewById(R.id.remainStaticText);
		
		// Example: mTimeShift 1000 read at second 990 gives 10, so the start countdown shows and
		// hits stay blocked.
		int time = (int)(mTimeShift - System.currentTimeMillis()/1000);
		int timeTillBattle = (int)(mTimeEnd - System.currentTimeMillis()/1000);
		
		if(time > 0){
			blockLayout(true);
			dialog().findViewById(R.id.timeTillBattleLayout).setVisibility(View.VISIBLE);
			timeShiftView.setText(Helpers.timeStrSecond(time, true));
			
		}
		else {
			if (mPlayerIsDead) 
			{
				blockLayout(true);
				dialog().findViewById(R.id.you_are_dead).setVisibility(View.VISIBLE);
			} else
			{
				blockLayout(false);
				dialog().findViewById(R.id.timeTillBattleLayout).setVisibility(View.GONE);
				dialog().findViewById(R.id.you_are_dead).setVisibility(View.GONE);
			}
		}
		
		// Zero still shows the remaining text; only a negative value ends the window.
		if(timeTillBattle >= 0)
		{
			String text = Helpers.timeStrSecond(timeTillBattle, true);
			timeEndView.setText(String.format(Game.getStringById(R.string.remain2),text));
		}
		else
		{
			dialog().dismiss();
			mPvPManager.getPvP(mPvPId).openWindow();
		}
	}

	//Ётим метод вызываетс€ независимо от способа закрыти€ окна
	private void onDialogDismiss() {
		WeaponInfoWindow.closeWindowInstance();
		shutdownExecutor();
		mPvPManager.startUpdate();
		showed = false;
		discard();
	}
	
	private void shutdownExecutor() 
	{
		// shutdownNow stops further ticks; the null field is what the posted tick bodies test
		// before running.
		if (mExecutorLocal != null)
		{
			mExecutorLocal.shutdownNow();
			mExecutorLocal = null;
		}
	}
	
	//ѕеребираем массив Cool down таймеров и помечаем серым те элементы в массиве где таймеры еще доигрывают
	private void updateColor()
	{
		for (HashMap<String, Object> cooldown : mCoolDownTimer)
		{
			int index =  AndroidHelpers.getIntValue(cooldown.get("index"));
			int line =  AndroidHelpers.getIntValue(cooldown.get("line"));
			View cell = ((LinearLayout)mWeaponLayout.getChildAt(index)).getChildAt(line);
			grayScale(cell);
		}
	}
	
	/**
	 * Hides the bgAlfa overlay of a weapon cell; used when its cooldown ends or before a countdown
	 * is drawn.
	 */
	private void setColor(View child) {			
		RelativeLayout bgAlfa = (RelativeLayout)child.findViewById(R.id.bgAlfa);
		bgAlfa.setVisibility(View.GONE);
	}
	//—пецэффекты дл€  артинки
	private void grayScale(View child) {			
		RelativeLayout bgAlfa = (RelativeLayout)child.findViewById(R.id.bgAlfa);
		bgAlfa.setVisibility(View.VISIBLE);
	}

	//ќбновляем окно
	private void updateFightersLayout(String weaponType, String weaponId)
	{
		mAllyText.setText(Game.getStringById(R.string.allies_text));
		mEnemyText.setText(Game.getStringById(R.string.enemies_text));
		//ќбнул€ем список союзников дл€ начала
		mFightersAlliesLayout.removeAllViews();
		//ќбнул€ем список врагов
		mFightersEnemiesLayout.removeAllViews();
		
		int idxAlly = 0;
		for (HashMap<String, Object> user : getFighters(true))
		{
			View cell = getFighterView(user, idxAlly, false, false, weaponId, weaponType);
			mFightersAlliesLayout.addView(cell);
			idxAlly++;
		}

		int rndIdx = new Random().nextInt(getFighters(false).size());
		int idx = 0;
		for (HashMap<String, Object> user : getFighters(false))
		{
			View cell = getFighterView(user, idx, true, (idx == rndIdx && mEnemyTargetInit), weaponId, weaponType);
			mFightersEnemiesLayout.addView(cell);
			idx++;
		}
		
	}

	/**
	 * Returns the fighters stored under current or enemy in mData's fighters map, or an empty list
	 * when that map is absent. The list is new, but the maps in it are mData's own, so changes
	 * made to them show in mData.
	 */
	private ArrayList<HashMap<String, Object>> getFighters(boolean isCurrent)
	{
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		String target = "";
		target = isCurrent ? "current" : "enemy";

		final HashMap<String, Object> allFighters = (HashMap<String, Object>) mData.get("fighters");
		if (allFighters == null) return list;
		Set<String> keys = allFighters.keySet();
		
		for (String key: keys)
		{
			if (key.equals(target) ){
				list.addAll((ArrayList<HashMap<String, Object>>) allFighters.get(key));
			}
		}
		return list;
	}
	//игорок в listView
	private View getFighterView(final HashMap<String, Object> fighterData, final int idx, final boolean isEnemy, final boolean isFirstEnemy, String weaponId, String weaponType)
	{
		Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.pvp_player_cell , null, false);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every row but the first is pulled up by 4 dp so that rows overlap; at density 2 that is
		// -8 px.
		int margin = -(int)(4 * context.getResources().getDisplayMetrics().density);
		params.setMargins(0, margin, 0, 0);
		if (idx != 0)
			cell.setLayoutParams(params);
		
		final String userId = String.valueOf(fighterData.get("user_id"));
		
		// String.valueOf turns a missing name into the text null, which the check below leaves
		// out.
		String userName = String.valueOf(fighterData.get("companyName"));
		TextView infoViewNick = (TextView)cell.findViewById(R.id.infoViewNick);
		if(userName != null && !userName.equals("null")){
			infoViewNick.setText(userName);
		}
		
		RelativeLayout youFlagLayout = (RelativeLayout)cell.findViewById(R.id.youFlagLayout);
		if (userId.equals(ServiceLocator.getSocial().myRealPlayerId()))
		{
			youFlagLayout.setVisibility(View.VISIBLE);
			// On the first render the ally target becomes the local player.
			if (mAllyTargetInit) 
			{
				mAllyTargetUserId = userId;
				mAllyTargetInit = false;
				updateAvatarInfo(false);
			}
			// Self-affecting weapon types pulse their icon on the local player's own row, and a
			// reload weapon also turns the clock.
			if ((weaponId != null) && (weaponType != null) && (weaponType.equals("critical") || weaponType.equals("self_shield") || weaponType.equals("damage_increase") || weaponType.equals("reload")))
			{
				ImageView weapon_buff_image = (ImageView)cell.findViewById(R.id.weapon_buff_image);
				Bitmap weaponBitmap = ServiceLocator.getContentService().getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIcon(weaponId));
				weapon_buff_image.setImageBitmap(weaponBitmap);
				buffAnimation(weapon_buff_image);
				if (ServiceLocator.getProfileState().getResourceManager().getWeaponType(weaponId).equals("reload"))
				{
					playReloadAnimation();
				}
			}	
		} else 
		{
			youFlagLayout.setVisibility(View.INVISIBLE);
		}

		// Set only for the random pick on the first render; clearing mEnemyTargetInit stops later
		// renders from picking again.
		if (isFirstEnemy)
		{
			mEnemyTargetUserId = userId;
			mEnemyTargetInit = false;
			updateAvatarInfo(true);
		}
		
		// damage_reduce shows its icon on the targeted enemy's row instead.
		if ((userId.equals(mEnemyTargetUserId)) && (weaponId != null) && (weaponType != null) && (weaponType.equals("damage_reduce")))
		{
			ImageView weapon_buff_image = (ImageView)cell.findViewById(R.id.weapon_buff_image);
			Bitmap weaponBitmap = ServiceLocator.getContentService().getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIcon(weaponId));
			weapon_buff_image.setImageBitmap(weaponBitmap);
			buffAnimation(weapon_buff_image);
		}
		
		ImageView targetBorder = (ImageView)cell.findViewById(R.id.target_border);
		// A border marks both the selected ally and the selected enemy.
		if (mAllyTargetUserId.equals(userId) || mEnemyTargetUserId.equals(userId))
		{
			targetBorder.setVisibility(View.VISIBLE);
		} else 
		{
			targetBorder.setVisibility(View.INVISIBLE);
		}
		
		int efficiency = AndroidHelpers.getIntValue(fighterData.get("efficiency"));
		TextView effText = (TextView)cell.findViewById(R.id.eff_text);
		effText.setText(String.valueOf(efficiency));
		
	    ProgressBar progress = (ProgressBar)cell.findViewById(R.id.hp_progress);
	    if (!isEnemy)
	    {
	    	progress.setProgressDrawable(CCDirector.sharedDirector().getActivity().getResources().getDrawable(R.drawable.pvp_player_hp_progress));
	    } else 
	    {
	    	progress.setProgressDrawable(CCDirector.sharedDirector().getActivity().getResources().getDrawable(R.drawable.pvp_enemy_hp_progress));
	    }
	    
	    int max_hp = AndroidHelpers.getIntValue(mData.get("max_hp"));
	    progress.setMax(max_hp);
	    
	    int hp = AndroidHelpers.getIntValue(fighterData.get("hp"));	    
	    // HP is clamped to 0..max_hp; example: with max 1000, hp 1200 shows a full bar and hp -5
	    // an empty one.
	    if (hp > max_hp)
	    	hp = max_hp;
	    if (hp < 0)
	    	hp = 0;
			
	    progress.setProgress(hp);
		
	    ImageView rankView = (ImageView)cell.findViewById(R.id.rankView);
	    // Zero HP swaps the rank icon for the dead icon and, for the local player, sets the flag
	    // that blocks the grid.
	    if (hp > 0) {
	    	int rank = AndroidHelpers.getIntValue(fighterData.get("rank"));
		    Bitmap rankImage = PvPManager.getPvPRankImageBitmap(rank);
		    if (rankImage != null) {
		    	rankView.setImageBitmap(rankImage);
		    }
	    } else {
	    	Bitmap deadImage = ServiceLocator.getContentService().getImage("icons/pvp_ranks/pvp_dead.png");
	    	if (deadImage != null) {
	    		rankView.setImageBitmap(deadImage);
	    	}
	    	if (userId.equals(ServiceLocator.getSocial().myRealPlayerId())) {
	    		mPlayerIsDead = true;
	    	}
	    }

		// Tapping a row makes it the target on its side, then redraws HP and the lists with no
		// weapon, so no buff pulses.
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnemy) 
				{
					mEnemyTargetUserId = userId;
					updateAvatarInfo(true);
				} else 
				{
					mAllyTargetUserId = userId;
					updateAvatarInfo(false);
				}
				updateHp();
				updateFightersLayout(null, null);
				
			}
		});
		// diff holds changes carried by the response. Damage and heal are zeroed in that map after
		// animating, and since it is mData's own map, a later redraw of the same data neither
		// replays them nor counts the heal achievement twice.
		if (fighterData.containsKey("diff")) 
		{
			HashMap<String, Object> diff = (HashMap<String, Object>)fighterData.get("diff");
			int d = AndroidHelpers.getIntValue(diff.get("damage"));
			if (d > 0) 
			{
				RelativeLayout damageLayout = (RelativeLayout)cell.findViewById(R.id.damageLayout);
				damageAnimation(damageLayout, d, true);
				diff.put("damage", 0);
			}
			int h = AndroidHelpers.getIntValue(diff.get("heal"));
			if (h > 0) 
			{
				AchievementsLogic.sharedLogic().addValue(h,"count_pvp_heal_applied");
				RelativeLayout healLayout = (RelativeLayout)cell.findViewById(R.id.healLayout);
				damageAnimation(healLayout, h, false);
				diff.put("heal", 0);
			}
		}

		return cell;
	}

	//таймер Cool down масива
	private void updateWeaponCoolDownTimer()
	{
		// Reads each tracked weapon's remaining time through realIndex; live ones show the
		// countdown and overlay, finished ones hide the countdown and are queued. Queued entries
		// are removed after the loop and their overlay hidden, so the list is not changed while it
		// is walked.
		for (HashMap<String, Object> cooldown : mCoolDownTimer)
		{
			int index =  AndroidHelpers.getIntValue(cooldown.get("index"));
			int line =  AndroidHelpers.getIntValue(cooldown.get("line"));
			int weaponIndex =  AndroidHelpers.getIntValue(cooldown.get("weaponIndex"));
			View cell = ((LinearLayout)mWeaponLayout.getChildAt(index)).getChildAt(line);
			TextView textCooldown = (TextView)cell.findViewById(R.id.coolDownView);
			ImageView imageView = (ImageView)cell.findViewById(R.id.timerImage);
			RelativeLayout bgAlfa = (RelativeLayout)cell.findViewById(R.id.bgAlfa);
			
			long timeUpdate = mWeapons.get(realIndex(weaponIndex)).timeLeftToReset();
			if (timeUpdate <= 0)
			{
				mCoolDownTimerToRemove.add(cooldown);
				textCooldown.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				continue;
			}
			textCooldown.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			bgAlfa.setVisibility(View.VISIBLE);
			String timeString = Helpers.timeStrSecond((int)timeUpdate);
			textCooldown.setText(timeString);
		}
		if (mCoolDownTimerToRemove.size() > 0)
		{
			for (HashMap<String, Object> cooldown : mCoolDownTimerToRemove)
			{
				int index =  AndroidHelpers.getIntValue(cooldown.get("index"));
				int line =  AndroidHelpers.getIntValue(cooldown.get("line"));
				View cell = ((LinearLayout)mWeaponLayout.getChildAt(index)).getChildAt(line);
				setColor(cell);
				mCoolDownTimer.remove(cooldown);
			}
			
			mCoolDownTimerToRemove.clear();
		}
	}
	
	/**
	 * Resets both epoch seconds from data's relative times. A positive timeshift delays the start
	 * and pushes the end back by the same amount; example: duration 300 and timeshift 20 start in
	 * 20 seconds and end in 320. A zero or negative timeshift puts the start in the past and
	 * leaves the end at duration.
	 */
	private void updateDialog(HashMap<String, Object> data){
		int time = AndroidHelpers.getIntValue(data.get("duration"));
		mTimeEnd = (int) (System.currentTimeMillis()/1000 + time);
		time = AndroidHelpers.getIntValue(data.get("timeshift"));
		mTimeShift = (int) (System.currentTimeMillis()/1000 + time);
		int timeCurrent = (int) (System.currentTimeMillis()/1000);
		if(time > 0)
    		mTimeEnd += time;
		
		// Fighters are drawn before updateHp because the first fighter render sets the target ids
		// that updateHp looks up.
		updateWeaponCoolDownTimer();
		updateColor();
		updateFightersLayout(null, null);
		updateTimer();
		updateHp();
    }
	
	/**
	 * Fills both HP bars and their texts from the selected targets, found in mData with
	 * userAtFightersList; both bars take max_hp as their maximum. Both target ids must already be
	 * set by a fighter render.
	 */
	private void updateHp()
	{
		HashMap<String, Object> allFighters = (HashMap<String, Object>) mData.get("fighters");
		HashMap<String, Object> userAllyTarget = ServiceLocator.getPvPManager().userAtFightersList(allFighters, mAllyTargetUserId);
		int maxHp = AndroidHelpers.getIntValue(mData.get("max_hp"));
		int hpAlly = AndroidHelpers.getIntValue(userAllyTarget.get("hp"));
		if (mHpBarAllies != null) mHpBarAllies.setMax(AndroidHelpers.getIntValue(mData.get("max_hp")));
		if (mHpBarEnemies != null) mHpBarEnemies.setMax(AndroidHelpers.getIntValue(mData.get("max_hp")));
		TextView hpTextAlly = (TextView) dialog().findViewById(R.id.hpCountViewAllies);
		hpTextAlly.setText(String.valueOf(hpAlly)+"/"+String.valueOf(maxHp));
		if (mHpBarAllies != null) mHpBarAllies.setProgress(hpAlly);
		HashMap<String, Object> userEnemyTarget = ServiceLocator.getPvPManager().userAtFightersList(allFighters, mEnemyTargetUserId);
		int hpEnemy = AndroidHelpers.getIntValue(userEnemyTarget.get("hp"));
		TextView hpTextEnemy = (TextView) dialog().findViewById(R.id.hpCountViewEnemies);
		hpTextEnemy.setText(String.valueOf(hpEnemy) + "/" + String.valueOf(maxHp));
		if (mHpBarEnemies != null) mHpBarEnemies.setProgress(hpEnemy);
	}
	
	//—оздание сетки “абов
	private void createWeaponsView()
	{
		mWeaponLayout.removeAllViews();
		mCoolDownTimer.clear();
		mCoolDownTimerToRemove.clear();
		ArrayList<Weapon> wpns = getWeapons();
		int weaponCount = wpns.size();
		
		int row = weaponCount/LINES_COUNT;
		int fullrows = weaponCount % LINES_COUNT;
		
		LinearLayout weaponTableLine = null;
		for (int i = 0; i < row; i++) {
			weaponTableLine = new LinearLayout(CCDirector.sharedDirector().getActivity()); //LINES_COUNT - высота таблици
			weaponTableLine.setOrientation(LinearLayout.VERTICAL);
			for (int ii = 0; ii < LINES_COUNT; ii++)
				weaponTableLine.addView(getWeaponView(i*LINES_COUNT+ii));
			mWeaponLayout.addView(weaponTableLine);
		}
		if (fullrows > 0){
			weaponTableLine = new LinearLayout(CCDirector.sharedDirector().getActivity()); //LINES_COUNT - высота таблици
			weaponTableLine.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < fullrows; i++) {
				weaponTableLine.addView(getWeaponView((row*LINES_COUNT)+i));
			}
			mWeaponLayout.addView(weaponTableLine);
		}
		
		// Shows the countdowns at once instead of waiting for the next tick.
		updateWeaponCoolDownTimer();
	}
	
	/**
	 * Inflates one weapon cell for a tab-relative index. It greys the cell when the player owns
	 * none, shows the count or an infinity mark, and registers a countdown while the weapon cools
	 * down. A tap opens WeaponInfoWindow only when no hit is pending, the grid is not blocked and
	 * the weapon is off cooldown; its use button calls actionKick.
	 */
	private View getWeaponView(final int weaponIndex) {
		Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.weapon_pvp_cell , null, false);
		
		RelativeLayout mainLayout = (RelativeLayout)cell.findViewById(R.id.mainLayout1);
		mainLayout.setVisibility(View.VISIBLE);
		ImageView weaponView = (ImageView)cell.findViewById(R.id.weaponView1);
		
		ImageView mainBgView = (ImageView)cell.findViewById(R.id.mainBgView1);
		ImageView mainBgGlass = (ImageView)cell.findViewById(R.id.mainBgGlass);
		ImageView countBgView = (ImageView)cell.findViewById(R.id.countBgView1);
		final String weaponId = getWeapons().get(weaponIndex).id();
		// Frame art follows the currency: money2 when the weapon has a positive money2 cost,
		// money1 otherwise.
		String optCurrency = "money1";
		int wpnMoneyCost2 = StaticInfo.getResourceMoney2Cost(weaponId);
		if ( wpnMoneyCost2 > 0) {
			optCurrency = "money2";
		}
		
		RelativeLayout bgAlfa = (RelativeLayout)cell.findViewById(R.id.bgAlfa);
		
		int count =  AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getResourceManager().resourceCount(weaponId));
		
		// Saturation 0 greys the icon and frames when the count is zero or less; saturation 1
		// keeps full colour.
		if(count <= 0){
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			weaponView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}
		else {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(1);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			weaponView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}
		
		try{
			String iconPath = ServiceLocator.getProfileState().getResourceManager().resourceCondIcon(weaponId);		
			Bitmap weaponBitmap = ServiceLocator.getContentService().getImage(iconPath);		
			Bitmap curBitmap = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_"+optCurrency+".png");
			Bitmap bgGlassBitmap = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_glass.png");
			Bitmap curCountBitmap = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_count_"+optCurrency+".png");
			// Same column and cell arithmetic as in createDialog: index 5 is column 1, cell 2.
			int index = weaponIndex/LINES_COUNT;
			int line = weaponIndex-index*LINES_COUNT;
			// The overlay is hidden here; the countdown pass that follows the grid build shows it
			// again while time remains.
			if ((getWeapons().get(weaponIndex).timeLeftToReset() > 0))
			{	
				setColor(cell);
				HashMap<String, Object> cooldownTimer = new HashMap<String, Object>();

				cooldownTimer.put("index",index);
				cooldownTimer.put("line",line);
				cooldownTimer.put("weaponIndex",weaponIndex);
				mCoolDownTimer.add(cooldownTimer);
			}
			
			// After a good hit: applies the resource, saves the weapons to the PvP, shows the
			// overlay, refreshes the count and starts tracking the cooldown. After error 102 only
			// the resource call and the refresh run.
			WeaponInfoWindow.OnClickListener buttonUserListener = new WeaponInfoWindow.OnClickListener() {
				public void onClick() {
					if(mKickInProgress)
						return;
					// Damage is taken from the full-list weapon through realIndex, which is the
					// weapon this cell shows.
					actionKick(weaponIndex, mWeapons.get(realIndex(weaponIndex)).damage(), weaponId, new SpecialOnClickListener() {
						@Override
						public void onClick() {
							ServiceLocator.getProfileState().getResourceManager().applyResource(weaponId, 1);
							mPvPManager.getPvP(mPvPId).setCurrentWeapons(mWeapons);
							bgAlfa.setVisibility(View.VISIBLE);
							updateWeapon(weaponId, index, line, weaponIndex);	
							HashMap<String, Object> cooldownTimer = new HashMap<String, Object>();
							
							cooldownTimer.put("index",index);
							cooldownTimer.put("line",line);
							cooldownTimer.put("weaponIndex",weaponIndex);
							mCoolDownTimer.add(cooldownTimer);
							}
						
						@Override
						public void errorCaseClick() {
							ServiceLocator.getProfileState().getResourceManager().applyResource(weaponId, 1);
							updateWeapon(weaponId, index, line, weaponIndex);
						}
					});
				}
			};
					
			// After a purchase from the info window, only this cell's count, colour and cooldown
			// text are refreshed.
			SliderWindow.OnClickListener buttonBuyListener = new SliderWindow.OnClickListener() {
				@Override
				public void onClick() {
					updateWeapon(weaponId, index, line, weaponIndex);
				}
			};
			mainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(getWeapons().get(weaponIndex).isNeedPlaySoundClick())
					{
						SoundSystem.playSound(R.raw.mouse_click);
					}
					if (!mKickInProgress && !mBlock && (getWeapons().get(weaponIndex).timeLeftToReset() <= 0))
						WeaponInfoWindow.show(getWeapons().get(weaponIndex), 
								buttonUserListener, 
								buttonBuyListener); 
				}
			});
			weaponView.setImageBitmap(weaponBitmap);
			mainBgView.setImageBitmap(curBitmap);
			countBgView.setImageBitmap(curCountBitmap);
			mainBgGlass.setImageBitmap(bgGlassBitmap);
			
			TextView countText = (TextView)cell.findViewById(R.id.countView1);
			countText.setText(String.valueOf(count));
			if (ServiceLocator.getProfileState().getResourceManager().isInfinite(weaponId)) {
				countText.setVisibility(View.INVISIBLE);
				ImageView infinity = (ImageView)cell.findViewById(R.id.infinity);
				infinity.setVisibility(View.VISIBLE);
			} else {
				countText.setVisibility(View.VISIBLE);
				ImageView infinity = (ImageView)cell.findViewById(R.id.infinity);
				infinity.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cell;
	}
	
	/**
	 * Refreshes the count, infinity mark, colour and cooldown text of one existing cell, found by
	 * column and position. It returns early when the grid has fewer than index + 1 columns.
	 */
	private void updateWeapon(String weaponId, int index, int line, int weaponIndex) 
	{
		if (mWeaponLayout.getChildCount() < index + 1)
			return;
		LinearLayout line_1 = ((LinearLayout)mWeaponLayout.getChildAt(index));
		View cell = (line_1).getChildAt(line);
		
		TextView countText = (TextView)cell.findViewById(R.id.countView1);
		int count =  AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getResourceManager().resourceCount(weaponId));
		countText.setText(String.valueOf(count));
		if (ServiceLocator.getProfileState().getResourceManager().isInfinite(weaponId)) {
			countText.setVisibility(View.INVISIBLE);
			ImageView infinity = (ImageView)cell.findViewById(R.id.infinity);
			infinity.setVisibility(View.VISIBLE);
		} else {
			countText.setVisibility(View.VISIBLE);
			ImageView infinity = (ImageView)cell.findViewById(R.id.infinity);
			infinity.setVisibility(View.INVISIBLE);
		}
		ImageView weaponView = (ImageView)cell.findViewById(R.id.weaponView1);
		ImageView mainBgView = (ImageView)cell.findViewById(R.id.mainBgView1);
		ImageView countBgView = (ImageView)cell.findViewById(R.id.countBgView1);
		if(count <= 0){
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			weaponView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}
		else {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(1);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			weaponView.setColorFilter(filter);	
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}
		TextView hpTextAlly = (TextView) cell.findViewById(R.id.coolDownView);
		hpTextAlly.setText(Helpers.timeStrSecond((int)mWeapons.get(realIndex(weaponIndex)).timeLeftToReset()));
	}

	/**
	 * Status 3 or 4 ends the battle view: the dismiss listener is set again to the teardown, the
	 * dialog closes and the result window opens with the final mData. Any other status changes
	 * nothing.
	 */
	private void checkWindow(int status) {
		if(status == 4 || status == 3) {
			dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					onDialogDismiss();
				}
			});
			dialog().dismiss();
			PvPBattleResultWindow.show(mData, mPvPId);
		}
		
	}
	/**
	 * Linear search by id over the weapons of both tabs; null when absent, which makes callers
	 * skip unknown ids in cooldown maps.
	 */
	private Weapon getWeapon(String weaponId)
	{
		for (Weapon w : mWeapons)
		{
			if (w.id().equals(weaponId))
				return w;
		}
		return null;
	}
	//определ€ем индекс оружи€
	private int getWeaponIndex(String weaponId)
	{
		int idxw = 0;		
		for (Weapon w : mWeapons)
		{
			if (w.id().equals(weaponId))
				return idxw;
			idxw++;
		}
		return -1;
	}

	//Ќаносим удар
	private void actionKick(int weaponIndex, int force, final String weaponId, final SpecialOnClickListener buttonBuyListener){

		int hourglassesAvailable = 1;
		
		// The hourglass is refused with a warning unless at least one weapon is cooling down;
		// hourglassesAvailable drops to 0 as soon as one is found.
		if (weaponId.equals("pvp_new_hourglass"))
		{
			for (Weapon weapon : mWeapons)
			{
				if (weapon.timeLeftToReset() > 0)
					hourglassesAvailable = 0;
			}
			if (hourglassesAvailable != 0)
			{
				AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById("pvp_new_hourglass_warning_text"), Game.getStringById(R.string.buttonOkText), null, null, null);
				return;
			}
		}
		mPvPManager.requestHitPvP(mPvPId, _battleId, force, weaponId, mEnemyTargetUserId, new PvPManager.PvPRequestAdapter() {
			
			@Override
			public void onSuccess(Object response) {
				mKickInProgress = false;
				if (response instanceof HashMap) {
					HashMap<String,Object> responseHash = (HashMap<String, Object>) response;
					if (responseHash.containsKey("error") || !responseHash.containsKey("data"))
					{
						blockLayout(false);
						dialog().findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.GONE);
						if (mPvPManager.getErrorCode(responseHash) == 102)
						{
							buttonBuyListener.errorCaseClick();
						} else if (mPvPManager.getErrorCode(responseHash) == 103) {
							sendBattleStatusRequest();
						} else if (mPvPManager.getErrorCode(responseHash) == 109) { 
							sendBattleStatusRequest();
						}
					} else
					{
						blockLayout(false);
								
						dialog().findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.GONE);
							
						mData = (HashMap<String, Object>)responseHash.get("data");
						
						String weaponType = ServiceLocator.getProfileState().getResourceManager().getWeaponType(weaponId);
						String actionEffectWeaponId = null;
						// These types have a visible effect on a fighter row, so the redraw pulses
						// the weapon's icon there.
						if (weaponType.equals("critical") || weaponType.equals("self_shield") || weaponType.equals("damage_reduce") || weaponType.equals("damage_increase") || weaponType.equals("reload"))
						{
							actionEffectWeaponId = weaponId;
						}
						updateFightersLayout(weaponType, actionEffectWeaponId);
						
						// fStrong stays true when the server sent no cooldown for the weapon just
						// used; its cooldown then comes from the resource manager, as long as the
						// weapon is listed in this PvP's static weapons.
						boolean fStrong = true;
						if (mData.containsKey("cooldown"))
						{
							HashMap<String, Object> coolDownHM = (HashMap<String, Object>)mData.get("cooldown");
							
							Set<String> wpnKey = coolDownHM.keySet();
							for( String key : wpnKey)
							{
								Weapon weapon = getWeapon(key);
								if (weapon != null)
								{
									HashMap<String, Object> cooldownHM = (HashMap<String, Object>)coolDownHM.get(key);
									
									int cdConfig = AndroidHelpers.getIntValue(cooldownHM.get("config"));
									int cdValue = AndroidHelpers.getIntValue(cooldownHM.get("value"));					
									weapon.setCoolDown(cdConfig);
									// Same usage-time rule as the first load: used config minus
									// value seconds ago.
									long usageTime =  (System.currentTimeMillis() / 1000) - AndroidHelpers.getLongValue(cdConfig - cdValue);
									weapon.setUsageTime(usageTime);
								}
							}
							
							Set<String> cdWeaponsId = coolDownHM.keySet();
							fStrong = !cdWeaponsId.contains(mWeapons.get(realIndex(weaponIndex)).id());
						}
						
						if (fStrong)
						{
							HashMap<String, Object> config = (HashMap<String, Object>)StaticInfo.instance().getPvP().get(mPvPId); 
							ArrayList<String> sid = (ArrayList<String>) config.get("weapons");
							for(String s : sid)
							{
								if(s.equals(weaponId)){
									Integer cd = ServiceLocator.getProfileState().getResourceManager().getWeaponCooldown(s);
									if(cd != null) {
										mWeapons.get(realIndex(weaponIndex)).setCoolDown(cd);
									}
								}
							}
						}

						// HP and both headers are redrawn from the new data before checkWindow may
						// close the window.
						updateHp();
						updateAvatarInfo(false); //заголовок - ally
						updateAvatarInfo(true);
						
						int status = AndroidHelpers.getIntValue(mData.get("status"));
						checkWindow(status);
						// The caller's listener runs last, after the new cooldowns are set on the
						// Weapon objects.
						if (buttonBuyListener != null)
							buttonBuyListener.onClick();
					}
				}
			}

			@Override
			public void onError() {
				mKickInProgress = false;
				blockLayout(false);
				dialog().findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.GONE);
			}
			
			// Runs before the request is sent; the flag and start second are set on the UI thread,
			// where the tick reads them.
			@Override
			public void onPreExecute() {
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					public void run() {
						mKickInProgress = true;
						mTimeHitRequest = Math.round(System.currentTimeMillis()/1000.0);
					}
				});
			}
		});
	}
	
	/**
	 * Adds an error path to OnClickListener: onClick runs after a good hit, errorCaseClick after
	 * error 102.
	 */
	private interface SpecialOnClickListener extends com.garsanex.android.island.ui.pvp.PvPBattleWindow.OnClickListener {
		void errorCaseClick();
	}

	public interface OnClickListener {
		void onClick();
	}
	
	private void actionCancel()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

	/**
	 * Holds the constructor arguments until createLandScapeDialog reads them.
	 */
	private class Params {
		public String pvpId;
		public String battleId;
		public HashMap<String, Object> data;
		public boolean needSendRequest;
		
		public Params(String pvpId, String battleId, HashMap<String, Object> data, boolean needSendRequest){
			this.pvpId = pvpId;
			this.battleId = battleId;
			this.data = data;
			this.needSendRequest = needSendRequest;
		}
	}
	
	/**
	 * Fills the header for the selected ally (false) or enemy (true): name, efficiency, last hits,
	 * rank image and a row of buff icons. Each buff with a positive value adds an icon; c counts
	 * them, and the buff area is hidden when none were added. A failure loading one icon is logged
	 * and the others still load.
	 */
	private void updateAvatarInfo(boolean isEnemy){
		HashMap<String, Object> dataLocal = null;
		final HashMap<String, Object> allFighters = (HashMap<String, Object>) mData.get("fighters");
		TextView nickName = null;
		LinearLayout buffLinearLayout = null;
		RelativeLayout buffLayout = null;
		TextView pointText = null;
		TextView lhText = null;
		ImageView rankImage = null;
		if (!isEnemy) 
		{
			dataLocal = mPvPManager.userAtFightersList(allFighters, mAllyTargetUserId);
			nickName = (TextView) dialog().findViewById(R.id.alliesNickNameText);
			buffLinearLayout = (LinearLayout) dialog().findViewById(R.id.buffLinearLayout);
			buffLayout  = (RelativeLayout) dialog().findViewById(R.id.buffLayout);
			pointText = (TextView) dialog().findViewById(R.id.pointText);
			lhText = (TextView) dialog().findViewById(R.id.lhText);
			rankImage = (ImageView) dialog().findViewById(R.id.rankImage);
		} else
		{
			dataLocal = mPvPManager.userAtFightersList(allFighters, mEnemyTargetUserId);
			nickName = (TextView) dialog().findViewById(R.id.enemyNickNameText);
			buffLinearLayout = (LinearLayout) dialog().findViewById(R.id.buffEnemyLinearLayout);
			buffLayout = (RelativeLayout) dialog().findViewById(R.id.buffEnemyLayout);
			pointText = (TextView) dialog().findViewById(R.id.pointEnemyText);
			lhText = (TextView) dialog().findViewById(R.id.lhEnemyText);
			rankImage = (ImageView) dialog().findViewById(R.id.rankEnemyImage);
		}
		String nickNameStr = (String) dataLocal.get("companyName");
		nickName.setText(nickNameStr);
		
		HashMap<String, Object> buffs = (HashMap<String, Object>) dataLocal.get("buffs");
		buffLinearLayout.removeAllViews();
		pointText.setText(String.valueOf(dataLocal.get("efficiency")));
		lhText.setText(String.valueOf(dataLocal.get("last_hits")));
		try
		{
			Bitmap avatarBitmap = PvPManager.getPvPRankImageBitmap(AndroidHelpers.getIntValue(dataLocal.get("rank")));
			rankImage.setImageBitmap(avatarBitmap);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		int c = 0;
		Bitmap bitmap = null;
		// 15 dp square; at density 2 that is 30 px.
		RelativeLayout.LayoutParams p =  new RelativeLayout.LayoutParams((int)(15*mScale),(int)(15*mScale));
		if (buffs.keySet().contains("critical") && (AndroidHelpers.getIntValue(buffs.get("critical")) > 0))
		{
			ImageView buffBlueView = new ImageView(CCDirector.sharedDirector().getActivity());
			try
			{
				bitmap = ServiceLocator.getContentService().getImage("icons/resources/pvp_new_dessert_large.png");
				buffBlueView.setImageBitmap(bitmap);
				buffLinearLayout.addView(buffBlueView,p);
				c++;
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	
		if (buffs.keySet().contains("damage_increase") && (AndroidHelpers.getIntValue(buffs.get("damage_increase")) > 0))
		{
			ImageView buffBlueView = new ImageView(CCDirector.sharedDirector().getActivity());
			try
			{
				bitmap = ServiceLocator.getContentService().getImage("icons/resources/pvp_new_hurricane_large.png");
				buffBlueView.setImageBitmap(bitmap);
				buffLinearLayout.addView(buffBlueView,p);
				c++;
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		
		
		if (buffs.keySet().contains("damage_reduce") && (AndroidHelpers.getIntValue(buffs.get("damage_reduce")) > 0))
		{
			ImageView buffBlueView = new ImageView(CCDirector.sharedDirector().getActivity());
			try{
				bitmap = ServiceLocator.getContentService().getImage("icons/resources/pvp_new_banana_large.png");
				buffBlueView.setImageBitmap(bitmap);
				buffLinearLayout.addView(buffBlueView,p);
				c++;
			} catch (Exception e){
				e.printStackTrace();
			}

		}
		
		if (buffs.keySet().contains("shield") && (AndroidHelpers.getIntValue(buffs.get("shield")) > 0))
		{
			ImageView buffBlueView = new ImageView(CCDirector.sharedDirector().getActivity());
			try{
				bitmap = ServiceLocator.getContentService().getImage("icons/resources/pvp_new_turtle_large.png");
				buffBlueView.setImageBitmap(bitmap);
				buffLinearLayout.addView(buffBlueView,p);
				c++;
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		if (c <=0){
			buffLayout.setVisibility(View.GONE);
		} else {
			buffLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressWarnings("unckecked")
	private void updateAvatar(HashMap<String, Object> conf)
	{
		///ALLY
		ImageView glassView = (ImageView)dialog().findViewById(R.id.glassViewAlly);
		ImageView imageView = (ImageView)dialog().findViewById(R.id.avatarViewAlly);
		Bitmap bitmap = null;
		Bitmap glassBitmap = null;
		try{
			glassBitmap = ServiceLocator.getContentService().getImage("glassAvatar.png");
		} catch (Exception e){
			;
		}
		if(glassBitmap != null)
			glassView.setImageBitmap(glassBitmap);
		
		try{
			bitmap = ServiceLocator.getContentService().getImage(String.valueOf(conf.get("alliesAvatar")));
		} catch (Exception e){
			;
		}
		if(glassBitmap != null)
			imageView.setImageBitmap(bitmap);
		
		//////ENEMY
		glassView = (ImageView)dialog().findViewById(R.id.glassViewEnemy);
		imageView = (ImageView)dialog().findViewById(R.id.avatarViewEnemy);
		if(glassBitmap != null)
			glassView.setImageBitmap(glassBitmap);
		
		try{
			bitmap = ServiceLocator.getContentService().getImage(String.valueOf(conf.get("enemiesAvatar")));
		} catch (Exception e){
			;
		}
		if(glassBitmap != null)
			imageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Wires the two scroll arrows. The left arrow starts greyed because the scroll starts at its
	 * left edge. With three columns or fewer the arrow area is hidden; otherwise a touch listener
	 * greys the arrows again as the user drags.
	 */
	private void setupArrow()
	{
		mWeaponLayout = (LinearLayout)dialog().findViewById(R.id.weaponLinearLayout);
		mScroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView);
		mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
		mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);		
		
		mArrowLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				actionArrowLeft(mScroll);
			}
		});
		
		mArrowRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				actionArrowRight(mScroll);
			}
		});
		
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		mArrowLeft.setColorFilter(filter);
		
		if (mWeaponLayout.getChildCount() <= 3) 
		{
			RelativeLayout arrowLayout = (RelativeLayout)dialog().findViewById(R.id.arrowLayout);
			arrowLayout.setVisibility(View.INVISIBLE);
		} else
		{
			// Returns false so the scroll view still handles the drag itself.
			mScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (mWeaponLayout.getChildCount() <= 0)
						return false;
					if (mScroll.getScrollX() <= 0) 
					{
						mArrowLeft.setColorFilter(filter);
						mArrowRight.setColorFilter(null);
					} else
					{
						// The right end counts as reached when the visible right edge passes the
						// first column's width times the column count, so all columns are taken to
						// be as wide as the first.
						if (mScroll.getScrollX() + mScroll.getWidth() >= mWeaponLayout.getChildAt(0).getWidth()*mWeaponLayout.getChildCount())
						{
							mArrowRight.setColorFilter(filter);	
							mArrowLeft.setColorFilter(null);
						}
						else
						{
							mArrowLeft.setColorFilter(null);	
							mArrowRight.setColorFilter(null);
						}
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Snaps the scroll left to a column edge: part-way through a column it goes to that column's
	 * start, and on an edge it moves one column. Example with 100 px columns: 250 becomes 200, 200
	 * becomes 100, and 0 stays. The arrows are then greyed to match.
	 */
	private void actionArrowLeft(HorizontalScrollView scroll)
	{
		int x = scroll.getScrollX();
		if (mWeaponLayout.getChildCount() <= 0)
			return;
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		int width = mWeaponLayout.getChildAt(0).getWidth();
		if ((x % width) != 0) 
		{
			x -= (x % width);
			scroll.scrollTo(x, scroll.getScrollY());
		} else if (((x % width) == 0) && (x != 0))
		{
			x -= width;
			scroll.scrollTo(x, scroll.getScrollY());
		}
		
		if (scroll.getScrollX() == 0)
		{
			mArrowLeft.setColorFilter(filter);
			mArrowRight.setColorFilter(null);
		} else
		{
			if (scroll.getScrollX() + scroll.getWidth() >= width*mWeaponLayout.getChildCount())
			{
				mArrowRight.setColorFilter(filter);	
				mArrowLeft.setColorFilter(null);
			}
			else
			{
				mArrowLeft.setColorFilter(null);	
				mArrowRight.setColorFilter(null);
			}
		}
	}
	
	/**
	 * Snaps the scroll right to the next column edge by adding the distance to it. Example with
	 * 100 px columns: 250 becomes 300, and 200 also becomes 300, since the distance from an edge
	 * is a full column.
	 */
	private void actionArrowRight(HorizontalScrollView scroll)
	{
		int x = scroll.getScrollX();
		if (mWeaponLayout.getChildCount() <= 0)
			return;
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		int width = mWeaponLayout.getChildAt(0).getWidth();
		if ((width - (x % width)) != 0) 
		{
			x = width - (x % width);
			x += scroll.getScrollX();
			scroll.scrollTo(x, scroll.getScrollY());
		}   
		else if (((width - (x % width)) == 0) && (x != 0))
		{
			x += width;
			scroll.scrollTo(x, scroll.getScrollY());
		}
		
		if (scroll.getScrollX() == 0)
		{
			mArrowLeft.setColorFilter(filter);
			mArrowRight.setColorFilter(null);
		} else
		{
			if (scroll.getScrollX() + scroll.getWidth() >= width*mWeaponLayout.getChildCount())
			{
				mArrowRight.setColorFilter(filter);	
				mArrowLeft.setColorFilter(null);
			}
			else
			{
				mArrowLeft.setColorFilter(null);	
				mArrowRight.setColorFilter(null);
			}
		}
	}

	/**
	 * Pulses a buff icon with two 1000 ms scale animations, showing it only while the set runs.
	 * While it plays, timerDisabled pauses the tick's countdown and cooldown refresh.
	 */
	private void buffAnimation(final ImageView weaponImage) {

	    AnimationSet animation = new AnimationSet(true);
	    animation.setFillAfter(false);
	    animation.setInterpolator(new DecelerateInterpolator());
	    ScaleAnimation scaleUpAnimation = new ScaleAnimation(0.7f, 1.7f, 0.7f, 1.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    scaleUpAnimation.setDuration(1000);
	    animation.addAnimation(scaleUpAnimation);
	    ScaleAnimation scaleDownAnimation = new ScaleAnimation(1.7f, 0.7f, 1.7f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    scaleDownAnimation.setDuration(1000);
	    animation.addAnimation(scaleDownAnimation);

	    weaponImage.startAnimation(animation);
	    animation.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {
	       	 	weaponImage.setVisibility(View.VISIBLE);
	       	 	timerDisabled = true;
	        }

	        public void onAnimationRepeat(Animation animation) {
	        }

	        public void onAnimationEnd(Animation animation) {
	       	 	weaponImage.setVisibility(View.INVISIBLE);
	       	 	timerDisabled = false;
	        }
	    });
	}
	
	 /**
	  * Turns the clock image half a turn about its centre in 1.5 seconds; it is visible only
	  * during the turn, and the tick's refresh pauses meanwhile.
	  */
	 private void playReloadAnimation() {
		 final ImageView clock = (ImageView)dialog().findViewById(R.id.clockImage);
		 	RotateAnimation reloadAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		 	reloadAnimation.setDuration(1500);
		 	clock.startAnimation(reloadAnimation);
		    reloadAnimation.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationStart(Animation animation) {
		       	 	clock.setVisibility(View.VISIBLE);
		       	 	timerDisabled = true;
 	            }

		        public void onAnimationRepeat(Animation animation) {

	            }

		        public void onAnimationEnd(Animation animation) {
		       	 	clock.setVisibility(View.INVISIBLE);
		       	    timerDisabled = false;
	            }
	        });		 
	 }
	 
	 /**
	  * Floats a -damage or +heal number up by three times its own height over 1.5 seconds, with a
	  * fade on SDK levels below Lollipop. The layout is visible only while the animation runs, and
	  * the tick's refresh pauses meanwhile.
	  */
	 private void damageAnimation(final RelativeLayout damageLayout, int damageValue, boolean isDamage) {
	        TextView damageText = (TextView)damageLayout.findViewById(R.id.valueLayoutText);
        	if (isDamage)
        	{
        		damageText.setText("-" + String.valueOf(damageValue));
        	} else 
        	{
        		damageText.setText("+" + String.valueOf(damageValue));
        	}
		
 			AnimationSet animation = new AnimationSet(true);
 			animation.setFillAfter(false);
 			animation.setInterpolator(new DecelerateInterpolator()); 			
 			TranslateAnimation translationDamageAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
 					  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -3.0f);
 			translationDamageAnimation.setDuration(1500);
 			animation.addAnimation(translationDamageAnimation);
 			
 			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
 			{
	 			AlphaAnimation alphaDamageAnimation = new AlphaAnimation(1.0f, 0.0f);
	 	        alphaDamageAnimation.setDuration(1500);
	 	        animation.addAnimation(alphaDamageAnimation);
 			}

 	        damageLayout.startAnimation(animation);
 	        
 	        animation.setAnimationListener(new Animation.AnimationListener() {
 	        	 public void onAnimationStart(Animation animation) {
 	 	       	 	damageLayout.setVisibility(View.VISIBLE);
 	 	       	 	timerDisabled = true;
 		        }

 		        public void onAnimationRepeat(Animation animation) {

 	            }

 		        public void onAnimationEnd(Animation animation) {
 	 	       	 	damageLayout.setVisibility(View.INVISIBLE);
 	 	       	 	timerDisabled = false;
 	            }
 	        });
	 }
}
