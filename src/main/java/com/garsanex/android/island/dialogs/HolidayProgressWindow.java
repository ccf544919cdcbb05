/*
 * Shows a modal progress window for a timed holiday event: the static show() method sets a shared
 * flag and posts construction of a window, and the constructor builds a Dialog from the event's
 * form file and fills rows of building and resource buttons. A one-thread scheduled executor calls
 * updateTimer every second to count down and colour the timer label, and closes the window when
 * the count reaches zero. A bus listener for "NotifyUpdateWindows" rebuilds the resource rows
 * while the window is open; the dismiss listener stops the executor and removes that listener. The
 * static showing flag is cleared on dismiss, on cancel and by each button path that closes the
 * window.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class HolidayProgressWindow {

    /**
     * Shared by all instances: show() sets it before the window exists, so repeated calls made
     * before the posted runnable runs still create only one window; every closing path resets it
     * to false.
     */
    static private boolean showing = false;
    final private Dialog dialog;
    static private boolean dismissed = false;
    /**
     * Both containers are emptied and refilled from scratch each time their fill method runs, so a
     * refresh never duplicates rows.
     */
    LinearLayout resourcesContainer;
    LinearLayout buildingContainer;
    private EventListener updateListener;
    private TextView timerView;
    private ScheduledThreadPoolExecutor timerExecutor;
    private long startTime;
    private long endTime;
    private long duration;
    /**
     * Seconds left on the countdown; updateTimer decrements it once from the constructor and then
     * once per tick from the executor thread.
     */
    private Long remainingSeconds;
    /**
     * Both lists come from the "buttons" dictionary of the event form: building ids to own, and a
     * list of maps from resource id to required count, read by the fill methods and by
     * hasAllRequirements.
     */
    ArrayList<String> buildingIds;
    ArrayList<Object> resourceRequirements;

    /**
     * Posts construction instead of building the window directly; the flag check makes calls made
     * while a window is pending or open do nothing.
     */
    public static void show(final long seconds, final String type) {
        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new HolidayProgressWindow(seconds, type);
                }
            });
        }
    }

    /**
     * seconds seeds the countdown; event names both the event manager entry and the form file read
     * below.
     */
    public HolidayProgressWindow(final long seconds, final String event) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.holiday_progress_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stopping the executor here ends the per-second ticks, so updateTimer no longer
                // touches the timer view after the window is gone; any exception from shutdown is
                // ignored so the flags and listener are still cleaned up.
                try{
                    if (timerExecutor != null) {
                        timerExecutor.shutdownNow();
                    }
                } catch (Exception e) {
                }
                showing = false;
                dismissed = false;
                // Without this removal the bus would keep calling fillResourceButtons on a window
                // that is already dismissed.
                EventBus.getInstance().removeListener(updateListener);
            }
        });

        // A back-key cancel resets the flags here; Android's Dialog.cancel also dismisses, so the
        // dismiss listener above still runs its cleanup.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showing = false;
                dismissed = false;
            }
        });

        // Each "NotifyUpdateWindows" event rebuilds the resource rows, so the owned counts and buy
        // buttons reflect the current inventory.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object eventName, Object data) {
                fillResourceButtons();
            }
        };
        EventBus.getInstance().addListener(updateListener);

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView text = (TextView) dialog.findViewById(R.id.event_description);
        final ImageView icon = (ImageView) dialog.findViewById(R.id.event_icon);
        final RelativeLayout mainView = (RelativeLayout) dialog.findViewById(R.id.mainwindow);
        final Button info = (Button) dialog.findViewById(R.id.info);
        buildingContainer = (LinearLayout) dialog.findViewById(R.id.linear_building);
        resourcesContainer = (LinearLayout) dialog.findViewById(R.id.linear_resources);
        final ImageView bottomImage = (ImageView) dialog.findViewById(R.id.bottom_image);
        timerView = (TextView) dialog.findViewById(R.id.timerTextView);

        // startTime is the event's start value divided by 1000, while endTime is kept as the event
        // returns it; both feed the percentage shown by updateTimer.
        startTime = ServiceLocator.getEventManager().getEvent(event).getStartTime() / 1000L;
        endTime = ServiceLocator.getEventManager().getEvent(event).getEndTime();
        duration = endTime - startTime;
        remainingSeconds = seconds;
        // Called once before scheduling, so the label is filled immediately rather than after the
        // first one-second delay; this call already decrements, so seconds = 10 first shows 9.
        updateTimer();
        // Count the remaining time down once per second.
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // The task runs on the executor's own thread, which is why updateTimer posts its view
        // changes through runOnUiThread.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);

        HashMap<String,Object> formData = new HashMap<>();
        // The form path is built from the event name, so an event "winter" reads
        // "config/event_forms/winter.plist"; its top-level keys interface, buttons and award are
        // read below.
        CheckedFileStream stream = new CheckedFileStream(String.format("config/event_forms/%s.plist", event), 0);
        formData = org.cocos2d.utils.g.a(stream.getStream());

        HashMap<String,Object> interfaceInfo = new HashMap<>();
        interfaceInfo = (HashMap<String, Object>) formData.get("interface");

        HashMap<String,Object> buttonsInfo = (HashMap<String, Object>) formData.get("buttons");

        buildingIds = (ArrayList<String>) buttonsInfo.get("buildings");
        resourceRequirements = (ArrayList<Object>) buttonsInfo.get("resources");

        String activityPackageName = c.a.getPackageName();

        // The interface values for title and text are localization keys, not display text.
        String eventName = (String) interfaceInfo.get("title");
        title.setText(IslandGameController.getLocalizedString(eventName));

        String description = (String) interfaceInfo.get("text");
        text.setText(IslandGameController.getLocalizedString(description));

        GameEvent gameEvent = ServiceLocator.getEventManager().getEvent(event);
        // The new mark is cleared and saved once, on the first opening, so later openings skip the
        // save.
        if(gameEvent!=null&&gameEvent.isNew()){
            gameEvent.setNew(false);
            ServiceLocator.getEventManager().saveEvents();
        }

        // Each image step is wrapped on its own, so a missing asset only logs and the window still
        // opens with its other parts.
        try {
            icon.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap((String) interfaceInfo.get("icon")));
        } catch (Exception e) {
            Log.e("HolidayProgressWidow", "lost icon");
        }

        try {
            // The background is looked up by drawable name in the app package.
            mainView.setBackgroundResource(c.a.getResources().getIdentifier( (String)interfaceInfo.get("background"), "drawable", activityPackageName));
        } catch (Exception e) {
            Log.e("HolidayProgressWidow", "lost background");
        }

        try {
            String image = (String)interfaceInfo.get("bottom_image");
            if(image != null) {
                int id = c.a.getResources().getIdentifier(image, "drawable", activityPackageName);
                // getIdentifier returns 0 when no drawable has that name; the bottom image then
                // keeps the visibility set in the layout.
                if (id != 0) {
                    bottomImage.setImageResource(id);
                    bottomImage.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception  e) {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        // The award building id is what the info button describes and what the build button asks
        // the map to place.
        final String award = (String) formData.get("award");

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingInfoWindow.showInfo(award, true);
            }
        });

        Button repeat = (Button) dialog.findViewById(R.id.build_event_buiding);
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When every requirement is met and the building can be placed, the shop is hidden
                // and a place event carries the award id; when requirements are missing, a message
                // built from the "<event>EventNotDone" key is shown instead.
                if (hasAllRequirements()) {
                    if(ServiceLocator.getMapController().getBuildingManager().canPlaceBuilding(award)) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        EventBus.getInstance().sendEvent("ActionHideShop", null, null);
                        EventBus.getInstance().sendEvent("ActionPlaceBuilding", null, award);
                    }
                } else {
                    MessageDialog.show(IslandGameController.getLocalizedString(eventName),
                            IslandGameController.getLocalizedString(String.format("%sEventNotDone", event)),
                            c.h().b().getString(R.string.buttonOkText), null);
                }
                // The window is dismissed on every path of this click, including when
                // canPlaceBuilding returns false.
                dialog.dismiss();
                showing = false;
            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.cancel_event_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Resource rows go first, then building rows; both need the lists read from the form
        // above.
        fillResourceButtons();
        fillBuildingButtons();
        dialog.show();
    }

    /**
     * For each required building id, inflates a row whose state depends on whether the achievement
     * counter "count_total_<id>" is above zero: owned rows get the _enable icon and bought text,
     * others the _disable icon and buy text.
     */
    private void fillBuildingButtons() {
        Activity activity = c.h().b();
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildingContainer.removeAllViews();
        String activityPackageName = c.a.getPackageName();
        Resources resources = c.a.getResources();

        for (final String buildingId : this.buildingIds) {
            final View viewButton = inflater.inflate(R.layout.building_button, buildingContainer, false);
            final ImageView button_image = (ImageView) viewButton.findViewById(R.id.image_building);
            final TextView button_count = (TextView) viewButton.findViewById(R.id.status_building);
            final TextView button_title = (TextView) viewButton.findViewById(R.id.title_building);
            final ImageButton button_buy = (ImageButton) viewButton.findViewById(R.id.button_buy_building);

            // Icon and text setup is guarded together, so a failed bitmap load only prints the
            // trace and the row is still added.
            try {
                Bitmap build;
                if (AchievementManager.getInstance().getCounter("count_total_" + buildingId) > 0) {
                    build = ServiceLocator.getBitmapCache().getBitmap("event_building_icons/" + buildingId + "_enable.png");
                    button_count.setTextColor(Color.argb(255, 0, 153, 0));
                    button_count.setText(resources.getString(R.string.buttonBuyedText));
                    button_buy.setClickable(false);
                } else {
                    build = ServiceLocator.getBitmapCache().getBitmap("event_building_icons/" + buildingId + "_disable.png");
                    button_count.setTextColor(Color.argb(255, 153, 0, 0));
                    button_count.setText(resources.getString(R.string.buttonBuyText));
                }
                button_image.setImageBitmap(build);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The building id doubles as a string resource name; its resolved id is passed to
            // setText.
            button_title.setText(c.a.getResources().getIdentifier(buildingId, "string", activityPackageName));
            button_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuildingBuy(buildingId);
                }
            });
            buildingContainer.addView(viewButton);
        }
    }

    /**
     * Walks every requirement map and inflates one row per resource id with a nonzero count,
     * showing icon, localized name and progress, and wiring a buy action when some amount is
     * missing.
     */
    private void fillResourceButtons() {
        Activity activity = c.h().b();
        final String activityPackageName = c.a.getPackageName();
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ResourceManager resourceManager = ServiceLocator.getPlayerController().getResourceManager();

        resourcesContainer.removeAllViews();

        for (int resourceIndex = 0; resourceIndex < resourceRequirements.size(); ++resourceIndex) {
            HashMap<String, Integer> resource = (HashMap<String, Integer>) resourceRequirements.get(resourceIndex);

            for (String resourceId : resource.keySet()) {
                int resourceCount = resource.get(resourceId);
                // Zero requirements produce no row at all.
                if (resourceCount == 0) {
                    continue;
                }

                View viewImage = inflater.inflate(R.layout.resources_button_2, resourcesContainer, false);

                final ImageButton button_buy = (ImageButton)viewImage.findViewById(R.id.button_buy_building);
                ImageView image = (ImageView)viewImage.findViewById(R.id.image_resources);
                TextView title = (TextView)viewImage.findViewById(R.id.title_resources);
                TextView count = (TextView)viewImage.findViewById(R.id.count);

                final Bitmap iconBitmap = ServiceLocator.getBitmapCache().getBitmap("icons/" + resourceManager.getIconName(resourceId));
                image.setImageBitmap(iconBitmap);
                String identifierText = resourceManager.getNameKey(resourceId);
                c.a.getResources().getIdentifier(identifierText, "string", activityPackageName);
                title.setText(IslandGameController.getLocalizedString(identifierText));

                // The resource count is truncated to int before it is compared with the required
                // amount.
                int resourceAmount = (int)(resourceManager.getResourceCount(resourceId));
                String text;
                // With 3 owned and 5 required the label reads "3/5" in the red tone and
                // missingAmount is 2, so the buy button opens a purchase for up to 2; with 5 or
                // more owned the collected text is shown and no listener is set.
                if (resourceAmount >= resourceCount) {
                    text = c.a.getResources().getString(R.string.resource_collected);
                    count.setTextColor(Color.argb(255, 0, 153, 0));
                } else {
                    text = resourceAmount + "/" + resourceCount;
                    count.setTextColor(Color.argb(255, 220,20,60));
                }
                count.setText(text);

                final int missingAmount = resourceCount - resourceAmount;
                if (missingAmount > 0) {
                    button_buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buyResource(resourceId, missingAmount);
                        }
                    });
                }
                resourcesContainer.addView(viewImage);
            }
        }
    }

    /**
     * Shared close path for the cancel button and for the countdown reaching zero: click sound,
     * dismiss, then the flag reset.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
        showing = false;
    }

    /**
     * Opens the info window for the chosen building, then dismisses this one.
     */
    private void onBuildingBuy(String building) {
        SoundManager.playEffect(R.raw.mouse_click);
        BuildingInfoWindow.showInfo(building, false);
        dialog.dismiss();
        showing = false;
    }

    /**
     * Caps the amount offered at the value getRollDurationShort returns for the item's secondary
     * price: missing 7 with a cap of 5 offers 5, and missing 3 offers 3. The same count is passed
     * as both limits.
     */
    private void buyResource(String resource, int count) {
        int price = GameConfig.getItemSecondaryPrice(resource);

        int adCount = ServiceLocator.getPlayerController().getResourceManager().getRollDurationShort(price);
        if (count >= adCount)
            count = adCount;

        ResourceDialogLauncher.showWithLimits(resource,price, count, count);
    }

    /**
     * ANDs every resource requirement and every building ownership check without stopping early;
     * with both lists empty it returns true.
     */
    private boolean hasAllRequirements() {
        ResourceManager rm = ServiceLocator.getPlayerController().getResourceManager();
        boolean result = true;
        for (int resourceIndex = 0; resourceIndex < resourceRequirements.size(); ++resourceIndex) {
            HashMap<String, Integer> resource = (HashMap<String, Integer>) resourceRequirements.get(resourceIndex);
            for (String resourceId : resource.keySet()) {
                result &= rm.getResourceCount(resourceId) >= resource.get(resourceId);
            }
        }
        AchievementManager am = AchievementManager.getInstance();
        for (String buildingId : buildingIds) {
            result &= am.getCounter(String.format("count_total_%s", buildingId)) > 0;
        }
        return result;
    }

    /**
     * Clamping at zero keeps later ticks from going negative, so the zero branch runs on every
     * tick once the count reaches zero.
     */
    private void updateTimer() {
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0L);

        // Shutdown and close are posted to the UI thread; nulling the executor makes the dismiss
        // listener skip its own shutdown.
        if (remainingSeconds == 0) {
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                        close();
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Percent of the event window still left: with start 1000, end 2000 and now 1600,
            // 400/1000 gives 40, which is not above 40, so the yellow colour is used.
            long now = System.currentTimeMillis() / 1000;
            long totalDuration = endTime - startTime;
            long leftScaled = endTime - now;
            double ratio = leftScaled / (double) totalDuration;
            final double percent = 100 * ratio;
            // Green while more than 40% is left, yellow down to 10%, red below.
            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            if (percent > 40) {
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percent <= 40 && percent > 10) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percent <= 10) {
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }
            // An endTime of 0 forces yellow whatever the computed percent.
            if (endTime == 0) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            final ColorStateList usedColor = color;
            // Counts above 86400 seconds use IslandUtils.formatClock with its flag set, smaller
            // counts use CommonUtils.formatClockTime.
            String timerText = (remainingSeconds.intValue() > 86400) ?
                                IslandUtils.formatClock(remainingSeconds.intValue(), true) :
                                CommonUtils.formatClockTime(remainingSeconds.intValue());
            final String text = timerText;
            final ColorStateList textColor = usedColor;

            // View changes are posted to the UI thread because this method also runs on the
            // executor thread.
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerView.setText(text);
                    timerView.setTextColor(textColor);
                }
            });
        }
    }
}
