/*
 * Shows a dialog for a holiday building event that works through four steps: placing the
 * foundation, collecting the _resName resource, finishing the building, and claiming the reward.
 * getStage works out the current step from the building on the map and the player's resource
 * count. updateWindow redraws the buttons and step icons for that step whenever a notification
 * arrives. show() pauses the cocos scene and builds the dialog on the UI thread.
 * createLandScapeDialog registers observers, builds the views and starts a one-second countdown on
 * a background executor. The countdown hands each view change to the UI thread and closes the
 * dialog when it reaches zero. The static sShowed flag and EVENT_STAGE value are shared across all
 * these paths.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.buildings.ChristmasBulding_13;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class ChristmasBuildingView_13 extends WindowDialog
{
	/**
	 * Holds the countdown start value passed to show(); createLandScapeDialog copies it into
	 * mTimer.
	 */
	private class Params
	{
		public long time;
		public Params(long time) { this.time = time; }
	}
	
	private Params              mParams;
	
	private final String _cBuildingName = "christmas_building_13";
	private final String _resName = "xmas_paper_angel";
	/**
	 * The target amount of _resName. Stage 2 ends once the profile holds at least this many, and
	 * collectResources offers to buy at most the shortfall.
	 */
	private final int _resNeeded = 50;
	
	/**
	 * The last profile count read by isCollected, shown as the "now/needed" label in stage 2.
	 */
	private int _resNow = 0;
	/**
	 * Static and rewritten by every getStage call. The click handlers, isCollected and showAward
	 * all read it, so it is recomputed before any of them acts.
	 */
	private static int EVENT_STAGE = -1;	
	private CGPoint mEmitPos;
	
	/**
	 * Allows only one open dialog. show() sets it, and only the dismiss listener or initDialogFail
	 * clears it.
	 */
	private static boolean sShowed = false;
	private NotificationObserver mNotifyUpdateWindowObserver;
	NotificationObserver resourcesChangedObserver;
	
	private long mTimeStart, mTimeEnd, mTime;
	/**
	 * Remaining countdown seconds. Each executor tick lowers it by one, and it never goes below
	 * zero.
	 */
	private Long mTimer;
	private TextView mTimerView; 
	private ScheduledThreadPoolExecutor mExecutor;
	private ChristmasBulding_13 mCBuilding;
	
	/**
	 * Returns at once while a dialog is already open. Otherwise it stops cocos touch dispatch and
	 * pauses the director, then uses the OpenGL view's post so the constructor runs on the Android
	 * UI thread.
	 */
	public static void show(final long time)
	{
		if (sShowed) {
			return;
		}
		sShowed = true;
		
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ChristmasBuildingView_13(time);
			}	        	
		});
	}	
	
	/**
	 * Stores the time before createDialog, because the setup that follows reads mParams.time to
	 * start the countdown.
	 */
	private ChristmasBuildingView_13(long time) {
		mParams  = new Params(time);
			    	
		createDialog();
	}	
		
	/**
	 * Registers the refresh observer, sets the layout and installs the show and dismiss listeners.
	 * The dismiss cleanup is queued onto the OpenGL thread with queueEvent.
	 */
	private void createWindow(){
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows"){
            public void onMessage(Object sender, Object data) {
                updateWindow();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

		dialog().setContentView(R.layout.christmas_building_view);
		
        dialog().setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable(){
                    public void run() {
                        // mExecutor is already null if the countdown reached zero first. Any
                        // exception from the shutdown is swallowed so the remaining cleanup still
                        // runs.
                        try{
                            if(mExecutor!=null)
                                mExecutor.shutdownNow();
                        }catch(Exception e){ }
                        // Clearing the flag lets a later show() open a new dialog. Both observers
                        // are removed so no later notification touches the views of this discarded
                        // dialog.
                        sShowed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        if (resourcesChangedObserver != null)
                            NotificationCenter.defaultCenter().removeObserver(resourcesChangedObserver);
                        discard();
                    }
                } );
            }
        });

        dialog().setOnShowListener( new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
        	}
        });
	}
	
	ImageView mImageViewFoundation;
	ImageView mImageViewResources;
	ImageView mImageViewFinish;
	ImageView mLine;
	
	TextView mResourcesCount;
	Button mButtonBuildFoundation;
	Button mButtonFinish;
	Button mButtonBuy;
	
	ImageView mresourcesImgStart;
	ImageView mresourcesImgCollect;
	ImageView mresourcesImgComplete;
	
	RelativeLayout mLayoutFoundation;
	RelativeLayout mLayoutResources;
	RelativeLayout mLayoutFinish;
	
	/**
	 * Runs createWindow first so the layout exists before the findViewById lookups. The count
	 * label starts at _resNow over _resNeeded, which is 0/50 at this point.
	 */
	private void setupWindow()
	{		
		createWindow();		
		
		mResourcesCount = (TextView)dialog().findViewById(R.id.resources_count);
		mResourcesCount.setText(_resNow + "/" + _resNeeded);
		mTimerView = (TextView)dialog().findViewById(R.id.timerTextView);
		
		mImageViewFoundation = (ImageView)dialog().findViewById(R.id.foundation_complete);
		mImageViewResources = (ImageView)dialog().findViewById(R.id.resources_complete);
		mImageViewFinish = (ImageView)dialog().findViewById(R.id.finish_complete);
		
		mLine = (ImageView)dialog().findViewById(R.id.line_layout);
		
		mLayoutFoundation = (RelativeLayout)dialog().findViewById(R.id.RelativeLayout01);
		mLayoutResources = (RelativeLayout)dialog().findViewById(R.id.RelativeLayout02);
		mLayoutFinish = (RelativeLayout)dialog().findViewById(R.id.RelativeLayout03);
		
		mresourcesImgStart = (ImageView)dialog().findViewById(R.id.resources_img_start);
		mresourcesImgCollect = (ImageView)dialog().findViewById(R.id.resources_img_collect);
		mresourcesImgComplete = (ImageView)dialog().findViewById(R.id.resources_img_complete);
		
		// Stays disabled until updateWindow enables it in stage 2.
		mLayoutResources.setEnabled(false);
		
		mButtonBuildFoundation = (Button)dialog().findViewById(R.id.build_btn);
		mButtonFinish = (Button)dialog().findViewById(R.id.complete_btn);
		mButtonBuy = (Button)dialog().findViewById(R.id.Button01);
		
		mButtonBuy.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				collectResources();		
			}
		});
		
		// These tags pick the branch in stageClickListener: 1 builds the foundation, 2 collects
		// resources, 3 finishes the event.
		mButtonBuildFoundation.setTag(1);
		mLayoutResources.setTag(2);
		mButtonFinish.setTag(3);
		
		View.OnClickListener stageClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The building and stage are re-read on every click because each action below
				// checks EVENT_STAGE, and finishEvent reads mCBuilding.
				mCBuilding = (ChristmasBulding_13) ServiceLocator.getMap().getBuildings().get(_cBuildingName);
			
				int tag = (Integer) v.getTag();
				EVENT_STAGE = getStage();
							
					switch (tag) {
					case 1:
						buildFoundation();
						break;
					case 2:								
						collectResources();								
						break;
					case 3:
						finishEvent();
						break;

					default:
						break;
					}	
			}
		};
		
		mButtonBuildFoundation.setOnClickListener(stageClickListener);
		mLayoutResources.setOnClickListener(stageClickListener);
		mButtonFinish.setOnClickListener(stageClickListener);
		
		Button btn = (Button)dialog().findViewById(R.id.cancel_event_button);		
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				actionCancel();
			}
		} );
		
		Button btnInfo = (Button)dialog().findViewById(R.id.info_button);		
		btnInfo.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				showAward("info");
			}
		} );
		
		Button btnReward = (Button)dialog().findViewById(R.id.reward_event_button);		
		btnReward.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				showAward("award");
			}
		} );

	}
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		sShowed = false;
	}
	
	@Override
	public void createLandScapeDialog() {
		// Listens on the same notification name as the observer in createWindow, so each
		// notification runs updateWindow once per observer. The dismiss listener removes both.
		resourcesChangedObserver = new NotificationObserver("NotifyUpdateWindows") {

			@Override
			public void onMessage(Object sender, Object data) {
				updateWindow();
			}
		};
		NotificationCenter.defaultCenter().addObserver(resourcesChangedObserver);
				
		setupWindow();
		
		// activationTime is divided by 1000 while timeEnd is used as it is. updateTimer compares
		// both with currentTimeMillis()/1000, so both are treated as seconds.
		mTimeStart = ServiceLocator.getEvents().getActiveEventByType("christmasBuilding13").activationTime() / 1000;
		mTimeEnd = ServiceLocator.getEvents().getActiveEventByType("christmasBuilding13").timeEnd();
 		mTime = mTimeEnd - mTimeStart;
		mTimer = mParams.time;
		// This first call already lowers the timer, so show(600) first displays 599. After that
		// the executor calls updateTimer every 1000 ms on its own thread.
		updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				updateTimer();
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
		
		updateWindow();		
		dialog().show();
	}
		
	/**
	 * Hides every stage indicator and disables all three layouts, so updateWindow only has to turn
	 * on what the current stage needs.
	 */
	private void disableAll(){

		mImageViewFoundation.setVisibility(View.INVISIBLE);
		mImageViewResources.setVisibility(View.INVISIBLE);
		mImageViewFinish.setVisibility(View.INVISIBLE);
		
		mLine.setVisibility(View.INVISIBLE);
		mResourcesCount.setVisibility(View.INVISIBLE);
		mButtonBuildFoundation.setVisibility(View.INVISIBLE);
		mButtonBuy.setVisibility(View.INVISIBLE);
		mButtonFinish.setVisibility(View.INVISIBLE);
		mButtonBuy.setVisibility(View.INVISIBLE);
		
		mLayoutFoundation.setEnabled(false);
		mLayoutResources.setEnabled(false);
		mLayoutFinish.setEnabled(false);
		
	}
	
	/**
	 * Recomputes the stage, resets the views, then sets the three step icons: stage 1 shows none
	 * active, stage 2 the start icon, stage 3 start and collect, stage 4 all three. A failed image
	 * load is only logged and leaves the old bitmap in place. Stage -1 leaves everything hidden.
	 */
	private void updateWindow(){
		EVENT_STAGE = getStage();
		disableAll();
		Bitmap image;
			
			
		switch (EVENT_STAGE) {
		case 1:	
			mButtonBuildFoundation.setVisibility(View.VISIBLE);
			mLayoutFoundation.setEnabled(true);
			
			// In stage 1 the count and line are shown while the profile holds fewer than 50;
			// otherwise the resources check image is shown.
			if(!isCollected()){
				mResourcesCount.setVisibility(View.VISIBLE);
				mLine.setVisibility(View.VISIBLE);
			}else{
				mImageViewResources.setVisibility(View.VISIBLE);
			}
			
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_inactive.png");
				mresourcesImgStart.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_inactive.png");
				mresourcesImgCollect.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_inactive.png");
				mresourcesImgComplete.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}			
			
			break;

		case 2:
			mImageViewFoundation.setVisibility(View.VISIBLE);
			mResourcesCount.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
			
			mLayoutResources.setEnabled(true);	
			
			if (isCollected()){
				mButtonBuy.setVisibility(View.INVISIBLE);
			}else{
				mButtonBuy.setVisibility(View.VISIBLE);
			}
			
			// _resNow was just refreshed by the isCollected call above.
			mResourcesCount.setText(_resNow + "/" + _resNeeded);
			
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_active.png");
				mresourcesImgStart.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_inactive.png");
				mresourcesImgCollect.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_inactive.png");
				mresourcesImgComplete.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}	
			
			break;
		case 3:
			mImageViewFoundation.setVisibility(View.VISIBLE);
			mImageViewResources.setVisibility(View.VISIBLE);
			mButtonFinish.setVisibility(View.VISIBLE);
			mButtonBuy.setVisibility(View.INVISIBLE);
			
			mLayoutFinish.setEnabled(true);
			
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_active.png");
				mresourcesImgStart.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_active.png");
				mresourcesImgCollect.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_inactive.png");
				mresourcesImgComplete.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
						
			break;
			
		case 4:
			mImageViewFoundation.setVisibility(View.VISIBLE);
			mImageViewResources.setVisibility(View.VISIBLE);
			mImageViewFinish.setVisibility(View.VISIBLE);
			mButtonBuy.setVisibility(View.INVISIBLE);
			
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_active.png");
				mresourcesImgStart.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_active.png");
				mresourcesImgCollect.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}
		
			try {
				image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_active.png");
				mresourcesImgComplete.setImageBitmap(image);
			} catch (Exception e) {
				Log.e("ChristmasBuilding", "lost icon");
			}			
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Acts only in stage 1. It opens the multi-stage window with no extra text and closes this
	 * dialog.
	 */
	private void buildFoundation(){
		if(EVENT_STAGE==1){
			MultiStageBuildingWindow.show (_cBuildingName, null);
			dialog().dismiss();
		}
	}
	
	
	/**
	 * In stage 2 it opens a purchase slider for the missing amount. In any other stage it falls
	 * through to buildFoundation, which does something only in stage 1.
	 */
	private void collectResources(){
		if(EVENT_STAGE==2){
			//collecting resources here
			
			int number = (int)(_resNeeded - ServiceLocator.getProfileState().getResourceManager().resourceCount(_resName));
			int priceGem = StaticInfo.getResourceMoney2Cost(_resName);
			int number2 = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(priceGem);
			// Caps the offer at what the profile can afford at the gem price. If only 12 are
			// affordable, 20 becomes 12.
			if (number >= number2)		
				number = number2;
						
			// The same number is passed twice, as both the slider's start value and its limit.
			SliderWindow.show(_resName, priceGem, number, number);		
		}else{
			buildFoundation();
		}
	}
	
	private void finishEvent(){
		// Only stage 3 opens the finish window. It shows the info text, plus the collect-resources
		// line when the building is at stage 0 and isCollected is false.
		if(EVENT_STAGE==3){
			String getFinishResultString = Game.getStringById("christmas_building_13_info_text");
		
			if (mCBuilding != null && mCBuilding.getCurrentStage() == 0 && !isCollected()) {
				getFinishResultString += "\n" + Game.getStringById(R.string.christmas_collect_resources_text);
			}
			
			MultiStageBuildingWindow.show(_cBuildingName, getFinishResultString);	
		}
	}

	/**
	 * Plays the click sound and dismisses the dialog, which runs the cleanup in the dismiss
	 * listener. The countdown also closes the dialog this way when it reaches zero.
	 */
	private void actionCancel () {
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}
	
	private boolean isOnTheGround(){
		return ServiceLocator.getMap().getBuildings().get(_cBuildingName) != null;
	}
	
	/**
	 * Refreshes _resNow as a side effect. It also returns true for any stored stage above 2, so
	 * once stage 3 is reached, later getStage calls keep treating the resources as collected.
	 */
	private boolean isCollected(){
		
		_resNow = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(_resName);
		if (_resNow >= _resNeeded || EVENT_STAGE > 2){
			return true;
		}else{
			return false;
		}
	}
	
	// 1: foundation not placed, 2: collecting resources, 3: ready to finish, 4: completed
	private int getStage(){
			
		// The branches are tried in order. With no building on the map the stage is 1. A placed
		// building that is short of resources and not complete is stage 2. Collected but not
		// complete is stage 3. Complete is stage 4. Anything else is -1.
		mCBuilding = (ChristmasBulding_13) ServiceLocator.getMap().getBuildings().get(_cBuildingName);
		
		if(!isOnTheGround()){
			EVENT_STAGE = 1;
		} else if(isOnTheGround() && !isCollected() && mCBuilding.getCurrentStage() != mCBuilding.STAGE_COMPLETE){
			EVENT_STAGE = 2;
		} else if (isCollected() &&! (mCBuilding == null) && mCBuilding.getCurrentStage() != mCBuilding.STAGE_COMPLETE){
			EVENT_STAGE = 3;
		} else if (!(mCBuilding == null) && mCBuilding.getCurrentStage() == mCBuilding.STAGE_COMPLETE){
			EVENT_STAGE = 4;
		} else{
			EVENT_STAGE = -1;
		}
		
		return EVENT_STAGE;
	}
	
	/**
	 * Builds one count/id map per bonus item for the reward pack dialog. What happens next depends
	 * on the stage recomputed at the top.
	 */
	private void showAward (final String awardType) {
		Bonus bonus;
		
		EVENT_STAGE = getStage();
		bonus = StaticInfo.getBonus("bonus_christmas_building_award");
		final Bonus finBonus = bonus;
		
	    ArrayList<BonusItem> items = bonus.getItems();
	    ArrayList<Map<String, String>> resourcesIds = new ArrayList<Map<String, String>>();
	    for (BonusItem item : items) {
	        Map<String, String> resourcesId= new HashMap<String, String>();		            	
	        resourcesId.put("count", String.valueOf(item.getCount()));
	        resourcesId.put("id", item.getValue());
	        
	        resourcesIds.add(resourcesId);
	    }
	
	    Resources resources = CCDirector.sharedDirector().getActivity().getResources();
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put ("resources", resourcesIds);
		param.put("text", resources.getString(R.string.christmas_building_reward_text));
		param.put("title", resources.getString(R.string.christmas_building_award_title));
		param.put("icon", "christmasBuildingResourcesPack.png");
		
		// Only stage 4 offers the take button. Clicking it applies the bonus, shows the dropped
		// items at the building, marks the event expired, unlocks moving the building and closes
		// this dialog.
		if(EVENT_STAGE>3){
			param.put ("button", resources.getString(R.string.chestButtonTake));
			ResorcesDiscountPackInfo.show(param, true, new ResorcesDiscountPackInfo.onClickListener() {
	            public void Click() {
	            	final ArrayList<BonusDropItem> items = ServiceLocator.getBonuses().applyBonus(finBonus);
	            	ServiceLocator.getMap().showBonuses(items, mCBuilding.statusPosition());
	
					Event event = ServiceLocator.getEvents().getActiveEventByType("christmasBuilding13");
					if(event!=null){
						event.setStatus(Event.EVENT_STATUS_EXPIRED);
						ServiceLocator.getEvents().notifyEvents();
					}
					mCBuilding.setIsMoveable(true);
					dialog().dismiss();
	            }
	       });
		}else if(EVENT_STAGE<=3){
			if(awardType.equals("award"))
				AlertLayer.showAlert(Game.getStringById("warningTitleText"), Game.getStringById("christmas_event_not_done"), Game.getStringById("buttonOkText"), null);		
			else if(awardType.equals("info")){
				param.put ("button", resources.getString(R.string.buttonOkText));
				ResorcesDiscountPackInfo.show(param, true, null);				
	
			}
		}
	}
	
	/**
	 * Each tick lowers the timer by one, stopping at zero. It then picks a text color from the
	 * share of the event time left and posts the text and color to the UI thread.
	 */
	private void updateTimer() {	
		mTimer = (mTimer - 1);
		mTimer = Math.max(mTimer, 0);
		
		// At zero, the executor is stopped and the dialog closed on the UI thread. The method
		// returns without another redraw.
		if (mTimer == 0) {
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
	            public void run() {
					try {
						mExecutor.shutdownNow();		        		
						mExecutor = null;
						actionCancel();

					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    });
			return;
		}
		
		ColorStateList color;
		// This is the remaining share of the whole event in percent. For example, start 1000, end
		// 2000 and now 1700 give 300/1000*100 = 30, which picks the middle color. Above 40 uses
		// the first color, and 10 or below uses the last.
		double prcent = (mTimeEnd - (System.currentTimeMillis() / 1000)) / (double)(mTimeEnd - mTimeStart) * 100;
		int clr = Color.parseColor("#FFFF00");
		color = ColorStateList.valueOf (clr);
		
		if (prcent > 40) {
			clr = Color.parseColor("#30D451");
		}else if (prcent <= 40 && prcent > 10) {
			clr = Color.parseColor("#FFFF00");
		}else if (prcent <= 10) {
			clr = Color.parseColor("#ec3a36");
		}
		
		color = ColorStateList.valueOf(clr);
		
		// When mTimeEnd is 0 the percentage means nothing, so the default color is used.
		if (mTimeEnd == 0) {
			clr = Color.parseColor("#FFFF00");
			color = ColorStateList.valueOf (clr);
		}
		
		// Above 86400 seconds (one day) the text comes from Helpers.timeStr with the true flag;
		// otherwise it comes from AndroidHelpers.timeStr.
		final String text = mTimer > 86400 ? Helpers.timeStr(mTimer.intValue(), true) : AndroidHelpers.timeStr (mTimer.intValue());
		final ColorStateList fColor = color;
		
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	mTimerView.setText(text);
            	mTimerView.setTextColor(fColor);
	        }
	    });
	}
	
}
