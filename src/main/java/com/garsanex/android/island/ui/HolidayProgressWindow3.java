/*
 * Shows a timed holiday-event progress window whose contents come from the plist
 * config/event_forms/<event>.plist. Its rows list the event buildings and resources the player
 * must gather, with buttons to buy missing resources or place the award building. The static show
 * methods build the window on the OpenGL view's thread. createLandScapeDialog fills the layout and
 * starts a one-second timer that recolours the countdown and closes the window when time runs out.
 * The static showed and isActive flags allow only one window and one resource purchase at a time,
 * and the dismiss and cancel listeners reset both.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class HolidayProgressWindow3 extends WindowDialog {
	/**
	 * Set while a resource buy button is being handled so a second tap cannot start another
	 * purchase; cleared in buyResource, when the window is dismissed or cancelled, or when nothing
	 * is missing.
	 */
	private static boolean isActive = false;
	/**
	 * True from a show call until dismiss, cancel or a failed init. It is volatile because show
	 * reads it on the caller's thread while the listeners write it on the UI and GL threads.
	 */
	private static volatile boolean showed = false;
	private ScheduledThreadPoolExecutor mExecutor;
	/**
	 * Seconds left, decremented by one on each tick rather than recomputed from the clock.
	 */
	private long mTimer;
	private long mTimeStart;
	private long mTimeEnd;
	private TextView mTimerView;
	private boolean disableBuildingsButton = false;
	private boolean disableResourcesButton = false;
	ArrayList<String> buildings;
	/**
	 * Each element is a map from resource id to the required count.
	 */
	ArrayList<Object> resources;
	LinearLayout buildings_buttons;
	LinearLayout resources_buttons;
    private NotificationObserver mNotifyUpdateWindowObserver;
	private Params mParams;

    /**
     * Same as the overload below with a null option, so both disable flags stay false.
     */
    public static void show(final long timeStart, final long timeEnd, final String event){
        if(showed){
            return;
        }
        // Set before posting, so repeated calls made before the posted Runnable runs are ignored.
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new HolidayProgressWindow3(timeStart, timeEnd, event,null);
            }
        });
    }

	/**
	 * option may carry the boolean keys disableBuildingsButton and disableResourcesButton, which
	 * are read in createLandScapeDialog.
	 */
	public static void show(final long timeStart, final long timeEnd, final String event, final HashMap<String, Object> option){
		if(showed){
			return;
		}
		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new HolidayProgressWindow3(timeStart, timeEnd, event,option);
			}
		});
	}
	
	/**
	 * mParams is assigned before createDialog() is called, and createLandScapeDialog reads all of
	 * its fields.
	 */
	public HolidayProgressWindow3(long timeStart, long timeEnd, String event, HashMap<String, Object> option){

        mParams = new Params(timeStart, timeEnd, event, option);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clears the guard so a later show call can try again.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        String event = mParams.event;
        HashMap<String, Object> option = mParams.option;
        // Example: timeEnd 1000 and current time 400 s give 600. A past timeEnd gives a negative
        // value, which updateTimer clamps to 0.
        mTimer = mParams.timeEnd - System.currentTimeMillis()/1000;
        mTimeStart = mParams.timeStart;
        mTimeEnd = mParams.timeEnd;
        // Without options both the building and resource buttons stay active.
        if (option != null) {
            if (option.containsKey("disableBuildingsButton")) {
                disableBuildingsButton = AndroidHelpers.getBooleanValue(option
                        .get("disableBuildingsButton"));
            }
            if (option.containsKey("disableResourcesButton")) {
                disableResourcesButton = AndroidHelpers
                        .getBooleanValue(option.get("disableResourcesButton"));
            }
        }

        dialog().setContentView(R.layout.holiday_progress_view_3);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Stops the ticking executor so updateTimer no longer posts view updates for a
                    // closed window. Any exception is ignored.
                    mExecutor.shutdownNow();
                }catch (Exception e){
                }
                // The flags are reset on the GL thread, where show and the game code run.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        isActive = false;
                	}
            	});
                // Unregistering stops the closed window from rebuilding its resource rows on later
                // notifications.
                NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                discard();
            }
        });

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});
		
        // Rebuilds the resource rows whenever NotifyUpdateWindows is posted, so counts refresh
        // after, for example, a resource purchase.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
            	resources();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        // Cancel resets the guards at once instead of waiting for the dismiss listener.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showed = false;
                isActive = false;
            }
        });

        final TextView title_view = (TextView) dialog().findViewById(R.id.title);
        final TextView description_view = (TextView) dialog().findViewById(R.id.event_description);
        final ImageView icon_view =  (ImageView) dialog().findViewById(R.id.event_icon);
        final RelativeLayout main_layout = (RelativeLayout) dialog().findViewById(R.id.mainwindow);
        final Button info = (Button) dialog().findViewById(R.id.info);
        final ImageView bottom_image = (ImageView) dialog().findViewById(R.id.bottom_image);
        buildings_buttons = (LinearLayout) dialog().findViewById(R.id.linear_building);
        resources_buttons = (LinearLayout) dialog().findViewById(R.id.linear_resources);
        mTimerView = (TextView) dialog().findViewById(R.id.region_disc_timer);
        HashMap<String, Object> event_description = new HashMap<String, Object>();
        // The parsed plist is expected to hold "interface" (title, text, icon, bottom_image,
        // background), "buttons" (buildings, resources) and "award".
        CheckFileSum checkFileSum = new CheckFileSum(String.format("config/event_forms/%s.plist", event), 0);
        event_description = PlistParser.parse(checkFileSum.getInputStream());

        Event currentEvent = ServiceLocator.getEvents().getActiveEventByType(event);
        // Opening the window marks the event as seen and notifies listeners of the event list.
        if (currentEvent != null && currentEvent.isNew()) {
            currentEvent.setIsNew(false);
            ServiceLocator.getEvents().notifyEvents();
        }

        HashMap<String, Object> interface_description = new HashMap();
        interface_description = (HashMap) event_description.get("interface");
        HashMap<String, Object> button_description = new HashMap<String, Object>();
        button_description = (HashMap) event_description.get("buttons");
        buildings = (ArrayList<String>) button_description.get("buildings");
        // resources is a list of maps from resource id to the required count, read by both
        // resources() and done().
        resources = (ArrayList<Object>) button_description.get("resources");

        final String title_text = (String) interface_description.get("title");
        final String bottom_image_text = (String) interface_description.get("bottom_image");

        String packageName = CCDirector.theApp.getPackageName();

        title_view.setText(Game.getStringById(title_text));
        description_view.setText(Game.getStringById( (String) interface_description.get("text")));

        // A missing icon is only logged, and the window still opens.
        try {
        	icon_view.setImageBitmap(ServiceLocator.getContentService().getImage((String) interface_description.get("icon")));            	
        }catch (Exception e){
        	Log.e("HolidayProgressWidow", "lost icon");    	
        }
        
        try {
        	if (bottom_image_text != null){
                // getIdentifier returns 0 when no drawable has that name. The bottom image is made
                // visible only when the lookup succeeds.
                int id_bottom_image = CCDirector.theApp.getResources().getIdentifier(bottom_image_text, "drawable", CCDirector.theApp.getPackageName());
                if (id_bottom_image !=0) {
    	        	bottom_image.setImageResource(id_bottom_image);
    	        	bottom_image.setVisibility(View.VISIBLE);
    	        }
        	}
        } catch (Exception e){
        	Log.e("HolidayProgressWidow", "lost bottom image");    	        	
        }
        
        try {
	        int resId = CCDirector.theApp.getResources().getIdentifier((String) interface_description.get("background"), "drawable", packageName);
	        main_layout.setBackgroundResource(resId);
        } catch (Exception e){
        	Log.e("HolidayProgressWidow", "lost background");    	        	
        }

        // The award building name is used by the info button and by the build button.
        final String award = (String) event_description.get("award");
        info.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	InfoWindow.show(award, true);
            }
        });
        
        /*
         * кнока для строительства здания
         */
        final Button buildButton = (Button) dialog().findViewById(R.id.build_event_buiding);
        buildButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The building is placed only when every requirement is met and the map controller
            	// allows constructing the award.
            	if (done()){
            		if ( ServiceLocator.getMap().getController().canConstructBuildingByName(award)){
                		SoundSystem.playSound(R.raw.mouse_click);
                		NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                		NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, award);
                	}
            	} else {
            		// The alert text uses the string id "<event>EventNotDone", e.g.
            		// "winterEventNotDone" for event "winter".
            		AlertLayer.showAlert(Game.getStringById(title_text), Game.getStringById(
                            String.format("%sEventNotDone", event)), CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText), null);
            	}
            	
            	// The window closes in both branches.
            	dialog().dismiss();
                showed = false;
            }
        });

        
        /*
         * кнопка отмены
         */

        Button cancelButton = (Button) dialog().findViewById(R.id.cancel_event_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });
        // The rows are built first, then updateTimer runs once so the countdown text appears
        // immediately. That first call also takes one second off mTimer.
        resources();
        buildings();
        updateTimer();
        
        // One worker thread calls updateTimer every second after a one-second delay. Because that
        // thread is not the UI thread, updateTimer posts its view changes through runOnUiThread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(
        		new Runnable(){public void run() {updateTimer();}},
        		1000,
        		1000,
        		TimeUnit.MILLISECONDS );

        dialog().show();
    }
    
    private void updateTimer(){
        mTimer -= 1;
        // Clamping keeps the displayed time at 0 instead of a negative value.
        mTimer = Math.max(mTimer, 0);
        
        // With mTimeEnd 0 there is no deadline, so the window stays open and shows 0.
        if(mTimer <= 0 && mTimeEnd != 0) {
        	try {
        		mExecutor.shutdownNow();
        	}catch (Exception e){        		        		
        	}
        	CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	dialog().dismiss();
                }
            });
        	return;
        }
        
        // ft is the percentage of the whole event still remaining, taken from the clock. Example:
        // start 0, end 1000, now 700 gives tt 300, ft 30, which selects yellow. Above 40 gives
        // green, and 10 or below gives red.
        long dt = mTimeEnd - mTimeStart;
        long tt = mTimeEnd - System.currentTimeMillis()/1000;
        double ft = ((double)tt)/dt*100;
        ColorStateList tc = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
		if (ft > 40) {
			tc = ColorStateList.valueOf(Color.parseColor("#30D451"));
		} else if (ft <= 40 && ft > 10) {
			tc = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
		} else if (ft <= 10) {
			tc = ColorStateList.valueOf(Color.parseColor("#ec3a36"));   
		}
	    
	    // Windows without an end time always show yellow.
	    final ColorStateList textColor = mTimeEnd == 0 ?  ColorStateList.valueOf(Color.parseColor("#FFFF00")) : tc;

	    // Over one day (86400 s) the text comes from Helpers.timeStr with the flag true. Shorter
	    // times use AndroidHelpers.timeStr.
	    final String text = (int) mTimer > 86400 ? Helpers.timeStr((int) mTimer, true) : AndroidHelpers.timeStr((int) mTimer);
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimerView.setText(text);
                mTimerView.setTextColor(textColor);
                }
            });
        
    }
    
    /*
     * функция добавления надписей
     */

    private void buildings(){
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	// Cleared first so a rebuild does not append duplicate rows.
    	buildings_buttons.removeAllViews();
    	for (final String building: buildings){
    		View buildings_button;
    		// A list of exactly two buildings uses the building_button_2 layout, and any other
    		// count uses building_button.
    		if (buildings.size() ==2) 
    			buildings_button = inflater.inflate(R.layout.building_button_2, buildings_buttons, false);
    		else 
    			buildings_button = inflater.inflate(R.layout.building_button, buildings_buttons, false);
    		
            ImageView image = (ImageView) buildings_button.findViewById(R.id.image_building);
            TextView status = (TextView) buildings_button.findViewById(R.id.status_building);
            TextView title = (TextView) buildings_button.findViewById(R.id.title_building);
            ImageButton button_buy = (ImageButton) buildings_button.findViewById(R.id.button_buy_building);
            try {
                image.setImageBitmap(ServiceLocator.getContentService().getImage("event_building_icons/" + building + "_enable.png"));

                //получаем количество построенных домов
                if (AchievementsLogic.sharedLogic().valueForCounter("count_total_" + building) > 0) {
                    image.setColorFilter(null);
                    status.setTextColor(Color.argb(255, 0, 153, 0));
                    status.setText(CCDirector.theApp.getResources().getString(R.string.buttonBuyedText));
                    button_buy.setClickable(false);
                } else{
                    // Saturation 0 draws the icon in greyscale for buildings not yet built.
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0.f);
                    ColorFilter cf = new ColorMatrixColorFilter(cm);

                    image.setColorFilter(cf);
                    status.setTextColor(Color.argb(255, 153, 0, 0));
                    status.setText(CCDirector.theApp.getResources().getString(R.string.buttonBuyText));
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            title.setText(Game.getStringById(building));

            button_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Opens the building's info window unless disableBuildingsButton is set.
                	actionBuy(building);
                }
            });

            buildings_buttons.addView(buildings_button);
    	}
    }
    private ImageView drawColoredImage(Bitmap icon_image, boolean colored){

        ImageView image = null;
        if (colored) image.setColorFilter(null);
        else{
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.f);
            ColorFilter cf = new ColorMatrixColorFilter(cm);
            image.setColorFilter(cf);
        }
        return image;
    }
    


    /*
     * функция добавления надписей
     */      
    
    private void resources(){
    	
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        resources_buttons.removeAllViews();
    	// Each map entry becomes one row, so one map may produce several rows.
    	for (int i=0; i<resources.size(); i++){
    		HashMap<String, Object> resource = (HashMap<String, Object>) resources.get(i);
            for(final String resId: resource.keySet()) {
                View resources_button;
        		int count_res = (int) resourceManager.resourceCount(resId);
        		int count_build = (int)resource.get(resId);
                // Entries requiring 0 get no row.
                if (count_build == 0) continue;
        		resources_button = inflater.inflate(R.layout.resources_button_2, resources_buttons, false);
                final ImageButton button_buy = (ImageButton) resources_button.findViewById(R.id.button_buy_building);
                ImageView image =  (ImageView) resources_button.findViewById(R.id.image_resources);
                TextView title = (TextView) resources_button.findViewById(R.id.title_resources);
                final TextView count = (TextView) resources_button.findViewById(R.id.count);

                image.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + resourceManager.resourceIconLarge(resId)));

                title.setText(Game.getStringById(resourceManager.resourceNameId(resId)));
                String count_text = "";
                // Example: holding 3 of 10 shows "3/10" in red, while holding 10 or more shows the
                // collected string in green.
                if (count_res < count_build){
                	count_text = count_res + "/" + count_build;
                	count.setTextColor(Color.argb(255, 220, 20, 60));
                }else {
                	count.setTextColor(Color.argb(255, 0, 153, 0));
                	count_text = CCDirector.theApp.getResources().getString(R.string.resource_collected);
                }
                count.setText(count_text);

                // amount still missing to complete the requirement
                final int count_missing = count_build - count_res;

                // count_missing is fixed when the row is built. Rows are rebuilt on
                // NotifyUpdateWindows, so it is refreshed after resources change.
                button_buy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isActive blocks overlapping purchases. It is cleared again right away
                        // when nothing is missing.
                        if (disableResourcesButton) return;
                        if (isActive) return;
                        isActive = true;
                        if (count_missing > 0) {
                            buyResource(resId, count_missing);
                        }
                        else {
                            isActive = false;
                        }
                    }
                });

                resources_buttons.addView(resources_button);
    		}
    	}
    }

    
    /*
     * Общие функции
     */

    private void actionCancel(){
    	// showed is also cleared here, although the dismiss listener resets it on the GL thread as
    	// well.
    	SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
        showed = false;
    }
        
    private void actionBuy(String name){
    	// With disableBuildingsButton set, the tap does nothing and the window stays open.
    	if (disableBuildingsButton)
    		return;
    	
        SoundSystem.playSound(R.raw.mouse_click);
        InfoWindow.show(name, false);
        dialog().dismiss();
        showed = false;
    }

    private void buyResource(String id, int maxCount) {
        // Example: 7 missing and funds for 5 at this cost give maxPossible 5, which becomes both
        // the limit and the starting value of the slider.
        int cost = StaticInfo.getResourceMoney2Cost(id);
        int maxSlots = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(cost);

        int maxPossible = Math.min(maxCount, maxSlots);

        // Cleared before the slider opens, so this window's buy buttons work again afterwards.
        isActive = false;
        SliderWindow.show(id, cost, maxPossible, maxPossible);
    }

    /**
     * The result is the AND of every resource requirement and every building's count_total
     * counter. Empty lists leave it true.
     */
    private boolean done(){
    	ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
    	boolean is_done = true;
    	for (int i=0; i<resources.size(); i++){
    		
    		HashMap<String, Object> resource = (HashMap<String, Object>) resources.get(i);
            for(String resId: resource.keySet()) {
        		int count_build = (int)resource.get(resId);
        		is_done = is_done && (resourceManager.resourceCount(resId) >= count_build);
        	}
    	}

    	final AchievementsLogic logic = AchievementsLogic.sharedLogic();

    	for (String building : buildings){
    		String counter = String.format("count_total_%s", building);
    		long count = logic.valueForCounter(counter);
    		is_done = is_done && (count > 0);
    	}

    	return is_done;
    }

    /**
     * Holds the show arguments until createLandScapeDialog reads them.
     */
    private class Params {
        public long timeStart;
        public long timeEnd;
        public String event;
        public HashMap<String, Object> option;

        public Params(long timeStart, long timeEnd, String event, HashMap<String, Object> option) {
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
            this.event = event;
            this.option = option;
        }
    }
}
