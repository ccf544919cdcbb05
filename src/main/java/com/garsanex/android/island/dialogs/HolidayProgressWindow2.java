/*
 * Shows a dialog for a staged holiday event with a countdown timer and one row per stage. Each row
 * shows whether the stage's building is available and how much of the resource needed for the next
 * building the player holds. The static show method guards against opening twice through the
 * creating flag, which the dismiss listener clears. The constructor reads the event form plist and
 * the buildings plist, then starts a one-second timer whose ticks update the countdown text and
 * colour and dismiss the dialog at zero. rebuildButtons redraws the rows at creation, after a
 * confirmed purchase and on a matching purchase event, with getCurrentStage and
 * isBuildingAvailable measuring progress.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;
import org.cocos2d.utils.g;

public class HolidayProgressWindow2 {
    /**
     * Set on each construction: true when the window opened with no seconds left.
     */
    private static boolean timeExpired = false;
    /**
     * Set by show and cleared by the dismiss listener, so calls to show made while a window exists
     * or is being built do nothing.
     */
    private static boolean creating = false;

    private Dialog settingsWindow;
    private TextView timerText;
    /**
     * Prefix for localized string keys; static and set only by show, so it holds the name of the
     * last event passed there.
     */
    private static String eventPrefix;

    /**
     * Seconds remaining, decremented once per tick and clamped at zero.
     */
    private long timeLeft;
    /**
     * Event bounds in seconds, compared with System.currentTimeMillis() / 1000; an end time of 0
     * disables the percentage colour.
     */
    private long endTime;
    private long startTime;
    private ScheduledThreadPoolExecutor timer;

    /**
     * Stage building ids in order; the last is the final event building, so rows are built for
     * every id except the last.
     */
    private ArrayList<String> buildingIds = new ArrayList<String>();
    /**
     * Entry i is the resource needed to go from building i to building i + 1, so it is read with
     * the same index as buildingIds.
     */
    private ArrayList<String> resourceIds = new ArrayList<String>();

    /**
     * Parsed config/map1_buildings.plist keyed by building id; each entry's resources map holds
     * costs as strings.
     */
    private HashMap<String, Object> buildingsConfig;
    LinearLayout container;

    private EventListener hideHandler;
    private EventListener boughtHandler;


    /**
     * The window is built inside the Runnable passed to c.h().f().post, and the new instance is
     * not stored; it keeps working through the dialog and listeners it registers. hideResources
     * and ddd are passed through to the stage rows.
     */
    public static void show(final long secondsLeft, final long eventStart, final long eventEnd, final String eventName, final boolean hideResources, final boolean ddd) {
        if (!creating) {
            creating = true;
            eventPrefix = eventName;

            c.h().f().post(new Runnable() {
                public void run() {
                    HolidayProgressWindow2 win = new HolidayProgressWindow2(secondsLeft, eventStart, eventEnd, eventName, hideResources, ddd);
                }
            });
        }
    }

    /**
     * configFile names both the form under config/event_forms and the event looked up in the item
     * repository. The order of steps matters: buildingIds and buildingsConfig must be loaded
     * before getCurrentStage, updateTimer and rebuildButtons read them.
     */
    HolidayProgressWindow2(long secondsLeft, long eventStart, long eventEnd, String configFile, final boolean hideResources, final boolean ddd) {
        endTime = eventEnd;
        startTime = eventStart;
        settingsWindow = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        settingsWindow.setContentView(R.layout.holiday_progress_view_2);

        settingsWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stopping the executor ends the per-second updates; exceptions here are ignored.
                try {
                    timer.shutdownNow();
                } catch (Exception e1) {

                }

                // creating is cleared inside a Runnable passed to c.h().f().a, so show stays
                // blocked until that Runnable runs.
                c.h().f().a(new Runnable() {
                    public void run() {
                        creating = false;
                    }
                });
            }
        });


        TextView description = (TextView) settingsWindow.findViewById(R.id.event_description);
        TextView title = (TextView) settingsWindow.findViewById(R.id.title);
        RelativeLayout relLayout = (RelativeLayout) settingsWindow.findViewById(R.id.mainwindow);
        ImageView icon = (ImageView) settingsWindow.findViewById(R.id.event_icon);
        ImageView bottomImage = (ImageView) settingsWindow.findViewById(R.id.bottom_image);
        timerText = (TextView) settingsWindow.findViewById(R.id.region_disc_timer);

        HashMap<String, Object> eventConfig = new HashMap<String, Object>();
        CheckedFileStream eventConfigStream = new CheckedFileStream(String.format("config/event_forms/%s.plist", configFile), 0);
        // The interface map supplies icon, background, bottom_image, title and text; the cell map
        // supplies the buildings and resources lists.
        eventConfig = g.a(eventConfigStream.getStream());

        HashMap<String, Object> interfaceConfig = new HashMap<String, Object>();
        interfaceConfig = (HashMap<String, Object>) eventConfig.get("interface");
        buildingIds = (ArrayList<String>) ((HashMap<String, Object>) eventConfig.get("cell")).get("buildings");
        resourceIds = (ArrayList<String>) ((HashMap<String, Object>) eventConfig.get("cell")).get("resources");

        container = (LinearLayout) settingsWindow.findViewById(R.id.linearLayout1);

        // Opening the window clears the event's new flag and saves the events only when it was
        // set.
        GameEvent gameEvent = ServiceLocator.getItemRepository().findEvent(configFile);
        if (gameEvent != null && gameEvent.isNew()) {
            gameEvent.setNew(false);
            ServiceLocator.getItemRepository().saveEvents();
        }

        // Each artwork load is wrapped so that a missing asset only logs and leaves the layout's
        // default.
        try {
            icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap((String) interfaceConfig.get("icon") + ".png"));
        } catch (Exception err) {
            Log.e("HolidayProgressWidow", "lost icon");
        }

        try {
            relLayout.setBackgroundResource(c.a.getResources().getIdentifier((String) interfaceConfig.get("background"),
                    "drawable",
                    c.a.getPackageName()));
        } catch (Exception err) {
            Log.e("HolidayProgressWidow", "lost background");
        }

        try {
            String bottomImageResName = (String) interfaceConfig.get("bottom_image");
            if (bottomImageResName != null) {
                int resId = c.a.getResources().getIdentifier(bottomImageResName,
                        "drawable",
                        c.a.getPackageName());
                // getIdentifier returns 0 for an unknown name, so the bottom image keeps its
                // layout visibility unless the drawable exists.
                if (resId != 0) {
                    bottomImage.setImageResource(resId);
                    bottomImage.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception err) {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        title.setText(IslandGameController.getLocalizedString((String) interfaceConfig.get("title")));
        description.setText(IslandGameController.getLocalizedString((String) interfaceConfig.get("text")));

        Button cancelBtn = (Button) settingsWindow.findViewById(R.id.cancel_event_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Captured once, so the build button uses the stage as it was when the window opened, not
        // after later purchases.
        final int currentStage = getCurrentStage();

        Button buildBtn = (Button) settingsWindow.findViewById(R.id.build_event_buiding);
        buildBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The final building opens only when the stage reaches size - 1. Example: with 4
                // ids and the first three available, stage is 3 and the info window opens; with
                // only two available, stage is 2 and the not-done message appears.
                if (currentStage < buildingIds.size() - 1) {
                    MessageDialog.show(IslandGameController.getLocalizedString(eventPrefix + "DayTitle"), IslandGameController.getLocalizedString(eventPrefix + "DayEventNotDone"), null, null, IslandGameController.getLocalizedString("buttonOkText"), null);
                } else {
                    BuildingInfoWindow.showInfo(buildingIds.get(buildingIds.size() - 1));
                }
            }
        });


        Button info = (Button) settingsWindow.findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the last building with the extra true argument, whatever the stage.
                BuildingInfoWindow.showInfo(buildingIds.get(buildingIds.size() - 1), true);
            }
        });

        buildingsConfig = new HashMap<String, Object>();
        CheckedFileStream resourceStream = new CheckedFileStream("config/map1_buildings.plist", 0);
        buildingsConfig = g.a(resourceStream.getStream());

        timeLeft = secondsLeft;

        if (timeLeft <= 0) {
            timeExpired = true;
        } else {
            timeExpired = false;
        }

        // Runs once before the executor exists so the text appears at once. Because it decrements,
        // the shown value starts one below secondsLeft. If time is already up, its shutdownNow
        // call on the still-null timer is absorbed by the try block.
        updateTimer();

        // One background thread calls updateTimer every 1000 ms after a 1000 ms delay; updateTimer
        // moves view changes to the UI thread with runOnUiThread.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        rebuildButtons(hideResources, ddd);

        settingsWindow.show();

        // Dismisses this window whenever an ActionValentineWindowHide event is posted.
        hideHandler = new EventListener("ActionValentineWindowHide") {
            @Override
            public void onEvent(Object sender, Object param) {
                settingsWindow.dismiss();
            }
        };
        EventBus.getInstance().addListener(hideHandler);


        // Rebuilds the rows only when the posted param is one of four resource prefixes; param is
        // cast to String.
        boughtHandler = new EventListener("NotifyHolidayResourcesBought") {
            @Override
            public void onEvent(Object sender, Object param) {
                String prefix = (String) param;
                if (prefix.equals("horseshoe") || prefix.equals("rainbow") || prefix.equals("buckle") || prefix.equals("shorts")) {
                    rebuildButtons(hideResources, ddd);

                }
            }
        };
        EventBus.getInstance().addListener(boughtHandler);
    }

    /**
     * Runs on the executor thread, and once from the constructor. At zero it stops the executor
     * and dismisses the dialog. Otherwise it picks a text colour from the share of the event span
     * left by the wall clock, then posts the text and colour to the UI thread.
     */
    private void updateTimer() {
        timeLeft -= 1;
        timeLeft = Math.max(timeLeft, 0);

        if (timeLeft <= 0) {

            try {
                timer.shutdownNow();
            } catch (Exception err) {

            }

            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    settingsWindow.dismiss();
                }
            });
        } else {

            // share of the event time that is still left, in percent
            double percent = 0.0f;
            double overallTime = 0.0;
            if (endTime != 0) {
                // Uses the wall clock, not timeLeft. Example: start 1000, end 2000 and now 1700
                // give 300 / 1000 = 30 percent, which selects #FFFF00.
                overallTime =  (double) (endTime  - (System.currentTimeMillis() / 1000));
                percent = (double) (100 * (overallTime / (endTime - startTime)));
            }


            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            // Above 40 percent gives #30D451, above 10 up to 40 gives #FFFF00, and 10 or less
            // gives #ec3a36; a time past endTime gives a negative percent and the last colour.
            if (percent > 40.0f) {
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percent <= 40.0f && percent > 10f) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percent <= 10f) {
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // With no end time the percent stays 0, which would pick #ec3a36, so #FFFF00 is forced
            // here.
            if (endTime == 0) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }


            final String text = IslandUtils.formatDuration((int) timeLeft);
            final ColorStateList colorFinal = color;

            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    timerText.setText(text);
                    timerText.setTextColor(colorFinal);
                }
            });

        }
    }

    /**
     * Returns one plus the highest index whose building is available, or 0 when none is; gaps
     * don't lower it. Example: availability yes, no, yes, no gives 3.
     */
    private int getCurrentStage() {
        int result = 0;
        for (int i = 0; i < buildingIds.size(); i++) {

            String bid = buildingIds.get(i);

            if (isBuildingAvailable(bid)) {
                result = i + 1;
            }
        }

        return result;
    }

    /**
     * Clears the container and inflates one holiday_button row per building except the last. The
     * required amount in row i is the cost, in resourceIds[i], of building i + 1. resourceIds
     * therefore needs at least buildingIds.size() - 1 entries.
     */
    private void rebuildButtons(boolean hideResources, boolean ddd) {

        LayoutInflater myLayout = (LayoutInflater) c.h().b().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        container.removeAllViews();

        for (int i = 0; i < buildingIds.size() - 1; i++) {
            RelativeLayout dynamicLayout = (RelativeLayout) myLayout.inflate(R.layout.holiday_button, container, false);
            ImageView resourcesImg = (ImageView) dynamicLayout.findViewById(R.id.resources_img);
            if (hideResources) {
                resourcesImg.setVisibility(View.INVISIBLE);
            }

            ImageView resourcesComplete = (ImageView) dynamicLayout.findViewById(R.id.resources_complete);
            ImageView buildImg = (ImageView) dynamicLayout.findViewById(R.id.building_img);
            TextView resourcesCount = (TextView) dynamicLayout.findViewById(R.id.resources_count);
            if (hideResources) {
                resourcesCount.setVisibility(View.INVISIBLE);
            }

            ImageView line = (ImageView) dynamicLayout.findViewById(R.id.line_layout);
            if (hideResources) {
                line.setVisibility(View.INVISIBLE);
            }

            final TextView building_txt = (TextView) dynamicLayout.findViewById(R.id.building_txt);
            Button buy_btn = (Button) dynamicLayout.findViewById(R.id.buy_btn);
            ImageView arrow = (ImageView) dynamicLayout.findViewById(R.id.arrow);

            final String bid = buildingIds.get(i);
            final String rid = resourceIds.get(i);

            // Recomputed per row, but the value is the same for every row in one pass.
            final int stage = getCurrentStage();

            final int cur = i;

            final boolean ddd2 = ddd;

            // Offers to buy exactly the shortfall, read at click time. Example: cost 10 and
            // balance 7 buy 3.
            resourcesImg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int balance = (int) ServiceLocator.getUserProfile().getResourceStore().getCount(resourceIds.get(cur));
                    int cost = getResourceCount(buildingIds.get(cur + 1), resourceIds.get(cur));
                    String rid = resourceIds.get(cur);
                    buyResources(rid, cost - balance, hideResources, ddd2);
                }

            });

            // When ddd is set, these rows refuse to open before the stage reaches them. For index
            // 0, reached only when hideResources is set, stage < 0 never holds, so f_index - 1 is
            // never -1. Otherwise the first row always opens building 0.
            if (i > 0 || hideResources) {
                final int f_index = i;

                buy_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ddd2) {
                            if (stage < f_index) {
                                MessageDialog.show(IslandGameController.getLocalizedString(eventPrefix + "DayTitle"), String.format(IslandGameController.getLocalizedString(eventPrefix + "DayStageNotStarted"), f_index + 1, IslandGameController.getLocalizedString(buildingIds.get(f_index - 1))), null, null, IslandGameController.getLocalizedString("buttonOkText"), null);
                            } else {
                                BuildingInfoWindow.showInfo(buildingIds.get(f_index));
                            }
                        } else {
                            BuildingInfoWindow.showInfo(buildingIds.get(f_index));
                        }
                    }
                });
            } else {
                buy_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoWindow.showInfo(buildingIds.get(0));
                    }
                });
            }

            if (i == 0) {
                arrow.setVisibility(View.GONE);
            } else {
                arrow.setVisibility(View.VISIBLE);
            }

            // Locked row: stage <= i + 1 with building i unavailable means no later building is
            // available either. It shows the disabled icon and hides all resource views.
            if (!isBuildingAvailable(bid) && stage <= i + 1) {
                try {
                    buildImg.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + bid + "_disable.png"));
                } catch (Exception err) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }

                resourcesImg.setVisibility(View.INVISIBLE);
                resourcesCount.setVisibility(View.INVISIBLE);

                line.setVisibility(View.INVISIBLE);
                building_txt.setText(String.format(IslandGameController.getLocalizedString(eventPrefix + "DayStageNotStarted"), i + 1, IslandGameController.getLocalizedString(bid)));
                resourcesComplete.setVisibility(View.INVISIBLE);
            } else {
                try {
                    Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap("event_building_icons/" + bid + "_enable.png");
                    // Marks the bitmap as 480 dpi, which sets how large ImageView draws it.
                    bmp.setDensity(480);
                    buildImg.setImageBitmap(bmp);
                } catch (Exception err) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }

                try {
                    resourcesImg.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/resources/" + rid + "_event.png"));
                } catch (Exception err) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }

                long balance = ServiceLocator.getUserProfile().getResourceStore().getCount(rid);
                // A resource missing from the next building's entry yields 0, so the row then
                // counts as complete.
                int cost = getResourceCount(buildingIds.get(i + 1),
                        rid);

                resourcesCount.setVisibility(View.VISIBLE);
                resourcesCount.setText(String.valueOf(balance) + "/" + String.valueOf(cost));

                // Complete when stock covers the cost or building i + 1 is already available
                // (stage >= i + 2), so spending the resource afterwards doesn't reopen the row.
                if (balance >= cost || stage >= i + 2) {
                    resourcesImg.setVisibility(View.INVISIBLE);
                    resourcesCount.setVisibility(View.INVISIBLE);

                    line.setVisibility(View.INVISIBLE);
                    resourcesComplete.setVisibility(View.VISIBLE);
                    building_txt.setText(IslandGameController.getLocalizedString(eventPrefix + "DayStageCompleted_" + String.valueOf(i + 1)));
                } else {
                    resourcesImg.setVisibility(View.VISIBLE);
                    resourcesCount.setVisibility(View.VISIBLE);

                    line.setVisibility(View.VISIBLE);
                    resourcesCount.setTextColor(Color.argb(255, 220, 20, 60));
                    resourcesComplete.setVisibility(View.INVISIBLE);

                    building_txt.setText(IslandGameController.getLocalizedString(eventPrefix + "DayStageProgress_" + String.valueOf(i + 1)));
                }
            }

            dynamicLayout.requestLayout();
            container.addView(dynamicLayout);
        }
    }

    /**
     * Blocks a second confirmation dialog while one is open; each of that dialog's three callbacks
     * clears it.
     */
    boolean buying = false;

    /**
     * The price is count times the money2 unit price of res_name from the shop list; a resource
     * absent from that list keeps price 0. If no purchase is pending and trySpend(-price)
     * succeeds, a confirmation dialog opens. Money and stock change only in its OK callback.
     */
    private void buyResources(String res_name, int count, final boolean hideResources, final boolean ddd) {
        GameConfig.getInstance();
        ArrayList<Object> data = GameConfig.getShopResourcesWithPrice();

        int price = 0;

        // price in the second currency for the missing amount
        for (final Object i : data) {
            final String itemName = (String) ((HashMap<String, Object>) i).get("name");

            if (!itemName.equals(res_name)) {
                continue;
            }

            // money2 is stored as a string; only the first matching entry counts. Example: 3
            // missing at 5 each gives 15.
            price = count * Integer.parseInt((String) ((HashMap<String, Object>) i).get("money2"));

            break;
        }

        if (!buying) {
            if (!ServiceLocator.getUserProfile().trySpend(-price)) {
                // The not-enough-money dialog appears only for a positive price.
                if (price > 0) {
                    WindowUtils.showNotEnoughMoneyDialog(1);
                }
            } else {
                buying = true;

                final Activity activity = c.h().b();
                String confirmTitle = activity.getString(R.string.resourcesBuyingTitle);
                String confirmOkButtonText = activity.getString(R.string.buttonOkText);
                String confirmCancelButtonText = activity.getString(R.string.buttonCancelText);

                final String resource_name = res_name;

                final int cost = price;

                String description = IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceStore().getResourceName(resource_name));
                // Format arguments in order: localized resource name, amount, price.
                String message = String.format(activity.getString(R.string.resourcesBuyingText), description, count, price);

                final int countFinal = count;

                MessageDialog.show(confirmTitle, message, confirmOkButtonText, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        SoundManager.playEffect(R.raw.click_to_collect_profit);
                        // Money is deducted only on confirmation. The stock is then increased
                        // by countFinal (the shortfall).
                        ServiceLocator.getUserProfile().addMoney((long) -cost);
                        ServiceLocator.getUserProfile().getResourceStore().setCount(resource_name, (int) (ServiceLocator.getUserProfile().getResourceStore().getCount(resource_name) + countFinal));

                        // Redraws the rows so the new stock shows before buying is cleared.
                        rebuildButtons(hideResources, ddd);

                        buying = false;
                    }
                }, confirmCancelButtonText, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        buying = false;
                    }
                }, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        buying = false;
                    }
                });

            }
        }
    }

    /**
     * Dismissing runs the dismiss listener, which stops the timer and lets show open a window
     * again.
     */
    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        settingsWindow.dismiss();
    }


    /**
     * Returns the resources map held inside buildingsConfig itself, not a copy.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> getBuildingResources(String buildingId) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        HashMap<String, Object> buildings = (HashMap<String, Object>) buildingsConfig;
        HashMap<String, Object> buildingInfo = (HashMap<String, Object>) buildings.get(buildingId);
        result = (HashMap<String, Object>) buildingInfo.get("resources");

        return result;
    }

    private int getResourceCount(String buildingId, String resName) {
        int result = 0;

        HashMap<String, Object> resources = getBuildingResources(buildingId);
        // Plist values are strings and are parsed to int; an unknown resource logs and yields 0.
        if (resources.containsKey(resName)) {
            result = Integer.valueOf((String) resources.get(resName));
        } else {
            Log.e("ValentineWindow", "getResourcesError: resName not found:" + resName);
        }

        return result;
    }

    /**
     * Available when a map building with this id has a state other than 0 or 1, or when the
     * count_total_ achievement counter for the id is positive; the counter check applies even with
     * no building on the map.
     */
    @SuppressWarnings("unchecked")
    private boolean isBuildingAvailable(String bid) {
        boolean result = false;

        Building building = (Building) ServiceLocator.getMapController().getBuildings().findBuilding(bid);
        if (building != null) {
            result = (building.getState() != 0 && building.getState() != 1);
        }

        if(AchievementManager.getInstance().getCounter("count_total_"+bid)>0)return true;

        return result;
    }
}
