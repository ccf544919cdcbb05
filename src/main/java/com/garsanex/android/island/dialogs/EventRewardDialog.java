/*
 * Shows one event reward window with a countdown, the resources and buildings the event asks for,
 * and a main button that closes it, opens the reward building's info or warns that the conditions
 * are not met. show() uses a static flag so that only one window is requested at a time, and hands
 * construction to c.h().f().post. The constructor wires dismissal, an "ActionHideShop" bus
 * listener and a one-thread clock executor, then calls fillContent. Every dismissal runs
 * onDialogDismissed, which clears the flag, stops the clock and removes the listener. fillContent
 * clears and rebuilds the cell rows, so a resource dialog can trigger it again after the player's
 * resources change.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.events.EasterEvent;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.events.PatricksDayEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class EventRewardDialog {
    Dialog dialog = null;

    /**
     * Seconds left on the window's clock. updateClock decrements it from the constructor and from
     * the executor thread, and the posted UI runnables read it.
     */
    int remainingSeconds;

    /**
     * Set by show() and cleared only in onDialogDismissed. While it is true, later show() calls
     * are dropped, including their seconds and event name.
     */
    private static boolean showing = false;

    public static void show(final int seconds, final String ev)
    {
        if(showing)
            return;
        showing = true;

        c.h().f().post(new Runnable()
        {
            public void run()
            {
                new EventRewardDialog(seconds, ev);
            }
        });
    }

    private String eventName;
    private HashMap<String, Object> eventData;
    private EventListener actionListener;
    private TextView clockText;
    private ScheduledThreadPoolExecutor clockExecutor;

    public EventRewardDialog(int count, String ev)
    {
        c director = c.h();
        Activity context = director.b();

        dialog = new Dialog(context, R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.halloween_14_window);
        dialog.setOnDismissListener(new Dialog.OnDismissListener()
        {
            public void onDismiss(DialogInterface di)
            {
                onDialogDismissed();
            }
        });

        eventName = ev;
        // The event's settings come from the config events map under this name. fillContent reads
        // them without a null check, so the name must be present there with the keys used below.
        eventData =(HashMap<String, Object>) GameConfig.getInstance().getEventsMap().get(eventName);
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        // Any "ActionHideShop" event sent on the bus while the window is open dismisses it. The
        // listener is removed again on dismissal so it does not outlive the window.
        actionListener = new EventListener("ActionHideShop")
        {
            public void onEvent(Object sender, Object param)
            {
                if(dialog!=null)
                    dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(actionListener);

        remainingSeconds = count;

        clockText = (TextView) dialog.findViewById(R.id.clockText);

        // updateClock decrements before it displays. A count of 10 shows 9 at once, then 8, 7 and
        // so on each second. A count of 1 or less drops to 0 and schedules dismissal immediately.
        updateClock();

        // A single thread runs the ticks, so updateClock runs off the UI thread. That is why every
        // view change inside it goes through runOnUiThread.
        clockExecutor = new ScheduledThreadPoolExecutor(1);
        clockExecutor.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                updateClock();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        fillContent();

        dialog.show();
    }

    /**
     * Counts down one second and clamps at zero. At zero it stops the clock and dismisses the
     * window; otherwise it shows the new time formatted by IslandUtils.formatDuration.
     */
    private void updateClock()
    {
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0);

        if(remainingSeconds == 0)
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Stopping the executor ends further ticks. Nulling the field lets
                        // onDialogDismissed skip a second shutdown when this dismissal triggers
                        // it.
                        clockExecutor.shutdownNow();
                        clockExecutor = null;
                        dialog.dismiss();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    clockText.setText(IslandUtils.formatDuration(remainingSeconds));
                }
            });
        }
    }

    /**
     * Builds every dynamic part of the window from eventData: the images, texts, the
     * event-specific hint button, the resource and building rows and the main button's handler. It
     * may run again from a resource dialog callback, so it starts by emptying both rows.
     */
    private void fillContent()
    {
        LinearLayout resourcesLayout = (LinearLayout) dialog.findViewById(R.id.resourcesLinearLayout);
        LinearLayout buildingsLayout = (LinearLayout) dialog.findViewById(R.id.buildingLinearLayout);

        // Without clearing, each rerun from the resource callback would append a duplicate set of
        // cells.
        resourcesLayout.removeAllViews();
        buildingsLayout.removeAllViews();

        ImageView image = (ImageView) dialog.findViewById(R.id.bottomImage);
        try
        {
            String imageName = (String)eventData.get("bottom_panel");
            // The bottom image file name is the configured "bottom_panel" value plus ".png". A
            // load failure is only printed, and the view keeps its previous image.
            Bitmap imageBitmap = ServiceLocator.getAssetLoader().loadBitmap(imageName + ".png");
            image.setImageBitmap(imageBitmap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
        TextView mainText = (TextView) dialog.findViewById(R.id.mainText);

        titleText.setText(IslandGameController.getLocalizedString((String)eventData.get("title_text")));
        mainText.setText(IslandGameController.getLocalizedString((String)eventData.get("main_text")));
        mainText.setGravity(Gravity.CENTER_VERTICAL);

        ImageView image2 = (ImageView)dialog.findViewById(R.id.rewardImage);
        final String rewardBuilding = (String)eventData.get("reward_building");
        try
        {
            Bitmap imageBitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(rewardBuilding));
            image2.setImageBitmap(imageBitmap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        final ImageView leprechaunButton = (ImageView) dialog.findViewById(R.id.leprechaun_button);

        // Only "patricks_day15" and "easter15" configure this button; for other events its
        // visibility stays as the layout sets it. In both branches, a missing event record hides
        // the button.
        if (eventName.equals("patricks_day15")) {
            GameEvent ev = ServiceLocator.getItemRepository().findEvent("patricks_day15");
            if (ev != null)
            {
                final PatricksDayEvent patricksEvent = (PatricksDayEvent)ev.getHandler();
                leprechaunButton.setVisibility(View.VISIBLE);
                if (patricksEvent.shouldShowHint())
                {
                    // Pulse effect: the button scales from full size to 70% around its centre over
                    // 750 ms, then reverses, and this repeats until the first click clears it.
                    ScaleAnimation animation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(750);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);

                    leprechaunButton.setAnimation(animation);
                }

                leprechaunButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (leprechaunButton.getAnimation() != null) {
                            leprechaunButton.clearAnimation();
                        }

                        patricksEvent.showStageHint();
                        patricksEvent.markHintWindowClicked();
                    }
                });
            }
            else
            {
                leprechaunButton.setVisibility(View.INVISIBLE);
            }
        }
        else if (eventName.equals("easter15")) {
            // The Easter branch reuses the same button but swaps its image for the egg drawable
            // before wiring the Easter handler.
            leprechaunButton.setImageResource(R.drawable.egg);
            GameEvent ev = ServiceLocator.getItemRepository().findEvent("easter15");
            if (ev != null)
            {
                final EasterEvent easterEvent = (EasterEvent)ev.getHandler();
                leprechaunButton.setVisibility(View.VISIBLE);
                if (easterEvent.shouldShowHint())
                {
                    ScaleAnimation animation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(750);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);

                    leprechaunButton.setAnimation(animation);
                }

                leprechaunButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (leprechaunButton.getAnimation() != null) {
                            leprechaunButton.clearAnimation();
                        }

                        easterEvent.showStageDialog();
                        easterEvent.markHintShown();
                    }
                });
            }
            else
            {
                leprechaunButton.setVisibility(View.INVISIBLE);
            }
        }

        ImageView rewardInfoImage = (ImageView)dialog.findViewById(R.id.rewardInfoImage);
        rewardInfoImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                HashMap<String, Object> params = ServiceLocator.getKeyValueStore().getData(rewardBuilding);
                // Opens the reward building's info window with that building's stored data as
                // parameters.
                BuildingInfoWindow.show(rewardBuilding, true, null, null, null, false, false, false, null, null, null, params);
            }
        });

        int n = 0;
        // One cell per resource name in the event's "resources" list, in list order.
        for(String resource:(ArrayList<String>) eventData.get("resources"))
        {
            resourcesLayout.addView(createResourceCell(resource, n++));
        }

        final ArrayList<String> buildings = (ArrayList<String>) eventData.get("buildings");
        n = 0;
        for(String building:buildings)
        {
            // For "birthday15" every building cell hides its arrow. Otherwise n++ runs before the
            // comparison, so only the last cell matches. With 3 buildings the third call passes 2,
            // n becomes 3, and 3 == 3 hides its arrow.
            if (eventName.equals("birthday15"))
                buildingsLayout.addView(createBuildingCell(building, n ++, true));
            else
                buildingsLayout.addView(createBuildingCell(building, n ++, (n == buildings.size())));
        }

        // When the player already has the reward building, the main button is relabelled as a
        // close button, matching the first branch of its click handler.
        if(ServiceLocator.getMapController().getBuildings().countBuildings(rewardBuilding, true) > 0)
        {
            TextView text1 = (TextView) dialog.findViewById(R.id.button1_text);
            text1.setText(IslandGameController.getLocalizedStringById(R.string.buttonCloseText));
        }

        Button firstButton = (Button) dialog.findViewById(R.id.btn_first);
        firstButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // A building counts as ready when its event log count plus its "count_total_"
                // achievement counter reaches 1. This is the same test createBuildingCell uses for
                // its status text.
                boolean buildingsReady = true;
                for(String building:buildings)
                {
                    int charged = ServiceLocator.getEventLog().getCount(building, false);
                    int remains = 1;
                    int built = (int) AchievementManager.getInstance().getCounter("count_total_" + building);
                    if(charged + built < remains)
                    {
                        buildingsReady = false;
                    }
                }

                boolean resourcesReady = true;
                // A resource is ready when the owned amount is at least the amount in the reward
                // building's "resources" map. For example, owning 40 against a required 50 fails
                // the check.
                for(String resource:(ArrayList<String>) eventData.get("resources"))
                {
                    long remains = ServiceLocator.getUserProfile().getResources().getResourceCount(resource);
                    String rewardBuilding = (String)eventData.get("reward_building");
                    Map<String,Object> buildingData = ServiceLocator.getKeyValueStore().getData(rewardBuilding);
                    Map<String,Object> resourcesData = (Map<String, Object>) buildingData.get("resources");
                    long requeredCount = CommonUtils.toInt(resourcesData.get(resource));
                    if(remains < requeredCount)
                    {
                        resourcesReady = false;
                    }
                }

                // Owning the reward building takes precedence: the window closes even if the
                // conditions are unmet. Otherwise, both checks passing opens the building info,
                // and any failure shows the event's configured warning text.
                if(ServiceLocator.getMapController().getBuildings().countBuildings(rewardBuilding, true) > 0)
                    dialog.dismiss();
                else if(buildingsReady && resourcesReady)
                    BuildingInfoWindow.showInfo(rewardBuilding);
                else
                {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedString((String)eventData.get("event_condition_warning")),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                }
            }
        });
    }

    /**
     * Runs for every dismissal path: the close button, the bus event and the clock reaching zero.
     * It re-enables show() and releases the clock and the listener.
     */
    private void onDialogDismissed()
    {
        showing = false;

        if(clockExecutor!=null)
            clockExecutor.shutdownNow();

        EventBus.getInstance().removeListener(actionListener);
    }

    /**
     * Builds one resource cell showing owned/required, for example "35/50" in red without a check
     * mark, or "50/50" in green with one. Tapping the cell or its info icon opens the resource
     * dialog for that resource.
     */
    private View createResourceCell(final String resourceType, int n)
    {
        c director = c.h();
        Activity context = director.b();
        LayoutInflater linflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View resourceView = linflater.inflate(R.layout.halloween_14_resource_cell, null, false);
        ImageView resImageView = (ImageView) resourceView.findViewById(R.id.resourceImage);
        ImageView infoImageView = (ImageView) resourceView.findViewById(R.id.infoImage);
        ImageView panelCheck = (ImageView) resourceView.findViewById(R.id.panelCheck);

        try
        {
            // The icon path is "icons/" plus the profile's icon name for this resource. The
            // transparent border is trimmed, and a null bitmap leaves the layout's default image.
            Bitmap imageResourceBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResources().getResourceIcon(resourceType));
            if (imageResourceBitmap != null)
                resImageView.setImageBitmap(ResourceHelper.trimTransparent(imageResourceBitmap));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        TextView countText = (TextView) resourceView.findViewById(R.id.countText);
        long resourceCount = ServiceLocator.getUserProfile().getResources().getResourceCount(resourceType);
        String rewardBuilding = (String)eventData.get("reward_building");
        Map<String,Object> buildingData = ServiceLocator.getKeyValueStore().getData(rewardBuilding);
        Map<String,Object> resourcesData = (Map<String, Object>) buildingData.get("resources");
        // The required amount is read from the reward building's "resources" map, not from the
        // event settings.
        long requeredCount = CommonUtils.toInt(resourcesData.get(resourceType));
        if(resourceCount >= requeredCount)
        {
            countText.setTextColor(Color.parseColor("#30D451"));
            panelCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            countText.setTextColor(Color.parseColor("#ec3a36"));
            panelCheck.setVisibility(View.INVISIBLE);
        }

        countText.setText(resourceCount + "/" + requeredCount);

        final int realPrice = GameConfig.getItemSecondaryPrice(resourceType);
        final int realOwned = ServiceLocator.getUserProfile().getResources().getCurrencyAmount(realPrice);
        // Shortfall passed to the resource dialog. It is zero or negative when the player already
        // has enough, for example 60 owned against 50 required gives -10.
        final long realAmount = (requeredCount - resourceCount);

        // Rebuilds the dialog content once the resource dialog reports a change
        ResourceDialogLauncher.ResourceDialogCallback dialogCallback = new ResourceDialogLauncher.ResourceDialogCallback()
        {
            @Override
            public void onResourcesUpdated()
            {
                // Posting through runOnUiThread keeps the view rebuild on the UI thread whichever
                // thread reports the update.
                c.h().b().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        fillContent();
                    }
                });
            }
        };

        infoImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ResourceDialogLauncher.showWithOptions(resourceType, realPrice, (int) realAmount, realOwned, 2, dialogCallback);
            }
        });

        resourceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ResourceDialogLauncher.showWithOptions(resourceType, realPrice, (int) realAmount, realOwned, 2, dialogCallback);
            }
        });

        return resourceView;
    }

    /**
     * Builds one building cell with the building's icon and localized name, plus a status line.
     * The status is green "ready" when the building has been charged or built at least once, and
     * red "build it" otherwise. Tapping the cell opens the building's info window.
     */
    private View createBuildingCell(final String buildingType, int n, boolean disableArrow)
    {
        c director = c.h();
        Activity context = director.b();
        LayoutInflater linflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View buildingView = linflater.inflate(R.layout.halloween_14_building_cell, null, false);
        ImageView buildingImageView = (ImageView) buildingView.findViewById(R.id.bgBuildingImage);
        ImageView arrowImageView = (ImageView) buildingView.findViewById(R.id.nextStageImage);
        TextView textNameView = (TextView) buildingView.findViewById(R.id.panelTopText);
        TextView statusTextView = (TextView) buildingView.findViewById(R.id.panelBottomText);
        if(!disableArrow)
        {
            arrowImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            arrowImageView.setVisibility(View.GONE);
        }

        RelativeLayout mainLayout = (RelativeLayout) buildingView.findViewById(R.id.mainLayout);

        try
        {
            Bitmap imageBitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingType));
            buildingImageView.setImageBitmap(imageBitmap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }

        textNameView.setText(IslandGameController.getLocalizedString(buildingType));

        boolean isChargedHere = false;

        int charged = ServiceLocator.getEventLog().getCount(buildingType, false);
        int remains = 1;
        int built = (int) AchievementManager.getInstance().getCounter("count_total_" + buildingType);
        // With charged 0 and built 0, the sum 0 is below 1, so the cell shows the red "build it"
        // status. Any single charge or build makes it ready.
        if(charged + built < remains)
            isChargedHere = false;
        else
            isChargedHere = true;

        if(isChargedHere)
        {
            statusTextView.setTextColor(Color.parseColor("#30D451"));
            statusTextView.setText(IslandGameController.getLocalizedStringById(R.string.build_ready));
        }
        else
        {
            statusTextView.setTextColor(Color.parseColor("#9e0404"));
            statusTextView.setText(IslandGameController.getLocalizedStringById(R.string.buildItText));
        }


        mainLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // HashMap.clone is shallow. The puts below change only this copy, while the nested
                // "resources" map stays shared and is only read.
                HashMap<String, Object> params = (HashMap<String, Object>) ServiceLocator.getKeyValueStore().getData(buildingType).clone();
                if(params.containsKey("resources"))
                {
                    HashMap<String, Object> resources = (HashMap<String, Object>) params.get("resources");
                    for(String resKey : resources.keySet())
                    {
                        if(ServiceLocator.getUserProfile().getResources().getResourceCount(resKey) < CommonUtils.toLong(resources.get(resKey)))
                        {
                            // A missing resource that is not in the price list cannot be bought in the shop
                            boolean found = true;
                            ArrayList<HashMap> resPriceList = (ArrayList<HashMap>) GameConfig.getResourcesPriceList();
                            for(HashMap resInfo : resPriceList)
                            {
                                if(String.valueOf(resInfo.get("name")).equals(resKey))
                                {
                                    if(!resInfo.containsKey("pack"))
                                        found = false;
                                    else
                                        found = false;
                                    break;
                                }
                            }
                            if(found)
                                params.put("doNotOpenShop", true);
                        }
                    }
                }

                // Every tap lets the info window offer buying the building's resources, whatever
                // the shop check above decided.
                params.put("buyingFabricResourcesAllowed", true);
                BuildingInfoWindow.show(buildingType, false, null, null, null, false, false, false, null, null, null, params);
            }
        });

        return buildingView;
    }
}
