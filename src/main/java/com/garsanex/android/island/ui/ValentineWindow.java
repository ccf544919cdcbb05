/*
 * Shows a four-stage event window in which each stage unlocks when its building exists, and lists
 * the resource count the player has against the amount the next building needs, as read from a
 * buildings plist. show() sets a static flag and posts construction, so only one window exists
 * until dismissal or a failed init clears the flag. createLandScapeDialog wires the views, buttons
 * and purchase flow, starts a one-thread executor that counts the timer down each second, and
 * registers notification observers that refresh or hide the window. On dismiss the executor is
 * stopped, and on the OpenGL thread the flag is reset, the observers are removed and the dialog is
 * discarded.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class ValentineWindow  extends WindowDialog {
    private ImageView fountain_enable_img;
    private ImageView fountain_disable_img;
    private ImageView garden_enable_img;
    private ImageView garden_disable_img;
    private ImageView hotel_enable_img;
    private ImageView hotel_disable_img;
    private ImageView ceremony_enable_img;
    private ImageView ceremony_disable_img;
    private ImageView heart_event_img;
    private ImageView cocktail_event_img;
    private ImageView lips_event_img;
    private ImageView ring_event_img;
    private ImageView heart_complite;
    private ImageView cocktail_complite;
    private ImageView lips_complite;
    private ImageView ring_complite;
    private ImageView line_ring_layout;
    private ImageView line_heart_layout;
    private ImageView line_cocktail_layout;
    private ImageView line_lips_layout;
    private TextView heart_count;
    private TextView cocktail_count;
    private TextView lips_count;
    private TextView ring_count;
    private TextView fountain_txt;
    private TextView garden_txt;
    private TextView hotel_txt;
    private TextView ceremony_txt;

    /**
     * Parallel lists filled in createLandScapeDialog: index i holds the building of stage i+1, the
     * building that follows it, and the resource that follows it consumes.
     */
    private ArrayList<String> _buildings = new ArrayList<String>();
    private ArrayList<String> _nextBuildings = new ArrayList<String>();
    private ArrayList<String> _resources = new ArrayList<String>();
    /**
     * Parsed buildings plist, keyed by building name; each entry has a "resources" map whose
     * values are counts stored as strings.
     */
    private HashMap<String,Object> dict;
    /**
     * Event start and end in epoch seconds, since mTimeEnd is compared with
     * currentTimeMillis()/1000; used only to pick the timer colour.
     */
    private long mTimeStart;
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView mTimerView;
    /**
     * Seconds left on the timer, lowered by one on each executor tick and never below zero.
     */
    private long mTimer;
    private long mTimeEnd;
    /**
     * Set in createLandScapeDialog to true when the window opens with a timer of zero or less.
     */
    private static boolean actionFinish;

    /**
     * Static so it spans instances: true from show() until the window is dismissed or its init
     * fails, and any show() call in between is ignored.
     */
    private static boolean showed;
    private Params mParams;
    /**
     * True while a purchase confirmation alert is open, so a second tap on a resource image can't
     * open another one.
     */
    boolean isActive;
    private NotificationObserver actionValentineWindowHide;
    private NotificationObserver notifyResourcesBought;
    private NotificationObserver mNotifyUpdateWindowObserver;

    /**
     * The timer values are kept in Params because createLandScapeDialog reads them from there, not
     * from the constructor arguments.
     */
    private ValentineWindow(long timer, long timeStart, long timeEnd) {
        isActive = false;
        mParams = new Params(timer, timeStart, timeEnd);
        createDialog();
    }

    private class Params {
        public long timer;
        public long timeStart;
        public long timeEnd;

        public Params(long timer,long timeStart, long timeEnd) {

            this.timer = timer;
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
        }
    }

    /**
     * Opens the window without event bounds; with timeStart and timeEnd at 0 the timer text is
     * always yellow (see updateTimerView).
     */
    public static void show(final long timer) {
        if (showed)
            return;

        // The flag is set before the post, so further calls made before the runnable runs return
        // early and don't build a second window.
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ValentineWindow(timer, 0, 0);
            }
        });
    }

    public static void show(final long  timer, final long timeStart, final long timeEnd) {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ValentineWindow(timer,timeStart, timeEnd);
            }
        });
    }

    /**
     * Runs on the executor thread on each tick, and once from createLandScapeDialog to fill the
     * text before the first tick.
     */
    private void updateTimer() {
        mTimer = Math.max(mTimer-1, 0);

        updateTimerView();
    }

    /**
     * At zero, stops the executor and dismisses on the UI thread, which starts the cleanup in the
     * dismiss listener; otherwise it works out the colour and text off the UI thread and applies
     * them on it.
     */
    private void updateTimerView() {
        if(mTimer <= 0) {
            try{
                // Any exception from the shutdown is swallowed so that the dismissal below is
                // still posted.
                mExecutor.shutdownNow();
            }catch (Exception e){

            }
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    dialog().dismiss();
                }
            });
        }
        else {
            // The colour comes from the wall clock and the event bounds, not from mTimer. Example:
            // start 1000, end 2000, now 1700 gives 300/1000 = 30%, which is yellow; 50% would be
            // green and 5% red.
            long timerStart = mTimeEnd - mTimeStart;
            long leftTimerSec = mTimeEnd - System.currentTimeMillis() / 1000;
            double percentLeft;
            percentLeft = (double) leftTimerSec / (double) timerStart * 100d;
            ColorStateList s = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            if (percentLeft > 40) {
                s = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percentLeft <= 40 && percentLeft > 10) {
                s = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percentLeft <= 10) {
                s = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }
            // With timeEnd 0 the span is 0 and the division gives -Infinity, which would pick red,
            // so this check forces yellow.
            if (mTimeEnd == 0)
                s = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            final ColorStateList backgroundColor = s;
            final String text = Helpers.timeStrSecond((int) mTimer);

            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mTimerView.setTextColor(backgroundColor);
                    mTimerView.setText(text);
                }
            });
        }
    }
    /**
     * Refreshes all four stage blocks the same way. A block is enabled if its building exists or a
     * later stage is reached, and it shows the stage resource against what the next building
     * needs. The buy image and line stay visible only while the count is short and the stage isn't
     * past; otherwise the done mark is shown. A disabled block shows the "not started" text with
     * its stage number and building name.
     */
    private void update()
    {
        int stage = getStage();
        // Example: at stage 2 (garden owned) this block takes the else branch below, because stage
        // < 2 fails, and shows the done mark even if the heart count is short.
        if(hasBuilding("VD_fountain_14") || stage > 1){
            fountain_enable_img.setVisibility(View.VISIBLE);
            fountain_disable_img.setVisibility(View.INVISIBLE);
            long count = ServiceLocator.getProfileState().getResourceManager().resourceCount("heart");
            // The heart target is the heart requirement of the garden, the building the fountain
            // stage leads to.
            int max_count = getResources("VD_garden_14","heart");
            heart_count.setVisibility(View.VISIBLE);
            heart_count.setText(String.valueOf(count)+"/"+String.valueOf(max_count));
            if(count < max_count && stage < 2){
                heart_event_img.setVisibility(View.VISIBLE);
                heart_count.setVisibility(View.VISIBLE);
                line_heart_layout.setVisibility(View.VISIBLE);
                heart_count.setTextColor(Color.argb(255 , 220  , 20  , 60));
                heart_complite.setVisibility(View.INVISIBLE);
                fountain_txt.setText(Game.getStringById("valentineDayStageProgress_1"));
            }
            else {
                heart_count.setVisibility(View.INVISIBLE);
                line_heart_layout.setVisibility(View.INVISIBLE);
                heart_event_img.setVisibility(View.INVISIBLE);
                heart_complite.setVisibility(View.VISIBLE);
                fountain_txt.setText(Game.getStringById("valentineDayStageCompleted_1"));
            }
        }
        else {
            fountain_enable_img.setVisibility(View.INVISIBLE);
            fountain_disable_img.setVisibility(View.VISIBLE);
            heart_event_img.setVisibility(View.INVISIBLE);
            heart_count.setVisibility(View.INVISIBLE);
            line_heart_layout.setVisibility(View.INVISIBLE);
            // The format string takes the stage number and the localised building name, in that
            // order.
            fountain_txt.setText(String.format(Game.getStringById("valentineDayStageNotStarted"), 1, Game.getStringById("VD_fountain_14")));
            heart_complite.setVisibility(View.INVISIBLE);
        }
        if(hasBuilding("VD_garden_14") || stage > 2){
            garden_enable_img.setVisibility(View.VISIBLE);
            garden_disable_img.setVisibility(View.INVISIBLE);
            long count = ServiceLocator.getProfileState().getResourceManager().resourceCount("cocktail");
            int max_count = getResources("VD_hotel_14","cocktail");
            cocktail_count.setVisibility(View.VISIBLE);
            cocktail_count.setText(String.valueOf(count)+"/"+String.valueOf(max_count));
            if(count < max_count && stage < 3){
                cocktail_event_img.setVisibility(View.VISIBLE);
                cocktail_count.setVisibility(View.VISIBLE);
                line_cocktail_layout.setVisibility(View.VISIBLE);
                cocktail_count.setVisibility(View.VISIBLE);
                cocktail_count.setTextColor(Color.argb(255 , 220 , 20  , 60));
                cocktail_complite.setVisibility(View.INVISIBLE);
                garden_txt.setText(Game.getStringById("valentineDayStageProgress_2"));
            }
            else {
                cocktail_event_img.setVisibility(View.INVISIBLE);
                cocktail_count.setVisibility(View.INVISIBLE);
                line_cocktail_layout.setVisibility(View.INVISIBLE);
                cocktail_complite.setVisibility(View.VISIBLE);
                garden_txt.setText(Game.getStringById("valentineDayStageCompleted_2"));
            }
        }
        else {
            garden_enable_img.setVisibility(View.INVISIBLE);
            garden_disable_img.setVisibility(View.VISIBLE);
            cocktail_event_img.setVisibility(View.INVISIBLE);
            cocktail_count.setVisibility(View.INVISIBLE);
            line_cocktail_layout.setVisibility(View.INVISIBLE);
            garden_txt.setText(String.format(Game.getStringById("valentineDayStageNotStarted"), 2, Game.getStringById("VD_garden_14")));
            cocktail_complite.setVisibility(View.INVISIBLE);
        }
        if(hasBuilding("VD_hotel_14") || stage > 3){
            hotel_enable_img.setVisibility(View.VISIBLE);
            hotel_disable_img.setVisibility(View.INVISIBLE);
            long count = ServiceLocator.getProfileState().getResourceManager().resourceCount("lips");
            int max_count = getResources("VD_ceremony_14","lips");
            lips_count.setVisibility(View.VISIBLE);
            lips_count.setText(String.valueOf(count)+"/"+String.valueOf(max_count));
            if(count < max_count && stage < 4){
                lips_event_img.setVisibility(View.VISIBLE);
                line_lips_layout.setVisibility(View.VISIBLE);
                lips_count.setVisibility(View.VISIBLE);
                lips_count.setTextColor(Color.argb(255 , 220  , 20  , 60));
                lips_complite.setVisibility(View.INVISIBLE);
                hotel_txt.setText(Game.getStringById("valentineDayStageProgress_3"));
            }
            else {
                lips_count.setVisibility(View.INVISIBLE);
                line_lips_layout.setVisibility(View.INVISIBLE);
                lips_event_img.setVisibility(View.INVISIBLE);
                lips_complite.setVisibility(View.VISIBLE);
                hotel_txt.setText(Game.getStringById("valentineDayStageCompleted_3"));
            }
        }
        else {
            hotel_enable_img.setVisibility(View.INVISIBLE);
            hotel_disable_img.setVisibility(View.VISIBLE);
            lips_event_img.setVisibility(View.INVISIBLE);
            lips_count.setVisibility(View.INVISIBLE);
            line_lips_layout.setVisibility(View.INVISIBLE);
            hotel_txt.setText(String.format(Game.getStringById("valentineDayStageNotStarted"), 3, Game.getStringById("VD_hotel_14")));
            lips_complite.setVisibility(View.INVISIBLE);
        }

        if(hasBuilding("VD_ceremony_14") || stage > 4){
            ceremony_enable_img.setVisibility(View.VISIBLE);
            ceremony_disable_img.setVisibility(View.INVISIBLE);
            // This stage's resource key is "rings", although its views are named "ring".
            long count = ServiceLocator.getProfileState().getResourceManager().resourceCount("rings");
            int max_count = getResources("VD_hotel_married_14","rings");
            ring_count.setVisibility(View.VISIBLE);
            ring_count.setText(String.valueOf(count)+"/"+String.valueOf(max_count));
            if(count < max_count && stage < 5){
                ring_event_img.setVisibility(View.VISIBLE);
                line_ring_layout.setVisibility(View.VISIBLE);
                ring_count.setVisibility(View.VISIBLE);
                ring_count.setTextColor(Color.argb(255 , 220  , 20  , 60));
                ring_complite.setVisibility(View.INVISIBLE);
                ceremony_txt.setText(Game.getStringById("valentineDayStageProgress_4"));
            }
            else {
                ring_count.setVisibility(View.INVISIBLE);
                line_ring_layout.setVisibility(View.INVISIBLE);
                ring_event_img.setVisibility(View.INVISIBLE);
                ring_complite.setVisibility(View.VISIBLE);
                ceremony_txt.setText(Game.getStringById("valentineDayStageCompleted_4"));
            }
        }
        else {
            ceremony_enable_img.setVisibility(View.INVISIBLE);
            ceremony_disable_img.setVisibility(View.VISIBLE);
            ring_event_img.setVisibility(View.INVISIBLE);
            ring_count.setVisibility(View.INVISIBLE);
            line_ring_layout.setVisibility(View.INVISIBLE);
            ceremony_txt.setText(String.format(Game.getStringById("valentineDayStageNotStarted"), 4, Game.getStringById("VD_ceremony_14")));
            ring_complite.setVisibility(View.INVISIBLE);

        }
    }
    /**
     * Later checks overwrite earlier ones, so the highest owned building decides; for example,
     * owning only the ceremony building gives 4 with no earlier ones owned.
     */
    private int getStage(){
        int stage = 0;
        if(hasBuilding("VD_fountain_14"))
            stage = 1;
        if(hasBuilding("VD_garden_14"))
            stage = 2;
        if(hasBuilding("VD_hotel_14"))
            stage = 3;
        if(hasBuilding("VD_ceremony_14"))
            stage = 4;
        if(hasBuilding("VD_hotel_married_14"))
            stage = 5;
        return stage;
    }

    /**
     * Clears the flag so that a failed init doesn't block every later show() call.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();

        showed = false;
    }

    /**
     * Order matters: the plist must be parsed before update() or a buy tap reads dict, the views
     * must be looked up before setImage() and update(), and the observers are registered only
     * after show().
     */
    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.valentine_view);

        mTimeEnd = mParams.timeEnd;
        mTimeStart = mParams.timeStart;

        // The executor is stopped at once; the flag reset, observer removal and discard run on the
        // OpenGL thread through queueEvent.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (mExecutor != null)
                    mExecutor.shutdownNow();
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(actionValentineWindowHide);
                        NotificationCenter.defaultCenter().removeObserver(notifyResourcesBought);
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        // The order of these three lists must stay aligned, because the button and image tags
        // below index all of them together.
        _buildings.add("VD_fountain_14");
        _buildings.add("VD_garden_14");
        _buildings.add("VD_hotel_14");
        _buildings.add("VD_ceremony_14");
        _nextBuildings.add("VD_garden_14");
        _nextBuildings.add("VD_hotel_14");
        _nextBuildings.add("VD_ceremony_14");
        _nextBuildings.add("VD_hotel_married_14");
        _resources.add("heart");
        _resources.add("cocktail");
        _resources.add("lips");
        _resources.add("rings");
        dict = new HashMap<String, Object>();
        // Replaces the empty map created on the line above.
        dict = PlistParser.parse(new CheckFileSum("config/map1_buildings.plist", 0).getInputStream());
        mTimer = mParams.timer;
        if(mTimer  <= 0)
            actionFinish = true;
        else
            actionFinish = false;
        fountain_enable_img = (ImageView) dialog().findViewById(R.id.fountain_enable_img);
        fountain_disable_img = (ImageView) dialog().findViewById(R.id.fountain_disable_img);
        garden_enable_img = (ImageView) dialog().findViewById(R.id.garden_enable_img);
        garden_disable_img = (ImageView) dialog().findViewById(R.id.garden_disable_img);
        hotel_enable_img = (ImageView) dialog().findViewById(R.id.hotel_enable_img);
        hotel_disable_img = (ImageView) dialog().findViewById(R.id.hotel_disable_img);
        ceremony_enable_img = (ImageView) dialog().findViewById(R.id.ceremony_enable_img);
        ceremony_disable_img = (ImageView) dialog().findViewById(R.id.ceremony_disable_img);
        heart_event_img = (ImageView) dialog().findViewById(R.id.heart_event_img);
        cocktail_event_img = (ImageView) dialog().findViewById(R.id.cocktail_event_img);
        lips_event_img = (ImageView) dialog().findViewById(R.id.lips_event_img);
        ring_event_img = (ImageView) dialog().findViewById(R.id.ring_event_img);
        heart_complite = (ImageView) dialog().findViewById(R.id.heart_complete);
        cocktail_complite = (ImageView) dialog().findViewById(R.id.cocktail_complete);
        lips_complite = (ImageView) dialog().findViewById(R.id.lips_complete);
        ring_complite = (ImageView) dialog().findViewById(R.id.ring_complete);
        line_heart_layout = (ImageView) dialog().findViewById(R.id.line_heart_layout);
        line_cocktail_layout = (ImageView) dialog().findViewById(R.id.line_cocktail_layout);
        line_lips_layout = (ImageView) dialog().findViewById(R.id.line_lips_layout);
        line_ring_layout = (ImageView) dialog().findViewById(R.id.line_ring_layout);
        heart_count = (TextView) dialog().findViewById(R.id.heart_count);
        cocktail_count = (TextView) dialog().findViewById(R.id.cocktail_count);
        lips_count = (TextView) dialog().findViewById(R.id.lips_count);
        ring_count = (TextView) dialog().findViewById(R.id.ring_count);
        fountain_txt = (TextView) dialog().findViewById(R.id.fountain_txt);
        garden_txt = (TextView) dialog().findViewById(R.id.garden_txt);
        hotel_txt = (TextView) dialog().findViewById(R.id.hotel_txt);
        ceremony_txt = (TextView) dialog().findViewById(R.id.ceremony_txt);

        mTimerView = (TextView)dialog().findViewById(R.id.region_disc_timer);
        setImage();
        Button cancel_btn = (Button)dialog().findViewById(R.id.cancel_event_button);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionClose();
            }
        });

        // Tags 0 to 2 index _nextBuildings; for example, the garden button has tag 0 and opens
        // info for "VD_garden_14".
        int [] btnIds = new int[]{R.id.garden_buy_btn, R.id.hotel_buy_btn, R.id.ceremony_buy_btn};

        for(int i = 0; i < 3; ++i){
            dialog().findViewById(btnIds[i]).setTag(Integer.valueOf(i));
        }
        View.OnClickListener buildingBuyListener = new View.OnClickListener() {
            public void onClick(View v) {
                Integer index = (Integer)v.getTag();
                String building = _nextBuildings.get(index);
                InfoWindow.show(building);
            }
        };
        for(int i = 0; i < 3; ++i){
            Button btnObject = (Button)dialog().findViewById(btnIds[i]);
            btnObject.setOnClickListener(buildingBuyListener);
        }
        // The fountain is the first stage and has no entry in _nextBuildings, so its button gets
        // its own listener.
        Button fountainBuyButton = (Button)dialog().findViewById(R.id.fountain_buy_btn);
        fountainBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoWindow.show("VD_fountain_14");
            }
        });
        Button info_btn = (Button)dialog().findViewById(R.id.info);
        info_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoWindow.show("VD_hotel_married_14",true);
            }
        });

        // Tags 0 to 3 index both _resources and _nextBuildings, so each image buys its stage
        // resource up to the next building's need.
        int [] tmpImg = new int[]{R.id.heart_event_img, R.id.cocktail_event_img, R.id.lips_event_img, R.id.ring_event_img};
        for(int i = 0; i < 4; ++i){
            dialog().findViewById(tmpImg[i]).setTag(Integer.valueOf(i));
        }
        View.OnClickListener resourcesBuyListener = new View.OnClickListener() {
            public void onClick(View v) {
                Integer index = (Integer)v.getTag();
                // Example: lips (tag 2) with 3 owned and 10 needed by the ceremony building buys
                // 7. update() shows these images only while the count is below the need, so the
                // difference is positive while they can be tapped.
                int curr_count = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(_resources.get(index));
                int max_count = getResources(_nextBuildings.get(index), _resources.get(index));
                String res_name = _resources.get(index);
                int count = max_count-curr_count;
                resourcesBuy(res_name,count);
            }
        };
        for(int i = 0; i < 4; ++i){
            ImageView imageObject = (ImageView)dialog().findViewById(tmpImg[i]);
            imageObject.setOnClickListener(resourcesBuyListener);
        }
        // The stage is read once here; the build button keeps this value even if buildings change
        // while the window is open.
        final int stage = getStage();
        Button build_btn = (Button)dialog().findViewById(R.id.build_event_buiding);
        build_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Below stage 4 the ceremony building isn't owned yet, so an alert is shown
                // instead of the final building's info.
                if(stage < 4)
                    AlertLayer.showAlert(Game.getStringById("valentineDayTitle"),Game.getStringById("valentineDayEventNotDone"),null,null,Game.getStringById("buttonOkText"),null);
                else InfoWindow.show("VD_hotel_married_14");
            }
        });


        // Fills the timer text at once; if the timer is already zero this also posts the
        // dismissal.
        updateTimer();

        // A single thread runs the ticks in order; the first runs one second after start, then one
        // runs every second until shutdownNow.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        update();
        dialog().show();

        actionValentineWindowHide = new NotificationObserver("ActionValentineWindowHide") {
            public void onMessage(Object sender, Object data) {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(actionValentineWindowHide);

        notifyResourcesBought = new NotificationObserver("NotifyHolidayResourcesBought") {
            public void onMessage(Object sender, Object data) {

                // The payload is taken as a resource name; only the four event resources cause a
                // refresh.
                String resource = (String)data;
                if(resource.equals("heart") || resource.equals("cocktail") || resource.equals("lips") || resource.equals("rings") ){
                    update();
                }

            }
        };
        NotificationCenter.defaultCenter().addObserver(notifyResourcesBought);
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            public void onMessage(Object sender, Object data) {
                update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

    }

    /**
     * Prices the purchase, checks the player's funds, and on confirmation deducts the price, adds
     * the resources and refreshes the window.
     */
    private void resourcesBuy(final String res_name, final int count){
        StaticInfo.instance();
        int money2 = 0;
        // Example: a shop entry with money2 "5" and count 3 costs 15. If no entry has a matching
        // name the price stays 0.
        for(Object res: StaticInfo.resourcesShop()) {
            HashMap<String, Object> dict = (HashMap<String, Object>)res;
            String name = (String)dict.get("name");
            if (!(name.equals(res_name)))
                continue;
            money2 = Integer.parseInt((String)dict.get("money2")) * count;
            break;
        }
        // The price is computed before this guard, but nothing is shown while an alert is already
        // open.
        if (isActive)
            return;

        // The check is made with the negative amount, the same value that applyMoney2 is given on
        // confirmation.
        if(!ServiceLocator.getProfileState().canApplyMoney2(-money2)) {
            WindowUtils.showNotEnoughMoneyAlert(1);
            return;
        }
        // Copied to a final local so the OK callback can use it.
        final int money = money2;
        isActive = true;

        Activity activity = CCDirector.sharedDirector().getActivity();
        String title = activity.getString(R.string.resourcesBuyingTitle);
        String okText = activity.getString(R.string.buttonOkText);
        String cancelText = activity.getString(R.string.buttonCancelText);
        String text = activity.getString(R.string.resourcesBuyingText);

        // The alert text is formatted with the localised resource name, the count and the price.
        // Every one of the three callbacks clears isActive, so the next tap works again whether
        // the player confirms, cancels or closes the alert.
        AlertLayer.showAlert(title, String.format(text, Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(res_name)), count, money2), okText, new AlertLayer.OnClickListener() {
            public void onClick() {
                SoundSystem.playSound(R.raw.click_to_collect_profit);

                ServiceLocator.getProfileState().applyMoney2(-money);
                ServiceLocator.getProfileState().getResourceManager().addResource(res_name, count);

                update();

                isActive = false;
            }
        }, cancelText, new AlertLayer.OnClickListener() {
            public void onClick() {
                isActive = false;
            }
        }, new AlertLayer.OnClickListener() {
            public void onClick() {
                isActive = false;
            }
        });
    }

    /**
     * Dismissing starts the dismiss listener, which stops the timer and removes the observers.
     */
    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }
    /**
     * Reads the building's entry from dict and returns its "resources" map; both levels are
     * expected to exist for the building.
     */
    private HashMap<String, Object> getResources(String building){
        HashMap<String, Object> reses = new HashMap<String, Object>();
        reses = (HashMap<String, Object>) dict.get(building);
        reses = (HashMap<String, Object>) reses.get("resources");
        return reses;
    }

    /**
     * A missing resource is logged and gives 0; update() then shows count/0, and since the count
     * is never below 0 the stage shows as done.
     */
    private int getResources(String building, String name_res){
        HashMap<String, Object> reses = getResources(building);
        int count = 0;
        if (reses.containsKey(name_res)) {
            String tmp = (String) reses.get(name_res);
            count = Integer.valueOf(tmp);
        } else {
            Log.e("ValentineWindow", "getResourcesError: resName not found:" + name_res);
        }
        return count;
    }
    /**
     * True if the placed building has a non-zero state, or if the achievements counter
     * "count_total_<name>" is positive, so a building built at some point counts even when it
     * isn't on the map now.
     */
    private boolean hasBuilding(String name){
        boolean has_building = false;

        Building pMap = ServiceLocator.getMap().getBuildings().get(name);
        if ((pMap != null) && (pMap.state() != 0))
            has_building = true;

        long buildings = AchievementsLogic.sharedLogic().valueForCounter("count_total_" + name);
        if (buildings <= 0)
            return has_building;
        else
            return true;

    }
    /**
     * Each bitmap is loaded in its own try block, so a failed load leaves only that view without
     * an image.
     */
    private void setImage(){
        float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        Bitmap btm;
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_fountain_enable.png");
            fountain_enable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_fountain_disable.png");
            fountain_disable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_garden_enable.png");
            garden_enable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_garden_disable.png");
            garden_disable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_hotel_enable.png");
            hotel_enable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_hotel_disable.png");
            hotel_disable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_ceremony_enable.png");
            ceremony_enable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("event_building_icons/" + "VD_ceremony_disable.png");
            ceremony_disable_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("icons/resources/" + "heart_event.png");
            heart_event_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("icons/resources/" + "cocktail_event.png");
            cocktail_event_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("icons/resources/" + "lips_event.png");
            lips_event_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            btm = ServiceLocator.getContentService().getImage("icons/resources/" + "rings_event.png");
            ring_event_img.setImageBitmap(btm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Goes over the event buildings and their resources, then looks up views by identifiers built
     * from resource names with getIdentifier and makes them visible.
     */
    public void buildContent() {
        int count = 1;

        for(String name : _buildings ) {
            String resource = _resources.get(count-1);
            boolean hasBuilding = hasBuilding(name);
            if(hasBuilding) {
                int curr_count = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);
                String nextBuilding = _nextBuildings.get(count-1);
                int max_count = getResources("VD_"+name, resource);
            }

            count++;
        }
        hasBuilding("VD_hotel_married_14");
        count = _buildings.size();

        for(String name : _buildings ) {

            String string_res = String.format("%s_event_img", _resources.get(count-1));
            Activity activity = CCDirector.sharedDirector().getActivity();
            int res = activity.getResources().getIdentifier(string_res, "string", activity.getPackageName());
            ImageView button = (ImageView)dialog().findViewById(res);
            button.setVisibility(View.VISIBLE);

        }

    }



}
