/*
 * Shows a dialog that tracks a four-stage event building chain, in which owning each stage
 * building unlocks the next resource to collect and the next building to buy. The constructor
 * loads the building config, binds views, wires click handlers, shows the dialog, starts a
 * one-second countdown and registers three EventBus listeners. Dismissing the dialog stops the
 * countdown, removes those listeners and clears the static showing flag. refreshViews derives the
 * whole screen from building ownership and held resource counts against the per-building needs in
 * the config, and is rerun after purchases and on update events. confirmBuy sells a missing
 * resource amount for money2 behind a confirmation dialog.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class ValentineWindow {    
    /**
     * The one dialog for this instance; every view below is looked up inside it, and its dismissal
     * drives all cleanup.
     */
    private Dialog dialog;
    /**
     * Single-threaded timer that calls updateTimer each second; it is shut down on dismiss or when
     * the countdown reaches zero.
     */
    private ScheduledThreadPoolExecutor timerExecutor;
    private TextView regionDiscTimer;     
    /**
     * Remaining seconds shown in regionDiscTimer, decremented once per updateTimer call and
     * clamped at 0.
     */
    private long timeLeft;
    /**
     * startTime and endTime are in seconds, since updateTimer compares them against
     * System.currentTimeMillis() / 1000.
     */
    private long startTime;
    private long endTime;
    /**
     * Static so that show() can refuse to open a second window while one is up; set in show()
     * before the window is built and cleared only from the dismiss listener.
     */
    private static boolean showing = false;
    /**
     * Records whether the window was opened with no time left; set in the constructor.
     */
    private static boolean ended = false;
    
    /**
     * Kept in fields so that the dismiss listener removes the same instances that were registered.
     */
    private EventListener windowHideListener;
    private EventListener holidayBoughtListener;
    private EventListener updateWindowsListener;
          
    /**
     * Building id to its config map; each entry's "resources" map gives the needed counts as
     * strings.
     */
    private HashMap<String,Object> buildingConfig = new HashMap<String,Object>();
    
    private ArrayList<String> stageBuildings = new ArrayList<String>();
    /**
     * buildingIds and resourceNames are parallel lists: index i pairs a resource with the building
     * whose config states how much of it is needed, so index 0 is heart for VD_garden_14. The view
     * tags set in the constructor are these indices.
     */
    private ArrayList<String> buildingIds = new ArrayList<String>();
    private ArrayList<String> resourceNames = new ArrayList<String>();
        
    /**
     * Each stage has an enable/disable image pair; every branch of refreshViews makes exactly one
     * of each pair visible.
     */
    private ImageView fountainEnableImg;
    private ImageView fountainDisableImg; 
     
    private ImageView gardenEnableImg;
    private ImageView gardenDisableImg; 
  
    private ImageView hotelEnableImg;
    private ImageView hotelDisableImg; 
  
    private ImageView ceremonyEnableImg;
    private ImageView ceremonyDisableImg; 
    
    /**
     * Resource icons tagged 0 to 3 in the constructor; clicking one offers to buy the shortfall.
     */
    private ImageView heartEventImg;
    private ImageView cocktailEventImg;
    private ImageView lipsEventImg;
    private ImageView ringEventImg;
    
    /**
     * Check marks shown in place of the icon, count and line once a stage's resource need is met.
     */
    private ImageView heartComplete;
    private ImageView cocktailComplete;
    private ImageView lipsComplete;
    private ImageView ringComplete;
        
    private ImageView lineHeartLayout;
    private ImageView lineCocktailLayout;
    private ImageView lineLipsLayout;
    private ImageView lineRingLayout;
         
    /**
     * Show the held and needed counts, for example "4/10".
     */
    private TextView heartCount;
    private TextView cocktailCount;
    private TextView lipsCount;
    private TextView ringCount;
    
    /**
     * Per-stage status text: not started, in progress or completed.
     */
    private TextView fountainText;
    private TextView gardenText;
    private TextView hotelText;
    private TextView ceremonyText;
       
    /**
     * Builds, wires and shows the window in one pass. The order matters: views are bound before
     * loadIcons and refreshViews use them, and the event listeners are added only after show().
     */
    ValentineWindow(long timeLeft, long startTime, long endTime)
    {             
        dialog   = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.valentine_view);
                
        this.endTime = endTime;
        this.startTime  = startTime;
        // All teardown is here, so every way of closing (cancel button, hide event, countdown end)
        // releases the timer and the listeners.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener( )
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            	if (timerExecutor != null)
            		timerExecutor.shutdownNow();
            	EventBus.getInstance().removeListener(windowHideListener);
            	EventBus.getInstance().removeListener(holidayBoughtListener);
            	EventBus.getInstance().removeListener(updateWindowsListener);
            	// showing is reset through c.h().f().a instead of directly; until that runnable
            	// runs, show() keeps refusing new windows.
            	c.h().f().a(new Runnable()
                {
                    @Override
                    public void run()
                    {           
                    	showing = false;
                    }
                });               
            }
        });
        
        stageBuildings.add("VD_fountain_14");
        stageBuildings.add("VD_garden_14");
        stageBuildings.add("VD_hotel_14");
        stageBuildings.add("VD_ceremony_14");
        
        // The order must match resourceNames and the tags set below: the garden buy button (tag 0)
        // and the heart icon (tag 0) both resolve through index 0.
        buildingIds.add("VD_garden_14");
        buildingIds.add("VD_hotel_14");
        buildingIds.add("VD_ceremony_14");
        buildingIds.add("VD_hotel_married_14");
        
        resourceNames.add("heart");
        resourceNames.add("cocktail");
        resourceNames.add("lips");        
        resourceNames.add("rings");
        
        this.buildingConfig = new HashMap<String, Object>();        
        CheckedFileStream buildingsStream = new CheckedFileStream("config/map1_buildings.plist",0);
        // Must be loaded before refreshViews, whose getResourceNeeded calls read this map.
        this.buildingConfig = org.cocos2d.utils.g.a(buildingsStream.getStream());
          
        this.timeLeft = timeLeft;        
        
        // A timeLeft of 0 or less marks the event as ended.
        if (this.timeLeft <= 0 )
        {
            ended = true;
        }
        else
        {
            ended = false;
        }
        
        this.fountainEnableImg = (ImageView)dialog.findViewById(R.id.fountain_enable_img); 
        this.fountainDisableImg = (ImageView)dialog.findViewById(R.id.fountain_disable_img);
        
        this.gardenEnableImg = (ImageView)dialog.findViewById(R.id.garden_enable_img); 
        this.gardenDisableImg = (ImageView)dialog.findViewById(R.id.garden_disable_img);

        this.hotelEnableImg = (ImageView)dialog.findViewById(R.id.hotel_enable_img); 
        this.hotelDisableImg = (ImageView)dialog.findViewById(R.id.hotel_disable_img);

        this.ceremonyEnableImg = (ImageView)dialog.findViewById(R.id.ceremony_enable_img); 
        this.ceremonyDisableImg = (ImageView)dialog.findViewById(R.id.ceremony_disable_img);

        this.heartEventImg = (ImageView)dialog.findViewById(R.id.heart_event_img); 
        this.cocktailEventImg = (ImageView)dialog.findViewById(R.id.cocktail_event_img);
        this.lipsEventImg = (ImageView)dialog.findViewById(R.id.lips_event_img); 
        this.ringEventImg = (ImageView)dialog.findViewById(R.id.ring_event_img);

        this.heartComplete = (ImageView)dialog.findViewById(R.id.heart_complete); 
        this.cocktailComplete = (ImageView)dialog.findViewById(R.id.cocktail_complete);
        this.lipsComplete = (ImageView)dialog.findViewById(R.id.lips_complete); 
        this.ringComplete = (ImageView)dialog.findViewById(R.id.ring_complete);

        this.lineHeartLayout = (ImageView) dialog.findViewById(R.id.line_heart_layout); 
        this.lineCocktailLayout = (ImageView) dialog.findViewById(R.id.line_cocktail_layout);
        this.lineLipsLayout = (ImageView) dialog.findViewById(R.id.line_lips_layout); 
        this.lineRingLayout = (ImageView) dialog.findViewById(R.id.line_ring_layout);
        
        this.heartCount = (TextView) dialog.findViewById(R.id.heart_count); 
        this.cocktailCount = (TextView) dialog.findViewById(R.id.cocktail_count);
        this.lipsCount = (TextView) dialog.findViewById(R.id.lips_count); 
        this.ringCount = (TextView) dialog.findViewById(R.id.ring_count);
        
        this.fountainText = (TextView) dialog.findViewById(R.id.fountain_txt); 
        this.gardenText = (TextView) dialog.findViewById(R.id.garden_txt);
        this.hotelText = (TextView) dialog.findViewById(R.id.hotel_txt); 
        this.ceremonyText = (TextView) dialog.findViewById(R.id.ceremony_txt);
        
        this.regionDiscTimer = (TextView) dialog.findViewById(R.id.region_disc_timer); 

        // Needs the image fields bound above.
        loadIcons();
                                  
        Button btnCancel = (Button) dialog.findViewById(R.id.cancel_event_button);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close();
            }
        });
        
        // Only three buy buttons get tags, 0 to 2, which map to the first three buildingIds. The
        // fountain button has its own listener, and the fourth id is reached through the info and
        // build buttons.
        final int[] garBuildingIds = new int[] {R.id.garden_buy_btn, R.id.hotel_buy_btn, R.id.ceremony_buy_btn};
        
        for (int i = 0; i < garBuildingIds.length; i++)
        {
             View button = dialog.findViewById(garBuildingIds[i]);
             button.setTag(i);
        }
        
        
        View.OnClickListener garBuyClickListener =new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The tag is the index into buildingIds that was set above.
                int i = (Integer) v.getTag();
                String buildingId = buildingIds.get(i);
                               
                BuildingInfoWindow.showInfo(buildingId);
            }
        };
               
        for (int i = 0; i < garBuildingIds.length; i++)
        {
            Button button = (Button) dialog.findViewById(garBuildingIds[i]);
            button.setOnClickListener(garBuyClickListener);
        }
        
        Button garBuyButton = (Button) dialog.findViewById(R.id.fountain_buy_btn);
        garBuyButton.setOnClickListener(
                        new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {              
                                BuildingInfoWindow.showInfo("VD_fountain_14");                                
                            }
                        });
        
        Button infoButton = (Button) dialog.findViewById(R.id.info);
        infoButton.setOnClickListener(
                        new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {              
                            	BuildingInfoWindow.showInfo("VD_hotel_married_14", true);                                
                            }
                        });
     
        // Tags 0 to 3 index both resourceNames and buildingIds.
        final int[] garRessourceIds = new int[] {R.id.heart_event_img, R.id.cocktail_event_img, R.id.lips_event_img, R.id.ring_event_img};
        for (int i = 0; i < garRessourceIds.length; i++)
        {   
            View view = dialog.findViewById(garRessourceIds[i]);
            view.setTag(i);
        }
   
        View.OnClickListener garResourceClickListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                int i = (Integer) v.getTag();
                // Only the shortfall is offered. For example, needing 10 hearts for VD_garden_14
                // while holding 4 asks to buy 6.
                long userRes = (long)ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resourceNames.get(i));
                int needRes = getResourceNeeded(buildingIds.get(i), resourceNames.get(i));                
                
                String resource = resourceNames.get(i);
                
                confirmBuy(resource, needRes - (int)userRes);
            }
        };
        
        for (int i = 0; i < garRessourceIds.length; i++)
        {
            ImageView buildImage  = (ImageView) dialog.findViewById(garRessourceIds[i]);
            buildImage.setOnClickListener(garResourceClickListener);
        }
        
        // Read once here; the build button below keeps using this value even after later purchases
        // and refreshes.
        final int stageLevel = getStageLevel();
        
        Button buttonBuild = (Button)dialog.findViewById(R.id.build_event_buiding);
        buttonBuild.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Level 4 means VD_ceremony_14 is owned (see getStageLevel), which is the
				// prerequisite for the final building.
				if (stageLevel < 4) {
					MessageDialog.show(IslandGameController.getLocalizedString("valentineDayTitle"), IslandGameController.getLocalizedString("valentineDayEventNotDone"), null, null,
		        			IslandGameController.getLocalizedString("buttonOkText"), null);
				}
				else
					BuildingInfoWindow.showInfo("VD_hotel_married_14");
			}
        });
        
        
        // The first tick runs synchronously so the label is filled before the dialog shows. It
        // also takes one second off timeLeft, and it runs before timerExecutor is assigned.
        updateTimer();
    	timerExecutor = new ScheduledThreadPoolExecutor(1);
        // Later ticks start after one second and repeat each second on the executor's own thread;
        // updateTimer hands its view changes to runOnUiThread.
        timerExecutor.scheduleAtFixedRate(new Runnable()
        {
			@Override
			public void run() {
				updateTimer();				
			}
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        
        refreshViews();
              
        dialog.show();  
        
        // These listeners are registered after show() and removed again on dismiss.
        windowHideListener = new EventListener("ActionValentineWindowHide") {
			@Override
			public void onEvent(Object sender, Object data) {
				dialog.dismiss();
			}
		};
		
        EventBus.getInstance().addListener(windowHideListener);  
        
        holidayBoughtListener = new EventListener("NotifyHolidayResourcesBought") {
			@Override
			public void onEvent(Object sender, Object data) {
				// data is expected to be the bought resource's name as a String; purchases of
				// other resources are ignored.
				String resName = (String)data;
				if(resName.equals("heart") || resName.equals("cocktail") || resName.equals("lips") || resName.equals("rings"))
					refreshViews();
			}
			
        };
        
        EventBus.getInstance().addListener(holidayBoughtListener);
        
        // Any window-update notification redraws the whole screen from current state.
        updateWindowsListener = new EventListener("NotifyUpdateWindows") {
			@Override
			public void onEvent(Object sender, Object data) {
				refreshViews();				
			}
        	
        };
        
        EventBus.getInstance().addListener(updateWindowsListener);
        
    }
    
    /**
     * This is the entry point. The flag is checked and set on the calling thread, and the window
     * itself is built later, when the posted ValentineWindowStarter runs.
     */
    public static void show(long timeLeft, long startTime, long endTime)
    {
        if (!showing)
        {
            showing = true;
            c.h().f().post(new ValentineWindowStarter(timeLeft));
        }
    }
        
    /**
     * Called once from the constructor and then once a second from the timer thread. It decrements
     * timeLeft, and on reaching 0 it stops the timer and dismisses the dialog instead of showing
     * 0. For example, with timeLeft 3 the constructor shows 2, the next tick shows 1, and the tick
     * after that dismisses.
     */
    private void updateTimer()
    {       
        timeLeft--;
        timeLeft = Math.max(timeLeft, 0);
        if (timeLeft <= 0)
        {
        	// This is also reached from the constructor's first call, before timerExecutor is
        	// assigned. The catch absorbs any failure of the shutdown so that the dismiss below
        	// still runs.
        	try{
        		timerExecutor.shutdownNow();
        	}    
        	catch(Exception e) {}
        	
        	c.h().b().runOnUiThread(new Runnable() {
    			public void run() {
    				dialog.dismiss();
    			}
        	});
        	
        	return;
        }
        
        long time = endTime - startTime;
        // progress is the percentage of the event span still remaining, in seconds. For example,
        // start 1000, end 2000 and now 1700 give 300 / 1000 * 100 = 30, which picks the middle
        // colour.
        double progress = 100 * ((double) (endTime - (System.currentTimeMillis() / 1000)) / time);
        ColorStateList textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        
        // There are three bands, each with its own colour: above 40, above 10 up to 40, and 10 or
        // less.
        if (progress > 40)
        {
        	textColor = ColorStateList.valueOf(Color.parseColor("#30D451"));
        }
        else if (progress <= 40 && progress > 10)
        {
        	textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }
        else if (progress <= 10)
        {
        	textColor = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }
        
        // An endTime of 0 overrides the band and forces the middle-band colour.
        if (endTime == 0)
        	textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

    	// Final copies let the Runnable capture them; the label is only changed inside
    	// runOnUiThread.
    	final ColorStateList finalTextColor = textColor;
    	final String timeText = IslandUtils.formatDuration((int)timeLeft);
    	
    	c.h().b().runOnUiThread(new Runnable() {
			public void run() {   		
				regionDiscTimer.setTextColor(finalTextColor);
	        	regionDiscTimer.setText(timeText);
			}
    	});
    }
    
    /**
     * Rebuilds the whole screen from current state, so it can be called any number of times. Stage
     * n's block is enabled when its building is owned or stageLevel is above n. Inside that block,
     * the resource for the next building counts as complete when the held count meets the need or
     * stageLevel is at least n+1; otherwise its icon, coloured count and line are shown.
     */
    private void refreshViews()
    {
    	final int stageLevel = getStageLevel();

    	boolean fountainOwned = isBuildingOwned("VD_fountain_14");
    	if(fountainOwned || stageLevel > 1)
    	{
    		fountainEnableImg.setVisibility(View.VISIBLE);
    		fountainDisableImg.setVisibility(View.INVISIBLE);
    		    	   	
        	long countResources = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("heart");
        	int needResources = getResourceNeeded("VD_garden_14", "heart");
        	
        	heartCount.setVisibility(View.VISIBLE);
       		// The text is set before the branch, so the count is current whenever the else branch
       		// leaves it visible.
       		heartCount.setText(String.valueOf(countResources) + "/" + String.valueOf(needResources));

    		// For example, holding 4 of 10 hearts at stageLevel 1 shows "4/10" and the progress
    		// text, while owning VD_garden_14 (level 2) marks hearts complete whatever the count.
    		if(countResources >= needResources || stageLevel >= 2)
    		{
    			heartCount.setVisibility(View.INVISIBLE);
    			lineHeartLayout.setVisibility(View.INVISIBLE);
    			heartEventImg.setVisibility(View.INVISIBLE);
    			heartComplete.setVisibility(View.VISIBLE);
    			fountainText.setText(IslandGameController.getLocalizedString("valentineDayStageCompleted_1"));
    		}
    		else
    		{
        		heartEventImg.setVisibility(View.VISIBLE);
        		heartCount.setVisibility(View.VISIBLE);
        		lineHeartLayout.setVisibility(View.VISIBLE);
        		heartCount.setTextColor(Color.argb(255, 220, 20, 60));
        		
				heartComplete.setVisibility(View.INVISIBLE);
    			fountainText.setText(IslandGameController.getLocalizedString("valentineDayStageProgress_1"));
    		}	    		 
    	}
    	else
    	{
    		fountainEnableImg.setVisibility(View.INVISIBLE);
    		fountainDisableImg.setVisibility(View.VISIBLE); 
    		
    		heartEventImg.setVisibility(View.INVISIBLE);
    		heartCount.setVisibility(View.INVISIBLE);
    		lineHeartLayout.setVisibility(View.INVISIBLE);
			
    		// The format receives the stage number and the localized building name.
    		fountainText.setText(String.format(IslandGameController.getLocalizedString("valentineDayStageNotStarted"), 1, IslandGameController.getLocalizedString("VD_fountain_14")));
    		heartComplete.setVisibility(View.INVISIBLE);
    	}	  
     	
    	// Stage 2 follows the same pattern: cocktails are counted against VD_hotel_14's need, and
    	// level 3 completes them.
    	if(isBuildingOwned("VD_garden_14") || stageLevel > 2)
    	{
    		gardenEnableImg.setVisibility(View.VISIBLE);
        	gardenDisableImg.setVisibility(View.INVISIBLE);

        	long countResources = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("cocktail");
        	int needResources = getResourceNeeded("VD_hotel_14", "cocktail");
        	
       		cocktailCount.setVisibility(View.VISIBLE);
       		cocktailCount.setText(String.valueOf(countResources) + "/" + String.valueOf(needResources));
        		        		
    		if(countResources >= needResources || stageLevel >= 3)
    		{
    			cocktailEventImg.setVisibility(View.INVISIBLE);
    			cocktailCount.setVisibility(View.INVISIBLE);
    			lineCocktailLayout.setVisibility(View.INVISIBLE);
    			cocktailComplete.setVisibility(View.VISIBLE);
    			gardenText.setText(IslandGameController.getLocalizedString("valentineDayStageCompleted_2"));
    		}
    		else
    		{
    			cocktailEventImg.setVisibility(View.VISIBLE);
    			cocktailCount.setVisibility(View.VISIBLE);
    			lineCocktailLayout.setVisibility(View.VISIBLE);
    			cocktailCount.setVisibility(View.VISIBLE);
    			cocktailCount.setTextColor(Color.argb(255, 220, 20, 60));
    			cocktailComplete.setVisibility(View.INVISIBLE);
    			gardenText.setText(IslandGameController.getLocalizedString("valentineDayStageProgress_2"));
    		}	     		
    	}
    	else
    	{
    		gardenEnableImg.setVisibility(View.INVISIBLE);
        	gardenDisableImg.setVisibility(View.VISIBLE);

    		cocktailEventImg.setVisibility(View.INVISIBLE);
    		cocktailCount.setVisibility(View.INVISIBLE); 
    		lineCocktailLayout.setVisibility(View.INVISIBLE);
    		
    		gardenText.setText(String.format(IslandGameController.getLocalizedString("valentineDayStageNotStarted"), 2, IslandGameController.getLocalizedString("VD_garden_14")));
    		cocktailComplete.setVisibility(View.INVISIBLE);
    	}
    	
    	// Stage 3: lips are counted against VD_ceremony_14's need, and level 4 completes them.
    	if(isBuildingOwned("VD_hotel_14") || stageLevel > 3)
    	{
    		hotelEnableImg.setVisibility(View.VISIBLE);
        	hotelDisableImg.setVisibility(View.INVISIBLE);

        	long countResources = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("lips");
        	int needResources = getResourceNeeded("VD_ceremony_14", "lips");
        	
       		lipsCount.setVisibility(View.VISIBLE);
       		lipsCount.setText(String.valueOf(countResources) + "/" + String.valueOf(needResources));
       	
    		if(countResources >= needResources || stageLevel >= 4)
    		{
    			lipsEventImg.setVisibility(View.INVISIBLE);
    			lipsCount.setVisibility(View.INVISIBLE);
    			lineLipsLayout.setVisibility(View.INVISIBLE);
    			lipsComplete.setVisibility(View.VISIBLE);
    			hotelText.setText(IslandGameController.getLocalizedString("valentineDayStageCompleted_3"));
    		}
    		else
    		{
    			lipsEventImg.setVisibility(View.VISIBLE);
    			lineLipsLayout.setVisibility(View.VISIBLE);
    			lipsCount.setVisibility(View.VISIBLE);
    			lipsCount.setTextColor(Color.argb(255, 220, 20, 60));
    			lipsComplete.setVisibility(View.INVISIBLE);
    			hotelText.setText(IslandGameController.getLocalizedString("valentineDayStageProgress_3"));
    		}	    		
    	}
    	else
    	{
    		hotelEnableImg.setVisibility(View.INVISIBLE);
        	hotelDisableImg.setVisibility(View.VISIBLE);

    		lipsEventImg.setVisibility(View.INVISIBLE);
    		lipsCount.setVisibility(View.INVISIBLE);   
    		lineLipsLayout.setVisibility(View.INVISIBLE); 
    		
    		hotelText.setText(String.format(IslandGameController.getLocalizedString("valentineDayStageNotStarted"), 3, IslandGameController.getLocalizedString("VD_hotel_14")));
    		lipsComplete.setVisibility(View.INVISIBLE);
    	}
    	
    	// Stage 4: rings are counted against VD_hotel_married_14's need; level 5, which means that
    	// building is owned, completes them.
    	if(isBuildingOwned("VD_ceremony_14") || stageLevel > 4)
    	{
    		ceremonyEnableImg.setVisibility(View.VISIBLE);
        	ceremonyDisableImg.setVisibility(View.INVISIBLE);

        	long countResources = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("rings");
        	int needResources = getResourceNeeded("VD_hotel_married_14", "rings");
        	
       		ringCount.setVisibility(View.VISIBLE);
       		ringCount.setText(String.valueOf(countResources) + "/" + String.valueOf(needResources));
       		
    		if(countResources >= needResources || stageLevel >= 5)
    		{
    			ringCount.setVisibility(View.INVISIBLE);
    			lineRingLayout.setVisibility(View.INVISIBLE);
    			ringEventImg.setVisibility(View.INVISIBLE);
    			ringComplete.setVisibility(View.VISIBLE);
    			ceremonyText.setText(IslandGameController.getLocalizedString("valentineDayStageCompleted_4"));
    		}
    		else
    		{
    			ringEventImg.setVisibility(View.VISIBLE);
    			lineRingLayout.setVisibility(View.VISIBLE);
    			ringCount.setVisibility(View.VISIBLE);
    			ringCount.setTextColor(Color.argb(255, 220, 20, 60));
    			ringComplete.setVisibility(View.INVISIBLE);
    			ceremonyText.setText(IslandGameController.getLocalizedString("valentineDayStageProgress_4"));
    		}    		
    	}
    	else
    	{
    		ceremonyEnableImg.setVisibility(View.INVISIBLE);
        	ceremonyDisableImg.setVisibility(View.VISIBLE);

    		ringEventImg.setVisibility(View.INVISIBLE);
    		ringCount.setVisibility(View.INVISIBLE);
    		lineRingLayout.setVisibility(View.INVISIBLE);
    		
    		ceremonyText.setText(String.format(IslandGameController.getLocalizedString("valentineDayStageNotStarted"), 4, IslandGameController.getLocalizedString("VD_ceremony_14")));
    		ringComplete.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Returns the level of the last owned building in the fixed order fountain, garden, hotel,
     * ceremony, married hotel, because each later check overwrites the earlier one. Owning only
     * the fountain and the hotel gives 3, and owning none gives 0.
     */
    private int getStageLevel()
    {
    	int level = 0;
		if(isBuildingOwned("VD_fountain_14")){level = 1;};
		if(isBuildingOwned("VD_garden_14")){level = 2;}
		if(isBuildingOwned("VD_hotel_14")){level = 3;}
		if(isBuildingOwned("VD_ceremony_14")){level = 4;}
		if(isBuildingOwned("VD_hotel_married_14")){level = 5;}
		return level;
    }
    
    /**
     * True while a purchase confirmation is open, so a second click cannot open another. Each of
     * the three dialog callbacks clears it.
     */
    boolean purchasing = false;
    
    /**
     * Looks up the per-unit money2 price of resName in the shop list and multiplies it by need.
     * For example, a listed price of "5" with need 6 costs 30. If resName is not listed, the price
     * stays 0.
     */
    private void confirmBuy(final String resName, final int need)
    {
    	int price = 0;
    	
    	GameConfig gc = GameConfig.getInstance();
    	ArrayList<Object> resourcies = gc.getShopResourcesWithPrice();
        for (Object resourse : resourcies)
    	{
        	if(((String)((HashMap<String, Object>) resourse).get("name")).equals(resName))
        	{
        		price = Integer.parseInt((String)((HashMap<String, Object>) resourse).get("money2"));
        		price *= need;
        		break;
        	}
    	}
        
        // Nothing happens while another confirmation is open.
        if(purchasing == false)
        {
	        final int finalPrice = price;
	        // Affordability is checked with the negated price before the player is asked.
	        if(ServiceLocator.getUserProfile().canChangeMoney2(-finalPrice) == false)
	        {
	        	WindowUtils.showNotEnoughMoneyDialog(1);
	        }
	        else 
	        {
	        	purchasing = true;
	        	Activity activity = c.h().b();
	        	
	        	String okText = activity.getString(R.string.buttonOkText);
	    		String cancelText = activity.getString(R.string.buttonCancelText);
	    		String title = activity.getString(R.string.resourcesBuyingTitle);
	    		// The message receives the localized resource name, the amount and the total
	    		// price.
	    		String msg = String.format(activity.getString(R.string.resourcesBuyingText), IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceManager().getResourceNameKey(resName)), need, finalPrice);
	    		
			    MessageDialog.show(title, msg, okText, new MessageDialog.Callback() {
			       	@Override
			       	public void onClick()
			       	{     
			        	SoundManager.playEffect(R.raw.click_to_collect_profit);
	
			        	// Money is deducted and the resource added only on confirmation;
			        	// refreshViews then updates the counts and completion marks.
			        	ServiceLocator.getUserProfile().changeMoney2(-finalPrice);
			        	ServiceLocator.getUserProfile().getResourceManager().addResource(resName, need);
	
			       		refreshViews();
			       		
			       		purchasing = false;
			       	}	        		
			    }, cancelText, new MessageDialog.Callback() {
			       	@Override
			       	public void onClick()
			       	{     		       		
			       		purchasing = false;
			       	}	        		
			    }, new MessageDialog.Callback() {
			       	@Override
			       	public void onClick()
			       	{     		       		
			       		purchasing = false;
			       	}	        		
			    });
	        }
        }
    }
  
    /**
     * Dismissing runs the onDismiss cleanup registered in the constructor.
     */
    private void close()
    {
    	SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
    
    /**
     * Expects buildingId to be a key of buildingConfig whose map holds a "resources" map; the map
     * created first is replaced by that lookup.
     */
    private HashMap<String,Object> getBuildingResources(String buildingId)
    {
    	HashMap<String, Object> resources = new HashMap<String, Object>();
    	HashMap<String, Object> conf = (HashMap<String, Object>)buildingConfig.get(buildingId);
    	
    	resources = (HashMap<String, Object>) conf.get("resources");
    	
    	return resources;
    }
    
    /**
     * Counts in the config are strings and are parsed here. A missing resource logs an error and
     * returns 0, which refreshViews treats as already met, because any held count of 0 or more
     * reaches it.
     */
    private int getResourceNeeded(String buildingId, String resName)
    {
    	int resourceCount = 0;
    	HashMap<String, Object> resources = getBuildingResources(buildingId);
    	
    	if(resources.containsKey(resName))
    	{
    		resourceCount = Integer.valueOf((String)resources.get(resName));
    	}
    	else
    	{
    		Log.e("ValentineWindow", "getResourcesError: resName not found:" + resName);
    	}
    	
    	return resourceCount;
    }
    
    /**
     * A building counts as owned if it is on the map with a state other than 0, or if the
     * achievement counter count_total_ plus its id is above 0, whatever the map holds.
     */
    private boolean isBuildingOwned(String buildingName)
    {
	    Building building = (Building) ServiceLocator.getMapController().getBuildingManager().getBuilding(buildingName);                            
	    boolean isOwned = building != null && building.getState() != 0;
	    long count = AchievementManager.getInstance().getCounter("count_total_"+ buildingName);
	    if (count <= 0)
	    	return isOwned;
	    else
	    	return true;
    }
    
    /**
     * Each image loads in its own try block, so a missing or failing asset leaves only that view
     * without a bitmap and the rest still load.
     */
    private void loadIcons() 
    {
    	float scale = c.h().b().getResources().getDisplayMetrics().density;
    	
        Bitmap scaledImage;
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_fountain_enable.png");
    		this.fountainEnableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_fountain_disable.png");
    		this.fountainDisableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_garden_enable.png");
    		this.gardenEnableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_garden_disable.png");
    		this.gardenDisableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_hotel_enable.png");
    		this.hotelEnableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_hotel_disable.png");
    		this.hotelDisableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_ceremony_enable.png");
    		this.ceremonyEnableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + "VD_ceremony_disable.png");
    		this.ceremonyDisableImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/" + "heart_event.png");
    		this.heartEventImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/" + "cocktail_event.png");
    		this.cocktailEventImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/" + "lips_event.png");
    		this.lipsEventImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	try {
    		scaledImage = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/" + "rings_event.png");
    		this.ringEventImg.setImageBitmap(scaledImage);   		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
