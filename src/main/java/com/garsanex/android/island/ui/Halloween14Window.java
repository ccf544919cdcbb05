/*
 * Presents a timed Halloween event screen: a countdown, the event's resource requirements, the
 * required buildings and a reward building. Data comes from the hw14 events config, the player's
 * resource counts, and building counts from the warehouse plus the map. A single-thread executor
 * ticks the countdown each second and posts UI updates to the activity thread. The window closes
 * at zero, on the close button, or on the ActionHideShop notification. dismissWindow then stops
 * the timer, clears the static show flag and unregisters the observer.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class Halloween14Window extends WindowDialog {

	/**
	 * Set by show and cleared on dismissal or failed setup, so show opens no second window while
	 * one is up.
	 */
	private static boolean sShow = false;
	
	/**
	 * _time is the countdown length in seconds. Creation is queued on the OpenGL view, so show
	 * returns at once.
	 */
	public static void show(int _time){
		
		if (sShow) return;
		
		sShow = true;
		
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new Halloween14Window(_time);
            }
        });
	}
	
	private class Params{
		public Params(int time){
			_time = time;
		}
		
		public int _time;
	}
	
	private Params mParams;
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		
		// Clears the flag so that a failed build does not block later show calls.
		sShow = false;
	}
	
	private NotificationObserver mCloseWindowObserver;
	private TextView mTimerText;
	private int mTime;
	private ScheduledThreadPoolExecutor mExecutor;
	private HashMap<String, Object> mEventConfig;
	
	public Halloween14Window(int time) {
		mParams = new Params(time);
		createDialog();
	}
	
	@Override
	public void createLandScapeDialog() {
		dialog().setContentView(R.layout.halloween_14_window);
		
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissWindow();
				
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});
		
		((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog().dismiss();
			}
		});
		
		// Lets other code close this window by posting ActionHideShop. The observer is removed
		// again in dismissWindow.
		mCloseWindowObserver = new NotificationObserver("ActionHideShop") {
			
			@Override
			public void onMessage(Object o, Object arg) {
				dialog().dismiss();
			}
		};

		NotificationCenter.defaultCenter().addObserver(mCloseWindowObserver);
		
		mTime = mParams._time;
		
		mTimerText = (TextView)dialog().findViewById(R.id.clockText);
		
		// Called once before scheduling so the text is filled when the window opens. This first
		// call already decrements, so with a time of 3 the dialog opens showing 2, shows 1 a
		// second later, and closes at the next tick.
		updateTimer();
		
		// countdown tick every second
		mExecutor = new ScheduledThreadPoolExecutor(1);
		// Ticks run on the executor's own thread, which is why updateTimer pushes every view
		// change through runOnUiThread.
		mExecutor.scheduleAtFixedRate(new Runnable() {
			
			@Override
			public void run() {
				updateTimer();
				
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
		
		constructWindow();
		
		dialog().show();
		
	}
	
	/**
	 * Decrements and clamps at zero, so a start value of zero or below closes the window on the
	 * first call.
	 */
	private void updateTimer(){
		mTime--;
		mTime = Math.max(mTime, 0);
		if (mTime == 0){
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Stopping the executor ends further ticks. Nulling it makes dismissWindow
						// skip a second shutdown.
						mExecutor.shutdownNow();
						mExecutor = null;
						dialog().dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return;
		}
		
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mTimerText.setText(Helpers.timeStrSecond(mTime));
			}
		});
		
	}
	
	/**
	 * Clears old cells, fills both rows from the hw14 config, and wires the reward info and build
	 * buttons.
	 */
	private void constructWindow(){
		final LinearLayout resLayout = (LinearLayout)this.dialog().findViewById(R.id.resourcesLinearLayout);
		final LinearLayout buildingLayout = (LinearLayout)this.dialog().findViewById(R.id.buildingLinearLayout);
		resLayout.removeAllViews();
		buildingLayout.removeAllViews();
		
		mEventConfig = (HashMap<String, Object>)StaticInfo.instance().getEventsConfig().get("hw14");
		ImageView mBottomImage = (ImageView) this.dialog().findViewById(R.id.bottomImage);
		try {
			mBottomImage.setImageBitmap(ServiceLocator.getContentService().getImage("halloween_bottom_2.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageView mRewardImage = (ImageView) this.dialog().findViewById(R.id.rewardImage);
		// reward_building names the building the event grants. That building's own resources map
		// holds the prices that the resource cells and the build check compare against.
		final String reward = (String)mEventConfig.get("reward_building");
		try {
			mRewardImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(reward)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageView mRewardInfoImage = (ImageView) this.dialog().findViewById(R.id.rewardInfoImage);
		mRewardInfoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String,Object> objConfig = ServiceLocator.getMapObjectInfo().info(reward);				
				InfoWindow.show(reward, true, null, null, null, false, false, false, null, null, null, objConfig);			
				
			}
		});
		
		int i = 0;
        ArrayList<String> res = (ArrayList<String>)mEventConfig.get("resources");
        for (String resource : res) {
        	View v = getResourceView(resource,i++);
            resLayout.addView(v);
        }
            
        i = 0;
        final ArrayList<String> buildings = (ArrayList<String>)mEventConfig.get("buildings");
        for (String building : buildings) {
        	View v = getBuildingView(building,i++); 
            buildingLayout.addView(v);
        }
		
		Button btnBuild = (Button)this.dialog().findViewById(R.id.btn_first);
		btnBuild.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every listed building must exist at least once, counting warehouse and map
				// copies together.
				boolean alldone = true;
				for (String building : buildings) {
					int count = ServiceLocator.getWarehouse().countBuildingsByName(building, false) + ServiceLocator.getMap().countBuildingsByName(building);
					if (count < 1) 
						alldone = false;
				}
				
				// Each resource must reach the reward building's price. For example, 40 held
				// against 50 needed sets this flag.
				boolean notEnoughResources = false;
				ArrayList<String> res = (ArrayList<String>)mEventConfig.get("resources");
				for (String resource : res) {
					long currentAmount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);
					String buildingName = (String)mEventConfig.get("reward_building");
					HashMap<String,Object> objConfig = ServiceLocator.getMapObjectInfo().info(buildingName);
					HashMap<String, Object> resPrice = (HashMap<String, Object>)objConfig.get("resources");
					long needed = AndroidHelpers.getIntValue(resPrice.get(resource));
					if (currentAmount < needed)
						notEnoughResources = true;
				}
				
				// Opens the reward's info window only when both checks pass. Otherwise a warning
				// asks the player to build everything.
				if (alldone && !notEnoughResources) {
					InfoWindow.show(reward);
				} else {
					AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.hw_14_build_all_buildings_text),
                            Game.getStringById(R.string.buttonOkText), null);	
				}
				
			}
		});
	}
	
	/**
	 * Runs on every dismissal path. The executor may already be null if the countdown reached
	 * zero.
	 */
	private void dismissWindow(){
		sShow = false;
		
		if(mExecutor != null)
			mExecutor.shutdownNow();;
			
		discard();
		
		NotificationCenter.defaultCenter().removeObserver(mCloseWindowObserver);
	}
	
	 /**
	  * Builds one resource cell showing held/needed. For example, 30/50 appears in the shortage
	  * colour with the check mark hidden; once the amount covers the price, the check mark shows.
	  */
	 private View getResourceView(final String _resource, int i){
			Context mContext = CCDirector.sharedDirector().getActivity();
			LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = mInflater.inflate(R.layout.halloween_14_resource_cell, null, false);
			
			ImageView mResourceImage = (ImageView)v.findViewById(R.id.resourceImage);
			ImageView mInfoImage = (ImageView)v.findViewById(R.id.infoImage);
			
			ImageView mPanelCheck = (ImageView)v.findViewById(R.id.panelCheck);
			
			try {
				// An icon failure only skips the image; the cell is still returned with its count.
				Bitmap bm = ServiceLocator.getContentService().getImage("icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIcon(_resource));
				if(bm != null){
					bm = BitmapHelpers.cropTransparent(bm);
					mResourceImage.setImageBitmap(bm);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView countText = ((TextView)v.findViewById(R.id.countText));
			
			long currentAmount = ServiceLocator.getProfileState().getResourceManager().resourceCount(_resource);
			String buildingName = (String)mEventConfig.get("reward_building");
			HashMap<String,Object> objConfig = ServiceLocator.getMapObjectInfo().info(buildingName);
			HashMap<String, Object> resPrice = (HashMap<String, Object>)objConfig.get("resources");
			long needed = AndroidHelpers.getIntValue(resPrice.get(_resource));
			
			if(currentAmount >= needed){
				countText.setTextColor(Color.parseColor("#733600"));
				mPanelCheck.setVisibility(View.VISIBLE);
			}else{
				countText.setTextColor(Color.parseColor("#ec3a36"));
				mPanelCheck.setVisibility(View.INVISIBLE);
			}
			
			countText.setText(currentAmount + "/" + needed);
			
			mInfoImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WindowUtils.showResourceInfo(_resource);
				}
			});
			return v;
	 }
	 
	 /**
	  * Builds one building cell. The bottom label reads ready when at least one copy exists in the
	  * warehouse or on the map; otherwise it shows a build prompt.
	  */
	 private View getBuildingView(final String _building, int i){
			Context mContext = CCDirector.sharedDirector().getActivity();
			LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = mInflater.inflate(R.layout.halloween_14_building_cell, null, false);
			
			ImageView bgImage = (ImageView)v.findViewById(R.id.bgBuildingImage);
			
			TextView topText = ((TextView)v.findViewById(R.id.panelTopText));
			TextView bottomText = ((TextView)v.findViewById(R.id.panelBottomText));
			RelativeLayout mainLayout = (RelativeLayout) v.findViewById(R.id.mainLayout);
			
			try {
				bgImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_building)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			topText.setText(Game.getStringById(_building));
			
			int count = ServiceLocator.getWarehouse().countBuildingsByName(_building, false) +
			ServiceLocator.getMap().countBuildingsByName(_building);
			
			boolean isReady = count > 0;
			if (isReady) {
				bottomText.setTextColor(Color.parseColor("#733600"));
				bottomText.setText(Game.getStringById(R.string.build_ready));
			}else{
				bottomText.setTextColor(Color.parseColor("#9e0404"));
				bottomText.setText(Game.getStringById(R.string.buildItText));
			}
				
			mainLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HashMap<String,Object> objConfig = ServiceLocator.getMapObjectInfo().info(_building);
					InfoWindow.show(_building, false, null, null, null, false, false, false, null, null, null, objConfig);
				}
			});
			
			// Every cell except the first gets a 5-pixel left padding, which separates it from the
			// previous cell.
			if (i != 0){
				v.setPadding(5, 0, 0, 0);
			}
			return v;
	 }
}
