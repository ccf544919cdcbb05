/*
 * Shows a modal dialog for in-game competitions, with a participation panel for choosing how many
 * units of a competition's counter resource to upload and a rating panel listing the leaders.
 * show() blocks re-entry with a static flag, makes paired calls on c and d, and posts construction
 * to c.h().f(). The constructor loads the active competitions and either explains why none can be
 * shown or calls reload(true), which syncs the selected competition and shows the dialog only once
 * the sync succeeds. reload redraws the panel chosen by the radio tabs and the strip of
 * per-competition resource tabs. The pending upload amount lives in the Competition as
 * getNewValue() minus getStoredTime(), and a one-thread executor ticks the countdown until the
 * dialog is dismissed or the tab changes.
 */
package com.garsanex.android.island.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.competition.Competition;
import com.garsanex.android.island.competition.CompetitionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Each instance owns one Dialog and rebuilds its views in place on every reload. Only the static
 * fields carry over between instances.
 */
public class CompetitionsDialog {
    /**
     * Created in the constructor; every view lookup and every listener goes through this dialog.
     */
    private Dialog dialog;
    /**
     * Created lazily in setupParticipateLayout only while null. stopCountdown shuts it down and
     * nulls it, so the next participation setup starts a fresh timer rather than a second one.
     */
    private ScheduledThreadPoolExecutor countdownExecutor;
    /**
     * Static, so a reopened dialog starts on the competition tab chosen last time. The list can
     * shrink between uses, so every reader first resets it to 0 when it is past the end: index 2
     * with a two-item list becomes 0.
     */
    private static int selectedIndex = 0;
    private ArrayList<Competition> competitionList;
    /**
     * Set by show() and cleared by the dismiss listener or by any path where the dialog ends up
     * not shown. While true, show() does nothing.
     */
    private static boolean isShowing = false;
    /**
     * Avatar used when a competition has no usable npcIcon, or when there is nothing to show.
     */
    private final String defaultAvatarPath = "girlAvatar.png";
    /**
     * Resource box icon used when no running competition supplies a counter icon.
     */
    private final String defaultResIconPath = "competitions/competition_default_res_icon.png";
    /**
     * Runs from the task that show() posts to c.h().f(), after show() has already set isShowing
     * and made its paired calls.
     */
    public CompetitionsDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.competitions_view);

        // Every close path passes through here: the close button, cancel, the timer running out,
        // taking a reward and visiting a player. It stops the timer, clears the flag and repeats
        // the reverse of the calls that show() made.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopCountdown();
                isShowing = false;
                d.b().a(true);
                c.h().s();
            }
        });

        // Cancel is routed to dismiss, so the cleanup above runs for it as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CompetitionsDialog.this.dialog.dismiss();
            }
        });

        // With no active competitions the dialog is never shown. An alert explains why when some
        // competitions exist, and the state set in show() is undone by hand, because no dismiss
        // will fire.
        competitionList = ServiceLocator.getBillingClient().getActiveCompetitions();
        // Nothing is active. The alert appears only when inactive competitions exist, so the
        // player learns whether their level is the reason.
        if (competitionList.size() == 0) {
            if (ServiceLocator.getBillingClient().getAllCompetitions().size() > 0) {
                // low_levels is set when some competition starts at or above the player's level,
                // and high_levels when some competition ends at or below it. At level 10, a
                // competition spanning levels 12 to 20 sets only low_levels.
                boolean low_levels = false, high_levels = false;
                for (Competition competition : ServiceLocator.getBillingClient().getAllCompetitions()) {
                    if (competition.getMinLevel() >= ServiceLocator.getUserProfile().getLevel()) {
                        low_levels = true;
                    }
                    if (competition.getMaxLevel() <= ServiceLocator.getUserProfile().getLevel()) {
                        high_levels = true;
                    }
                }
                String title = IslandGameController.getString(R.string.warningTitleText);
                String label = IslandGameController.getString(R.string.buttonOkText);
                String message = "";
                // The low-level text is assigned second, so it wins when both flags are set. With
                // neither flag set, the alert shows an empty message.
                if (high_levels) {
                    message = IslandGameController.getString(R.string.competitions_alert_no_active_text);
                }
                if (low_levels) {
                    message = IslandGameController.getString(R.string.competitions_alert_low_level_text);
                }
                MessageDialog.show(title, message, label, null);
            }
            // Reverses show() by hand, as the dismiss listener would.
            stopCountdown();
            isShowing = false;
            d.b().a(true);
            c.h().s();
        } else {
            // The dialog is not shown here; it appears from the sync callback inside reload.
            reload(true);
        }
        // Wired on both branches, but it only matters once reload has shown the dialog.
        Button button_close = (Button) dialog.findViewById(R.id.button_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Static entry point. The flag check and its assignment happen before posting, so repeated
     * calls made before the posted task runs still create only one dialog.
     */
    public static void show() {
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().r();

            // Construction, and with it the sync request, happens from the queue of c.h().f(), not
            // from the caller's stack.
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new CompetitionsDialog();
                }
            });
        }
    }

    /**
     * With true, asks the billing client to sync the selected competition (second argument false)
     * and redraws in the callback. With false, rereads the cached list and redraws at once, which
     * is what the upload success path uses.
     */
    private void reload(boolean isTabSwitched) {
        if (isTabSwitched) {

            // Same clamp as in the other readers, needed before get() because the list may have
            // shrunk.
            if (selectedIndex > competitionList.size() - 1) {
                selectedIndex = 0;
            }
            // The dialog becomes visible only inside onSuccess. A failed first sync leaves it
            // unshown and undoes show(); a failed tab switch redraws from the cached list.
            ServiceLocator.getBillingClient().syncCompetition(competitionList.get(selectedIndex), false, new CompetitionManager.CompetitionCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The list is reread after the sync, so the drawing reflects the competitions
                    // as they stand after it.
                    competitionList = ServiceLocator.getBillingClient().getActiveCompetitions();

                    setupTabs();
                    setupResourceTabs();
                    // On a tab switch the dialog is already showing, and calling show() again
                    // leaves it visible.
                    dialog.show();
                }

                @Override
                public void onFailure() {
                    // Whether the dialog is showing tells a failed first load (undo show()) apart
                    // from a failed tab switch (keep the dialog and redraw).
                    if (dialog.isShowing()) {
                        setupTabs();
                        setupResourceTabs();
                    } else {
                        stopCountdown();
                        isShowing = false;
                        d.b().a(true);
                        c.h().s();
                    }
                }
            });
        } else {
            // No sync here; the data comes from the billing client's current list.
            competitionList = ServiceLocator.getBillingClient().getActiveCompetitions();

            setupTabs();
            setupResourceTabs();
        }
    }

    /**
     * Draws whichever panel matches the participation radio state: rating whenever participation
     * is unchecked. Both radios share one listener, installed again on every reload so the
     * listener reads the current views.
     */
    private void setupTabs() {
        final RadioButton participationTab = (RadioButton) dialog.findViewById(R.id.participationTab);
        final RadioButton ratingTab = (RadioButton) dialog.findViewById(R.id.ratingTab);

        final RelativeLayout participationLayout = (RelativeLayout)dialog.findViewById(R.id.participation_layout);
        final RelativeLayout ratingLayout = (RelativeLayout)dialog.findViewById(R.id.rating_layout);

        if (!participationTab.isChecked()) {
            setupRatingLayout();
            participationLayout.setVisibility(View.GONE);
            ratingLayout.setVisibility(View.VISIBLE);
        } else {
            setupParticipateLayout();
            participationLayout.setVisibility(View.VISIBLE);
            ratingLayout.setVisibility(View.GONE);
        }
        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the RadioButton has already changed its checked state,
                // so reading participationTab here tells which tab was just chosen.
                if (!participationTab.isChecked()) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    participationLayout.setVisibility(View.GONE);
                    ratingLayout.setVisibility(View.VISIBLE);
                    setupRatingLayout();
                } else {
                    SoundManager.playEffect(R.raw.mouse_click);
                    participationLayout.setVisibility(View.VISIBLE);
                    setupParticipateLayout();
                    ratingLayout.setVisibility(View.GONE);
                }
        }};
        participationTab.setOnClickListener(tabClick);
        ratingTab.setOnClickListener(tabClick);
    }

    /**
     * A second call finds the field null and does nothing, so reload and dismiss can both call it.
     * shutdownNow cancels the repeating tick.
     */
    private void stopCountdown() {
        if (countdownExecutor != null) {
            countdownExecutor.shutdownNow();
            countdownExecutor = null;
        }
    }

    /**
     * Picks one of four looks. An empty list gets the waiting look and shows the dialog. A
     * competition with a won reward gets the take-reward plate. A competition whose end time is
     * still ahead gets the upload controls and countdown. Anything else gets the waiting look
     * without showing.
     */
    private void setupParticipateLayout() {
        boolean comps_list_empty = (competitionList == null || competitionList.size() == 0);
        Log.e("", "setupParticipateLayout " + comps_list_empty);

        final LinearLayout resourceLayout = (LinearLayout) dialog.findViewById(R.id.resourceLayout);
        final RelativeLayout takeRewardLayout = (RelativeLayout) dialog.findViewById(R.id.takeRewardLayout);
        final RelativeLayout timeLeftLayout = (RelativeLayout) dialog.findViewById(R.id.timeLeftLayout);
        final Button uploadButton = (Button) dialog.findViewById(R.id.uploadButton);
        final ImageView plusButton = (ImageView) dialog.findViewById(R.id.btn_plus);
        final ImageView resBoxIcon = (ImageView) dialog.findViewById(R.id.resBoxIcon);
        final ImageView infoButton = (ImageView) dialog.findViewById(R.id.infoButton);
        final ImageView uploadingBadge = (ImageView) dialog.findViewById(R.id.uploading_badge);
        final ImageView chestImage = (ImageView) dialog.findViewById(R.id.chestImage);
        final ImageView minusButton = (ImageView) dialog.findViewById(R.id.btn_minus);

        final TextView uploadingCounter = (TextView) dialog.findViewById(R.id.uploadingCounter);
        final TextView participationSpeech = (TextView) dialog.findViewById(R.id.elenaParticipationSpeech);
        final ImageView npcAvatar = (ImageView) dialog.findViewById(R.id.npcAvatar);

        final RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
        final Button btn_first = (Button) dialog.findViewById(R.id.btn_first);
        // The "my rank" button belongs to the rating panel. It is hidden and unwired here, and
        // setupRatingLayout turns it back on when leaders exist.
        btn_first.setOnClickListener(null);
        buttonLayout.setVisibility(View.INVISIBLE);

        if (comps_list_empty) {
            resourceLayout.setVisibility(View.VISIBLE);
            takeRewardLayout.setVisibility(View.GONE);
            timeLeftLayout.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            resBoxIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(defaultResIconPath));
            infoButton.setVisibility(View.GONE);
            chestImage.setVisibility(View.GONE);
            uploadingCounter.setText("");
            uploadingCounter.setVisibility(View.GONE);
            uploadingBadge.setVisibility(View.GONE);
            participationSpeech.setText(IslandGameController.getStringByName("competition_waiting_bubble_text"));

            ImageView infoButton2 = (ImageView) dialog.findViewById(R.id.infoButton_res);
            infoButton2.setVisibility(View.GONE);
            infoButton2.setOnClickListener(null);

            npcAvatar.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(defaultAvatarPath));

            // Only this branch shows the dialog from inside the layout code, so the empty state
            // becomes visible even without a sync callback.
            dialog.show();

        } else {

            if (selectedIndex > competitionList.size() - 1) {
                selectedIndex = 0;
            }
            final Competition competition = competitionList.get(selectedIndex);

            String avatarUrlPath = defaultAvatarPath;
            // The npcIcon value is used only when the key exists and the value is neither empty
            // nor the text "null".
            if (competition.toMap().containsKey("npcIcon") && !competition.getNpcIcon().equals("null") && !competition.getNpcIcon().equals("")){
                avatarUrlPath = String.valueOf(competition.getNpcIcon());
            }
            final Bitmap npcAvatarIcon = ServiceLocator.getAssetLoader().loadBitmap(avatarUrlPath);
            final HashMap<String, Object> wonReward = competition.getWonReward();
            // chest_list must hold at least one entry, because index 0 is read without a check to
            // build the default chest icon path.
            final ArrayList<HashMap> chestList = (ArrayList<HashMap>) GameConfig.getInstance().getCompetitions().get("chest_list");
            final String defaultChestIconFileName = String.format("competitions/%s.png", (String) chestList.get(0).get("id"));
            // loadBitmap can return null; the avatar then keeps whatever image it already had.
            if (npcAvatarIcon != null) {

                npcAvatar.setImageBitmap(npcAvatarIcon);
            }

            if (competition.getWonReward() != null) {

                // pos is 1-based, so rewardIndex is 0-based: pos 1 gives 0, and a pos of 0 gives
                // -1, which hides the chest icon below.
                final int rewardIndex = CommonUtils.toInt(wonReward.get("pos")) - 1;
                ImageView iconImg = (ImageView) dialog.findViewById(R.id.chestRewardIcon);

                resourceLayout.setVisibility(View.GONE);
                takeRewardLayout.setVisibility(View.VISIBLE);
                participationSpeech.setVisibility(View.VISIBLE);
                participationSpeech.setText(IslandGameController.getStringByName("competition_ended_bubble_text"));

                if (rewardIndex < 0) {
                    iconImg.setVisibility(View.INVISIBLE);
                } else {
                    int realRewardIndex = rewardIndex;

                    // Positions beyond the configured chests reuse the last chest. With 5 chests,
                    // pos 7 gives index 6, which is clamped to 4.
                    if (realRewardIndex > chestList.size() - 1) {
                        realRewardIndex = chestList.size() - 1;
                    }
                    iconImg.setVisibility(View.VISIBLE);
                    String iconPath = String.format("competitions/%s.png", (String) chestList.get(realRewardIndex).get("id"));
                    iconImg.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconPath));
                }

                TextView textField = (TextView) dialog.findViewById(R.id.rewardHintText);
                // The plate shows the 1-based position again, from rewardIndex + 1 rather than the
                // clamped chest index.
                textField.setText(String.format(IslandGameController.getStringByName("competition_award_plate_text"), (rewardIndex + 1)));

                Button takeRewardButton = (Button) dialog.findViewById(R.id.takeRewardButton);
                chestImage.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                final String rewardId = (String) wonReward.get("rewardId");
                // The dialog is dismissed before takeReward, so its cleanup runs first. The reward
                // is claimed with the server rewardId and the unclamped 0-based position.
                takeRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ServiceLocator.getBillingClient().takeReward(rewardId, rewardIndex);
                    }
                });
            } else if (competition.getEndTime() > (System.currentTimeMillis() / 1000)) {

                // A saturation of 0 turns an icon grey; this one filter marks plus and minus as
                // disabled throughout the branch.
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                chestImage.setVisibility(View.VISIBLE);

                // The pending upload is value - toServerValue. Minus can only lower value down to
                // the stored figure, so minus is live only while something is pending.
                long toServerValue = competition.getStoredTime();
                long value = competition.getNewValue();


                if (toServerValue < value) {
                    minusButton.setColorFilter(null);
                    minusButton.setEnabled(true);
                } else {
                    minusButton.setColorFilter(filter);
                }

                String counter = String.valueOf(competition.getCounter());

                // String.valueOf of a null counter yields the text "null", so this check skips the
                // stock comparison for competitions with no counter.
                if (!counter.equals("null")) {
                    toServerValue = competition.getStoredTime();
                    value = competition.getNewValue();
                    long storeValue = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(counter);

                    // Plus is disabled once the pending amount covers the whole stock: with 30 in
                    // stock, stored 10 and new 40, 30 >= 30 disables it.
                    if (value - toServerValue >= storeValue) {
                        plusButton.setEnabled(false);
                        plusButton.setColorFilter(filter);
                    } else {
                        plusButton.setEnabled(true);
                        plusButton.setColorFilter(null);
                    }
                }

                timeLeftLayout.setVisibility(View.VISIBLE);
                minusButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.VISIBLE);
                uploadingCounter.setVisibility(View.VISIBLE);
                uploadingBadge.setVisibility(View.VISIBLE);
                resourceLayout.setVisibility(View.VISIBLE);
                takeRewardLayout.setVisibility(View.GONE);
                participationSpeech.setVisibility(View.VISIBLE);

                participationSpeech.setText(IslandGameController.getStringByName("competition_npc_bubble_text"));

                ImageView icon = (ImageView) dialog.findViewById(R.id.uploadedResIcon);
                final TextView timerText = (TextView) dialog.findViewById(R.id.timerText);
                TextView countText = (TextView) dialog.findViewById(R.id.resCountText);

                countText.setText(String.valueOf(competition.getCurrentValue()));

                // Rotates from 0 to 5 degrees around the view's top-left corner, repeating without
                // end.
                RotateAnimation rotate = new RotateAnimation(0, 5, 0f, 0f);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(0);

                value = competition.getNewValue();

                // The pending count is shown, with negative gaps shown as 0.
                uploadingCounter.setText(String.valueOf((value - toServerValue >= 0) ? value - toServerValue : 0));
                uploadingCounter.setAnimation(rotate);

                // Remaining seconds come from the raw endTime in toMap() and are cast to int for
                // formatClock; the executor below keeps this text current.
                timerText.setText(IslandUtils.formatClock((int) (CommonUtils.toLong(competition.toMap().get("endTime")) - (System.currentTimeMillis() / 1000)), true));

                // Reads the selected competition when clicked, not when installed, and lists every
                // configured chest's icon id and description with all its rewards (true, -1).
                View.OnClickListener chestInfoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String dialogTitle = IslandGameController.getString(R.string.Gain);
                        String dialogText = IslandGameController.getString(R.string.pvp_desc_text_1);
                        String dialogBtnText = IslandGameController.getString(R.string.buttonCloseText);

                        ArrayList<HashMap> chestList = (ArrayList<HashMap>) GameConfig.getInstance().getCompetitions().get("chest_list");
                        ArrayList<String> chestIcons = new ArrayList<String>();
                        String comp_id = competitionList.get(selectedIndex).getCompetitionId();
                        String counter_id = competitionList.get(selectedIndex).getCounter();
                        ArrayList<Object> chestRewards = (ArrayList<Object>) ServiceLocator.getBillingClient().getChestRewards(comp_id, counter_id, true, -1);

                        ArrayList<String> chestTitles = new ArrayList<>();
                        for (HashMap chest : chestList) {
                            chestIcons.add((String) chest.get("id"));
                            chestTitles.add(IslandGameController.getStringByName((String) chest.get("chest_desc")));
                        }

                        BonusChestInfoDialog.show(dialogTitle, dialogText, chestIcons, chestRewards, null, dialogBtnText, chestTitles, IslandGameController.getString(R.string.competition_no_select_text), 0);
                    }
                };
                infoButton.setOnClickListener(chestInfoListener);
                chestImage.setOnClickListener(chestInfoListener);

                chestImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(defaultChestIconFileName));


                // One timer per dialog. The first tick comes after 1 s and then every 1 s. Each
                // tick posts the work to c.h().f() instead of touching views on the executor's own
                // thread.
                if (countdownExecutor == null) {
                    countdownExecutor = new ScheduledThreadPoolExecutor(1);
                    countdownExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            c.h().f().post(new Runnable() {
                                @Override
                                public void run() {
                                    long endTime = CommonUtils.toLong(competition.toMap().get("endTime"));
                                    long currentTime = System.currentTimeMillis() / 1000;
                                    timerText.setText(IslandUtils.formatClock((int) (endTime - currentTime), true));
                                    // Reaching the end dismisses the dialog, and the dismiss
                                    // listener then stops this executor.
                                    if (endTime <= currentTime) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    }, 1000, 1000, TimeUnit.MILLISECONDS);
                }
                // checkCanUpload returns true when it has shown a blocking alert, so the upload
                // proceeds only on false.
                uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!checkCanUpload(competition.getCounter(), competition.getNewValue() - competition.getStoredTime())) {
                            // Clears both press counters so the accelerating step starts again
                            // from 1 after an upload attempt.
                            minusButton.setTag(0);
                            plusButton.setTag(0);

                            // The stored value is taken before the sync so the spend equals what
                            // was pending at the time. With stored 10 and new 25, 15 units are
                            // spent after success.
                            final long TEMP_VALUE = competition.getStoredTime();
                            ServiceLocator.getBillingClient().syncCompetition(competition, true, new CompetitionManager.CompetitionCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    ServiceLocator.getUserProfile().getResourceManager().spendResource(String.valueOf(competition.getCounter()), competition.getNewValue() - TEMP_VALUE);
                                    ServiceLocator.getGameController().isRunning();
                                    // Redraws from the cached list without another sync, then
                                    // rebuilds the resource tabs.
                                    reload(false);
                                    setupResourceTabs();

                                    // Both outcomes call refreshCompetitions when the current
                                    // value has moved past the stored value.
                                    if (competition.getCurrentValue() > competition.getStoredTime()) {
                                        ServiceLocator.getBillingClient().refreshCompetitions();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    if (competition.getCurrentValue() > competition.getStoredTime()) {
                                        ServiceLocator.getBillingClient().refreshCompetitions();
                                    }
                                }
                            });
                        }
                    }
                });

                // With nothing in stock, plus and minus are both disabled, overriding the checks
                // above.
                String counter_id = competition.getCounter();
                if (ServiceLocator.getUserProfile().getResourceManager().getResourceCount(counter_id) == 0) {
                    plusButton.setEnabled(false);
                    minusButton.setEnabled(false);
                    plusButton.setColorFilter(filter);
                    minusButton.setColorFilter(filter);
                }
                // The step grows with consecutive presses, counted in the view tag: presses 1 to
                // 20 add 1, 21 to 50 add 5, 51 to 100 add 10, and later presses add 50. A minus
                // press or an upload resets the count.
                plusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        minusButton.setTag(0);
                        long increment = 1;
                        // the step grows the more often the button is pressed in a row
                        int pressedTimes = CommonUtils.toInt(v.getTag()) + 1;

                        if (pressedTimes <= 20) {
                            increment = 1;
                        } else if (pressedTimes > 20 && pressedTimes <= 50) {
                            increment = 5;
                        } else if (pressedTimes > 50 && pressedTimes <= 100) {
                            increment = 10;
                        } else {
                            increment = 50;
                        }

                        String counterId = String.valueOf(competition.getCounter());

                        if (!counterId.equals("null")) {
                            long toServerCompValue = competition.getStoredTime();
                            long compValue = competition.getNewValue();
                            long storeValue = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(counterId);

                            // The step is trimmed so the pending amount stops at the stock. With
                            // stock 30, new 25, stored 10 and a step of 50, the step becomes 30 -
                            // 25 + 10 = 15, pending reaches 30 and plus turns grey.
                            if (increment + compValue - toServerCompValue >= storeValue) {
                                increment = storeValue - compValue + toServerCompValue;
                                plusButton.setEnabled(false);
                                plusButton.setColorFilter(filter);
                            }
                            // The new pending total is checked against the stock as an int before
                            // it is added to the competition.
                            boolean canAdd = ServiceLocator.getUserProfile().getResourceManager().hasResourceAmount(counterId, (int) (increment + compValue - toServerCompValue));

                            if (canAdd) {
                                competition.addNewValue(increment);

                                long toServerValue = competition.getStoredTime();
                                long value = competition.getNewValue();
                                uploadingCounter.setText(String.valueOf(value - toServerValue));
                                if (value > toServerValue) {
                                    minusButton.setEnabled(true);
                                    minusButton.setColorFilter(null);
                                }
                            } else if ((increment + compValue - toServerCompValue) == storeValue) {
                                WindowUtils.showResourceLimitAlert();
                                minusButton.setEnabled(false);
                                minusButton.setColorFilter(filter);
                            }
                        }
                        v.setTag(pressedTimes);
                    }
                });

                // Uses the same accelerating step as plus, but never takes the new value below the
                // stored value, and resets the plus counter.
                minusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        plusButton.setTag(0);
                        long decrement = 1;
                        int pressedTimes = CommonUtils.toInt(v.getTag()) + 1;

                        if (pressedTimes <= 20) {
                            decrement = 1;
                        } else if (pressedTimes > 20 && pressedTimes <= 50) {
                            decrement = 5;
                        } else if (pressedTimes > 50 && pressedTimes <= 100) {
                            decrement = 10;
                        } else {
                            decrement = 50;
                        }
                        long toServerCompValue = competition.getStoredTime();
                        long compValue = competition.getNewValue();

                        String counterId = String.valueOf(competition.getCounter());

                        long storeValue = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(counterId);
                        // Either condition re-enables plus: the stock exceeds the lowered new
                        // value, or the stock covers the current pending amount.
                        if (storeValue > compValue - decrement) {
                            plusButton.setEnabled(true);
                            plusButton.setColorFilter(null);
                        }
                        if (storeValue >= compValue - toServerCompValue) {
                            plusButton.setEnabled(true);
                            plusButton.setColorFilter(null);
                        }

                        // The step is clipped to what is pending. With stored 10, new 13 and a
                        // step of 5, it becomes 3, the new value lands on 10, and minus turns grey
                        // below.
                        if (compValue - decrement < toServerCompValue) {
                            decrement = compValue - toServerCompValue;
                        }
                        competition.addNewValue(-decrement);

                        if (compValue - decrement == toServerCompValue) {
                            minusButton.setEnabled(false);
                            minusButton.setColorFilter(filter);
                        }
                        // The label is computed from the values read before the change, which
                        // after the clip equals the new pending amount.
                        uploadingCounter.setText(String.valueOf(compValue - decrement - toServerCompValue));
                        v.setTag(pressedTimes);
                    }
                });

                String counterId = competition.getCounter();
                final String id = String.valueOf(counterId);
                // The resource icon path is "icons/" plus the manager's icon name for this
                // counter. The same bitmap fills both the uploaded-resource icon and the resource
                // box.
                Bitmap iconBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(id));
                icon.setImageBitmap(iconBitmap);

                resBoxIcon.setImageBitmap(iconBitmap);

                // The resource info button is shown only while a competition is running; the other
                // looks hide it and clear its listener.
                ImageView infoButton2 = (ImageView) dialog.findViewById(R.id.infoButton_res);
                infoButton2.setVisibility(View.VISIBLE);
                infoButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showResourceInfo(id);
                    }
                });

            } else {
                // Ended without a reward for this player: the same waiting look as the empty case,
                // but the dialog is not shown from here.
                resourceLayout.setVisibility(View.VISIBLE);
                takeRewardLayout.setVisibility(View.GONE);
                timeLeftLayout.setVisibility(View.GONE);
                minusButton.setVisibility(View.GONE);
                plusButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
                resBoxIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(defaultResIconPath));
                infoButton.setVisibility(View.GONE);
                chestImage.setVisibility(View.GONE);
                uploadingCounter.setText("");
                uploadingCounter.setVisibility(View.GONE);
                uploadingBadge.setVisibility(View.GONE);

                participationSpeech.setText(IslandGameController.getStringByName("competition_waiting_bubble_text"));

                ImageView infoButton2 = (ImageView) dialog.findViewById(R.id.infoButton_res);
                infoButton2.setVisibility(View.GONE);
                infoButton2.setOnClickListener(null);
            }
        }
    }

    /**
     * Draws the previous round's leaders for the selected competition. The "my rank" button
     * appears only when there is at least one leader. An empty competition list falls back to the
     * waiting text through setupLeaders(null).
     */
    private void setupRatingLayout() {
        boolean comps_list_empty = (competitionList == null || competitionList.size() == 0);
        if (!comps_list_empty) {
            if (selectedIndex > competitionList.size() - 1) {
                selectedIndex = 0;
            }
            ArrayList<HashMap<String, Object>> last_leaders = competitionList.get(selectedIndex).getLastLeaders();
            setupLeaders(last_leaders);

            if ((last_leaders != null) && (last_leaders.size() > 0)){
                final RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
                final Button btn_first = (Button) dialog.findViewById(R.id.btn_first);

                btn_first.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMyRank();
                    }
                });
                buttonLayout.setVisibility(View.VISIBLE);
            }
        } else {
            setupLeaders(null);
        }
    }

    /**
     * A null or empty list shows the default avatar and the waiting text. Otherwise it shows the
     * competition's avatar, a heading naming the resource from getLastCounter, and one inflated
     * row per leader.
     */
    private void setupLeaders(ArrayList<HashMap<String, Object>> leaders) {
        ImageView elenaAvatar = (ImageView)dialog.findViewById(R.id.elenaAvatar);
        final LinearLayout leaderList = (LinearLayout)dialog.findViewById(R.id.leadersLayout);
        // Old rows are removed first, so each redraw replaces the list instead of appending to it.
        leaderList.removeAllViews();

        TextView textField = (TextView)dialog.findViewById(R.id.elenaSpeech);
        if(leaders == null){
            elenaAvatar.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(defaultAvatarPath));
            textField.setText(IslandGameController.getString(R.string.competitions_wait_for_leaders_list_text));
        } else if (leaders.size() == 0){
            elenaAvatar.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(defaultAvatarPath));
            textField.setText(IslandGameController.getString(R.string.competitions_wait_for_leaders_list_text));
        } else {

            if (selectedIndex > competitionList.size() - 1) {
                selectedIndex = 0;
            }
            final Competition competition = competitionList.get(selectedIndex);

            String avatarUrlPath = defaultAvatarPath;
            if (competition.toMap().containsKey("npcIcon") && !competition.getNpcIcon().equals("null") && !competition.getNpcIcon().equals("")){
                avatarUrlPath = String.valueOf(competition.getNpcIcon());
            }

            Bitmap npcAvatarIcon = ServiceLocator.getAssetLoader().loadBitmap(avatarUrlPath);

            if(npcAvatarIcon != null){
                elenaAvatar.setImageBitmap(npcAvatarIcon);
            }
            // The heading text and the resource name are joined with a newline.
            textField.setText(IslandGameController.getStringByName("competitions_yesterday_winners_text") + "\n" + ServiceLocator.getUserProfile().getResourceManager().getResourceName(competition.getLastCounter()));

            final TextView textNoLeaders = (TextView)dialog.findViewById(R.id.noLeadersText);
            leaderList.removeAllViews();
            if (leaders != null && leaders.size() > 0) {
                for (HashMap<String, Object> item : leaders) {
                    View leader_cell = createLeaderRow(item);
                    if (leader_cell != null) {
                        leaderList.addView(leader_cell);
                    }
                }
                textNoLeaders.setVisibility(View.GONE);
            } else {
                textNoLeaders.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one leader row. As a side effect, it stores the player's own position in myPosition
     * when the row's uid matches the signed-in user.
     */
    private View createLeaderRow(HashMap<String, Object> item) {
        final LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View socialLayout = inflater.inflate(R.layout.competitions_top_cell, null, false);

        ImageView imgRank = (ImageView)socialLayout.findViewById(R.id.img_rank);
        ImageView imgAvatar = (ImageView)socialLayout.findViewById(R.id.img_avatar);
        ImageView imgRewardIcon = (ImageView)socialLayout.findViewById(R.id.rewardImage);
        TextView rankNumber = (TextView)socialLayout.findViewById(R.id.soc_lb_textPos);

        TextView company = (TextView)socialLayout.findViewById(R.id.soc_lb_publicname);
        TextView clan = (TextView)socialLayout.findViewById(R.id.clan_name);

        final Button btnVisit = (Button)socialLayout.findViewById(R.id.soc_lb_visit);

        int rankNumberValue = CommonUtils.toInt(item.get("pos"));

        ArrayList<HashMap> chestList = (ArrayList<HashMap>) GameConfig.getInstance().getCompetitions().get("chest_list");

        // The chest picture follows the 1-based position, capped at the last chest: pos 1 uses
        // chest 0, and pos 12 with 5 chests uses chest 4.
        String fileName = String.format("competitions/%s.png", (String) chestList.get(Math.min(rankNumberValue - 1, chestList.size() - 1)).get("id"));

        imgRewardIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(fileName));
        // The file name is kept in the tag so the click handler can pass the same picture to the
        // reward dialog.
        imgRewardIcon.setTag(fileName);

        if (selectedIndex > competitionList.size() - 1) {
            selectedIndex = 0;
        }
        // Whether a row earns a reward is decided by the competition's findRewardIndex. A negative
        // result hides the chest icon, so its click handler cannot be reached.
        final int rewardIndex = competitionList.get(selectedIndex).findRewardIndex(rankNumberValue);
        if (rewardIndex < 0) {
            imgRewardIcon.setVisibility(View.GONE);
        }

        imgRewardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chest description and rewards are looked up by the reward index, not by the
                // capped picture index above.
                HashMap chestInfo = (HashMap) ((ArrayList) GameConfig.getInstance().getCompetitions().get("chest_list")).get(rewardIndex);
                String comp_id = competitionList.get(selectedIndex).getCompetitionId();
                String counter_id = competitionList.get(selectedIndex).getCounter();
                ArrayList<Object> chestRewards = (ArrayList<Object>) ServiceLocator.getBillingClient().getChestRewards(comp_id, counter_id,false,rewardIndex);

                String dialogTitle = IslandGameController.getStringByName(String.valueOf(chestInfo.get("chest_title")));
                String dialogText = IslandGameController.getStringByName(String.valueOf(chestInfo.get("chest_desc")));
                String dialogBtnText = IslandGameController.getString(R.string.buttonCloseText);
                ChestRewardDialog2.show(dialogTitle, dialogText, String.valueOf(v.getTag()), chestRewards, null, dialogBtnText);
            }
        });

        // Positions 1 to 3 get a star drawable; lower rows keep whatever image the row layout
        // sets.
        if (rankNumberValue <= 3) {
            imgRank.setImageResource(getRankStarIcon(rankNumberValue));
        }

        rankNumber.setText(String.valueOf(rankNumberValue));
        imgAvatar.setImageResource(WindowUtils.getAvatarResource(String.valueOf(item.get("avatarId"))));

        company.setText(String.valueOf(item.get("companyName")));

        clan.setText(IslandGameController.getStringByName("competitions_already_sent_resources_text") + " " + item.get("result"));

        TextView youText = (TextView) socialLayout.findViewById(R.id.youText);
        // The row's uid is compared with the social service's user id. The matching row records
        // myPosition, hides its visit button and shows the "you" label instead.
        if (item.get("uid").equals(ServiceLocator.getSocialService().getUserId())) {
            myPosition = rankNumberValue;
            btnVisit.setVisibility(View.INVISIBLE);
            youText.setVisibility(View.VISIBLE);
        } else {
            btnVisit.setVisibility(View.VISIBLE);
            youText.setVisibility(View.INVISIBLE);
        }

        // The visit target's uid travels in the tag. The dialog is dismissed after gotoPlayer, so
        // its cleanup still runs.
        btnVisit.setTag(item.get("uid"));
        btnVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceLocator.getGameController().gotoPlayer(String.valueOf(v.getTag()));
                dialog.dismiss();
            }
        });

        return socialLayout;
    }

    /**
     * Starts at 0 and is set only by createLeaderRow; 0 makes showMyRank report that the player is
     * not in the top list.
     */
    int myPosition = 0;
    /**
     * Shows an alert when the player's row was never drawn, and otherwise scrolls the list to that
     * row.
     */
    private void showMyRank() {
        if (myPosition <= 0) {
            MessageDialog.show(IslandGameController.getString(R.string.warningTitleText), IslandGameController.getString(R.string.notInCompTop), IslandGameController.getString(R.string.buttonOkText), null);
        } else {
            scrollToRank(myPosition);
        }
    }

    /**
     * Waits 100 ms so the rows can be laid out, then estimates a row's height as the list's
     * measured height divided by its child count. For rank 5 with 10 rows measuring 600 px, it
     * scrolls to 4 * 60 = 240.
     */
    private void scrollToRank(final int rank) {
        final ScrollView leaderScroll = (ScrollView)dialog.findViewById(R.id.scroll_leader);
        final LinearLayout leadersLayout = (LinearLayout)dialog.findViewById(R.id.leadersLayout);
        leaderScroll.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (leadersLayout.getChildCount() > 0) {
                    leadersLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    leaderScroll.smoothScrollTo(leaderScroll.getScrollX(), (rank - 1) * leadersLayout.getMeasuredHeight() / leadersLayout.getChildCount());
                } else {
                    leaderScroll.smoothScrollTo(leaderScroll.getScrollX(), (rank - 1) * 40); // fallback row height without rows to measure
                }
            }
        },100);
    }

    /**
     * Positions 1, 2 and 3 map to gold, silver and bronze stars; any other value maps to the metal
     * star.
     */
    public int getRankStarIcon(int pos) {
        int imgResId;
        switch (pos) {
            case 1:
                imgResId = R.drawable.star_gold;
                break;
            case 2:
                imgResId = R.drawable.star_silver;
                break;
            case 3:
                imgResId = R.drawable.star_bronze;
                break;
            default:
                imgResId = R.drawable.star_metal;
                break;
        }
        return imgResId;
    }

    /**
     * The tab strip appears only when there are two or more active competitions. Tabs for
     * competitions without a counter come back null and are skipped.
     */
    private void setupResourceTabs() {
        final LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.resource_tabs_layout);
        layout.removeAllViews();
        if (competitionList.size() > 1) {
            layout.setVisibility(View.VISIBLE);
            for (Competition competition : competitionList) {
                View tab = createResourceTab(competition);
                if (tab != null) {
                    layout.addView(tab);
                }
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one resource tab. The active or inactive image is chosen by comparing the
     * competition's list index with selectedIndex. The active image name is the tab icon with an
     * "active_" prefix in the competitions folder.
     */
    private View createResourceTab(final Competition competition) {
        final int index = competitionList.indexOf(competition);
        final RadioButton radioButton = (RadioButton)dialog.findViewById(R.id.participationTab);
        final LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.competitions_resource_cell, null, false);

        ImageView imgTabActive = (ImageView)layout.findViewById(R.id.tabActive);
        ImageView imgResIcon = (ImageView)layout.findViewById(R.id.resIcon);
        ImageView imgTabUnactive = (ImageView)layout.findViewById(R.id.tabUnactive);

        String iconName = competition.getTabIcon();
        Bitmap iconNameActive = ServiceLocator.getAssetLoader().loadBitmap("competitions/active_" + iconName);
        if (iconNameActive != null) {
            imgTabActive.setImageBitmap(iconNameActive);
        }
        Bitmap iconNameUnactive = ServiceLocator.getAssetLoader().loadBitmap("competitions/" + iconName);
        if (iconNameUnactive != null) {
            imgTabUnactive.setImageBitmap(iconNameUnactive);
        }
        if (index == selectedIndex) {
            imgTabActive.setVisibility(View.VISIBLE);
            imgTabUnactive.setVisibility(View.GONE);
         } else {
            imgTabActive.setVisibility(View.GONE);
            imgTabUnactive.setVisibility(View.VISIBLE);
        }

        String counterId = String.valueOf(competitionList.get(index).getCounter());

        // A competition whose counter is the text "null" gets no tab at all; the caller drops the
        // null.
        if (counterId.equals("null")) {
            layout = null;
        } else {
            Bitmap resIconBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(String.valueOf(counterId)));
            if (resIconBitmap != null){
                imgResIcon.setImageBitmap(resIconBitmap);
            }

            // Selecting another tab stores the new index, stops the running countdown so the next
            // layout starts a fresh one, and runs a full reload with sync. Clicking the current
            // tab does nothing.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v4) {
                    if (index != selectedIndex) {
                        selectedIndex = index;
                        stopCountdown();
                        reload(true);
                    }
                }
            });
        }
        return layout;
    }

    /**
     * Returns true, after showing an alert, when the upload must not go ahead: the stock is 0, or
     * there is stock but nothing pending. Returns false otherwise, including for a negative stock
     * count.
     */
    private boolean checkCanUpload(String counter_id, long new_value) {
        boolean result = true;
        long resourceCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(counter_id);
        if (resourceCount == 0) {
            MessageDialog.show(IslandGameController.getString(R.string.warningTitleText), IslandGameController.getString(R.string.noResToUploadAlert), IslandGameController.getString(R.string.buttonOkText), null);
        } else if (resourceCount > 0 && new_value == 0) {
             MessageDialog.show(IslandGameController.getString(R.string.warningTitleText),
                    IslandGameController.getString(R.string.addResToUploadAlert),
                    IslandGameController.getString(R.string.buttonOkText),
                    null);
        } else {
            result = false;
        }
        return result;
    }
}
