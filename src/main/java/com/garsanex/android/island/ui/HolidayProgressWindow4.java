/*
 * Shows a holiday-event progress window. A static show call sets a shared flag so only one window
 * is pending or open, then posts construction to the OpenGL view. createLandScapeDialog loads the
 * event's plist form from config/event_forms, fills title, text, icon and backgrounds, and starts
 * a one-second countdown. The plist's stage list drives the rest: getStage finds the first
 * unfinished stage, update wires the main button and calls cells to rebuild one row per stage, and
 * the stage checks read building state, achievement counters and resource counts. A
 * NotifyUpdateWindows notification reruns update, an ActionValentineWindowHide notification closes
 * the window, and the dismiss listener stops the timer, clears the shared flag and removes both
 * observers.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class HolidayProgressWindow4 extends WindowDialog
{
    /**
     * Set by createLandScapeDialog to true when the window opens with no time left, false
     * otherwise; it is static, so it reflects the most recently opened window.
     */
    private static boolean actionFinish;
	
	/**
	 * Holds the constructor arguments until createLandScapeDialog runs, which copies the time
	 * fields into mTimer, mTimeStart and mTimeEnd and reads the event key directly.
	 */
	private class Params
	{
		/**
		 * Remaining seconds at opening; updateTimer lowers its working copy in mTimer by one per
		 * tick.
		 */
		public long timer;
		/**
		 * Event window bounds in seconds, compared in updateTimer against the current time divided
		 * by 1000; both are zero when the caller has none.
		 */
		public long timeStart;
		public long timeEnd;
		public String event;
		public boolean firstBuildingIsResourcesBuilding;
		public boolean buildingInOrder;
		public Params(long timer, long timeStart, long timeEnd, String event, boolean firstBuildingIsResourcesBuilding, boolean buildingInOrder)
		{
			this.timer = timer;
			this.timeStart = timeStart;
			this.timeEnd = timeEnd;
			this.event = event;
			this.firstBuildingIsResourcesBuilding = firstBuildingIsResourcesBuilding;
			this.buildingInOrder = buildingInOrder;
		}
	}

    /**
     * Single-thread scheduler that fires updateTimer once per second; it is stopped when the
     * countdown ends or the dialog is dismissed.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView mTimerView;
    /**
     * Working copy of the remaining seconds, lowered and read only by updateTimer.
     */
    private long mTimer;
    private long mTimeStart;
    private long mTimeEnd;
	/**
	 * Shared guard set by every show overload before posting and cleared on dismiss or
	 * initDialogFail, so a show call while a window is pending or open is ignored.
	 */
	private static boolean showed = false;
    /**
     * Static copy of the event key, written by show before the window exists; stage texts and
     * alerts build string ids from it, e.g. event + "StageProgress_2".
     */
    private static String _event;
    /**
     * Building id from the plist's award key; update checks whether it is already owned, and the
     * info button and the ActionPlaceBuilding notification pass it on.
     */
    private String _award;
    private NotificationObserver actionValentineWindowHide;
    private NotificationObserver mNotifyUpdateWindowObserver;
    /**
     * Stage dictionaries from the plist's stages array, in display order; each carries a type and
     * a target and may add logic, counter, max_value and buy keys.
     */
    private ArrayList<HashMap<String, Object>> _stages = new ArrayList<HashMap<String, Object>>();
    private Params mParams;
    /**
     * Row container that cells and cells2 empty and refill on every refresh.
     */
    LinearLayout _cells;
    boolean isActive = false;

	/**
	 * Incremented by each true result of stageIsComplete and never reset within this window.
	 */
	private int mStage = 0;

	/**
	 * Runs on the UI thread through the show overloads' post; it stores the arguments and hands
	 * off to the base class's createDialog.
	 */
	private HolidayProgressWindow4(long timer, long timeStart, long timeEnd, String event, boolean firstBuildingIsResourcesBuilding, boolean buildingInOrder)
    {
		mParams = new Params(timer, timeStart, timeEnd, event, firstBuildingIsResourcesBuilding, buildingInOrder);
		createDialog();
    }

    /**
     * Looks up the active event of this type when the posted runnable runs, so the colour bands
     * use its activation time (divided by 1000 to get seconds) and end time; with no active event
     * both stay zero and updateTimer keeps its single fixed colour.
     */
    public static void show(long timer, final String event)
    {
		// The flag is set here rather than in the posted runnable, so a repeat call made before
		// the runnable runs is also rejected.
		if (showed == true)
			return;
		showed = true;

		_event = event;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				long timeStart = 0;
				long timeEnd = 0;
				Event e = ServiceLocator.getEvents().getActiveEventByType(event);
				if (e != null) {
					timeStart = e.activationTime()/1000;
					timeEnd = e.timeEnd();
				}
				new HolidayProgressWindow4(timer, timeStart, timeEnd, event, false, false);
			}
		});
    }

    /**
     * Passes zero for both bounds, so the timer text keeps the colour chosen for mTimeEnd == 0.
     */
    public static void show(long timer, final String event, final boolean firstBuildingIsResourcesBuilding, final boolean buildingInOrder)
    {
		if (showed == true)
			return;
		showed = true;

		_event = event;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new HolidayProgressWindow4(timer, 0, 0, event, firstBuildingIsResourcesBuilding, buildingInOrder);
			}
		});
    }


	/**
	 * The caller supplies the bounds directly, in seconds, as updateTimer compares them.
	 */
	public static void show(long timer, long timeStart, long timeEnd, final String event, final boolean firstBuildingIsResourcesBuilding, final boolean buildingInOrder)
	{
		if (showed == true)
			return;
		showed = true;

		_event = event;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new HolidayProgressWindow4(timer, timeStart, timeEnd, event, firstBuildingIsResourcesBuilding, buildingInOrder);
			}
		});
	}

    /**
     * Clears the shared guard when dialog setup fails, so a later show call is not blocked.
     */
    @Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}

	/**
	 * Called once from createLandScapeDialog and then each second on the executor thread; it
	 * lowers the remaining seconds, closes the window at zero, and otherwise posts the formatted
	 * time and a colour to the UI thread, since views are updated there.
	 */
	private void updateTimer()
    {
        // Clamped at zero so repeated ticks never go negative.
        mTimer = Math.max(mTimer - 1,0);
        if (mTimer <= 0)
        {
            // Any exception from shutdownNow is ignored, including when this runs from
            // createLandScapeDialog before mExecutor has been created.
            try
            {
                mExecutor.shutdownNow();
            }
            catch (Exception e) {}
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    dialog().dismiss();
                }
            });
            return;
        }

        // Percentage of the event window still left: with start 1000, end 2000 and now 1700, f =
        // 300 / 1000 * 100 = 30.
        double f = (double) (mTimeEnd - System.currentTimeMillis()/1000) / (mTimeEnd - mTimeStart) * 100.0;
        ColorStateList colorStateList =  ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        // Above 40 percent takes the first colour, above 10 up to 40 the middle one, and 10 or
        // below the last; 70 percent picks the first and 5 percent the last.
        if(f > 40.0){
            colorStateList = ColorStateList.valueOf(Color.parseColor("#30D451"));
        }else if(f <= 40.0 && f > 10.0){
            colorStateList = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }else if(f <= 10.0){
            colorStateList = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }

        // A zero end time means no bounds were given and overrides the band choice.
        if(mTimeEnd == 0 ){
            colorStateList = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }
        // Final copy so the UI-thread runnable can capture the chosen colour.
        final ColorStateList tmpColorStateList = colorStateList;

        // The remaining seconds are cast to int before Helpers.timeStr formats them.
        final String timeStr = Helpers.timeStr((int)mTimer, true);
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                mTimerView.setText(timeStr);
                mTimerView.setTextColor(tmpColorStateList);
            }
        });
    }

    // Index of the first stage that is not yet complete, or the stage count when all are done
    private int getStage()
    {
        int i = 0;
        for(i = 0 ; i < _stages.size() ; i++){
            HashMap<String, Object> stage = _stages.get(i);
            String type = (String)stage.get("type");
            String target = (String)stage.get("target");
            // Stages of any other type never stop the scan, so they count as done, as in
            // stageIsComplete.
            if( type.equals("building") ){
                if(!hasBuilding(target)){
                    return i;
                }
            }else if(type.equals("resource")){
                long resourcesYouHave = getResourcesYouHave(stage);
                long resourcesYouNeed = getResourcesYouNeed(stage);
                // Strict comparison: holding exactly the needed amount completes the stage, e.g.
                // 100 of 100.
                if( resourcesYouHave <  resourcesYouNeed)
                {
                    return i;
                }
            }
        }
        return i;
    }


	/**
	 * Builds the window once: copies parameters, wires the dismiss and show listeners, loads the
	 * plist form, fills the static views and buttons, starts the timer, renders the stages, shows
	 * the dialog and only then registers the two notification observers.
	 */
	@Override
	public void createLandScapeDialog() {

		final String event = mParams.event;
		// The two fields receive the start and end parameters under matching names, and the colour
		// formula in updateTimer reads them back under these names.
		mTimeStart = mParams.timeStart;
		mTimeEnd = mParams.timeEnd;

		dialog().setContentView(R.layout.holiday_progress_view_4);

		// Teardown for every close path (close button, timer end, notification, placing the
		// award): it stops the ticker at once, queues the flag reset and observer removal on the
		// OpenGL view, and discards the window.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {


				try {
					mExecutor.shutdownNow();
				} catch (Exception e1) {
				}


				// The guard is cleared only when this queued runnable runs, so show calls arriving
				// before then are still ignored.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						showed = false;
						isActive = false;
						// Both the update observer and actionValentineWindowHide are removed here.
						NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
						NotificationCenter.defaultCenter().removeObserver(actionValentineWindowHide);

					}
				});
				discard();
			}
		});

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});

		TextView eventDescription = (TextView) dialog().findViewById(R.id.event_description);
		TextView title = (TextView) dialog().findViewById(R.id.title);
		RelativeLayout mainWindow = (RelativeLayout) dialog().findViewById(R.id.mainwindow);
		ImageView eventIcon = (ImageView) dialog().findViewById(R.id.event_icon);
		ImageView bottomImage = (ImageView) dialog().findViewById(R.id.bottom_image);
		mTimerView = (TextView) dialog().findViewById(R.id.region_disc_timer);

		HashMap<String, Object> ph = new HashMap<String, Object>();

		// The form file is read through CheckFileSum and parsed as a plist; stages, interface and
		// award come from its top-level keys.
		ph = PlistParser.parse(new CheckFileSum(String.format("config/event_forms/%s.plist",event),0).getInputStream());
		HashMap<String, Object> interfaceElement = new HashMap<String, Object>();
		_stages =  (ArrayList<HashMap<String, Object>>) ph.get("stages");


		interfaceElement = (HashMap<String, Object>) ph.get("interface");

		_award = (String) ph.get("award");

		_cells = (LinearLayout) dialog().findViewById(R.id.linearLayout1);

		// Opening the window marks a new event as seen and tells the event service to notify
		// listeners; once isNew is false this step is skipped.
		Event activeEventResourcesBuilding = ServiceLocator.getEvents().getActiveEventByType(event);
		if (activeEventResourcesBuilding != null && activeEventResourcesBuilding.isNew() ) {
			activeEventResourcesBuilding.setIsNew(false);
			ServiceLocator.getEvents().notifyEvents();
		}

		// Default locale folder used when the string resource cannot be read.
		String loc_str = "en";
		try
		{
			loc_str = CCDirector.sharedDirector().getActivity().getString(R.string.localized_assets_folder);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		String iconPath = "";
		// For the ru folder a suffixed icon is tried first, e.g. an icon key of snow gives
		// snow_ru.png, then snow.png when that bitmap is null.
		if (loc_str.equals("ru"))
		{
			try {
				iconPath = (String) interfaceElement.get("icon") + "_ru.png";

				Bitmap bitmap = ServiceLocator.getContentService().getImage(iconPath);
				if (bitmap != null) {
					eventIcon.setImageBitmap(bitmap);
				}
				else {
					iconPath = (String) interfaceElement.get("icon") + ".png";
					eventIcon.setImageBitmap(ServiceLocator.getContentService().getImage(iconPath));
				}
			}catch (Exception e){
				Log.e("HolidayProgressWidow", "lost icon: " + iconPath);
			}
		}
		else
		{
			try {
				iconPath = (String) interfaceElement.get("icon") + ".png";

				Bitmap bitmap = ServiceLocator.getContentService().getImage(iconPath);
				if (bitmap != null) {
					eventIcon.setImageBitmap(bitmap);
				}
				else {
					// Other locales have no fallback; a missing icon is only logged.
					Log.e("HolidayProgressWidow", "lost icon: " + iconPath);
				}
			}catch (Exception e){
				Log.e("HolidayProgressWidow", "lost icon: " + iconPath);
			}
		}

		String bgPath = (String) interfaceElement.get("background");
		try {
			// getIdentifier returns 0 when no drawable has this name; a thrown exception only logs
			// the name.
			mainWindow.setBackgroundResource(CCDirector.theApp.getResources().getIdentifier(bgPath, "drawable", CCDirector.theApp.getPackageName()));
		}catch (Exception e){
			Log.e("HolidayProgressWidow", "lost background: " + bgPath);
		}

		// The bottom image is optional in the form; without the key the view keeps its layout
		// default.
		if (interfaceElement.containsKey("bottom"))
		{
			String bottomPath = (String) interfaceElement.get("bottom");
			try {
                bottomImage.setBackgroundResource(CCDirector.theApp.getResources().getIdentifier(bottomPath, "drawable", CCDirector.theApp.getPackageName()));
            }catch (Exception e){
                Log.e("HolidayProgressWidow", "lost bottom img: " + bottomPath);
            }
		}

		// Title and text values are string ids resolved through Game.getStringById.
		String titleStr = (String)interfaceElement.get("title");
		title.setText(Game.getStringById(titleStr));

		String eventStr = (String)interfaceElement.get("text");

		eventDescription.setText(Game.getStringById(eventStr));


		final Button btnClose = (Button) dialog().findViewById(R.id.cancel_event_button);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });


		final Button btnInfo = (Button) dialog().findViewById(R.id.info);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The birthdayBasket event passes an extra info string; other events show the
				// award's default info.
				if (event.equals("birthdayBasket")) {

					InfoWindow.show(_award, true, false, true, Game.getStringById(R.string.birthdayBasket_cake_info), null, null);
				}
				else {
					InfoWindow.show(_award, true);
				}
			}
		});

        // Copies the starting seconds into mTimer; zero or below sets actionFinish and makes the
        // first updateTimer call close the window.
        if((mTimer = mParams.timer) <= 0){
            actionFinish = true;
        }else{
            actionFinish = false;
        }

        // One immediate tick fills the timer text before the first scheduled tick a second later;
        // it also uses up one second, so a timer of 60 first shows 59.
        updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // Fixed-rate ticks every 1000 ms on the executor's own thread.
        mExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

		// Stage rows are built before show, so the dialog appears already filled.
		update();
		dialog().show();

		// Closing through dismiss runs the normal teardown in the dismiss listener.
		actionValentineWindowHide = new NotificationObserver("ActionValentineWindowHide") {
			@Override
			public void onMessage(Object sender, Object param) {

				dialog().dismiss();
			}
		};
		NotificationCenter.defaultCenter().addObserver(actionValentineWindowHide);

		// Reruns update whenever windows are told to refresh, rebuilding the stage rows with
		// current counts.
		mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
			@Override
			public void onMessage(Object sender, Object param) {
				update();
			}
		};
		NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

	}

	/**
	 * Recomputes the current stage and rewires the main button each time it runs, then rebuilds
	 * the rows through cells.
	 */
	private void update()
    {
		int currentStage = getStage();

		final Button build_event_buiding = (Button) dialog().findViewById(R.id.build_event_buiding);

		// Once the award building counts as owned (see hasBuilding), the button only closes the
		// window.
		if (hasBuilding(_award)) {
			build_event_buiding.setText(Game.getStringById("buttonCloseText"));
			build_event_buiding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionClose();
				}
			});
		}
		else
		{

			// currentStage is captured now; a later refresh replaces this listener with one
			// holding the new value.
			build_event_buiding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any unfinished stage shows the not-done alert; when getStage returns the
					// stage count, e.g. 4 of 4, the window closes and the award is sent for
					// placement.
					if (currentStage < _stages.size()) {
						AlertLayer.showAlert(Game.getStringById(_event + "Title"), Game.getStringById(_event + "EventNotDone"), Game.getStringById("buttonOkText"), null);
					}
					else {
						dialog().dismiss();
						// Posted to the GL thread through the game service, after the dismiss
						// call.
						ServiceLocator.getGameService().runOnGlThread(new Runnable() {
							@Override
							public void run() {
								NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, _award);
							}
						});
					}
				}
			});
		}

        cells();
    }
	
	/**
	 * Clears and refills the row container with one inflated row per stage: completion decides the
	 * tick, text and icon variant, the stage type decides the icon folder and whether a count
	 * appears, and the buy flag decides what the row's button does.
	 */
	private void cells()
	{
		LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int currentStage = getStage();
		_cells.removeAllViews();
		
		for(int i=0 ; i < _stages.size() ; i++ ){
			// Inflated without attaching, so the addView at the end attaches each row exactly
			// once.
			RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.holiday_button_4, _cells,false);

            ImageView arrow = (ImageView)layout.findViewById(R.id.arrow);
			ImageView view_line_layout = (ImageView)layout.findViewById(R.id.line_layout);

			TextView building_txt = (TextView)layout.findViewById(R.id.building_txt);
			final Button buy = (Button)layout.findViewById(R.id.buy_btn);

			ImageView resources_complete = (ImageView)layout.findViewById(R.id.resources_complete);
			final TextView resources_count = (TextView)layout.findViewById(R.id.resources_count);
			ImageView resources_img = (ImageView)layout.findViewById(R.id.resources_img);
			ImageView building_img = (ImageView)layout.findViewById(R.id.building_img);

            resources_img.setVisibility(View.INVISIBLE);
            arrow.setVisibility(View.INVISIBLE);

			// Each call to stageIsComplete also increments mStage, so rendering the rows advances
			// that counter.
			boolean stageIsComplete = stageIsComplete(_stages.get(i));
			if (stageIsComplete )
			{
				resources_complete.setVisibility(View.VISIBLE);
                resources_count.setVisibility(View.INVISIBLE);
                view_line_layout.setVisibility(View.INVISIBLE);
                buy.setVisibility(View.GONE);
                // The StageIsComplete string is a format taking a one-based stage number, e.g. row
                // index 2 shows 3.
                building_txt.setText( String.format(Game.getStringById(_event+"StageIsComplete"), i+1) );
			}
			else
			{
                resources_complete.setVisibility(View.INVISIBLE);
                building_txt.setText(Game.getStringById(_event + "StageProgress_" + (i + 1)));
			}
			
			final HashMap<String, Object> stage = _stages.get(i);
			final String type = (String) stage.get("type");
			final String target = (String)stage.get("target");
			// Read from the stage's buy key; false gives info or build actions, true gives
			// purchase actions for unfinished stages.
			final boolean buildingInOrder = AndroidHelpers.getBooleanValue(stage.get("buy"));


			if(type.equals("building") )
			{
                resources_count.setVisibility(View.INVISIBLE);
                view_line_layout.setVisibility(View.INVISIBLE);

				// For a target of flag the icon is event_building_icons/flag_enable.png when
				// complete and flag_disable.png otherwise.
				String filePath = "event_building_icons/"+target;

				if (stageIsComplete)
				{
					filePath += "_enable.png";

				}
				else
				{
					filePath += "_disable.png";
				}
				
				try {
					Bitmap bitmap = ServiceLocator.getContentService().getImage(filePath);
					// Marked as extra-extra-high density so the view scales the bitmap from that
					// density; a null bitmap throws here and is only logged.
					bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					building_img.setImageBitmap(bitmap);
				}catch (Exception e){
                    Log.e("HolidayProgressWidow", "lost icon: " + filePath);
                }
			} else if ( type.equals("resource") ) {
				
				// Counts show only for the current and later stages; the held amount is capped at
				// the need, so 130 of 100 reads 100/100.
				if(i >= currentStage) {
					long resourcesYouNeed = getResourcesYouNeed(stage);
					long resourcesYouHave = Math.min(getResourcesYouHave(stage), resourcesYouNeed);
					resources_count.setText(new StringBuffer().append(resourcesYouHave).append("/").append(resourcesYouNeed));
				}

				// Resource icons use target_event.png when complete and target_event_disable.png
				// otherwise.
				String filePath = "icons/resources/"+target+"_event";
				
				if (stageIsComplete)
				{
					filePath += ".png";
				}
				else
				{
					filePath += "_disable.png";
				}

				try {
					Bitmap bitmap = ServiceLocator.getContentService().getImage(filePath);
					bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					building_img.setImageBitmap(bitmap);
				}catch (Exception e){
                    Log.e("HolidayProgressWidow", "lost icon: " + filePath);
                }
			}

			// Without the buy flag, resource rows hide the button and building rows get a Build
			// button that opens the building info.
			if (buildingInOrder == false)
			{
                if(type.equals("resource"))
                {
                    buy.setVisibility(View.INVISIBLE);
                }
                else
                {
                	if (type.equals("building"))
                	{
						buy.setText(Game.getStringById("buttonBuildText"));
					}

                    buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Info opens only on map index 0; on other maps the event's
                            // second-part alert is shown instead.
                            if(ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
								if (_event.equals("birthdayBasket")) {
									InfoWindow.show(target, false, Game.getStringById(R.string.birthdayBasket_birthday_basket_info));
								} else {
									InfoWindow.show(target, false);
								}

							}
                            else
                            {
                                AlertLayer.showAlert(Game.getStringById(_event+"_2nd_part_alert_title"), Game.getStringById(_event+"_2nd_part_alert_text"), Game.getStringById(R.string.buttonCloseText), null);
                            }
                        }
                    });
                }
			} else if( !stageIsComplete(stage) ) {
				// Reached with the buy flag set and the stage unfinished: building stages open the
				// resources panel for the target, resource stages open a purchase for the
				// shortfall.
				if ( type.equals("building") ) {
					buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ResourcesInfoPanel.show(target);
						}
					});
				} else {
					// The shortfall is fixed when the row is built, e.g. need 50 and have 20 gives
					// 30, and changes only when update reruns.
					long resourcesYouNeed = getResourcesYouNeed(stage);
					long resourcesYouHave = Math.min(getResourcesYouHave(stage), resourcesYouNeed);
					
					buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Narrowed to int for the slider.
							int resourcesToBuy = (int) (resourcesYouNeed - resourcesYouHave);
							resourcesBuy(target, resourcesToBuy);
						}
					});
				}
			} else {
				// Finished stages with the buy flag get no action.
				buy.setVisibility(View.INVISIBLE);
			}
			
			layout.requestLayout();
			_cells.addView(layout);
		}
    }

	/**
	 * Builds the same rows as cells but judges completion by position: rows before getStage are
	 * done, the current row gets the purchase actions, later rows alert that the stage has not
	 * started, and icons always use the enabled variant.
	 */
	private void cells2()
	{
		LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int currentStage = getStage();
		_cells.removeAllViews();
		
		for(int i = 0 ; i < _stages.size() ; i++ ){
			RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.holiday_button_4, _cells,false);

			ImageView arrow = (ImageView)layout.findViewById(R.id.arrow);
			ImageView view_line_layout = (ImageView)layout.findViewById(R.id.line_layout);
			
			TextView building_txt = (TextView)layout.findViewById(R.id.building_txt);
			final Button buy = (Button)layout.findViewById(R.id.buy_btn);
			
			ImageView resources_complete = (ImageView)layout.findViewById(R.id.resources_complete);
			final TextView resources_count = (TextView)layout.findViewById(R.id.resources_count);
			ImageView resources_img = (ImageView)layout.findViewById(R.id.resources_img);
			ImageView building_img = (ImageView)layout.findViewById(R.id.building_img);


            resources_img.setVisibility(View.INVISIBLE);
            arrow.setVisibility(View.INVISIBLE);
			
			// Completion here comes from index order, so a later stage that is already satisfied
			// still shows as pending until every earlier one is done.
			if (i < currentStage)
			{
				resources_complete.setVisibility(View.VISIBLE);
                resources_count.setVisibility(View.INVISIBLE);
                view_line_layout.setVisibility(View.INVISIBLE);
                building_txt.setText( String.format(Game.getStringById(_event+"StageIsComplete"), i+1) );
			}
			else
			{
                resources_complete.setVisibility(View.INVISIBLE);
                building_txt.setText(Game.getStringById(_event + "StageProgress_" + (i + 1)));
			}
			
			String target;
			final HashMap<String, Object> stage = _stages.get(i);
			String type = (String) stage.get("type");
			target = (String)stage.get("target");
			boolean buildingInOrder = AndroidHelpers.getBooleanValue(stage.get("buy"));


			if(type.equals("building") ){
                resources_count.setVisibility(View.INVISIBLE);
                view_line_layout.setVisibility(View.INVISIBLE);
				
				// The _enable icon is used regardless of progress.
				String filePath = "event_building_icons/" + target + "_enable.png";
				
				try {
					Bitmap bitmap = ServiceLocator.getContentService().getImage(filePath);
					bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					building_img.setImageBitmap(bitmap);
				}catch (Exception e){
                    Log.e("HolidayProgressWidow", "lost icon: " + filePath);
                }
			}else if( type.equals("resource") ){
				
				if(i >= currentStage){

					long resourcesYouNeed = getResourcesYouNeed(stage);
					long resourcesYouHave = Math.min(getResourcesYouHave(stage), resourcesYouNeed);
					resources_count.setText( new StringBuffer().append(resourcesYouHave).append("/").append(resourcesYouNeed) );
				}

				String filePath = "icons/resources/"+target+"_event.png";
				
				try {
					Bitmap bitmap = ServiceLocator.getContentService().getImage(filePath);
					bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					building_img.setImageBitmap(bitmap);
				}catch (Exception e){
                    Log.e("HolidayProgressWidow", "lost icon: " + filePath);
                }
			}

			if (buildingInOrder == false)
			{
                if(type.equals("resource"))
                {
                    buy.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // Opens building info for the target with no map or event checks.
                    buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InfoWindow.show(target);
                        }
                    });
                }
			} else if( i == currentStage ) {
				
				// Only the current stage, with the buy flag set, gets purchase actions.
				if(type.equals("building") ){
					
					buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ResourcesInfoPanel.show(target);
						}
					});
				}else{
					
					long resourcesYouNeed = getResourcesYouNeed(stage);
					long resourcesYouHave = Math.min(getResourcesYouHave(stage), resourcesYouNeed);
					
					buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int resourcesToBuy = (int) (resourcesYouNeed - resourcesYouHave);
							resourcesBuy(target, resourcesToBuy);
						}
					});
				}
			} else if( i > currentStage ){
				
				// Copied to a final local for the listener; the alert id uses the zero-based
				// index, so the third row reads StageNotStarted_2.
				final int tmp = i;
				
				buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		
						AlertLayer.showAlert(
								Game.getStringById(_event+"Title"),
								String.format(Game.getStringById(_event+"StageNotStarted_" + tmp)),
								null,
								null,
								Game.getStringById("buttonOkText"),
								null);
					}
				});
			} else {
				// Earlier, finished stages with the buy flag have no action.
				buy.setVisibility(View.INVISIBLE);
			}
			
			layout.requestLayout();
			_cells.addView(layout);
		}
	}



	/**
	 * Caps the requested amount at what the player can afford: given a per-unit cost from
	 * StaticInfo, the resource manager returns the affordable count, so asking for 30 when 12 are
	 * affordable opens the slider at 12.
	 */
	private void resourcesBuy(String resource, int total)
	{
		int cost = StaticInfo.getResourceMoney2Cost(resource);
		int canbuy = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(cost);
		if (total >= canbuy)
			total = canbuy;
		// The capped count is passed for both trailing slider arguments.
		SliderWindow.show(resource, cost, total, total);
	}
	
	
	/**
	 * Plays the click sound and dismisses; the teardown runs in the dismiss listener.
	 */
	private void actionClose()
	{
        SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

	/**
	 * The progress source depends on logic: achievement reads an achievement counter, named by
	 * counter or defaulting to count_ + event + _resources_collected (e.g.
	 * count_snow_resources_collected), while anything else reads the player's stock of the target
	 * resource.
	 */
	private long getResourcesYouHave(final HashMap<String, Object> stage)
	{
		String logic = (String) stage.get("logic");
		String target = (String) stage.get("target");

		if(logic != null && logic.equals("achievement")){
			String counter = (String) stage.get("counter");
			if(counter != null){
				return AchievementsLogic.sharedLogic().valueForCounter(counter);
			}else{
				counter = "count_"+_event+"_resources_collected";
				return AchievementsLogic.sharedLogic().valueForCounter(counter);
			}
		}else{
			return ServiceLocator.getProfileState().getResourceManager().resourceCount(target);
		}
	}
	
	/**
	 * Reads max_value with a floor of 1, so a zero or negative value still needs one unit and no
	 * resource stage is complete at zero.
	 */
	private long getResourcesYouNeed(final HashMap<String, Object> stage)
	{
		return Math.max(AndroidHelpers.getIntValue(stage.get("max_value")),1);
	}

	/**
	 * Returns the resources dictionary from the map object info for this id.
	 */
	private HashMap<String, Object> getResources(final String id)
	{
		HashMap<String, Object> loaded = ServiceLocator.getMapObjectInfo().info(id);
		return (HashMap<String, Object>) loaded.get("resources");
	}

	/**
	 * Looks up one entry and parses it from its string form; a missing key logs and yields 0.
	 */
	private int getResources(final String id, final String resName)
	{
		HashMap<String, Object> resources = getResources(id);

		int resCount = 0;
		if (resources.containsKey(resName))
			resCount = Integer.valueOf((String) resources.get(resName));
		else {
			Log.e("ValentineWindow", "getResourcesError: resName not found:"+resName);
		}

		return resCount;

	}

	/**
	 * Owned means either a map building with this id that is not in the placing or building state,
	 * or an achievement counter count_total_ + id above zero; the counter alone is enough, so a
	 * building absent from the map can still count.
	 */
	private boolean hasBuilding(String building_id){
		boolean result = false;
		Building b = ServiceLocator.getMap().getBuildings().get(building_id);
		if (b != null) {
			if ((b.state() == Building.STATE_PLACING) || (b.state()==Building.STATE_BUILDING))
				result = false;
			else
				result = true;
		}

		long counterValue = AchievementsLogic.sharedLogic().valueForCounter("count_total_"+building_id);
		if (counterValue <= 0)
		{
			return result;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Building stages complete when hasBuilding holds, resource stages when the amount held
	 * reaches the need, and any other type counts as complete; every true result also bumps
	 * mStage.
	 */
	private boolean stageIsComplete(HashMap<String, Object> stage)
	{
		String type = (String)stage.get("type");
		String target = (String)stage.get("target");
		
		boolean isComplete = false;
		if(type.equals("building") ){

			if(hasBuilding(target)){
				
				isComplete = true;
			}
		}else if(type.equals("resource")){
			long resourcesYouHave = getResourcesYouHave(stage);
			long resourcesYouNeed = getResourcesYouNeed(stage);

			if( resourcesYouHave >= resourcesYouNeed ) {

				isComplete = true;
			}
		}else{
			isComplete = true;
		}
		
		if(isComplete) {
			mStage++;
		}
		
		return isComplete;
	}
}
