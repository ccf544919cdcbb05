/*
 * Runs the route-building minigame that comes before an expedition starts, as a dialog on top of
 * the game's OpenGL view. The static show method allows only one window at a time and builds it on
 * the view's thread. The window lays out the board from the expedition's static minigame options
 * and counts elapsed seconds. It rotates a tapped tile, then asks the minigame to check the route.
 * A finished route, or paying the skip price, starts the expedition through the manager and tells
 * the delegate. Closing the window in any other way removes the expedition's agents.
 */
package com.garsanex.android.island.ui.expedition;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.expedition.Expedition;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.expedition.RouteMakingCell;
import com.garsanex.android.island.expedition.RouteMakingMinigame;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class RouteMakingWindow extends WindowDialog {


    /**
     * Holds the board state. createMainDialog configures it again on each replay, and checkRoute
     * is always called on this instance.
     */
    RouteMakingMinigame minigame = new RouteMakingMinigame();

    /**
     * Columns of cells from the minigame. Each inner list becomes one vertical LinearLayout, so
     * updateCells can find a view by the same two indices.
     */
    private ArrayList<ArrayList<RouteMakingCell>> mCells;
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Side of one tile in density-independent units. It is multiplied by density wherever pixels
     * are needed, so a density of 2 gives 80 px tiles.
     */
    private static final float SIZE = 40f * 1f;
    /**
     * Guard shared by every instance. It is set in show and cleared in initDialogFail and the
     * dismiss listener, so a second request is ignored while a window is up.
     */
    private static boolean showed = false;

    private ExpeditionManager mManager;

    private Expedition mExpedition;
    /**
     * Set only by startExpedition. The dismiss listener reads it to decide whether to strip the
     * expedition's agents.
     */
    private boolean mExpeditionGo;
    private RouteMakingDelegate mDelegate;

    private TextView mTimerText;
    private ScheduledThreadPoolExecutor mExecutorLocal;
    /**
     * Seconds elapsed since the dialog was built. It is reset to zero on replay and read when a
     * route completes.
     */
    private int mTime;
    private LinearLayout mLinearLayout;
    /**
     * Carries the constructor arguments until createLandScapeDialog copies them into mExpedition
     * and mDelegate.
     */
    private Params mParams;

    /**
     * Returns at once if a window is already showing. Otherwise it marks one as shown before
     * posting, so two quick calls cannot both create a window.
     */
    public static void show(final Expedition _expedition, final RouteMakingDelegate _delegate){
        if(showed){
            return;
        }
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RouteMakingWindow(_expedition, _delegate);
            }
        });
    }

    public RouteMakingWindow(Expedition expedition, RouteMakingDelegate delegate) {
        mManager = ServiceLocator.getExpeditionManager();
        mTime = 0;
        mExpeditionGo = false;

        mParams = new Params(expedition, delegate);

        createDialog();
    }

    private class Params{
        public Expedition _expedition;
        public RouteMakingDelegate _delegate;

        public Params(Expedition expedition, RouteMakingDelegate delegate) {
            _expedition = expedition;
            _delegate = delegate;
        }
    }

    /**
     * Clears the guard when dialog setup fails, so show can be called again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Sets the layout, reads the expedition and delegate from mParams, and builds the board. It
     * then starts a single-thread timer that fires first after 1 s and then every 1 s. Each tick
     * is posted to the OpenGL view, so mTime and the timer label change only on that view's
     * thread.
     */
    @Override
    public void createLandScapeDialog() {

        dialog().setContentView(R.layout.route_making_window);

        mExpedition = mParams._expedition;
        mDelegate = mParams._delegate;

        createMainDialog();

        mTimerText = (TextView)dialog().findViewById(R.id.myTimeTimerText);

        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        mTime += 1;
                        mTimerText.setText(Helpers.timeStrSecond(mTime));
                    }
                });
            }
        },1000,1000, TimeUnit.MILLISECONDS);

        dialog().show();
    }

    /**
     * Called by startExpedition once the expedition has been handed to the manager, just before
     * the window is dismissed.
     */
    public interface RouteMakingDelegate {
        void onComplete();
    }


    /**
     * Fills the layout and attaches all listeners. It is also called again by the replay button,
     * which reconfigures the minigame and rebuilds the cell views in place. For a location with no
     * expedition index, it returns before it fills the layout or attaches any listener.
     */
    private void createMainDialog(){
        final int expeditionIndex = ExpeditionManager.expeditionIndex(mExpedition.location());
        if(expeditionIndex<0){
            return;
        }

        // The static expedition entry supplies both the minigame options and the duration range
        // shown below.
        HashMap<String, Object> expedition = (HashMap<String, Object>)StaticInfo.instance().getExpeditions().get(expeditionIndex);
        HashMap<String, Object> options = (HashMap<String, Object>)expedition.get("minigame_options");
        minigame.configureWithOptions(options);
        mCells = minigame.getCells();


        // Image-loading failures are caught and logged, so a missing icon leaves the view empty
        // instead of stopping setup.
        ImageView locationImage = (ImageView)dialog().findViewById(R.id.locationImage);
        try {
            locationImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/expedition_"+mExpedition.location()+"_enable.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView locationText = (TextView)dialog().findViewById(R.id.locationText);
        locationText.setText(Game.getStringById("expedition_"+mExpedition.location()));

        mLinearLayout = (LinearLayout) dialog().findViewById(R.id.cellsLinearLayout);

        ImageView startImage = (ImageView)dialog().findViewById(R.id.startImage);
        ImageView finishImage = (ImageView)dialog().findViewById(R.id.finishImage);

        try {
            startImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/route_cell_start.png"));
            finishImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/route_cell_finish.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Start marker: one tile square, pushed down by its row index. A start of 2 at density 1.5
        // gives a top margin of 40*2*1.5 = 120 px.
        RelativeLayout.LayoutParams startParam = new RelativeLayout.LayoutParams(AndroidHelpers.getIntValue(SIZE*density), AndroidHelpers.getIntValue(SIZE*density));
        startParam.setMargins(0, AndroidHelpers.getIntValue(SIZE*minigame.getStart()*density), 0, 0);
        startImage.setLayoutParams(startParam);


        // Finish marker: placed seven tile widths to the right and pushed down by the finish row
        // index in the same way.
        RelativeLayout.LayoutParams finishParam = new RelativeLayout.LayoutParams(AndroidHelpers.getIntValue(SIZE*density), AndroidHelpers.getIntValue(SIZE*density));
        finishParam.setMargins(AndroidHelpers.getIntValue(SIZE*density*7), AndroidHelpers.getIntValue(SIZE*minigame.getFinish()*density), 0, 0);
        finishImage.setLayoutParams(finishParam);

        createCellView();


        // The min and max durations come from the static data, in seconds, and only fill the
        // label. The real duration comes from calcDuration once a route is made.
        HashMap<String, Object> durations = (HashMap<String, Object>)expedition.get("duration");
        int durationsMin = AndroidHelpers.getIntValue(durations.get("min"));
        int durationsMax = AndroidHelpers.getIntValue(durations.get("max"));

        TextView locationTimerText = (TextView)dialog().findViewById(R.id.locationTimerText);
        locationTimerText.setText(String.format(Game.getStringById(R.string.expedition_mini_game_duration_text),Helpers.timeStrSecond(durationsMin),Helpers.timeStrSecond(durationsMax)));

        TextView completeButtonText = (TextView)dialog().findViewById(R.id.completeButtonText);
        // The skip price is looked up once here for the label. completeForMoney2 looks it up again
        // when clicked.
        final int price = ExpeditionManager.priceSkip(mExpedition.location());
        completeButtonText.setText(String.format(Game.getStringById(R.string.expedition_mini_game_complete_button_text),price));


        Button completeButton = (Button)dialog().findViewById(R.id.completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                completeForMoney2();
            }
        });


        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Every way of closing runs through here. It releases the show guard and removes agents
        // unless an expedition was started. It stops the timer and nulls it so this block cannot
        // shut it down twice, then discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                if(!mExpeditionGo && mExpedition != null){
                    mExpedition.removeAllAgents(false);
                }

                if(mExecutorLocal != null){
                    mExecutorLocal.shutdownNow();
                    mExecutorLocal = null;
                }
                discard();
            }
        });

        // appear runs once the dialog is actually on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
    }

    /**
     * Checks the premium balance before asking for confirmation and again inside the confirm
     * handler. The money is taken only if it is still enough at the moment of the tap. The Yes
     * label goes in the first button slot with the purchase action, and No gets a null listener.
     */
    private void completeForMoney2(){
        final int price = ExpeditionManager.priceSkip(mExpedition.location());
        if (ServiceLocator.getProfileState().canApplyMoney2(-price))
        {
            String title = Game.getStringById(R.string.warningTitleText);
            String message = Game.getStringById(R.string.are_you_sure);

            String cancelTitle = Game.getStringById(R.string.buttonYesText);
            String forwardTitle = Game.getStringById(R.string.buttonNoText);

            AlertSingleLayer.showAlert(title, message, cancelTitle, new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    if (ServiceLocator.getProfileState().canApplyMoney2(-price))
                    {
                        ServiceLocator.getProfileState().applyMoney2(-price);
                        // A skipped minigame is reported to the expedition and the log as zero
                        // seconds.
                        startExpedition(0);
                    }
                }
            }, forwardTitle, null);

        }
        else
        {
            WindowUtils.showNotEnoughMoneyAlert(1);
        }
    }

    /**
     * Sets mExpeditionGo before dismissing, so the dismiss listener keeps the agents. The order
     * is: configure the expedition with the time, log, start through the manager, notify the
     * delegate, then close.
     */
    private void startExpedition(int minigameTime){
        mExpeditionGo = true;
        mExpedition.configAfterMiniGame(minigameTime);

        SoundSystem.playSound(R.raw.fanf_1);
        LogManager.instance().logEvent("event_expedition_started","minigame_time", minigameTime,"location", mExpedition.location());
        mManager.startExpedition(mExpedition,false);

        if(mDelegate!=null)mDelegate.onComplete();

        dialog().dismiss();
    }

    /**
     * Clears old views first, so calling it again on replay does not stack a second board.
     */
    private void createCellView(){

        mLinearLayout.removeAllViews();

        for(ArrayList<RouteMakingCell> array : mCells){
            LinearLayout linearLayout = new LinearLayout(CCDirector.sharedDirector().getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            for(RouteMakingCell cell : array){
                View view = getView(cell);
                linearLayout.addView(view);
            }
            mLinearLayout.addView(linearLayout);
        }
    }


    /**
     * Builds one tile. The background is turned at once by 90 degrees per turnCount, and
     * setFillAfter keeps that pose. Only the remainder mod 360 is stored, so a turnCount of 5
     * animates to 450 but stores 90.
     */
    private View getView(final RouteMakingCell _cell){
        LayoutInflater inflater =
                (LayoutInflater) CCDirector.sharedDirector().getActivity().
                        getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.route_making_cell, null, false);
        final ImageView bg = (ImageView) layout.findViewById(R.id.bg);
        ImageView shadowImage = (ImageView)layout.findViewById(R.id.shadowImage);

        updateCell(_cell, bg, shadowImage);

        float degrees = 90*_cell.getTurnCount();
        RotateAnimation animation = new RotateAnimation(0,degrees, Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        bg.startAnimation(animation);
        _cell.setDegrees(AndroidHelpers.getIntValue(degrees % 360));

        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap animates from the stored angle to 90 more. From 270 it animates 270 to
                // 360 and then stores 0.
                float fromDegrees = _cell.getDegrees();
                final float toDegrees = fromDegrees+90;


                // Shadowed tiles ignore taps.
                if(_cell.ismShadow()){
                    return;
                }

                if(new Random().nextBoolean()){
                    SoundSystem.playSound(R.raw.badge_rotate);
                }else{
                    SoundSystem.playSound(R.raw.badge_flip_1);
                }


                RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees,toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // State changes only when the 200 ms animation ends. So the cell's angle
                        // and turn count stay at their old values while it spins, and the route is
                        // checked against the new position.
                        _cell.setDegrees(AndroidHelpers.getIntValue(toDegrees%360));
                        _cell.turning();

                        minigame.checkRoute(new RouteMakingMinigame.CheckRouteDelegate() {
                            @Override
                            public void OnDone() {

                                // Result handling is posted to the OpenGL view, since the check
                                // callback gives no thread guarantee here.
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String message_str_program = Game.getStringById(R.string.warningTitleText);
                                        // Captures the seconds at the moment of success. Both the
                                        // shown duration and the value passed to startExpedition
                                        // use this, not the still-running timer.
                                        final int durationTime = mTime;

                                        HashMap<String, Object> calcDuration = mExpedition.calcDuration(durationTime);
                                        int durationForward = AndroidHelpers.getIntValue(calcDuration.get("mDurationForward"));
                                        int durationBack = AndroidHelpers.getIntValue(calcDuration.get("mDurationBack"));

                                        // Shows the total of the forward and return legs as the
                                        // trip time.
                                        String duration = Helpers.timeStrSecond(durationForward + durationBack);
                                        String message_str = Game.getStringById(R.string.way_created) + " <b>"+ duration +"</b>";
                                        String cancelTitle = Game.getStringById(R.string.buttonOkText);
                                        String forwardTitle = Game.getStringById(R.string.replay);

                                        AlertSingleLayer.showAlert(message_str_program, message_str, cancelTitle, new AlertSingleLayer.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                startExpedition(durationTime);
                                            }
                                        }, forwardTitle, new AlertSingleLayer.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                // Replay sets the timer back to zero and rebuilds
                                                // the board from the static options without closing
                                                // the window.
                                                mTime = 0;
                                                createMainDialog();
                                            }
                                        });
                                    }
                                });


                            }

                            @Override
                            public void OnFail() {
                                // On a failed check only the shadow overlays are refreshed. The
                                // tile images and angles stay as they are.
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCells();
                                    }
                                });

                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                rotateAnimation.setDuration(200);
                rotateAnimation.setFillAfter(true);


                bg.startAnimation(rotateAnimation);
            }
        });

        return  layout;
    }

    /**
     * Walks the model and the view tree with the same indices. The null check skips any model cell
     * that has no view at that position.
     */
    private void updateCells(){
        for (int i = 0; i < mCells.size(); i++) {
            ArrayList<RouteMakingCell> array = mCells.get(i);

            for (int j = 0; j < array.size(); j++) {
                LinearLayout linearLayout = (LinearLayout)mLinearLayout.getChildAt(i);
                View child = linearLayout.getChildAt(j);


                if(child != null){
                    RouteMakingCell cell = array.get(j);
                    ImageView shadowImage = (ImageView)child.findViewById(R.id.shadowImage);
                    checkShadow(cell ,shadowImage);
                }
            }
        }

    }

    /**
     * Loads the image for the cell's type and shows the shadow overlay only for shadowed cells.
     * Any rotation is applied separately by getView.
     */
    public void updateCell(final RouteMakingCell _cell, ImageView bg, ImageView shadowImage){

        String icon = "route_cell_"+_cell.getType()+".png";

        try {
            bg.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/"+icon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(_cell.ismShadow()){
            shadowImage.setVisibility(View.VISIBLE);
        }else{
            shadowImage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides an existing overlay from the cell's shadow flag, without reloading the tile
     * image.
     */
    public void checkShadow(final RouteMakingCell object, ImageView shadowImage){

        if(object.ismShadow()){
            shadowImage.setVisibility(View.VISIBLE);
        }else{
            shadowImage.setVisibility(View.GONE);
        }

    }

}
