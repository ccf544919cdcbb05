/*
 * Shows a modal event window with a countdown, the resources and chain of buildings an event asks
 * for, and a button that claims the event's reward building. show posts the constructor to the
 * OpenGL view, and a static flag keeps a second window from opening while one exists.
 * createLandScapeDialog reads the event's config map from StaticInfo, starts a one-second timer
 * that counts mTime down and closes the dialog at zero, and calls constructWindow to fill every
 * view from that config. constructWindow runs again whenever a resource purchase in SliderWindow
 * reports back, so it rebuilds its lists from scratch. Every dismissal goes through dismiss, which
 * clears the flag, stops the timer and unregisters the close observer.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.network.BirthdayBasketEventHandler;
import com.garsanex.android.island.network.Easter15EventHandler;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.Patrick15EventHandler;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Dialog whose content is driven by an event config entry named by the event string passed to
 * show.
 */
public class Thanksgiving14Window extends  WindowDialog {
    /**
     * Holds the constructor arguments so createLandScapeDialog can read them after createDialog is
     * called.
     */
    private Params  mParams;
    /**
     * Registered in createLandScapeDialog and removed again in dismiss; while registered, an
     * "ActionHideShop" notification closes this window.
     */
    private NotificationObserver mCloseWindowObserver = null;
    /**
     * Single-thread timer. updateTimer sets it to null after shutting it down at zero, which is
     * why dismiss checks for null before shutting it down.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView mTimerText;

    private String          mEventName;
    private HashMap<String, Object> mEventConfig;

    /**
     * Seconds left before the window closes itself. updateTimer decrements it and never lets it
     * drop below 0.
     */
    private int mTime;


