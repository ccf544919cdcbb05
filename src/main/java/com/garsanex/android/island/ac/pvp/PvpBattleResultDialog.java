/*
 * Shows the end-of-battle window for a PvP fight and pays out the local player's reward when the
 * window closes. The static show entry builds an instance in a posted Runnable, and the
 * constructor opens the window only for result statuses 3 and 4. showResult reads the "fighters"
 * map, decides the player's side, top spot and draw state, fills the team tabs and the reward
 * strip, and sets the title and texts. Dismissing the window clears the open flag, leaves the
 * battle, grants any unclaimed reward once per rewardId and, if the reward held a positive
 * pvpScore, opens the ratings view.
 */
package com.garsanex.android.island.ac.pvp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.pvp.PvpBattle;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance serves one result window; its flags are filled by computeTotals and read later by
 * the dismiss listener and the row builders, so the calls inside showResult have to keep their
 * order.
 */
public class PvpBattleResultDialog {

    /**
     * Shared by all instances; it is set in show and cleared only in resumeGame, so while one
     * result window is pending or open, further show calls are ignored.
     */
    private static boolean dialogOpen = false;
    /**
     * At most one wait dialog is held here, because startTask dismisses any earlier one before it
     * keeps the new one.
     */
    private WaitDialog rewardTask;
    /**
     * True when the local player is found in the "current" list, false when found in another team
     * list or not found at all; it decides which list the first tab shows and which avatar the
     * header gets.
     */
    private boolean isAllySide = false;
    /**
     * Set in the constructor from status 3, before showResult runs, so the fanfare, texts and
     * flags can depend on it.
     */
    private boolean isVictory = false;
    /**
     * Set by computeTotals; in the title and description it takes priority over victory and
     * defeat.
     */
    private boolean isDraw = false;
    /**
     * True only when the local player is the first entry of their team list; it adds the
     * best_fighter counter, but only on a victory.
     */
    boolean isTopPlayer = false;
    private Dialog dialog;
    /**
     * The local player's own reward map, taken from the matched player result; null leaves the
     * reward strip hidden and makes hasReward return false.
     */
    private HashMap<String, Object> reward;
    /**
     * Sum of "efficiency" over the "current" list; createPlayerRow divides each player's
     * efficiency by this or by enemyEfficiencyTotal to get a share in percent.
     */
    private int allyEfficiencyTotal = 0;
    private int enemyEfficiencyTotal = 0;
    private LinearLayout rewardsLayout;
    private HorizontalScrollView rewardsScroll;
    private ImageView leftArrow, rightArrow;
    /**
     * Set by grantRewards when a pvpScore item has a count above zero, and read after the reward
     * is granted in the dismiss listener.
     */
    private boolean pvpScoreAwarded = false;
    private String pvp_type;

