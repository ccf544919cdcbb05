/*
 * Runs the lobby dialog for the "beach" minigame: the player's rank and percentile fetched from
 * the server, toggleable boosters, a minigame energy bar with a paid refill, the current
 * difficulty with its task and reward, and several countdowns. A static flag lets only one
 * instance exist at a time; showWindow sets it and dismissal or init failure clears it. Pressing
 * play runs canPlay, deducts 5 energy, may show the FAQ first, then consumes one unit of each
 * selected booster and opens MiniGameScene. A one-thread executor ticks every second and hops to
 * the UI thread to refresh the timers. Two notification observers keep energy and difficulty in
 * sync until dismissWindow removes them.
 */
package com.garsanex.android.island.minigame.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.minigame.MiniGameManager;
import com.garsanex.android.island.minigame.MiniGameScene;
import com.garsanex.android.island.minigame.MinigameBestWindow;
import com.garsanex.android.island.minigame.MinigameWeeklyRatingsWindow;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.BonusChestsListInfoWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * The constructor only calls createDialog; layout, listeners, observers and the timer are all set
 * up in createLandScapeDialog, and every dismissal funnels into dismissWindow for teardown.
 */
public class GamerWindowNew extends WindowDialog {
    /**
     * Keeps a second energy alert from stacking on top of one already open; each of the alert's
     * three callbacks sets it back to false.
     */
    boolean mEnergyAlertIsShow = false;
    /**
     * Seconds left in the rating week, seeded from the server reply in updateUserInfo and
     * decremented once per tick in update; while it is positive the rating timer layout stays
     * visible.
     */
    private int mRatingWeekTime = 0;

    /**
     * Booster names the player has ticked, with no duplicates because a name is only added when
     * absent. canPlay and reallyStartMinigame both check every entry, and the list is passed to
     * MiniGameScene after one unit of each is consumed.
     */
    private ArrayList<String> mBoostersToApply = new ArrayList<>();
    private Button mButtonOk;
    private TextView mEnergyTimeText;
    private RelativeLayout mEnergyTimerLayout;
    /**
     * Static config for the "beach" minigame; constructBoosters reads its "boosters" list, so it
     * must be assigned first.
     */
    private HashMap<String, Object> mMinigameConfig;
    /**
     * Registered in constructMinigameEnergy and constructMinigameDifficulty, removed in
     * dismissWindow so notifications stop reaching a discarded dialog.
     */
    private NotificationObserver mNotifyEnergyChange;
    private NotificationObserver mNotifyDiffChange;
    /**
     * Created at the end of createLandScapeDialog and shut down and nulled in dismissWindow.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private ProgressBar mGamepadProgress;
    private TextView mDiffTimeText;
    private TextView mDiffText;
    private TextView mTaskText;
    private ImageView mTaskRewardImage;
    /**
     * Rank n maps to index n - 1, so the server rank 9 reaches this top index.
     */
    private static final int MAX_RANK_INDEX = 8;
    /**
     * Shared across instances: true from the moment showWindow accepts a request until the window
     * is dismissed or its init fails.
     */
    private static boolean sShowed = false;
    private TextView mRatingWeekTimer;

    public GamerWindowNew() {
        createDialog();
    }

