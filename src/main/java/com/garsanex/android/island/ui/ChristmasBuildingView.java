/*
 * Shows a modal dialog for the Christmas building event and tracks the player through four stages:
 * placing the foundation, gathering 50 xmas_paper_angel resources, finishing the building and
 * claiming a reward bonus. show() pauses the cocos2d director and touch dispatch, then creates the
 * dialog on the UI thread. createLandScapeDialog wires up the views and notification observers and
 * starts a one-second countdown executor. updateWindow redraws buttons, check marks and stage
 * icons from getStage(). The open flag and the last stage are static, so a second dialog cannot
 * open while one is shown, and later checks see the last computed stage. Dismissing shuts down the
 * executor and removes the observers on the OpenGL view's event queue.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.buildings.ChristmasBulding;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class ChristmasBuildingView extends WindowDialog {

    /**
     * Registered under "NotifyUpdateWindows" in createLandScapeDialog and removed on dismiss,
     * alongside mNotifyUpdateWindowObserver.
     */
    NotificationObserver resourcesChangedObserver;
    private NotificationObserver mNotifyUpdateWindowObserver;
    private Params mParams;

    private RelativeLayout mLayoutFoundation;
    private RelativeLayout mLayoutResources;
    private RelativeLayout mLayoutFinish;

    private ImageView mImageViewFoundation;
    private ImageView mImageViewResources;
    private ImageView mImageViewFinish;
    private ImageView mresourcesImgStart;
    private ImageView mresourcesImgCollect;
    private ImageView mresourcesImgComplete;

    private Button mButtonBuildFoundation;
    private Button mButtonBuy;
    private Button mButtonFinish;

    private TextView mResourcesCount;
    private  ChristmasBulding mCBuilding;
    /**
     * Last result of getStage(), where -1 means no stage matched. It is static, so isCollected()
     * and the action methods read whatever value the latest stage computation left here.
     */
    private static int EVENT_STAGE = - 1;
    private final String _cBuildingName = "christmas_building";
    private final String _resName = "xmas_paper_angel";

    private final int _resNeeded = 50;
    /**
     * Angel count from the last isCollected() call, shown in the "N/50" label.
     */
    private int _resNow = 0;
    /**
     * True from show() until the dialog is dismissed or fails to initialise, so repeated show()
     * calls do nothing.
     */
    private static boolean  sShowed;
    /**
     * Seconds left on the countdown, lowered by one on every updateTimer() call and clamped at
     * zero.
     */
    private Long    mTimer;
    /**
     * Event start in seconds, converted from the millisecond activation time so it matches
     * mTimeEnd and the clock reading in updateTimer().
     */
    private long    mTimeStart;
    private long    mTimeEnd;
    private TextView mTimerView;
    private long        mTime;
    /**
     * Single worker thread that calls updateTimer() once a second; it is shut down when the
     * countdown ends or when the dialog is dismissed.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private ImageView mLine;
    private CGPoint mEmitPos;

    /**
     * mParams is assigned before createDialog() runs, so the countdown start value is set before
     * dialog setup begins.
     */
    private ChristmasBuildingView(long time) {
        mParams = new Params(time);
        createDialog();
    }

    /**
     * Only one dialog can be pending or open at a time. The constructor is private, so this is the
     * only way to create one.
     */
    public static void show(final long time) {
        if(sShowed)
            return;

        sShowed = true;

        // Game input and the scene are paused while the dialog is up.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // View.post runs the Runnable on the Android UI thread, which is where the dialog has to
        // be built.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChristmasBuildingView(time);
            }
        });
    }

    /**
     * Carries the countdown start value in seconds from show() until createLandScapeDialog copies
     * it into mTimer.
     */
    private class Params {
        public long time;

        public Params(long time) {
            this.time = time;
        }
    }

    private void createWindow(){

        // Any "NotifyUpdateWindows" message redraws the stage layout.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {

                updateWindow();
            }
        };
       NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);



        dialog().setContentView(R.layout.christmas_building_view);
        // Cleanup is queued on the OpenGL view's event queue instead of running inside the dismiss
        // callback.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            // mExecutor is null here if the countdown already reached zero and
                            // cleared it.
                            if(mExecutor!=null)
                                mExecutor.shutdownNow();
                        }catch (Exception ex){

                        }

                        // Clearing the flag lets show() open the dialog again.
                        sShowed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        NotificationCenter.defaultCenter().removeObserver(resourcesChangedObserver);
                        discard();
                    }
                });
            }
        });


        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                // The window's appear step runs only once the dialog is actually on screen.
                appear();
            }
        });
    }
    /**
     * createWindow() must run first because it sets the content view that every findViewById below
     * searches.
     */
    private void setupWindow(){
        createWindow();
        mResourcesCount = (TextView) dialog().findViewById(R.id.resources_count);
        // _resNow is still 0 at this point, so the label starts as "0/50" until stage 2 refreshes
        // it.
        mResourcesCount.setText(_resNow + "/50");

        mTimerView = (TextView) dialog().findViewById(R.id.timerTextView);

        mImageViewFoundation = (ImageView) dialog().findViewById(R.id.foundation_complete);
        mImageViewResources = (ImageView) dialog().findViewById(R.id.resources_complete);
        mImageViewFinish = (ImageView) dialog().findViewById(R.id.finish_complete);
        mLine = (ImageView) dialog().findViewById(R.id.line_layout);

        mLayoutFoundation = (RelativeLayout) dialog().findViewById(R.id.RelativeLayout01);
        mLayoutResources = (RelativeLayout) dialog().findViewById(R.id.RelativeLayout02);
        mLayoutFinish = (RelativeLayout) dialog().findViewById(R.id.RelativeLayout03);

        mresourcesImgStart = (ImageView) dialog().findViewById(R.id.resources_img_start);
        mresourcesImgCollect = (ImageView) dialog().findViewById(R.id.resources_img_collect);
        mresourcesImgComplete = (ImageView) dialog().findViewById(R.id.resources_img_complete);

        // Kept disabled until updateWindow enables it in stage 2.
        mLayoutResources.setEnabled(false);

        mButtonBuildFoundation = (Button) dialog().findViewById(R.id.build_btn);
        mButtonFinish = (Button) dialog().findViewById(R.id.complete_btn);
        mButtonBuy = (Button) dialog().findViewById(R.id.Button01);
        // This button skips the shared listener's refresh, so collectResources() acts on the
        // EVENT_STAGE left by the last updateWindow() or click.
        mButtonBuy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                collectResources();
            }
        });
        // Tags 1 to 3 select the build, collect and finish actions in the shared listener below.
        mButtonBuildFoundation.setTag(1);
        mLayoutResources.setTag(2);
        mButtonFinish.setTag(3);

        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // The building and the stage are re-read on every click because each action only
                // acts when EVENT_STAGE matches its own stage.
                mCBuilding = (ChristmasBulding) ServiceLocator.getMap().getBuildings().get(_cBuildingName);
                int index = (Integer) view.getTag();
                EVENT_STAGE= getStage();
                switch(index){
                    case 1:
                        buildFoundation();
                        break;
                    case 2:
                        collectResources();
                        break;
                    case 3:
                        finishEvent();
                        break;
                }
            }
        };
        mButtonBuildFoundation.setOnClickListener(listener);
        mLayoutResources.setOnClickListener(listener);
        mButtonFinish.setOnClickListener(listener);

        ((Button)dialog().findViewById(R.id.cancel_event_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        ((Button)dialog().findViewById(R.id.info_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike "award", "info" shows the reward pack in every stage.
                showAward("info");
            }
        });

        ((Button)dialog().findViewById(R.id.reward_event_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAward("award");
            }
        });

    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Resets the open flag so a later show() can retry after a failed setup.
        sShowed =false;
    }


    @Override
    public void createLandScapeDialog() {
        // A second observer on the same message name, also removed on dismiss.
        resourcesChangedObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {

                    updateWindow();
            }
        };
        NotificationCenter.defaultCenter().addObserver(resourcesChangedObserver);

        setupWindow();


        // activationTime() is divided by 1000 while timeEnd() is used as-is, so both values end up
        // in seconds.
        mTimeStart = ServiceLocator.getEvents().getActiveEventByType("christmasBuilding").activationTime() / 1000;
        mTimeEnd = ServiceLocator.getEvents().getActiveEventByType("christmasBuilding").timeEnd();
        mTime = mTimeEnd - mTimeStart;

        // The timer starts from the value passed to show(). updateTimer() below immediately lowers
        // it by one, so a start of 5 is first shown as 4.
        mTimer = mParams.time;
        updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // Ticks begin one second after the first manual update and repeat every second on the
        // executor thread.
        mExecutor.scheduleAtFixedRate( new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // The stage layout is drawn before the dialog is shown, so the first frame already
        // reflects the current stage.
        updateWindow();
        dialog().show();
    }

    /**
     * Resets every check mark, button and layout to hidden or disabled so that updateWindow only
     * has to turn on what the current stage needs.
     */
    private void disableAll(){
        mImageViewFoundation.setVisibility(View.INVISIBLE);
        mImageViewResources.setVisibility(View.INVISIBLE);
        mImageViewFinish.setVisibility(View.INVISIBLE);
        mLine.setVisibility(View.INVISIBLE);
        mResourcesCount.setVisibility(View.INVISIBLE);
        mButtonBuildFoundation.setVisibility(View.INVISIBLE);
        mButtonBuy.setVisibility(View.INVISIBLE);
        mButtonFinish.setVisibility(View.INVISIBLE);
        mButtonBuy.setVisibility(View.INVISIBLE);
        mLayoutFoundation.setEnabled(false);
        mLayoutResources.setEnabled(false);
        mLayoutFinish.setEnabled(false);
    }

    /**
     * Recomputes the stage and redraws from scratch. Stage 1 shows only the build button; 2 adds
     * the foundation check, counter and buy button; 3 shows two checks and the finish button; 4
     * shows all three checks. The icons move from inactive to active one per stage. With -1
     * everything stays hidden and the icons keep their previous images.
     */
    private void updateWindow(){
        EVENT_STAGE = getStage();
        disableAll();
        if (EVENT_STAGE == 1){
            mButtonBuildFoundation.setVisibility(View.VISIBLE);
            mLayoutFoundation.setEnabled(true);

            // The stage has just been computed as 1, so isCollected() is true only when the player
            // already holds at least 50 angels.
            if(isCollected()) {
                mImageViewResources.setVisibility(View.VISIBLE);
            }else{
                mResourcesCount.setVisibility(View.VISIBLE);
                mLine.setVisibility(View.VISIBLE);
            }

            // A missing icon is only logged, and the view keeps whatever image it had before.
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_inactive.png");
                mresourcesImgStart.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_inactive.png");
                mresourcesImgCollect.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_inactive.png");
                mresourcesImgComplete.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }


        }
        if (EVENT_STAGE == 2){
            mImageViewFoundation.setVisibility(View.VISIBLE);
            // Stage 2 means fewer than 50 angels are held, so the counter and progress line are
            // shown and the buy button stays available.
            mResourcesCount.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
            mLayoutResources.setEnabled(true);
            if(isCollected()) {
                mButtonBuy.setVisibility(View.INVISIBLE);
            }else{
                mButtonBuy.setVisibility(View.VISIBLE);
            }
            // _resNow was just refreshed by isCollected() above, so the label shows the current
            // count.
            mResourcesCount.setText(_resNow + "/50");

            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_active.png");
                mresourcesImgStart.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_inactive.png");
                mresourcesImgCollect.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_inactive.png");
                mresourcesImgComplete.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
        if (EVENT_STAGE == 3){
            mImageViewFoundation.setVisibility(View.VISIBLE);
            mImageViewResources.setVisibility(View.VISIBLE);
            // Only the finish button is active here; buying is hidden because stage 3 counts as
            // collected.
            mButtonFinish.setVisibility(View.VISIBLE);
            mButtonBuy.setVisibility(View.INVISIBLE);
            mLayoutFinish.setEnabled(true);
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_active.png");
                mresourcesImgStart.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_active.png");
                mresourcesImgCollect.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_inactive.png");
                mresourcesImgComplete.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
        if (EVENT_STAGE == 4){
            mImageViewFoundation.setVisibility(View.VISIBLE);
            mImageViewResources.setVisibility(View.VISIBLE);
            // The finish check mark is shown only in the completed stage; no action button is
            // shown.
            mImageViewFinish.setVisibility(View.VISIBLE);
            mButtonBuy.setVisibility(View.INVISIBLE);
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_start_active.png");
                mresourcesImgStart.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_collect_active.png");
                mresourcesImgCollect.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
            try {
                Bitmap image = ServiceLocator.getContentService().getImage("event_building_icons/christmasBuilding_complete_active.png");
                mresourcesImgComplete.setImageBitmap(image);
            } catch (Exception e) {
                Log.e("ChristmasBuilding", "lost icon");
            }
        }
    }

    /**
     * Opens the multi-stage building window with no message and closes this dialog, but only while
     * the foundation is not yet placed.
     */
    private void buildFoundation(){
        if (EVENT_STAGE == 1) {
            MultiStageBuildingWindow.show("christmas_building", null);
            dialog().dismiss();
        }
    }

    private void collectResources(){
        if (EVENT_STAGE == 2){
            // Angels still missing, capped below by what the player can afford. With 20 held, 30
            // are missing; if only 12 are affordable, the slider offers 12.
            int necessaryresources = (int)(50 - ServiceLocator.getProfileState().getResourceManager().resourceCount("xmas_paper_angel")) ;
            int resourcePrice = StaticInfo.getResourceMoney2Cost(_resName);
            int maxResourceCountByPrice = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resourcePrice);

            if (necessaryresources >= maxResourceCountByPrice)
                necessaryresources = maxResourceCountByPrice;

            // The capped amount is passed as both the last two SliderWindow arguments.
            SliderWindow.show(_resName, resourcePrice, necessaryresources, necessaryresources);

            return;
        }else
            buildFoundation();

    }

    private void finishEvent(){
        if(EVENT_STAGE == 3) {
            // Opens the building window with the info text, but only in stage 3.
            String message = Game.getStringById("christmas_building_info_text");
            if(mCBuilding != null && mCBuilding.getCurrentStage() == 0 && !isCollected())
                message = Game.getStringById("christmas_building_info_text")+"\n"+Game.getStringById(R.string.christmas_collect_resources_text);
            MultiStageBuildingWindow.show("christmas_building",message);
        }
    }

    private void actionCancel(){
        // Also used by the countdown when it reaches zero, so timing out plays the same click
        // sound as pressing cancel.
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private boolean isOnTheGround(){

        // Uses the same map key as _cBuildingName, so a true result means the map lookup in
        // getStage() finds a building.
        return ServiceLocator.getMap().getBuildings().get("christmas_building")!= null;
    }

    private boolean isCollected(){

         // Side effect: refreshes _resNow on every call, including calls made during stage
         // detection.
         _resNow =(int) ServiceLocator.getProfileState().getResourceManager().resourceCount("xmas_paper_angel");

        // Any stage above 2 counts as collected whatever is held. Otherwise at least 50 are
        // required.
        return EVENT_STAGE > 2|| _resNow >= 50;
    }

    // 1 - build foundation, 2 - collect resources, 3 - finish building, 4 - building complete
    private int getStage(){
        // The stages are tested in order: absent from the map gives 1; present, not collected and
        // not complete gives 2; collected and not complete gives 3; complete gives 4. Because
        // isCollected() reads the previous EVENT_STAGE, once the stage has been 3 it stays 3 on
        // later calls, even if the angel count drops, until the building completes or leaves the
        // map.
        mCBuilding = (ChristmasBulding) ServiceLocator.getMap().getBuildings().get(_cBuildingName);

        if (!isOnTheGround()) {
            EVENT_STAGE = 1;
            return 1;
        } else if ((isOnTheGround() && !isCollected()) && mCBuilding.getCurrentStage() != mCBuilding.STAGE_COMPLETE) {
            EVENT_STAGE = 2;
            return 2;
        } else if ((isCollected() && mCBuilding != null) && mCBuilding.getCurrentStage() != mCBuilding.STAGE_COMPLETE) {
            EVENT_STAGE = 3;
            return 3;
        } else if (mCBuilding != null && mCBuilding.getCurrentStage() == mCBuilding.STAGE_COMPLETE) {
            EVENT_STAGE = 4;
            return 4;
        }else{
            EVENT_STAGE = -1;
            return -1;
        }

    }

    /**
     * Builds a reward pack from the award bonus, where each item becomes a map with "count" and
     * "id", plus a title, text and icon. In stage 4 the pack gets a take button that grants the
     * reward. In stages up to 3, including -1, "award" shows a warning and "info" shows the pack
     * with an OK button. Any other argument does nothing.
     */
    private void showAward(String button){

        // Stage is re-read so the branch below reflects the building's current state.
        EVENT_STAGE= getStage();
        Bonus bonus = StaticInfo.getBonus("bonus_christmas_building_award");
        ArrayList<BonusItem> items = bonus.getItems();

        ArrayList<HashMap<String, String>> resources = new ArrayList<HashMap<String, String>>();

        for (BonusItem item : items) {
            HashMap<String, String> res = new HashMap<String, String>();
            res.put("count", String.valueOf(item.getCount()));
            res.put("id", item.getValue());

            resources.add(res);
        }

        Resources resourcesGetLocal = CCDirector.sharedDirector().getActivity().getResources();
        HashMap<String, Object> winPack = new HashMap<String, Object>();
        winPack.put("resources",resources);
        winPack.put("text", resourcesGetLocal.getString(R.string.christmas_building_reward_text));
        winPack.put("title", resourcesGetLocal.getString(R.string.christmas_building_award_title));
        winPack.put("icon","christmasBuildingResourcesPack.png");

        // Only the completed stage can claim the reward.
        if (EVENT_STAGE > 3) {


            winPack.put("button", resourcesGetLocal.getString(R.string.chestButtonTake));

            ResorcesDiscountPackInfo.show(winPack, true, new ResorcesDiscountPackInfo.onClickListener() {
                @Override
                public void Click() {
                    // Grants the bonus and shows the dropped items at the building's status
                    // position.
                    ArrayList<BonusDropItem> dropItems = ServiceLocator.getBonuses().applyBonus(bonus);
                    ServiceLocator.getMap().showBonuses(dropItems, mCBuilding.statusPosition());
                    Event activeEvent = ServiceLocator.getEvents().getActiveEventByType("christmasBuilding");
                    // The active event is marked expired and listeners are notified, so the reward
                    // is tied to closing the event.
                    if(activeEvent != null){
                        activeEvent.setStatus(Event.EVENT_STATUS_EXPIRED);
                        ServiceLocator.getEvents().notifyEvents();
                    }
                    // The building can be moved on the map again once the reward is taken.
                    mCBuilding.setIsMoveable(true);
                    dialog().dismiss();
                }
            });

        } else if (EVENT_STAGE <= 3) {
            if(button.equals("award")){
                AlertLayer.showAlert(Game.getStringById("warningTitleText"), Game.getStringById("christmas_event_not_done"), Game.getStringById("buttonOkText"), null);
            }else if(button.equals("info")){
                winPack.put("button", resourcesGetLocal.getString(R.string.buttonOkText));
                ResorcesDiscountPackInfo.show(winPack, true, null);
            }
        }

    }

    /**
     * Runs on the executor thread, so every view change is posted to the UI thread. When the
     * countdown reaches zero it stops the executor and closes the dialog. Otherwise it picks a
     * timer color from the share of total event time still left and formats the remaining seconds.
     */
    private void updateTimer(){

        // Clamped so the value never goes below zero, even if a tick is already running when the
        // executor is stopped.
        mTimer = Math.max(mTimer - 1, 0L);

        if(mTimer == 0){
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                    // Cleared so the dismiss cleanup sees no executor left to stop.
                    mExecutor.shutdownNow();
                    mExecutor = null;
                    actionCancel();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            });
            return ;
        }



        // Share of the event still remaining, based on the wall clock rather than mTimer. With a
        // 1000 s event and 300 s left, the share is 30 %, which picks the middle color.
        long diff = mTimeEnd - mTimeStart;
        long timeLeft = mTimeEnd - System.currentTimeMillis() / 1000;
        double percentProgress = (double) timeLeft  / (double) diff * 100.0;

        ColorStateList timerColor = ColorStateList.valueOf( android.graphics.Color.parseColor("#FFFF00"));
        // Above 40 % uses the first color, between 10 % and 40 % the middle one, and 10 % or less
        // the last one.
        if(percentProgress > 40.0){
            timerColor = ColorStateList.valueOf(android.graphics.Color.parseColor("#30D451"));
        }else if(percentProgress <= 40.0 && percentProgress > 10.0 ){
            timerColor = ColorStateList.valueOf( android.graphics.Color.parseColor("#FFFF00"));
        }else if(percentProgress <= 10.0){
            timerColor = ColorStateList.valueOf( android.graphics.Color.parseColor("#ec3a36"));
        }

        // With no event end time, the percentage has no meaning, so the middle color is forced.
        if(this.mTimeEnd == 0){
            timerColor = ColorStateList.valueOf( android.graphics.Color.parseColor("#FFFF00"));
        }

        final String text;
        // More than a day (86400 s) is formatted by Helpers.timeStr with its flag set; shorter
        // values use AndroidHelpers.timeStr.
        if(this.mTimer > 24 * 60 * 60){
            text = Helpers.timeStr(this.mTimer.intValue(), true);
        }else {
            text = AndroidHelpers.timeStr(this.mTimer.intValue());
        }

        // Copied into a final local so the UI-thread Runnable can capture it.
        final ColorStateList color = timerColor;
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimerView.setText(text);
                mTimerView.setTextColor(color);
            }
        });
    }
}