    /**
     * The flag is set before posting, so a second call that arrives before the window is built
     * still returns early. It is cleared only by initDialogFail or dismiss.
     */
    public static void show(int _time, String  _event) {
        if (sShow)
            return;
        sShow = true;

        // Construction is posted to the GL view's queue rather than run on the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new Thanksgiving14Window(_time, _event);
            }
        });
    }

    /**
     * Clears the flag so that a later show call can try again after a failed build.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();

        sShow = false;
    }


    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.halloween_14_window);
        // Closing through the close button, the observer or the timer all end here, so the
        // executor and observer are released on every path.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        mEventName = mParams._event;
        // Keys read from this map later include bottom_panel, bottom_panel_properties, title_text,
        // main_text, reward_building, resources, buildings, marginResourcesView and
        // event_condition_warning.
        mEventConfig = (HashMap)StaticInfo.instance().getEventsConfig().get(mEventName);

        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });
        mCloseWindowObserver = new NotificationObserver("ActionHideShop") {
            @Override
            public void onMessage(Object sender, Object param)
            {
                if (dialog() != null)
                    dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mCloseWindowObserver);

        // updateTimer runs once right away, so the first value shown is one less than the passed
        // time. For example, _time 120 shows 119, and each tick after that subtracts one more.
        mTime = mParams._time;
        mTimerText = (TextView)dialog().findViewById(R.id.clockText);
        updateTimer();

        // The first tick comes 1000 ms after scheduling, then every 1000 ms. Ticks run on the
        // executor thread, so updateTimer posts every view change to the UI thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        constructWindow();

        dialog().show();
    }

    public Thanksgiving14Window(int _time, String _event ) {
        mParams = new Params(_time, _event);
        createDialog();
    }

    /**
     * Decrements and clamps mTime. At zero it posts shutdown and dismissal and returns without
     * touching the text. Otherwise it posts a text update. For example, mTime 1 becomes 0 and
     * closes the window. Because of the clamp, any tick that still fires before shutdown also
     * lands in the zero branch.
     */
    private void updateTimer() {
        mTime--;
        mTime = Math.max(mTime, 0);
        if (mTime == 0) {
            Activity activity = CCDirector.sharedDirector().getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clearing mExecutor here lets dismiss, which runs from the dismiss
                        // listener, skip a second shutdown.
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        dialog().dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        Activity activity = CCDirector.sharedDirector().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mTime is read when the UI thread runs this, not when it was posted.
                mTimerText.setText(Helpers.timeStrSecond(mTime));
            }
        });
    }

    /**
     * Fills every view from mEventConfig. Both list layouts are emptied first because the
     * SliderWindow callback calls this again on an open window, and without the clear the cells
     * would be doubled.
     */
    private void constructWindow() {

        LinearLayout    resourcesLayout = (LinearLayout)dialog().findViewById(R.id.resourcesLinearLayout);
        LinearLayout    buildingsLayout = (LinearLayout)dialog().findViewById(R.id.buildingLinearLayout);
        resourcesLayout.removeAllViews();
        buildingsLayout.removeAllViews();

        final Button newBuildingButton = (Button)dialog().findViewById(R.id.btn_first);


        ImageView bottomImage = (ImageView)dialog().findViewById(R.id.bottomImage);
        // Any failure while loading the bottom panel image or applying its margins is caught and
        // printed, and the rest of the window still gets built.
        try {
            String imageName = ((String) mEventConfig.get("bottom_panel")) + ".png";
            Bitmap image = ServiceLocator.getContentService().getImage(imageName);
            bottomImage.setImageBitmap(image);
            bottomImage.setVisibility(View.VISIBLE);

            HashMap buttonProperties = (HashMap) mEventConfig.get("bottom_panel_properties");
            if (buttonProperties != null) {

                // Building RelativeLayout params from the views' current params keeps width and
                // height, but rules set in the layout file are not carried over. That is why the
                // image re-adds ALIGN_PARENT_BOTTOM.
                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(newBuildingButton.getLayoutParams());
                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(bottomImage.getLayoutParams());

                // Margins in the config are in dp and are turned into pixels by the screen
                // density. The compound int *= float truncates, so 7 dp at density 1.5 gives 10.5,
                // which becomes 10 px.
                float density = CCDirector.theApp.getResources().getDisplayMetrics().density;

                int bottomMargin = AndroidHelpers.getIntValue(buttonProperties.get("img_bottom_margin"));
                bottomMargin *= density;
                imageLayoutParams.bottomMargin = bottomMargin;
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


                int leftMargin = AndroidHelpers.getIntValue(buttonProperties.get("btn_left_margin"));
                leftMargin *= density;
                buttonLayoutParams.leftMargin = leftMargin;

                int rightMargin = AndroidHelpers.getIntValue(buttonProperties.get("btn_right_margin"));
                rightMargin *= density;
                buttonLayoutParams.rightMargin = rightMargin;

                int topMargin = AndroidHelpers.getIntValue(buttonProperties.get("btn_top_margin"));
                topMargin *= density;
                buttonLayoutParams.topMargin = topMargin;

                newBuildingButton.setLayoutParams(buttonLayoutParams);
                bottomImage.setLayoutParams(imageLayoutParams);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The title and body texts are string ids looked up through Game.getStringById.
        TextView titleText = (TextView) dialog().findViewById(R.id.titleText);
        TextView mainText = (TextView)dialog().findViewById(R.id.mainText);
        titleText.setText(Game.getStringById((String) mEventConfig.get("title_text")));
        mainText.setText(Game.getStringById((String) mEventConfig.get("main_text")));

        mainText.setGravity(Gravity.CENTER_VERTICAL);

        ImageView rewardImage = (ImageView)dialog().findViewById(R.id.rewardImage);
        // The reward building name is used for the reward icon, the info button, the canBuild
        // check and the claim click.
        final String reward = (String)mEventConfig.get("reward_building");
        try {
            rewardImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(reward)));
        }catch (Exception e) {
            e.printStackTrace();
        }

        final ImageView patrickHintButton = (ImageView) dialog().findViewById(R.id.leprechaun_button);

        // The hint button is only set up for these two event names. For any other event it keeps
        // the visibility it has in the layout. For these two events it is hidden when no matching
        // event is active.
        if (mEventName.equals("patricks_day15")) {
            Event e = ServiceLocator.getEvents().getActiveEventByType("patricks_day15");
            if (e != null) {
                final Patrick15EventHandler handler = (Patrick15EventHandler) e.handler();
                patrickHintButton.setVisibility(View.VISIBLE);

                if (handler.needHintButtonAnimation()) {
                    // Pulses the button from full size to 70% around its centre, 750 ms each way,
                    // reversing forever until the button is clicked.
                    ScaleAnimation anim = new ScaleAnimation(1, 0.7f, 1, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(750);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.REVERSE);
                    patrickHintButton.setAnimation(anim);
                }

                patrickHintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click stops the pulse, shows the handler's hint for the current stage
                        // and reports the click back to the handler.
                        if (patrickHintButton.getAnimation() != null) {
                            patrickHintButton.clearAnimation();
                        }
                        handler.showCurrentStageHint();
                        handler.setButtonAnimationClicked();
                    }
                });
            } else {
                patrickHintButton.setVisibility(View.INVISIBLE);
            }
        } else if (mEventName.equals("easter15")) {
            // Easter reuses the same button with an egg image, wired the same way to its own
            // handler.
            patrickHintButton.setImageResource(R.drawable.egg);
            Event e = ServiceLocator.getEvents().getActiveEventByType("easter15");
            if (e != null) {
                final Easter15EventHandler handler = (Easter15EventHandler) e.handler();
                patrickHintButton.setVisibility(View.VISIBLE);

                if (handler.needHintButtonAnimation()) {
                    ScaleAnimation anim = new ScaleAnimation(1, 0.7f, 1, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(750);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.REVERSE);
                    patrickHintButton.setAnimation(anim);
                }

                patrickHintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (patrickHintButton.getAnimation() != null) {
                            patrickHintButton.clearAnimation();
                        }
                        handler.showCurrentStageHint();
                        handler.setButtonAnimationClicked();
                    }
                });
            } else {
                patrickHintButton.setVisibility(View.INVISIBLE);
            }
        }

        ImageView buildingInfoButton = (ImageView)dialog().findViewById(R.id.rewardInfoImage);
        // Opens InfoWindow for the reward building with its map object info.
        buildingInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap info = ServiceLocator.getMapObjectInfo().info(reward);
                InfoWindow.show(reward, true, null, null, null, false, false, false, null,null,null, info);
            }
        });

        // One resource cell per name in the config's resources list. The index is passed but
        // getResourceView does not use it.
        int i = 0;
        ArrayList lst = (ArrayList)mEventConfig.get("resources");
        for (Object obj: lst) {
            View v = getResourceView((String)obj, i++);
            resourcesLayout.addView(v);
        }

        // An optional dp margin is applied on both sides of the resource scroll view. It is placed
        // below buildingsScrollLayout and centred, replacing its layout-file rules.
        if (mEventConfig.containsKey("marginResourcesView")) {
            HorizontalScrollView resourceLayout = (HorizontalScrollView)dialog().findViewById(R.id.resourcesScrollView);
            RelativeLayout.LayoutParams resourceLayoutParams = new RelativeLayout.LayoutParams(resourceLayout.getLayoutParams());

            float density = CCDirector.theApp.getResources().getDisplayMetrics().density;
            int padding = (int)(AndroidHelpers.getIntValue(mEventConfig.get("marginResourcesView")) * density);
            resourceLayoutParams.setMargins(padding, 0, padding, 0);
            resourceLayoutParams.addRule(RelativeLayout.BELOW, R.id.buildingsScrollLayout);
            resourceLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            resourceLayout.setLayoutParams(resourceLayoutParams);
        }

        // Building cells show a next-stage arrow on every cell but the last. With 3 buildings,
        // indexes 0 and 1 get arrows and index 2 does not. For birthday15 every cell counts as
        // last, so no arrows appear.
        i = 0;
        lst = (ArrayList)mEventConfig.get("buildings");
        for (Object obj: lst) {
            View  v;
            if (mEventName.equals("birthday15"))
                v = getBuildingView((String)obj, i, true);
            else
                v = getBuildingView((String)obj, i, i == lst.size()-1 );
            i++;
            buildingsLayout.addView(v);
        }

        // The building list is captured by the claim click listener below.
        ArrayList buildings = (ArrayList)mEventConfig.get("buildings");
        final boolean canBuild;
        // For birthdayBasket with an active event, building is refused once the cake is built, and
        // otherwise follows checkMaxCount. In every other case building is allowed only while no
        // reward building is counted yet.
        if (mEventName.equals("birthdayBasket")) {
            Event e = ServiceLocator.getEvents().getActiveEventByType(mEventName);
            if (e != null) {
                BirthdayBasketEventHandler bEventHandler = (BirthdayBasketEventHandler)e.handler();
                if (bEventHandler.checkCakeBuilt())
                    canBuild = false;
                else
                    canBuild = ServiceLocator.getMap().getController().checkMaxCount(reward, true);
            } else {
                canBuild = ServiceLocator.getMap().getController().getBuildingCount(reward, true) <= 0;
            }
        } else {
            canBuild = ServiceLocator.getMap().getController().getBuildingCount(reward, true) <= 0;
        }

        // When building is not allowed, the main button reads Close and its click just dismisses
        // the window.
        if (!canBuild) {
            TextView newBuildingButtonText = (TextView)dialog().findViewById(R.id.button1_text);
            newBuildingButtonText.setText(Game.getStringById(R.string.buttonCloseText));
        }
        newBuildingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canBuild) {
                    dialog().dismiss();
                    return;
                }


                // The claim needs every chain building owned at least once, counting the warehouse
                // and the map together. A count that throws is treated as 0.
                boolean isAllOwn = true;
                HashMap itemInfo;
                String buildingName;
                MapService map = ServiceLocator.getMap();
                WarehouseService wh = ServiceLocator.getWarehouse();
                for (Object obj: buildings) {
                    buildingName = (String)obj;
                    int res;
                    try {
                        res = wh.countBuildingsByName(buildingName) + map.countBuildingsByName(buildingName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        res = 0;
                    }
                    if (res < 1) {
                        isAllOwn = false;
                        break;
                    }
                }


                // The claim also needs at least the required amount of each resource in the
                // reward's resources map. If that map is absent, there is no resource condition.
                itemInfo = ServiceLocator.getMapObjectInfo().info(reward);
                boolean canReady = true;
                HashMap resources = (HashMap)  itemInfo.get("resources");
                if (resources != null) {
                    String resourcesName;
                    long    requireCount;
                    Iterator<String> iterator = resources.keySet().iterator();

                    while (iterator.hasNext())
                    {
                        resourcesName = iterator.next();
                        requireCount = AndroidHelpers.getIntValue(resources.get(resourcesName));
                        if (ServiceLocator.getProfileState().getResourceManager().resourceCount(resourcesName)  < requireCount)
                        {
                            canReady = false;
                            break;
                        }
                    }
                }

                // On success the reward's InfoWindow opens, and for birthdayBasket the active
                // handler's options are marked rewardBuildingTaken. If either condition fails, the
                // event's warning text is shown instead.
                if (isAllOwn && canReady)
                {
                    InfoWindow.show(reward);

                    if (mEventName.equals("birthdayBasket")) {
                        Event e = ServiceLocator.getEvents().getActiveEventByType(mEventName);
                        if (e != null) {
                            BirthdayBasketEventHandler bEventHandler = (BirthdayBasketEventHandler) e.handler();
                            bEventHandler.options().put("rewardBuildingTaken", true);
                        }
                    }
                    return;
                }
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById((String)mEventConfig.get("event_condition_warning")), Game.getStringById(R.string.buttonOkText), null);
            }
        });

    }

    /**
     * Clears the show guard so the window can be opened again, stops the timer if it is still
     * running and unregisters the observer before discard.
     */
    private void dismiss() {
        sShow = false;
        if (mExecutor != null)
            mExecutor.shutdownNow();
        NotificationCenter.defaultCenter().removeObserver(mCloseWindowObserver);
        discard();
    }


    /**
     * Builds one resource cell showing its icon and current/required count. The count is green
     * with a check mark when enough is held and red without one otherwise. Tapping the cell or its
     * info icon opens SliderWindow to buy the resource.
     */
    private View getResourceView(String  _resource, int i) {
        LayoutInflater infalInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View   resourceView = infalInflater.inflate(R.layout.halloween_14_resource_cell, null, false);
        ImageView imageView = (ImageView)resourceView.findViewById(R.id.resourceImage);
        ImageView infoButton = (ImageView)resourceView.findViewById(R.id.infoImage);
        ImageView panelCheckImage = (ImageView)resourceView.findViewById(R.id.panelCheck);

        try {
            // The icon path is "icons/" plus the resource's icon name. If it fails to load, or the
            // image is null, the cell keeps its default image.
            String resourceIcon = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(_resource);
            Bitmap image = ServiceLocator.getContentService().getImage(resourceIcon);
            if (image != null)
                imageView.setImageBitmap(BitmapHelpers.cropTransparent(image));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView textView = (TextView) resourceView.findViewById(R.id.countText);
        long currentCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(_resource);
        String rewardBuilding = (String)mEventConfig.get("reward_building");
        // The required amount comes from the reward building's resources map. For example, holding
        // 3 of 5 shows "3/5" in red and hides the check.
        long requiredCount = AndroidHelpers.getIntValue(((HashMap)ServiceLocator.getMapObjectInfo().info(rewardBuilding).get("resources")).get(_resource));
        if (currentCount >= requiredCount) {
            textView.setTextColor(Color.parseColor("#30D451"));
            panelCheckImage.setVisibility(View.VISIBLE);
        }
        else {
            textView.setTextColor(Color.parseColor("#ec3a36"));
            panelCheckImage.setVisibility(View.INVISIBLE);
        }
        textView.setText(currentCount + "/" + requiredCount);

        // The price and the largest affordable amount are computed once, when the cell is built.
        final int price = StaticInfo.getResourceMoney2Cost(_resource);
        final int maxcount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);



        // After a purchase, the whole window is rebuilt on the UI thread so every count and check
        // reflects the new totals.
        SliderWindow.OnClickListener   listener = new SliderWindow.OnClickListener() {
            @Override
            public void onClick() {
                Activity activity = CCDirector.sharedDirector().getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        constructWindow();
                    }
                });
            }
        };

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount offered is required minus current, so for 3 of 5 the slider starts at
                // 2.
                SliderWindow.show(_resource, price, (int) (requiredCount - currentCount), maxcount, 2, listener);
            }
        });

        resourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SliderWindow.show(_resource, price, (int) (requiredCount - currentCount), maxcount, 2, listener);
            }
        });


        return resourceView;
    }


    /**
     * Builds one cell of the building chain with its icon, name and ownership state. The index
     * parameter is not used.
     */
    private View getBuildingView(String _building, int i, boolean isLast) {
        LayoutInflater infalInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View   buildingView = infalInflater.inflate(R.layout.halloween_14_building_cell, null, false);

        ImageView bgImage = (ImageView)buildingView.findViewById(R.id.bgBuildingImage);
        ImageView nextStageImage = (ImageView)buildingView.findViewById(R.id.nextStageImage);

        TextView topText = (TextView)buildingView.findViewById(R.id.panelTopText);
        TextView bottomText = (TextView)buildingView.findViewById(R.id.panelBottomText);

        if (!isLast)
            nextStageImage.setVisibility(View.VISIBLE);
        else
            nextStageImage.setVisibility(View.GONE);

        RelativeLayout mainLayout = (RelativeLayout)buildingView.findViewById(R.id.mainLayout);


        try {
            bgImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_building)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        topText.setText(Game.getStringById(_building));


        // A building counts as owned when the warehouse and map counts together are above zero. A
        // count that throws is treated as 0.
        boolean  isOwn = false;
        int count = 0;

        MapService map = ServiceLocator.getMap();
        WarehouseService wh = ServiceLocator.getWarehouse();

        try {
            count = wh.countBuildingsByName(_building) + map.countBuildingsByName(_building);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }

        if (count > 0)
            isOwn = true;


        if (isOwn) {
            bottomText.setTextColor(Color.parseColor("#30D451"));
            bottomText.setText(Game.getStringById(R.string.build_ready));
        }
        else {
            bottomText.setTextColor(Color.parseColor("#9e0404"));
            bottomText.setText(Game.getStringById(R.string.buildItText));
        }

        // Only cells for buildings not yet owned react to taps, opening InfoWindow with flags for
        // buying what is missing.
        if (!isOwn) {
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clone is shallow, so the nested resources map is still the shared one.
                    // Only the top-level puts below go to the copy.
                    HashMap itemInfo = (HashMap) ServiceLocator.getMapObjectInfo().info(_building).clone();

                    if (itemInfo.containsKey("resources")) {
                        HashMap resources = (HashMap) itemInfo.get("resources");
                        Iterator i = resources.keySet().iterator();
                        while (i.hasNext()) {
                            String key = (String) i.next();
                            // Each resource held in smaller amount than needed is looked up by
                            // name in StaticInfo's resource price list.
                            long need = AndroidHelpers.getLongValue(resources.get(key));
                            long has = ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
                            if (has < need) {
                                boolean found = false;
                                for (Object obj : (ArrayList) StaticInfo.resourcesPrice()) {
                                    HashMap resourcePrice = (HashMap) obj;
                                    if (String.valueOf(resourcePrice.get("name")).equals(key)) {
                                        found = true;
                                        break;
                                    }
                                }
                                // Missing resources that cannot be bought must not open the shop
                                if (!found) {
                                    itemInfo.put("doNotOpenShop", true);
                                }
                            }
                        }
                    }

                    // Set for every tap, whatever the resource checks above found.
                    itemInfo.put("buyingFabricResourcesAllowed", true);

                    InfoWindow.show(_building, false, null, null, null, false, false, false, null, null, null, itemInfo);
                }
            });
        }

        return buildingView;
    }


    /**
     * Static, so the one-window guard holds across all instances.
     */
    private static boolean sShow = false;



    /**
     * Plain holder for the remaining seconds and the event name passed to the constructor.
     */
    private class Params {
        public int      _time;
        public String    _event;

        public Params(int time, String event) {
            _time = time;
            _event = event;
        }

    };


}
