/*
 * Shows a modal window for the business hall building, where one row per contract cell lets the
 * player sell stocked resources, speed up waiting cells or open resource info. The static show()
 * entry point pauses the cocos2d scene and input, then builds the window on the UI thread; the
 * dismiss listener undoes this in dismissWindow(). Rows are rebuilt by updateViews() from the
 * building's cells, and a repeating timer refreshes countdowns and rebuilds when any cell's status
 * differs from the one recorded at build time. Sales are tallied in mFinalProfit and only credited
 * to the profile, with a bonus display, when the window closes.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BusinessHallWindow extends WindowDialog {
	
	/**
	 * Static guard allowing one window at a time; set in show(), cleared in dismissWindow() and
	 * initDialogFail().
	 */
	private static boolean mShowed = false;
	
	BusinessHall mBuilding;
	
	LinearLayout mCellLinearLayout;
	
	/**
	 * Set while a cell button's action runs (and while the speed-up alert is open), so clicks on
	 * any row's buttons are ignored until it is released.
	 */
	private boolean mIsCellButtonsBlocked = false;
	
	/**
	 * Maps each row index, as a string, to the cell status it was drawn with; the timer compares
	 * against it to detect when the rows need rebuilding.
	 */
	private HashMap<String, Object> mTimers = new HashMap<String, Object>();
	
	/**
	 * Money1, money2 and xp earned by sales in this session, paid out once in dismissWindow().
	 */
	HashMap<String, Object> mFinalProfit = new HashMap<String, Object>();
	/**
	 * Per row index, true when that cell has been sold but its updateCell call is deferred until
	 * another sale, the timer expiry, or dismissal.
	 */
	private ArrayList<Boolean> mIsCellChanged;
	
	private SimpleTimer mTimer;
	
	private class Params {
		
		public BusinessHall _building;
		
		public Params(BusinessHall building) {
			_building = building;
		}
	}
	
    private Params mParams;

    public BusinessHallWindow(BusinessHall building) {
    	mParams = new Params(building);

		createDialog();
    }
    
    /**
     * Returns at once if a window is already showing. Input dispatch and the director are stopped
     * before the window exists, and construction is posted to the OpenGL view so the dialog is
     * created on the UI thread rather than the render thread.
     */
    public static void show(final BusinessHall _building) {
    	if(true == mShowed)
    		return;
    	
    	mShowed = true;
    	
    	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
    	CCDirector.sharedDirector().pause();
    	
    	CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			public void run() {
				new BusinessHallWindow(_building);
			}
    	});
    }

	/**
	 * Sets up the dialog content, its listeners and the countdown timer, then shows it; rows are
	 * built by updateViews() before the timer starts, so the timer always finds mTimers filled.
	 */
	public void createLandScapeDialog() {
		final BusinessHall _building = mParams._building;
        mIsCellChanged = new ArrayList<Boolean>();
		dialog().setContentView(R.layout.business_hall_view);
		
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				// All ways of closing, including the close and relocate buttons, end up here, so
				// the cleanup in dismissWindow() runs on every dismissal.
				dismissWindow();
			}
		});
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});

        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View v){      		
        		SoundSystem.playSound(R.raw.mouse_click);
        		dialog().dismiss();
        	}
        });
        
        // mBuilding is the building the rows act on; relocation later sets it to null, while
        // mParams keeps the original.
        mBuilding = _building;
        _building.checkLevel();
        
        Button relocateButton = (Button)dialog().findViewById(R.id.relocateButton);
        relocateButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The dialog is dismissed first; the relocation work is queued on the render
				// thread because it touches the game map and scene.
				WDDismissDialog();	
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					
					public void run() {
						// Guards against a second queued run after mBuilding was already cleared.
						if (mBuilding == null)
							return;
						mBuilding.removeBadgeFromBuilding();				
						SoundSystem.playSound(R.raw.mouse_click);
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("relocationHint"));
						ServiceLocator.getMap().getController().relocateBuildingBegan(mBuilding);
						
						// Clearing mBuilding makes dismissWindow() look the building up on the map
						// again before showing the bonus.
						mBuilding = null;					
					}
				});
			}
		});

        TextView t = (TextView)dialog().findViewById(R.id.title);
        t.setText(Game.getStringById("business_hall"));
        
        mCellLinearLayout = (LinearLayout) dialog().findViewById(R.id.cellLinearLayout);

        updateViews();
        
        // The timer callback runs off the UI thread, so every tick posts its work to the OpenGL
        // view, where widgets may be changed.
        mTimer = new SimpleTimer(SimpleTimer.INFINITY, true, new SimpleTimer.TimerUpdateListener() {
			
			public void onTimerUpdate() {
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					public void run() {						
						boolean isNeedToUpdate = false;
						Set<String> timers = mTimers.keySet();
						
						for(String key : timers) {
							int i = AndroidHelpers.getIntValue(key);
							ArrayList<BusinessHall.Cell> cells = _building.getCells();
							
							// Skips indices recorded for more rows than the building now has.
							if(i >= cells.size())
								continue;
							
							BusinessHall.Cell cell = cells.get(i);
							
							if(cell.mCellStatus != AndroidHelpers.getIntValue(mTimers.get(key)))
								isNeedToUpdate = true;

							// Status 1 is the waiting state whose countdown text is refreshed on
							// each tick.
							if (cell.mCellStatus == 1) {
								View cellView = mCellLinearLayout.getChildAt(i);
								TextView timerView = (TextView)cellView.findViewById(R.id.timerTextView);
								
								long endTime = cell.mCellTime;	
								
								// When the end time has passed the cell is updated and its sold
								// flag reset; the status change is picked up on the next tick
								// through the mTimers comparison.
								if (endTime < System.currentTimeMillis()) {
									
									_building.updateCell(i, false);
									mIsCellChanged.set(i, false);
									
									continue;
								}
								
								// Remaining time is converted from milliseconds to seconds, e.g.
								// an end time 90500 ms ahead gives 90.5 before conversion to an
								// int.
								int timeTo = AndroidHelpers.getIntValue(Float.valueOf((endTime - System.currentTimeMillis()) / 1000.0f));

								String timeStr = Helpers.timeStr(timeTo, true);
								timerView.setText(timeStr);
							}
						}
						
						// Rebuilding happens after the loop, because updateViews() writes to
						// mTimers and must not do so during the key iteration.
						if (isNeedToUpdate)
							updateViews();
					}
				});
			}
			
			public void onCancel() {								
			}
		});
        mTimer.resume();
		
		WDShowDialog();
	}
	


	/**
	 * Discards every row and inflates a fresh one per cell; each call also appends a false flag
	 * per cell to mIsCellChanged, so only the first entries line up with the current row indices.
	 */
	private void updateViews() {
		
		Log.d("BusinessHall", "update Views");
		mCellLinearLayout.removeAllViews();
		View cellView;
		ArrayList<BusinessHall.Cell> cells = mBuilding.getCells();
		
		int i = 0;
		for(BusinessHall.Cell cell : cells) {
			mIsCellChanged.add(false);
			cellView = getView(cell, i);
			mCellLinearLayout.addView(cellView);
			i++;
		}
	}

	/**
	 * Inflates one row for the cell at _index, wires its buttons and fills either the ready or the
	 * waiting layout depending on the cell status, then records that status in mTimers.
	 */
	private View getView(final BusinessHall.Cell _cell, final int _index) {
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.business_hall_cell, null, false);
		
		final RelativeLayout readyLayout = (RelativeLayout) view.findViewById(R.id.readyLayout);
		final RelativeLayout waitLayout = (RelativeLayout) view.findViewById(R.id.waitLayout);
		
		final ArrayList<HashMap<String, Object>> elements = (ArrayList<HashMap<String, Object>>)StaticInfo.instance().getContracts().get("elements");
		
		Button infoButton = (Button)view.findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v){      	
				if (mIsCellButtonsBlocked)
					return;
				
				mIsCellButtonsBlocked = true;
				HashMap<String, Object> element = BusinessHall.getElementInfo(_cell.mCellId);
				
				if(element != null) {
					// String.valueOf turns a missing resource into the text "null", which is why
					// the check compares against that string.
					String res = String.valueOf(element.get("resource"));
					if(res != null && !res.equals("null")){
						WindowUtils.showResourceInfo(res,Game.getStringById("res_" + res + "_shortdesc"), true);
					}
				}
				
				mIsCellButtonsBlocked = false;
			}
		});
		
		Button speedUpButton = (Button)view.findViewById(R.id.speedUpButton);
		speedUpButton.setOnClickListener(new View.OnClickListener() {			
        	public void onClick(View v){ 	
        		
        		if (mIsCellButtonsBlocked)
        			return;
        		
        		mIsCellButtonsBlocked = true;
        		
        		String title = Game.getStringById(R.string.warningTitleText);
        		// mCellTime is an end time in milliseconds, so the cost is computed from that time
        		// in seconds.
        		final int cost = _cell.speedCost(_cell.mCellTime/1000);
				String text = String.format(Game.getStringById("speed_contract_update_alert_text"), cost);
				AlertLayer.showAlert(title, text, Game.getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener() {
					public void onClick() {						 
						 // Money2 is deducted only when the profile can afford it; either way, and
						 // on cancel, the button block is released, so it stays set as long as the
						 // alert is open.
						 if(ServiceLocator.getProfileState().canApplyMoney2(-cost)) {
							 ServiceLocator.getProfileState().applyMoney2(-cost);
							 _cell.showNext(_index);
						 } else {
							 WindowUtils.showNotEnoughMoneyAlert(2);
						 }
						 
						 mIsCellButtonsBlocked = false;
					}
				}, new AlertLayer.OnClickListener() {
					public void onClick() {
						 mIsCellButtonsBlocked = false;
					}					
				});
        	}
		});
		
		// Status 0 is the ready state: the cell asks for mCellCount units of a resource and pays
		// prices multiplied by that count.
		if (_cell.mCellStatus == 0) {
			waitLayout.setVisibility(View.GONE);
			readyLayout.setVisibility(View.VISIBLE);
			
			ImageView icon = (ImageView)view.findViewById(R.id.iconRes);

			HashMap<String, Object> element = BusinessHall.getElementInfo(_cell.mCellId);
			
			String resId = String.valueOf(element.get("resource"));
			long resCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resId);
			
			Bitmap iconBitmap = ServiceLocator.getContentService().getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
			
			if (iconBitmap != null) {
				icon.setImageBitmap(iconBitmap);
			} else {
				Log.d("icon", "lost icon for resId = " + resId);
			}

			ImageView moneyImage = (ImageView)view.findViewById(R.id.moneyImage);			
			ImageView xpImage = (ImageView)view.findViewById(R.id.xpImage);
					
			final HashMap<String, Object> prices = (HashMap<String, Object>)element.get("prices");
			TextView moneyText = (TextView)view.findViewById(R.id.moneyText);
			TextView xpText = (TextView)view.findViewById(R.id.xpText);
			
			Bitmap image;
			
			// A cell pays money1 when its prices list it, otherwise money2; e.g. money1 price 5
			// with count 3 shows "+ 15".
			if (prices.containsKey("money1")) {
				image = ServiceLocator.getContentService().getImage("big_money1.png");
				moneyText.setText("+ " + AndroidHelpers.getIntValue(prices.get("money1"))*_cell.mCellCount);				
			} else {
				image = ServiceLocator.getContentService().getImage("big_money2.png");
				moneyText.setText("+ " + AndroidHelpers.getIntValue(prices.get("money2"))*_cell.mCellCount);
			}			
			
			if(image != null) {
				moneyImage.setImageBitmap(image);
			}
			image = ServiceLocator.getContentService().getImage("big_xp_new.png");
			
			// The xp amount is only written when its icon image loaded.
			if(image != null) {
				xpImage.setImageBitmap(image);
				xpText.setText("+ " + AndroidHelpers.getIntValue(prices.get("xp"))*_cell.mCellCount);
			}
			
			Button closeButton = (Button)view.findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v){      		
	        		if (mIsCellButtonsBlocked)
	        			return;
	        		
	        		mIsCellButtonsBlocked = true;
	        		
	        		_cell.waitNext(false);
	        		
	        		mIsCellButtonsBlocked = false;
	        	}
			});	
			
			ImageView sellButton = (ImageView)view.findViewById(R.id.buttonSell);
			
			// A cell the player cannot fill yet is drawn greyscale but stays clickable;
			// sellResource() decides whether the sale succeeds.
			if(resCount < _cell.mCellCount) {
				
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0.0f); 
				sellButton.setColorFilter(new ColorMatrixColorFilter(cm));			
			}
			
			sellButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v){      		
	        		if (mIsCellButtonsBlocked)
	        			return;
	        		
	        		mIsCellButtonsBlocked = true;
	        		
	        		// On a successful sale, any earlier sold cell's deferred update is applied
	        		// first, so at most one row carries a true flag while its sold animation
	        		// plays.
	        		if(mBuilding.sellResource(_cell)) {
	        			
	        			int i = 0;
	        			
	        			for(Boolean isChanged : mIsCellChanged) {
	        				
	        				if(isChanged) {
	        					mBuilding.updateCell(i, false);
	        					mIsCellChanged.set(i, false);
	        				}
	        				
	        				i++;
	        			}
	        			
	        			mIsCellChanged.set(_index, true);
	        				        				        			
	        			final Animation an = AnimationUtils.loadAnimation(CCDirector.sharedDirector().getActivity(), R.anim.sold_contract_pulse);
	        			
	        			final RelativeLayout soldLayout = (RelativeLayout) view.findViewById(R.id.soldLayout);
	        			soldLayout.setVisibility(View.VISIBLE);
	        			final ImageView soldImage = (ImageView) view.findViewById(R.id.soldImage);
	        						        			
	        			// The row is switched to its waiting look by hand instead of a rebuild, so
	        			// the sold overlay can animate in place.
	        			waitLayout.setVisibility(View.VISIBLE);
	        			readyLayout.setVisibility(View.GONE);
	        				        			
	        			View speedUpButton = view.findViewById(R.id.speedUpButton);
	        			speedUpButton.setVisibility(View.GONE);
	        			
	        			View timerLayout = view.findViewById(R.id.timerLayout);
	        			timerLayout.setVisibility(View.GONE);
	        			
	        			View timerText = view.findViewById(R.id.timerText);
	        			timerText.setVisibility(View.GONE);
	        			
	        			int money1 = AndroidHelpers.getIntValue(mFinalProfit.get("money1"));
	        			int money2 = AndroidHelpers.getIntValue(mFinalProfit.get("money2"));
	        			int xp = AndroidHelpers.getIntValue(mFinalProfit.get("xp"));
	    				
	        			// Profit is added to the session tally, not paid out, e.g. money1 price 5,
	        			// xp 2, count 3 adds 15 money1 and 6 xp.
	        			int moneyToAdd = AndroidHelpers.getIntValue(prices.get("money1")) * _cell.mCellCount;
	        			int money2ToAdd = AndroidHelpers.getIntValue(prices.get("money2")) * _cell.mCellCount;
	        			int xpToAdd = AndroidHelpers.getIntValue(prices.get("xp")) * _cell.mCellCount;
					
						mFinalProfit.put("money1", (money1 + moneyToAdd));
						mFinalProfit.put("money2", (money2 + money2ToAdd));
						mFinalProfit.put("xp", (xp + xpToAdd));
	        			
	        			mBuilding.removeBadgeFromBuilding();
	        			
	        			an.setAnimationListener(new Animation.AnimationListener() {
							
							public void onAnimationStart(Animation animation) {
							}
							
							public void onAnimationRepeat(Animation animation) {
							}
							
							// Once the pulse ends the overlay is hidden and the cell moves on to
							// its next contract.
							public void onAnimationEnd(Animation animation) {
								soldLayout.setVisibility(View.GONE);
								_cell.showNext(_index);
							}
						});
	
	        			soldImage.setAnimation(an);
	        			
	        		} else {
	        			String ok = Game.getStringById(R.string.buttonOkText);
	            		String warning = Game.getStringById(R.string.warningTitleText);
	            		String needMoreText = Game.getStringById("produce_more_resources_alert");
	        			AlertLayer.showAlert(warning, needMoreText, ok, null);
	        		}
	        		
	        		mIsCellButtonsBlocked = false;
				}
			});	
			
			ProgressBar barFull = (ProgressBar)view.findViewById(R.id.cellProgress);
			barFull.setMax(_cell.mCellCount);
			
			// Progress is capped at the requested count, e.g. 12 held of 10 shows a full bar while
			// the text reads 12/10.
			if(resCount > _cell.mCellCount)
				barFull.setProgress(_cell.mCellCount);
			else
				barFull.setProgress(AndroidHelpers.getIntValue(resCount));
			
			TextView progressText = (TextView)view.findViewById(R.id.progressText);
			String resCountStr = String.format("%1$d/%2$d", resCount, _cell.mCellCount);
			
			progressText.setText(resCountStr);
		} else {
			TextView timeToNext = (TextView)view.findViewById(R.id.timerText);
	    	timeToNext.setText(Game.getStringById("time_to_next_contract_text") + ":");
			
			TextView timerText = (TextView)view.findViewById(R.id.timerTextView);
	
			// Same millisecond to second conversion as the timer tick, giving the initial
			// countdown before the first tick.
			int timeTo = AndroidHelpers.getIntValue(Float.valueOf((_cell.mCellTime - System.currentTimeMillis())/1000.0f));
	
			String timePassed = Helpers.timeStr(timeTo, true);
			
			timerText.setText(timePassed);
			waitLayout.setVisibility(View.VISIBLE);
			readyLayout.setVisibility(View.GONE);
		}
		
		// Recorded for both states so the timer can spot any later status change for this row.
		mTimers.put(String.valueOf(_index), _cell.mCellStatus);
		
		return view;
	}
	
	/**
	 * Runs once per dismissal: applies the deferred cell updates, restores input and the director,
	 * stops the timer, pays out the session profit and discards the window.
	 */
	public void dismissWindow() {
		
		mShowed = false;
		
		int i = 0;
		// Applies the deferred update for any cell still flagged as sold. This loop uses the
		// building the window was opened with, which relocation does not clear.
		for(Boolean isChanged : mIsCellChanged) {
			if(isChanged)
				mParams._building.updateCell(i, false);
			i++;
		}
				
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		CCDirector.sharedDirector().resume();
		
		if(mTimer != null)
			mTimer.remove();
		
		int money1 = AndroidHelpers.getIntValue(mFinalProfit.get("money1"));
		int money2 = AndroidHelpers.getIntValue(mFinalProfit.get("money2"));
		int xp = AndroidHelpers.getIntValue(mFinalProfit.get("xp"));
		
		// Nothing is credited or shown when no sale happened in this session.
		if(money1 > 0 || money2 > 0 || xp > 0) {
			ServiceLocator.getProfileState().applyMoney1(money1);
			ServiceLocator.getProfileState().applyMoney2(money2);
			ServiceLocator.getProfileState().applyExp(xp);
			
			// After relocation mBuilding is null, so the building is fetched from the map by the
			// "business_hall" key to show the bonus.
			if(mBuilding == null) {
				mBuilding = (BusinessHall)ServiceLocator.getMap().getBuildings().get("business_hall");
			}
			
 			if(mBuilding != null)
 				mBuilding.showBonus(money1, money2, 0, 0, xp, null);
		}
		
		discard();
	}
	
	/**
	 * Clears the guard when the dialog cannot be created, otherwise show() would refuse every
	 * later call.
	 */
	public void initDialogFail() {
		super.initDialogFail();
		mShowed = false;
	}

}