    /**
     * Nothing happens while dialogOpen is already true. The flag is set before the Runnable is
     * posted, so a second call made before the dialog is built is ignored as well.
     */
    public static void show(final HashMap<String, Object> result, final String type) {
        if (!dialogOpen) {
            dialogOpen = true;

            // Called with false here; resumeGame makes the same call with true, so each path that
            // ends a result window has to go through resumeGame.
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            // The instance is built later in a posted Runnable rather than inside this call, and
            // it is not kept; its listeners hold it until the window closes.
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new PvpBattleResultDialog(result, type);
                }
            });
        }
    }

    /**
     * Each path through the constructor either shows the window or calls resumeGame, so dialogOpen
     * never stays set without a window behind it.
     */
    public PvpBattleResultDialog(HashMap<String, Object> result, String pvp_type) {
        this.pvp_type = pvp_type;
        // The sounds loaded here are unloaded in the dismiss listener; when no window is shown
        // they stay loaded.
        ServiceLocator.getSoundManager().preloadSounds();
        int status = CommonUtils.toInt(result.get("status"));
        isVictory = status == 3;
        // only statuses 3 and 4 open the result window; 3 is a victory
        if (status == 4 || status == 3) {
            // showResult returns false when the result or its "fighters" map is missing, and in
            // that case nothing is shown and the game state is restored at once.
            if (!showResult(result, pvp_type)) {
                resumeGame();
            }
        } else {
            resumeGame();
        }
    }

    /**
     * Clears the shared open flag so that the next show call is accepted, and makes the calls that
     * mirror the ones made in show.
     */
    private void resumeGame() {
        dialogOpen = false;
        org.cocos2d.c.d.b().a(true);
        org.cocos2d.h.c.h().s();
    }

    /**
     * Runs from the dismiss listener; it returns false with no reward map, and otherwise passes on
     * awardReward's answer, which also grants the items.
     */
    private boolean hasReward() {
        return reward != null ? awardReward(reward) : false;
    }

    /**
     * Returns true only if it granted something. A reward whose rewardId the inventory already has
     * as received is skipped, so closing the same result twice does not pay out twice.
     */
    private boolean awardReward(HashMap<String, Object> reward) {
        boolean result = false;
        String rewardId = String.valueOf(reward.get("rewardId"));
        ArrayList<Object> items = (ArrayList<Object>) reward.get("items");
        // Since items is non-null here, the containsKey test always holds, and the check comes
        // down to isRewardReceived; an empty list also counts as nothing to grant.
        if (items == null || items.size() == 0 || (reward.containsKey("items") && ServiceLocator.getInventoryController().isRewardReceived(rewardId))) {
            result = false;
        } else {
            // Fight counters go up once per granted reward, per arena type and in total; for a
            // type "duel" the key is "count_pvp_duel_fights_amount".
            AchievementManager.getInstance().increaseCounter(1L, "count_pvp_" + pvp_type + "_fights_amount");
            AchievementManager.getInstance().increaseCounter(1L, "count_pvp_total_fights_amount");
            if (isVictory) {
                AchievementManager.getInstance().increaseCounter(1L, "count_pvp_" + pvp_type + "_victory");
                if (isTopPlayer) {
                    AchievementManager.getInstance().increaseCounter(1L, "count_pvp_" + pvp_type + "_best_fighter");
                }
            }
            // The on-map bonus display reads the reward field, while saving and granting use the
            // items list read above; both come from the same map.
            applyItemRewards();
            // The reward is saved under its rewardId before the items are added, and that saved id
            // is what isRewardReceived checks next time.
            ServiceLocator.getInventoryController().saveReward(rewardId, items);
            grantRewards(items);
            // The "pvp_reward" entry is removed here on success; the dismiss listener removes it
            // too when hasReward returns false, so it is gone either way.
            ServiceLocator.getInventoryController().removeReward("pvp_reward");
            result = true;
        }
        return result;
    }

    /**
     * Any wait dialog still shown is dismissed first, so a new one never leaves an older one
     * behind.
     */
    private void startTask(String message, WaitDialog.Callback cancelCallback) {
        cancelTask();
        rewardTask = new WaitDialog(cancelCallback, message);
    }

    private void cancelTask() {
        if (rewardTask != null) {
            rewardTask.dismiss();
            rewardTask = null;
        }
    }

    /**
     * Only draws feedback on the map and grants nothing; the profile changes are made in
     * grantRewards.
     */
    private void applyItemRewards() {

        if (reward != null) {
            ArrayList<Object> rewards = (ArrayList<Object>) reward.get("items");

            if (rewards != null) {

                // Counts items other than exp, xp and pvpScore; the camera moves to the building
                // only if at least one such item exists.
                int countItems = 0;

                for (int i = 0; i < rewards.size(); i++) {
                    HashMap<String, Object> item = (HashMap<String, Object>) rewards.get(i);
                    String id = String.valueOf(item.get("id"));

                    if (!id.equals("exp") && !id.equals("xp") && !id.equals("pvpScore")) {
                        countItems++;
                    }
                }
                // Buildings are looked up in the object list of the map that getPlayerStats
                // returns.
                IslandMap gameField = ServiceLocator.getGameController().getPlayerStats();

                String buildingId = PvpManager.getBuildingName(pvp_type);

                // The arena's own building is tried first; if it is missing, getTick picks a
                // fallback, with 0 choosing "admin" and 1 "admin2", and any other value leaves
                // building null, so no focus and no bonuses are shown.
                Building building = (Building) gameField.getObjects().find(buildingId);
                if (building == null) {
                    switch (ServiceLocator.getGameController().getTick()) {
                        case 0:
                            building = (Building) gameField.getObjects().find("admin");
                            break;
                        case 1:
                            building = (Building) gameField.getObjects().find("admin2");
                            break;
                    }
                }
                if (countItems > 0 && building != null) {
                    IslandScene.getInstance().getMapLayer().setFocusBuilding(building);
                }
                for (int i = 0; i < rewards.size(); i++) {
                    HashMap<String, Object> item = (HashMap<String, Object>) rewards.get(i);
                    String id = String.valueOf(item.get("id"));

                    String type = String.valueOf(item.get("type"));

                    int count = CommonUtils.toInt(item.get("count"));
                    // String.valueOf turns a missing map value into the text "null", so this skips
                    // items with no id or no type.
                    if (!id.equals("null") && !type.equals("null")) {
                        // Stat items take their id as the bonus type; a stat money1 item is shown
                        // as type "money1", and a stat pvpScore item becomes type "pvpScore" and
                        // is skipped below.
                        if (type.equals("stat"))
                            type = id;

                        // pvpScore is never drawn on the map, and with no building found no bonus
                        // is drawn at all.
                        if (!type.equals("pvpScore") && building != null) {
                            ServiceLocator.getMapController().showBonus(count, type, id, building.getPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds each item to the user profile. Stat items go by id, and any other type is added as a
     * resource under its id and count.
     */
    private void grantRewards(final ArrayList<Object> rewards) {
        if (rewards != null) {
            for (int i = 0; i < rewards.size(); i++) {
                HashMap<String, Object> item = (HashMap<String, Object>) rewards.get(i);
                String id = String.valueOf(item.get("id"));
                String type = String.valueOf(item.get("type"));
                int count = CommonUtils.toInt(item.get("count"));
                // The flag is raised for a pvpScore item whatever its type, but only when its
                // count is positive.
                if (id.equals("pvpScore")) {
                    if (count > 0) {
                        pvpScoreAwarded = true;
                    }
                }
                // Stat ids other than money1, money2 and exp, such as pvpScore, change nothing in
                // the profile.
                if (type.equals("stat")) {
                    if (id.equals("money1")) {
                        ServiceLocator.getUserProfile().addMoney1((long) count);
                    } else if (id.equals("money2")) {
                        ServiceLocator.getUserProfile().addMoney2((long) count);
                        // The event is logged with the count negated, so a reward of 5 money2 is
                        // logged with cost -5.
                        EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "pvp_match_reward", "cost", -count);
                    } else if (id.equals("exp")) {
                        ServiceLocator.getUserProfile().addExperience((long) count);
                    }
                } else {
                    ServiceLocator.getUserProfile().getResourceManager().addResource(id, (long) count);
                }
            }

            // The wait dialog opened here is dismissed again further down within this same call;
            // its cancel callback dismisses it as well.
            startTask(null, new WaitDialog.Callback() {
                @Override
                public void onCancelled() {
                    cancelTask();
                }
            });

            ServiceLocator.getGameController().isRunning();

            cancelTask();

        }
    }

    /**
     * Returns false without creating any window when the result or its "fighters" map is missing;
     * otherwise it builds, fills and shows the window and returns true.
     */
    public boolean showResult(final HashMap<String, Object> result, final String type) {
        if (result == null) {
            return false;
        }

        HashMap<String, Object> battleLog = (HashMap<String, Object>) result
                .get("fighters");
        if (battleLog == null) {
            return false;
        }

        // isVictory was already set by the constructor, so the fanfare plays before the window
        // exists.
        if (isVictory) {
            SoundManager.playEffect(R.raw.fanf_2);
        }

        // The local player's entry is looked up from the fighters map; without a match reward
        // stays null and the reward strip is hidden by setupRewardCarousel.
        HashMap<String, Object> state = ServiceLocator.getSoundManager().findPlayerResult(
                battleLog);
        if (state != null) {
            reward = (HashMap<String, Object>) state.get("reward");
        }

        // The result window is created on the context returned by b(), and the player rows use the
        // same context for their layout inflater.
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_battle_result_view);

        final Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final Button infoButton = (Button) dialog.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                FaqDialog.showPage(PvpManager.getPvpFaq(pvp_type) + ".html");
            }
        });

        final Button closeButton2 = (Button) dialog.findViewById(R.id.btn_ok);
        closeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The share button replaces the normal button row only for a victory with an open Facebook
        // session; otherwise the normal row is shown.
        final boolean anyFriendsPlaying = SocialSharing.isFacebookLoggedIn() && Facebook3.isSessionOpen();
        if (anyFriendsPlaying && isVictory) {
            dialog.findViewById(R.id.button_fb_layout).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.button1Layout).setVisibility(View.GONE);
            Button buttonFbShare = (Button) dialog.findViewById(R.id.buttonFbShare);
            buttonFbShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SocialSharing.postFacebookShare();
                    dialog.dismiss();
                }
            });
        } else {

            dialog.findViewById(R.id.button_fb_layout).setVisibility(View.GONE);
            dialog.findViewById(R.id.button1Layout).setVisibility(View.VISIBLE);
        }

        // Has to run before the texts and the tabs: it sets isDraw for the description and title,
        // isAllySide for the tab content and avatar, and isTopPlayer for the achievement counter.
        computeTotals(result);

        // The team totals have to be filled before setupTabs builds rows, because each row's share
        // is divided by one of them.
        allyEfficiencyTotal = 0;
        enemyEfficiencyTotal = 0;
        ArrayList<HashMap> current = (ArrayList<HashMap>) battleLog.get("current");
        for (HashMap hashMap : current) {
            allyEfficiencyTotal += CommonUtils.toInt(hashMap.get("efficiency"));
        }
        ArrayList<HashMap> enemies = (ArrayList<HashMap>) battleLog.get("enemy");
        for (HashMap hashMap : enemies) {
            enemyEfficiencyTotal += CommonUtils.toInt(hashMap.get("efficiency"));
        }

        final TextView textView = (TextView) dialog.findViewById(R.id.termsTextView);
        String description_id = null;
        // A draw wins over the win flag; with type "duel" the key is "pvp_duel_draw_text" even
        // when the status was 3.
        if (isDraw) {
            description_id = "pvp_" + type + "_draw_text";
        } else {
            if (isVictory) {
                description_id = "pvp_" + type + "_victory_text";
            } else {
                description_id = "pvp_" + type + "_defeat_text";
            }
        }
        textView.setText(IslandGameController.getLocalizedString(description_id));
        // Everything that finishes the fight happens here, so it runs for the close button, the OK
        // button, the share button and a cancel alike.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs first, so dialogOpen is cleared and a new show call is accepted even if a
                // later step in this listener fails.
                resumeGame();
                SoundManager.playEffect(R.raw.mouse_click);

                ServiceLocator.getSoundManager().unloadSounds();
                dialog.dismiss();

                // The battle object is looked up by the arena type and left only if one is found.
                PvpBattle scene = ServiceLocator.getSoundManager().getBattle((Object) type);
                if (scene != null) {

                    scene.leaveBattle();
                }

                // The reward is granted only when the window closes; when nothing is granted, the
                // pending "pvp_reward" entry is still removed.
                if (!hasReward()) {

                    ServiceLocator.getInventoryController().removeReward("pvp_reward");
                }
                // pvpScoreAwarded is set inside hasReward, so the ratings view can open only on
                // the close that actually granted a pvpScore.
                if (pvpScoreAwarded) {

                    SlidingRatingsView.show();
                }
                ServiceLocator.getSocialService().update();
            }
        });

        // The cancel listener does nothing, so a cancel is handled by the dismiss listener only.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        String type_key = type;

        // The arena config for this type supplies the avatar file names and the text keys used for
        // the header below.
        HashMap<String, Object> pvpArena = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(type_key);
        final HashMap<String, Object> pvp_result_windows = (HashMap<String, Object>) pvpArena.get("result_window");
        // Relies on computeTotals and the efficiency totals set above, since both decide what the
        // first tab's rows show.
        setupTabs(battleLog);

        setupRewardCarousel();

        ImageView glassImageView = (ImageView) dialog.findViewById(R.id.glassImageView);
        ImageView avatarImageView = (ImageView) dialog.findViewById(R.id.avatarImageView);

        Bitmap bitmap = null;
        try {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
        } catch (Exception e) {
        }
        if (bitmap != null)
            glassImageView.setImageBitmap(bitmap);

        ImageView defeatGlassImageView = (ImageView) dialog.findViewById(R.id.defeatGlassImageView);
        Bitmap bitmapDefeatGlass = null;
        try {
            bitmapDefeatGlass = ServiceLocator.getAssetLoader().loadBitmap("brokenGlassAvatar.png");
        } catch (Exception e) {
        }
        if (bitmapDefeatGlass != null && !isVictory)
            defeatGlassImageView.setImageBitmap(bitmapDefeatGlass);

        ImageView flagVictoryImageView = (ImageView) dialog.findViewById(R.id.flagVictoryOnAvatarIV);
        ImageView flagDefeatImageView = (ImageView) dialog.findViewById(R.id.flagDefeatOnAvatarIV);

        ImageView leftFlagImageView = (ImageView) dialog.findViewById(R.id.leftFlagIV);
        ImageView rightFlagImageView = (ImageView) dialog.findViewById(R.id.rightFlagIV);

        // Only a defeat changes the flag images; a victory keeps the ones the layout supplies.
        if (!isVictory) {
            flagDefeatImageView.setVisibility(View.VISIBLE);
            flagVictoryImageView.setVisibility(View.INVISIBLE);
            leftFlagImageView.setImageResource(R.drawable.boss_defeat_vertical_flag);
            rightFlagImageView.setImageResource(R.drawable.boss_defeat_vertical_flag);
        }

        // The avatar shown is the other side's: a player in "current" gets enemiesAvatar and
        // anyone else gets alliesAvatar. A failed load keeps the layout image.
        Bitmap bossAvatar = null;
        try {
            bossAvatar = ServiceLocator.getAssetLoader().loadBitmap(isAllySide ? String.valueOf(pvp_result_windows.get("enemiesAvatar")) : String.valueOf(pvp_result_windows.get("alliesAvatar")));
        } catch (Exception e) {
        }
        if (bossAvatar != null)
            avatarImageView.setImageBitmap(bossAvatar);

        TextView hpBar = (TextView) dialog.findViewById(R.id.hpBarTextView);
        hpBar.setText(IslandGameController.getLocalizedString(String.valueOf(pvp_result_windows.get("hpBarText"))));
        // Draw comes first again, so the title and description always agree.
        String titleType = isDraw ? "titleDraw" : isVictory ? "titleVictory" : "titleDefeat";
        TextView title = (TextView) dialog.findViewById(R.id.titleTextView);
        title.setText(IslandGameController.getLocalizedString(String.valueOf(pvp_result_windows.get(titleType))));

        dialog.show();

        return true;
    }

    /**
     * The first tab always lists the local player's own team: "current" with ally totals when
     * isAllySide is true, otherwise "enemy" with enemy totals; the second tab lists the other
     * team.
     */
    private void setupTabs(final HashMap<String, Object> data) {

        final RadioButton alliesTab = (RadioButton) dialog.findViewById(R.id.alliesTab);
        final RadioButton enemiesTab = (RadioButton) dialog.findViewById(R.id.enemiesTab);
        alliesTab.setChecked(true);
        enemiesTab.setChecked(false);
        // The second argument picks the efficiency total for the shares; here it is true only when
        // the player's team is the "enemy" list.
        fillPlayerList((ArrayList<Object>) data.get(isAllySide ? "current" : "enemy"), !isAllySide);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same listener serves both tabs, and it picks the list from the allies tab's
                // checked state after the click, not from which tab was pressed.
                if (!alliesTab.isChecked()) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    enemiesTab.setBackgroundResource(R.drawable.pvp_tab_right_active);
                    alliesTab.setBackgroundResource(R.drawable.pvp_tab_left_unactive);
                    fillPlayerList((ArrayList<Object>) data.get(isAllySide ? "enemy" : "current"), isAllySide);
                } else {
                    SoundManager.playEffect(R.raw.mouse_click);
                    enemiesTab.setBackgroundResource(R.drawable.pvp_tab_right_unactive);
                    alliesTab.setBackgroundResource(R.drawable.pvp_tab_left_active);
                    fillPlayerList((ArrayList<Object>) data.get(isAllySide ? "current" : "enemy"), !isAllySide);
                }
            }
        };

        alliesTab.setOnClickListener(listener);
        enemiesTab.setOnClickListener(listener);
    }

    /**
     * Reads the fighters map once to find where the local player stands and the hit point sums
     * that decide a draw.
     */
    private void computeTotals(HashMap<String, Object> data) {
        HashMap<String, Object> fighters = (HashMap<String, Object>) data.get("fighters");
        int totalDaamageToEnemies = 0;
        int hpSumEnemies = 0;
        // Keys merely containing "enemy" or "current" are visited, but only exact "enemy" and
        // "current" add to the sums; values that are not lists are skipped.
        for (String team : fighters.keySet()) {
            if (!team.contains("enemy") && !team.contains("current"))
                continue;
            if (!(fighters.get(team) instanceof ArrayList<?>))
                continue;
            ArrayList<HashMap> teamList = (ArrayList<HashMap>) fighters.get(team);
            for (HashMap fighter : teamList) {
                String fighterUserId = String.valueOf(fighter.get("user_id"));
                if (ServiceLocator.getSocialService().getUserId().equals(fighterUserId)) {
                    // If the user id shows up in more than one list, the last list visited
                    // decides, in the map's key order.
                    isAllySide = (team.equals("current"));
                    // Only the player at position 0 of their list counts as top player; indexOf
                    // finds the first equal map in the list.
                    if (teamList.indexOf(fighter) == 0) {
                        isTopPlayer = true;
                    }
                }
                // Sums "enemy" hit points; the next line sums the "current" team's hit points
                // under the name totalDaamageToEnemies, for example enemies 0 and current 40 gives
                // no draw.
                if (team.equals("enemy")) {
                    hpSumEnemies += CommonUtils.toInt(fighter.get("hp"));
                }
                totalDaamageToEnemies += (team.equals("current")) ? CommonUtils.toInt(fighter.get("hp")) : 0;
            }
        }
        // both teams still have hit points left
        isDraw = hpSumEnemies > 0 && totalDaamageToEnemies > 0;
    }

    /**
     * Rebuilds the rows each time a tab is chosen; a null list leaves the current rows in place.
     */
    public void fillPlayerList(final ArrayList<Object> players, boolean isEnemySide) {
        if (players != null) {
            final LinearLayout playersLinearLayout = (LinearLayout) dialog.findViewById(R.id.playersLinearLayout);
            playersLinearLayout.removeAllViewsInLayout();
            for (int i = 0; i < players.size(); i++) {
                if (players.get(i) instanceof HashMap) {
                    // Entries that are not maps get no row, but they still use up an index, so the
                    // rank image and the last-row test follow list positions.
                    playersLinearLayout.addView(createPlayerRow((HashMap<String, Object>) players.get(i), i, i == players.size() - 1, isEnemySide));
                }
            }
        }
    }

    /**
     * Builds one row: chest icon, name, share of team efficiency, reward counts, a marker for the
     * local player, and a rank image for position n.
     */
    private View createPlayerRow(final HashMap<String, Object> player, int n, boolean isLast, boolean isEnemySide) {
        Context context = org.cocos2d.h.c.h().b();
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        View view = li.inflate(R.layout.pvp_battle_result_player_item, null, false);

        ImageView listNumImage = (ImageView) view.findViewById(R.id.listNumImageView);
        ImageView bucksIV = (ImageView) view.findViewById(R.id.bucksIV);
        ImageView piastreIV = (ImageView) view.findViewById(R.id.piastreIV);
        ImageView pvpScoreIV = (ImageView) view.findViewById(R.id.pvpScoreIV);
        ImageView expIV = (ImageView) view.findViewById(R.id.expIV);
        ImageView bottomLineIV = (ImageView) view.findViewById(R.id.bottomLine);
        final ImageView chestImageView = (ImageView) view.findViewById(R.id.chestImageView);
        boolean hasChest = false;
        String chestId = "";
        // This is the player's own reward map inside the battle result, not the reward field of
        // the local player.
        HashMap<String, Object> pvpReward = (HashMap<String, Object>) player.get("reward");
        if (pvpReward != null && pvpReward.containsKey("items")) {
            ArrayList<HashMap<String, Object>> rewards = (ArrayList<HashMap<String, Object>>) pvpReward.get("items");
            for (HashMap<String, Object> reward : rewards) {
                // An item counts as a chest when its type equals the arena's reward_chest_type; if
                // several match, the last one's id is used.
                if (String.valueOf(reward.get("type")).equals(String.valueOf(((HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(pvp_type)).get("reward_chest_type")))) {
                    hasChest = true;
                    chestId = String.valueOf(reward.get("id"));
                }
            }
        }
        // The chest id is put on the image's tag so the click listener can read it later; a row
        // without a chest gets an empty tag.
        chestImageView.setTag(chestId);
        if (hasChest) {
            Button chestInfoButton = (Button) view.findViewById(R.id.chestInfoButton);
            chestInfoButton.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String chest_id = String.valueOf(chestImageView.getTag());

                    String chestName = "";
                    String chestDescription = "";
                    String chestImage = "";
                    SoundManager.playEffect(R.raw.mouse_click);
                    // With an empty id, name, description and image stay empty; the chest window
                    // opens only when the chest contents list is non-empty.
                    if (chest_id != null && !chest_id.equals("")) {
                        chestName = ServiceLocator.getUserProfile().getResourceManager().getName(chest_id);
                        chestDescription = ServiceLocator.getUserProfile().getResourceManager().getDescription(chest_id);
                        chestImage = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getIcon(chest_id);
                    }

                    final String BUTTON_1_LABEL = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);

                    ArrayList<String> rewardsArray = ServiceLocator.getUserProfile().getResourceManager().getChestContents(chest_id);
                    if (rewardsArray != null && rewardsArray.size() > 0) {
                        ChestRewardDialog2.show(chestName, chestDescription, chestImage, rewardsArray, null, BUTTON_1_LABEL);
                    }
                }
            };

            chestInfoButton.setOnClickListener(listener);
            Bitmap chestBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResourceManager().getIcon(chestId));
            chestImageView.setImageBitmap(chestBitmap);
            chestImageView.setOnClickListener(listener);
        } else {
            chestImageView.setVisibility(View.GONE);
        }

        if (isLast) {
            bottomLineIV.setVisibility(View.VISIBLE);
        }
        TextView nick = (TextView) view.findViewById(R.id.nickTextView);
        TextView damage = (TextView) view.findViewById(R.id.damageTextView);
        TextView bucks = (TextView) view.findViewById(R.id.bucksTextView);
        TextView piastre = (TextView) view.findViewById(R.id.piastreTextView);
        TextView exp = (TextView) view.findViewById(R.id.expTextView);
        TextView pvpScore = (TextView) view.findViewById(R.id.pvpScoreTextView);

        RelativeLayout youFlagLayout = (RelativeLayout) view.findViewById(R.id.youFlagLayout);
        ProgressBar damageProgressBar = (ProgressBar) view.findViewById(R.id.damageProgressBar);

        nick.setText(String.valueOf(player.get("companyName")));
        // Enemy rows are divided by the enemy total and ally rows by the ally total, so each tab's
        // shares refer to its own team.
        int allTeamEfficiency = isEnemySide ? enemyEfficiencyTotal : allyEfficiencyTotal;
        int personalEfficiency = CommonUtils.toInt(player.get("efficiency"));
        // The share is rounded to a whole percent; efficiency 30 out of a team total of 120 gives
        // 30 / 120 * 100 = 25, shown as "25%" and as progress 25 of 100.
        int pers = (int) Math.round((double) personalEfficiency / allTeamEfficiency * 100.0);

        damageProgressBar.setMax(100);
        damageProgressBar.setProgress(pers);
        damage.setText(pers + "%");

        // This reads "items" from the player's "reward" map, which may be missing.
        ArrayList<HashMap<String, Object>> rewards = pvpReward != null ? (ArrayList<HashMap<String, Object>>) pvpReward.get("items") : null;
        if (rewards != null) {
            for (HashMap<String, Object> item : rewards) {
                int count = CommonUtils.toInt(item.get("count"));
                String id = String.valueOf(item.get("id"));
                if (count > 0) {
                    if (id.equals("money1")) {
                        bucksIV.setVisibility(View.VISIBLE);
                        bucks.setVisibility(View.VISIBLE);
                        bucks.setText(String.valueOf(count));
                    } else if (id.equals("money2")) {
                        piastreIV.setVisibility(View.VISIBLE);
                        piastre.setVisibility(View.VISIBLE);
                        piastre.setText(String.valueOf(count));
                    } else if (id.equals("exp")) {
                        expIV.setVisibility(View.VISIBLE);
                        exp.setText(String.valueOf(count));
                        exp.setVisibility(View.VISIBLE);
                    } else if (id.equals("pvpScore")) {
                        pvpScoreIV.setVisibility(View.VISIBLE);
                        pvpScore.setText(String.valueOf(count));
                        pvpScore.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // A row is marked as the local player's when its user_id equals the social service user
        // id, the same test computeTotals uses.
        if (String.valueOf(player.get("user_id")).equals(ServiceLocator.getSocialService().getUserId())) {
            youFlagLayout.setVisibility(View.VISIBLE);
        }

        try {
            // The rank image is 1-based: the row at index 0 loads "boss_fighter_level_1.png"; a
            // failed load is only printed.
            listNumImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_fighter_level_" + String.valueOf(n + 1) + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds the strip of reward cells with arrows; the outer award layout is hidden when there is
     * no reward map, no "items" key, or no cell to show.
     */
    public void setupRewardCarousel() {

        // The reward != null test in the next branch is always true there, so that branch only
        // checks for the "items" key.
        if (reward == null) {
            dialog.findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
        } else if (reward != null && !reward.containsKey("items")) {
            dialog.findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
        } else {
            ArrayList<Object> rewards = (ArrayList<Object>) reward.get("items");
            rewardsLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
            rewardsScroll = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
            leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
            rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollRewardsLeft(rewardsScroll);
                }
            });
            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollRewardsRight(rewardsScroll);
                }
            });

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);

            // Old cells are removed first, so calling this again does not add duplicate cells.
            rewardsLayout.removeAllViews();
            if (rewards != null) {
                for (int i = 0; i < rewards.size(); i++) {
                    HashMap<String, Object> item = (HashMap<String, Object>) rewards.get(i);
                    int count = CommonUtils.toInt(item.get("count"));
                    String id = String.valueOf(item.get("id"));
                    String type = String.valueOf(item.get("type"));
                    // Only items with a positive count, an id and a type get a cell; a count of 0
                    // or a missing id leaves no cell.
                    if (count > 0 && !id.equals("null") && !type.equals("null")) {
                        View view = createRewardCell(type, id, count);

                        rewardsLayout.addView(view);
                    }
                }
            }
            leftArrow.setColorFilter(grayFilter);
            // More than four cells are placed from the left and can scroll, with a touch listener
            // updating the arrows; one to four cells are centered with the arrows hidden; none
            // hides the whole award block.
            if (rewardsLayout.getChildCount() > 4) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rewardsLayout.getLayoutParams();
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                rewardsLayout.setLayoutParams(layoutParams);

                rewardsScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (rewardsScroll.getScrollX() == 0) {
                            leftArrow.setColorFilter(grayFilter);
                            rightArrow.setColorFilter(null);
                        } else if (rewardsScroll.getScrollX() + rewardsScroll.getWidth() >= (rewardsLayout.getChildAt(0).getWidth() * rewardsLayout.getChildCount())) {
                            leftArrow.setColorFilter(null);
                            rightArrow.setColorFilter(grayFilter);
                        } else {
                            leftArrow.setColorFilter(null);
                            rightArrow.setColorFilter(null);
                        }
                        return false;
                    }
                });
            } else if (rewardsLayout.getChildCount() > 0 && rewardsLayout.getChildCount() <= 4) {
                ((FrameLayout.LayoutParams) rewardsLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                // The left arrow was greyed above, but here both arrows are hidden since
                // everything fits without scrolling.
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            } else {
                // Reached when every item was filtered out, so an "items" list without a valid
                // entry shows no award block at all.
                dialog.findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes one cell from the item's type, id and count; chest-type cells and pvpScore cells
     * become clickable for details, others hide the info image.
     */
    private View createRewardCell(String type, final String id, final int count) {

        Context myContext = org.cocos2d.h.c.h().b().getApplicationContext();
        RelativeLayout view = (RelativeLayout) ((LayoutInflater) myContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.battle_award_cell, null, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.resourceImageView);
        // The file name is built from "big_" by appending for known stats, so a stat money1 gives
        // "big_money1.png".
        String imageFile = "big_";
        if (type.equals("stat")) {
            if (id.equals("money1")) {
                imageFile += "money1.png";
            } else if (id.equals("money2")) {
                imageFile += "money2.png";
            } else if (id.equals("exp")) {
                imageFile += "xp.png";
            } else if (id.equals("pvpScore")) {
                // pvpScore replaces the name rather than appending, giving "pvpScore.png" without
                // the prefix.
                imageFile = "pvpScore.png";
            }
        } else {
            // Any non-stat item loads its image from the icons folder by the resource manager's
            // image name; a failed load is only printed.
            imageFile = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getImage(id);
        }
        try {
            imageView.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openResource(imageFile)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView awardImageView = (ImageView) view.findViewById(R.id.awardImageView);
        // The raw type is compared with the arena's reward_chest_type; a match makes the cell open
        // the chest contents window.
        if (type.equals(((HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(pvp_type)).get("reward_chest_type"))) {
            awardImageView.setClickable(true);

            awardImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    String chestName = ServiceLocator.getUserProfile().getResourceManager().getName(id);
                    String chestDescription = ServiceLocator.getUserProfile().getResourceManager().getDescription(id);
                    String chestImage = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getIcon(id);

                    final String BUTTON_1_LABEL = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);

                    ArrayList<String> rewardsArray = ServiceLocator.getUserProfile().getResourceManager().getChestContents(id);
                    ChestRewardDialog2.show(chestName, chestDescription, chestImage, rewardsArray, null, BUTTON_1_LABEL);
                }
            });
        } else if (id.equals("pvpScore")) {
            awardImageView.setClickable(true);
            awardImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WindowUtils.showIconDialog(IslandGameController.getLocalizedStringById(R.string.pvpScore), IslandGameController.getLocalizedString("pvpScoreDesc_" + pvp_type), IslandGameController.getLocalizedStringById(R.string.buttonOkText), CommonUtils.decodeBitmap(ResourceHelper.openResource("pvpScore.png")));
                }
            });
        } else {
            // INVISIBLE, not GONE, so the info image's space stays and all cells keep the same
            // layout.
            awardImageView.setVisibility(View.INVISIBLE);
        }

        TextView textView = (TextView) view.findViewById(R.id.countTextView);
        textView.setText(String.valueOf(count));

        return view;
    }

    /**
     * Moves back to the previous cell edge: with cells 100 wide, scroll 250 goes to 200, and
     * scroll 200 goes to 100. At 0 it stays put.
     */
    private void scrollRewardsLeft(HorizontalScrollView scrollView) {
        int scroll = scrollView.getScrollX();
        if (rewardsLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);

            int oneViewWidth = rewardsLayout.getChildAt(0).getWidth();

            // The remainder tells if the view sits between cell edges; with a width of 100 and
            // scroll 250 it is 50.
            int mod = scroll % (oneViewWidth);

            if (mod != 0) {

                scrollView.scrollTo(scroll - mod, scrollView.getScrollY());
            } else if (mod == 0) {
                if (scroll != 0) {

                    scrollView.scrollTo(scroll - oneViewWidth, scrollView.getScrollY());
                }
            }
            // The arrows are set again from the new offset: at 0 the left arrow is grey, and at
            // the end the right one is grey.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(grayFilter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= (oneViewWidth * rewardsLayout.getChildCount())) {
                rightArrow.setColorFilter(grayFilter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Moves forward to the next cell edge: with cells 100 wide, scroll 250 goes to 300, and scroll
     * 200 goes to 300 too, since the step there is a full width.
     */
    private void scrollRewardsRight(HorizontalScrollView scrollView) {
        int scroll = scrollView.getScrollX();

        if (rewardsLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);

            int oneViewWidth = rewardsLayout.getChildAt(0).getWidth();

            // Distance to the next edge; with width 100, scroll 250 gives 100 - 50 = 50, and
            // scroll 200 gives 100 - 0 = 100.
            int mod = oneViewWidth - (scroll % (oneViewWidth));

            if (mod != 0) {

                scrollView.scrollTo(scroll + mod, scrollView.getScrollY());
            } else if (mod == 0) {
                if (scroll != 0) {

                    scrollView.scrollTo(scroll + oneViewWidth, scrollView.getScrollY());
                }
            }
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(grayFilter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= (oneViewWidth * rewardsLayout.getChildCount())) {
                rightArrow.setColorFilter(grayFilter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }
}
