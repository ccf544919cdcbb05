/*
 * Shows a countdown window for the "hw14" event. It lists the event's resources and buildings,
 * marks which are done, and lets the player build the reward building once every requirement is
 * met. The static show method blocks overlapping windows with a flag and posts the construction.
 * The constructor wires the ways of closing, starts a one-second timer that drives tick, fills the
 * lists through populateViews and the two cell factories, and shows the window. Each close path
 * calls dismiss, which ends in onDialogDismissed: it clears the flag, stops the timer and
 * unregisters the hide-shop listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HalloweenBuildingDialog {
    private Dialog dialog;
    /**
     * Shared by all instances. It is set in show before posting and cleared only in
     * onDialogDismissed, so calls made while a window is pending or open are ignored.
     */
    private static  boolean isShowing = false;
    /**
     * Remaining seconds, decremented by tick and read back by the UI runnables it posts; tick
     * keeps it from going below zero.
     */
    private int secondsLeft;
    private TextView clockText;
    private ScheduledThreadPoolExecutor timer;
    /**
     * Kept in a field so the same listener object can be removed from the EventBus on dismissal.
     */
    private EventListener actionListener;
    /**
     * Event config read in populateViews before any cell is created; the cell factories and the
     * build button read reward_building from it later.
     */
    private HashMap<String,Object> eventData;

    public static void show(final int secondsLeft)
    {
         if(!isShowing)
         {
             // The flag is set here rather than in the constructor, so a second call made before
             // the posted Runnable runs is also rejected.
             isShowing = true;
             c.h().f().post(new Runnable() {
                 @Override
                 public void run() {
                     new HalloweenBuildingDialog(secondsLeft);
                 }
             });
         }
    }
    
    public HalloweenBuildingDialog(int secondsLeft)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.halloween_14_window);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismissed();
            }
        });

        Button closeDialogButton = (Button)dialog.findViewById(R.id.closeButton);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        // Any "ActionHideShop" event on the EventBus closes this window, which then runs the
        // normal dismiss cleanup.
        actionListener = new EventListener("ActionHideShop"){
            @Override
            public void onEvent(Object o1, Object o){
                if(dialog!=null) dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(actionListener);

        this.secondsLeft = secondsLeft;

        clockText = (TextView)dialog.findViewById(R.id.clockText);
        // The first tick runs before the timer starts, so the clock is filled at once and already
        // shows one second less. For example, show(10) displays 9 immediately and 8 after one
        // second, then reaches 0 and closes 9 seconds after opening.
        tick();

        // Single-thread executor that runs tick every 1000 ms after a first delay of 1000 ms. It
        // is stopped either at zero or on dismissal.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
                                      @Override
                                      public void run()
                                      {
                                          tick();
                                      }
                                  },1000,1000, TimeUnit.MILLISECONDS);
        
        populateViews();
        dialog.show();
    }
    
    // Counts down one second; closes the dialog once the time is up
    private void tick()
    {
        secondsLeft--;
        // Clamps at zero, so a tick that fires after the count has ended, before the shutdown
        // runnable runs, stays at zero instead of going negative.
        secondsLeft = Math.max(secondsLeft,0);
        if(secondsLeft==0)
        {
            // At zero the timer is stopped and nulled before the dismiss, so onDialogDismissed
            // finds a null timer and skips a second shutdown. The return leaves the clock showing
            // its last value, which is the formatted 1.
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        timer.shutdownNow();
                        timer = null;
                        dialog.dismiss();
                    }catch (Exception e){e.printStackTrace();}
                }
            });
            return;
        }
        
        // UI changes are handed off to the runnable. It reads secondsLeft when it runs, not when
        // it was posted.
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                clockText.setText(IslandUtils.formatDuration(secondsLeft));
            }
        });
    }
    
    private void populateViews()
    {
        final LinearLayout resourcesLinearLayout = (LinearLayout)dialog.findViewById(R.id.resourcesLinearLayout);
        final LinearLayout buildingLinearLayout = (LinearLayout)dialog.findViewById(R.id.buildingLinearLayout);

        // Both containers are emptied first, so the cells added below are their only children.
        resourcesLinearLayout.removeAllViews();
        buildingLinearLayout.removeAllViews();

        // The "hw14" entry supplies reward_building as a name and resources and buildings as lists
        // of names. A config holding other types makes these casts throw.
        eventData = (HashMap<String,Object>)GameConfig.getInstance().getEventsMap().get("hw14");

        ImageView bottomImage = (ImageView)dialog.findViewById(R.id.bottomImage);
        Bitmap bitmap;
        // Image load failures are only printed; the view keeps its layout default and the window
        // still opens.
        try {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("halloween_bottom_2.png");
            bottomImage.setImageBitmap(bitmap);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        ImageView rewardImage = (ImageView)dialog.findViewById(R.id.rewardImage);
        final String rewardBuilding = (String)eventData.get("reward_building");
        try {
            bitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(rewardBuilding));
            rewardImage.setImageBitmap(bitmap);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        ImageView rewardInfoImage = (ImageView)dialog.findViewById(R.id.rewardInfoImage);
        // The info icon opens BuildingInfoWindow for the reward with the second argument true,
        // while building cells pass false.
        rewardInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> buildingData = ServiceLocator.getKeyValueStore().getBuildingData(rewardBuilding);
                BuildingInfoWindow.show(rewardBuilding, true, null, null, null, false, false, false, null, null, null, buildingData);
            }
        });
                
        // Each cell factory gets the item's position in its list; only createBuildingCell uses it,
        // for spacing.
        int cnt = 0;
        ArrayList<String> resources = (ArrayList<String>)eventData.get("resources");
        for(String res : resources)
        {
            resourcesLinearLayout.addView(createResourceCell(res,cnt));
            cnt++;
        }

        cnt = 0;
        final ArrayList<String> buildings = (ArrayList<String>)eventData.get("buildings");
        for(String building : buildings)
        {
            View buildCell = createBuildingCell(building,cnt);
            buildingLinearLayout.addView(buildCell);
            cnt++;
        }
        
        Button btn_first = (Button)dialog.findViewById(R.id.btn_first);
        btn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every event building must be built and every resource collected
                boolean haveAllBuildings = true;
                // A building counts as built when its event-log count (queried with false) plus
                // its map count is at least one. A single missing building fails the whole check.
                for(String building : buildings)
                {
                    boolean res = ServiceLocator.getEventLog().getBuildingCount(building,false)+
                            ServiceLocator.getMapController().getBuildingCount(building)>=1;
                    haveAllBuildings = (res)?haveAllBuildings:false;
                }

                boolean haveAllResources = true;
                ArrayList<String> resources = (ArrayList<String>)eventData.get("resources");
                for(String resource : resources)
                {
                    long getUserResourse = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);
                    String rewardBuilding = (String)eventData.get("reward_building");

                    // The required amount per resource comes from the reward building's own
                    // "resources" map, not from the event config. For example, needing 50 and
                    // holding 30 fails, while holding 50 passes.
                    long cnt = CommonUtils.toLong(((HashMap<String,Object>)ServiceLocator.getKeyValueStore().getBuildingData(rewardBuilding).get("resources")).get(resource));
                    haveAllResources = (getUserResourse<cnt)?false:haveAllResources;
                }

                // Counts are read again at click time, but the cells keep the values captured when
                // the window was filled. If resources or buildings change while the window is
                // open, the two can differ.
                if(haveAllBuildings && haveAllResources) {
                    BuildingInfoWindow.build(rewardBuilding);
                }
                else {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.hw_14_build_all_buildings_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                }
            }
        });
    }

    private void onDialogDismissed()
    {
        isShowing = false;
        // The timer is null here when tick already shut it down at zero.
        if (timer!=null)
            timer.shutdownNow();
        // Removing the listener stops later "ActionHideShop" events from reaching this closed
        // window.
        EventBus.getInstance().removeListener(actionListener);
    }

    private View createResourceCell(String res, int cnt)
    {
         final String resource = res;
         LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
         View resView = inflater.inflate(R.layout.halloween_14_resource_cell,null,false);
        ImageView resourceImage = (ImageView)resView.findViewById(R.id.resourceImage);
        ImageView resourceInfoImage = (ImageView)resView.findViewById(R.id.infoImage);
        ImageView panelCheckImage = (ImageView)resView.findViewById(R.id.panelCheck);

        Bitmap bitmap;
        try {
            // The icon path is "icons/" plus the icon name from the resource manager. A null
            // bitmap leaves the image unset and skips the adjustment.
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/"+ServiceLocator.getUserProfile().getResourceManager().getIconName(resource));
            if (bitmap != null)
            {
                bitmap = ResourceHelper.adjustBitmap(bitmap);
                resourceImage.setImageBitmap(bitmap);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        TextView countText = (TextView)resView.findViewById(R.id.countText);
        long getUserResourse = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);
        String rewardBuilding = (String)eventData.get("reward_building");

        long cnt2 = CommonUtils.toLong(((HashMap<String,Object>)ServiceLocator.getKeyValueStore().getBuildingData(rewardBuilding).get("resources")).get(resource));
        // Same rule as the build button: have >= need marks the cell done. For example, 50/50
        // shows the check, while 30/50 switches to the second colour and hides the check.
        // INVISIBLE keeps the check's space, so the text does not shift.
        if(getUserResourse>=cnt2){
            countText.setTextColor(Color.parseColor("#733600"));
            panelCheckImage.setVisibility(View.VISIBLE);
        }
        else {
            countText.setTextColor(Color.parseColor("#ec3a36"));
            panelCheckImage.setVisibility(View.INVISIBLE);
        }
        countText.setText(getUserResourse+"/"+cnt2);

        resourceInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.showItemInfo(resource);
            }
        });
                
        return resView;
    }

    private View createBuildingCell(String building, int count)
    {
        final String buildingName = building;
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View buildView = inflater.inflate(R.layout.halloween_14_building_cell,null,false);
        ImageView buildingImage = (ImageView)buildView.findViewById(R.id.bgBuildingImage);
        TextView titleText = (TextView)buildView.findViewById(R.id.panelTopText);
        TextView panelBottomText = (TextView)buildView.findViewById(R.id.panelBottomText);
        RelativeLayout mainLayout = (RelativeLayout)buildView.findViewById(R.id.mainLayout);
        
        Bitmap bitmap;
        try {
            bitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(building));
            buildingImage.setImageBitmap(bitmap);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        titleText.setText(IslandGameController.getLocalizedString(building));
        // Uses > 0, which matches the build button's >= 1 for whole-number counts, so a cell reads
        // ready exactly when the button would accept that building.
        boolean isBuild = ServiceLocator.getEventLog().getBuildingCount(building,false)+ServiceLocator.getMapController().getBuildingCount(building)>0;
        if(isBuild) {
            panelBottomText.setTextColor(Color.parseColor("#733600"));
            panelBottomText.setText(IslandGameController.getLocalizedStringById(R.string.build_ready));
        }
        else {
            panelBottomText.setTextColor(Color.parseColor("#9e0404"));
            panelBottomText.setText(IslandGameController.getLocalizedStringById(R.string.buildItText));
        }

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> buildingData = ServiceLocator.getKeyValueStore().getBuildingData(buildingName);
                BuildingInfoWindow.show(buildingName, false, null, null, null, false, false, false, null, null, null, buildingData);
            }
        });
        
        // Every cell after the first gets 5 px of left padding, which spaces the row without
        // padding its start.
        if(count!=0)
        {
            buildView.setPadding(5,0,0,0);
        }
    
        return buildView;
    }

}
