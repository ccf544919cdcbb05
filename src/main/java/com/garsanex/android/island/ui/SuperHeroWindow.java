/*
 * Shows the superhero event window: a dialog listing the resources an event step requires, with
 * the player's current counts, a buy shortcut per missing resource, an action button and, in
 * building mode, a countdown to the event's end. It has two modes, chosen by the static isOnlyName
 * flag that each constructor sets before calling createDialog. In options mode the caller supplies
 * text, title, icon, resources and delegate. In building mode createLandScapeDialog builds those
 * options itself from the building's map info, the comic store's stage and the event's price list.
 * A static showed flag lets only one window exist at a time; it is cleared on dismiss, on init
 * failure and when building info is missing. Timer ticks run on a one-thread executor and push
 * label changes to the UI thread.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.ComicsBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;

public class SuperHeroWindow extends WindowDialog
{

    /**
     * Superhero event description, read once when the class loads; its "price" entry is a list of
     * maps, each holding a "resource" name and a "count".
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get("superhero");

    /**
     * Guards every show() overload so a second request is ignored while a window is pending or
     * open; the dismiss listener, initDialogFail and the missing-building-info path reset it.
     */
    private static boolean showed = false;
    /**
     * Static, so the last constructor to run decides the mode that createLandScapeDialog takes.
     */
    private static boolean isOnlyName = false;

    /**
     * Stage of the comic store step: -1 attaches the build action, 0 upgrade, 1 congratulations;
     * the -2 default matches none of them, so the build button gets no listener from setupButtons.
     */
    private int mCurrentStage = -2;
    private String buildingName;

    private ResourcesInfoPanelOptions mOptions;

    private NotificationObserver mNotifyUpdateWindowObserver;



    /**
     * Caller-supplied window content; actionText is not set by the constructor, so it stays null
     * and the button keeps its layout text unless the caller assigns it afterwards.
     */
    public static class ResourcesInfoPanelOptions
    {
        public String text;
        public String title;
        public String icon;
        public HashMap<String, Object> resources;
        public String actionText;
        public ResourcesInfoPanelDelegate delegate;

        public ResourcesInfoPanelOptions(String _text, String _title, String _icon, HashMap<String, Object> _resources, ResourcesInfoPanelDelegate _delegate)
        {
            text = _text;
            title = _title;
            icon = _icon;
            resources = _resources;
            delegate = _delegate;
        }
    }

    /**
     * When set, the action button calls it after dismissing the dialog, in place of the built-in
     * build, upgrade or congratulations behaviour.
     */
    public interface ResourcesInfoPanelDelegate
    {
        void onAction();
    }

    private SuperHeroWindow(ResourcesInfoPanelOptions opt)
    {
        mOptions = opt;
        isOnlyName = false;
        createDialog();
    }

    private SuperHeroWindow(String building, int currentStage)
    {
        buildingName = building;
        mCurrentStage = currentStage;
        isOnlyName = true;
        createDialog();
    }

    /**
     * Building-mode entry point: the window resolves its own text, icon, cost and timer from
     * currentStage and building.
     */
    public static void show(final String building, final int currentStage)
    {
        if (showed)
            return;

        showed = true;

        // Creation is deferred to the OpenGL view's message queue, and showed is set before that,
        // so calls made in the meantime are already rejected.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new SuperHeroWindow(building, currentStage);
            }
        });
    }


    private SuperHeroWindow(String text, String title, String icon, HashMap<String, Object> resources, ResourcesInfoPanelDelegate delegate)
    {

        mOptions = new ResourcesInfoPanelOptions(text, title, icon, resources, delegate);
        isOnlyName = false;
        createDialog();
    }

    public static void show(final String text, final String title, final String icon, final HashMap<String, Object> resources, final ResourcesInfoPanelDelegate delegate)
    {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new SuperHeroWindow(text, title, icon, resources, delegate);
            }
        });
    }

    public static void show(final ResourcesInfoPanelOptions options)
    {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new SuperHeroWindow(options);
            }
        });
    }

    private TextView mTimerView;

    /**
     * Seconds left until the event ends; boxed, and it stays null in options mode or when no
     * superhero event is active, because the timer is only set up in building mode with an active
     * event.
     */
    private Long mTimer;
    /**
     * Event activation time in seconds (activationTime() is divided by 1000); together with
     * mTimeEnd it gives the full event length used for the colour threshold.
     */
    private long mTimeStart;
    private long mTimeEnd;

    /**
     * Hides both the countdown text and the clock icon; used when no event is active and when the
     * countdown reaches zero.
     */
    private void hideTimer() {
        View timeText = dialog().findViewById(R.id.timerTextView);
        timeText.setVisibility(View.GONE);
        View clockIcon = dialog().findViewById(R.id.clock);
        clockIcon.setVisibility(View.GONE);
    }

    /**
     * Releases the single-window guard so a later show() can try again after creation fails.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // Options mode only lays out the supplied content; building mode also registers for
        // refreshes, derives the content and may start the countdown.
        if (!isOnlyName) {
            createMainDialog();
            setupButtons();
            setupWindow();
            update();
            dialog().show();
        } else {

            // Re-runs update() whenever "NotifyUpdateWindows" is posted, so the have/need rows
            // follow resource changes while the window is open; the dismiss listener removes it.
            mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {

                @Override
                public void onMessage(Object arg0, Object arg1) {
                    SuperHeroWindow.this.update();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

            createMainDialog();

            HashMap<String, Object> desc = ServiceLocator.getMapObjectInfo().info(buildingName);
            // The dialog content is already set but the dialog is never shown on this path, so
            // showed is cleared and the observer removed here.
            if (desc == null) {
                showed = false;
                NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                return;
            }

            Resources resource = CCDirector.sharedDirector().getActivity().getResources();
            String text;

            // -1 means the building is not yet built and gets the first text; every other stage
            // uses the second.
            if (mCurrentStage == -1) {
                text = resource.getString(R.string.superhero_window_text1);
            } else {
                text = resource.getString(R.string.superhero_window_text2);
            }

            String title;

            title = resource.getString(R.string.superhero_event_name);

            String icon = "icons/" + (String) desc.get("icon");
            HashMap<String, Object> resources = new HashMap<String, Object>();

            // The event cost is listed only when the comic store exists and its stage is above -1;
            // otherwise resources stays empty and update() adds no rows.
            ComicsBuilding comicsBuilding = (ComicsBuilding) ServiceLocator.getMap().getBuildings().get("comic_book_store");

            if (comicsBuilding != null) {
                if (comicsBuilding.getStage() > -1) {

                    ArrayList<HashMap<String, Object>> events = (ArrayList<HashMap<String, Object>>) sEventDesc.get("price");

                    for (int j = 0; j < events.size(); j++) {
                        resources.put((String) events.get(j).get("resource"), events.get(j).get("count"));
                    }
                }
            }

            // Null delegate, so the button listeners take their built-in branches (actionBuild,
            // upgradeForResources or the alert).
            mOptions = new ResourcesInfoPanelOptions(text, title, icon, resources, null);


            setupButtons();
            setupWindow();
            update();

            Event ev = ServiceLocator.getEvents().getActiveEventByType("superhero");

            if (ev == null) {
                hideTimer();
            } else {

                // timeEnd() is treated as seconds, so with timeEnd 1,000,000 and a clock of
                // 999,000 seconds, mTimer starts at 1000 and the first updateTimer call shows 999.
                mTimer = ev.timeEnd() - (System.currentTimeMillis() / 1000);
                mTimeStart = (ev.activationTime() / 1000);
                mTimeEnd = ev.timeEnd();
                updateTimer();
                // One worker thread calls updateTimer every second after a one-second delay; it is
                // shut down when the countdown hits zero or when the dialog is dismissed.
                mExecutor = new ScheduledThreadPoolExecutor(1);
                mExecutor.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        updateTimer();
                    }
                }, 1000, 1000, TimeUnit.MILLISECONDS);
            }

            dialog().show();
        }

    }

    /**
     * Shared by both modes: sets the layout and wires the dismiss and show listeners.
     */
    private void createMainDialog() {
        dialog().setContentView(R.layout.superhero_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleanup runs on the GL thread: it stops the timer executor, releases the
                // single-window guard, drops the refresh observer and discards the window.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mExecutor != null)
                                mExecutor.shutdownNow();
                        } catch (Exception e) {
                        }
                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        discard();
                    }
                });
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
    }

    /**
     * Binds the action button by stage and the close and info buttons; it reads mOptions, so in
     * building mode it must run after the options are built.
     */
    private void setupButtons() {
        Button buildBut = (Button) dialog().findViewById(R.id.build_but);
        if (mOptions.actionText != null) {
            buildBut.setText(mOptions.actionText);
        }

        // Dismisses first, then runs actionBuild on the GL thread, because actionBuild reads map
        // state and may post placement notifications.
        View.OnClickListener build = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();

                if (mOptions.delegate == null) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            actionBuild(buildingName);
                        }
                    });
                }
                else {
                    mOptions.delegate.onAction();
                }
            }
        };

        View.OnClickListener upgrade = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();

                // Unlike build, this runs upgradeForResources directly on the click thread,
                // without queueing to the GL thread.
                if (mOptions.delegate == null) {
                    ComicsBuilding comicsBuilding = (ComicsBuilding) ServiceLocator.getMap().getBuildings().get("comic_book_store");
                    comicsBuilding.upgradeForResources();

                }
                else {
                    mOptions.delegate.onAction();
                }
            }
        };

        View.OnClickListener congrats = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();

                if (mOptions.delegate == null) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            AlertLayer.showAlert("Congratulations", "You have successfully built the main event building.", "OK", null);
                        }
                    });

                }
                else {
                    mOptions.delegate.onAction();
                }
            }
        };

        // Only stages -1, 0 and 1 attach a listener; any other value leaves the build button
        // without one.
        switch (mCurrentStage)
        {
            case -1:
                buildBut.setOnClickListener(build); break;

            case 0:
                buildBut.setOnClickListener(upgrade); break;

            case 1:
                buildBut.setOnClickListener(congrats); break;
        }

        Button cancelBut = (Button) dialog().findViewById(R.id.but_close);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button cancelBut1 = (Button) dialog().findViewById(R.id.cancel_but);
        cancelBut1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        ((Button) dialog().findViewById(R.id.info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the info window for buildingName, which is null in options mode.
                InfoWindow.show(buildingName, true);
            }
        });

    }

    private void setupWindow() {

        TextView title = (TextView) dialog().findViewById(R.id.title);
        TextView infoText = (TextView) dialog().findViewById(R.id.info_text);
        TextView plashkaText = (TextView) dialog().findViewById(R.id.resources_text);
        final TextView timerText = (TextView) dialog().findViewById(R.id.timerTextView);

        plashkaText.setText(CCDirector.sharedDirector().getActivity().getString(R.string.superhero_window_plashka_text1));
        // The caption above the resource rows is kept only for stage -1, the not-yet-built case.
        if (mCurrentStage != -1) {
            plashkaText.setVisibility(View.GONE);
        }

        title.setText(mOptions.title);
        infoText.setText(mOptions.text);

        // mOptions.icon only decides whether an image is loaded; the bitmap always comes from the
        // comic_book_store building icon, and decode errors are printed and the image is left as
        // it is.
        if (mOptions.icon != null) {
            try {
                ImageView image = (ImageView) dialog().findViewById(R.id.image);
                Bitmap buildingInfoIcon = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon("comic_book_store"));
                image.setImageBitmap(buildingInfoIcon);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Kept for updateTimer, which sets its text and colour from the UI thread.
        mTimerView = timerText;
    }

    /**
     * Rebuilds one row per required resource, so repeated calls from the refresh observer replace
     * the old rows instead of adding to them.
     */
    private void update() {
        if (mOptions.resources == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout resourcesLayout = (LinearLayout)dialog().findViewById(R.id.resources);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        resourcesLayout.removeAllViews();

        for (final String purch: mOptions.resources.keySet()) {

            int count = AndroidHelpers.getIntValue(mOptions.resources.get(purch));

            // A zero requirement gets no row at all.
            if (count == 0) {
                continue;
            }

            View view = inflater.inflate(R.layout.resources_button, resourcesLayout, false);

            RelativeLayout buy = (RelativeLayout)view.findViewById(R.id.buy);
            ImageView resource = (ImageView)view.findViewById(R.id.resource);
            TextView caption = (TextView)view.findViewById(R.id.caption);
            TextView text = (TextView)view.findViewById(R.id.text);

            String resource_name = resourceManager.resourceIconLarge(purch);

            Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/" + resource_name);
            resource.setImageBitmap(bitmap);

            caption.setText(Game.getStringById(resourceManager.resourceNameId(purch)));

            int haveCount = (int)resourceManager.resourceCount(purch);

            String countStr;

            // Need 10, have 3: the row shows "3/10" in the shortfall colour; have 10 or more: it
            // shows the collected string in the other colour.
            if (haveCount < count) {
                countStr = haveCount + "/" + count;
                text.setTextColor(Color.argb(255, 220, 20, 60));
            } else {
                countStr = CCDirector.theApp.getResources().getString(R.string.resource_collected);
                text.setTextColor(Color.argb(255, 0, 153, 0));
            }

            text.setText(countStr);

            // Missing amount for the buy button: 10 needed and 3 held gives 7; when the player
            // already has enough it is zero or negative and the click does nothing.
            count = count - haveCount;
            final int missingCount = count;

            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (missingCount > 0) {
                        buy(purch, missingCount);
                    }
                }
            });

            resourcesLayout.addView(view);
        }
    }

    /**
     * Opens the purchase slider for one resource, pre-set to the smaller of the missing amount and
     * what the player can afford.
     */
    private void buy(final String res_name, final int count) {

        StaticInfo.instance();

        ArrayList<HashMap<String, Object>> shop = (ArrayList<HashMap<String, Object>>) (ArrayList) StaticInfo.resourcesShop();
        for (HashMap<String, Object> res : shop) {
            if (res.get("name").equals(res_name)) {
                Integer.parseInt((String) res.get("money2"));
                Integer.parseInt((String) res.get("money2"));
                break;
            }
        }

        // The missing amount is recomputed from current counts instead of reusing the value
        // captured when the row was built.
        int haveCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(res_name);
        final int countSlide = (AndroidHelpers.getIntValue(mOptions.resources.get(res_name))-haveCount);

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            @Override
            public void run() {
                int resourceMoney2Cost = StaticInfo.getResourceMoney2Cost(res_name);
                int max = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resourceMoney2Cost);

                // Need 7 more but can afford only 5 gives 5, which is passed to SliderWindow as
                // both the maximum and the starting value.
                int min_max = (max < countSlide) ? max : countSlide;
                SliderWindow.show(res_name, resourceMoney2Cost, min_max, min_max);
            }
        });

    }

    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * True only when every listed resource is held in at least the required amount; returns false
     * at the first shortfall and true for an empty map.
     */
    private boolean checkcondition() {

        for (String res_name: mOptions.resources.keySet()) {

            int count = AndroidHelpers.getIntValue(mOptions.resources.get(res_name));

            int haveCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(res_name);
            if (haveCount < count) {
                return false;
            }
        }
        return true;
    }

    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * Places the event building when it is not on the map yet, or advances the comic store stage
     * when it is.
     */
    private void actionBuild(String bName)
    {
        // The building can only be placed on map index 0; any other map gets a warning alert and
        // nothing else happens.
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
        {
            AlertLayer.showAlert(Game.getStringById("warningTitleText"), Game.getStringById("superhero_building_second_part"), Game.getStringById("buttonOkText"), null);
            return;
        }
        // Looks up buildingName on the current map; absent means it still has to be placed.
        Building building = ServiceLocator.getMap().getBuildings().get(buildingName);
        if (building == null) {
            GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {

                @Override
                public void perform(GL10 gl) {
                    // Placement starts only if the controller allows another copy; the shop and
                    // the valentine window are hidden before the place request is posted.
                    if (ServiceLocator.getMap().getController().checkMaxCount(buildingName)) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                        NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
                        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, buildingName);
                    }
                }
            });
        } else {
            // An existing building only advances when it is a ComicsBuilding; any other type is
            // left unchanged.
            if (building instanceof ComicsBuilding) {
                ((ComicsBuilding) building).nextStage();
            }
        }
    }

    /**
     * One countdown tick, called once on setup and then on the executor thread; the work that
     * touches views is posted to the UI thread.
     */
    private void updateTimer() {
        // Decrements before drawing, then clamps at zero so repeated ticks never go negative.
        mTimer--;
        mTimer = Math.max(mTimer, 0l);

        // At zero the clock views are hidden and the executor is stopped and cleared on the UI
        // thread instead of drawing a label.
        if (mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTimer();
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } else {
            // Colour follows the share of the whole event still left: with an event length of
            // 100,000 s and 30,000 s remaining the percent is 30, which falls in the middle band
            // (above 10, at most 40).
            long eventTimeSec = mTimeEnd - mTimeStart;
            long currentTime = (System.currentTimeMillis() / 1000);
            long diffTime = mTimeEnd - currentTime;
            double percent = (double)diffTime / eventTimeSec * 100;

            ColorStateList colorTimer = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            if (percent > 40) {
                colorTimer = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percent <= 40 && percent > 10) {
                colorTimer = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percent <= 10) {
                colorTimer = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // An end time of zero always forces the middle colour, whatever the percent.
            if (mTimeEnd == 0) {
                colorTimer = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            String timerString = CCDirector.sharedDirector().getActivity().getString(R.string.time_left);

            // Above 86,400 seconds (one day) the Helpers format is used; at or below it the
            // AndroidHelpers format.
            if (mTimer > (24 * 3600))
            {
                timerString = Helpers.timeStr(mTimer.intValue(), true);
            }
            else
            {
                timerString = AndroidHelpers.timeStr(mTimer.intValue());
            }

            final String finalTimerString = timerString;
            final ColorStateList finalColorTimer = colorTimer;
            // The string and colour are final copies so the UI-thread runnable uses this tick's
            // values.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerView.setText(finalTimerString);
                    mTimerView.setTextColor(finalColorTimer);
                }
            });
        }
    }
}