    @Override
    public void createLandScapeDialog() {
        // Views are all looked up before the construct methods run, and the executor starts only
        // after every field it touches is assigned.
        mDialog.setContentView(R.layout.gamer_window);

        ((Button) mDialog.findViewById(R.id.button_close))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing fires the dismiss listener below, which does all the cleanup.
                        mDialog.dismiss();
                    }
                });

        mButtonOk = (Button) mDialog.findViewById(R.id.btn_ok);
        mButtonOk.setText(Game.getStringById(R.string.play_text));
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline players are not blocked: confirming the warning starts the game anyway,
                // while the cancel button gets a null listener and does nothing.
                if (ServiceLocator.getNetworkService().isOnline())
                    startGame("beach");
                else {
                    String title = Game.getStringById(R.string.warningTitleText);
                    String alertText = Game.getStringById(R.string.minigame_no_internet);
                    String okText = Game.getStringById(R.string.continueText);
                    String cancelText = Game.getStringById(R.string.soc_action_cancel);
                    AlertLayer.showAlert(title, alertText, okText, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            startGame("beach");
                        }
                    }, cancelText, null);

                }
            }
        });

        ImageView infoButton = (ImageView) mDialog.findViewById(R.id.infoButton);
        infoButton.setVisibility(ImageView.VISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BossFaqWindow.show("minigame_permanent_faq.html");
            }
        });

        // Every path that closes the dialog (close button, startGame, opening ratings or best)
        // ends here, so teardown lives in one place.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissWindow();
            }
        });

        ImageView avatarImage = (ImageView)mDialog.findViewById(R.id.imageView1);
        ImageView glassAvatarImage = (ImageView)mDialog.findViewById(R.id.ImageView01);

        mRatingWeekTimer = (TextView) mDialog.findViewById(R.id.timerView);
        mEnergyTimerLayout = (RelativeLayout) mDialog.findViewById(R.id.txtTimerLayout);
        mEnergyTimeText = (TextView) mDialog.findViewById(R.id.gameEnergyTimerText);
        mDiffTimeText = (TextView) mDialog.findViewById(R.id.diff_time);
        mGamepadProgress = (ProgressBar)mDialog.findViewById(R.id.gamepadProgress);
        mDiffText = (TextView) mDialog.findViewById(R.id.diffText);

        mTaskText = (TextView) mDialog.findViewById(R.id.taskText);
        mTaskRewardImage = (ImageView)mDialog.findViewById(R.id.awardPicture);

        // A missing avatar image is only printed; the rest of the dialog is still built.
        try {
            avatarImage.setImageBitmap(ServiceLocator.getContentService().getImage("avatar_minigame.png"));
            glassAvatarImage.setImageBitmap(ServiceLocator.getContentService().getImage("glassAvatar.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BossFaqWindow.show("minigame_permanent_faq.html");
            }
        });

        // Must run before constructBoosters, which reads mMinigameConfig.
        mMinigameConfig = (HashMap<String, Object>) StaticInfo.instance().getMinigames().get("beach");

        // updateUserInfo is asynchronous, so rank and percent fill in after the dialog appears;
        // the other construct calls fill their views synchronously.
        constructRatingButtons();
        constructBoosters();
        constructMinigameEnergy();
        constructMinigameDifficulty();
        updateUserInfo();

        LinearLayout difficultyProgressLayout = (LinearLayout) mDialog.findViewById(R.id.diff_progress_layout);
        difficultyProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertLayer.showAlert(Game.getStringById(R.string.gamepad_alert_title),
                        Game.getStringById(R.string.gamepad_alert_text),
                        Game.getStringById(R.string.buttonOkText),
                        null);
            }
        });

        ImageButton dailyPr = (ImageButton) mDialog.findViewById(R.id.daily_pr);
        dailyPr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MinigameDailyProgressWindow.showWindow();
            }
        });

        // First tick after one second, then every second; the task runs on the executor thread,
        // which is why update posts its work to the UI thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                update();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        mDialog.show();
    }

    /**
     * Clearing the flag here keeps a failed build from blocking every later showWindow call.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShowed = false;
    }

    /**
     * The flag is set synchronously, before the construction is posted, so two rapid calls create
     * one window; the second returns at once.
     */
    public static void showWindow() {
        if (sShowed)
            return;

        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new GamerWindowNew();
            }
        });
    }

    /**
     * shutdownNow stops further ticks and nulling the field makes a repeated call skip it;
     * removing both observers stops callbacks into views that discard releases.
     */
    private void dismissWindow() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        NotificationCenter.defaultCenter().removeObserver(mNotifyEnergyChange);
        NotificationCenter.defaultCenter().removeObserver(mNotifyDiffChange);
        sShowed = false;
        discard();
    }

    /**
     * The &= loop checks every selected booster without stopping early, and any shortfall gives
     * one generic alert. Energy is checked with the same -5 that startGame then applies; for
     * example with 3 energy the check fails and the refill alert appears.
     */
    private boolean canPlay() {
        boolean allBoosterAvailable = true;
        for (String booster : mBoostersToApply)
            allBoosterAvailable &= ServiceLocator.getProfileState().getResourceManager().canApplyResource(booster, 1);

        if (!allBoosterAvailable) {
            WindowUtils.showNotEnoughResourcesAlert();
            return false;
        }

        if (!ServiceLocator.getProfileState().canApplyMinigameEnergy(-5L)) {
            showEnergyAlert();
            return false;
        }

        return true;
    }

    /**
     * Asynchronous server request: on error the rank label shows the no-connection text and the
     * percent shows "-"; a reply that is not a map, or has no "data" map, leaves the views
     * unchanged.
     */
    private void updateUserInfo() {
        ServiceLocator.getMiniGameManager().getPlayerMinigameInfo(new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onError() {
                TextView rankView = (TextView)mDialog.findViewById(R.id.underAvatarTxt);
                rankView.setText(Game.getStringById(R.string.no_connection));

                TextView percentView = (TextView)mDialog.findViewById(R.id.percentText);
                percentView.setText("-");
            }

            @Override
            public void onSuccess(Object data) {
                if (data instanceof HashMap<?, ?>) {
                    HashMap<String, Object> resp = (HashMap<String, Object>)data;
                    HashMap<String, Object> result = (HashMap<String, Object>)resp.get("data");
                    if (result != null) {
                        // Rank 1 gives index 0 and the string key "minigameRank_0"; a rank of 0
                        // gives index -1, which Math.max clamps back to 0.
                        int rank_num = AndroidHelpers.getIntValue(result.get("rank"));
                        int index = rank_num - 1;
                        String rank = Game.getStringById("minigameRank_" + String.valueOf(Math.max(0, index)));
                        String percent = String.valueOf(result.get("percent"));

                        // Records the rank for achievements and caches it in the manager in
                        // addition to showing it.
                        AchievementsLogic.sharedLogic().trySetMaxValue(rank_num, "count_minigame_rank");
                        ServiceLocator.getMiniGameManager().setMiniGameRank(rank_num);

                        TextView rankView = (TextView)mDialog.findViewById(R.id.underAvatarTxt);
                        rankView.setText(rank);

                        TextView percentView = (TextView)mDialog.findViewById(R.id.percentText);
                        percentView.setText(percent + "%");

                        ProgressBar progressBar = (ProgressBar)mDialog.findViewById(R.id.progress);
                        // The percent, read as a string for the label, is parsed back to an int
                        // for the bar, e.g. "42" gives progress 42.
                        progressBar.setProgress(AndroidHelpers.getIntValue(percent));
                        // At the top rank the percentile is hidden, the rank label is stretched to
                        // the bar's height and the bar is filled to its max.
                        if (Math.max(0, index) == MAX_RANK_INDEX) {
                            rankView.setHeight(progressBar.getHeight());
                            percentView.setVisibility(ImageView.GONE);
                            progressBar.setProgress(progressBar.getMax());
                        }

                        // With time left, the timer layout is shown and the daily progress button
                        // is placed lower (top margin 228dp, scaled by Constants.DENSITY) to make
                        // room; otherwise it sits at 189dp, the same spot update restores when the
                        // countdown runs out.
                        mRatingWeekTime = AndroidHelpers.getIntValue(result.get("ratingWeekTime"));
                        if (mRatingWeekTime > 0) {
                            mDialog.findViewById(R.id.ratingTimerLayout).setVisibility(ImageView.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins((int)(55*Constants.DENSITY),(int)(228*Constants.DENSITY),0,0);
                            mDialog.findViewById(R.id.daily_pr).setLayoutParams(layoutParams);
                        }
                        else {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins((int)(55*Constants.DENSITY),(int)(189*Constants.DENSITY),0,0);
                            mDialog.findViewById(R.id.daily_pr).setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears and rebuilds every booster cell from the config; it is called again after a purchase
     * so counts refresh, and selections survive because each cell reads mBoostersToApply.
     */
    private void constructBoosters() {
        LinearLayout list = (LinearLayout) mDialog.findViewById(R.id.boostersLinearLayout);
        list.removeAllViews();

        ArrayList<String> availableBoosters = (ArrayList<String>)mMinigameConfig.get("boosters");
        if (availableBoosters != null) {
            for (final String boosterName : availableBoosters) {
                View boosterTab = getBoosterView(boosterName);
                list.addView(boosterTab);
            }
        }
    }

    /**
     * Inflates one cell; the count is read once here and captured by the click listener, so tap
     * decisions use that value until constructBoosters rebuilds the list.
     */
    private View getBoosterView(final String boosterName) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.booster_cell, null, false);

        final ImageView boosterImage = (ImageView) view.findViewById(R.id.boosterImage);
        try {
            boosterImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(boosterName)));
        } catch (Exception e) {
            // A missing icon is logged and the cell is still returned without its image.
            Log.e("CraftItemWindow", "icon arrow lost");
        }

        ImageView infoButton = (ImageView) view.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowUtils.showResourceInfo(boosterName);
            }
        });

        final long count = ServiceLocator.getProfileState().getResourceManager().resourceCount(boosterName);
        TextView countText = (TextView) view.findViewById(R.id.countText);
        countText.setText(String.valueOf(count));

        final ImageView check = (ImageView) view.findViewById(R.id.check);
        // Reflects an existing selection so a rebuilt cell keeps its check mark.
        if (mBoostersToApply.contains(boosterName))
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.INVISIBLE);

        boosterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With none owned, a tap opens the purchase slider priced by
                // StaticInfo.getResourceMoney2Cost; its confirm callback rebuilds the list on the
                // UI thread to show the new count. With stock, a tap toggles the booster in and
                // out of the selection.
                if (count <= 0) {
                    SliderWindow.show(boosterName, StaticInfo.getResourceMoney2Cost(boosterName), new SliderWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    constructBoosters();
                                }
                            });
                        }
                    });
                } else {
                    if (mBoostersToApply.contains(boosterName)) {
                        mBoostersToApply.remove(boosterName);
                    } else {
                        mBoostersToApply.add(boosterName);
                    }

                    // The check mark is set from the list after the toggle, so it always matches
                    // the selection.
                    if (mBoostersToApply.contains(boosterName)) {
                        check.setVisibility(View.VISIBLE);
                    } else {
                        check.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Sets up the two ribbon buttons; tapping them requests the weekly ratings or the best list
     * from the server.
     */
    private void constructRatingButtons() {
        RelativeLayout ratioLayout = (RelativeLayout)mDialog.findViewById(R.id.ratioLayout);
        RelativeLayout awardLayout = (RelativeLayout)mDialog.findViewById(R.id.awardLayout);

        ImageView ratioImage = (ImageView)mDialog.findViewById(R.id.ratioImage);
        ImageView ratioRibbonImage = (ImageView)mDialog.findViewById(R.id.rationRibbonImage);
        TextView ratioRibbonText = (TextView)mDialog.findViewById(R.id.rationRibbonText);

        try {
            ratioImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/pvp_rating.png"));
            ratioRibbonImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/ribbon_green_big.png"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        ratioRibbonText.setText(Game.getStringById(R.string.rating));
        ratioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryOpenRatings();
            }
        });

        ImageView awardImage = (ImageView)mDialog.findViewById(R.id.awardImage);
        ImageView awardRibbonImage = (ImageView)mDialog.findViewById(R.id.awardRibbonImage);
        TextView awardRibbonText = (TextView)mDialog.findViewById(R.id.awardRibbonText);

        try {
            awardImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/pvp_newtop.png"));
            awardRibbonImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/ribbon_blue_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        awardRibbonText.setText(Game.getStringById(R.string.best));
        awardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryOpenBest();
            }
        });
    }

    /**
     * Energy is deducted and the last game time stamped before the FAQ branch. When the FAQ
     * counter is zero, the game starts from the FAQ's onDismiss and its two button callbacks add
     * nothing; otherwise it starts at once. Either way the lobby is dismissed straight after,
     * which runs dismissWindow.
     */
    private void startGame(String _miniGameID) {
        if (canPlay()) {
            ServiceLocator.getProfileState().applyMinigameEnergy(-5L);
            ServiceLocator.getProfileState().setLastGameTime(System.currentTimeMillis());
            final String miniGameId = _miniGameID;
            // the FAQ is shown first if it has never been opened
            long count = GameCounters.instance().valueForCounter("faq_window_minigame_permanent_faq.html" + "_show");
            if (count == 0) {
                BossFaqWindow.show("minigame_permanent_faq.html", new BossFaqWindow.BossFaqDelegate() {
                    @Override
                    public void onDismiss() {
                        reallyStartMinigame(miniGameId);
                    }

                    @Override
                    public void onButtonClose() {
                        // do nothing
                    }

                    @Override
                    public void onButtonOk() {
                        // do nothing
                    }
                });
            }else {
                reallyStartMinigame(miniGameId);
            }
            mDialog.dismiss();
        }
    }

    /**
     * Boosters are checked again because on the FAQ path this runs later than canPlay. Only if all
     * are available is one unit of each consumed, and the scene then gets the list and the
     * manager's current difficulty.
     */
    private void reallyStartMinigame(String miniGameId) {
        boolean allBoosterAvailable = true;
        for (String booster : mBoostersToApply)
            allBoosterAvailable &= ServiceLocator.getProfileState().getResourceManager().canApplyResource(booster, 1);

        if (!allBoosterAvailable) {
            WindowUtils.showNotEnoughResourcesAlert();
            return;
        }

        for(String booster : mBoostersToApply)
            ServiceLocator.getProfileState().getResourceManager().applyResource(booster, 1L);

        MiniGameScene.reallyShow(miniGameId, mBoostersToApply, ServiceLocator.getMiniGameManager().getMinigameDifficulty());
    }

    /**
     * Requests the first page of 25 entries; errors are ignored silently. On a map reply the lobby
     * is dismissed before the ratings window opens; any other reply shows the network error.
     */
    private void tryOpenRatings() {
        ServiceLocator.getMiniGameManager().getMinigameRatings(1, 25, new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onError() {}

            @Override
            public void onSuccess(Object data) {
                if (data instanceof HashMap<?, ?>) {
                    HashMap<String, Object> answer = (HashMap<String, Object>)data;
                    mDialog.dismiss();
                    MinigameWeeklyRatingsWindow.show(answer);
                } else
                    SocialHelper.showNetworkError();
            }
        });
    }

    /**
     * Same flow as tryOpenRatings but for the best list, also 25 entries from page 1.
     */
    private void tryOpenBest() {
        ServiceLocator.getMiniGameManager().getMinigameRankList(1, 25, new MiniGameManager.MinigameRequestDelegate() {
            @Override
            public void onError() {}

            @Override
            public void onSuccess(Object data) {
                if (data instanceof HashMap<?, ?>) {
                    HashMap<String, Object> answer = (HashMap<String, Object>)data;
                    mDialog.dismiss();
                    MinigameBestWindow.showWindow(answer);
                } else
                    SocialHelper.showNetworkError();
            }
        });
    }

    /**
     * Called from the executor thread, so all view work is posted to the UI thread.
     */
    private void update() {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Displays the value and then decrements, so a reply of 3 shows 3, 2, 1 on
                // successive ticks before the else branch runs.
                if (mRatingWeekTime > 0) {
                    String timeValue = Helpers.timeStrSecond(mRatingWeekTime);
                    mRatingWeekTimer.setText(timeValue);
                    mRatingWeekTime--;
                }
                else {
                    // The visibility check makes the hide and the move back to 189dp happen once,
                    // not on every later tick.
                    if (mDialog.findViewById(R.id.ratingTimerLayout).getVisibility() == ImageView.VISIBLE) {
                        mDialog.findViewById(R.id.ratingTimerLayout).setVisibility(ImageView.INVISIBLE);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins((int)(55*Constants.DENSITY),(int)(189*Constants.DENSITY),0,0);
                        mDialog.findViewById(R.id.daily_pr).setLayoutParams(layoutParams);
                    }
                }
                // The energy timer is shown only while a refill is pending, i.e. while the
                // remaining time is positive.
                int energyTime = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().timeTillRefillMinigameEnergy());
                if (energyTime > 0) {
                    mEnergyTimerLayout.setVisibility(RelativeLayout.VISIBLE);
                    mEnergyTimeText.setText(Helpers.timeStrSecond(energyTime));
                }
                else {
                   mEnergyTimerLayout.setVisibility(RelativeLayout.INVISIBLE);
                }

                updateDiffTime();
            }
        });
    }

    /**
     * Called once at construction and then from every tick.
     */
    private void updateDiffTime() {
        int mgUntilGamepad = AndroidHelpers.getIntValue(ServiceLocator.getMiniGameManager().timeToResetDifficulty());
        if (mgUntilGamepad > 0) {
            mDiffTimeText.setVisibility(RelativeLayout.VISIBLE);
            mDiffTimeText.setText(Helpers.timeStrSecond(mgUntilGamepad));

            // remaining share of the 10800-second reset period, in percent
            float progress = 1.0f - ((float)(10800 - mgUntilGamepad))/(float)(10800);
            // Worked example: with 2700 seconds left, 1 - (10800 - 2700) / 10800 = 0.25, so the
            // bar gets 25, counting down toward 0 as the reset nears.
            int prInt =(int)(progress*100);
            mGamepadProgress.setProgress(prInt);
        } else {
            mDiffTimeText.setVisibility(RelativeLayout.INVISIBLE);
            // Once the reset time is zero or less, the timer text hides and the bar is set to its
            // max; the check avoids resetting it every second.
            if (mGamepadProgress.getProgress() != mGamepadProgress.getMax())
                mGamepadProgress.setProgress(mGamepadProgress.getMax());
        }
    }

    /**
     * Label and colour come from the current level. Task types "moves" and "time" each have a
     * variant without a score when score is 0 or less; any other type leaves the task text empty.
     * A reward of "none" uses a fixed icon, any other reward its resource icon.
     */
    private void updateDiffInfo() {
        int level = ServiceLocator.getMiniGameManager().getMinigameDifficulty();

        mDiffText.setText(Game.getStringById("minigame_difficulty_" + level));
        mDiffText.setTextColor(getDifficultyColor(level));

        int score = ServiceLocator.getMiniGameManager().getMinigameTaskScore("beach", level);
        String type = ServiceLocator.getMiniGameManager().getMinigameTaskType("beach", level);
        String taskString = "";
        if (type.equals("moves")) {
            int moves = ServiceLocator.getMiniGameManager().getMinigameTaskMoves("beach", level);
            if (score <= 0)
                taskString = String.format(Game.getStringById(R.string.minigame_task_moves_noscore), moves);
            else
                taskString = String.format(Game.getStringById(R.string.minigame_task_moves), score, moves);
        } else if (type.equals("time")) {
            int time = ServiceLocator.getMiniGameManager().getMinigameTaskTime("beach", level);
            if (score <= 0)
                taskString = String.format(Game.getStringById(R.string.minigame_task_time_noscore), time);
            else
                taskString = String.format(Game.getStringById(R.string.minigame_task_time), score, time);
        }
        mTaskText.setText(taskString);

        String reward = ServiceLocator.getMiniGameManager().getMinigameTaskReward("beach", level);
        String fileName = null;
        if (reward.equals("none"))
            fileName = "exp_money_ico.png";
        else
            fileName = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(reward);
        if (fileName != null) {
            Bitmap image = ServiceLocator.getContentService().getImage(fileName);
            mTaskRewardImage.setImageBitmap(image);
        }

        // The listener is replaced on every call, so it always reflects the latest level refresh.
        mTaskRewardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Game.getStringById(R.string.Gain);
                String message = Game.getStringById(R.string.minigame_possible_award);
                String cancelText = Game.getStringById(R.string.buttonCloseText);

                HashMap<String, Object> config = (HashMap<String, Object>) StaticInfo.instance().getMinigames().get("beach");
                ArrayList<String> possibleAward = (ArrayList<String>)config.get("possible_award");
                ArrayList<Object> componentsArray = new ArrayList<>();
                ArrayList<String> messageArray = new ArrayList<>();

                String booster;
                int i = 0;
                // Builds parallel lists: index i of componentsArray and messageArray both belong
                // to possibleAward entry i, which the info window relies on.
                while (i < possibleAward.size()) {
                    booster = possibleAward.get(i);
                    componentsArray.add(ServiceLocator.getProfileState().getResourceManager().getResourcesPossibleAward(booster));
                    messageArray.add(Game.getStringById(booster + "_possible_award"));
                    i++;
                }
                BonusChestsListInfoWindow.show(title, message, possibleAward, componentsArray, null, cancelText, messageArray, Game.getStringById(R.string.minigame_possible_award), 0);
            }
        });
    }

    /**
     * Fills the views once, then re-runs updateDiffInfo on the OpenGL view thread whenever the
     * difficulty-changed notification arrives.
     */
    private void constructMinigameDifficulty() {
        updateDiffTime();
        updateDiffInfo();

        mNotifyDiffChange = new NotificationObserver("NotifyMinigameDifficultyChanged") {
            @Override
            public void onMessage(Object sender, Object data) {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        updateDiffInfo();
                    }
                });
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyDiffChange);
    }

    /**
     * Level 8 is red, 6 and 7 orange (e.g. 7 gives rgb 255,127,0), 4 and 5 blue, and every other
     * level, including values above 8 or below 4, green.
     */
    private int getDifficultyColor(int level) {
        if (level == 8) {
            return  Color.RED;
        } else if (level < 8 && level > 5) {
            return Color.rgb(255, 127, 0);
        } else if (level < 6 && level > 3) {
            return Color.BLUE;
        } else {
            return Color.GREEN;
        }
    }

    /**
     * Text shows "current/max" while below max and only the current value at or above it; for
     * example 3 of 10 shows "3/10", 10 of 10 shows "10". The bar's max is set from the profile
     * before its progress.
     */
    private void constructMinigameEnergy() {
        final TextView gameEnergyText = (TextView) mDialog.findViewById(R.id.gameEnergyText);
        final int currentEnergyValue = (int) ServiceLocator.getProfileState().getMinigameEnergy();
        final int maxEnergyValue = (int) ServiceLocator.getProfileState().maxMinigameEnergy();

        if (currentEnergyValue < maxEnergyValue) {
            gameEnergyText.setText(String.valueOf(currentEnergyValue) + "/" + String.valueOf(maxEnergyValue));
        } else {
            gameEnergyText.setText(String.valueOf(currentEnergyValue));
        }

        final ProgressBar gameEnergyBar = (ProgressBar) mDialog.findViewById(R.id.gameEnergyBar);
        gameEnergyBar.setMax(maxEnergyValue);
        gameEnergyBar.setProgress(currentEnergyValue);


        mNotifyEnergyChange = new NotificationObserver("NotifyMinigameEnergyChanged") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Both values are read fresh from the profile on each notification instead of the
                // captured initial ones.
                final int currentEnergy = (int) ServiceLocator.getProfileState().getMinigameEnergy();
                final int maxEnergy = (int) ServiceLocator.getProfileState().maxMinigameEnergy();
                gameEnergyBar.setProgress(currentEnergy);

                if (currentEnergy < maxEnergy) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            gameEnergyText.setText(String.valueOf(currentEnergy) + "/" + String.valueOf(maxEnergy));
                        }
                    });
                } else {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            gameEnergyText.setText(String.valueOf(currentEnergy));
                        }
                    });
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyEnergyChange);


        // Tapping the energy area always plays the click sound but offers the refill only while
        // energy is below max.
        View.OnClickListener energyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentEnergy = (int) ServiceLocator.getProfileState().getMinigameEnergy();
                int maxEnergy = (int) ServiceLocator.getProfileState().maxMinigameEnergy();
                SoundSystem.playSound(R.raw.mouse_click);
                if (currentEnergy >= maxEnergy) {
                    return;
                }

                showEnergyAlert();
            }
        };

        RelativeLayout energy_layout = (RelativeLayout)mDialog.findViewById(R.id.energyLayout);
        energy_layout.setOnClickListener(energyClickListener);
    }

    /**
     * The message is formatted with 10, the same money2 amount the confirm callback checks and
     * charges. Confirming with enough funds pays 10, refills energy and logs the purchase;
     * otherwise the not-enough-money alert is shown. All three callbacks reset mEnergyAlertIsShow.
     */
    private void showEnergyAlert() {
        if (mEnergyAlertIsShow)
            return;

        mEnergyAlertIsShow = true;

        String title = Game.getStringById(R.string.gamer_energy);
        String message = String.format(Game.getStringById(R.string.add_gamer_energy), 10);
        String okText = Game.getStringById(R.string.refillText);
        String cancelText = Game.getStringById(R.string.cancelText);

        AlertLayer.showAlert(title, message, okText, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        mEnergyAlertIsShow = false;
                        if (ServiceLocator.getProfileState().canApplyMoney2(-10L)) {
                            ServiceLocator.getProfileState().applyMoney2(-10L);
                            ServiceLocator.getProfileState().refillMinigameEnergy();
                            LogManager.instance().logEvent("egi", "type", "minigameEnergy", "cost", 10, "itemId", "minigameEnergy");
                        } else {
                            WindowUtils.showNotEnoughMoneyAlert(1);
                        }
                    }
                }, cancelText, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        mEnergyAlertIsShow = false;
                    }
                },
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        mEnergyAlertIsShow = false;
                    }
                });
    }
}
