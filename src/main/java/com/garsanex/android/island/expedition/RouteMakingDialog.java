/*
 * Runs the route-building pipe minigame that launches an expedition. show() guards with a static
 * flag and posts construction. The constructor builds the dialog, lays out the puzzle grid from
 * the location's "minigame_options" config, and starts a one-second counter shown as elapsed time.
 * Tapping an unlocked cell animates a 90-degree turn, rotates the cell in the puzzle and registers
 * a listener on it: on success the player can start with the elapsed seconds as minigame time or
 * replay, and on failure the lock shadows are refreshed. A paid skip starts the expedition with
 * duration 0. Dismissal clears the flag, stops the timer and, unless the expedition was started,
 * removes its agents.
 */
package com.garsanex.android.island.expedition;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.expeditions.Expedition;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.expeditions.ExpeditionSlots;
import com.garsanex.android.island.expeditions.PipePuzzle;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RouteMakingDialog
{
    private volatile Dialog dialog = null;

    /**
     * Set by startExpedition before it dismisses the dialog, so that the dismiss listener keeps
     * the expedition's agents.
     */
    private boolean completed = false;
    private Expedition expedition;
    private StartListener listener;
    /**
     * Static guard shared by all instances. It is set in show() and cleared only in the dismiss
     * listener.
     */
    private static boolean opened = false;
    private LinearLayout cellsLayout;
    PipePuzzle puzzle = new PipePuzzle();

    /**
     * Screen density used to turn the 40dp cell size into pixels for the start and finish markers.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;

    /**
     * Each inner list is laid out as one vertical strip of cells. The outer index matches the
     * child index in cellsLayout, which refreshShadows relies on.
     */
    private ArrayList<ArrayList<ExpeditionSlots>> slots;
    private ExpeditionManager manager;
    /**
     * Elapsed minigame seconds. It is incremented once per timer tick, reset to 0 on replay, and
     * passed to startExpedition when a route is completed.
     */
    private int timerSeconds = 0;
    private TextView timerText;
    /**
     * A single-thread timer. It is shut down and nulled in the dismiss listener.
     */
    private ScheduledThreadPoolExecutor scheduler;

    public interface StartListener
    {
        public void onStart();
    }

    public static void show(final Expedition expedition, final StartListener listener)
    {
        if (!opened)
        {
            opened = true;
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new RouteMakingDialog(expedition, listener);
                }
            });
        }
    }

    /**
     * setupView runs before the timer starts. Each tick posts its increment and text update
     * through c.h().f(), so timerSeconds and the label are changed there and not on the scheduler
     * thread. The first tick comes after 1000 ms.
     */
    public RouteMakingDialog(Expedition route, StartListener start)
    {
        manager = ServiceLocator.getExpeditionManager();

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.route_making_window);

        expedition = route;
        listener = start;

        setupView();

        timerText = (TextView)dialog.findViewById(R.id.myTimeTimerText);
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                c.h().f().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timerSeconds++;
                        timerText.setText(IslandUtils.formatDuration(timerSeconds));
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();

    }

    /**
     * completed is set first so that the dismiss at the end does not make the dismiss listener
     * remove agents. The duration is both passed to the expedition and logged as "minigame_time".
     */
    private void startExpedition(int duration)
    {
        completed = true;
        expedition.beginExpedition(duration);


        SoundManager.playEffect(R.raw.fanf_1);
        EventLogger.getInstance().logEvent("event_expedition_started", "minigame_time", duration, "location", expedition.getLocation());
        manager.sendExpedition(expedition, false);

        if (listener != null)
        {
            listener.onStart();
        }

        dialog.dismiss();
    }

    /**
     * The image name comes from the cell level; for example, level 2 loads
     * "icons/expedition/route_cell_2.png". A load failure prints the trace and leaves the previous
     * image. The shadow is visible only for locked cells.
     */
    public void updateRouteCell(ExpeditionSlots cell, ImageView img, ImageView shadowImage)
    {
        String res = "route_cell_" + String.valueOf(cell.getLevel()) + ".png";

        try
        {
            Bitmap bmp2 = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/" + res);
            img.setImageBitmap(bmp2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (cell.isLocked())
        {
            shadowImage.setVisibility(View.VISIBLE);
        }
        else
        {
            shadowImage.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rule as updateRouteCell, but without reloading the bitmap. refreshShadows
     * uses it after a failed check.
     */
    public void updateShadow(ExpeditionSlots cell, ImageView shadowImage)
    {
        if (cell.isLocked())
        {
            shadowImage.setVisibility(View.VISIBLE);
        }
        else
        {
            shadowImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the whole puzzle view from the location's config entry. With a negative config index
     * nothing is set up, including the button and dismiss listeners. It runs again on replay,
     * which generates a new puzzle and rebuilds the cells.
     */
    private void setupView()
    {
        int configIndex = ExpeditionManager.getConfigIndex(expedition.getLocation());
        if (configIndex >= 0)
        {
            ArrayList<Object> expeditionDictArray = GameConfig.getInstance().getExpeditions();
            HashMap<String, Object> expeditionDict = (HashMap<String, Object>) expeditionDictArray.get(configIndex);
            // The "minigame_options" map is handed to the puzzle generator, and the generated
            // cells become slots.
            HashMap<String, Object> puzzleDict = (HashMap<String, Object>) expeditionDict.get("minigame_options");
            puzzle.generate(puzzleDict);

            slots = puzzle.getCells();


            ImageView locationImage = (ImageView)dialog.findViewById(R.id.locationImage);
            try
            {
                Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/expedition_" + expedition.getLocation() + "_enable.png");
                locationImage.setImageBitmap(bmp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            TextView locationText = (TextView)dialog.findViewById(R.id.locationText);
            locationText.setText(IslandGameController.getLocalizedString("expedition_" + expedition.getLocation()));

            cellsLayout = (LinearLayout)dialog.findViewById(R.id.cellsLinearLayout);
            ImageView start = (ImageView)dialog.findViewById(R.id.startImage);
            ImageView finish = (ImageView)dialog.findViewById(R.id.finishImage);
            try
            {
                Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/route_cell_start.png");
                start.setImageBitmap(bmp);
                bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/route_cell_finish.png");
                finish.setImageBitmap(bmp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Start and finish markers are 40dp squares. Start is pushed down by startRow cells,
            // and finish is pushed 280dp right and down by endRow cells. For example, density 2
            // and endRow 3 give finish margins of left 560px and top 240px.
            RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(CommonUtils.toInt(40 * density), CommonUtils.toInt(40 * density));
            RelativeLayout.LayoutParams finishParams = new RelativeLayout.LayoutParams(CommonUtils.toInt(40 * density), CommonUtils.toInt(40 * density));
            startParams.setMargins(0, CommonUtils.toInt(puzzle.getStartRow() * 40 * density), 0, 0);

            finishParams.setMargins(CommonUtils.toInt(280 * density), CommonUtils.toInt(puzzle.getEndRow() * 40 * density), 0, 0);
            start.setLayoutParams(startParams);
            finish.setLayoutParams(finishParams);

            refreshCells();

            // The config's duration "min" and "max" values are only shown as a range in the text.
            HashMap<String, Object> durationParam = (HashMap<String, Object>) expeditionDict.get("duration");
            int minDuration = CommonUtils.toInt(durationParam.get("min"));
            int maxDuration = CommonUtils.toInt(durationParam.get("max"));
            TextView locationTimerText = (TextView)dialog.findViewById(R.id.locationTimerText);

            locationTimerText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_mini_game_duration_text),
                    IslandUtils.formatDuration(minDuration),
                    IslandUtils.formatDuration(maxDuration)));

            final TextView completeText = (TextView)dialog.findViewById(R.id.completeButtonText);
            // The skip price is shown on the complete button, and confirmComplete reads it again
            // when tapped.
            final int skipPrice = ExpeditionManager.getSkipPrice(expedition.getLocation());

            completeText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_mini_game_complete_button_text), skipPrice));

            Button completeButton = (Button)dialog.findViewById(R.id.completeButton);
            completeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SoundManager.playEffect(R.raw.mouse_click);
                    confirmComplete();
                }
            });

            Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SoundManager.playEffect(R.raw.mouse_click);
                    dialog.dismiss();
                }
            });

            // This listener also runs after startExpedition's dismiss, which is why it checks
            // completed before removing agents.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    opened = false;
                    if (!completed && expedition != null)
                    {
                        expedition.removeAllAgents(false);
                    }

                    if(scheduler != null)
                    {
                        scheduler.shutdownNow();
                        scheduler = null;
                    }
                }
            });
        }
    }

    /**
     * Affordability is checked before the prompt and again on confirm, because the balance can
     * change while the countdown dialog is open. Money is deducted only in the confirm callback,
     * and then the expedition starts with duration 0.
     */
    private void confirmComplete()
    {
        final int skipPrice = ExpeditionManager.getSkipPrice(expedition.getLocation());
        if (ServiceLocator.getUserProfile().canChangeMoney(-skipPrice))
        {
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String text = IslandGameController.getLocalizedStringById(R.string.are_you_sure);
            String button1 = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            String button2 = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
            CountdownDialog.show(title, text, button1, new CountdownDialog.Callback()
            {
                @Override
                public void onConfirm()
                {
                    if(ServiceLocator.getUserProfile().canChangeMoney(-skipPrice))
                    {
                        ServiceLocator.getUserProfile().changeMoney(-skipPrice);
                        startExpedition(0);
                    }
                }
            }, button2, null);
        }
        else
        {
            // A shortfall opens the not-enough-money dialog with argument 1.
            WindowUtils.showNotEnoughMoneyDialog(1);
        }
    }

    /**
     * Rebuilds every cell view from slots, one vertical LinearLayout per inner list, in order.
     */
    private void refreshCells()
    {
        cellsLayout.removeAllViews();

        for (ArrayList<ExpeditionSlots> row: slots)
        {
            LinearLayout layout = new LinearLayout(c.h().b());
            layout.setOrientation(LinearLayout.VERTICAL);
            for (final ExpeditionSlots cell: row)
            {
                View view = createCell(cell);
                layout.addView(view);
            }
            cellsLayout.addView(layout);
        }
    }


    /**
     * Inflates a cell, shows its image and shadow, and applies the cell's starting rotation. No
     * duration is set on this first animation, and fillAfter keeps the rotated pose.
     */
    private View createCell(final ExpeditionSlots cell)
    {
        RelativeLayout view = (RelativeLayout) ((LayoutInflater) c.h().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.route_making_cell,
                null, false);

        final ImageView img = (ImageView)view.findViewById(R.id.bg);
        final ImageView shadowImage = (ImageView)view.findViewById(R.id.shadowImage);
        updateRouteCell(cell, img, shadowImage);

        float rotation = 90 * cell.getRotations();
        final RotateAnimation animation = new RotateAnimation(0.0f, rotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        img.startAnimation(animation);

        // The bonus field stores the cell's current display angle in degrees, modulo 360. For
        // example, 3 rotations give 270 and 5 rotations give 450 % 360 = 90.
        cell.setBonus(CommonUtils.toInt(rotation % 360));
        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap animates from the stored angle to 90 degrees more over 200 ms. For
                // example, 270 goes to 360, which is then stored as 0.
                float fromDegrees = cell.getBonus();
                final float toDegrees = fromDegrees + 90;

                // Taps on locked cells do nothing.
                if (!cell.isLocked())
                {
                    if(new Random().nextBoolean())
                        SoundManager.playEffect(R.raw.badge_rotate);
                    else
                        SoundManager.playEffect(R.raw.badge_flip_1);
                    final RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // The stored angle and the puzzle's own rotation are updated only when
                            // the animation ends, and then a success/failure listener is added to
                            // the puzzle.
                            cell.setBonus(CommonUtils.toInt(toDegrees % 360));
                            cell.rotate();

                            puzzle.addListener(new PipePuzzle.Listener()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    c.h().f().post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                                            // timerSeconds is captured at success time, so later
                                            // ticks do not change the duration that confirming
                                            // passes to startExpedition.
                                            final int durationSeconds = timerSeconds;
                                            // The shown trip time is the sum of the forward and
                                            // back durations from difficultyParams. For example,
                                            // 600 + 600 is shown as formatDuration(1200) in bold.
                                            HashMap<String, Object> params = expedition.difficultyParams(durationSeconds);
                                            int durationForward = CommonUtils.toInt(params.get("mDurationForward"));
                                            int durationBack = CommonUtils.toInt(params.get("mDurationBack"));
                                            String text =   IslandGameController.getLocalizedStringById(R.string.way_created) + " <b>"
                                                            + IslandUtils.formatDuration(durationForward + durationBack) + "</b>";
                                            String button1 = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                                            String button2 = IslandGameController.getLocalizedStringById(R.string.replay);
                                            CountdownDialog.show(title, text, button1, new CountdownDialog.Callback()
                                            {
                                                @Override
                                                public void onConfirm()
                                                {
                                                    startExpedition(durationSeconds);
                                                }
                                            }, button2, new CountdownDialog.Callback()
                                            {
                                                @Override
                                                public void onConfirm()
                                                {
                                                    // Replay resets the timer and calls setupView, which
                                                    // regenerates the puzzle and rebuilds all cells.
                                                    timerSeconds = 0;
                                                    setupView();
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFailure()
                                {
                                    c.h().f().post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            refreshShadows();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    img.startAnimation(animation);
                }
            }
        });

        return view;
    }

    /**
     * Walks slots by index and finds each cell view by the same indices in cellsLayout; positions
     * with no view are skipped.
     */
    private void refreshShadows()
    {
        for (int i = 0; i < slots.size(); i++)
        {
            ArrayList<ExpeditionSlots> row = slots.get(i);
            for (int j = 0; j < row.size(); j++)
            {
                LinearLayout layout = (LinearLayout)cellsLayout.getChildAt(i);
                View view = layout.getChildAt(j);
                if(view == null)
                    continue;
                ImageView shadowImage = (ImageView)view.findViewById(R.id.shadowImage);
                updateShadow(row.get(j), shadowImage);
            }
        }
    }
}
