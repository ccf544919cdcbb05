/*
 * Shows an event progress window built from the event's plist: header art and text, a countdown,
 * one row per stage, and a button that places the award building once all stages are done. open()
 * sets the static windowOpen flag and eventId, then posts construction with the event's start and
 * end times. The constructor loads the config, wires the buttons, starts a one-second timer and
 * registers two EventBus listeners. updateTimer() runs on the timer thread and posts view changes
 * to the UI thread. updateBuildButton() and populateStages() rebuild the stage state on each
 * NotifyUpdateWindows event.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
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
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;
import org.cocos2d.utils.g;

public class HolidayProgressWindow3 {
	
	private Dialog dialog;
	private EventListener hideListener;
	private EventListener updateListener;
	
	private ScheduledThreadPoolExecutor timerExecutor;
	private TextView timerText;
	private static String eventId;
	
	private static boolean windowOpen = false;
	private static boolean timerFinished = false;
	private long endTime;
	private long startTime;
	private long remainingTime;
	/**
	 * Stage rows from the config, each a map read by key: type (checked against "building" and
	 * "resource"), target, buy, max_value, and for resources optionally logic and counter.
	 */
	private ArrayList<HashMap<String, Object>> stages = new ArrayList<HashMap<String,Object>>();
	private int completedCount = 0;
	private String awardId;
	LinearLayout stagesContainer;

	boolean busy = false;
	
	/**
	 * startTime and endTime are compared with System.currentTimeMillis()/1000 in updateTimer(), so
	 * that formula treats both as seconds.
	 */
	private HolidayProgressWindow3 ( final long remainingTime, final long startTime, final long endTime, final String eventId, boolean isAnimation, boolean applyAnimation) {
		this.endTime = endTime;
		this.startTime = startTime;
		dialog = new Dialog (c.h().b(), R.style.SettingsDialogTheme);

		dialog.setContentView(R.layout.holiday_progress_view_4);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				try
                {
                	timerExecutor.shutdownNow();
	            }
				catch (Exception exc) {
				}
				
				// The flags are reset and updateListener removed inside a runnable posted through
				// c.h().f(), so open() can only reopen once that runnable has run. hideListener is
				// removed in the same runnable.
				c.h().f().a(new Runnable() {
					
					@Override
					public void run() {
						windowOpen = false;
						busy = false;
						EventBus.getInstance().removeListener(updateListener);
						EventBus.getInstance().removeListener(hideListener);
					}
				});

			}
		});
		
		TextView clientNameTextView = (TextView) dialog.findViewById(R.id.event_description);
		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		
		RelativeLayout mainWindow = (RelativeLayout) dialog.findViewById(R.id.mainwindow);
		ImageView dishIcon = (ImageView) dialog.findViewById(R.id.event_icon);
		ImageView bottomImage = (ImageView) dialog.findViewById(R.id.bottom_image);

		timerText = (TextView) dialog.findViewById(R.id.region_disc_timer);
	    String iconKey = "";
		
		// The plist drives the whole window. "interface" gives the icon, background, optional
		// bottom, title and text keys, "stages" gives the stage rows, and "award" gives the
		// building id offered at the end.
		HashMap<String, Object> config = g.a(new CheckedFileStream(String.format("config/event_forms/%s.plist", eventId), 0).getStream());
		
		HashMap<String, Object> plist = (HashMap<String, Object>)config.get("interface");
		stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
		awardId = (String) config.get("award");
		

		stagesContainer = (LinearLayout)dialog.findViewById(R.id.linearLayout1);


		GameEvent event = ServiceLocator.getItemRepository().getEvent(eventId);
		// Opening the window clears the event's new flag and saves the repository, but only when
		// the flag was set.
		if(event != null && event.isNew())
        {
           
            event.setNew(false);
            ServiceLocator.getItemRepository().save();
        }

		// Falls back to "en" if the localized folder string cannot be read, so the plain icon path
		// is used.
		String localized = "en";
		try{
			localized = c.h().b().getString(R.string.localized_assets_folder);
		}catch(Exception exc){
			exc.printStackTrace();
		}
		
		// For the "ru" assets folder the _ru icon is tried first, and the plain .png is loaded if
		// that returns null. Other folders load only the plain .png and log when it is missing.
		if(localized.equals("ru"))									
	      {			    	
	    	try {
	    		iconKey = (String) plist.get("icon") + "_ru.png";
			 
				Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconKey);
				if (bitmap != null) {
					dishIcon.setImageBitmap(bitmap);
				}
				else 
				{
					// fall back to the default icon
					iconKey = (String) plist.get("icon") + ".png";
					dishIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconKey));
				
				}
				
			} catch (Exception e1) {
				Log.e("HolidayProgressWidow", "lost icon: "+iconKey);
			}
	                        
	      }
	      else
	      {
	    	  try {
	    		    iconKey = (String) plist.get("icon") + ".png";
					Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconKey);
					if (bitmap != null) {
						dishIcon.setImageBitmap(bitmap);
					}
					else
					{
						
						Log.e("HolidayProgressWidow", "lost icon: "+iconKey);
					}
	               
				} catch (Exception e) {
					Log.e("HolidayProgressWidow", "lost icon: "+iconKey);
				}
	      }
	    	
	    String iconName = (String)plist.get("background");
		try {
			
			// The background drawable is looked up by name at runtime; any exception from the
			// lookup is caught and only logged.
			mainWindow.setBackgroundResource(c.a.getResources().getIdentifier(iconName, "drawable", c.a.getPackageName()));
		} catch (Exception e) {
			Log.e("HolidayProgressWidow", "lost background: "+iconName);
		}
		
		if (plist.containsKey("bottom"))
		{
			String bottomImageName = (String)plist.get("bottom");
			try {
			    bottomImage.setBackgroundResource(c.a.getResources().getIdentifier(bottomImageName, "drawable", c.a.getPackageName()));
		    } catch (Exception e) {
		    	Log.e("HolidayProgressWidow", "lost bottom img: "+bottomImageName);
			}
		}
				
		titleTextView.setText( IslandGameController.getLocalizedString((String)plist.get("title")) );
		clientNameTextView.setText( IslandGameController.getLocalizedString((String)plist.get("text")) );
				
		Button CancelButton = (Button) dialog.findViewById(R.id.cancel_event_button);
		CancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		Button infoButton = (Button) dialog.findViewById(R.id.info);
		infoButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The birthdayBasket event shows its own info text for the award, while other
				// events use the generic info window.
				if (eventId.equals("birthdayBasket")) {
					 BuildingInfoWindow.show(awardId, true, false, true, IslandGameController.getLocalizedStringById(R.string.birthdayBasket_cake_info), null, null);
				} else {
					BuildingInfoWindow.showInfo(awardId, true);
				}
			}
		});
		
		this.remainingTime = remainingTime;
		if ( this.remainingTime <= 0){
			timerFinished = true;
		}
        else {
        	timerFinished = false;
        }

		// This first call already decrements, so the clock starts one second below remainingTime.
		// A value of 1 or less takes the dismiss path at once.
		updateTimer();
		
		// tick the countdown once per second
		timerExecutor = new ScheduledThreadPoolExecutor(1);
    	// Ticks run on the executor's own thread, which is why updateTimer() posts every view
    	// change to the UI thread. The first tick comes one second after the initial call.
    	timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
				
		// Sets up the build button and draws the stage rows for the first time.
		updateBuildButton();
				
		dialog.show();
		
		// Both listeners are registered after show() and removed together in the runnable posted
		// by the dismiss listener.
		hideListener = new EventListener("ActionValentineWindowHide") {
			 
			 @Override
			 public void onEvent(Object sender, Object arg) {
				 dialog.dismiss();
			 }
		};
		EventBus.getInstance().addListener(hideListener);
			
		updateListener = new EventListener("NotifyUpdateWindows") {
			
			@Override
			public void onEvent(Object sender, Object arg) {
				updateBuildButton();
			}
		};
		EventBus.getInstance().addListener(updateListener);
	}
		
	/**
	 * windowOpen is set before the posted runnable builds the window, so repeated calls in between
	 * do nothing. It is cleared only after dismissal. eventId is static and is overwritten by each
	 * accepted open().
	 */
	public static void open(final long remainingTime, final String id) {
		if(!windowOpen) {
			windowOpen = true;
			eventId = id;
			c.h().f().post(new Runnable() {
				@Override
				public void run() {
					long start = 0;
					long end = 0;
					GameEvent event = ServiceLocator.getItemRepository().getEvent(id);
					if(event != null)
					{
						// Activation time is divided by 1000, while getTimeEnd() is used as
						// returned. With no event both stay 0, which forces a yellow timer.
						start = event.getActivationTime()/1000;
						end = event.getTimeEnd();
					}
					new HolidayProgressWindow3( remainingTime, start, end, id, false,false);
					
				}
			});
		}
	}

	private void updateTimer() {
		
		// Drops one per call and is clamped at 0, matching the one-second tick.
		remainingTime--;
		remainingTime = Math.max(remainingTime, 0);
		
		if (remainingTime <= 0){
			
			try
	        {
	        	// Stopping the executor from inside its own task ends further ticks. The try also
	        	// covers the constructor's first call, when timerExecutor is still null.
	        	timerExecutor.shutdownNow();
	        }
			catch (Exception exc) {
			}
			
			c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	dialog.dismiss();
                }
            });
		}
		else {
			// percentage of the event time still left, used to colour the timer
			final long duration = this.endTime - this.startTime;
			// For example, startTime 1000, endTime 2000 and a clock of 1700 give a duration of
			// 1000 and progress 30, so the text turns yellow. Above 40 it is green, and at 10 or
			// below it is red.
			final double progress = (double)(100 *( (double)(this.endTime - System.currentTimeMillis()/1000)/ duration));
			ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
			if (progress > 40) {
				color = ColorStateList.valueOf(Color.parseColor("#30D451"));
			} else if (progress <= 40 && progress > 10) {
				color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
			} else if (progress <= 10) {
				color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
			}
			
			// An endTime of 0 would make progress negative and the text red, so yellow is used
			// instead.
			if (endTime == 0) color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
			
			final ColorStateList finalColor = color;
			
			String text = IslandUtils.formatClock((int)remainingTime,true);
			final String timerTextStr = text;
			
			c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	timerText.setText(timerTextStr);
        			timerText.setTextColor(finalColor);
                }
            });
		}
	}
	
	/**
	 * Counts done stages from the front and stops at the first unfinished one, so the result is
	 * that stage's index. Stages done, not done, done give 1. Types other than building and
	 * resource count as done.
	 */
	private int countFinishedStages() {
		int counter = 0;
		
		for (int i = 0; i < stages.size(); i++) {
			
			HashMap<String, Object> row = stages.get(i);
			
			String type = (String)row.get("type");
			String target = (String)row.get("target");
			
			if (type.equals("building")) {
				if (!isBuildingBuilt(target)) break;
				
			} else if (type.equals("resource")) {
				
				if (getCurrentValue(row) < getMaxValue(row)) break;
			}
			
			counter++;
		}
		
		return counter;
	}
	
	private void updateBuildButton() {
		
		// stageIndex is captured once here. The click handlers use this snapshot until the next
		// NotifyUpdateWindows event rebuilds them.
		final int stageIndex = countFinishedStages();
		
		Button buildBtn = (Button) dialog.findViewById(R.id.build_event_buiding);
		
		// Once the award building counts as built, the button only closes the window.
		if ( isBuildingBuilt(awardId) ) {
			
			buildBtn.setText( IslandGameController.getLocalizedString("buttonCloseText") );
			buildBtn.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();
				}
			});
			
		} else {
			
			buildBtn.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While any stage is unfinished, a click shows the event's not-done message,
					// whose keys are built from eventId + "Title" and eventId + "EventNotDone".
					if (stageIndex < stages.size()) {
						
						String informers = eventId + "Title";
						
						String alertTitle = IslandGameController.getLocalizedString(informers);
			 			
			 			informers = eventId + "EventNotDone";
						
						String alertText = IslandGameController.getLocalizedString(informers);
						
						MessageDialog.show(alertTitle, alertText, null, null, 
							   			IslandGameController.getLocalizedString("buttonOkText"), null);
						
						
					} else {
						// With all stages done, the dialog closes first, then ActionPlaceBuilding
						// is sent through runOnUi with the award id.
						dialog.dismiss();
						
						ServiceLocator.getGameController().runOnUi(new Runnable() {
							
							@Override
							public void run() {
								EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, awardId);
							}
						});
					}
				}
			});
		}
		
		// Each call also rebuilds the stage rows, so one NotifyUpdateWindows event refreshes both.
		populateStages();
	}
	
	private void populateStages() {
		LayoutInflater layoutInflater = (LayoutInflater)c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are rebuilt from scratch each time, so old views and their listeners are dropped.
		stagesContainer.removeAllViews();
		
		final int finishedStagesCount = countFinishedStages();
		
		for (int i = 0; i < stages.size(); i++) {
			RelativeLayout button = (RelativeLayout) layoutInflater.inflate(R.layout.holiday_button_4, stagesContainer, false);
			
			ImageView arrow = (ImageView)button.findViewById(R.id.arrow);
			ImageView line = (ImageView)button.findViewById(R.id.line_layout);
			TextView  buildingTxt = (TextView)button.findViewById(R.id.building_txt);
			Button buyButton = (Button)button.findViewById(R.id.buy_btn);
			ImageView resorsecComplete = (ImageView)button.findViewById(R.id.resources_complete);
			TextView count = (TextView)button.findViewById(R.id.resources_count);
			ImageView imgResource = (ImageView) button.findViewById(R.id.resources_img);
			ImageView imgBuild = (ImageView) button.findViewById(R.id.building_img);
			
			imgResource.setVisibility(View.INVISIBLE);
			
			arrow.setVisibility(View.INVISIBLE);
			
			// finished is judged for each row on its own, while finishedStagesCount counts only
			// the leading run of done stages. A later stage can therefore show as complete while
			// an earlier one is not.
			boolean finished  =  isStageComplete(stages.get(i));
			
			if (finished){
				
				resorsecComplete.setVisibility(View.VISIBLE);
				count.setVisibility(View.INVISIBLE);
				line.setVisibility(View.INVISIBLE);
				
				buyButton.setVisibility(View.GONE);
				
				buildingTxt.setText(String.format(IslandGameController.getLocalizedString(eventId+ "StageIsComplete"), i+1));
			} 
			else {
				resorsecComplete.setVisibility(View.INVISIBLE);
				buildingTxt.setText( IslandGameController.getLocalizedString(new StringBuffer(eventId).append("StageProgress_" ).append(i+1).toString() ));
			}
						
			final HashMap<String, Object> row = stages.get(i);
			
			String type = (String)row.get("type");
			final String target = (String)row.get("target");
			boolean isBuy = CommonUtils.toBoolean(row.get("buy"));

			
			if (type.equals("building")) {
				
				count.setVisibility(View.INVISIBLE);
				line.setVisibility(View.INVISIBLE);
				
				// Building icons switch between _enable and _disable variants depending on whether
				// the stage is done.
				String iconKey = "event_building_icons/" + target + ((finished) ? "_enable.png" : "_disable.png");
				try {
					Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconKey);
					// Marking the bitmap as extra-extra-high density makes the ImageView scale it
					// for that density. A null bitmap throws here and is only logged.
					bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					imgBuild.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.e("HolidayProgressWidow", "lost icon: "+iconKey);
				}
				
				
			} else if (type.equals("resource")){
				// The counter text is set only for rows at or past the first unfinished stage.
				// Current is clamped to max, so 70 of 50 shows 50/50.
				if (i>= finishedStagesCount)  {
					final long maxValue =  getMaxValue(row);
					final long currentValue = Math.min(getCurrentValue(row), maxValue);
					count.setText(new StringBuffer().append(currentValue).append("/").append(maxValue));
				}
				
				String iconKey = "icons/resources/" + target + "_event"  + ((finished) ? ".png" : "_disable.png");
				try {
					Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconKey);
					bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					imgBuild.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.e("HolidayProgressWidow", "lost icon: "+ iconKey);
				}
				
			}
			
			// Buyable rows get a purchase action only while unfinished; finished ones hide the
			// button.
			if (isBuy){
				if (!isStageComplete(row)){
										
					if (type.equals("building")){
						buyButton.setOnClickListener((new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String buildId = target;
				               
				                ResourcesInfoDialog.show(buildId);
							}
						}));
					}
					
					else {
						// The amounts are captured when the row is built, so with max 50 and
						// current 30 a click asks to buy 20.
						final long maxValue =  getMaxValue(row);
						final long currentValue = Math.min(getCurrentValue(row), maxValue);
						
						// buy the amount still missing for this stage
						buyButton.setOnClickListener(new android.view.View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								int count = (int)(maxValue - currentValue);			
								buyResource(target, count);
							}
						});
					}
				}
				 
				else {
					buyButton.setVisibility(View.INVISIBLE);
				}
								
			} else {
				// Non-buyable resource rows have no action. Any other type gets the build/info
				// handler, and only building rows get the build label.
				if (type.equals("resource")){
					buyButton.setVisibility(View.INVISIBLE);		
					
				} else {
					if (type.equals("building")){
						buyButton.setText( IslandGameController.getLocalizedString("buttonBuildText") );
						
					}
					buyButton.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The info window opens only when getTick() returns 0; otherwise the
							// event's second-part alert is shown.
							if ( ServiceLocator.getGameController().getTick() == 0){
								
								if (eventId.equals("birthdayBasket")) {
									BuildingInfoWindow.show(target, false, IslandGameController.getLocalizedStringById(R.string.birthdayBasket_birthday_basket_info));
								} else {
									BuildingInfoWindow.showInfo(target, false);
								}
							} else {
								
								MessageDialog.show(IslandGameController.getLocalizedString(eventId+"_2nd_part_alert_title"), 
										 IslandGameController.getLocalizedString(eventId+"_2nd_part_alert_text"), 
										 IslandGameController.getLocalizedStringById(R.string.buttonCloseText), 
										 null);
							}
							
						}
					});
				}
			}
			
			
			button.requestLayout();
			
			stagesContainer.addView(button);
			

		}

	}
		
	/**
	 * maxCount is the smaller of count and the amount the resource store reports for price. With
	 * count 20 and 12 available, BuySliderDialog gets 12 as both limit and starting value.
	 */
	private void buyResource(String resourceId, int count) {
        int price = GameConfig.getItemSecondaryPrice(resourceId);
        int available = ServiceLocator.getUserProfile().getResourceStore().getAmount(price);
        int maxCount = (count >= available ? available : count);
        BuySliderDialog.showWithLimits(resourceId, price, maxCount, maxCount);
    }
	
	private void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}
	
	/**
	 * With logic "achievement" the value comes from the named counter, or from
	 * count_<eventId>_resources_collected when counter is absent. Otherwise it is the stored
	 * amount of the target resource.
	 */
	private long getCurrentValue(HashMap<String, Object> row) {
		String logic = (String)row.get("logic");
		String target = (String)row.get("target");
		
		long currentValue = 0;
		
		if (logic != null && logic.equals("achievement")) {
			String counter = (String)row.get("counter");
			if (counter != null) {
				currentValue = AchievementManager.getInstance().getCounter(counter);
			} else {
				currentValue = AchievementManager.getInstance().getCounter(
						"count_" + eventId + "_resources_collected");
			} 
		} else {
			currentValue = ServiceLocator.getUserProfile().getResourceStore().getAmount(target);
		}
		
		return currentValue;
	}
	
	private long getMaxValue(HashMap<String, Object> row) {		
		// Values below 1 are raised to 1, so a resource stage always needs at least one unit.
		return Math.max(CommonUtils.toInt(row.get("max_value")), 1);
	}
	
	private boolean isBuildingBuilt (String target) {
		Building building = (Building) ServiceLocator.getMap().getBuildings().getBuilding(target);
		// A building counts as built if it is on the map with a state other than 0 or 1. The
		// achievement counter count_total_<target> being above 0 also counts as built.
		boolean isBuilt = (building != null) && (building.getState() != 0 && (building.getState() != 1));
		boolean isFinished = AchievementManager.getInstance().getCounter("count_total_"+ target) > 0;

		return isFinished ? true : isBuilt;
	}
	
	/**
	 * Applies the same test as countFinishedStages to a single row, and unknown types count as
	 * complete. Each true result also increments completedCount.
	 */
	private boolean isStageComplete(HashMap<String, Object> row) {
		boolean complete = true;
		String type = (String)row.get("type");
		String target = (String)row.get("target");
		
		if (type.equals("building")) {
			if (!isBuildingBuilt(target)) {
				complete = false;
			}
		} else if (type.equals("resource")) {
			if (getCurrentValue(row) < getMaxValue(row)) {
				complete = false;
			}
		}
		
		if (complete) {
			completedCount++;
		}
		
		return complete;
	}
}
