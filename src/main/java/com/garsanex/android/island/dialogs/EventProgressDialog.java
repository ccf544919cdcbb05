/*
 * Shows a modal dialog for a timed event, built from a plist form named after the event id, that
 * lists the required buildings and resource amounts and lets the player place the award building
 * once all of them are met. The static show methods refuse a second dialog through the static
 * showing flag and create the instance inside a Runnable, and the constructor does all of the
 * setup before it calls dialog.show(). A one-thread scheduled executor calls updateTimer every
 * second to count secondsLeft down, recolour the countdown and dismiss the dialog at zero. On
 * dismissal the executor stops, showing and buyInProgress are cleared, and the event-bus listener
 * that rebuilds the resource rows is removed.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class EventProgressDialog {
    /**
     * Static and volatile so that any call to show while a dialog is pending or open does nothing;
     * it is set before the Runnable runs, so a second call made between the post and the
     * construction is dropped too.
     */
    private static volatile boolean showing = false;
    private Dialog dialog;
    /**
     * Whole seconds until the event ends, counted down by one on each updateTimer tick rather than
     * recomputed from the clock.
     */
    private long secondsLeft;
    LinearLayout buildingsContainer;
    LinearLayout resourcesContainer;
    /**
     * Building ids from the form's "buttons" map; each one must have a count_total_ counter above
     * zero before the award can be bought.
     */
    ArrayList<String> buildingNames;
    /**
     * Each entry is a map from resource name to required amount, so one entry can hold several
     * resources.
     */
    ArrayList<Object> resourceList;
    private boolean disableResources = false;
    private boolean disableBuildings = false;
    /**
     * Static guard against handling two resource purchase clicks at once; buyResource, cancel and
     * dismiss each clear it.
     */
    private static boolean buyInProgress = false;
    private ScheduledThreadPoolExecutor timerExecutor;
    private TextView timerView;
    /**
     * Epoch seconds, like endTime; they are compared with System.currentTimeMillis()/1000 and used
     * only for the timer colour.
     */
    private long startTime;
    private long endTime;
    private EventListener updateListener;

    /**
     * Passes null params, so both disable flags keep their false default.
     */
    public static void show(final long start, final long end, final String id) {
        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new EventProgressDialog(start, end, id, null);
                }
            });
        }
    }

    /**
     * Only the "disableBuildingsButton" and "disableResourcesButton" keys of params are read; the
     * constructor ignores any other key.
     */
    public static void show(final long start, final long end, final String id, final HashMap<String, Object> params) {
        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new EventProgressDialog(start, end, id, params);
                }
            });
        }
    }

    public EventProgressDialog(long start, long end, final String id, HashMap<String, Object> params) {
        // end is in epoch seconds, so an end 3600 seconds after now gives secondsLeft 3600.
        secondsLeft = end - System.currentTimeMillis()/1000;
        startTime = start;
        endTime = end;

        // A missing key leaves its flag false, so resource and building buttons stay active.
        if (params != null) {
            if (params.containsKey("disableBuildingsButton")) {
                disableBuildings = CommonUtils.toBoolean(params.get("disableBuildingsButton"));
            }

            if (params.containsKey("disableResourcesButton")) {
                disableResources = CommonUtils.toBoolean(params.get("disableResourcesButton"));
            }
        }

        Context context = c.h().b();
        dialog = new Dialog(context, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.holiday_progress_view_3);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Any exception from stopping the executor is ignored so that the flag reset
                    // and the listener removal below still run.
                    timerExecutor.shutdownNow();
                } catch (Exception ex) {
                }
                c.h().f().a(new Runnable() {
                    public void run() {
                        showing = false;
                        buyInProgress = false;
                    }
                });

                // The listener is added in this constructor; removing it here stops rebuilds from
                // reaching a dismissed dialog.
                EventBus.getInstance().removeListener(updateListener);
            }
        });

        // Only the resource rows are rebuilt when "NotifyUpdateWindows" arrives, since their owned
        // counts can change while the dialog is open; the building rows are drawn once.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object sender, Object data) {
                buildResourceButtons();
            }
        };
        EventBus.getInstance().addListener(updateListener);

        // A Dialog that is cancelled is also dismissed, so the dismiss listener still stops the
        // timer and removes the update listener after this runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showing = false;
                buyInProgress = false;
            }
        });

        TextView title = (TextView)dialog.findViewById(R.id.title);
        TextView description = (TextView)dialog.findViewById(R.id.event_description);
        ImageView icon = (ImageView)dialog.findViewById(R.id.event_icon);
        RelativeLayout background = (RelativeLayout)dialog.findViewById(R.id.mainwindow);
        Button info = (Button)dialog.findViewById(R.id.info);
        ImageView botImage = (ImageView)dialog.findViewById(R.id.bottom_image);

        buildingsContainer = (LinearLayout)dialog.findViewById(R.id.linear_building);
        resourcesContainer = (LinearLayout)dialog.findViewById(R.id.linear_resources);
        timerView = (TextView)dialog.findViewById(R.id.region_disc_timer);

        HashMap<String, HashMap<String, Object>> interfaces = new HashMap<String, HashMap<String, Object>>();
        // For id "winter" this reads "config/event_forms/winter.plist"; the form must hold
        // "interface", "buttons" and "award" entries.
        String configName = String.format("config/event_forms/%s.plist", id);
        CheckedFileStream file = new CheckedFileStream(configName, 0);
        HashMap form = org.cocos2d.utils.g.a(file.getStream());

        GameEvent gameEvent = ServiceLocator.getItemRepository().getEvent(id);
        // Opening the dialog marks a new event as seen and saves the events at once so the flag is
        // kept.
        if (gameEvent != null && gameEvent.isNew())
        {
            gameEvent.setNew(false);
            ServiceLocator.getItemRepository().saveEvents();
        }

        interfaces = new HashMap<String, HashMap<String, Object>>();
        HashMap<String, Object> interfaceInfo = (HashMap<String, Object>)form.get("interface");
        HashMap<String, Object> buttons = ((HashMap<String, HashMap<String, Object>>)form).get("buttons");
        buildingNames = (ArrayList<String>)buttons.get("buildings");
        resourceList = (ArrayList<Object>)buttons.get("resources");

        String packageName = c.a.getPackageName();

        final String title_icon = (String)interfaceInfo.get("title");
        title.setText(IslandGameController.getLocalizedString(title_icon));
        description.setText(IslandGameController.getLocalizedString((String)interfaceInfo.get("text")));

        // Each image is set inside its own try, so a missing asset only logs and the rest of the
        // dialog is still set up.
        try {
            String iconName = (String)interfaceInfo.get("icon");
            icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconName));
        }
        catch (Exception ex) {
            Log.e("HolidayProgressWidow", "lost icon");
        }

        try {
            String botImageName = (String) interfaceInfo.get("bottom_image");
            if (botImageName != null) {
                int resId = c.a.getResources().getIdentifier(botImageName, "drawable", c.a.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, and then the bottom
                // image keeps its layout visibility.
                if (resId != 0) {
                    botImage.setImageResource(resId);
                    botImage.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ex) {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        try {
            String backgroundName = (String) interfaceInfo.get("background");
            background.setBackgroundResource(c.a.getResources().getIdentifier(backgroundName, "drawable", packageName));
        }
        catch (Exception ex) {
            Log.e("HolidayProgressWidow", "lost background");

        }

        // The award building id serves both the info button and the buy button.
        final String award = (String)form.get("award");
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingInfoWindow.showInfo(award, true);
            }
        });

        Button buyAward = (Button)dialog.findViewById(R.id.build_event_buiding);
        buyAward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The award is placed only when every requirement is met and the building manager
                // accepts the award; if it refuses, the dialog just closes.
                if (hasAllResources())
                {
                    if (ServiceLocator.getMapController().getBuildingManager().canPlaceBuilding(award))
                    {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // The shop is hidden first, then the place-building action is posted with
                        // the award id as its data.
                        EventBus.getInstance().postEvent("ActionHideShop", null, null);
                        EventBus.getInstance().postEvent("ActionPlaceBuilding", null, award);
                    }
                }
                else
                    MessageDialog.show(IslandGameController.getLocalizedString(title_icon),
                            IslandGameController.getLocalizedString(String.format("%sEventNotDone", id)),
                            c.h().b().getString(R.string.buttonOkText),
                            null);
                // The dialog closes in every branch, whether or not the award was placed.
                dialog.dismiss();
                showing = false;
            }
        });

        Button cancel = (Button)dialog.findViewById(R.id.cancel_event_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Resource rows are built before building rows; both need the lists read from the form
        // above.
        buildResourceButtons();
        buildBuildingButtons();

        // The first call fills the countdown before the dialog is shown; later calls come from the
        // executor thread every 1000 ms.
        updateTimer();
        // A single thread makes ticks run one at a time, so the secondsLeft updates never overlap.
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
                                              public void run() {
                                                  updateTimer();
                                              }
                                          }, 1000, 1000, TimeUnit.MILLISECONDS
        );

        dialog.show();
    }

    private void updateTimer() {

        // The decrement comes before the check and the value is clamped at 0, so with secondsLeft
        // at 1 this tick reaches 0, stops the executor and dismisses without updating the text.
        secondsLeft--;
        secondsLeft = Math.max(secondsLeft, 0);
        if (secondsLeft <= 0) {

            try {
                timerExecutor.shutdownNow();
            } catch (Exception ex) {
            }

            // Dismissal goes through runOnUiThread because this method usually runs on the
            // executor thread.
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
            return;
        }

        String text = "";

        // Timer colour depends on the share of the event time still left
        long captionLength = endTime - startTime;
        // Share of the whole event still left: with start 1000, end 2000 and now 1500, the ratio
        // is 0.5, so percents is 50 and the first colour applies.
        double timeRatio = (endTime - System.currentTimeMillis() / 1000) / (double) captionLength;
        double percents = 100.0 * timeRatio;

        ColorStateList textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        // Above 40 percent gives the first colour, above 10 up to 40 the second, and 10 or less
        // the third.
        if (percents > 40) {
            textColor = ColorStateList.valueOf(Color.parseColor("#30D451"));
        } else if (percents <= 40 && percents > 10) {
            textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        } else if (percents <= 10) {
            textColor = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }

        // An endTime of 0 always forces the middle colour, whatever the ratio gave.
        if (endTime == 0) {
            textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }

        // Counts longer than a day (86400 seconds) use IslandUtils.formatClock; for example 90000
        // seconds takes this branch, while 3600 uses CommonUtils.formatClockTime.
        if ((int) secondsLeft > 86400) {
            text = IslandUtils.formatClock((int) secondsLeft, true);
        } else {
            text = CommonUtils.formatClockTime((int) secondsLeft);
        }
        // Final copies are needed so the Runnable below can read the values.
        final String timeText = text;
        final ColorStateList timerColor = textColor;

        // Views must be changed on the UI thread, so text and colour are set through
        // runOnUiThread.
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerView.setText(timeText);
                timerView.setTextColor(timerColor);
            }
        });
    }

    /**
     * Rebuilds one row for each building id, clearing the container first so a repeat call does
     * not duplicate rows.
     */
    private void buildBuildingButtons() {

        LayoutInflater vi = (LayoutInflater) c.h().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = null;
        buildingsContainer.removeAllViews();
        for (final String buildingName : buildingNames) {

            // Exactly two buildings get the building_button_2 layout; any other count uses
            // building_button.
            if (buildingNames.size() == 2) {
                v = vi.inflate(R.layout.building_button_2, buildingsContainer, false);
            } else {
                v = vi.inflate(R.layout.building_button, buildingsContainer, false);
            }

            ImageView image = (ImageView) v.findViewById(R.id.image_building);
            TextView countBuild = (TextView) v.findViewById(R.id.status_building);
            TextView tvBuildingName = (TextView) v.findViewById(R.id.title_building);
            ImageButton btnBuy = (ImageButton) v.findViewById(R.id.button_buy_building);

            try {
                Bitmap buildingIcon = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + buildingName + "_enable.png");
                image.setImageBitmap(buildingIcon);

                // A counter above zero means the building was already obtained: the icon keeps
                // full colour, the label shows the bought text and the buy button is made
                // non-clickable.
                long totalCount = AchievementManager.getInstance().getCounter("count_total_" + buildingName);
                if (totalCount > 0) {
                    image.setColorFilter(null);
                    countBuild.setTextColor(Color.argb(255, 0, 153, 0));
                    countBuild.setText(c.a.getResources().getString(R.string.buttonBuyedText));
                    btnBuy.setClickable(false);
                } else {
                    ColorMatrix matrix = new ColorMatrix();
                    // Zero saturation draws the icon of a building not yet obtained in greyscale.
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    image.setColorFilter(filter);
                    countBuild.setTextColor(Color.argb(255, 153, 0, 0));
                    countBuild.setText(c.a.getResources().getString(R.string.buttonBuyText));
                }
            } catch (Exception ex) {
                // A failed icon load is only printed; the name and the buy click handler below are
                // still set.
                ex.printStackTrace();
            }
            tvBuildingName.setText(IslandGameController.getLocalizedString(buildingName));

            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyBuilding(buildingName);
                }
            });

            buildingsContainer.addView(v);
        }
    }

    /**
     * Builds one row for each resource entry with a nonzero required amount, clearing the
     * container first because the update listener calls this again while the dialog is open.
     */
    private void buildResourceButtons() {
        LayoutInflater vi = (LayoutInflater) c.h().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = null;
        ResourceManager resManager = ServiceLocator.getUserProfile().getResourceManager();
        resourcesContainer.removeAllViews();
        for (int j = 0; j < resourceList.size(); j++) {
            final HashMap<String, Integer> map = (HashMap<String, Integer>) resourceList.get(j);
            final Set m = map.keySet();
            for (Iterator i = m.iterator(); i.hasNext(); ) {
                final String resourceName = (String) i.next();
                final int mapValue = map.get(resourceName);
                // A required amount of 0 gets no row.
                if (mapValue == 0) {
                    continue;
                }
                v = vi.inflate(R.layout.resources_button_2, resourcesContainer, false);
                final ImageButton buy = (ImageButton) v.findViewById(R.id.button_buy_building);
                ImageView res = (ImageView) v.findViewById(R.id.image_resources);
                TextView title = (TextView) v.findViewById(R.id.title_resources);
                TextView count = (TextView) v.findViewById(R.id.count);
                res.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + resManager.getResourceIcon(resourceName)));
                title.setText(IslandGameController.getLocalizedString(resManager.getResourceTitle(resourceName)));
                int mycount = (int) resManager.getResourceCount(resourceName);
                // With 50 required and 20 owned, the row shows "20/50" and remain is 30; with 60
                // owned, it shows the collected text and remain is -10.
                final int remain = mapValue - mycount;

                if (mycount < mapValue) {
                    count.setText("" + mycount + "/" + mapValue);
                    count.setTextColor(Color.argb(255, 220, 20, 60));
                } else {
                    count.setText(c.a.getResources().getString(R.string.resource_collected));
                    count.setTextColor(Color.argb(255, 0, 153, 0));
                }

                buy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while resources are disabled or another purchase is
                        // being handled.
                        if (disableResources || buyInProgress) {
                            return;
                        }
                        buyInProgress = true;
                        
                        // Only a positive shortfall opens a purchase; otherwise the guard is
                        // released straight away.
                        if (remain > 0)
                            buyResource(resourceName, remain);
                        else
                            buyInProgress = false;
                    }
                });

                resourcesContainer.addView(v);
            }
        }
    }

    /**
     * The dismiss listener also clears showing, but it is cleared here at once as well.
     */
    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
        showing = false;
    }

    /**
     * Opens BuildingInfoWindow for the chosen building with false as its flag, unlike the award
     * info button, which passes true, then closes this dialog.
     */
    private void buyBuilding(final String buildingName) {
        if (disableBuildings) {
            return;
        }

        SoundManager.playEffect(R.raw.mouse_click);
        BuildingInfoWindow.showInfo(buildingName, false);
        dialog.dismiss();
        showing = false;
    }

    /**
     * Caps the amount offered at the limit that getRollDurationShort returns for the item's
     * secondary price; with remain 30 and a limit of 10, the slider opens with 10 for both bounds.
     */
    private void buyResource(final String resourceId, int remain) {
        int reagent = GameConfig.getItemSecondaryPrice(resourceId);
        ResourceManager resManager = ServiceLocator.getUserProfile().getResourceManager();
        int maxAmount = resManager.getRollDurationShort(reagent);

        remain = remain >= maxAmount ? maxAmount: remain;

        // The guard is released before the slider dialog opens, so that dialog does not keep
        // resource clicks blocked.
        buyInProgress = false;
        BuySliderDialog.showWithLimits(resourceId, reagent, remain, remain);
    }

    /**
     * True only when every listed resource count reaches its required amount and every building
     * counter is above zero; empty lists pass.
     */
    private boolean hasAllResources() {
        ResourceManager resManager = ServiceLocator.getUserProfile().getResourceManager();

        boolean res = true;

        for (int j = 0; j < resourceList.size(); j++) {
            final HashMap<String, Integer> map = (HashMap<String, Integer>) resourceList.get(j);
            for (final String resourceName : map.keySet() ) {
                // The &= keeps checking every entry instead of stopping at the first shortfall; an
                // entry that requires 0 passes whenever the count is at least 0.
                res &= resManager.getResourceCount(resourceName) >= map.get(resourceName);
            }
        }

        AchievementManager am = AchievementManager.getInstance();
        for (String buildingName : buildingNames) {
            String key = String.format("count_total_%s", buildingName);
            res &= am.getCounter(key) > 0;
        }

        return res;
    }
}
