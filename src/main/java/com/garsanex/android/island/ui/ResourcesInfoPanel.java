/*
 * Shows a single-instance dialog listing the resources a building or action needs, each row with
 * owned versus needed amounts and a button to buy the shortfall, plus an action button that either
 * places the building or calls a delegate. The three static show() overloads share one static flag
 * and post construction to the OpenGL view. Each constructor reduces its inputs to a
 * ResourcesInfoPanelOptions and calls createDialog(). createLandScapeDialog then sets the layout
 * and listeners, wires the buttons, fills title, text and icon, builds the resource rows and shows
 * the dialog. While it is open, a NotifyUpdateWindows notification rebuilds the rows, and
 * dismissal clears the flag and unregisters that observer.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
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
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ResourcesInfoPanel extends WindowDialog{
	/**
	 * Once buy() sets this because nothing can be bought, it stays true for this panel, and every
	 * later buy() on it returns at once.
	 */
	boolean isActive  = false;
	/**
	 * Shared by all instances and volatile, so a write made on one thread is seen by show() calls
	 * on another.
	 */
	private static volatile boolean showed = false;
	private ResourcesInfoPanelOptions mOptions;
	private NotificationObserver mNotifyUpdateWindowObserver;
    /**
     * Set only by the name-based constructor. It picks the building icon in setupWindow and names
     * the building placed by actionBuild.
     */
    private String _buildingName;

    /**
     * Each overload sets the flag before posting, so a repeat call made before the posted
     * construction runs is dropped.
     */
    public static void show(final String buildingName)
    {
    	if(showed)
            return;
        showed = true;

        GLSurfaceView openGLView = CCDirector.sharedDirector().getOpenGLView();
        openGLView.post(new Runnable() {
            @Override
            public void run() {
                new ResourcesInfoPanel(buildingName);
            }
        });
    }

    public static void show(final String buildingName, final String buildingType, final String icon, final HashMap<String, Object> resources, final ResourcesInfoPanelDelegate delegate)
    {
        if(showed)
            return;
        showed = true;

        GLSurfaceView openGLView = CCDirector.sharedDirector().getOpenGLView();
        openGLView.post(new Runnable() {
            @Override
            public void run() {
                new ResourcesInfoPanel(buildingName, buildingType, icon, resources, delegate);
            }
        });
    }


    public static void show(final ResourcesInfoPanelOptions options)
    {
        if(showed)
            return;
        showed = true;

        GLSurfaceView openGLView = CCDirector.sharedDirector().getOpenGLView();
        openGLView.post(new Runnable() {
            @Override
            public void run() {
                new ResourcesInfoPanel(options);
            }
        });
    }

    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    /**
     * The order matters: createMainDialog sets the content view that the later findViewById calls,
     * and update()'s resources container, rely on.
     */
    @Override
    public void createLandScapeDialog()
    {
        createMainDialog();
        setupButtons();
        setupWindow();
        update();

        dialog().show();
    }


    /**
     * Looks up the building's static info. With none, it clears the flag and builds no dialog,
     * since otherwise every later show() would stay blocked. The type string becomes the options'
     * text and the localized name its title.
     */
    private ResourcesInfoPanel(String buildingName){
        _buildingName = buildingName;

        HashMap<String,Object> info = ServiceLocator.getMapObjectInfo().info(buildingName);
        if(info != null){

            final String bType = ServiceLocator.getMap().getController().contextStrByName(_buildingName,false);
            final String bName = Game.getStringById(buildingName);
            String icon = "icons/"+(String)info.get("icon");
            final HashMap<String,Object> resources = (HashMap<String,Object>)info.get("resources");

            ArrayList<String> resourcesOrder = new ArrayList<String>();
            // Without a resources_order entry the list stays empty, and update() then falls back
            // to sorting by cost.
            if(info.containsKey("resources_order")) {
                resourcesOrder = (ArrayList<String>)info.get("resources_order");
            }

            mOptions = new com.garsanex.android.island.ui.ResourcesInfoPanel.ResourcesInfoPanelOptions(bType, bName, icon, resources, resourcesOrder, null);
            createDialog();
        } else {
            showed = false;
        }
    }

    /**
     * Here too the type becomes the text and the name the title, but _buildingName stays null, so
     * setupWindow loads the icon from the icon argument.
     */
    private ResourcesInfoPanel(String buildingName, String buildingType, String icon, HashMap<String, Object> resources, ResourcesInfoPanelDelegate delegate){
        mOptions = new com.garsanex.android.island.ui.ResourcesInfoPanel.ResourcesInfoPanelOptions(buildingType, buildingName, icon, resources, delegate);
        createDialog();
    }

    private ResourcesInfoPanel(ResourcesInfoPanelOptions options){
        mOptions = options;
        createDialog();
    }

    private void createMainDialog(){
        dialog().setContentView(R.layout.resources_info_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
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

        // Rebuilds the rows on each NotifyUpdateWindows message so owned counts stay current; the
        // observer is removed on dismissal.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            public void onMessage(Object arg1, Object arg2) {
                update();
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);
    }

    private void setupButtons(){
        Button button = (Button)dialog().findViewById(R.id.build_but);

        // A null actionText keeps the label from the layout.
        if(mOptions.actionText != null){
            button.setText(mOptions.actionText);
        }

        button.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {

               // The dialog is dismissed before the action runs. Without a delegate, placement is
               // queued onto the OpenGL render thread with queueEvent; with one, onAction runs
               // directly in the click handler.
               dialog().dismiss();

               if(mOptions.delegate == null){
                   GLSurfaceView openGLView = CCDirector.sharedDirector().getOpenGLView();
                   openGLView.queueEvent(new Runnable() {
                       @Override
                       public void run() {
                           actionBuild(_buildingName);
                       }
                   });
               }
               else{
                   mOptions.delegate.onAction();
               }
           }
        });

        // The close and cancel buttons both go through actionCancel.
        button = (Button)dialog().findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        button = (Button)dialog().findViewById(R.id.cancel_but);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });
    }

    private void setupWindow(){
        TextView titleView = (TextView) dialog().findViewById(R.id.title);
        TextView infoTextView = (TextView) dialog().findViewById(R.id.info_text);

        titleView.setText(mOptions.title);
        infoTextView.setText(mOptions.text);

        // Only a non-null option icon enables the image; the bitmap comes from the building's own
        // icon by name when one is known, else from the option icon, and a load failure leaves the image empty.
        if(mOptions.icon != null) {

            ImageView image = (ImageView) dialog().findViewById(R.id.image);
            try {
                Bitmap bitmap = _buildingName != null
                        ? AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_buildingName))
                        : ServiceLocator.getContentService().getImage(mOptions.icon);
                image.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //调整资源状态
    private void update(){
        //检测资源状态
        if(mOptions.resources == null)
            return;

        // Rows follow resourcesOrder when it is non-empty; otherwise the resources keys are sorted
        // ascending by StaticInfo.getResourceMoney2Cost. If resources is null, nothing is drawn.
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.resources);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        // Clearing first makes each repeated call replace the rows rather than append to them.
        layout.removeAllViews();

        ArrayList<String> resourceKeys;

        if(mOptions.resourcesOrder != null && mOptions.resourcesOrder.size() != 0) {
            resourceKeys = mOptions.resourcesOrder;
        }
        //字符串排序
        else {
            resourceKeys = new ArrayList<String>();
            for(String key: mOptions.resources.keySet()){
                resourceKeys.add(key);
            }

            Collections.sort(resourceKeys, new Comparator<String>() {
                public int compare(String a, String b) {
                    return StaticInfo.getResourceMoney2Cost(a) - StaticInfo.getResourceMoney2Cost(b);
                }
            });
        }

        for(int i = 0; i < resourceKeys.size(); ++i) {
            String key = resourceKeys.get(i);
          {
                int countNeeded = AndroidHelpers.getIntValue(mOptions.resources.get(key));
                // A resource that needs 0 gets no row.
                if(countNeeded == 0)
                    continue;

                View v = inflater.inflate(R.layout.resources_button, layout, false);

                RelativeLayout buttonView = (RelativeLayout) v.findViewById(R.id.buy);
                ImageView imageView = (ImageView) v.findViewById(R.id.resource);
                TextView captionView = (TextView) v.findViewById(R.id.caption);
                TextView textView = (TextView) v.findViewById(R.id.text);

                final String name = key;

                imageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + resourceManager.resourceIconLarge(name)));
                captionView.setText(Game.getStringById(resourceManager.resourceNameId(name)));
                String count;

                // The owned amount is truncated to int. Enough owned shows the collected string in
                // green; otherwise the text is "owned/needed" in red, e.g. 2 owned of 5 gives
                // "2/5".
                int availability = (int) resourceManager.resourceCount(name);

                if(availability >= countNeeded){
                    count = CCDirector.theApp.getResources().getString(R.string.resource_collected);
                    textView.setTextColor(Color.argb(0xFF, 0, 153, 0));
                }
                else {
                    count = availability + "/" + countNeeded;
                    textView.setTextColor(Color.argb(0xFF, 220, 20, 60));
                }

                textView.setText(count);
                // The shortfall is captured for the click: 5 needed with 2 owned gives 3, which is
                // passed to buy(). At 0 or below the click does nothing.
                final int dist = countNeeded - availability;

                buttonView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (dist > 0) {

                            buy(name, dist);
                        }
                    }
                });
                layout.addView(v);
            }
        }
    }


    /**
     * availableSpace is the row's shortfall. The amount offered is the smaller of it and the count
     * affordable for the resource's money type: a shortfall of 3 with a max of 10 offers 3, and
     * with a max of 2 offers 2. A max of 0 or less sets isActive and opens nothing.
     */
    private void buy(String id, final int availableSpace)
    {
        // Both StaticInfo calls run on every tap, before the isActive check.
        StaticInfo.instance();
        StaticInfo.resourcesShop();

        if(isActive)
            return;
        else
        {
            // The resource's money type sets both the affordability limit and the slider's
            // currency.
            int moneyType = StaticInfo.getResourceMoney2Cost(id);
            ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
            int maxCount = resourceManager.getMaxResourceCountDueThePrice(moneyType);

            if(maxCount<=0){
                isActive = true;
                return;
            }

            int count = (maxCount>=availableSpace)?availableSpace:maxCount;
            SliderWindow.show(id, moneyType, count, count);
        }
    }


    /**
     * Plays the click sound and dismisses; cleanup happens in the dismiss listener.
     */
    private void actionCancel(){
    	SoundSystem.playSound(R.raw.mouse_click);
    	dialog().dismiss();
    }

    /**
     * Checks and places the building named by _buildingName. If construction isn't allowed, it
     * returns silently with no sound. Otherwise it hides the shop and valentine windows, then
     * posts ActionPlaceBuilding with the name as the second argument.
     */
    private void actionBuild(String buildingName){

        boolean canConstruct = ServiceLocator.getMap().getController().canConstructBuildingByName(_buildingName);
        if(!canConstruct)
        {
            return;
        }

        SoundSystem.playSound(R.raw.mouse_click);
        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
        NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, _buildingName);

    }

    /**
     * Plain holder of panel content, read by setupButtons, setupWindow and update. The
     * five-argument constructor leaves resourcesOrder null, so rows are sorted by cost, and
     * actionText is set only by direct assignment.
     */
    public static class ResourcesInfoPanelOptions{
        public String text;
        public String title;
        public String icon;
        public HashMap<String, Object> resources;
        public String actionText;
        public ResourcesInfoPanelDelegate delegate;
        public ArrayList<String> resourcesOrder;

        public ResourcesInfoPanelOptions(String text, String title, String icon, HashMap<String, Object> resources, ResourcesInfoPanelDelegate delegate){
            this.text = text;
            this.title = title;
            this.icon = icon;
            this.resources = resources;
            this.delegate = delegate;
        }

        public ResourcesInfoPanelOptions(String text, String title, String icon, HashMap<String, Object> resources, ArrayList<String> resourcesOrder, ResourcesInfoPanelDelegate delegate){
            this.text = text;
            this.title = title;
            this.icon = icon;
            this.resources = resources;
            this.resourcesOrder = resourcesOrder;
            this.delegate = delegate;
        }
    }

    /**
     * When the options carry a delegate, onAction is called after the dialog is dismissed, in
     * place of building placement.
     */
    public static interface ResourcesInfoPanelDelegate{
        public void onAction();
    }
}
