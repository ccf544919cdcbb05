/*
 * Shows a modal Android dialog with three parts: a row of configured expedition destinations, the
 * expeditions now under way with timers and progress markers, and finished locations whose loot
 * can be collected. The static show() blocks a second instance through the isShowing flag and
 * builds the dialog inside a posted Runnable. The constructor builds the destination row, fills
 * the list, subscribes to "expeditionsChanged" events and starts a one-second scheduler. Each tick
 * updates the expeditions and refreshes progress cells in place, and rebuilds the whole list when
 * a stored cell index no longer matches an expedition. Dismissal runs onClosed, which clears the
 * flag, stops the scheduler and removes the listener.
 */
package com.garsanex.android.island.expedition;

import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.expeditions.Expedition;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExpeditionDialog2
{
    /**
     * Static and shared by all instances. show() sets it and onClosed() clears it, so another
     * dialog can open only after onClosed has run for the previous one.
     */
    private static volatile boolean isShowing = false;
    private Dialog dialog;
    /**
     * Single-thread executor that drives onTick once a second. onClosed shuts it down and sets it
     * to null so the shutdown happens only once.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Kept in a field so that onClosed can remove the same instance that the constructor
     * registered.
     */
    private EventListener expeditionsListener;
    /**
     * Manager fetched from ServiceLocator when the instance is created. refreshList and the action
     * handlers read this reference, while onTick and repeatExpedition fetch the manager again from
     * ServiceLocator.
     */
    private ExpeditionManager expeditions = ServiceLocator.getExpeditionManager();
    private LinearLayout expeditionLayout;
    private TextView maxCountText;
    private Random random = new Random();
    /**
     * Maps each position in the active expedition list to the progress cell built for it.
     * refreshList replaces the map and refreshCells reads it to match cells to current list
     * indices.
     */
    private HashMap<Integer, View> cellViews = new HashMap<>();
    private TextView nonActiveText;
    /**
     * Screen density scale factor, used to turn dp sizes into pixels. For example, 110 dp at
     * density 2.0 gives 220 px.
     */
    float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
    /**
     * Pixel width of the progress track, set to 110 dp in the constructor. Marker offsets are
     * computed as a fraction of this width.
     */
    float cellWidth;

    /**
     * Builds the whole dialog and shows it at the end. Several steps depend on order: cellWidth
     * and the three views that refreshList writes to must be set before the first refreshList
     * call, and the dialog is shown only after its content and timers are in place.
     */
    public ExpeditionDialog2()
    {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.expedition_view);
        // Dismissing the dialog in any way, whether by the close button, by collectCompleted or
        // otherwise, ends here. onClosed is not called directly; it is wrapped in a Runnable and
        // handed to a().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                org.cocos2d.h.c.h().f().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onClosed();
                    }
                });
            }
        });

        // Clicking close plays the click sound and dismisses the dialog, which fires the dismiss
        // listener above and so reaches onClosed.
        Button button = (Button) dialog.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Reacts to "expeditionsChanged" events with a full rebuild of the list. The rebuild is
        // posted as a Runnable instead of running inside the event callback.
        expeditionsListener = new EventListener("expeditionsChanged")
        {
            @Override
            public void onEvent(final Object id, final Object data)
            {
                org.cocos2d.h.c.h().f().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshList();
                    }
                });
            }
        };
        // Registered here and removed only in onClosed, so the listener stays on the bus until the
        // dialog has been dismissed.
        EventBus.getInstance().addListener(expeditionsListener);


        // Must be set before refreshList below, because building progress cells calls
        // updateMarkerPosition, which reads cellWidth.
        cellWidth = 110*density;
        // The destination row is built once from the game config and is not rebuilt by
        // refreshList. The position i becomes the star icon number inside createExpeditionCell.
        ArrayList<Object> expeditions = GameConfig.getInstance().getExpeditions();
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
        int i = 0;
        // The raw cast assumes every config entry is a HashMap<String, Object>; an entry of any
        // other type throws ClassCastException during this loop.
        for (HashMap<String, Object> exp : (ArrayList<HashMap<String, Object>>)(ArrayList)expeditions)
        {
            View expView = createExpeditionCell(exp, i);
            linearLayout.addView(expView);
            ++i;
        }

        // These lookups must come before refreshList, which writes to nonActiveText,
        // expeditionLayout and maxCountText.
        nonActiveText = (TextView)dialog.findViewById(R.id.nonActiveExpeditions);
        expeditionLayout = (LinearLayout)dialog.findViewById(R.id.expeditionLinearLayout);

        maxCountText = (TextView)dialog.findViewById(R.id.maxCountText);
        refreshList();

        ((ImageView)dialog.findViewById(R.id.maxCountInfoView)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundManager.playEffect(R.raw.mouse_click);
                showLimitInfo();
            }
        });

        // The first run comes one second after creation and later runs follow every second. The
        // scheduler thread only posts a Runnable, so onTick and the view changes it makes are not
        // run on the executor thread.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                org.cocos2d.h.c.h().f().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onTick();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // Called last, so the dialog appears with its lists already filled and the tick timer
        // already running.
        dialog.show();
    }

    /**
     * Entry point. isShowing is set before the dialog object exists, so further calls made while
     * construction is still pending are ignored. The calls a(false) and r() made here are matched
     * by a(true) and s() in onClosed.
     */
    public static void show()
    {
        if(!isShowing) {
            isShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();

            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExpeditionDialog2();
                }
            });
        }
    }

    /**
     * Undoes what show() and the constructor set up. Apart from the scheduler, which is guarded by
     * its null check, every step runs again if this method is called a second time.
     */
    public void onClosed()
    {
        org.cocos2d.c.d.b().a(true);
        isShowing = false;
        if(scheduler!=null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        EventBus.getInstance().removeListener(expeditionsListener);
        org.cocos2d.h.c.h().s();
    }

    /**
     * Updates the expeditions through the manager, then redraws the existing cells with the new
     * timer and marker values. A full rebuild happens only when refreshCells finds a stale index.
     */
    private void onTick()
    {
        ServiceLocator.getExpeditionManager().updateExpeditions();
        refreshCells();
    }

    /**
     * Rebuilds the expedition list from scratch. It hides the empty-state text when there is any
     * active expedition or any loot, then lays out in order: a header divider with the active
     * count, one progress cell per active expedition, a completed divider, and one completed cell
     * per loot location. getLoots() is dereferenced without a null check, so it must always return
     * a map.
     */
    private void refreshList()
    {
        if ((expeditions.getExpeditions()!=null && expeditions.getExpeditions().size()>0) || expeditions.getLoots().size()>0)
            nonActiveText.setVisibility(View.GONE);
        else
            nonActiveText.setVisibility(View.VISIBLE);

        // The localized format receives the free-slot count first and the daily count second, in
        // the order its placeholders expect.
        String maxCountText1 = String.format( IslandGameController.getLocalizedStringById(R.string.completed_in_day), expeditions.getFreeSlots(), expeditions.getDailyCount());
        maxCountText.setText(maxCountText1);

        expeditionLayout.removeAllViews();
        // A new map is used instead of clearing the old one, so cells from the previous build can
        // no longer be reached by refreshCells.
        cellViews = new HashMap<>();

        if (expeditions.getExpeditions()!=null && expeditions.getExpeditions().size()>0)
        {
            // The header shows the number of active expeditions against the number allowed at
            // once. For example, 2 active expeditions with a limit of 3 are shown in the formatted
            // send_prefix text.
            View sendView = createDividerView(String.format(IslandGameController.getLocalizedStringById(R.string.send_prefix), expeditions.getExpeditions().size(), expeditions.getExpeditionsAtOnce()));
            expeditionLayout.addView(sendView);
        }

        int index = 0;
        if (expeditions.getExpeditions()!=null)
        for(Expedition exp : expeditions.getExpeditions())
        {
            View expView = createProgressView(exp);
            expeditionLayout.addView(expView);
            // Indices run from 0 to n-1 in list order. refreshCells relies on this, because it
            // looks up the expedition at the same index on each tick.
            cellViews.put(index, expView);
            index++;
        }


        // The completed divider shows the sum of the per-location counters, not the number of
        // locations. For example, two loot locations with counters 2 and 1 give a divider reading
        // 3.
        int completedCount = 0;
        Set<String> completedExp = expeditions.getLoots().keySet();
        for (String location : completedExp)
        {
            // This counter key is the same one that createCompletedView shows as its badge and
            // that collectCompleted resets to 0.
            completedCount += AchievementManager.getInstance().getCounter("expeditions_completed_"+location+"_now");
        }

        // If every counter is 0, the divider is left out, but a completed cell is still added for
        // each loot location.
        if (completedCount>0)
        {
            View sendView = createDividerView(IslandGameController.getLocalizedStringById(R.string.completed_short)+" "+String.valueOf(completedCount));
            expeditionLayout.addView(sendView);
        }

        // Completed cells follow the iteration order of the map's key set.
        for (String location : completedExp)
        {
            View expView = createCompletedView(location);
            expeditionLayout.addView(expView);
        }
    }

    /**
     * Inflates the divider layout with no parent, so the LinearLayout supplies the layout
     * parameters when the view is added. Only the mainText field is filled.
     */
    private View createDividerView( String text)
    {
        LayoutInflater factory2 = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout templateLayout2 = (RelativeLayout) factory2.inflate(R.layout.expedition_divider_cell, null, false);

        TextView descText = (TextView)templateLayout2.findViewById(R.id.mainText);
        descText.setText(text);

        return templateLayout2;
    }

    /**
     * Writes the remaining time in seconds as the end of the round trip minus a reference time.
     * The end is the start time plus the forward and back durations in milliseconds.
     */
    private void updateTimer(Expedition exp, TextView timeText)
    {
        // For an expedition that is not paused, the reference is the current time. For example, a
        // start at 0 ms, 30 s forward and 30 s back, with the clock at 45,000 ms, gives 15 s. In
        // the paused branch, the duration sum is cut to whole seconds before it is multiplied by
        // 1000.
        if (exp.getStatus()!= 1)
        {
            int secondTime = CommonUtils.toInt( (exp.getTimeStart() + (long)((exp.getDurationForward()+exp.getDurationBack())*1000.0) - System.currentTimeMillis())/1000.0);
            timeText.setText(IslandUtils.formatDuration(secondTime));
        }
        else
        {
            // status 1: the remaining time is counted from the pause time
            int secondTime =  CommonUtils.toInt(((exp.getTimeStart() + (long)(exp.getDurationForward()+exp.getDurationBack())*1000  - exp.pauseTime)/1000.0));
            timeText.setText(IslandUtils.formatDuration(secondTime));
        }
    }

    /**
     * Moves the 8 dp marker along the track by setting its left margin to a fraction of cellWidth.
     * Each call creates new layout params, which replace any layout rules the marker had from the
     * XML. A direction other than 1 or 2 leaves the marker at 0.
     */
    private void updateMarkerPosition(Expedition exp, ImageView pointImage, View relativeLayout1)
    {
        float markerPos = 0;

        if (exp.getStatus()!= 1)
        {
            // Outbound: the elapsed milliseconds are divided by the forward duration in seconds,
            // scaled by the width, and then divided by 1000. For example, 15,000 ms elapsed out of
            // 30 s with a 220 px track gives 15000/30*220/1000 = 110 px.
            if (exp.getDirection()== 1)
            {
                markerPos = ((System.currentTimeMillis()-exp.getTimeStart())/(float)exp.getDurationForward()*cellWidth)/1000;
            }
            // Return trip: the remaining seconds divided by the back duration give the fraction.
            // For example, 10 s left of 40 s on a 220 px track gives 55 px.
            if (exp.getDirection()== 2)
            {
                markerPos = ((float)exp.getRemainingSeconds()/exp.getDurationBack())*cellWidth;
            }
        }
        else
        {
            if (exp.getDirection()== 1)
            {
                // Paused outbound: the elapsed time is measured up to pauseTime, and the long
                // division by 1000 cuts it to whole seconds, so the marker stays in place while
                // paused.
                markerPos = ((exp.pauseTime-exp.getTimeStart())/1000/(float)exp.getDurationForward())*cellWidth;
            }
            if (exp.getDirection()== 2)
            {
                // Paused return: the time from pauseTime to the end of the round trip, in whole
                // seconds, is divided by the back duration.
                markerPos = (((exp.getTimeStart() + (long)(exp.getDurationForward()*1000.0) + (long)(exp.getDurationBack()*1000.0)-exp.pauseTime)/1000)/(float)exp.getDurationBack())*cellWidth;
            }
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.toInt(8*density), CommonUtils.toInt(8*density));
        layoutParams.setMargins(CommonUtils.toInt(markerPos), 0, 0, 0);
        pointImage.setLayoutParams(layoutParams);
    }

    /**
     * Updates the cells stored in cellViews in place. getExpeditions() is read here without the
     * null check that refreshList uses, so it must return a list whenever cellViews has entries.
     */
    private void refreshCells()
    {
        if ((expeditions.getExpeditions()!=null && expeditions.getExpeditions().size()>0) || expeditions.getLoots().size()>0)
            nonActiveText.setVisibility(View.GONE);
        else
            nonActiveText.setVisibility(View.VISIBLE);

        boolean needRefresh = false;
        // If a stored index is at or past the current list size (for example 3 cells but only 2
        // expeditions), a full rebuild is flagged. A list that has grown is not detected here, so
        // new expeditions show up only after a rebuild.
        for(Integer position : cellViews.keySet())
        {
            int index = position;
            View v = cellViews.get(position);
            if (expeditions.getExpeditions().size()>index)
            {
                final Expedition exp = expeditions.getExpeditions().get(index);
                updateProgressCell(exp, v);
            }
            else
            {
                needRefresh = true;
            }
        }

        // The rebuild happens after the loop ends, because refreshList replaces cellViews, the map
        // this loop was iterating over.
        if (needRefresh)
            refreshList();
    }

    /**
     * Builds one progress cell for an active expedition. Each listener captures this exp object,
     * so the buttons keep acting on it until the next rebuild. The timer, marker, icons and button
     * texts are set in the same way as in updateProgressCell. This method also picks a new
     * description, sets the background icon and sets the repeat badge, which ticks do not change.
     */
    private View createProgressView(final Expedition exp)
    {
        LayoutInflater factory2 = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout templateLayout2 = (RelativeLayout) factory2.inflate(R.layout.expedition_progress_cell, null, false);

        int direction = exp.getDirection();

        final ImageView touristImage = (ImageView) templateLayout2.findViewById(R.id.directionTouristImage);
        final ImageView pointImage = (ImageView) templateLayout2.findViewById(R.id.directionPointImage);
        final ImageView directionLine = (ImageView) templateLayout2.findViewById(R.id.directionLine);
        final ImageView directionTentImage = (ImageView) templateLayout2.findViewById(R.id.directionTentImage);
        final ImageView iconBgImage = (ImageView) templateLayout2.findViewById(R.id.iconBgImage);

        final ImageView speedUpImage = (ImageView) templateLayout2.findViewById(R.id.iconSpeedUpImage);
        final ImageView speedUpImageBack = (ImageView) templateLayout2.findViewById(R.id.iconSpeedUpImageBack);

        final TextView cancelButtonText = (TextView) templateLayout2.findViewById(R.id.cancelButtonText);
        final TextView repeatButtonText = (TextView) templateLayout2.findViewById(R.id.repeatButtonText);

        final ImageButton cancelButton = (ImageButton) templateLayout2.findViewById(R.id.cancelButton);
        final ImageButton repeatButton = (ImageButton) templateLayout2.findViewById(R.id.repeatButton);

        // On a paused expedition (status 1), the repeat button is relabelled as continue.
        // repeatExpedition then resumes the expedition instead of opening the certificate window.
        if (exp.getStatus()== 1)
            repeatButtonText.setText(IslandGameController.getLocalizedStringById(R.string.continueText));
        else
            repeatButtonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonRepeatText));

        final RelativeLayout buttonLayout = (RelativeLayout) templateLayout2.findViewById(R.id.buttonRedLayout);
        buttonLayout.setVisibility(View.VISIBLE);

        TextView descText = (TextView)templateLayout2.findViewById(R.id.descText);
        
        RelativeLayout centerLayout = (RelativeLayout) templateLayout2.findViewById(R.id.centerLayout);
        RelativeLayout centerLootLayout = (RelativeLayout) templateLayout2.findViewById(R.id.centerLootLayout);
        // The progress cell and the completed cell share one layout. Here the progress centre is
        // shown and the loot centre is hidden, which is the reverse of createCompletedView.
        centerLayout.setVisibility(View.VISIBLE);
        centerLootLayout.setVisibility(View.GONE);

        TextView iconCountText = (TextView)  templateLayout2.findViewById(R.id.iconCountText);
        ImageView iconX = (ImageView) templateLayout2.findViewById(R.id.iconX);
        iconCountText.setVisibility(View.GONE);
        iconX.setVisibility(View.GONE);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                cancelExpedition(exp);
            }
        });

        speedUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                confirmSpeedUp(exp);
            }
        });

        speedUpImageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                confirmSpeedUp(exp);
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                repeatExpedition(exp);
            }
        });

        TextView timeText = (TextView)templateLayout2.findViewById(R.id.timerText);
        updateTimer(exp, timeText);
        pointImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/point.png"));
        updateMarkerPosition(exp, pointImage, directionLine);

        // A failed background icon load is only logged, and the cell is still returned.
        try {
            iconBgImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/expedition_" + exp.getLocation() + "_enable" + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Direction 1 is treated as outbound: map and arrow images, a cancel button, and the
        // forward speed-up icon.
        if (direction == 1)
        {
            try
            {
                touristImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/tourists.png"));
                directionTentImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/map.png"));
                directionLine.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/arrow.png"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Inside this branch the direction test is always false, so a new random description
            // (suffix 0 to 3) is stored whenever there is no current event. Because it is stored
            // on the expedition, ticks keep showing it, but each rebuild may pick a different one.
            if (!exp.hasCurrentEvent() || !(exp.getDirection() == 1))
                exp.setDescription(IslandGameController.getLocalizedString("going_"+exp.getLocation()+"_text"+random.nextInt(4)));
            cancelButtonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonCancelText));
            speedUpImage.setVisibility(View.VISIBLE);
            speedUpImageBack.setVisibility(View.GONE);
        }
        else if (direction == 2)
        {
            // This try also covers the button text and the speed-up visibility. If an image load
            // throws here, those keep the values from the inflated layout.
            try {
                touristImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/tourists_back.png"));
                directionTentImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/tent.png"));
                directionLine.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/arrow_back.png"));

                // On the return trip, the description is kept only when a current event has
                // severity 2. Otherwise a random "_back" text replaces it.
                if (!exp.hasCurrentEvent() || !(exp.getEventSeverity() == 2))
                    exp.setDescription(IslandGameController.getLocalizedString("going_"+exp.getLocation()+"_text"+random.nextInt(4)+"_back"));
                cancelButtonText.setText(IslandGameController.getLocalizedStringById(R.string.going_red_button_back_text));
                speedUpImage.setVisibility(View.GONE);
                speedUpImageBack.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        descText.setText(exp.getDescription());

        ImageView iconX1 = (ImageView) templateLayout2.findViewById(R.id.iconXTop);
        TextView repeatCountText = (TextView) templateLayout2.findViewById(R.id.iconRepeatCountText);

        // The repeat badge appears only for a positive repeat count and is set only when the cell
        // is built, so a change to the count shows after the next refreshList.
        if (exp.getRepeatCount()>0)
        {
            iconX1.setVisibility(View.VISIBLE);
            repeatCountText.setVisibility(View.VISIBLE);
            repeatCountText.setText(String.valueOf(exp.getRepeatCount()));
        }
        else
        {
            iconX1.setVisibility(View.GONE);
            repeatCountText.setVisibility(View.GONE);
        }

        return templateLayout2;
    }

    /**
     * Per-tick refresh of an existing progress cell. It redraws the timer, marker, direction
     * images, button texts and description, but it leaves the click listeners, background icon and
     * repeat badge as they were when the cell was built.
     */
    private void updateProgressCell(final Expedition exp, View templateLayout2)
    {
        int direction = exp.getDirection();

        final ImageView touristImage = (ImageView) templateLayout2.findViewById(R.id.directionTouristImage);
        final ImageView pointImage = (ImageView) templateLayout2.findViewById(R.id.directionPointImage);
        final ImageView directionLine = (ImageView) templateLayout2.findViewById(R.id.directionLine);
        final ImageView directionTentImage = (ImageView) templateLayout2.findViewById(R.id.directionTentImage);

        final ImageView speedUpImage = (ImageView) templateLayout2.findViewById(R.id.iconSpeedUpImage);
        final ImageView speedUpImageBack = (ImageView) templateLayout2.findViewById(R.id.iconSpeedUpImageBack);

        final TextView cancelButtonText = (TextView) templateLayout2.findViewById(R.id.cancelButtonText);
        final TextView repeatButtonText = (TextView) templateLayout2.findViewById(R.id.repeatButtonText);

        TextView timeText = (TextView)templateLayout2.findViewById(R.id.timerText);
        updateTimer(exp, timeText);

        if (exp.getStatus()== 1)
            repeatButtonText.setText(IslandGameController.getLocalizedStringById(R.string.continueText));
        else
            repeatButtonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonRepeatText));

        final RelativeLayout buttonLayout = (RelativeLayout) templateLayout2.findViewById(R.id.buttonRedLayout);
        buttonLayout.setVisibility(View.VISIBLE);


        RelativeLayout centerLayout = (RelativeLayout) templateLayout2.findViewById(R.id.centerLayout);
        RelativeLayout centerLootLayout = (RelativeLayout) templateLayout2.findViewById(R.id.centerLootLayout);
        centerLayout.setVisibility(View.VISIBLE);
        centerLootLayout.setVisibility(View.GONE);

        TextView iconCountText = (TextView)  templateLayout2.findViewById(R.id.iconCountText);
        ImageView iconX = (ImageView) templateLayout2.findViewById(R.id.iconX);
        iconCountText.setVisibility(View.GONE);
        iconX.setVisibility(View.GONE);

        TextView descText = (TextView)templateLayout2.findViewById(R.id.descText);
        // Shows the description already stored on the expedition; unlike createProgressView, this
        // method never picks a new one.
        descText.setText(exp.getDescription());

        pointImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/point.png"));
        updateMarkerPosition(exp, pointImage, directionLine);

        if (direction == 1)
        {
            try
            {
                touristImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/tourists.png"));
                directionTentImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/map.png"));
                directionLine.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/arrow.png"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            cancelButtonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonCancelText));
            speedUpImage.setVisibility(View.VISIBLE);
            speedUpImageBack.setVisibility(View.GONE);
        }
        else if (direction == 2)
        {
            try {
                touristImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/tourists_back.png"));
                directionTentImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/tent.png"));
                directionLine.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/arrow_back.png"));

                cancelButtonText.setText(IslandGameController.getLocalizedStringById(R.string.going_red_button_back_text));
                speedUpImage.setVisibility(View.GONE);
                speedUpImageBack.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a cell for a finished location with uncollected loot. It uses the progress layout
     * with the loot centre shown, the red button row hidden, and the repeat button relabelled so
     * that it opens the reward dialog.
     */
    private View createCompletedView( final String location)
    {
        LayoutInflater factory2 = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout templateLayout2 = (RelativeLayout) factory2.inflate(R.layout.expedition_progress_cell, null, false);

        final ImageView touristImage = (ImageView) templateLayout2.findViewById(R.id.directionTouristImage);
        final ImageView pointImage = (ImageView) templateLayout2.findViewById(R.id.directionPointImage);
        final ImageView directionLine = (ImageView) templateLayout2.findViewById(R.id.directionLine);
        final ImageView directionTentImage = (ImageView) templateLayout2.findViewById(R.id.directionTentImage);
        final ImageView iconBgImage = (ImageView) templateLayout2.findViewById(R.id.iconBgImage);

        final ImageView speedUpImage = (ImageView) templateLayout2.findViewById(R.id.iconSpeedUpImage);
        final ImageView speedUpImageBack = (ImageView) templateLayout2.findViewById(R.id.iconSpeedUpImageBack);

        final TextView cancelButtonText = (TextView) templateLayout2.findViewById(R.id.cancelButtonText);
        final TextView repeatButtonText = (TextView) templateLayout2.findViewById(R.id.repeatButtonText);

        final ImageButton cancelButton = (ImageButton) templateLayout2.findViewById(R.id.cancelButton);
        final ImageButton repeatButton = (ImageButton) templateLayout2.findViewById(R.id.repeatButton);

        ImageView iconX = (ImageView) templateLayout2.findViewById(R.id.iconXTop);
        TextView repeatCountText = (TextView) templateLayout2.findViewById(R.id.iconRepeatCountText);

        iconX.setVisibility(View.GONE);
        repeatCountText.setVisibility(View.GONE);

        ImageView centerLootImage = (ImageView) templateLayout2.findViewById(R.id.centerLootImage);

        TextView iconCountText = (TextView)  templateLayout2.findViewById(R.id.iconCountText);
        ImageView iconX1 = (ImageView) templateLayout2.findViewById(R.id.iconX);

        int repeatCount = CommonUtils.toInt(AchievementManager.getInstance().getCounter("expeditions_completed_" + location + "_now"));

        // The count badge appears only for two or more completions. For example, a counter of 1
        // hides it and a counter of 3 shows "3".
        if (repeatCount<2)
        {
            iconCountText.setVisibility(View.GONE);
            iconX1.setVisibility(View.GONE);
        }
        else
        {
            iconCountText.setVisibility(View.VISIBLE);
            iconX1.setVisibility(View.VISIBLE);
            iconCountText.setText(String.valueOf(repeatCount));
        }

        final RelativeLayout buttonLayout = (RelativeLayout) templateLayout2.findViewById(R.id.buttonRedLayout);
        buttonLayout.setVisibility(View.GONE);

        repeatButtonText.setText(IslandGameController.getLocalizedStringById(R.string.worldWonderTakeText));

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                showCompletedRewards(location);
            }
        });

        // INVISIBLE rather than GONE, so the hidden speed-up icons still take up their space in
        // the layout.
        speedUpImage.setVisibility(View.INVISIBLE);
        speedUpImageBack.setVisibility(View.INVISIBLE);

        RelativeLayout centerLayout = (RelativeLayout) templateLayout2.findViewById(R.id.centerLayout);
        RelativeLayout centerLootLayout = (RelativeLayout) templateLayout2.findViewById(R.id.centerLootLayout);
        centerLayout.setVisibility(View.GONE);
        centerLootLayout.setVisibility(View.VISIBLE);

        TextView centerLootText = (TextView)templateLayout2.findViewById(R.id.centerLootText);
        centerLootText.setText(IslandGameController.getLocalizedString("going_"+location+"_text"+random.nextInt(4)+"_completed"));

        final ImageView centerLootImage1 = (ImageView) templateLayout2.findViewById(R.id.centerLootImage);
        try {
            centerLootImage1.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/expedition_chest.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            iconBgImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/expedition_" + location + "_enable" + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return templateLayout2;
    }

    /**
     * Builds one destination icon from a config entry with a "name" and a "lockedLevel". The icon
     * uses the disabled image when lockedLevel is above the current expeditionary_center level,
     * and the enabled image otherwise.
     */
    private View createExpeditionCell( HashMap<String, Object> expeditionMap, int index)
    {
        LayoutInflater factory = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout templateLayout = (RelativeLayout) factory.inflate(R.layout.expedition_cell, null, false);

        ImageView iconImage = (ImageView) templateLayout.findViewById(R.id.iconImage);
        ImageView starImage = (ImageView) templateLayout.findViewById(R.id.starImage);

        final String name = (String)expeditionMap.get("name");
        final int lockedLevel = CommonUtils.toInt(expeditionMap.get("lockedLevel"));
        try {
            if (lockedLevel>((ExpeditionCenter)ServiceLocator.getMapController().getBuildings().getBuilding("expeditionary_center")).getLevel())
                iconImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/expedition_" + name + "_disable" + ".png"));
            else
                iconImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/expedition/expedition_" + name + "_enable" + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The star icon follows the position in the config list: index 0 loads
            // icon_star_1.png, index 1 loads icon_star_2.png, and so on.
            String iconStarName = "icon_star_"+String.valueOf(index+1)+".png";
            starImage.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap(iconStarName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // a locked expedition is opened with the level it requires
                int level = 0;
                // The level is compared again at click time, so an upgrade made while the dialog
                // is open changes what the click passes on. An unlocked destination passes level
                // 0.
                if (lockedLevel>((ExpeditionCenter)ServiceLocator.getMapController().getBuildings().getBuilding("expeditionary_center")).getLevel())
                    level = lockedLevel;

                // The start listener passed here does nothing; this dialog learns about new
                // expeditions only through the "expeditionsChanged" event.
                ExpeditionDialog.show(name, level, new RouteMakingDialog.StartListener() {
                    @Override
                    public void onStart() {
                    }
                });
            }
        });

        return templateLayout;
    }

    /**
     * Both placeholders of the daily-limit hint are filled with getDailyCount().
     */
    private void showLimitInfo()
    {
        MessageDialog.show( IslandGameController.getLocalizedStringById(R.string.buttonInfoText),  String.format(IslandGameController.getLocalizedStringById(R.string.daily_limit_hint), expeditions.getDailyCount(), expeditions.getDailyCount()), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
    }
        
    /**
     * Resumes a paused expedition (status 1). It does nothing for any other status.
     */
    private void finishExpedition(Expedition exp)
    {
        if (exp.getStatus() == 1)
        {
            exp.resume();
        }
    }

    /**
     * Handles both speed-up icons. A paused expedition only gets a warning. Otherwise a countdown
     * confirmation is shown, seeded with the remaining time, and on confirm the expedition is
     * stopped after paying its money reward as the cost.
     */
    private void confirmSpeedUp(final Expedition expedition)
    {
        if (expedition.getStatus() == 1) {
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String text = IslandGameController.getLocalizedStringById(R.string.speedup_pause_expedition_text);
            String positiveButton = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

            MessageDialog.show(title, text, positiveButton, null, null, null);
            return;
        }

        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
        // The cost is read once, when the dialog opens, and the callback captures it. A later
        // confirm charges this value even if the reward has changed since.
        final int cost = expedition.getMoneyReward();
        String text = String.format(IslandGameController.getLocalizedStringById(R.string.expedion_speed_up_text), cost);

        String positiveButton = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        String neutralButton = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);

        CountdownDialog.show(title, text, positiveButton, new CountdownDialog.Callback()
        {
            @Override
            public void onConfirm()
            {
                // The balance is checked before it is changed. With too little money, nothing is
                // charged, the expedition is not stopped, and the shortage dialog opens instead.
                if (ServiceLocator.getUserProfile().canChangeBalance(-cost)) {
                    ServiceLocator.getUserProfile().changeBalance((long) -cost);
                    expedition.stop();
                }
                else
                {
                    WindowUtils.showNotEnoughMoneyDialog(1);
                }
            }
        }, null, neutralButton, null, null, null, false, expedition.getRemainingTime());
    }


    /**
     * Handles the repeat button. A paused expedition is resumed. Otherwise a certificate window
     * opens, and its tryUse callback returns true only when the manager reports status 3 for the
     * requested count.
     */
    private void repeatExpedition(final Expedition expedition)
    {
        if (expedition.getStatus() == 1) {
            finishExpedition(expedition);
            return;
        }

        ExpeditionCertificateWindow.show(new ExpeditionCertificateWindow.UseCallback() {
            @Override
            public boolean tryUse(int count)
            {
                boolean result = false;
                int sendResult = ServiceLocator.getExpeditionManager().getSendStatus(expedition, count);

                // Status 3 adds the count to the existing repeat count, so 2 scheduled repeats
                // plus 3 more gives 5. It also records the achievement counter and logs the event
                // before refreshing.
                if (sendResult==3)
                {
                    AchievementManager.getInstance().increaseCounter(1L, "count_exp_cert_repeat_used_total");
                    EventLogger.getInstance().logEvent("event_expedition_scheduled", "repeat_count", count, "location", expedition.getLocation());
                    if (expedition != null)
                    {
                        result = true;
                        expedition.setRepeatCount(expedition.getRepeatCount()+count);
                        refreshList();
                    }
                    else
                    {
                        refreshList();
                    }
                }
                else if (sendResult==1)
                {
                    MessageDialog.show( IslandGameController.getLocalizedStringById(R.string.warningTitleText),  String.format(IslandGameController.getLocalizedStringById(R.string.expedition_day_limit_certificate_alert), String.valueOf(ServiceLocator.getExpeditionManager().getDailyCount())), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                    refreshList();
                }
                else if (sendResult==2)
                {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), String.format(IslandGameController.getLocalizedStringById(R.string.expedition_nedd_more_time), String.valueOf(ServiceLocator.getExpeditionManager().getDailyCount())), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                    refreshList();
                }
                else if (sendResult==0)
                {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedStringById(R.string.expedition_can_not_schedule), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                    refreshList();
                }

                return result;
            }
        });
    }

    /**
     * Handles the red button, which does different things by direction. On the way out, it asks
     * for confirmation and then cancels through the manager. On the way back, nothing is
     * cancelled; it only previews the loot the expedition carries. Any other direction does
     * nothing.
     */
    private void cancelExpedition(final Expedition exp)
    {
        if (exp.getDirection() == 1)
        {
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String text;
            // A different confirmation text is used when repeats are scheduled, because cancelling
            // then affects those repeats too.
            if (exp.getRepeatCount()>0)
                text = IslandGameController.getLocalizedStringById(R.string.are_you_sure_certificate);
            else
                text = IslandGameController.getLocalizedStringById(R.string.are_you_sure);

            String positiveButton = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
            String neutralButton = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);

            CountdownDialog.show(title, text, positiveButton, new CountdownDialog.Callback()
            {
                @Override
                public void onConfirm()
                {
                    expeditions.cancelExpedition(exp);
                }
            }, null, neutralButton, null, null, null, false, exp.getRemainingTime());
        }
        else if (exp.getDirection() == 2)
        {
            ArrayList<RewardItem> items = exp.getLootList();

            // experience first, then money1, money2 and the rest
            ArrayList<RewardItem> sortedItems = new ArrayList<>();
            // Each pass keeps the original order within its group, so [money2, a, exp, money1, b]
            // becomes [exp, money1, money2, a, b].
            for (RewardItem item : items)
            {
                if (item.getType().equals("exp"))
                    sortedItems.add(item);
            }
            for (RewardItem item : items)
            {
                if (item.getType().equals("money1"))
                    sortedItems.add(item);
            }
            for (RewardItem item : items)
            {
                if (item.getType().equals("money2"))
                    sortedItems.add(item);
            }
            for (RewardItem item : items)
            {
                if (item.getType().equals("exp") || item.getType().equals("money1") || item.getType().equals("money2"))
                    continue;
                sortedItems.add(item);
            }

            String headerText = IslandGameController.getLocalizedStringById(R.string.going_red_button_back_text);
            // Two independently chosen random texts (suffix 0 to 3 each) are joined after a
            // leading newline. A current event of severity 2 adds the expedition's description on
            // a new line.
            String text = "\n"+IslandGameController.getLocalizedString("going_"+exp.getLocation()+"_text"+random.nextInt(4)+"_prize");
            String text1 = text + IslandGameController.getLocalizedString("going_"+exp.getLocation()+"_text"+random.nextInt(4)+"_reward");

            if (exp.hasCurrentEvent())
            {
                if (exp.getEventSeverity() == 2)
                {
                    text1 = text1 + "\n" + exp.getDescription();
                }
            }

            // No dismiss callback is passed, so closing this preview neither changes the loot nor
            // closes this dialog.
            ChestRewardDialog.show(sortedItems, headerText, text1, "icons/expedition/tourists.png", null, IslandGameController.getLocalizedStringById(R.string.buttonCloseText));
        }

    }

    /**
     * Opens the reward dialog for a finished location and collects the loot only when that dialog
     * is closed. The location must still be a key in getLoots(); otherwise the loops below go over
     * null and throw.
     */
    private void showCompletedRewards(final String location)
    {
        ArrayList<RewardItem> items = (ArrayList<RewardItem>) expeditions.getLoots().get(location);

        // experience first, then money1, money2 and the rest
        ArrayList<RewardItem> sortedItems = new ArrayList<>();
        for (RewardItem item : items)
        {
            if (item.getType().equals("exp"))
                sortedItems.add(item);
        }
        for (RewardItem item : items)
        {
            if (item.getType().equals("money1"))
                sortedItems.add(item);
        }
        for (RewardItem item : items)
        {
            if (item.getType().equals("money2"))
                sortedItems.add(item);
        }
        for (RewardItem item : items)
        {
            if (item.getType().equals("exp") || item.getType().equals("money1") || item.getType().equals("money2"))
                continue;
            sortedItems.add(item);
        }

        String title = IslandGameController.getLocalizedStringById(R.string.going_red_button_back_text);
        // One of four random completion texts is followed by the common reward description.
        String text = IslandGameController.getLocalizedString("going_"+location+"_text"+random.nextInt(4)+"_completed")+" "+IslandGameController.getLocalizedStringById(R.string.reward_desc_text);
        String image = "icons/expedition/tourists.png";
        ChestRewardDialog.show(sortedItems, title, text, image, new ChestRewardDialog.DismissCallback() {
            @Override
            public void onClosed() {
                collectCompleted(location);
            }
        }, IslandGameController.getLocalizedStringById(R.string.buttonOkText));
    }

    /**
     * Collects a finished location's loot. It dismisses this dialog first, so onClosed runs, then
     * shows the loot near the building for the current island, applies the items to the store,
     * removes the location from the loots and resets its completion counter.
     */
    private void collectCompleted(String location)
    {
        if (dialog != null)
            dialog.dismiss();

        IslandMap pArea = ServiceLocator.getGameController().getIslandMap();
        int island = ServiceLocator.getGameController().getIslandIndex();
        Building upgradeTarget = null;
        // Island 0 uses expeditionary_center and island 1 uses admin2. For any other index
        // upgradeTarget stays null, the node access below throws inside the try, and only the
        // animation is skipped.
        switch (island) {
            case 0:
                upgradeTarget = (Building)pArea.getBuildings().getBuilding("expeditionary_center");
                break;
            case 1:
                upgradeTarget = (Building)pArea.getBuildings().getBuilding("admin2");
                break;
        }

        // The items are read before the location is removed further down, so the same list is both
        // shown and applied.
        ArrayList<RewardItem> items = (ArrayList<RewardItem>) expeditions.getLoots().get(location);

        try {
            // The loot appears at the centre of the building's node: its position plus half its
            // content size. For example, a position of (100, 200) and a size of (40, 60) give
            // (120, 230).
            float addPointY = upgradeTarget.node.getContentSize().b / 2;
            float addPointX = upgradeTarget.node.getContentSize().a / 2;
            pArea.showLoot(items, org.cocos2d.m.d.c(addPointX + upgradeTarget.node.getPosition().a, upgradeTarget.node.getPosition().b + addPointY));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The items are applied even when the animation above failed.
        ServiceLocator.getServerStore().applyItems(items);

        expeditions.getLoots().remove(location);
        // Resetting this counter to 0 removes the completion badge and the divider total for this
        // location.
        AchievementManager.getInstance().setCounter(0L, "expeditions_completed_"+location+"_now");
    }
}
