/*
 * Shows a modal window for one event whose options map supplies the title, text, reward building,
 * link URLs and an ordered list of stages, each drawn as a tile in a horizontal scroller. Tile
 * look and click behaviour come from the event's CrossEventHandler state for that stage. A static
 * flag allows only one window at a time: showWithEventID sets it, pauses the director and stops
 * touch dispatch, and the dismiss path restores touches, shows collected rewards on the map and
 * clears the flag. A one-second executor refreshes the countdown on the UI thread and dismisses
 * the window once the end time passes. Taking a stage reward advances the handler, rebuilds the
 * tiles and the bottom button through updateWindow, and merges that reward into dropToShow, which
 * is shown on the map after dismissal.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.CrossEventHandler;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CrossEventWindow extends WindowDialog {

    /**
     * Keeps the event passed to the constructor so the dialog setup code can read it after
     * construction.
     */
    private class Params {
        public Event event;
        public Params(Event e) { event = e; }
    }

    private Params mParams = null;
    /**
     * Set in showWithEventID and cleared only in initDialogFail and onDialogDismiss. While it is
     * true, further show requests are ignored, so a failed setup must clear it or the window could
     * never open again.
     */
    private static boolean showed = false;
    private Button closeBut;
    private TextView buttonText;
    private Event mEvent;
    private HashMap<String, Object> mOptions;
    private TextView timerValue;
    private LinearLayout stagesLayout = null;
    private ScheduledThreadPoolExecutor mExecutorLocal;
    /**
     * End of the event in epoch seconds, because it is always compared with
     * System.currentTimeMillis() / 1000.
     */
    private long timeEnd;
    /**
     * stageCounter counts only "phase" tiles and picks their number image. totalViewCounter counts
     * every tile and marks the last one. updateStages resets both before each rebuild.
     */
    int stageCounter = 0;
    int totalViewCounter = 0;
    private ImageView lArrow, rArrow;
    /**
     * Sum of all tile widths, taken in onShow. It is compared with scrollX plus the scroller width
     * to decide when the right end is reached.
     */
    private int width;

    private ArrayList<BonusDropItem> chestDropToShow = new ArrayList<BonusDropItem>();
    /**
     * Rewards taken during this window, merged by id. They are shown on the map in
     * onDialogDismiss.
     */
    private ArrayList<HashMap<String, Object>> dropToShow = new ArrayList<HashMap<String, Object>>();

    /**
     * Events window constructor
     * @param e event
     */
    private CrossEventWindow(Event e) {
        // mParams must be set before createDialog, because the dialog setup reads mParams.event.
        mParams = new Params(e);
        createDialog();
    }

    /**
     * Show events window
     * @param eventId event id
     */
    public static void showWithEventID(final int eventId) {
        // Guard against a second window while one is open or being built.
        if(showed)
            return;
        showed = true;
        // Touch dispatch to the game scene is turned off and the director paused while the window
        // is up. Only touch dispatch is turned back on, in onDialogDismiss.
        final CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();
        dispatcher.setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        // Construction is posted to the view's message queue, so the dialog and its views are
        // created on the UI thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            @Override
            public void run() {
                new CrossEventWindow(ServiceLocator.getEvents().getActiveEventByID(eventId));
            }
        });
    }

    /**
     * Commit actions if dialog fail
     */
    @Override
    public void initDialogFail() {
        // Clears the one-window flag so a later showWithEventID call can try again after setup
        // fails.
        super.initDialogFail();
        showed = false;
    }

    /**
     * Landscape dialog configuration
     */
    @Override
    public void createLandScapeDialog()
    {
        // The layout must be set first; every findViewById below depends on it.
        dialog().setContentView(R.layout.cross_event_window);

        mEvent = mParams.event;
        mOptions = mParams.event.getOptions();
        timeEnd = mParams.event.timeEnd();

        // Every dismissal, whether from a button, timer expiry or a stage action, goes through
        // onDialogDismiss, so cleanup lives there rather than in each caller.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogDismiss();
            }
        });

        // Set close button
        Button but = (Button) dialog().findViewById(R.id.closeButton);
        // Two controls close the window. closeBut's listener set here is replaced when
        // updateButton runs.
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        closeBut = (Button) dialog().findViewById(R.id.close_but);
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        // Set title and image

        TextView titleField = (TextView)dialog().findViewById(R.id.title);
        titleField.setText(String.valueOf(mOptions.get("title")));

        String descText = String.valueOf(mOptions.get("text"));
        // Line breaks in the description are flattened so the text shows as one paragraph.
        descText = descText.replaceAll("\n", " ");

        TextView descTextView = (TextView) dialog().findViewById(R.id.eventText);
        descTextView.setText(descText);

        buttonText = (TextView) dialog().findViewById(R.id.buttonText);
        // A missing "reward_building" option becomes the string "null" via String.valueOf, and
        // that string is passed on to the icon lookup and InfoWindow.
        final String rewardBuilding = String.valueOf(mOptions.get("reward_building"));
        ImageView iconView = (ImageView) dialog().findViewById(R.id.rewardImage);
        // If the icon cannot be read or decoded, the error is only printed and the image view
        // keeps its layout default.
        try{
            iconView.setImageBitmap(BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(rewardBuilding)));
        }catch(Exception e){
            e.printStackTrace();
        }
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.show(rewardBuilding, true, true, true, null, null);
            }
        });

        ((ImageView)dialog().findViewById(R.id.imageView7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.show(rewardBuilding, true, true, true, null, null);
            }
        });

        // Set timer
        timerValue = (TextView) dialog().findViewById(R.id.timerValueText);

        // Remaining time is end minus now, in seconds. For example, timeEnd = now + 3661 passes
        // 3661 to Helpers.timeStrSecond.
        long now = System.currentTimeMillis() / 1000;

        int timeSeconds = (int) (timeEnd - now);
        String timerText = Helpers.timeStrSecond(timeSeconds);
        timerValue.setText(timerText);

        TextView timerDesc = (TextView) dialog().findViewById(R.id.timerDescText);
        timerDesc.setText(Game.getStringById(R.string.time_left_text));

        RelativeLayout viewPage = (RelativeLayout) dialog().findViewById(R.id.fbLayout);
        // The "fb_url" option is opened with ACTION_VIEW when the layout area is tapped.
        final String fbUrl = String.valueOf(mOptions.get("fb_url"));
        viewPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
                CCDirector.sharedDirector().getActivity().startActivity(intent);
            }
        });

        // Start timer
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        // One worker thread ticks first after 1000 ms and then every 1000 ms. Each tick posts
        // updateTimer to the view so the text is changed on the UI thread. The executor keeps
        // running until shutdownExecutor is called.
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

                    @Override
                    public void run() {
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        // The tile row sits inside this scroller, and the arrow buttons scroll it one tile at a
        // time.
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView);
        stagesLayout = (LinearLayout) dialog().findViewById(R.id.stagesSet);

        lArrow = (ImageView)dialog().findViewById(R.id.arrowLeft);
        rArrow = (ImageView)dialog().findViewById(R.id.arrowRight);

        // Each entry of "phases" is a map with at least "id" and "type". If the list is null, no
        // tiles are built.
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) mOptions.get("phases");
        if(phases != null) {
            for(HashMap<String, Object> p : phases) {
                View vv = getView(p);
                stagesLayout.addView(vv);
            }
        }

        lArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                actionArrowLeft(scroll);
            }
        });
        rArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                actionArrowRight(scroll);
            }
        });
        // A saturation-0 color matrix turns an image grey. The left arrow starts grey because the
        // scroller starts at x = 0.
        final ColorMatrix matrixA = new ColorMatrix();
        matrixA.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
        lArrow.setColorFilter(filter);
        // Returning false leaves the touch to the scroller, so scrolling still works. The arrows
        // are recoloured from the position at each touch event. For example, with width 1000 and a
        // 400 wide viewport, scrollX 600 greys the right arrow.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Grey out the arrow on the side where the scroll has reached its end
                if (stagesLayout.getChildCount() > 0) {
                    if(scroll.getScrollX() == 0){
                        lArrow.setColorFilter(filter);
                        rArrow.setColorFilter(null);
                    }else {
                        if(scroll.getScrollX() + scroll.getWidth() >= width){
                            lArrow.setColorFilter(null);
                            rArrow.setColorFilter(filter);
                        }else{
                            lArrow.setColorFilter(null);
                            rArrow.setColorFilter(null);
                        }
                    }
                }
                return false;
            }
        });

        // updateButton posts its work, so the button is configured after this method returns.
        updateButton();

        // Tile widths are summed here, after the dialog is shown, because views report zero width
        // before layout.
        dialog().setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface arg0) {
                for(int i = 0; i < stagesLayout.getChildCount(); i++) {
                    width += stagesLayout.getChildAt(i).getWidth();
                }
                appear();
            }
        });
        dialog().show();
    }

    /**
     * Stops the timer before dismissing. The dismiss listener calls shutdownExecutor again, which
     * does nothing once the field is null.
     */
    private void actionClose(){
        SoundSystem.playSound(R.raw.mouse_click);
        shutdownExecutor();
        dialog().dismiss();
    }

    /**
     * Order matters: stop the timer, give touches back to the scene, show the taken rewards on the
     * map, then clear the one-window flag and release the dialog.
     */
    private void onDialogDismiss(){
        shutdownExecutor();
        CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();
        dispatcher.setDispatchEvents(true);
        showDropOnMap();
        showed = false;
        discard();
    }

    /**
     * Runs on the UI thread through the posted runnable. While timeEnd is not earlier than now,
     * the remaining seconds are shown, so a value of 0 still displays. After that the window
     * dismisses itself, which runs the normal dismiss cleanup.
     */
    private void updateTimer() {
        if(timerValue != null){
            if(timeEnd >= System.currentTimeMillis()/1000){
                String timeStr = Helpers.timeStrSecond((int) (timeEnd - System.currentTimeMillis()/1000));
                timerValue.setText(timeStr);
            }else{
                dialog().dismiss();
            }
        }
    }

    /**
     * shutdownNow stops further ticks, and nulling the field makes repeat calls from actionClose
     * and onDialogDismiss harmless.
     */
    private void shutdownExecutor() {
        if (mExecutorLocal != null) {
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }
    }

    /**
     * Snaps left to the previous tile boundary, using the first tile's width as the tile width.
     * With width 200: x = 450 gives extra 50 and scrolls to 400; x = 400 scrolls to 200; x = 0
     * stays put.
     */
    private void actionArrowLeft(HorizontalScrollView scroll) {
        int x = scroll.getScrollX();

        if (stagesLayout.getChildCount() > 0) {

            final ColorMatrix matrixA = new ColorMatrix();
            matrixA.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
            int aviewWidth = stagesLayout.getChildAt(0).getWidth();
            int extra = x % aviewWidth;

            if (extra != 0) {
                scroll.scrollTo( x - extra, scroll.getScrollY());
            } else if (extra == 0 && x != 0) {
                scroll.scrollTo( x - aviewWidth, scroll.getScrollY());
            }

            // scrollTo is immediate and clamped to the content, so getScrollX below already reads
            // the new position for recolouring the arrows.
            if(scroll.getScrollX() == 0){
                lArrow.setColorFilter(filter);
                rArrow.setColorFilter(null);
            }else {
                if(scroll.getScrollX() + scroll.getWidth() >= width){
                     rArrow.setColorFilter(filter);
                     lArrow.setColorFilter(null);
                }else{
                    lArrow.setColorFilter(null);
                    rArrow.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Snaps right to the next tile boundary. With width 200: x = 450 gives extra 150 and scrolls
     * to 600; x = 400 gives extra 200 and scrolls to 600. The scroller clamps any target past the
     * end.
     */
    private void actionArrowRight(HorizontalScrollView scroll) {
        int x = scroll.getScrollX();

        if (stagesLayout.getChildCount() > 0) {

            final ColorMatrix matrixA = new ColorMatrix();
            matrixA.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);

            int aviewWidth = stagesLayout.getChildAt(0).getWidth();
            int extra = x % aviewWidth;
            extra = aviewWidth - extra;
            if (extra != 0) {
                scroll.scrollTo( x + extra, scroll.getScrollY());
            } else if (extra == 0 && x != 0) {
                scroll.scrollTo(x + aviewWidth, scroll.getScrollY());
            }

            if(scroll.getScrollX() == 0){
                lArrow.setColorFilter(filter);
                rArrow.setColorFilter(null);
            }else {
                if(scroll.getScrollX() + scroll.getWidth() >= width){
                    rArrow.setColorFilter(filter);
                    lArrow.setColorFilter(null);
                }else{
                    lArrow.setColorFilter(null);
                    rArrow.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Builds one tile from a stage map by its "type": "phase" or "chest". v stays null for any
     * other type. Calls must come in list order, because the shared counters give numbering and
     * last-tile detection.
     */
    private View getView(final  HashMap<String, Object> phase) {

        // Incremented for every tile, so it holds this tile's 1-based position in "phases".
        totalViewCounter++;

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity()
                .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = null;
        final String id = String.valueOf(phase.get("id"));
        // State is read once when the tile is built. The click handlers read it again, because
        // taking a reward changes it.
        final int state = ((CrossEventHandler) mEvent.handler()).stateForPhase(id);
        String type = String.valueOf(phase.get("type"));
        if (type.equals("phase")) {
            RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.cross_event_stage_item, null,
                    false);
            v = rl;

            final String title = String.valueOf(phase.get("title"));

                TextView textView = (TextView) rl.findViewById(R.id.titleTextView);
                textView.setText(title);

            // Only phases advance this counter, so for [phase, chest, phase] the number images are
            // 1 and 2.
            stageCounter++;

            ImageView iconView = (ImageView) rl.findViewById(R.id.stageImage);
            // Stage icons are read from download_content/events/<eventId>/ plus the icon name the
            // handler gives for this stage id. A null bitmap leaves the layout image.
            String dirEvent = "download_content/events/"+mEvent.eventId()+"/";
            final Bitmap icon = AndroidHelpers.decodeImage(BitmapHelpers.readDownloadedIcon(dirEvent+((CrossEventHandler) mEvent.handler()).getPhaseIcon(id)));
            if(icon!=null){
                iconView.setImageBitmap(icon);
            }

                ImageView iconViewArrow= (ImageView) rl.findViewById(R.id.arrowImage);

            // The last tile hides its connecting arrow. Otherwise the arrow is greyed if the next
            // stage is pending. The next id is this id plus one as an integer, so "3" looks up
            // "4".
            if(totalViewCounter == ((ArrayList<HashMap<String, Object>>) mOptions.get("phases")).size()){
               iconViewArrow.setVisibility(View.GONE);
            }else{
                int phaseIDAsInt = AndroidHelpers.getIntValue(id) + 1;
                String next = String.valueOf(phaseIDAsInt);
                int nextState = ((CrossEventHandler) mEvent.handler()).stateForPhase(next);
                if (nextState == CrossEventHandler.PHASE_STATE_PENDING) {
                    ColorMatrix matrixA = new ColorMatrix();
                    matrixA.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
                    iconViewArrow.setColorFilter(filter);
                }
            }

            ImageView stageNumberView = (ImageView) rl.findViewById(R.id.stageNumber);
            ImageView checkMark = (ImageView) rl.findViewById(R.id.check);

            // DONE shows a check mark, WAIT shows a pulsing green number, and any other state
            // shows a gold number.
            if(state == CrossEventHandler.PHASE_STATE_DONE) {
                stageNumberView.setVisibility(View.INVISIBLE);
                checkMark.setVisibility(View.VISIBLE);
            } else if(state == CrossEventHandler.PHASE_STATE_WAIT){
                stageNumberView.setVisibility(View.VISIBLE);
                checkMark.setVisibility(View.INVISIBLE);
                Bitmap numberImage = ServiceLocator.getContentService().getImage("green_"+stageCounter+".png");
                stageNumberView.setImageBitmap(numberImage);
                stageNumberView.setAnimation(getPulseAnimation());
            } else {
                stageNumberView.setVisibility(View.VISIBLE);
                checkMark.setVisibility(View.INVISIBLE);
                Bitmap numberImage = ServiceLocator.getContentService().getImage("gold_"+stageCounter+".png");
                stageNumberView.setImageBitmap(numberImage);
            }

            // The handler's pulse flag can add the pulse animation in any state. It is unboxed
            // here, so the handler must return a non-null value.
            final Boolean pulse = ((CrossEventHandler) mEvent.handler()).getPhasePulse(id);
            if (pulse) {
                stageNumberView.setAnimation(getPulseAnimation());
            }

            // Pending stages get a grey number on top of the gold image chosen above.
            if(state == CrossEventHandler.PHASE_STATE_PENDING){
                ColorMatrix matrixA = new ColorMatrix();
                matrixA.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
                stageNumberView.setColorFilter(filter);
            }

            // Options "store_url" and "scheme" are captured for the stage action, which opens the
            // named package or falls back to the store URL.
            final String appUrl = String.valueOf(mOptions.get("store_url"));
            final String appPack = String.valueOf(mOptions.get("scheme"));
            rl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Current state, read at click time rather than the build-time state.
                    int stateP = ((CrossEventHandler) mEvent.handler()).stateForPhase(id);

                    // The first click on a pulsing, not-yet-done stage clears its pulse in the
                    // handler and rebuilds the tiles, which then read the new flag.
                    if (pulse && stateP != CrossEventHandler.PHASE_STATE_DONE) {
                        ((CrossEventHandler) mEvent.handler()).setPhasePulse(id, false);
                        updateWindow();
                    }
                    // Active and done stages open a detail window. Its action scans the installed
                    // apps for a package named by "scheme", launches it if found, otherwise opens
                    // "store_url", and dismisses this window either way.
                    if(stateP == CrossEventHandler.PHASE_STATE_ACTIVE || stateP == CrossEventHandler.PHASE_STATE_DONE) {
                        String actionStr = Game.getStringById(R.string.gotoFBEvent);
                        View.OnClickListener action = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Boolean installed = false;
                                PackageManager pm = CCDirector.sharedDirector().getActivity().getPackageManager();
                                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                                for (ApplicationInfo packageInfo : packages) {
                                    if(packageInfo.packageName.equals(appPack)){
                                        installed = true;
                                    }
                                }
                                if(installed){
                                    Intent intent = pm.getLaunchIntentForPackage(appPack);
                                    CCDirector.sharedDirector().getActivity().startActivity(intent);
                                    dialog().dismiss();
                                }else{
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                                    CCDirector.sharedDirector().getActivity().startActivity(intent);
                                    dialog().dismiss();
                                }
                            }
                        };
                        String titleText = title.replaceAll("\n", " ");


                        int locked = 0;
                        // Uses the build-time state. A stage already done when drawn gets a close
                        // label, no action and locked = 1.
                        if(state == CrossEventHandler.PHASE_STATE_DONE){
                            actionStr = Game.getStringById(R.string.buttonCloseText);
                            action = null;
                            locked = 1;
                        }

                        CrossEventStageWindow.show(titleText, String.valueOf(phase.get("desc")), actionStr, action, icon, locked, (ArrayList<HashMap<String, Object>>) phase.get("reward"), false, false, false);
                    }else if(stateP == CrossEventHandler.PHASE_STATE_WAIT){
                        // A waiting stage offers its reward. Pressing Take advances the handler to
                        // the next phase, rebuilds the window and adds the reward to dropToShow.
                        final ArrayList<HashMap<String, Object>> reward = (ArrayList<HashMap<String, Object>>) phase.get("reward");

                            View.OnClickListener action = new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    ((CrossEventHandler) mEvent.handler()).activateNextPhase();
                                    updateWindow();

                                    // The merge returns a new list, so the result must be assigned
                                    // back to the field.
                                    dropToShow = mergeDuplicatesForDrop(reward, dropToShow);
                                }
                            };

                            String titleText = title.replaceAll("\n", " ");

                            CrossEventStageWindow.show(titleText, String.valueOf(phase.get("desc")), Game.getStringById(R.string.soc_action_take), action, icon, 0, reward,true, false, true);
                    } else {
                        String titleText = title.replaceAll("\n", " ");
                        // Any other state only shows an alert that the stage is not yet available.
                        new AlertLayer(titleText, Game.getStringById(R.string.phase_inactive_alert), null, null, Game.getStringById(R.string.buttonOkText), null, null, false, null);

                    }
                }

            });


        } else if(type.equals("chest")) {

            // Chest tiles have no number or check mark. Their image pulses while the chest is
            // active.
            RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.cross_event_chest_item, null,
                    false);
            v = rl;

            String title = String.valueOf(phase.get("title"));
            TextView textView = (TextView) rl.findViewById(R.id.titleTextView);
            textView.setText(title);

            ImageView iconView = (ImageView) rl.findViewById(R.id.chestImage);
            String dirEvent = "download_content/events/"+mEvent.eventId()+"/";
            final Bitmap icon = AndroidHelpers.decodeImage(BitmapHelpers.readDownloadedIcon(dirEvent+((CrossEventHandler) mEvent.handler()).getPhaseIcon(id)));
            if(icon!=null){
                iconView.setImageBitmap(icon);
            }
            if(state == CrossEventHandler.PHASE_STATE_ACTIVE){
                iconView.setAnimation(getPulseAnimation());
            }

            final ImageView iconViewArrow= (ImageView) rl.findViewById(R.id.arrowImage);

            // Same last-tile and next-stage arrow rule as for phase tiles.
            if(totalViewCounter == ((ArrayList<HashMap<String, Object>>) mOptions.get("phases")).size()){
                iconViewArrow.setVisibility(View.GONE);
            }else{
                int phaseIDAsInt = AndroidHelpers.getIntValue(id) + 1;
                String next = String.valueOf(phaseIDAsInt);
                int nextState = ((CrossEventHandler) mEvent.handler()).stateForPhase(next);
                if (nextState == CrossEventHandler.PHASE_STATE_PENDING) {
                    ColorMatrix matrixA = new ColorMatrix();
                    matrixA.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
                    iconViewArrow.setColorFilter(filter);
                }
            }
            rl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Chest clicks handle ACTIVE, PENDING and DONE only. Any other state does
                    // nothing.
                    int stateP = ((CrossEventHandler) mEvent.handler()).stateForPhase(id);
                    final ArrayList<HashMap<String, Object>> reward = (ArrayList<HashMap<String, Object>>) phase.get("reward");
                    String titleText = String.valueOf(phase.get("title")).replaceAll("\n", " ");

                    // As for phases, a chest's reward is merged into dropToShow only when Take is
                    // pressed.
                    if(stateP == CrossEventHandler.PHASE_STATE_ACTIVE) {
                            String actionStr = Game.getStringById(R.string.soc_action_take);
                            String messageText = String.valueOf(phase.get("desc"));

                            View.OnClickListener action = new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    ((CrossEventHandler) mEvent.handler()).activateNextPhase();
                                    // Rebuilds tiles and button before merging, matching the phase
                                    // Take action.
                                    updateWindow();
                                    dropToShow = mergeDuplicatesForDrop(reward, dropToShow);
                                }
                            };

                            CrossEventStageWindow.show(titleText, messageText, actionStr, action, icon, 0 , reward, true, true, true);

                    }else if(stateP == CrossEventHandler.PHASE_STATE_PENDING) {

                            // Pending chests show the "hint" text instead of "desc", with no
                            // action.
                            String messageText = String.valueOf(phase.get("hint"));
                            String actionStr = Game.getStringById(R.string.buttonCloseText);
                            CrossEventStageWindow.show(titleText, messageText, actionStr, null, icon, 0, reward, false, false, false);

                    } else if (stateP == CrossEventHandler.PHASE_STATE_DONE) {

                        String messageText = String.valueOf(phase.get("desc"));
                        String actionStr = Game.getStringById(R.string.buttonCloseText);
                        CrossEventStageWindow.show(titleText, messageText, actionStr, null, icon, 0, reward, false, true, false);

                    }
                }

            });
        }
        return v;
    }

    /**
     * Returns a shallow copy of dropToShow with each reward entry merged by "id". A match is
     * replaced by a new map with the counts summed, and a new id is appended as the reward's own
     * map. Example: [{id coins, count 5}] plus [{coins, 3}, {wood, 2}] gives [{coins, 8}, {wood,
     * 2}]. Repeated ids inside one reward also merge, because earlier ones are already in the
     * copy.
     */
    private ArrayList<HashMap<String, Object>> mergeDuplicatesForDrop(ArrayList<HashMap<String, Object>> reward, ArrayList<HashMap<String, Object>> dropToShow) {

        ArrayList<HashMap<String, Object>> clone = (ArrayList<HashMap<String, Object>>) dropToShow.clone();
        HashMap<String, Object> reward1 = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> rewards = (ArrayList<HashMap<String, Object>>) reward.clone();
        for(HashMap<String, Object> s : rewards){
            HashMap<String, Object> item = new HashMap<String, Object>();
            String id = String.valueOf(s.get("id"));

            if(clone != null){
                int i = 0;
                boolean added = false;
                for(HashMap<String, Object> s2 : clone){
                    String idExist = String.valueOf(s2.get("id"));
                    if(id.equals(idExist)){
                        String type = String.valueOf(s.get("type"));
                        String id1 = String.valueOf(s.get("id"));
                        // Counts go through AndroidHelpers.getIntValue, so stored counts may be
                        // numbers or strings. The merged type is taken from the reward entry.
                        int count = AndroidHelpers.getIntValue(s.get("count")) +
                                AndroidHelpers.getIntValue(s2.get("count"));
                        item.put("type", type);
                        item.put("id", id1);
                        item.put("count", count);
                        added = true;
                        break;
                    }
                    i++;
                }
                if(added){
                    // i is the index of the matching entry, because the loop breaks before
                    // incrementing it.
                    clone.set(i, item);
                } else {
                    clone.add(s);
                }
            }
        }
        return clone;
    }

    /**
     * Posted to the UI thread. Both counters are reset before rebuilding; otherwise
     * totalViewCounter would never equal the list size again, so the last tile would keep its
     * arrow and the numbering would continue from the old tiles.
     */
    public void updateStages() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            public void run() {
                final ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) mOptions.get("phases");
                stagesLayout.removeAllViews();
                stageCounter = 0;
                totalViewCounter = 0;
                if(phases != null) {
                    for(HashMap<String, Object> p : phases) {
                        View vv = getView(p);
                        stagesLayout.addView(vv);
                    }
                }
            }
        });
    }

    /**
     * Reads completion once per call, sets the bottom button to a red close or a green take, and
     * installs its listener, replacing the one set during setup.
     */
    public void updateButton() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            public void run() {
                closeBut = (Button) dialog().findViewById(R.id.close_but);
                final Boolean completed = ((CrossEventHandler) mEvent.handler()).isPhasesComplete();
                closeBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(completed) {
                            // On take, a building made from the "reward_building" option is stored
                            // in the warehouse, an alert whose OK opens the warehouse window is
                            // shown, and the event is marked complete before the window closes.
                            ServiceLocator.getWarehouse().storeSpecialBuilding(ServiceLocator.getMap().createBuilding(String.valueOf(mOptions.get("reward_building"))), false);
                            String titleText = Game.getStringById(R.string.gratsTitleText);

                            String messageText = Game.getStringById(R.string.stages_completed_text);
                            AlertLayer.showAlert(titleText, messageText, Game.getStringById(R.string.buttonOkText),
                                    new AlertLayer.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            WarehouseWindow.show();
                                        }
                                    }
                            );
                            ServiceLocator.getEvents().completeEvent(mEvent.eventId());
                        }
                        actionClose();
                    }
                });
                buttonText = (TextView) dialog().findViewById(R.id.buttonText);

                if(!completed) {
                    closeBut.setBackgroundResource(R.drawable.button_red_new);
                    buttonText.setText(Game.getStringById(R.string.buttonCloseText));
                } else {
                    closeBut.setBackgroundResource(R.drawable.trader_button_green_size);
                    buttonText.setText(Game.getStringById(R.string.soc_action_take));
                }
            }
        });
    }

    /**
     * Both steps post to the UI thread, so they run in this order after the current click handler
     * returns.
     */
    public void updateWindow() {
        updateStages();
        updateButton();
    }

    /**
     * A new Animation is loaded for each caller, so every view gets its own instance.
     */
    public Animation getPulseAnimation(){
        Animation anim = AnimationUtils.loadAnimation(CCDirector.sharedDirector().getActivity(), R.anim.pulse);

        return anim;
    }

    /**
     * Does nothing if the list is null or empty. Otherwise it picks an anchor building by map
     * index (0 admin, 1 admin2, 2 pier_3), scrolls to it if the current map has it, and shows the
     * bonuses at its status position. Other indexes return.
     */
    public void showChestDrop() {

        if (chestDropToShow == null)
        {
            return;
        }

        if (chestDropToShow.size() == 0)
        {
            return;
        }

        MapObject object;

        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {

            object = ServiceLocator.getGameService().getCurrentMap().getBuildings().get("admin");

            if (object != null) {
                MainScene.instance().getMapLayer().scrollTo(object);
            }

            ServiceLocator.getMap().showBonuses(chestDropToShow, ServiceLocator.getMap().getBuildings().get("admin").statusPosition());

        } else if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {

            object = ServiceLocator.getGameService().getCurrentMap().getBuildings().get("admin2");
            if (object != null) {
                MainScene.instance().getMapLayer().scrollTo(object);
            }

            ServiceLocator.getMap().showBonuses(chestDropToShow, ServiceLocator.getMap().getBuildings().get("admin2").statusPosition());

        } else if (ServiceLocator.getGameService().getCurrentMapIndex() == 2) {

            object = ServiceLocator.getGameService().getCurrentMap().getBuildings().get("pier_3");
            if (object != null) {
                MainScene.instance().getMapLayer().scrollTo(object);
            }

            ServiceLocator.getMap().showBonuses(chestDropToShow, ServiceLocator.getMap().getBuildings().get("pier_3").statusPosition());

        } else {

            return;
        }
    }

    /**
     * Uses the same anchor-building choice as showChestDrop. Each merged drop becomes a clickable
     * drop at the anchor's status position. For "stat" entries the id is also passed as the type,
     * so {type stat, id xp, count 10} calls showClickableDrop(10, "xp", "xp", pos).
     */
    public void showDropOnMap() {

        if (dropToShow == null)
        {
            return;
        }

        if (dropToShow.size() == 0)
        {
            return;
        }

        MapObject object;

        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {


            object = ServiceLocator.getGameService().getCurrentMap().getBuildings().get("admin");
            if (object != null) {
                MainScene.instance().getMapLayer().scrollTo(object);
            }

            // Count comes through AndroidHelpers.getIntValue, since merged entries store an int
            // while untouched reward entries keep their original value.
            for (HashMap<String, Object> drop: dropToShow)
            {
                String type = String.valueOf(drop.get("type"));
                String id = String.valueOf(drop.get("id"));
                int count = AndroidHelpers.getIntValue(drop.get("count"));
                if(type.equals("stat")){
                    type = id;
                }
                ServiceLocator.getMap().showClickableDrop(count, type, id, ServiceLocator.getMap().getBuildings().get("admin").statusPosition());

            }
        } else if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {

            object = ServiceLocator.getGameService().getCurrentMap().getBuildings().get("admin2");
            if (object != null) {
                MainScene.instance().getMapLayer().scrollTo(object);
            }

            // Same per-drop conversion as for map 0, anchored at admin2.
            for (HashMap<String, Object> drop: dropToShow)
            {
                String type = String.valueOf(drop.get("type"));
                String id = String.valueOf(drop.get("id"));
                int count = AndroidHelpers.getIntValue(drop.get("count"));
                if(type.equals("stat")){
                    type = id;
                }
                ServiceLocator.getMap().showClickableDrop(count, type, id,ServiceLocator.getMap().getBuildings().get("admin2").statusPosition());

            }
        } else if (ServiceLocator.getGameService().getCurrentMapIndex() == 2) {

            object = ServiceLocator.getGameService().getCurrentMap().getBuildings().get("pier_3");
            if (object != null) {
                MainScene.instance().getMapLayer().scrollTo(object);
            }

            // Same per-drop conversion as for map 0, anchored at pier_3.
            for (HashMap<String, Object> drop: dropToShow)
            {
                String type = String.valueOf(drop.get("type"));
                String id = String.valueOf(drop.get("id"));
                int count = AndroidHelpers.getIntValue(drop.get("count"));
                if(type.equals("stat")){
                    type = id;
                }
                ServiceLocator.getMap().showClickableDrop(count, type, id,ServiceLocator.getMap().getBuildings().get("pier_3").statusPosition());

            }

        } else {

            return;
        }

    }

}
