/*
 * Shows a dialog that lists expedition locations, the player's active expeditions with live timers
 * and progress markers, and completed expeditions whose loot can be collected. show() blocks game
 * touches, pauses the director and posts construction of the window. createLandScapeDialog then
 * fills the location list, builds the expedition list and starts a one-second timer. Each tick
 * refreshes the active rows in place, and an "expeditionsChanged" notification rebuilds the list.
 * Row buttons lead to cancel, speed-up, repeat/continue and loot dialogs, and collecting loot
 * applies it and clears its counters. dismissWindow undoes the timer, the observer and the static
 * open flag.
 */
package com.garsanex.android.island.ui.expedition;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.expedition.Expedition;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

/**
 * The constructor only calls the inherited createDialog. All views, listeners and the refresh
 * timer are set up in createLandScapeDialog, which overrides a WindowDialog hook.
 */
public class ExpeditionWindow extends WindowDialog
{
    /**
     * Container that createExpeditionsLayout empties and refills on every rebuild: an optional
     * "sent" divider, one row per active expedition, an optional "completed" divider, then one row
     * per location with loot.
     */
    private LinearLayout mExpeditionsLayout;
    /**
     * Placeholder text. It is visible only when the manager has no active expeditions and no
     * pending loot.
     */
    private TextView mNonActiveExpeditions;
    /**
     * Shows the manager's remainsCount against limitDailyCount through the completed_in_day format
     * string.
     */
    private TextView mMaxCountTextView;
    /**
     * Read once when the window is created and used by most methods. update() fetches the manager
     * again from ServiceLocator on each tick.
     */
    private ExpeditionManager mManager = ServiceLocator.getExpeditionManager();
    /**
     * Chooses one of four text variants (suffix 0 to 3) for the description, completion, prize and
     * reward string keys.
     */
    private Random mRandom = new Random();
    /**
     * Maps an expedition's position in activeExpeditions() at the last rebuild to the row built
     * for it. updateExpeditions depends on that position still matching the manager's current list
     * order.
     */
    private HashMap<Integer, View> mActiveExpeditionsView = new HashMap<>();
    /**
     * Triggers a full rebuild when "expeditionsChanged" arrives. It must be removed in
     * dismissWindow so that rebuilds stop touching discarded views.
     */
    private NotificationObserver mNotifyExpeditionsChange;
    /**
     * Created in createLandScapeDialog, then shut down and nulled in dismissWindow so no tick
     * outlives the window.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;
    /**
     * Pixel length of the progress track used as the marker's maximum left margin: 110 dp times
     * density, for example 220 px at density 2.
     */
    float mDirectionLineWidth;
    /**
     * Read from the director's activity when the window object is created, so an activity must
     * already be attached.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Static open flag shared by every instance and thread. show() sets it, and dismissWindow and
     * initDialogFail clear it, so only one window can be opened at a time.
     */
    private static volatile boolean showed;
    /**
     * Opens the window unless one is already marked open. Touch dispatch is turned off and the
     * director paused before construction is posted. View.post runs the constructor on the UI
     * thread, and the new instance is not stored in any field here.
     */
    public static void show()
    {
        if(showed)
            return;
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                ExpeditionWindow window = new ExpeditionWindow();
            }
        });
    }

    /**
     * Tears down in a fixed order. Clearing the flag lets show() open a new window, stopping the
     * executor ends the tick posts, and removing the observer stops rebuilds, all before discard()
     * releases the dialog.
     */
    public void dismissWindow() {

        showed = false;

        // The null check lets this run more than once without failing, because the executor is
        // nulled after the first shutdown.
        if (mExecutorLocal != null) {
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }

        NotificationCenter.defaultCenter().removeObserver(mNotifyExpeditionsChange);

        discard();
    }


    public ExpeditionWindow()
    {
        createDialog();
    }

    /**
     * Clears the open flag when dialog creation fails, so a failed attempt does not block every
     * later show() call.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }
    /**
     * Order matters here. The three views at the end must be looked up before
     * createExpeditionsLayout runs, because it writes to them directly. The timer starts before
     * dialog().show() so that ticks begin about a second after the window appears.
     */
    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.expedition_view);

        // Any dismissal, whether from the close button, the back key or actionTake, ends up here.
        // Cleanup is handed to the GL view's queueEvent, which runs dismissWindow on its render
        // thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface i )
            {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        dismissWindow();
                    }
                });
            }
        });

       dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });


        ((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SoundSystem.playSound( R.raw.mouse_click );
                // Only dismisses. The dismiss listener above then runs the actual cleanup.
                dialog().dismiss();
            }
        });

        // The notification may arrive on any thread, so the rebuild is posted to the GL view and
        // runs on the UI thread where the views live.
        mNotifyExpeditionsChange = new NotificationObserver("expeditionsChanged") {
            @Override
            public void onMessage(Object fromObject, Object data) {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        createExpeditionsLayout();
                    }
                });
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyExpeditionsChange);

        mDirectionLineWidth = density * 110.f;

        // StaticInfo supplies one map per expedition location. Its loop index becomes the cell's
        // position, so the first entry gets icon_star_1.png.
        ArrayList<Object> expeditions = StaticInfo.instance().getExpeditions();
        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);

        int i=0;
        // The cast through a raw ArrayList lets each element be treated as a String-to-Object map.
        // A non-map element would fail with ClassCastException at iteration time.
        for ( HashMap<String, Object> teacher : (ArrayList<HashMap<String, Object>>) (ArrayList) expeditions)
        {
            layout.addView(getView(teacher, i));
            i++;
        }

        mNonActiveExpeditions = (TextView)dialog().findViewById(R.id.nonActiveExpeditions);
        mExpeditionsLayout = (LinearLayout) dialog().findViewById(R.id.expeditionLinearLayout);
        mMaxCountTextView = (TextView) dialog().findViewById(R.id.maxCountText);
        createExpeditionsLayout();


        // The info icon next to the daily counter opens an alert explaining the daily limit.
        ImageView buttonInfo = (ImageView)dialog().findViewById(R.id.maxCountInfoView);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound( R.raw.mouse_click );
                showMaxCountInfoAlert();
            }
        });

        // A single thread runs the task after 1000 ms and then every 1000 ms. The task only posts
        // update() to the GL view, so all view changes happen on the UI thread rather than the
        // executor thread.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        ExpeditionWindow.this.update();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog().show();
    }

    /**
     * Advances the manager's state first, so each refresh shows the current timers, directions and
     * list contents.
     */
    private void update(){
        ExpeditionManager manager = ServiceLocator.getExpeditionManager();
        manager.update();

        updateExpeditions();
    }

    /**
     * Rebuilds the whole list from the manager. It is used on first build, on the change
     * notification, when updateExpeditions finds a vanished row, and after each repeat attempt.
     */
    private void createExpeditionsLayout()
    {
        int completedExpeditions = 0;
        // && binds tighter than ||, so the placeholder hides when there is at least one active
        // expedition or, independently, any loot entry.
        if(mManager.activeExpeditions() != null && mManager.activeExpeditions().size()>0 || mManager.loot().size()>0)
            {
            mNonActiveExpeditions.setVisibility(View.GONE);
        }
        else
            {
            mNonActiveExpeditions.setVisibility(View.VISIBLE);
        }


        String format = Game.getStringById(R.string.completed_in_day);
        // The first argument is remainsCount and the second is limitDailyCount, for example 2 and
        // 5 for a format of the form "%d/%d".
        mMaxCountTextView.setText(String.format(format, mManager.remainsCount(), mManager.limitDailyCount()));


        // Views and the index map are both reset, so no entry in the map points at a removed row.
        mExpeditionsLayout.removeAllViews();
        mActiveExpeditionsView = new HashMap<>();

        if(mManager.activeExpeditions().size()>0) {
            // Shows the active count against limitExpeditionsAtOnce, for example 2 of 3.
            View sectionView = getDividerView(String.format(Game.getStringById(R.string.send_prefix), mManager.activeExpeditions().size(), mManager.limitExpeditionsAtOnce()));
            mExpeditionsLayout.addView(sectionView);
        }


        int i=0;
        // i matches each expedition's position in activeExpeditions(), which is the index
        // updateExpeditions later uses to fetch the same entry.
        for(Expedition expedition: mManager.activeExpeditions()){
            View ex = getExpeditionView(expedition);
            mExpeditionsLayout.addView(ex);

            mActiveExpeditionsView.put(i, ex);

            i++;
        }

        // Sums the "_now" achievement counters of every location with loot. For example, counters
        // of 2 and 1 give a divider with 3. The += compound assignment narrows whatever
        // valueForCounter returns to int.
        Set<String> expeditionsCompleted = mManager.loot().keySet();
        for(String expedition: expeditionsCompleted){
            completedExpeditions += AchievementsLogic.sharedLogic().valueForCounter("expeditions_completed_" + expedition + "_now");
        }


        // The completed divider appears only when the summed counters are positive. Loot rows
        // below are still added for every loot key, even when the sum is 0.
        if(completedExpeditions>0) {
            View sectionView = getDividerView(Game.getStringById(R.string.completed_short) + " " + String.valueOf(completedExpeditions));
            mExpeditionsLayout.addView(sectionView);
        }


        // One collect row per loot key, in the key set's iteration order.
        for(String expeditionLocation: expeditionsCompleted){
            View ex = getExpeditionCompleteView(expeditionLocation);
            mExpeditionsLayout.addView(ex);
        }
    }

    /**
     * Inflated with a null parent, so the root's XML layout params are not applied until the view
     * is added to mExpeditionsLayout.
     */
    private View getDividerView(String text){
        RelativeLayout layout = (RelativeLayout)((LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expedition_divider_cell, null);
        TextView titleText = (TextView) layout.findViewById(R.id.mainText);
        titleText.setText(text);

        return layout;
    }

    /**
     * Remaining time is startTime plus the combined out-and-back duration (treated as seconds,
     * scaled to ms), minus a reference time. Running example: start T, forward 60, back 40 gives
     * an end of T+100000, so at T+30000 the text shows timeStrSecond(70). When paused, mPauseTime
     * is the reference instead of now, which freezes the displayed value at the moment of pausing.
     */
    private void updateTimerText(final Expedition expedition, TextView timerText){
        // status 1 - expedition is paused
        if(expedition.status() != 1){
            long endTime = expedition.startTime() + (long)((expedition.durationForward() + expedition.durationBack())*1000) - System.currentTimeMillis();

            double timeLeftSec = endTime/1000.0;
            int timeInt = AndroidHelpers.getIntValue(timeLeftSec);
            String timerStr = Helpers.timeStrSecond(timeInt);
            timerText.setText(timerStr);

        }
        else
        {
            long endTime = expedition.startTime() + ((long)(expedition.durationForward() + expedition.durationBack())*1000) - expedition.mPauseTime;

            double timeLeftSec = endTime/1000.0;
            int timeInt = AndroidHelpers.getIntValue(timeLeftSec);
            String timerStr = Helpers.timeStrSecond(timeInt);
            timerText.setText(timerStr);
        }
    }

    /**
     * Places the 8 dp point along the track at fraction × mDirectionLineWidth. Paused outbound
     * uses elapsed time up to the pause over durationForward: 30 s of 60 at 220 px gives 110.
     * Paused return uses the time left at the pause over durationBack: 10 s of 40 gives 55, so the
     * point moves back toward 0. Running outbound divides elapsed ms by durationForward and then
     * by 1000: 30000/60 = 500, ×220/1000 = 110. Any other direction leaves the point at 0. The
     * line view parameter is not read.
     */
    private void updateDirectionView(Expedition expedition, ImageView point, final View directionLine) {
        float maxDiff = mDirectionLineWidth;
        float left = 0f;
        // direction 1 - going out, 2 - coming back
        if(expedition.status()==1)
        {
            if(expedition.direction() == 1)
            {
                float del = ((expedition.mPauseTime - expedition.startTime()))/1000 / expedition.durationForward();
                left = del*maxDiff;

            }
            if(expedition.direction() == 2)
            {
                long prevTime = expedition.startTime() + (long)(expedition.durationForward()*1000) + (long)(expedition.durationBack()*1000) - expedition.mPauseTime;

                float del = (prevTime/1000) /expedition.durationBack();
                left = del*maxDiff;

            }

        }
        else
            {
            if(expedition.direction() == 1)
            {
                float del = (System.currentTimeMillis() - expedition.startTime())/expedition.durationForward();
                left = ((del*maxDiff)/1000);

            }
            if(expedition.direction() == 2)
            {
                float del = expedition.timeLeft() / expedition.durationBack();
                left = del*maxDiff;

            }
        }

        // New RelativeLayout.LayoutParams carry no layout rules, so the point is positioned only
        // by the left margin set below, measured from the parent's left edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        AndroidHelpers.getIntValue(8*density),
                        AndroidHelpers.getIntValue(8 * density));

        params.setMargins(AndroidHelpers.getIntValue(left),0,0,0);
        point.setLayoutParams(params);

    }

    /**
     * Per-tick refresh. Each stored row is updated from the expedition now at the same index. If
     * any stored index is no longer within the list, for example 3 rows stored but only 2 active,
     * the whole list is rebuilt once after the loop. A longer list is not detected here.
     */
    private void updateExpeditions()
    {
        boolean force = false;

        if(mManager.activeExpeditions() != null && mManager.activeExpeditions().size()>0 || mManager.loot().size()>0)
            {
            mNonActiveExpeditions.setVisibility(View.GONE);
        }
        else
            {
            mNonActiveExpeditions.setVisibility(View.VISIBLE);
        }



        Set<Integer> expeditions = mActiveExpeditionsView.keySet();
        for(int index : expeditions)
        {
            View ex = mActiveExpeditionsView.get(index);

            // The index lookup assumes the order of activeExpeditions() is stable between
            // rebuilds. Rows whose index still exists are updated with whatever expedition now
            // occupies that position.
            if(mManager.activeExpeditions().size()>index)
            {
                Expedition exp = mManager.activeExpeditions().get(index);
                updateView(exp, ex);
            }
            else
                {
                force = true;
            }
        }

        if(force)
        {
            createExpeditionsLayout();
        }
    }

    /**
     * Builds one active-expedition row. The inflated cell also contains a loot panel, which is
     * hidden here. The click listeners capture this Expedition object and keep it for the row's
     * lifetime, because updateView never rebinds them.
     */
    private View getExpeditionView(final Expedition expedition)
    {
        RelativeLayout layout = (RelativeLayout)((LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                                                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expedition_progress_cell, null);

        int direction = expedition.direction();

        ImageView bgImageView = (ImageView)layout.findViewById(R.id.directionTouristImage);
        ImageView pointImageView = (ImageView)layout.findViewById(R.id.directionPointImage);
        ImageView lineImageView = (ImageView)layout.findViewById(R.id.directionLine);
        ImageView tentView = (ImageView)layout.findViewById(R.id.directionTentImage);
        ImageView iconView = (ImageView)layout.findViewById(R.id.iconBgImage);
        ImageView arrowImageView = (ImageView)layout.findViewById(R.id.iconSpeedUpImage);
        ImageView arrowImageViewBack = (ImageView)layout.findViewById(R.id.iconSpeedUpImageBack);

        TextView iconTextView = (TextView)layout.findViewById(R.id.cancelButtonText);
        TextView repeatButtonTextView = (TextView)layout.findViewById(R.id.repeatButtonText);

        ImageButton cancelButton = (ImageButton)layout.findViewById(R.id.cancelButton);
        ImageButton repeatButton = (ImageButton)layout.findViewById(R.id.repeatButton);

        //показываем кнопку продолжить если находится на паузе
        if(expedition.status()==1)
        {
            repeatButtonTextView.setText(Game.getStringById(R.string.continueText));
        }
        else
        {
            repeatButtonTextView.setText(Game.getStringById(R.string.buttonRepeatText));
        }

        // The red button area holds the cancel/return button. It is visible on active rows and
        // hidden on loot rows.
        RelativeLayout redLayout =  (RelativeLayout)layout.findViewById(R.id.buttonRedLayout);
        redLayout.setVisibility(View.VISIBLE);

        TextView descView = (TextView)layout.findViewById(R.id.descText);
        RelativeLayout exLayout = (RelativeLayout)layout.findViewById(R.id.centerLayout);
        RelativeLayout exCompleteLayout = (RelativeLayout)layout.findViewById(R.id.centerLootLayout);
        exLayout.setVisibility(View.VISIBLE);
        exCompleteLayout.setVisibility(View.GONE);


        // The reward count badge is used only by loot rows, so it is hidden here.
        TextView iconCountText = (TextView)layout.findViewById(R.id.iconCountText);
        ImageView iconX = (ImageView)layout.findViewById(R.id.iconX);
        iconCountText.setVisibility(View.GONE);
        iconX.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound( R.raw.mouse_click );
                actionCancel(expedition);
            }
        });
        // Both speed-up arrows call the same action. The direction branches below show exactly one
        // of them for directions 1 and 2.
        arrowImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound( R.raw.mouse_click );
                actionSpeedUp(expedition);
            }
        });


        arrowImageViewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound( R.raw.mouse_click );
                actionSpeedUp(expedition);
            }
        });


        // This button's label and behaviour depend on pause state. It is "continue" while paused
        // (actionRepeat then resumes) and "repeat" otherwise.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound( R.raw.mouse_click );
                actionRepeat(expedition);
            }
        });



        TextView timer = (TextView)layout.findViewById(R.id.timerText);
        // The timer and marker are filled immediately, so a new row does not wait up to a second
        // for its first tick.
        updateTimerText(expedition, timer);


        pointImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/point.png"));

        updateDirectionView(expedition, pointImageView, lineImageView);


        // A missing location icon only logs a stack trace, and the row is still built.
        try{
        iconView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/expedition_" + expedition.location() + "_enable.png"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        if(direction==1){
            try {
                bgImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/tourists.png"));
                tentView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/map.png"));
                lineImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/arrow.png"));
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // Inside this branch the direction is already 1, so a fresh random outbound text
            // replaces the description only when no random event occurred. Otherwise the stored
            // description, which the event supplied, is kept.
            if(!expedition.wasRandomEvent() || expedition.direction()!=1)
            {
                // The chosen text is stored on the expedition, so updateView keeps showing it
                // every tick. Only a rebuild rolls a new variant.
                expedition.setDescription(Game.getStringById("going_" + expedition.location() + "_text" + mRandom.nextInt(4)));
            }

            // On the way out the red button is labelled cancel. On the way back it gets the return
            // label, and actionCancel then shows a loot preview instead of cancelling.
            iconTextView.setText(Game.getStringById(R.string.buttonCancelText));
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageViewBack.setVisibility(View.GONE);
        }
        else
        if(direction==2){
            try {
                bgImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/tourists_back.png"));
                tentView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/tent.png"));
                lineImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/arrow_back.png"));

                // On the return leg the description is replaced unless a random event happened on
                // the return direction (2), which keeps that event's text.
                if(!expedition.wasRandomEvent() || expedition.wasRandomEventDirection()!=2)
                    {
                    expedition.setDescription(Game.getStringById("going_" + expedition.location() + "_text" + mRandom.nextInt(4) + "_back"));
                }

                iconTextView.setText(Game.getStringById(R.string.going_red_button_back_text));
                arrowImageView.setVisibility(View.GONE);
                arrowImageViewBack.setVisibility(View.VISIBLE);


            }
            catch(Exception ex){
                ex.printStackTrace();
            }

        }
        // Rows with a direction other than 1 or 2 show whatever description the expedition already
        // holds.
        descView.setText(expedition.description());

        ImageView pluxX = (ImageView)layout.findViewById(R.id.iconXTop);
        TextView pluxCountText = (TextView) layout.findViewById(R.id.iconRepeatCountText);

        // The repeat badge shows how many certificate repeats are queued and is hidden when there
        // are none.
        if(expedition.repeatCount() > 0){
            pluxX.setVisibility(View.VISIBLE);
            pluxCountText.setVisibility(View.VISIBLE);
            pluxCountText.setText(String.valueOf(expedition.repeatCount()));
        }
        else
        {
            pluxX.setVisibility(View.GONE);
            pluxCountText.setVisibility(View.GONE);
        }

        return layout;
    }


    /**
     * Tick refresh of an existing row. It updates the timer, the pause label, the marker, the
     * description text and the direction images. It does not touch the click listeners, the
     * location icon or the repeat badge, which keep their values from when the row was built.
     */
    private void updateView(final Expedition expedition, final View view){

        int direction = expedition.direction();

        ImageView bgImageView = (ImageView)view.findViewById(R.id.directionTouristImage);
        ImageView pointImageView = (ImageView)view.findViewById(R.id.directionPointImage);
        ImageView lineImageView = (ImageView)view.findViewById(R.id.directionLine);
        ImageView tentView = (ImageView)view.findViewById(R.id.directionTentImage);
        ImageView arrowImageView = (ImageView)view.findViewById(R.id.iconSpeedUpImage);
        ImageView arrowImageViewBack = (ImageView)view.findViewById(R.id.iconSpeedUpImageBack);

        TextView iconTextView = (TextView)view.findViewById(R.id.cancelButtonText);
        TextView repeatButtonTextView = (TextView)view.findViewById(R.id.repeatButtonText);

        TextView timer = (TextView)view.findViewById(R.id.timerText);
        updateTimerText(expedition, timer);
        // Pause state can change between ticks, so the continue/repeat label is recomputed each
        // time.
        if(expedition.status()==1)
        {
            repeatButtonTextView.setText(Game.getStringById(R.string.continueText));
        }
        else
        {
            repeatButtonTextView.setText(Game.getStringById(R.string.buttonRepeatText));
        }

        RelativeLayout redLayout =  (RelativeLayout)view.findViewById(R.id.buttonRedLayout);
        redLayout.setVisibility(View.VISIBLE);

        RelativeLayout exLayout = (RelativeLayout)view.findViewById(R.id.centerLayout);
        RelativeLayout exCompleteLayout = (RelativeLayout)view.findViewById(R.id.centerLootLayout);
        exLayout.setVisibility(View.VISIBLE);
        exCompleteLayout.setVisibility(View.GONE);


        TextView iconCountText = (TextView)view.findViewById(R.id.iconCountText);
        ImageView iconX = (ImageView)view.findViewById(R.id.iconX);
        iconCountText.setVisibility(View.GONE);
        iconX.setVisibility(View.GONE);


        TextView descView = (TextView)view.findViewById(R.id.descText);
        descView.setText(expedition.description());


        // The point bitmap is fetched and set again on every tick, along with the direction images
        // below.
        pointImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/point.png"));


        updateDirectionView(expedition, pointImageView, lineImageView);

        if(direction==1){
            try {
                bgImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/tourists.png"));
                tentView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/map.png"));
                lineImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/arrow.png"));

            }
            catch(Exception ex){
                ex.printStackTrace();
            }

            iconTextView.setText(Game.getStringById(R.string.buttonCancelText));
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageViewBack.setVisibility(View.GONE);
        }
        else
        if(direction==2){
            try {
                bgImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/tourists_back.png"));
                tentView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/tent.png"));
                lineImageView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/arrow_back.png"));

                iconTextView.setText(Game.getStringById(R.string.going_red_button_back_text));
                arrowImageView.setVisibility(View.GONE);
                arrowImageViewBack.setVisibility(View.VISIBLE);


            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * Builds a collect row for one location's loot by reusing the progress cell layout with the
     * progress panel hidden and the loot panel shown.
     */
    private View getExpeditionCompleteView(final String expeditionType){

        RelativeLayout layout = (RelativeLayout)((LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expedition_progress_cell, null);


        ImageView bgImageView = (ImageView)layout.findViewById(R.id.directionTouristImage);
        ImageView pointImageView = (ImageView)layout.findViewById(R.id.directionPointImage);
        ImageView lineImageView = (ImageView)layout.findViewById(R.id.directionLine);
        ImageView tentView = (ImageView)layout.findViewById(R.id.directionTentImage);
        ImageView iconView = (ImageView)layout.findViewById(R.id.iconBgImage);
        ImageView arrowImageView = (ImageView)layout.findViewById(R.id.iconSpeedUpImage);
        ImageView arrowImageViewBack = (ImageView)layout.findViewById(R.id.iconSpeedUpImageBack);

        TextView iconTextView = (TextView)layout.findViewById(R.id.cancelButtonText);
        TextView repeatButtonTextView = (TextView)layout.findViewById(R.id.repeatButtonText);

        ImageButton cancelButton = (ImageButton)layout.findViewById(R.id.cancelButton);
        ImageButton repeatButton = (ImageButton)layout.findViewById(R.id.repeatButton);

        ImageView pluxX = (ImageView)layout.findViewById(R.id.iconXTop);
        TextView pluxCountText = (TextView) layout.findViewById(R.id.iconRepeatCountText);
        pluxX.setVisibility(View.GONE);
        pluxCountText.setVisibility(View.GONE);

        ImageView rewardImage = (ImageView)layout.findViewById(R.id.centerLootImage);
        TextView rewardCountText = (TextView) layout.findViewById(R.id.iconCountText);
        ImageView rewardX = (ImageView)layout.findViewById(R.id.iconX);

        // The badge appears only for 2 or more completions of this location. A count of 1 shows
        // the chest alone, and 3 shows "3".
        int rewardCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("expeditions_completed_" + expeditionType + "_now"));
        if(rewardCount < 2) {
            rewardCountText.setVisibility(View.GONE);
            rewardX.setVisibility(View.GONE);
        }
        else
            {
            rewardCountText.setVisibility(View.VISIBLE);
            rewardX.setVisibility(View.VISIBLE);
            rewardCountText.setText(String.valueOf(rewardCount));
        }


        RelativeLayout redLayout =  (RelativeLayout)layout.findViewById(R.id.buttonRedLayout);
        // Hiding the red area removes the cancel button, so loot rows offer only the take button.
        redLayout.setVisibility(View.GONE);

        // The repeat button is reused as the take button. It opens actionView for this location.
        repeatButtonTextView.setText(Game.getStringById(R.string.worldWonderTakeText));

        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound( R.raw.mouse_click );
                actionView(expeditionType);
            }
        });

        // INVISIBLE rather than GONE keeps the arrows' space, so the layout is the same width as
        // on active rows.
        arrowImageView.setVisibility(View.INVISIBLE);
        arrowImageViewBack.setVisibility(View.INVISIBLE);

        RelativeLayout exLayout = (RelativeLayout)layout.findViewById(R.id.centerLayout);
        RelativeLayout exCompleteLayout = (RelativeLayout)layout.findViewById(R.id.centerLootLayout);
        exLayout.setVisibility(View.GONE);
        exCompleteLayout.setVisibility(View.VISIBLE);

        TextView descView = (TextView)layout.findViewById(R.id.centerLootText);
        // A random completion text, one of four variants, is chosen each time the row is built.
        descView.setText(Game.getStringById("going_" + expeditionType + "_text" + mRandom.nextInt(4) + "_completed"));

        ImageView d_rewardImage = (ImageView)layout.findViewById(R.id.centerLootImage);
        try {
            d_rewardImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/expedition_chest.png"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }


        try{
            iconView.setImageBitmap(ServiceLocator.getContentService().getImage("icons/expedition/expedition_" + expeditionType + "_enable.png"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return layout;
    }

    /**
     * Builds one location cell. Its icon shows the disabled variant when the location's
     * lockedLevel exceeds the upgradeLevel of the expeditionary_center building. For example,
     * lockedLevel 3 at upgrade level 2 shows "_disable". Any failure while loading images only
     * logs.
     */
    private View getView(HashMap<String, Object> shopItem, int position){
        RelativeLayout layout = (RelativeLayout)((LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expedition_cell, null);

        ImageView iconImage = (ImageView)layout.findViewById(R.id.iconImage);
        ImageView starImage = (ImageView)layout.findViewById(R.id.starImage);

        final String location = (String)shopItem.get("name");
        final int expeditionLockLevel = AndroidHelpers.getIntValue(shopItem.get("lockedLevel"));

        try{
            iconImage.setImageBitmap(expeditionLockLevel>((ExpeditionsBuilding)ServiceLocator.getMap().getBuildings().get("expeditionary_center")).upgradeLevel() ?
                ServiceLocator.getContentService().getImage("icons/expedition/expedition_" + location + "_disable.png"):
                    ServiceLocator.getContentService().getImage("icons/expedition/expedition_" + location + "_enable.png"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        try{
            // position is zero-based, so the star names start at icon_star_1.png.
            String starName = "icon_star_" + String.valueOf(position+1) + ".png";
            starImage.setImageBitmap(ServiceLocator.getContentService().getImage(starName));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }


        iconImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The lock check is repeated at click time, so an upgrade made after the cell was
                // built is taken into account. minLevel is the lock level while locked and 0
                // otherwise. The completion callback passed below does nothing.
                int minLevel = expeditionLockLevel>((ExpeditionsBuilding)ServiceLocator.getMap().getBuildings().get("expeditionary_center")).upgradeLevel() ? expeditionLockLevel:0;

                ExpeditionCreateWindow.show(location, minLevel, new RouteMakingWindow.RouteMakingDelegate() {
                    @Override
                    public void onComplete() {

                    }
                });

            }
        });

        return layout;
    }

    private void showExpeditionLockAlert(){

        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.expedition_locked_text),
                            Game.getStringById(R.string.buttonOkText),
                            null, null, null);
    }

    /**
     * The daily limit is passed twice because the hint format string takes two values.
     */
    private void showMaxCountInfoAlert(){

        String alertInfoString = String.format(Game.getStringById(R.string.daily_limit_hint), mManager.limitDailyCount(), mManager.limitDailyCount());

        AlertLayer.showAlert(Game.getStringById(R.string.buttonInfoText),
                             alertInfoString,
                             Game.getStringById(R.string.buttonOkText),
                             null, null, null);
    }

    /**
     * Only a paused expedition (status 1) is resumed. Other states are left unchanged.
     */
    private void actionResume(Expedition expedition){
        if(expedition.status() == 1){
            expedition.resume();
        }
    }

    /**
     * Speed-up is refused with a warning while paused. Otherwise a confirm alert shows the money2
     * price, and only on OK is the balance checked and charged.
     */
    private void actionSpeedUp(final Expedition expedition){
        if(expedition.status() == 1)
        {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById(R.string.speedup_pause_expedition_text),
                    Game.getStringById(R.string.buttonOkText),
                    null, null, null);
            return;
        }

        String title = Game.getStringById(R.string.warningTitleText);
        // The price is read when the alert opens, so the amount charged on OK is the one that was
        // shown, even if time passes in between.
        final int money2 = expedition.speedUpMoney2();

        String msg = String.format(Game.getStringById(R.string.expedion_speed_up_text), money2);
        String buttonLabel = Game.getStringById(R.string.buttonOkText);
        String cancelText = Game.getStringById(R.string.buttonCancelText);

        // The remaining time of the current leg is narrowed to int and passed to the alert along
        // with the other arguments.
        long timeToStateEnd = expedition.getTimeToStateEnd();

        AlertSingleLayer.showAlert(title, msg, buttonLabel, new AlertSingleLayer.OnClickListener() {
            @Override
            public void onClick() {
                // The check and the charge both use the negative amount. The speed-up happens only
                // if canApplyMoney2 allows the deduction. Otherwise the not-enough-money alert is
                // shown with argument 1.
                if(ServiceLocator.getProfileState().canApplyMoney2(-money2)){
                    ServiceLocator.getProfileState().applyMoney2(-money2);
                    expedition.speedUp();

                }
                else {
                    WindowUtils.showNotEnoughMoneyAlert(1);
                }
            }
        },
        null,
        cancelText, null, null, null,false, (int) timeToStateEnd,false);
    }

    /**
     * When paused, the repeat button acts as continue and returns without opening anything.
     * Otherwise the certificate list opens, and its delegate decides whether the chosen count is
     * applied.
     */
    private void actionRepeat(final Expedition expedition){
        if(expedition.status() == 1){
            actionResume(expedition);
            return;
        }

        ExpeditionCertListWindow.ExpeditionCertApplyDelegate del = new ExpeditionCertListWindow.ExpeditionCertApplyDelegate() {
            @Override
            public boolean onApply(int count) {

                // Every non-success result shows an alert, rebuilds the list and returns false.
                // Code 3 adds the certificates and returns true. Any code not handled falls
                // through to the final false with no alert.
                int repeatResult = ServiceLocator.getExpeditionManager().canScheduleExpedition(expedition, count);
                if(repeatResult == 1)//1 - достигнут лимит в день
                {
                    String lockTitle = Game.getStringById(R.string.warningTitleText);
                    int maxCountInDay = ServiceLocator.getExpeditionManager().limitDailyCount();
                    String format = Game.getStringById(R.string.expedition_day_limit_certificate_alert);
                    // The daily limit is passed as a String, so the format string must use a
                    // string placeholder for it.
                    String message = String.format(format, String.valueOf(maxCountInDay));

                    String buttonLabel = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(lockTitle, message, buttonLabel, null, null, null );

                    createExpeditionsLayout();

                    return false;
                }
                else
                if(repeatResult == 0)//0 - не возможно сделать 
                {
                    String lockTitle = Game.getStringById(R.string.warningTitleText);
                    String message = Game.getStringById(R.string.expedition_can_not_schedule);

                    String buttonLabel = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(lockTitle, message, buttonLabel, null, null, null );

                    createExpeditionsLayout();

                    return false;
                }
                else
                if(repeatResult == 2)//2 - повторить не хватает времени
                {
                    String lockTitle = Game.getStringById(R.string.warningTitleText);
                    int maxCountInDay = ServiceLocator.getExpeditionManager().limitDailyCount();
                    String format = Game.getStringById(R.string.expedition_nedd_more_time);
                    String message = String.format(format, String.valueOf(maxCountInDay));

                    String buttonLabel = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(lockTitle, message, buttonLabel, null, null, null );

                    createExpeditionsLayout();

                    return false;
                }
                else
                if(repeatResult == 3)//3 - можно запускать
                {
                    // A successful repeat records the achievement counter and a scheduling
                    // analytics event with the count and location before the repeat count is
                    // changed.
                    AchievementsLogic.sharedLogic().addValue(1, "count_exp_cert_repeat_used_total");
                    LogManager.instance().logEvent("event_expedition_scheduled","repeat_count",count, "location", expedition.location());

                    if(expedition!=null){
                        // Repeats add to those already queued. For example, 2 queued plus 3 chosen
                        // gives 5, and the rebuild shows the new badge.
                        expedition.setRepeatCount(count + expedition.repeatCount());
                        createExpeditionsLayout();

                        return true;
                    }
                    else
                        {
                        createExpeditionsLayout();

                    }
                }

                return false;
            }
        };


        ExpeditionCertListWindow.show(del);

    }
    /**
     * On the way out (direction 1) this cancels after confirmation, with certificate-specific
     * wording when repeats are queued. On the way back (direction 2) it only previews the loot
     * carried. The preview window gets no listener, so nothing is applied from here.
     */
    private void actionCancel(final Expedition expedition){
        if(expedition.direction()==1)
        {
            final String title = Game.getStringById(R.string.warningTitleText);
            final String message = Game.getStringById(expedition.repeatCount()>0?R.string.are_you_sure_certificate:R.string.are_you_sure);
            String buttonLabel = Game.getStringById(R.string.buttonOkText);
            String cancelText = Game.getStringById(R.string.buttonCancelText);

            long timeToStateEnd = expedition.getTimeToStateEnd();

            AlertSingleLayer.showAlert(title, message, buttonLabel, new AlertSingleLayer.OnClickListener() {
                        @Override
                        public void onClick() {

                            // Cancellation is left to the manager. This window redraws only
                            // through the change notification or the next tick.
                            mManager.cancelExpedition(expedition);
                        }
                    },
                    null,
                    cancelText, null, null, null,false, (int) timeToStateEnd,false);
        }
        else
        if(expedition.direction()==2)
        {

            // Reorders the loot for display as exp first, then money1, then money2, then every
            // other type, keeping the original order within each group. For example, [money2, gem,
            // exp, money1] becomes [exp, money1, money2, gem].
            ArrayList<BonusDropItem> drop = expedition.loot();

            ArrayList<BonusDropItem> orderDrop = new ArrayList<>();

            for (BonusDropItem item : drop) {
                if (item.getType().equals("exp")) {
                    orderDrop.add(item);
                }
            }

            for (BonusDropItem item : drop) {
                if (item.getType().equals("money1")) {
                    orderDrop.add(item);
                }
            }

            for (BonusDropItem item : drop) {
                if (item.getType().equals("money2")) {
                    orderDrop.add(item);
                }
            }

            for (BonusDropItem item : drop) {
                if (!item.getType().equals("exp") && !item.getType().equals("money1") && !item.getType().equals("money2")) {
                    orderDrop.add(item);
                }
            }

            final String title        = Game.getStringById(R.string.going_red_button_back_text);
            // The prize and reward texts each roll their own variant index, so they can come from
            // different variants. The leading newline separates the body from the window's top
            // content.
            final String awardBody = "\n" + Game.getStringById("going_" + expedition.location() + "_text" + mRandom.nextInt(4) + "_prize");

            String rewardText = Game.getStringById("going_" + expedition.location() + "_text" + mRandom.nextInt(4) + "_reward");
            String message = awardBody + rewardText;
            // A random event from the return leg is appended using the description, which
            // getExpeditionView left unchanged in that case.
            if ( expedition.wasRandomEvent() && expedition.wasRandomEventDirection() == 2 )
                {
                String encounter = expedition.description();
                message = message + "\n" + encounter;
            }

            String iconPath = "icons/expedition/tourists.png";
            String cancelButton       = Game.getStringById(R.string.buttonCloseText);

            BonusChestAwardWindow.show(orderDrop,
                                        title,
                                        message, iconPath,
                                        null,
                                        cancelButton
            );


        }

    }

    /**
     * Previews one location's pending loot, ordered the same way as in actionCancel. Pressing OK
     * in the award window calls actionTake for the same location.
     */
    private void actionView(final String location){
        // The loot map's value is cast to a list of drop items, and that list's iteration order
        // determines the order within each group below.
        ArrayList<BonusDropItem> drop = (ArrayList<BonusDropItem>)mManager.loot().get(location);

        ArrayList<BonusDropItem> orderDrop = new ArrayList<>();

        for (BonusDropItem item : drop) {
            if (item.getType().equals("exp")) {
                orderDrop.add(item);
            }
        }

        for (BonusDropItem item : drop) {
            if (item.getType().equals("money1")) {
                orderDrop.add(item);
            }
        }

        for (BonusDropItem item : drop) {
            if (item.getType().equals("money2")) {
                orderDrop.add(item);
            }
        }

        for (BonusDropItem item : drop) {
            if (!item.getType().equals("exp") && !item.getType().equals("money1") && !item.getType().equals("money2")) {
                orderDrop.add(item);
            }
        }

        final String title        = Game.getStringById(R.string.going_red_button_back_text);
        final String awardBody    = Game.getStringById("going_" + location + "_text" +  mRandom.nextInt(4) + "_completed") +
                                     " " +
                                     Game.getStringById(R.string.reward_desc_text);
        final String iconPath     = "icons/expedition/tourists.png";
        final String okButton     = Game.getStringById(R.string.buttonOkText);
        final BonusChestAwardWindow.onClickListener listener = new BonusChestAwardWindow.onClickListener() {
            @Override
            public void onOk() {
                actionTake(location);
            }
        };

        BonusChestAwardWindow.show(orderDrop,
                                    title,
                                    awardBody,
                                    iconPath,
                                    listener,
                                    okButton
                                    );
    }

    /**
     * Collects a location's loot. It first dismisses this window, which queues dismissWindow. It
     * then animates the drops from the centre of the current map's expedition building, applies
     * them, removes the loot entry and resets the location's "_now" counter to 0.
     */
    private void actionTake(String location)
    {
        if ( dialog() != null )
            {
            dialog().dismiss();
        }

        LogicMap logicMap = ServiceLocator.getGameService().getCurrentMap();
        Building expeditionBuilding  = null;
        int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();

        // Map indexes 0, 1 and 2 each use a different building key. For any other index the
        // building stays null.
        switch ( mapIndex )
            {
            case 0:
                expeditionBuilding = logicMap.getBuildings().get( "expeditionary_center" );
                break;

            case 1:
                expeditionBuilding = logicMap.getBuildings().get( "admin2" );
                break;

            case 2:
                expeditionBuilding = logicMap.getBuildings().get( "pier_3" );
                break;
        }

        // The drop list is read before the loot entry is removed below, so it is still available
        // for both the animation and the apply step.
        ArrayList<BonusDropItem> drop = (ArrayList<BonusDropItem>)mManager.loot().get(location);
        // The start point is the sprite position plus half its content size. For example, position
        // (100, 200) with size 80×60 gives (140, 230). Any exception here, including one from a
        // null building, skips only the animation, and the rewards are still applied below.
        try
            {
            float w = expeditionBuilding.spr.getContentSize().width / 2;
            float h = expeditionBuilding.spr.getContentSize().height / 2;
            logicMap.showBonuses( drop, CGPoint.ccp( expeditionBuilding.spr.getPosition().x + w, expeditionBuilding.spr.getPosition().y + h ) );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Rewards are applied after the animation call and before the loot entry is removed.
        ServiceLocator.getBonuses().applyDropItems( drop );

        mManager.loot().remove(location);

        // Resetting the counter means this location no longer adds to the completed divider total
        // or to its row's count badge.
        AchievementsLogic.sharedLogic().setValue(0, "expeditions_completed_" + location + "_now");
    }
}
