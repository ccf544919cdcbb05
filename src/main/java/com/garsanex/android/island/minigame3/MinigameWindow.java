/*
 * Builds and runs a modal window for the beach minigame. It shows energy, rank, rating and daily
 * timers, booster choices, the current difficulty task and its award, and starts a game. The
 * constructor inflates the layout, fills every section, registers two event-bus listeners and
 * starts a one-second timer thread. Dismissing the window stops that timer, removes both listeners
 * and clears the static flag that blocks a second window. Starting a game checks boosters and
 * energy, spends energy, dismisses the window, then launches the scene, after the FAQ when the FAQ
 * counter is still zero.
 */
package com.garsanex.android.island.minigame3;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.BonusChestInfoDialog;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.AwardWindows;
import com.garsanex.android.island.minigame.MinigameProgress;
import com.garsanex.android.island.minigame.MinigameScene;
import com.garsanex.android.island.minigame.PvpRatingsDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MinigameWindow {

    /**
     * Shared across all instances: show() sets it before posting the constructor, and only
     * onWindowDismissed() clears it, so at most one window is built until the current one is
     * dismissed.
     */
    private static boolean opened = false;

    private Dialog dialog;
    private EventListener energyListener;
    private EventListener difficultyListener;

    /**
     * Guards showEnergyRefillDialog() against stacking refill prompts; each of the prompt's three
     * callbacks sets it back to false.
     */
    boolean refillDialogShown = false;
    /**
     * Seconds left in the rating week, copied from the rank response; updateTimers() counts it
     * down by one per tick on its own, without asking the server again.
     */
    private int ratingTimeLeft = 0;
    private RelativeLayout timerLayout;
    private TextView energyTimerText;
    private ProgressBar dailyProgress;
    private TextView dailyTimerText;
    /**
     * Booster ids toggled on in the booster cells; launchGame() removes one of each from the
     * inventory and passes the list to the scene.
     */
    private ArrayList<String> selectedBoosters = new ArrayList<String>();
    /**
     * The "beach" entry of the minigame config; it is read before refreshBoosters(), which takes
     * its "boosters" list from it.
     */
    private HashMap<String, Object> beachConfig;
    private TextView ratingTimerText;
    private TextView difficultyText;
    private TextView taskText;
    private ImageView awardImage;
    /**
     * Single-thread scheduler driving updateTimers(); it is created in the constructor and shut
     * down and set to null on dismiss.
     */
    private ScheduledThreadPoolExecutor timerExecutor;
    private Button playButton;

    /**
     * Build order matters: beachConfig must be set before refreshBoosters(), and the text and
     * image fields must be looked up before setupListeners(), which calls refreshTask() and
     * updateDailyTimer() on them.
     */
    public MinigameWindow() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.gamer_window);

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        playButton = (Button) dialog.findViewById(R.id.btn_ok);
        playButton.setText( IslandGameController.getLocalizedStringById(R.string.play_text) );
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When online the game starts at once; when offline the player is warned and may
                // still continue, while the cancel button passes a null callback and does nothing.
                if( ServiceLocator.getSaveManager().isOnline() )
                {
                    startMinigame("beach");
                }
                else
                {
                    String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String warningText = IslandGameController.getLocalizedStringById(R.string.minigame_no_internet);
                    String buttonYes = IslandGameController.getLocalizedStringById(R.string.continueText);
                    String buttonNo = IslandGameController.getLocalizedStringById(R.string.soc_action_cancel);
                    MessageDialog.show( warningTitle, warningText, buttonYes, new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            startMinigame("beach");
                        }
                    },buttonNo, null);
                }

            }
        });

        ImageView imageView = (ImageView)dialog.findViewById(R.id.infoButton);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaqDialog.showPage("minigame_permanent_faq.html");
            }
        });

        // Every dismiss path, including the close button and the dismiss inside startMinigame(),
        // openRating() and openAward(), runs the cleanup in onWindowDismissed().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onWindowDismissed();
            }
        });

        ImageView image1 = (ImageView) dialog.findViewById(R.id.imageView1);
        ImageView image2 = (ImageView) dialog.findViewById(R.id.ImageView01);

        ratingTimerText = (TextView) dialog.findViewById(R.id.timerView);

        timerLayout = (RelativeLayout) dialog.findViewById(R.id.txtTimerLayout);
        energyTimerText = (TextView)dialog.findViewById(R.id.gameEnergyTimerText);
        dailyTimerText = (TextView)dialog.findViewById(R.id.diff_time);


        dailyProgress = (ProgressBar) dialog.findViewById(R.id.gamepadProgress);


        difficultyText = (TextView)dialog.findViewById(R.id.diffText);
        taskText = (TextView)dialog.findViewById(R.id.taskText);
        awardImage = (ImageView)dialog.findViewById(R.id.awardPicture);

        // Image loading failures are only printed, and the window still opens with those images
        // left unset.
        try {
            image1.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("avatar_minigame.png"));
            image2.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaqDialog.showPage("minigame_permanent_faq.html");
            }
        });


        beachConfig = (HashMap<String, Object>) GameConfig.getInstance().getMinigame().get("beach");


        // Wires the rating and best-score panels; their own image views are separate from the
        // awardImage field used for the task award.
        setupRatingAndAward();

        refreshBoosters();

        // setupEnergy() assigns energyListener and setupListeners() assigns difficultyListener;
        // onWindowDismissed() removes both.
        setupEnergy();
        setupListeners();

        // The rank request completes through a callback, so the rank, percent and rating timer
        // fill in after the window has been built.
        loadRank();



        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.diff_progress_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog.show( IslandGameController.getLocalizedStringById( R.string.gamepad_alert_title ),
                        IslandGameController.getLocalizedStringById( R.string.gamepad_alert_text ), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null );
            }
        });

        ImageButton imageButton = (ImageButton)dialog.findViewById(R.id.daily_pr);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyPrizeWindow.show();
            }
        });


        // First tick after one second, then every second; updateTimers() moves the UI work onto
        // the UI thread, since this runs on the executor's thread.
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimers();
            }
        }, 1000,1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    /**
     * Sets opened before posting, so repeated calls made before the window exists still create
     * only one window; the window itself is built later, in the posted Runnable.
     */
    public static void show() {
        if( !opened )
        {
            opened = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new MinigameWindow();
                }
            });
        }
    }

    /**
     * Undoes what the constructor started: shutdownNow stops further timer ticks, the two
     * listeners stop receiving events, and clearing opened lets show() build a new window.
     */
    private void onWindowDismissed() {
        if( timerExecutor != null ) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        EventBus.getInstance().removeListener(energyListener);
        EventBus.getInstance().removeListener(difficultyListener);

        opened = false;
    }

    // Checks that every selected booster is available and that there is energy for one game
    private boolean canStartGame() {
        boolean booster = true;
        for( String boosterName : selectedBoosters )
        {
            // The &= keeps the result false once any booster is missing, so a single missing
            // booster blocks the start even when all the others are present.
            booster &= ServiceLocator.getUserProfile().getInventory().hasItems(boosterName, 1 );
        }
        if( !booster ) {
            WindowUtils.showNotEnoughResourcesDialog();
            return false;
        }

        // Each game costs 5 energy; the check passes the same negative amount that startMinigame()
        // later deducts.
        if (!ServiceLocator.getUserProfile().canAddMinigameEnergy(-5L)) {
            showEnergyRefillDialog();
            return false;
        }
        return true;
    }

    /**
     * Asks the social service for the player's rank and fills the rank text, percent text and
     * progress bar, and sets the rating-week countdown; on failure it shows a no-connection text
     * and "-".
     */
    private void loadRank() {

        ServiceLocator.getSocialService().requestRank(new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object data) {
                // A response that is not a map, or a map without "data", leaves the panel
                // unchanged and raises no error.
                if( data instanceof HashMap )
                {
                    HashMap<String, Object> hashData = (HashMap<String, Object>) data;

                    HashMap<String, Object> ratingData = (HashMap<String, Object>) hashData.get("data");

                    if( ratingData != null )
                    {
                        int rank = CommonUtils.toInt(ratingData.get("rank"));
                        // Rank is shifted down by one and clamped at zero for the string key: rank
                        // 3 gives "minigameRank_2", and rank 1 or 0 both give "minigameRank_0".
                        String rankText = IslandGameController.getLocalizedString("minigameRank_" + String.valueOf(Math.max(0, rank - 1)));


                        String percentRank = String.valueOf(ratingData.get("percent") );

                        // Feeds the rank to the achievement counter, which, as its name says, is
                        // only raised, and stores it on the social service for other code.
                        AchievementManager.getInstance().setCounterIfGreater(rank, "count_minigame_rank");

                        ServiceLocator.getSocialService().setRank(rank);

                        TextView rankTextView = (TextView)dialog.findViewById(R.id.underAvatarTxt);
                        rankTextView.setText(rankText);

                        TextView percentTextView = (TextView) dialog.findViewById(R.id.percentText);
                        percentTextView.setText(percentRank + "%");

                        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
                        progressBar.setProgress(CommonUtils.toInt(percentRank));

                        // A value above zero shows the rating timer and moves the daily prize
                        // button down to a 228 dp top margin; otherwise the button sits at 189 dp,
                        // the same position updateTimers() restores once the countdown ends.
                        ratingTimeLeft = CommonUtils.toInt(ratingData.get("ratingWeekTime"));

                        if( ratingTimeLeft > 0 ) {
                            dialog.findViewById(R.id.ratingTimerLayout).setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins( (int)(55.0 * ScreenConstants.DENSITY), (int)(228.0 * ScreenConstants.DENSITY), 0, 0);
                            dialog.findViewById(R.id.daily_pr).setLayoutParams(layoutParams);
                        }
                        else {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins( (int)(55.0 * ScreenConstants.DENSITY), (int)(189.0 * ScreenConstants.DENSITY), 0, 0);
                            dialog.findViewById(R.id.daily_pr).setLayoutParams(layoutParams);
                        }

                    }
                }
            }
            @Override
            public void onFailure() {
                TextView rankTextView = (TextView)dialog.findViewById(R.id.underAvatarTxt);
                rankTextView.setText( IslandGameController.getLocalizedStringById( R.string.no_connection ) );

                TextView percentTextView = (TextView) dialog.findViewById(R.id.percentText);
                percentTextView.setText("-");
            }
        }

        );

    }


    /**
     * Rebuilds every booster cell from the config list; it is called at build time and again after
     * a booster is bought, so counts and check marks are recomputed from the inventory and
     * selectedBoosters.
     */
    private void refreshBoosters() {
        LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.boostersLinearLayout);
        // Clearing first keeps a rebuild from adding a second set of cells.
        linearLayout.removeAllViews();

        ArrayList<String> boosters = (ArrayList<String>) beachConfig.get("boosters");
        if( boosters != null ) {
            for( String boosterId : boosters ) {
                View booster = createBoosterCell(boosterId);

                linearLayout.addView(booster);
            }
        }

    }

    /**
     * Creates one booster cell: an icon, an info button, the owned count and a check mark that
     * follows selectedBoosters. Tapping the icon buys the booster when none are owned, and
     * otherwise toggles its selection.
     */
    private View createBoosterCell( final String boosterId ) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.booster_cell, null, false);

        ImageView boosterImage = (ImageView) view.findViewById(R.id.boosterImage);
        try {
            boosterImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getInventory().getIconName(boosterId)));
        } catch (Exception e)
        {
            Log.e("CraftItemWindow", "icon arrow lost");
        }

        ((ImageView)view.findViewById(R.id.infoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowUtils.showItemInfo( boosterId );
            }
        });


        // Count is captured when the cell is built, so the icon's click handler sees this value
        // until refreshBoosters() rebuilds the cell.
        final long count = ServiceLocator.getUserProfile().getInventory().getCount( boosterId );

        TextView countText = (TextView) view.findViewById(R.id.countText);
        countText.setText(String.valueOf(count));

        final ImageView checkImage = (ImageView) view.findViewById(R.id.check);
        // The check mark is set from selectedBoosters, so a selection survives a rebuild.
        if( selectedBoosters.contains( boosterId ) )
        {
            checkImage.setVisibility(View.VISIBLE);
        }
        else
        {
            checkImage.setVisibility(View.INVISIBLE);
        }


        boosterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With zero owned, the tap opens the purchase dialog at the item's secondary price
                // instead of selecting the booster, so a booster that is not owned can't be
                // selected from here.
                if( count <= 0 ) {
                    ResourceDialogLauncher.showWithCallback(boosterId, GameConfig.getItemSecondaryPrice(boosterId), new ResourceDialogLauncher.ResourceDialogCallback() {
                        @Override
                        public void onComplete() {
                            // The purchase callback hops to the UI thread before rebuilding the
                            // cells, because it touches views.
                            c.h().b().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshBoosters();
                                }
                            });
                        }
                    });
                }
                else
                {
                    // Toggle: a selected booster is removed and an unselected one is added, so the
                    // list never holds the same id twice from these taps.
                    if( selectedBoosters.contains( boosterId ) )
                    {
                        selectedBoosters.remove(boosterId);
                    }
                    else
                    {
                        selectedBoosters.add(boosterId);
                    }

                    if( selectedBoosters.contains( boosterId ) )
                    {
                        checkImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Loads the icons and ribbon texts for the rating and best-score panels; a tap on either opens
     * its server-backed list through openRating() or openAward().
     */
    private void setupRatingAndAward() {
        RelativeLayout ratioLayout = (RelativeLayout) dialog.findViewById(R.id.ratioLayout);
        RelativeLayout awardLayout = (RelativeLayout) dialog.findViewById(R.id.awardLayout);

        ImageView ratioImage = (ImageView)dialog.findViewById(R.id.ratioImage);
        ImageView ratioRibbonImage = (ImageView)dialog.findViewById(R.id.rationRibbonImage);
        TextView ratioRibbonText = (TextView)dialog.findViewById(R.id.rationRibbonText);

        try {
            ratioImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/pvp/pvp_rating.png"));
            ratioRibbonImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/pvp/ribbon_green_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ratioRibbonText.setText( IslandGameController.getLocalizedStringById(R.string.rating) );

        ratioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRating();
            }
        });

        // This local shadows the awardImage field; the field keeps the task award picture that
        // refreshTask() sets.
        ImageView awardImage = (ImageView)dialog.findViewById(R.id.awardImage);
        ImageView awardRibbonImage = (ImageView)dialog.findViewById(R.id.awardRibbonImage);
        TextView awardRibbonText = (TextView)dialog.findViewById(R.id.awardRibbonText);

        try {
            awardImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/pvp/pvp_newtop.png"));
            awardRibbonImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/pvp/ribbon_blue_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        awardRibbonText.setText( IslandGameController.getLocalizedStringById(R.string.best) );

        awardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAward();
            }
        });
    }

    /**
     * Order: validate, deduct 5 energy, record the start time, dismiss the window, then launch,
     * after the FAQ when needed. Because of the dismiss, timers and listeners are already stopped
     * when the game scene opens.
     */
    private void startMinigame(final String game) {

        if (!canStartGame()) {
            return;
        }

        ServiceLocator.getUserProfile().addMinigameEnergy(-5L);
        ServiceLocator.getUserProfile().setLastMinigameTime(System.currentTimeMillis());

        dialog.dismiss();

        // The FAQ is shown before the first game; the game starts once it is closed
        boolean faqHelpShown = CounterManager.getInstance().get("faq_window_minigame_permanent_faq.html_show") == 0;

        // A zero counter for the FAQ page sends the player through the FAQ first, and the game
        // launches from its onClose; onOpen and onButtonClick do nothing.
        if( faqHelpShown )
        {
            FaqDialog.showPage("minigame_permanent_faq.html", new FaqDialog.FaqListener() {
                @Override
                public void onOpen() {

                }

                @Override
                public void onButtonClick() {

                }

                @Override
                public void onClose() {
                    launchGame(game);
                }
            });
        }
        else
        {
            launchGame(game);
        }
    }

    /**
     * Checks the boosters again here, since this can run later from the FAQ close callback, then
     * spends one of each selected booster and opens the scene at the service's current difficulty.
     */
    private void launchGame(String gameId) {
        boolean booster = true;
        for( String boosterName : selectedBoosters )
        {
            booster &= ServiceLocator.getUserProfile().getInventory().hasItems(boosterName, 1 );
        }
        if( !booster ) {
            WindowUtils.showNotEnoughResourcesDialog();
            return;
        }

        // Runs only after every booster passed the check above, so each removal takes exactly one
        // item the player has.
        for( String boosterName : selectedBoosters )
        {
            ServiceLocator.getUserProfile().getInventory().removeItems(boosterName, 1L );
        }

        MinigameScene.launch(gameId, selectedBoosters, ServiceLocator.getSocialService().getDifficulty() );
    }

    /**
     * Fetches a rating list from the social service, passing 1 and 25. A map result replaces this
     * window with the ratings dialog, and any other result shows a network error.
     */
    private void openRating() {

        ServiceLocator.getSocialService().requestRating(1, 25, new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object data) {
                boolean success = false;

                // The window is dismissed before the ratings dialog opens, so onWindowDismissed()
                // runs and a later show() can open a fresh window.
                if( data instanceof HashMap ) {
                    success = true;
                    HashMap<String, Object> result = (HashMap<String, Object>) data;

                    dialog.dismiss();
                    PvpRatingsDialog.show(result);

                }

                if( !success )
                {
                    SocialSharing.showNetworkError();
                }
            }

            // A failed request leaves the window open and shows nothing.
            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Same flow as openRating() but for the top list, shown in AwardWindows on a map result.
     */
    private void openAward() {
        ServiceLocator.getSocialService().requestTop(1, 25, new MinigameProgress.MinigameCallback() {
            @Override
            public void onSuccess(Object data) {
                boolean success = false;

                if( data instanceof HashMap )
                {
                    success = true;
                    HashMap<String, Object> result = (HashMap<String, Object>) data;

                    dialog.dismiss();
                    AwardWindows.show(result);
                }

                if( !success )
                {
                    SocialSharing.showNetworkError();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Called once a second from the executor thread; all view work is posted to the UI thread, and
     * it updates the rating countdown, the energy refill timer and the daily difficulty timer.
     */
    private void updateTimers() {
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the value, then decrements it, so a countdown starting at 3 shows 3, 2, 1
                // on three ticks and hides on the fourth.
                if( ratingTimeLeft > 0 ) {
                    String ratingTime = IslandUtils.formatDuration(ratingTimeLeft);

                    ratingTimerText.setText(ratingTime);

                    ratingTimeLeft--;
                }
                else if(dialog.findViewById(R.id.ratingTimerLayout).getVisibility() == View.VISIBLE)
                {
                    // Runs once when the countdown reaches zero while the layout is visible; the
                    // visibility test stops the layout change from repeating on later ticks.
                    dialog.findViewById(R.id.ratingTimerLayout).setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins((int)(55.0 * ScreenConstants.DENSITY), (int)(189.0 * ScreenConstants.DENSITY), 0, 0);
                    dialog.findViewById(R.id.daily_pr).setLayoutParams(layoutParams);
                }

                // Asks the user profile for the time left on each tick instead of counting
                // locally; at zero or below the timer row is hidden.
                int energyTimer = CommonUtils.toInt(ServiceLocator.getUserProfile().getMinigameEnergyTimeLeft());

                if( energyTimer > 0 ) {
                    timerLayout.setVisibility(View.VISIBLE);
                    energyTimerText.setText(IslandUtils.formatDuration(energyTimer));
                }
                else
                {
                    timerLayout.setVisibility(View.INVISIBLE);
                }

                updateDailyTimer();
            }
        });
    }

    /**
     * Shows the time left until the difficulty changes and a bar that shrinks with it; it runs
     * once from setupListeners() and then on every tick.
     */
    private void updateDailyTimer() {
        int timerValue = CommonUtils.toInt(ServiceLocator.getSocialService().getDifficultyTimeLeft());

        // The progress formula reduces to 100 * timeLeft / 10800: with 5400 seconds left it gives
        // 100 * (1 - 5400 / 10800) = 50, and with 10800 seconds left it gives 100.
        if( timerValue > 0 ) {
            dailyTimerText.setVisibility(View.VISIBLE);
            dailyTimerText.setText(IslandUtils.formatDuration(timerValue));
            // progress over a 10800-second (3-hour) period
            dailyProgress.setProgress( (int)(100.0f * (1.0f - (10800 - timerValue) / 10800.0f)));
        }
        else
        {
            dailyTimerText.setVisibility(View.INVISIBLE);
            // At zero the bar is filled to its maximum, and the comparison keeps it from being set
            // again on every tick.
            if( dailyProgress.getProgress() != dailyProgress.getMax() )
            {
                dailyProgress.setProgress(dailyProgress.getMax());
            }
        }
    }

    /**
     * Fills the difficulty label and colour, the task text and the award icon for the current
     * stage; it runs at build time and again after each difficulty-change event.
     */
    private void refreshTask() {
        int stage = ServiceLocator.getSocialService().getDifficulty();
        difficultyText.setText(IslandGameController.getLocalizedString("minigame_difficulty_" + stage));
        difficultyText.setTextColor(difficultyColor(stage));

        // Goal types other than "moves" and "time" leave this empty, so the task text is cleared.
        String task = "";

        int goalScore = ServiceLocator.getSocialService().getGoalScore("beach", stage);
        String goalType = ServiceLocator.getSocialService().getGoalType("beach", stage);

        if( goalType.equals("moves") ) {
            int movesLimit = ServiceLocator.getSocialService().getMovesLimit("beach", stage);

            // A goal score of zero or less picks the no-score string, formatted with only the
            // limit; otherwise the score and the limit are both passed, in that order.
            if (goalScore <= 0) {
                task = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_task_moves_noscore), movesLimit);
            } else {
                task = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_task_moves), goalScore, movesLimit);
            }
        }
        else if( goalType.equals("time") ) {
            int timeLimit = ServiceLocator.getSocialService().getTimeLimit("beach", stage);

            if (goalScore <= 0) {
                task = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_task_time_noscore), timeLimit);
            } else {
                task = String.format(IslandGameController.getLocalizedStringById(R.string.minigame_task_time), goalScore, timeLimit);
            }
        }

        taskText.setText(task);

        String awardList = ServiceLocator.getSocialService().getAward("beach", stage);

        String icn = null;

        // The award "none" uses a fixed money and experience icon; any other value is treated as
        // an item id and its inventory icon is loaded from the icons folder.
        if( awardList.equals("none") )
        {
            icn = "exp_money_ico.png";
        }
        else
        {
            icn = "icons/" + ServiceLocator.getUserProfile().getInventory().getIconName(awardList);
        }

        if (icn != null) {
            Bitmap image = ServiceLocator.getAssetLoader().loadBitmap(icn);
            awardImage.setImageBitmap(image);
        }

        // The tap handler reads the config again at click time and lists every "possible_award"
        // item, with its inventory image and a localized "<item>_possible_award" text.
        awardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = IslandGameController.getLocalizedStringById(R.string.Gain);
                String description = IslandGameController.getLocalizedStringById(R.string.minigame_possible_award);
                String buttonOk = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);

                HashMap<String, Object> game = (HashMap<String, Object>) GameConfig.getInstance().getMinigame().get("beach");

                ArrayList<String> possibleAward = (ArrayList<String>) game.get("possible_award");

                ArrayList<Object> images = new ArrayList<Object>();
                ArrayList<String> counts = new ArrayList<String>();

                for( String item : possibleAward )
                {
                    images.add( ServiceLocator.getUserProfile().getInventory().getImage(item) );
                    counts.add(IslandGameController.getLocalizedString( item + "_possible_award"));
                }

                BonusChestInfoDialog.show( title, description, possibleAward, images, null, buttonOk, counts, IslandGameController.getLocalizedStringById(R.string.minigame_possible_award), 0 );
            }
        });
    }


    /**
     * Shows the first task and daily timer, then listens for difficulty changes so refreshTask()
     * runs again.
     */
    private void setupListeners() {
        updateDailyTimer();
        refreshTask();

        difficultyListener = new EventListener("NotifyMinigameDifficultyChanged") {
            @Override
            public void onEvent(Object o, Object o2) {
                // Posts refreshTask() through c.h().f(), so the view updates run from that post
                // and not directly from the event callback.
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTask();
                    }
                });
            }
        };

        EventBus.getInstance().addListener(difficultyListener);
    }

    /**
     * Maps a stage to the label colour: 8 gives red, 6 and 7 orange, 4 and 5 blue, and everything
     * else, including 0 to 3 and values above 8, green.
     */
    private int difficultyColor(int stage) {
        int color = Color.GREEN;
        if (stage == 8) {
            color = Color.RED;
        }
        else if (stage < 8 && stage > 5) {
            color = Color.rgb(255, 127, 0);
        }
        else if (stage < 6 && stage > 3) {
            color = Color.BLUE;
        }

        return color;
    }

    /**
     * Shows the current minigame energy in the text and the bar, keeps both updated through the
     * energy-changed event, and makes the energy panel open the refill prompt.
     */
    private void setupEnergy() {
        final TextView energyText = (TextView) dialog.findViewById(R.id.gameEnergyText);
        int energyVal = (int)ServiceLocator.getUserProfile().getMinigameEnergy();
        int maxEnergy = (int)ServiceLocator.getUserProfile().getMaxMinigameEnergy();
        // Below the maximum the text reads "current/max", for example "3/10"; at or above it only
        // the number is shown, for example "10".
        if( energyVal < maxEnergy ) {
            energyText.setText(String.valueOf(energyVal) + "/" + String.valueOf(maxEnergy));
        }
        else
        {
            energyText.setText(String.valueOf(energyVal) );
        }

        final ProgressBar energyBar = (ProgressBar) dialog.findViewById(R.id.gameEnergyBar);
        // The maximum is set before the progress, so the progress is measured against the
        // profile's maximum energy.
        energyBar.setMax(maxEnergy);
        energyBar.setProgress(energyVal);

        energyListener = new EventListener("NotifyMinigameEnergyChanged") {
            @Override
            public void onEvent(Object from, Object data) {
                // Values are read from the profile again on each event; the event's own arguments
                // are not used.
                final int energyVal = (int)ServiceLocator.getUserProfile().getMinigameEnergy();
                final int maxEnergy = (int)ServiceLocator.getUserProfile().getMaxMinigameEnergy();
                energyBar.setProgress(energyVal);
                if( energyVal < maxEnergy ) {
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            energyText.setText(String.valueOf(energyVal) + "/" + String.valueOf(maxEnergy));
                        }
                    });
                }
                else
                {
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            energyText.setText(String.valueOf(energyVal));
                        }
                    });
                }
            }
        };

        EventBus.getInstance().addListener(energyListener);

        View.OnClickListener energyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int energyVal = (int) ServiceLocator.getUserProfile().getMinigameEnergy();
                final int maxEnergy = (int) ServiceLocator.getUserProfile().getMaxMinigameEnergy();
                SoundManager.playEffect(R.raw.mouse_click);
                // The refill prompt only opens when energy is below the maximum; at full energy
                // the tap only plays the click sound.
                if (energyVal < maxEnergy) {
                    showEnergyRefillDialog();
                }


            }
        };
        RelativeLayout energyWrapperLayout = (RelativeLayout)dialog.findViewById(R.id.energyLayout);
        energyWrapperLayout.setOnClickListener(energyClickListener);
    }

    /**
     * Offers a full energy refill for 10 money. It is called from the energy panel and from
     * canStartGame(), and the refillDialogShown flag keeps one prompt open at a time.
     */
    private void showEnergyRefillDialog()
    {
        if (!refillDialogShown){
            refillDialogShown = true;

            String title = IslandGameController.getLocalizedStringById(R.string.gamer_energy);
            // The 10 in the message matches the 10 money charged and logged in the refill
            // callback.
            String message = String.format(IslandGameController.getLocalizedStringById(R.string.add_gamer_energy), (int)10);
            String buttonRefil = IslandGameController.getLocalizedStringById(R.string.refillText);
            String buttonCancel = IslandGameController.getLocalizedStringById(R.string.cancelText);

            MessageDialog.show( title, message, buttonRefil, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    refillDialogShown = false;
                    // The money check passes the same negative amount as the deduction, so money
                    // is taken only when it can be, and only then is energy refilled and the
                    // purchase logged.
                    if( ServiceLocator.getUserProfile().canAddMoney(-10L) )
                    {
                        ServiceLocator.getUserProfile().addMoney(-10L);
                        ServiceLocator.getUserProfile().refillMinigameEnergy();
                        EventLogger.getInstance().logEvent("egi", "type", "minigameEnergy", "cost", 10, "itemId", "minigameEnergy" );
                    }
                    else
                    {
                        WindowUtils.showNotEnoughMoneyDialog(1);
                    }
                }
            }, buttonCancel, new MessageDialog.Callback() {
                // The cancel and third callbacks only clear the flag, so a later call can show the
                // prompt again.
                @Override
                public void onClick() {
                    refillDialogShown = false;
                }
            }, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    refillDialogShown = false;
                }
            });
        }
    }

}
