/*
 * Shows a one-instance dialog for a timed holiday event, listing its stage buildings, the
 * resources each stage needs, and a live countdown. Each static show overload sets a static guard
 * flag and posts construction to the OpenGL view's queue. The constructor keeps its arguments in a
 * Params object, and createLandScapeDialog reads them back to load the event's plist form, wire
 * the buttons, build the rows through cells, start a one-second timer executor and register two
 * notification observers. The dismiss listener stops the executor, clears the guard and removes
 * both observers, so one dismissal is the only teardown path.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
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
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class HolidayProgressWindow2 extends WindowDialog {

    /**
     * Static event id, overwritten by every show call and used as the prefix of localized string
     * keys such as _event + "DayTitle".
     */
    private static String _event;
    private Params mParams;
    /**
     * Parallel lists filled from the event plist: row i pairs building i with resource i, the
     * resource needed to reach building i+1.
     */
    private ArrayList<String> _buildings = new ArrayList<String>();
    private ArrayList<String> _resources = new ArrayList<String>();
    /**
     * Seconds left on the countdown, lowered by one on each updateTimer call and never below zero.
     */
    private long mTimer;
    /**
     * Wall-clock bounds in seconds, compared against System.currentTimeMillis()/1000; both are
     * zero when an overload without them was used.
     */
    private long mTimeStart;
    private long mTimeEnd;
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView mTimerView;
    private NotificationObserver actionValentineWindowHide;
    private NotificationObserver notifyResourcesBought;
    LinearLayout _cells;
    /**
     * Building config parsed from map1_buildings.plist, read by getResources to find how much of a
     * resource a building requires.
     */
    private HashMap<String, Object> dict2;
    /**
     * Set while a purchase confirmation is open so that a second resource tap cannot open another
     * one; every alert button clears it.
     */
    boolean isActive = false;
    /**
     * Static guard against showing two windows at once: set by show, cleared by initDialogFail
     * and, on the GL thread, by the dismiss listener.
     */
    private static boolean showed = false;
    /**
     * Records whether the countdown had already run out when the dialog was built.
     */
    private static boolean actionFinish = false;


    /**
     * Holds the constructor arguments until createLandScapeDialog reads them.
     */
    private class Params {
        public long timer;
        public long timeStart;
        public long timeEnd;
        public String event;
        public boolean firstBuildingIsResourcesBuilding;
        public boolean buildingInOrder;
        public Params(long timer, long timeStart, long timeEnd, String event, boolean firstBuildingIsResourcesBuilding, boolean buildingInOrder) {
            this.timer = timer;
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
            this.event = event;
            this.firstBuildingIsResourcesBuilding = firstBuildingIsResourcesBuilding;
            this.buildingInOrder = buildingInOrder;
        }
    };

   private HolidayProgressWindow2(long timer, long timeStart, long timeEnd, String event, boolean firstBuildingIsResourcesBuilding, boolean buildingInOrder) {
        mParams = new Params(timer, timeStart, timeEnd, event, firstBuildingIsResourcesBuilding, buildingInOrder);
        createDialog();
    }

    /**
     * Timer-only overload: start and end are passed as zero, which makes updateTimer keep the
     * countdown text yellow.
     */
    public static void show(final long timer, final String event) {
        if (showed)
            return;

        showed = true;
        _event = event;
        // The flag is set on the caller's thread before the post, so a second show issued before
        // the runnable runs is already rejected.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new HolidayProgressWindow2(timer, 0, 0, event, false, false);
            }
        });
    }

    /**
     * Same as the timer-only overload but also passes the two row-layout flags through to cells.
     */
    public static void show(final long timer, final String event, final boolean firstBuildingIsResourcesBuilding, final boolean buildingInOrder) {
        if (showed)
            return;

        showed = true;
        _event = event;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new HolidayProgressWindow2(timer, 0, 0, event, firstBuildingIsResourcesBuilding, buildingInOrder);
            }
        });
    }

    /**
     * Full overload; a non-zero timeEnd enables the green, yellow and red colouring of the
     * countdown.
     */
    public static void show(final long timer, final long timeStart, final long timeEnd, final String event, final boolean firstBuildingIsResourcesBuilding, final boolean buildingInOrder) {
        if (showed)
            return;

        showed = true;
        _event = event;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new HolidayProgressWindow2(timer, timeStart, timeEnd, event, firstBuildingIsResourcesBuilding, buildingInOrder);
            }
        });
    }

    /**
     * Runs once on the UI path from createLandScapeDialog and then once per second on the executor
     * thread; view changes are posted with runOnUiThread because the executor thread may not touch
     * views.
     */
    private void updateTimer() {
        // Pre-decrement then clamp: from 1 this yields 0 and ends the countdown; from 0 it stays
        // 0.
        mTimer = Math.max(--mTimer, 0);

        if(mTimer<=0) {
            try {
                // Stopping the executor first keeps further ticks from queuing more dismiss calls.
                mExecutor.shutdownNow();
            } catch(Exception ex) {

            }

            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog().dismiss();
                }
            });
        } else {
            // Colour comes from the wall-clock share of the event window left, not from mTimer.
            // Example: start 1000, end 2000, now 1500 gives per = 500/1000*100 = 50, so green; at
            // now 1950 per is 5, so red.
            long time = mTimeEnd - mTimeStart;
            double per = (double)(mTimeEnd - (System.currentTimeMillis() / 1000))/(double)time*100;

            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            if (per > 40) {
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (per <= 40 && per > 10) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (per <= 10) {
                    color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));

            }

            // With both bounds zero the division above is by zero and gives a negative infinity,
            // which would pick red; this check forces yellow instead.
            if (mTimeEnd == 0) {
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            final ColorStateList c = color;
            final String time_str = Helpers.timeStrSecond((int)mTimer);
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerView.setText(time_str);
                    mTimerView.setTextColor(c);
                }
            });
        }

    }

    /**
     * Returns one more than the highest index whose building counts as present, not how many are
     * present. Example: buildings [a, b, c] with only c present gives 3; only a gives 1; none
     * gives 0.
     */
    private int getStage() {
        int res = 0;

        for (int i = 0; i < _buildings.size(); i++) {
            if (hasBuilding(_buildings.get(i))) {
                res = i+1;
            }
        }
        return res;
    }

    @Override
    public void initDialogFail() {
       super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        final String event = mParams.event;
        final boolean firstBuildingIsResourcesBuilding = mParams.firstBuildingIsResourcesBuilding;
        final boolean buildingInOrder = mParams.buildingInOrder;
        mTimeEnd = mParams.timeEnd;
        mTimeStart = mParams.timeStart;
        dialog().setContentView(R.layout.holiday_progress_view_2);
        // The dismiss listener is the single cleanup point: it stops ticking, re-enables show,
        // unregisters observers and discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface di) {
                try {
                    mExecutor.shutdownNow();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // The flag is cleared on the GL thread through queueEvent rather than here on the
                // UI thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                    }
                });
                if (actionValentineWindowHide != null)
                    NotificationCenter.defaultCenter().removeObserver(actionValentineWindowHide);
                if (notifyResourcesBought != null)
                    NotificationCenter.defaultCenter().removeObserver(notifyResourcesBought);
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                appear();
            }
        });

        TextView eventDescription = (TextView) dialog().findViewById(R.id.event_description);
        TextView title = (TextView) dialog().findViewById(R.id.title);
        RelativeLayout mainLayout = (RelativeLayout) dialog().findViewById(R.id.mainwindow);
        ImageView event_icon = (ImageView) dialog().findViewById(R.id.event_icon);
        mTimerView = (TextView) dialog().findViewById(R.id.region_disc_timer);
        HashMap<String, Object> formDict = new HashMap<>();
        // The event form plist supplies an "interface" map (icon, background, bottom_image, title,
        // text keys) and a "cell" map with the buildings and resources lists.
        formDict = PlistParser.parse(new CheckFileSum(String.format("config/event_forms/%s.plist", event), 0).getInputStream());
        HashMap<String, Object> interfaceDict = new HashMap<>();
        interfaceDict = (HashMap<String, Object>)formDict.get("interface");
        ImageView bottom_view = (ImageView)dialog().findViewById(R.id.bottom_image);

        _buildings = (ArrayList<String>)((HashMap<String, Object>)formDict.get("cell")).get("buildings");
        _resources = (ArrayList<String>)((HashMap<String,Object>)formDict.get("cell")).get("resources");
        _cells = (LinearLayout) dialog().findViewById(R.id.linearLayout1);

        // Opening the window clears the "new" mark on the matching active event and tells
        // listeners about it.
        Event ev = ServiceLocator.getEvents().getActiveEventByType(event);
        if (ev != null && ev.isNew()) {
            ev.setIsNew(false);
            ServiceLocator.getEvents().notifyEvents();
        }

        // Image lookups are each wrapped so that a missing asset only logs and leaves the default
        // view in place.
        try {
            event_icon.setImageBitmap(ServiceLocator.getContentService().getImage((String)interfaceDict.get("icon")+".png"));
        }
        catch(Exception e)
        {
            Log.e("HolidayProgressWidow", "lost icon");
        }
        try {
            mainLayout.setBackgroundResource(CCDirector.theApp.getResources().getIdentifier((String) interfaceDict.get("background"), "drawable", CCDirector.theApp.getPackageName()));
        }
        catch(Exception e)
        {
            Log.e("HolidayProgressWidow", "lost background");
        }
        try {
           String bottom_image = (String)interfaceDict.get("bottom_image");
            if(bottom_image != null) {
                // getIdentifier returns 0 when no drawable has that name; the image view is only
                // shown when a real id was found.
                int resId = CCDirector.theApp.getResources().getIdentifier(bottom_image, "drawable", CCDirector.theApp.getPackageName());
                if(resId!=0) {
                    bottom_view.setImageResource(resId);
                    bottom_view.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        title.setText(Game.getStringById((String)interfaceDict.get("title")));
        eventDescription.setText(Game.getStringById((String)interfaceDict.get("text")));
        ((Button)dialog().findViewById(R.id.cancel_event_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClose();
            }
        });

        // Stage is taken once here, so this button keeps using this value even after cells
        // rebuilds the rows.
        final int stage = getStage();

        ((Button)dialog().findViewById(R.id.build_event_buiding)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The final build is allowed only when stage reaches size-1. Example with four
                // buildings: building index 2 must be present (stage 3) before the last one opens
                // in InfoWindow.
                if (stage < _buildings.size()-1) {
                    AlertLayer.showAlert(Game.getStringById(_event + "DayTitle"),
                            Game.getStringById(_event + "DayEventNotDone"),
                            null,
                            null,
                            Game.getStringById("buttonOkText"),
                            null);
                } else {
                    InfoWindow.show(_buildings.get(_buildings.size()-1));
                }
            }
        });

        ((Button)dialog().findViewById(R.id.info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the last building's info with the extra flag set, regardless of stage.
                InfoWindow.show(_buildings.get(_buildings.size()-1), true);
            }
        });


        dict2 = new HashMap<String, Object>();
        dict2 = PlistParser.parse(new CheckFileSum("config/map1_buildings.plist", 0).getInputStream());

        // The countdown starts from the timer passed to show; zero or less marks the event as
        // already finished.
        mTimer = mParams.timer;

        if (mTimer <= 0)  {
            actionFinish = true;
        } else {
            actionFinish = false;
        }

        // One direct call fills the timer text at once, because the executor's first tick waits
        // 1000 ms.
        updateTimer();
        // A single-thread executor, so ticks never overlap; it is stopped when the countdown ends
        // and again in the dismiss listener.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000,
                TimeUnit.MILLISECONDS);

        // Rows are built before show so the dialog opens with them in place.
        cells(firstBuildingIsResourcesBuilding, buildingInOrder);
        dialog().show();

        // Observers are registered after show and removed only in the dismiss listener.
        actionValentineWindowHide = new NotificationObserver("ActionValentineWindowHide") {
            @Override
            public void onMessage(Object o, Object o2) {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(actionValentineWindowHide);

        notifyResourcesBought = new NotificationObserver("NotifyHolidayResourcesBought") {
            @Override
            public void onMessage(Object sender, Object data) {
                String resName = (String)data;
                // Only these four resource names trigger a rebuild of the rows; other purchases
                // leave them as they are.
                if(resName.equals("horseshoe") || resName.equals("rainbow") || resName.equals("buckle") || resName.equals("shorts")) {
                    cells(firstBuildingIsResourcesBuilding, buildingInOrder);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(notifyResourcesBought);

    }

    /**
     * Rebuilds every row from the current profile state, one row per building except the last,
     * which is the final reward opened from the build button. Calls come from
     * createLandScapeDialog, the purchase confirmation and the resources-bought observer.
     */
    private void cells(final boolean firstBuildingIsResourcesBuilding, final boolean buildingInOrder) {

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Clearing first keeps repeated calls from stacking duplicate rows.
        _cells.removeAllViews();

        for (int i = 0; i < _buildings.size() - 1; i++) {
            final int resourceIndex = i;

            RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.holiday_button, _cells, false);
            ImageView resources_img = (ImageView)l.findViewById(R.id.resources_img);
            if (firstBuildingIsResourcesBuilding) {
                resources_img.setVisibility(View.INVISIBLE);
            }
            ImageView resources_complete = (ImageView)l.findViewById(R.id.resources_complete);

            ImageView building_img = (ImageView)l.findViewById(R.id.building_img);

            TextView resources_count = (TextView)l.findViewById(R.id.resources_count);
            if (firstBuildingIsResourcesBuilding) {
                resources_count.setVisibility(View.INVISIBLE);
            }
            ImageView line_layout = (ImageView)l.findViewById(R.id.line_layout);
            if (firstBuildingIsResourcesBuilding) {
                line_layout.setVisibility(View.INVISIBLE);
            }
            TextView building_text = (TextView)l.findViewById(R.id.building_txt);

            Button build_btn = (Button)l.findViewById(R.id.buy_btn);
            ImageView arrow = (ImageView) l.findViewById(R.id.arrow);


            String building = _buildings.get(i);
            String resource = _resources.get(i);

            final int stage = getStage();

            resources_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Buys the shortfall: the amount building i+1 requires minus what the profile
                    // holds. Example: 7 required and 3 owned asks resourcesBuy for 4.
                    int count = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(_resources.get(resourceIndex));
                    int res = getResources(_buildings.get(resourceIndex+1), _resources.get(resourceIndex));
                    resourcesBuy(_resources.get(resourceIndex),res-count,firstBuildingIsResourcesBuilding, buildingInOrder);
                }
            });

            // Rows after the first, or every row when the first building is itself a resource
            // building, get the order-aware listener. For row 0 stage >= 0 always holds, so the
            // alert branch that reads building finalI-1 is never reached with -1.
            if(i > 0 || firstBuildingIsResourcesBuilding) {
                final int finalI = i;
                build_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (buildingInOrder) {
                            // With ordering on, building i opens only once stage has reached i;
                            // otherwise the alert names stage i+1 and the building before it.
                            if (stage >= finalI) {
                                InfoWindow.show(_buildings.get(finalI));
                            } else {
                                AlertLayer.showAlert(Game.getStringById(_event + "DayTitle"),
                                        String.format(Game.getStringById(_event + "DayStageNotStarted"),finalI+1, Game.getStringById(_buildings.get(finalI-1))),
                                        null,
                                        null,
                                        Game.getStringById("buttonOkText"),
                                        null);
                            }
                        } else {
                            InfoWindow.show(_buildings.get(finalI));
                        }
                    }
                });
            } else {
                build_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InfoWindow.show(_buildings.get(0));
                    }
                });
            }

            // The first row has no predecessor, so its connecting arrow is removed from the
            // layout.
            if ( i == 0) {
                arrow.setVisibility(View.GONE);
            } else {
                arrow.setVisibility(View.VISIBLE);
            }

            // Locked when this building is absent and no building after the next one is present.
            // Example: stage 0 locks row 0; if building 3 is present the stage is 4, so rows 0 to
            // 2 take the unlocked branch even without their own buildings.
            if (!hasBuilding(building) && stage <= i+1) {
                try {
                    building_img.setImageBitmap(ServiceLocator.getContentService().getImage("event_building_icons/" + building + "_disable.png"));
                } catch (Exception e) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }
                resources_img.setVisibility(View.INVISIBLE);
                resources_count.setVisibility(View.INVISIBLE);
                line_layout.setVisibility(View.INVISIBLE);
                building_text.setText(String.format(Game.getStringById(_event + "DayStageNotStarted"), i+1, Game.getStringById(building)));
                resources_complete.setVisibility(View.INVISIBLE);
            } else {
                try {
                    Bitmap bitmap = ServiceLocator.getContentService().getImage("event_building_icons/" + building + "_enable.png");
                    // Marks the bitmap as 480 dpi so that Android scales it for the screen
                    // density.
                    bitmap.setDensity(480);
                    building_img.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }

                try {
                    resources_img.setImageBitmap(ServiceLocator.getContentService().getImage("icons/resources/"+resource+"_event.png"));
                } catch (Exception e) {
                    Log.e("HolidayProgressWidow2", "lost icon");
                }

                // Progress toward the next stage: owned amount against what building i+1 requires.
                long count = ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);
                int res = getResources(_buildings.get(i+1), resource);

                resources_count.setVisibility(View.VISIBLE);
                resources_count.setText(String.valueOf(count) + "/" + String.valueOf(res));
                // The shortfall shows only while stage < i+2, that is while building i+1 and every
                // later one is absent. Example: row 0 with stage 1 shows red counts; with stage 2
                // it shows completed.
                if (count < res && stage < i+2 ) {
                    resources_img.setVisibility(View.VISIBLE);
                    resources_count.setVisibility(View.VISIBLE);
                    line_layout.setVisibility(View.VISIBLE);
                    resources_count.setTextColor(Color.argb(255, 220, 20, 60));
                    resources_complete.setVisibility(View.INVISIBLE);
                    building_text.setText(Game.getStringById(_event + "DayStageProgress_" +String.valueOf(i+1)));
                } else {
                    resources_count.setVisibility(View.INVISIBLE);
                    line_layout.setVisibility(View.INVISIBLE);
                    resources_img.setVisibility(View.INVISIBLE);
                    resources_complete.setVisibility(View.VISIBLE);
                    building_text.setText(Game.getStringById(_event + "DayStageCompleted_" +String.valueOf(i+1)));
                }
            }




            l.requestLayout();
            _cells.addView(l);
        }


    }

    /**
     * Prices the purchase from the resource shop list at money2 per unit times count; a name not
     * in the shop leaves the price 0. The confirmation deducts money2, adds the resource and
     * rebuilds the rows.
     */
    private void resourcesBuy(final String res_name, int count, final boolean firstBuildingIsResourcesBuilding, final boolean buildingInOrder) {


        int money = 0;

        for (Iterator it = StaticInfo.instance().resourcesShop().iterator(); it.hasNext(); ) {
            HashMap<String, Object> to_buy = (HashMap<String, Object>) it.next();
            if( ( (String) to_buy.get("name")).equals(res_name))   {
                // Shop prices are stored as strings and parsed here.
                money = Integer.parseInt((String) to_buy.get("money2"))*count;
                break;
            }
        }



        // Pricing runs before this check, but nothing is charged or shown while a confirmation is
        // already open.
        if (isActive)
            return;

        // The balance check uses the negative amount that would be applied; the not-enough-money
        // alert appears only for a positive price.
        if(!ServiceLocator.getProfileState().canApplyMoney2(-money)){
            if (money > 0)
                WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);

            return;
        }

        isActive = true;

        final Activity activity = CCDirector.sharedDirector().getActivity();
        String title = activity.getString(R.string.resourcesBuyingTitle);
        String textStr = activity.getString(R.string.resourcesBuyingText);
        final String okText = activity.getString(R.string.buttonOkText);
        final String cancelText = activity.getString(R.string.buttonCancelText);

        String localizedResourceName = Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(res_name));

        // The format string receives the localized resource name, the count and the total price,
        // in that order.
        final String text = String.format(textStr, localizedResourceName, count, money);

        final int money2 = money;

        AlertLayer.showAlert(title, text, okText,

                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Money is deducted before the resource is added, then the rows are
                        // rebuilt so the new count shows at once.
                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                        ServiceLocator.getProfileState().applyMoney2(-money2);
                        ServiceLocator.getProfileState().getResourceManager().addResource(res_name, count);
                        cells(firstBuildingIsResourcesBuilding, buildingInOrder);

                        isActive = false;
                    }
                }, cancelText,
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {

                        isActive = false;
                    }
                }, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        isActive = false;
                    }
                }
        );
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Returns the "resources" requirement map of a building entry in dict2.
     */
    private HashMap<String, Object> getResources(String building) {
        HashMap<String, Object> res = new HashMap<String, Object>();

        res = (HashMap<String, Object>)dict2.get(building);

        return (HashMap<String, Object>) res.get("resources");

    }

    /**
     * Required amount of one resource for a building, parsed from its string value; 0 with an
     * error log when the building does not list it.
     */
    private int getResources(String building, String resName) {
        int res = 0;
        HashMap<String, Object> resources = getResources(building);
        if (resources.containsKey(resName)) {
            res = Integer.valueOf((String) resources.get(resName));
        } else {
            Log.e("ValentineWindow", "getResourcesError: resName not found:" + resName);
        }

        return res;
    }

    /**
     * Present means placed on the map and not in the placing or building state, or counted as
     * built at least once by the achievement counter, so a building no longer on the map still
     * counts.
     */
    private boolean hasBuilding(String building) {
        Building landBuilding = ServiceLocator.getMap().getBuildings().get(building);
        boolean result = (landBuilding != null && landBuilding.state() != Building.STATE_PLACING && landBuilding.state() != Building.STATE_BUILDING);
        long counterResult = AchievementsLogic.sharedLogic().valueForCounter("count_total_"+building);
        if (counterResult > 0) {
            result = true;
        }

        return result;
    }
}
