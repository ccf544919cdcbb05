/*
 * Shows the battle dialog for one PvP fight. The static show method opens at most one dialog at a
 * time. The constructor gets battle data from the server or from the caller, and bindBattleData
 * wires the views, builds the weapon grid and starts a one-second tick. Each tick updates
 * countdowns and weapon cooldowns, every sixtieth tick requests the battle status again, and a hit
 * reply that is late once the battle has begun blocks the screen. Tapping a ready weapon opens
 * WeaponInfoDialog, whose use callback sends a hit through attackWithWeapon; the reply replaces
 * battleData and redraws fighters, hp bars, buff panels and cooldowns. Dismissal reaches
 * onDialogDismissed, through the dismiss listener once data is bound or by a direct call before
 * that.
 */
package com.garsanex.android.island.ac.pvp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.WeaponStats;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.WeaponInfoDialog;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.garsanex.android.common.CommonUtils.toInt;
import static com.garsanex.android.common.CommonUtils.toLong;

public class PvpBattleDialog {
    /**
     * Hosts the battle layout, and every view lookup in this class goes through it. Its dismiss
     * listener is registered in bindBattleData and leads to onDialogDismissed.
     */
    private Dialog           dialog;

    /**
     * Single-thread scheduler for the one-second tick. bindBattleData creates it, and
     * stopTickTimer shuts it down and sets it to null, so null means no tick is scheduled.
     */
    private ScheduledThreadPoolExecutor tickExecutor;

    private ProgressBar      alliesHpBar;

    private ProgressBar      enemiesHpBar;

    private LinearLayout     alliesLayout;
    private LinearLayout     enemiesLayout;

    private TextView         allyText;
    private TextView         enemyText;

    private RelativeLayout blockLayout;

    /**
     * Both start true and are cleared on the first render that picks a default. On that render the
     * player's own cell becomes the selected ally and a random enemy becomes the selected target.
     */
    private boolean          firstAllyPick = true;
    private boolean          firstEnemyPick = true;

    /**
     * True while input is locked; weapon taps and tab switches check it. setBlocked keeps it in
     * step with the overlay and the tab buttons.
     */
    private boolean          blocked;

    /**
     * User ids of the fighters shown in the ally and enemy panels. The enemy id is also the target
     * sent with every hit. Both stay empty until fighter cells are first rendered.
     */
    private String selectedAlly = "";
    private String selectedEnemy = "";

    private HorizontalScrollView weaponScrollView;
    private LinearLayout         weaponContainer;

    private ImageView           arrowLeft;
    private ImageView           arrowRight;

    private PvpManager battleManager;

    /**
     * Latest battle state: fighters, max_hp, status, duration, timeshift and cooldown. Each
     * successful status or hit reply replaces it whole, and cell rendering writes zeros back into
     * its diff maps.
     */
    private HashMap<String, Object> battleData;

    private String battleId;

    private String battleKey;

    /**
     * Counts ticks since the last automatic refresh. On the sixtieth tick it resets to zero and a
     * status request goes out, so with the one-second period the state is polled about once a
     * minute.
     */
    private int secondCounter;

    /**
     * Epoch seconds narrowed to int. applyBattleData and refreshBattleState set them from duration
     * and timeshift, and updateTimers counts down to both.
     */
    private int battleStartTime;
    private int battleEndTime;

    /**
     * requestPending is true from the moment a hit is sent until its reply or failure arrives.
     * While it is set, new hits, weapon taps and tab switches are ignored. requestTime holds the
     * send time rounded to the nearest whole second.
     */
    private boolean requestPending;
    private long requestTime;

    /**
     * In each entry, index names the child group in weaponContainer, line names the cell inside
     * that group, and weaponIndex is the position on the current tab. readyCells gathers the
     * entries whose cooldown ended during one updateCooldowns pass, so that they can be removed
     * after the loop.
     */
    private ArrayList<HashMap<String, Object>> cooldownCells;
    private ArrayList<HashMap<String, Object>> readyCells;

    /**
     * All weapons of the fight, nine per tab: tab 0 uses positions 0 to 8 and tab 1 uses 9 to 17.
     * After cooldown changes the list is written back into the fight.
     */
    private ArrayList<WeaponStats> weapons;

    private RelativeLayout enemyAvatarLayout;

    /**
     * Current weapon tab, 0 or 1, set by the radio buttons. Every on-tab position is offset by
     * nine times this value.
     */
    private int weaponTab;

    /**
     * Opens the battle dialog unless one is already open. The static flag is set before the post,
     * so a second call that arrives before the first dialog is built is also ignored.
     * d.b().a(false) is matched by d.b().a(true) in onDialogDismissed, and c.h().r() by c.h().s().
     * The constructor runs inside the runnable handed to c.h().f().post.
     */
    public static void show(final String battleId, final String battleKey, final HashMap<String, Object> battleData, final boolean fetchFromServer) {
        if (!battleOpen) {
            battleOpen = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {

                    new PvpBattleDialog(battleId, battleKey, battleData, fetchFromServer);
                }
            });
        }
    }

    /**
     * Shared by all instances and cleared only in onDialogDismissed, which also guards the
     * matching c.h().s() call with it.
     */
    private static boolean battleOpen = false;

    /**
     * Turns a position on the current tab into a position in the full weapon list; for example tab
     * 1, position 4 gives 13.
     */
    private int weaponIndexOnTab(int indexOnTab){
        return indexOnTab + weaponTab * 9;
    }

    /**
     * Copies the current tab's nine weapons in order. The full list must reach position
     * weaponTab*9+8, or get throws.
     */
    private ArrayList<WeaponStats> currentTabWeapons(){
        ArrayList<WeaponStats> weaponsOnTab = new ArrayList<WeaponStats>();
        for (int i=0; i<9; i++){
            int index = i + weaponTab*9;
            weaponsOnTab.add(weapons.get(index));
        }
        return weaponsOnTab;
    }

    /**
     * Wraps each raw weapon map in a WeaponStats and keeps the order, so positions match the
     * fight's list.
     */
    private ArrayList<WeaponStats> wrapWeapons(ArrayList<HashMap<String, Object>> weapons){
        ArrayList<WeaponStats> wrapped = new ArrayList<WeaponStats>();
        for (HashMap<String, Object> map : weapons){
            wrapped.add(new WeaponStats(map));
        }
        return wrapped;
    }

    /**
     * Sets up state and the dialog, then gets battle data in one of three ways: a status request
     * when fetchFromServer is true, the caller's map when one is given, or an immediate dismissal.
     * Views are bound and the dialog is shown only in bindBattleData, so the failure paths never
     * make it visible. The sound effect plays in every case.
     */
    public PvpBattleDialog(final String battleId, final String battleKey, final HashMap<String, Object> battleData, final boolean fetchFromServer) {
        this.battleKey = battleKey;
        this.battleId = battleId;
        weaponTab = 0;
        cooldownCells = new ArrayList<HashMap<String, Object>>();
        readyCells = new ArrayList<HashMap<String, Object>>();
        battleManager = ServiceLocator.getPvpManager();
        battleManager.tickWeaponOffer(this.battleId);
        weapons = wrapWeapons(battleManager.getFight(battleId).getWeapons());
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_battle_view);
        ServiceLocator.getPvpManager().pauseUpdates();
        battleManager.pauseUpdates();
        if (fetchFromServer){
            battleManager.requestBattleStatus(this.battleId, this.battleKey, new PvpManager.ResultCallback(){
                @Override
                public void onSuccess(Object result) {

                    if (result instanceof HashMap) {
                        final HashMap response = (HashMap) result;
                        // An error key or a missing data key counts as failure. The dismiss
                        // listener is not registered yet at this point, so onDialogDismissed is
                        // called directly to stop updates and clear the static open flag.
                        if (response.containsKey("error") || !response.containsKey("data")){
                            PvpManager.handleServerError(response);
                            dialog.dismiss();
                            onDialogDismissed();
                        } else {
                            PvpBattleDialog.this.battleData = (HashMap<String, Object>) response.get("data");
                            bindBattleData(PvpBattleDialog.this.battleData);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    dialog.dismiss();
                    onDialogDismissed();
                }
            });
        } else if (battleData != null){
            this.battleData = battleData;
            bindBattleData(this.battleData);
        } else {
            // With neither a server fetch nor caller data, the dialog closes at once and the setup
            // done in show is undone.
            dialog.dismiss();
            onDialogDismissed();
        }
        SoundManager.playEffect(R.raw.villain_disappear);
    }

    /**
     * Wires every view and listener, builds the weapon grid and starts the tick. Order matters.
     * weaponContainer must be found before rebuildWeaponGrid clears and fills it. The grid must
     * exist before setupWeaponScroll counts its groups and before applyBattleData looks up
     * cooldown cells. The dismiss and cancel listeners and the tick are added only after the first
     * render. With null data nothing is bound or shown.
     */
    private void bindBattleData(final HashMap<String, Object> data) {
        if (data == null){
            return;
        }
        weaponContainer = (LinearLayout) dialog.findViewById(R.id.weaponLinearLayout);
        ((Button) dialog.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        alliesHpBar = (ProgressBar) dialog.findViewById(R.id.hpProgressBarAllies);
        enemiesHpBar = (ProgressBar) dialog.findViewById(R.id.hpProgressBarEnemies);
        alliesLayout = (LinearLayout) dialog.findViewById(R.id.listOfAlliesLayout);
        enemiesLayout = (LinearLayout) dialog.findViewById(R.id.listOfEnemiesLayout);
        blockLayout = (RelativeLayout) dialog.findViewById(R.id.blockLayout);
        blocked = false;
        allyText = (TextView) dialog.findViewById(R.id.allyText);
        enemyText = (TextView) dialog.findViewById(R.id.enemyText);

        enemyAvatarLayout = (RelativeLayout) dialog.findViewById(R.id.avatarEnemiesLayout);

        // Arena settings are looked up by battle id. Their battle_window map supplies the title
        // key and the avatar paths used by loadAvatars.
        HashMap<String, Object> arenaData = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(battleId);
        final HashMap<String, Object> windowData = (HashMap<String, Object>) arenaData.get("battle_window");

        ((TextView) dialog.findViewById(R.id.titleView)).setText(IslandGameController.getLocalizedString(String.valueOf(windowData.get("title"))));
        ((Button) dialog.findViewById(R.id.infoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                FaqDialog.showPage(PvpManager.getPvpFaq(battleId) + ".html");
            }
        });
        ((Button) dialog.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        loadAvatars(windowData);
        rebuildWeaponGrid();
        setupWeaponScroll();
        applyBattleData(data);


        final RadioButton weapon1Tab = (RadioButton) dialog.findViewById(R.id.weapon1Tab);

        final RadioButton weapon2Tab = (RadioButton) dialog.findViewById(R.id.weapon2Tab);

        // One listener serves both tab buttons and picks the tab from whether the first button is
        // checked. Switching is ignored while input is blocked or a hit is pending. The grid
        // rebuild drops all cooldown cells and registers those of the new tab.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!blocked){
                            if (!requestPending){
                                if (!weapon1Tab.isChecked()) {
                                    WeaponInfoDialog.dismiss();
                                    SoundManager.playEffect(R.raw.mouse_click);
                                    weapon2Tab.setBackgroundResource(R.drawable.pvp_tab_right_active);
                                    weapon1Tab.setBackgroundResource(R.drawable.pvp_tab_left_unactive);
                                    weaponTab = 1;
                                    rebuildWeaponGrid();
                                } else {
                                    WeaponInfoDialog.dismiss();
                                    SoundManager.playEffect(R.raw.mouse_click);
                                    weapon2Tab.setBackgroundResource(R.drawable.pvp_tab_right_unactive);
                                    weapon1Tab.setBackgroundResource(R.drawable.pvp_tab_left_active);
                                    weaponTab = 0;
                                    rebuildWeaponGrid();
                                }
                            }
                        }
                    }
                });
            }
        };

        weapon1Tab.setOnClickListener(tabClickListener);
        weapon2Tab.setOnClickListener(tabClickListener);

        if (battleData != null && battleData.containsKey("cooldown")) {
            HashMap<String, Object> cooldown = (HashMap<String, Object>) battleData.get("cooldown");
            for (String key : cooldown.keySet()) {
                WeaponStats weapon = findWeaponById(key);
                if (weapon != null) {
                    HashMap<String, Object> cooldownTimes = (HashMap<String, Object>) cooldown.get(key);
                    int configTime = toInt(cooldownTimes.get("config"));
                    int valueTime = toInt(cooldownTimes.get("value"));
                    weapon.setCooldown(configTime);
                    int index = indexOfWeapon(weapon.getId());
                    if (weaponTab == 0){
                        if (index <9){
                            HashMap<String, Object> cellParams = new HashMap<String, Object>();
                            int indexOfCell = index / 3;
                            int indexInCell = index - indexOfCell * 3;
                            cellParams.put("index", indexOfCell);
                            cellParams.put("line", indexInCell);
                            cellParams.put("weaponIndex", index);
                            cooldownCells.add(cellParams);
                        }
                    } else if (weaponTab == 1){
                        if (index >= 9) {

                            index = index - 9;

                            HashMap<String, Object> cellParams = new HashMap<String, Object>();
                            int indexOfCell = index / 3;
                            int indexInCell = index - indexOfCell * 3;
                            cellParams.put("index", indexOfCell);
                            cellParams.put("line", indexInCell);
                            cellParams.put("weaponIndex", index);
                            cooldownCells.add(cellParams);
                        }
                    }
                    // The usage time is set back by config minus value seconds; with config 60 and
                    // value 20 it is set to 40 seconds ago. The updated list is then stored back
                    // into the fight.
                    weapon.setUsageTime(System.currentTimeMillis() / 1000 - toLong(configTime - valueTime));
                    battleManager.getFight(this.battleId).setWeapons(this.weapons);
                }
            }
        }

        // From here on, dismissals reach onDialogDismissed through this listener. These include
        // closeDialog, the status check and the timer running out.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogDismissed();
            }
        });
        // A back press or an outside tap goes through closeDialog, which plays the click sound and
        // dismisses.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                closeDialog();
            }
        });

        // Ticks once per second after a one-second delay. The scheduler thread only posts the work
        // through c.h().f().post, and all view changes happen inside that runnable.
        tickExecutor = new ScheduledThreadPoolExecutor(1);
        tickExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        // Timers and cooldowns are skipped while a damage float, buff pulse or
                        // clock spin is running. Once the battle has started, updateTimers may
                        // call setBlocked(false). The pending-hit check further down runs after it
                        // in the same tick, so a late hit puts the block back.
                        if (!animating){
                            updateTimers();

                        }
                        // Sixty ticks, about a minute, pass between automatic status refreshes.
                        if (++secondCounter >= 60){
                            secondCounter = 0;
                            refreshBattleState();
                        }

                        if (!animating){
                            updateCooldowns();
                        }

                        // a hit request that is still unanswered after the battle started blocks the screen
                        if (battleStartTime - System.currentTimeMillis() / 1000 < 0){
                            if (requestPending){
                                // requestTime is in rounded seconds. A hit still unanswered more
                                // than one second later, once the battle has started, blocks the
                                // screen until the hit reply or failure unblocks it.
                                if (Math.round(System.currentTimeMillis()/1000.0) - requestTime > 1){
                                    setBlocked(true);
                                    blocked = true;
                                    dialog.findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        dialog.show();
    }

    /**
     * Set when the player's own cell shows zero hp; from then on updateTimers keeps the screen
     * blocked with the dead notice. This class never sets it back to false.
     */
    private boolean playerDead = false;

    /**
     * Polls the server for the battle state. A good reply replaces battleData, redraws through
     * applyBattleData and may close the dialog through checkBattleStatus. A failure does nothing,
     * so the next attempt comes on the next sixtieth tick or after a hit error 103 or 109.
     */
    private void refreshBattleState() {
        battleManager.requestBattleStatus(battleId, battleKey, new PvpManager.ResultCallback(){
            @Override
            public void onSuccess(Object result) {

                if (result instanceof HashMap) {
                    if (((HashMap) result).containsKey("data") && !((HashMap) result).containsKey("error")) {
                        battleData = (HashMap<String, Object>) ((HashMap) result).get("data");
                        int status = toInt(battleData.get("status"));
                        applyBattleData(battleData);
                        checkBattleStatus(status);
                        // A negative timeshift counts as zero: duration 300 with timeshift -10
                        // gives 300, and with timeshift 20 it gives 320.
                        int battleDuration = toInt(battleData.get("duration")) + Math.max(0, toInt(battleData.get("timeshift")));
                        // This runs after applyBattleData and sets the end time to now + duration
                        // plus any positive timeshift, as applyBattleData does.
                        battleEndTime = (int) (System.currentTimeMillis()/1000 + battleDuration);
                    } else if (((HashMap) result).containsKey("error")){
                        PvpManager.handleServerError((HashMap) ((HashMap) result).get("error"));
                    }
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Shows or hides the block overlay, keeps the blocked flag in step, and disables or enables
     * both tab buttons. The tab button calls sit in a try block, so a failure there is only logged
     * and the overlay still changes.
     */
    private void setBlocked(boolean b) {
        if (b){
            blockLayout.setVisibility(View.VISIBLE);
            blocked = true;
            try{
                ((RadioButton) dialog.findViewById(R.id.weapon1Tab)).setEnabled(false);
                ((RadioButton) dialog.findViewById(R.id.weapon2Tab)).setEnabled(false);
            } catch (Exception exc){
                exc.printStackTrace();
            }
        } else {
            blockLayout.setVisibility(View.GONE);
            blocked = false;
            try{
                ((RadioButton) dialog.findViewById(R.id.weapon1Tab)).setEnabled(true);
                ((RadioButton) dialog.findViewById(R.id.weapon2Tab)).setEnabled(true);
            } catch (Exception exc){
                exc.printStackTrace();
            }
        }
    }

    /**
     * Works out both countdowns from the wall clock on each call. Before the start time the screen
     * is blocked and the start countdown is shown. After it, a dead player stays blocked with the
     * dead notice; otherwise the block and both notices are cleared. Once the end time has passed,
     * the dialog is dismissed and the fight is marked finished instead of a remaining time being
     * shown.
     */
    private void updateTimers() {
        TextView startTimeTextView = (TextView) dialog.findViewById(R.id.minAndSecTV);
        TextView minAndSecTV = (TextView) dialog.findViewById(R.id.remainStaticText);

        // Both values are whole seconds; with start 1030, end 1630 and now 1000 they are 30 and
        // 630.
        int timeTillStart = (int) (battleStartTime - System.currentTimeMillis() / 1000);
        int battleEndsIn = (int) (battleEndTime - System.currentTimeMillis() / 1000);
        if (timeTillStart > 0) {
            setBlocked(true);
            dialog.findViewById(R.id.timeTillBattleLayout).setVisibility(View.VISIBLE);
            startTimeTextView.setText(IslandUtils.formatDurationDetailed(timeTillStart, true));
        } else if (playerDead){
            setBlocked(true);
            dialog.findViewById(R.id.you_are_dead).setVisibility(View.VISIBLE);
        } else{
            setBlocked(false);
            dialog.findViewById(R.id.timeTillBattleLayout).setVisibility(View.GONE);
            dialog.findViewById(R.id.you_are_dead).setVisibility(View.GONE);
        }

        // Zero still shows a remaining time; only a negative value closes the dialog.
        if (battleEndsIn >= 0) {
            String t = IslandUtils.formatDurationDetailed(battleEndsIn, true);
            minAndSecTV.setText(String.format(IslandGameController.getLocalizedStringById(R.string.remain2), t));
        } else {
            dialog.dismiss();
            battleManager.getFight(battleId).finish();
        }
    }

    /**
     * Teardown shared by the close paths. The tick is stopped, the manager resumes the updates
     * paused in the constructor, and d.b().a(true) reverses the call in show. The battleOpen check
     * lets c.h().s() run only while the flag is still set, and the flag is cleared just before it.
     */
    private void onDialogDismissed() {
        WeaponInfoDialog.dismiss();
        stopTickTimer();
        battleManager.resumeUpdates();
        d.b().a(true);
        if (battleOpen) {
            battleOpen = false;
            c.h().s();
        }
    }

    /**
     * shutdownNow cancels the periodic task, and setting the field to null makes further calls do
     * nothing.
     */
    private void stopTickTimer() {
        if (tickExecutor != null) {
            tickExecutor.shutdownNow();
            tickExecutor = null;
        }
    }

    /**
     * Shows the bgAlfa overlay again on every cell still listed in cooldownCells. applyBattleData
     * calls this right after updateCooldowns, which has already dropped the cells whose cooldown
     * ended.
     */
    private void restoreCooldowns() {

        for (HashMap<String, Object> entry : cooldownCells){
            int index = toInt(entry.get("index"));
            int line = toInt(entry.get("line"));
            LinearLayout cell = (LinearLayout) weaponContainer.getChildAt(index);
            readyHighlightFor(cell.getChildAt(line));
        }
    }

    private void hideReadyHighlight(View view) {
        RelativeLayout readyHighlight = (RelativeLayout) view.findViewById(R.id.bgAlfa);
        readyHighlight.setVisibility(View.GONE);
    }

    /**
     * Screen density, read when the instance is created, because field initializers run before the
     * constructor body. Buff icons are 15 times this value, so a density of 2.0 gives 30 pixels.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;

    /**
     * Redraws both fighter columns from battleData. The hit reply passes the effect type as key
     * and the weapon id, or null, as weaponId. Both go on to createPlayerCell, so the matching
     * buff icon plays once. All other callers pass null twice, so no buff icon plays.
     */
    private void refreshCells(String key, String weaponId) {

        allyText.setText(IslandGameController.getLocalizedStringById(R.string.allies_text));
        enemyText.setText(IslandGameController.getLocalizedStringById(R.string.enemies_text));

        alliesLayout.removeAllViews();
        enemiesLayout.removeAllViews();
        int i = 0;
        for (HashMap<String, Object> entryAlly : getFighters(true)) {
            View ally = createPlayerCell(entryAlly, i++, false, false, weaponId, key);
            alliesLayout.addView(ally);
        }
        // A random enemy index is drawn on every call but matters only while firstEnemyPick is
        // true. The first render therefore targets a random enemy, and later renders keep the
        // current target. At least one enemy must be present, because Random.nextInt needs a
        // positive bound.
        Random rand = new Random();
        int playerIndex = rand.nextInt(getFighters(false).size());

        i = 0;
        for (HashMap<String, Object> entryEnemy : getFighters(false)) {
            View enemy = createPlayerCell(entryEnemy, i, true, i == playerIndex && firstEnemyPick, weaponId, key);
            enemiesLayout.addView(enemy);
            i++;
        }
    }

    private boolean animating = false;

    /**
     * Returns a new list of the fighter entries under fighters.current when isCurrent is true, or
     * under fighters.enemy otherwise. The entries are the same map objects held in battleData. A
     * missing fighters map or key gives an empty list.
     */
    private ArrayList<HashMap<String, Object>> getFighters(boolean isCurrent){
        ArrayList<HashMap<String, Object>> map = new ArrayList<HashMap<String, Object>>();
        String key = isCurrent ? "current" : "enemy";
        HashMap<String, Object> fighters = (HashMap<String, Object>) battleData.get("fighters");
        if (fighters != null){
            for (String name : fighters.keySet()){
                if (name.equals(key)){
                    map.addAll((ArrayList<HashMap<String, Object>>) fighters.get(name));
                }
            }
        }
        return map;
    }

    /**
     * Inflates and fills one fighter cell, and may also change the selection. On the first render
     * the player's own cell becomes the selected ally, and the cell flagged by enemyWillBeAttacked
     * becomes the selected enemy. Each such change refreshes the matching buff panel, so
     * battleData must already hold that fighter.
     */
    private View createPlayerCell(final HashMap<String, Object> entry, int i, final boolean isEnemy, boolean enemyWillBeAttacked, String weaponId, String buffType) {
        Context context = c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout playerCell = (RelativeLayout) inflater.inflate(R.layout.pvp_player_cell, null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every cell but the first is pulled up by 4 dp so neighbouring cells overlap slightly; at
        // a density of 2.0 that is a top margin of -8 pixels.
        params.setMargins(0,-(int)(4 * context.getResources().getDisplayMetrics().density), 0, 0);
        if (i != 0) {
            playerCell.setLayoutParams(params);
        }
        String nickName = String.valueOf(entry.get("companyName"));
        TextView nickNameView = (TextView) playerCell.findViewById(R.id.infoViewNick);
        // String.valueOf turns a missing name into the text null. That text is treated as no name,
        // and the layout's default text stays.
        if (nickName != null && !nickName.equals("null")) {
            nickNameView.setText(nickName);
        }

        final String userId = String.valueOf(entry.get("user_id"));

        RelativeLayout youTextView = (RelativeLayout) playerCell.findViewById(R.id.youFlagLayout);
        if (userId.equals(ServiceLocator.getSocialService().getUserId())) {
            youTextView.setVisibility(View.VISIBLE);
            if (firstAllyPick){
                selectedAlly = userId;
                firstAllyPick = false;
                updateBuffPanel(false);
            }
            // Only the self-applied effects, critical, self_shield, damage_increase and reload,
            // show their icon on the player's own cell. A reload effect also spins the shared
            // clock image.
            if (weaponId != null && buffType != null && (buffType.equals("critical") || buffType.equals("self_shield")
                    || buffType.equals("damage_increase") || buffType.equals("reload"))){
                ImageView weaponBuff = (ImageView) playerCell.findViewById(R.id.weapon_buff_image);
                String path = "icons/" + ServiceLocator.getUserProfile().getInventory().getBuffIconName(weaponId);
                Bitmap weaponIcon = ServiceLocator.getAssetLoader().getBitmap(path);
                weaponBuff.setImageBitmap(weaponIcon);
                PvpBattleDialog.this.pulseImage(weaponBuff);
                if (ServiceLocator.getUserProfile().getInventory().getEffectType(weaponId).equals("reload")){
                    PvpBattleDialog.this.spinClockImage();
                }
            }
        } else {
            youTextView.setVisibility(View.INVISIBLE);
        }

        if (enemyWillBeAttacked){
            selectedEnemy = userId;
            firstEnemyPick = false;
            updateBuffPanel(true);
        }

        // A damage_reduce effect shows its icon on the targeted enemy's cell instead.
        if (userId.equals(selectedEnemy) && weaponId != null && buffType != null && buffType.equals("damage_reduce")){
            ImageView weaponBuff = (ImageView) playerCell.findViewById(R.id.weapon_buff_image);
            String path = "icons/" + ServiceLocator.getUserProfile().getInventory().getBuffIconName(weaponId);
            Bitmap weaponIcon = ServiceLocator.getAssetLoader().getBitmap(path);
            weaponBuff.setImageBitmap(weaponIcon);
            PvpBattleDialog.this.pulseImage(weaponBuff);
        }

        ImageView target = (ImageView) playerCell.findViewById(R.id.target_border);
        if (selectedAlly.equals(userId) || selectedEnemy.equals(userId)){
            target.setVisibility(View.VISIBLE);
        } else{
            target.setVisibility(View.INVISIBLE);
        }


        int eff = toInt(entry.get("efficiency"));
        TextView point_view = (TextView) playerCell.findViewById(R.id.eff_text);
        point_view.setText(String.valueOf(eff));

        ProgressBar progressBar = (ProgressBar) playerCell.findViewById(R.id.hp_progress);
        if (!isEnemy){
            progressBar.setProgressDrawable(c.h().b().getResources().getDrawable(R.drawable.pvp_player_hp_progress));
        } else{
            progressBar.setProgressDrawable(c.h().b().getResources().getDrawable(R.drawable.pvp_enemy_hp_progress));
        }
        // Hp is clamped to the range 0 to max_hp before it is shown: with max 500, a value of 620
        // shows 500 and -15 shows 0.
        int progressMax = toInt(battleData.get("max_hp"));
        progressBar.setMax(progressMax);
        int progressNow = toInt(entry.get("hp"));


        if (progressNow > progressMax){
            progressNow = progressMax;
        }
        if (progressNow < 0){
            progressNow = 0;
        }
        progressBar.setProgress(progressNow);
        ImageView rankImage = (ImageView) playerCell.findViewById(R.id.rankView);
        // A fighter at zero hp gets the dead icon instead of a rank icon. If that fighter is the
        // player, playerDead is set and the next timer update blocks the screen.
        if (progressNow > 0){
            Bitmap icon = PvpManager.getRankIcon(toInt(entry.get("rank")));
            if (icon != null){
                rankImage.setImageBitmap(icon);
            }
        } else {
            Bitmap icon = ServiceLocator.getAssetLoader().getBitmap("icons/pvp_ranks/pvp_dead.png");
            if (icon != null){
                rankImage.setImageBitmap(icon);
            }
            if (userId.equals(ServiceLocator.getSocialService().getUserId())){
                playerDead = true;
            }
        }




        HashMap<String, Object> diff = null;
        // Tapping a cell selects that fighter on its side. The panel and hp bars are then
        // refreshed, and all cells are redrawn with no buff arguments, which moves the target
        // border.
        playerCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEnemy) {
                    selectedEnemy = userId;
                    updateBuffPanel(true);
                } else {
                    selectedAlly = userId;
                    updateBuffPanel(false);
                }
                updateHpBars();
                refreshCells(null, null);
            }
        });
        // Damage and heal amounts in the diff map are shown once as floating numbers and then set
        // to zero in place. The map is the one held in battleData, so later redraws, such as after
        // a tap, do not show them again. Each heal shown also adds its amount to the pvp heal
        // achievement counter.
        if (entry.containsKey("diff")) {
            diff = (HashMap<String, Object>) entry.get("diff");
            int damage = toInt(diff.get("damage"));
            if (damage > 0) {
                RelativeLayout layout = (RelativeLayout) playerCell.findViewById(R.id.damageLayout);
                showDamageFloat(layout, damage, true);
                diff.put("damage", 0);
            }
            int heal = toInt(diff.get("heal"));
            if (heal > 0) {
                AchievementManager.getInstance().increaseCounter(heal, "count_pvp_heal_applied");
                RelativeLayout layout = (RelativeLayout) playerCell.findViewById(R.id.healLayout);
                showDamageFloat(layout, heal, false);
                diff.put("heal", 0);
            }
        }
        return playerCell;
    }

    /**
     * Floats a number upward by three times its own height over 1500 ms. The boolean picks a minus
     * sign for damage and a plus sign for heal. Below API 21 a fade-out is added as well. The view
     * is visible only while the animation runs.
     */
    private void showDamageFloat(final RelativeLayout layout, int value, boolean anchorTopToBottom) {
        TextView t = (TextView)layout.findViewById(R.id.valueLayoutText);
        if (anchorTopToBottom) {
            t.setText("-" + String.valueOf(value));
        } else {
            t.setText("+" + String.valueOf(value));
        }

        AnimationSet anim = new AnimationSet(true);
        anim.setFillAfter(false);
        anim.setInterpolator(new DecelerateInterpolator());
        TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -3);
        move.setDuration(1500);
        anim.addAnimation(move);
        if (Build.VERSION.SDK_INT < 21){
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(1500);
            anim.addAnimation(alpha);
        }
        layout.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layout.setVisibility(View.VISIBLE);
                // While this is true the tick skips timer and cooldown updates. The pulse and
                // clock animations share the flag, and whichever one ends first sets it back to
                // false.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.INVISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Walks the tracked cooldown cells. A cell still cooling shows its remaining time, the timer
     * image and the bgAlfa overlay. A finished cell has its text and timer hidden and is queued. A
     * second loop hides bgAlfa on the queued cells and removes them from cooldownCells, because
     * removing them during the first loop would throw ConcurrentModificationException. weaponIndex
     * is shifted by the current tab before the weapon is looked up.
     */
    private void updateCooldowns() {
        for (HashMap<String, Object> entry : cooldownCells){
            int index = toInt(entry.get("index"));
            int line = toInt(entry.get("line"));
            int weaponIndex = toInt(entry.get("weaponIndex"));
            LinearLayout cell = (LinearLayout) weaponContainer.getChildAt(index);
            View view = cell.getChildAt(line);
            TextView coolDownText = (TextView) view.findViewById(R.id.coolDownView);
            ImageView timerImage = (ImageView) view.findViewById(R.id.timerImage);
            RelativeLayout readyHighlight = (RelativeLayout) view.findViewById(R.id.bgAlfa);
            WeaponStats weapon = weapons.get(weaponIndexOnTab(weaponIndex));
            long cooldown = weapon.getRemainingTime();
            if (cooldown <= 0){
                readyCells.add(entry);
                coolDownText.setVisibility(View.INVISIBLE);
                timerImage.setVisibility(View.INVISIBLE);
            } else {
                coolDownText.setVisibility(View.VISIBLE);
                timerImage.setVisibility(View.VISIBLE);
                readyHighlight.setVisibility(View.VISIBLE);
                coolDownText.setText(IslandUtils.formatDuration((int)cooldown));
            }
        }
        if (readyCells.size() > 0){
            for (HashMap<String, Object> entry : readyCells){
                int index = toInt(entry.get("index"));
                int line = toInt(entry.get("line"));
                LinearLayout cell = (LinearLayout) weaponContainer.getChildAt(index);
                View view = cell.getChildAt(line);
                hideReadyHighlight(view);
                cooldownCells.remove(entry);
            }
            readyCells.clear();
        }
    }

    /**
     * Sets start and end from the reply, measured from the local clock, then redraws everything.
     * With duration 600, timeshift 30 and now 1000, the start is 1030 and the end 1630. With
     * timeshift -5 the start is 995 and the end stays 1600, because only a positive shift extends
     * the end.
     */
    private void applyBattleData(final HashMap<String, Object> data) {
        int battleDuration = toInt(data.get("duration"));
        battleEndTime = (int) (battleDuration + System.currentTimeMillis() / 1000);
        int timeshift = toInt(data.get("timeshift"));
        battleStartTime = (int) (System.currentTimeMillis() / 1000 + timeshift);
        int timeTillStart = (int)(battleStartTime - System.currentTimeMillis() / 1000);
        if (timeshift > 0){
            battleEndTime = battleEndTime + timeshift;
        }
        // updateCooldowns first drops finished cells, and restoreCooldowns then shows the overlay
        // again on the rest. refreshCells must run before updateHpBars, because the default
        // selections it makes are what the hp bars look up.
        updateCooldowns();
        restoreCooldowns();
        refreshCells(null, null);
        updateTimers();
        updateHpBars();
    }

    /**
     * Fills both hp bars and their labels from the selected ally and enemy entries, for example
     * 350/500. Both selected ids must already name fighters in battleData.
     */
    private void updateHpBars() {
        int maxHp = toInt(battleData.get("max_hp"));
        int hp;

        // ALLY
        HashMap<String, Object> fighters = (HashMap<String, Object>) battleData.get("fighters");
        HashMap<String, Object> data = ServiceLocator.getPvpManager().findEntryByUserId(fighters, selectedAlly);
        hp = toInt(data.get("hp"));

        if (alliesHpBar != null) {
            alliesHpBar.setMax(toInt(battleData.get("max_hp")));
        }
        if (enemiesHpBar != null) {
            enemiesHpBar.setMax(toInt(battleData.get("max_hp")));
        }
        ((TextView) dialog.findViewById(R.id.hpCountViewAllies)).setText(String.valueOf(hp) + "/" + String.valueOf(maxHp));
        if (alliesHpBar != null) {
            alliesHpBar.setProgress(hp);
        }

        // ENEMY
        data = ServiceLocator.getPvpManager().findEntryByUserId(fighters, selectedEnemy);
        hp = toInt(data.get("hp"));
        ((TextView) dialog.findViewById(R.id.hpCountViewEnemies)).setText(String.valueOf(hp) + "/" + String.valueOf(maxHp));
        if (enemiesHpBar != null) {
            enemiesHpBar.setProgress(hp);
        }

    }

    /**
     * Rebuilds the weapon grid for the current tab. Both cell lists are cleared first, because
     * their positions refer to the old grid. Weapons are packed three to a vertical group.
     * currentTabWeapons always returns nine, so this makes three full groups and no partial one.
     * updateCooldowns then shows the timers of the cells just registered.
     */
    private void rebuildWeaponGrid() {
        weaponContainer.removeAllViews();
        cooldownCells.clear();
        readyCells.clear();
        int totalRows = currentTabWeapons().size() / 3;
        int extraCells = currentTabWeapons().size() % 3;
        for (int row = 0; row < totalRows; row++) {
            LinearLayout layout = new LinearLayout(c.h().b());
            layout.setOrientation(LinearLayout.VERTICAL);
            for (int col = 0; col < 3; col++) {
                // Position on the tab from group and slot: group 1, slot 2 gives 5.
                int weaponId = row * 3 + col;
                View weaponCell = createWeaponCell(weaponId);
                layout.addView(weaponCell);
            }
            weaponContainer.addView(layout);
        }
        if (extraCells > 0) {
            LinearLayout layout = new LinearLayout(c.h().b());
            layout.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < extraCells; i++) {
                int weaponId = (totalRows) * 3 + i;
                View weaponCell = createWeaponCell(weaponId);
                layout.addView(weaponCell);
            }
            weaponContainer.addView(layout);
        }
        updateCooldowns();
    }

    /**
     * Builds one weapon cell for a position on the current tab. Everything after the color filters
     * sits in one try block. If an asset or inventory call fails, the error is logged and the cell
     * is returned without its images or click listener.
     */
    private View createWeaponCell(int indexOnTab) {
        Context context = c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout weaponCell = (RelativeLayout) inflater.inflate(R.layout.weapon_pvp_cell, null, false);
        final RelativeLayout mainLayout = (RelativeLayout) weaponCell.findViewById(R.id.mainLayout1);
        mainLayout.setVisibility(View.VISIBLE);

        ImageView weaponView = (ImageView) weaponCell.findViewById(R.id.weaponView1);
        ImageView bgView = (ImageView) weaponCell.findViewById(R.id.mainBgView1);
        ImageView bgViewGlass = (ImageView) weaponCell.findViewById(R.id.mainBgGlass);
        ImageView bgCountView = (ImageView) weaponCell.findViewById(R.id.countBgView1);

        final String weaponId = currentTabWeapons().get(indexOnTab).getId();

        String moneyType;

        // Weapons with a secondary price use the money2 background art; all others use money1.
        if (GameConfig.getItemSecondaryPrice(weaponId) > 0){
            moneyType = "money2";
        } else {
            moneyType = "money1";
        }


        final RelativeLayout bgAlfaLayout = (RelativeLayout) weaponCell.findViewById(R.id.bgAlfa);

            final int cellId = indexOnTab;

            int count = toInt(ServiceLocator.getUserProfile().getInventory().getItemCount(weaponId));

            // An empty stock grays the images with zero saturation, while saturation 1 leaves the
            // colors as they are.
            if (count <= 0) {

                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                weaponView.setColorFilter(f);
                bgView.setColorFilter(f);
                bgCountView.setColorFilter(f);

            } else {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(1);
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                weaponView.setColorFilter(f);
                bgView.setColorFilter(f);
                bgCountView.setColorFilter(f);
            }

            try {
                final String iconName = ServiceLocator.getUserProfile().getInventory().getIconPath(weaponId);
                final Bitmap weaponIcon = ServiceLocator.getAssetLoader().getBitmap(iconName);
                Bitmap bgIcon = ServiceLocator.getAssetLoader().getBitmap("icons/boss/boss_weapon_bg_" + moneyType + ".png");
                Bitmap bgIconGlass = ServiceLocator.getAssetLoader().getBitmap("icons/boss/boss_weapon_bg_glass.png");

                Bitmap bgIconCount = ServiceLocator.getAssetLoader().getBitmap("icons/boss/boss_weapon_bg_count_" + moneyType + ".png");
                // Splits the position into group and slot, the same keys the cooldown lists use;
                // position 4 gives row 1, column 1.
                final int row = cellId / 3;
                final int column = cellId - row * 3;
                long remainingTime = currentTabWeapons().get(cellId).getRemainingTime();
                // A weapon still cooling is registered in cooldownCells, so the tick keeps its
                // timer current.
                if (remainingTime > 0) {
                    hideReadyHighlight(weaponCell);

                    HashMap<String, Object> cellParams = new HashMap<String, Object>();
                    cellParams.put("index", row);
                    cellParams.put("line", column);
                    cellParams.put("weaponIndex", cellId);
                    cooldownCells.add(cellParams);
                }

                // Runs when the info dialog's use action fires, and only if no other hit is
                // pending. On success one item is consumed, the weapon list is stored in the
                // fight, the overlay is shown and the cell is registered for cooldown. On error
                // 102 the item is still consumed and the count refreshed, but no cooldown is
                // registered.
                final WeaponInfoDialog.OnUseListener listener = new WeaponInfoDialog.OnUseListener() {
                    @Override
                    public void onUse() {
                        if (!requestPending){
                            attackWithWeapon(cellId, weapons.get(weaponIndexOnTab(cellId)).getDamage(), weaponId, new ResultCallback() {
                                @Override
                                public void onAction() {

                                    ServiceLocator.getUserProfile().getInventory().consumeItem(weaponId, 1L);
                                    battleManager.getFight(battleId).setWeapons(weapons);
                                    bgAlfaLayout.setVisibility(View.VISIBLE);
                                    updateWeaponCell(weaponId, row, column, cellId);
                                    HashMap<String, Object> cellParams = new HashMap<String, Object>();
                                    cellParams.put("index", row);
                                    cellParams.put("line", column);
                                    cellParams.put("weaponIndex", cellId);
                                    cooldownCells.add(cellParams);
                                }
                                @Override
                                public void onResult() {
                                    ServiceLocator.getUserProfile().getInventory().consumeItem(weaponId, 1L);
                                    updateWeaponCell(weaponId, row, column, cellId);
                                }
                            });
                        }
                    }
                };
                // After a purchase in the buy slider, only this cell's count and look are
                // refreshed.
                final BuySliderDialog.ConfirmCallback confirmCallback = new BuySliderDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        updateWeaponCell(weaponId, row, column, cellId);
                    }
                };

                // The info dialog opens only when no hit is pending, input is not blocked and the
                // weapon is off cooldown. The click sound plays only for an expired weapon.
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (currentTabWeapons().get(cellId).isExpired()){
                            SoundManager.playEffect(R.raw.mouse_click);
                        }
                        if (!requestPending){
                            if (!blocked){
                                if (currentTabWeapons().get(cellId).getRemainingTime() <= 0) {
                                    WeaponInfoDialog.show(currentTabWeapons().get(cellId), listener, confirmCallback);
                                }
                            }
                        }
                    }
                });

                weaponView.setImageBitmap(weaponIcon);
                bgView.setImageBitmap(bgIcon);
                bgCountView.setImageBitmap(bgIconCount);
                bgViewGlass.setImageBitmap(bgIconGlass);
                TextView countView = (TextView) weaponCell.findViewById(R.id.countView1);
                countView.setText(String.valueOf(count));
                // An unlimited weapon hides the count and shows the infinity image.
                if (ServiceLocator.getUserProfile().getInventory().isUnlimited(weaponId)){
                    countView.setVisibility(View.INVISIBLE);
                    ((ImageView) weaponCell.findViewById(R.id.infinity)).setVisibility(View.VISIBLE);
                } else {
                    countView.setVisibility(View.VISIBLE);
                    ((ImageView) weaponCell.findViewById(R.id.infinity)).setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        return weaponCell;
    }

    private void readyHighlightFor(View view) {
        RelativeLayout readyHighlight = (RelativeLayout) view.findViewById(R.id.bgAlfa);
        readyHighlight.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the count, infinity marker, gray tint and cooldown text of one cell in place. It
     * does nothing when the group is missing; for example, row 2 needs at least three groups.
     */
    private void updateWeaponCell(String weaponId, int row, int column, int indexOnTab) {
        if (weaponContainer.getChildCount() >= row + 1) {
            LinearLayout layout = (LinearLayout) weaponContainer.getChildAt(row);
            View view = layout.getChildAt(column);
            TextView countView = (TextView) view.findViewById(R.id.countView1);
            int count = toInt(ServiceLocator.getUserProfile().getInventory().getItemCount(weaponId));
            countView.setText(String.valueOf(count));
            if (ServiceLocator.getUserProfile().getInventory().isUnlimited(weaponId)){
                countView.setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.infinity)).setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.infinity)).setVisibility(View.INVISIBLE);
            }
            ImageView weaponView = (ImageView) view.findViewById(R.id.weaponView1);
            ImageView backGroundView = (ImageView) view.findViewById(R.id.mainBgView1);
            ImageView countBgView = (ImageView) view.findViewById(R.id.countBgView1);

            if (count <= 0) {

                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                weaponView.setColorFilter(f);
                backGroundView.setColorFilter(f);
                countBgView.setColorFilter(f);

            } else {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(1);
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                weaponView.setColorFilter(f);
                backGroundView.setColorFilter(f);
                countBgView.setColorFilter(f);
            }
            TextView cooldownView = (TextView) view.findViewById(R.id.coolDownView);
            cooldownView.setText(IslandUtils.formatDuration((int) (currentTabWeapons().get(indexOnTab).getRemainingTime())));
        }
    }

    /**
     * Status 3 and 4 both close the battle and open the result dialog with the latest data; any
     * other status leaves the dialog open.
     */
    private void checkBattleStatus(int status) {
        if (status == 4){
            dialog.dismiss();
            PvpBattleResultDialog.show(battleData, battleId);
        } else if (status == 3){
            dialog.dismiss();
            PvpBattleResultDialog.show(battleData, battleId);
        }
    }

    /**
     * Linear search over the weapons of both tabs; returns null when the id is not found.
     */
    private WeaponStats findWeaponById(String id) {
        for (WeaponStats weapon : weapons) {
            if (weapon.getId().equals(id)) {
                return weapon;
            }
        }
        return null;
    }

    /**
     * Position of the weapon in the full list, 0 to 17 with two tabs, or -1 when it is absent.
     */
    private int indexOfWeapon(String id) {
        int index = 0;
        for (WeaponStats weapon : weapons) {
            if (weapon.getId().equals(id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Sends one hit at the selected enemy. The hourglass is refused locally, with a warning and no
     * request, when no weapon in the full list is cooling. requestPending and requestTime are set
     * before the request, so the tick can block the screen if the reply is late.
     */
    private void attackWithWeapon(final int index, final int weaponDamage, final String weaponId, final ResultCallback action) {
        if (weaponId.equals("pvp_new_hourglass")){
            boolean noneOnCooldown = true;
            for (WeaponStats stats : weapons){
                if (stats.getRemainingTime() > 0){
                    noneOnCooldown = false;
                }
            }
            if (noneOnCooldown){
                MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedString("pvp_new_hourglass_warning_text"), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                return;
            }
        }

        requestPending = true;
        // Rounded seconds: a send at 1000.6 s stores 1001, and the tick then blocks from a rounded
        // time of 1003 on.
        requestTime = Math.round(System.currentTimeMillis()/1000.0);
        battleManager.requestBattleHit(battleId, battleKey, weaponDamage, weaponId, selectedEnemy, new PvpManager.ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                requestPending = false;
                if (result instanceof HashMap) {
                    HashMap response = (HashMap) result;
                    if (response.containsKey("error") || !response.containsKey("data")) {
                        // Error 102 still consumes the item through onResult. Errors 103 and 109
                        // trigger a full refresh, and any other error only clears the pending
                        // flag and the overlay.
                        setBlocked(false);
                        dialog.findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.GONE);
                        if (battleManager.getErrorCode(response) == 102){
                            action.onResult();
                        } else if (battleManager.getErrorCode(response) == 103){
                            refreshBattleState();
                        } else if (battleManager.getErrorCode(response) == 109){
                            refreshBattleState();
                        }
                        return;
                    } else {
                        setBlocked(false);
                        dialog.findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.GONE);
                        battleData = (HashMap<String, Object>) response.get("data");
                        // Only the five effect types that show a buff icon pass the weapon id on
                        // to refreshCells. Any other weapon redraws the cells without an icon.
                        String buffType = ServiceLocator.getUserProfile().getInventory().getEffectType(weaponId);
                        String key;
                        if (!(buffType.equals("critical") || buffType.equals("self_shield") || buffType.equals("damage_reduce") || buffType.equals("damage_increase") || buffType.equals("reload"))){
                            key = null;
                        } else {
                            key = weaponId;
                        }
                        refreshCells(buffType, key);
                        int ways = 1;
                        // Server cooldowns are applied to every listed weapon, with the same
                        // earlier usage time as in bindBattleData. ways stays 1 when the used
                        // weapon has no server entry.
                        if (battleData.containsKey("cooldown")) {
                            HashMap<String, Object> cooldown = (HashMap<String, Object>) battleData.get("cooldown");
                            for (String key1 : cooldown.keySet()) {
                                WeaponStats weapon = findWeaponById(key1);
                                if (weapon != null) {
                                    HashMap<String, Object> cooldownTimes = (HashMap<String, Object>) cooldown.get(key1);
                                    int configTime = toInt(cooldownTimes.get("config"));
                                    int valueTime = toInt(cooldownTimes.get("value"));
                                    weapon.setCooldown(configTime);
                                    weapon.setUsageTime(System.currentTimeMillis() / 1000 - toLong(configTime - valueTime));
                                }
                            }
                            if (cooldown.keySet().contains(weapons.get(weaponIndexOnTab(index)).getId())){
                                ways = 0;
                            }
                        }
                        // the server sent no cooldown for the used weapon, so the configured one is applied
                        if (ways == 1){
                            // The configured cooldown is set only when the weapon is offered in
                            // this arena and the inventory has a cooldown for it.
                            HashMap<String, Object> arenaData = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(battleId);
                            ArrayList<String> weaponsInOffer = (ArrayList<String>) arenaData.get("weapons");
                            for (String key1 : weaponsInOffer){
                                if (key1.equals(weaponId)){
                                    if (ServiceLocator.getUserProfile().getInventory().getCooldown(key1) != null){
                                        weapons.get(weaponIndexOnTab(index)).setCooldown(ServiceLocator.getUserProfile().getInventory().getCooldown(key1).intValue());
                                    }
                                }
                            }
                        }
                        // Both panels are refreshed, since a hit can change the target's hp and
                        // buffs and the player's own buffs. The status check may close the dialog,
                        // and the use callback still runs after it.
                        updateHpBars();
                        updateBuffPanel(false);
                        updateBuffPanel(true);
                        checkBattleStatus(toInt(battleData.get("status")));
                        if (action != null) {
                            action.onAction();
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                // A failed request only lifts the lock; no item is consumed and no cooldown is
                // set.
                requestPending = false;
                setBlocked(false);
                dialog.findViewById(R.id.blockOnHitRequestLayout).setVisibility(View.GONE);
            }
        });
    }

    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Fills the ally or enemy side panel for the selected fighter: name, efficiency, last hits,
     * rank icon and up to four buff icons. A buff icon shows only when its key is present with a
     * value above zero, and the container is hidden when none shows. The selected id must match an
     * entry that has a buffs map.
     */
    private void updateBuffPanel(boolean isEnemies) {


        HashMap<String, Object> fighters = (HashMap<String, Object>) battleData.get("fighters");
        TextView nickView;
        HashMap<String, Object> data;
        LinearLayout buffLayout;
        RelativeLayout buffContainer;
        TextView pointView;
        TextView lhView;
        ImageView rankImage;

        if (isEnemies){
            data = battleManager.findEntryByUserId(fighters, selectedEnemy);
            nickView = (TextView) dialog.findViewById(R.id.enemyNickNameText);
            buffLayout = (LinearLayout) dialog.findViewById(R.id.buffEnemyLinearLayout);
            buffContainer = (RelativeLayout) dialog.findViewById(R.id.buffEnemyLayout);
            pointView = (TextView) dialog.findViewById(R.id.pointEnemyText);
            lhView = (TextView) dialog.findViewById(R.id.lhEnemyText);
            rankImage = (ImageView)dialog.findViewById(R.id.rankEnemyImage);
        } else {
            data = battleManager.findEntryByUserId(fighters, selectedAlly);
            nickView = (TextView) dialog.findViewById(R.id.alliesNickNameText);
            buffLayout = (LinearLayout) dialog.findViewById(R.id.buffLinearLayout);
            buffContainer = (RelativeLayout) dialog.findViewById(R.id.buffLayout);
            pointView = (TextView) dialog.findViewById(R.id.pointText);
            lhView = (TextView) dialog.findViewById(R.id.lhText);
            rankImage = (ImageView)dialog.findViewById(R.id.rankImage);
        }
        nickView.setText((String) data.get("companyName"));
        HashMap<String, Object> buffs = (HashMap<String, Object>) data.get("buffs");
        buffLayout.removeAllViews();
        pointView.setText(String.valueOf(data.get("efficiency")));
        lhView.setText(String.valueOf(data.get("last_hits")));
        try{
            rankImage.setImageBitmap(PvpManager.getRankIcon(toInt(data.get("rank"))));
        } catch (Exception e){
            e.printStackTrace();
        }
        int count = 0;
        // Each buff icon is 15 dp square, which is 30 pixels at a density of 2.0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(15 * density), (int)(15 * density));
        if (buffs.keySet().contains("critical")) {
            if (toInt(buffs.get("critical")) > 0) {
                ImageView image = new ImageView(c.h().b());
                try {
                    image.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/resources/pvp_new_dessert_large.png"));
                    buffLayout.addView(image, params);
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (buffs.keySet().contains("damage_increase")){
            if (toInt(buffs.get("damage_increase")) > 0){
                ImageView image = new ImageView(c.h().b());
                try {
                    image.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/resources/pvp_new_hurricane_large.png"));
                    buffLayout.addView(image, params);
                    count++;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if (buffs.keySet().contains("damage_reduce")){
            if (toInt(buffs.get("damage_reduce")) > 0){
                ImageView image = new ImageView(c.h().b());
                try {
                    image.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/resources/pvp_new_banana_large.png"));
                    buffLayout.addView(image, params);
                    count++;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if (buffs.keySet().contains("shield")) {
            if (toInt(buffs.get("shield")) > 0) {
                ImageView image = new ImageView(c.h().b());
                try {
                    image.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/resources/pvp_new_turtle_large.png"));
                    buffLayout.addView(image, params);
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (count <= 0){
            buffContainer.setVisibility(View.GONE);
        } else{
            buffContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the glass frame and avatar image for both sides from the window config. Load failures
     * are ignored, and avatars are set only when the glass bitmap has loaded.
     */
    private void loadAvatars(final HashMap<String, Object> arenaData) {
        Bitmap glassBitmap = null;
        Bitmap avatar = null;
        ImageView avatarImageView = (ImageView) dialog.findViewById(R.id.glassViewAlly);
        ImageView glassLogoView = (ImageView) dialog.findViewById(R.id.avatarViewAlly);
        try {
            glassBitmap = ServiceLocator.getAssetLoader().getBitmap("glassAvatar.png");
        } catch (Exception e) { /* ignored */ }
        if (glassBitmap != null) {
            avatarImageView.setImageBitmap(glassBitmap);
        }
        try {
            avatar = ServiceLocator.getAssetLoader().getBitmap(String.valueOf(arenaData.get("alliesAvatar")));
        } catch (Exception e) {
        }
        if (glassBitmap != null) {
            glassLogoView.setImageBitmap(avatar);
        }
        avatarImageView = (ImageView) dialog.findViewById(R.id.glassViewEnemy);
        glassLogoView = (ImageView) dialog.findViewById(R.id.avatarViewEnemy);
        if (glassBitmap != null) {
            avatarImageView.setImageBitmap(glassBitmap);
        }
        try {
            avatar = ServiceLocator.getAssetLoader().getBitmap(String.valueOf(arenaData.get("enemiesAvatar")));
        } catch (Exception e) {
        }
        if (glassBitmap != null) {
            glassLogoView.setImageBitmap(avatar);
        }
    }

    /**
     * Wires the scroll arrows. The left arrow starts gray because the view starts at the left
     * edge. With three groups or fewer, the arrow layout is hidden and no touch listener is added.
     * Nine weapons per tab make exactly three groups, so the arrows stay hidden.
     */
    private void setupWeaponScroll() {
        weaponContainer = (LinearLayout) dialog.findViewById(R.id.weaponLinearLayout);
        weaponScrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView);
        arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollWeaponsLeft(weaponScrollView);

            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollWeaponsRight(weaponScrollView);
            }
        });

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        arrowLeft.setColorFilter(f);

        if (weaponContainer.getChildCount() <= 3) {
            ((RelativeLayout)dialog.findViewById(R.id.arrowLayout)).setVisibility(View.INVISIBLE);
        } else {
            weaponScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Tints the arrows from the scroll position. The left arrow is gray at the
                    // start, and the right arrow is gray once the visible edge reaches the total
                    // width, taken as the first group's width times the group count. Returning
                    // false leaves the touch to the scroll view.
                    if (weaponContainer.getChildCount() > 0) {
                        if (weaponScrollView.getScrollX() <= 0) {
                            arrowLeft.setColorFilter(f);
                            arrowRight.setColorFilter(null);
                        } else if (weaponScrollView.getScrollX() + weaponScrollView.getWidth() >= weaponContainer.getChildAt(0).getWidth() * weaponContainer.getChildCount()) {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(f);
                        } else {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(null);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Snaps left to a group boundary. With 100 px groups, a scroll of 250 moves to 200, a scroll
     * of 200 moves to 100, and a scroll of 0 stays. The first group must be laid out, because a
     * zero width makes the modulo throw ArithmeticException.
     */
    private void scrollWeaponsLeft(final HorizontalScrollView scrollView) {
        int x = scrollView.getScrollX();
        if (weaponContainer.getChildCount() > 0) {

            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);


            View view = weaponContainer.getChildAt(0);
            int cellWidth = view.getWidth();
            int x2 = x % cellWidth;
            if (x2 != 0) {
                scrollView.scrollTo(x - x2, scrollView.getScrollY());
            } else if (x2 == 0 && x != 0) {
                scrollView.scrollTo(x - cellWidth, scrollView.getScrollY());
            }
            if(scrollView.getScrollX() == 0){
                arrowLeft.setColorFilter(f);
                arrowRight.setColorFilter(null);
            } else if ( (scrollView.getScrollX() + scrollView.getWidth()) >= cellWidth * weaponContainer.getChildCount() ) {
                arrowRight.setColorFilter(f);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps right to the next group boundary. x2 becomes cellWidth minus the remainder, always
     * between 1 and cellWidth, so with 100 px groups both 250 and 200 move to 300. The arrow tints
     * are then set as in scrollWeaponsLeft.
     */
    private void scrollWeaponsRight(HorizontalScrollView scrollView) {
        int x = scrollView.getScrollX();
        if (weaponContainer.getChildCount() > 0) {

            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

            View view = weaponContainer.getChildAt(0);
            int cellWidth = view.getWidth();
            int x2 = x % cellWidth;
            x2 = cellWidth - x2;
            if (x2 != 0) {
                scrollView.scrollTo(x + x2, scrollView.getScrollY());
            } else if (x2 == 0 && x != 0) {
                scrollView.scrollTo(x + cellWidth, scrollView.getScrollY());
            }
            if(scrollView.getScrollX() == 0){
                arrowLeft.setColorFilter(f);
                arrowRight.setColorFilter(null);
            } else if ( (scrollView.getScrollX() + scrollView.getWidth()) >= cellWidth * weaponContainer.getChildCount() ) {
                arrowRight.setColorFilter(f);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }


    /**
     * Pulses a buff icon about its center over one second. Both scales in the set start together,
     * so their factors multiply: about 1.19 at the start and end, and 1.44 halfway, when each is
     * at 1.2. The icon is visible only while the animation runs.
     */
    private void pulseImage(final ImageView imageView){
        AnimationSet anim = new AnimationSet(true);
        anim.setFillAfter(false);
        anim.setInterpolator(new DecelerateInterpolator());
        ScaleAnimation scale = new ScaleAnimation(0.7f, 1.7f, 0.7f, 1.7f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(1000);
        anim.addAnimation(scale);
        ScaleAnimation scale2 = new ScaleAnimation(1.7f, 0.7f, 1.7f, 0.7f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale2.setDuration(1000);
        anim.addAnimation(scale2);
        imageView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setVisibility(View.INVISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Turns the shared clock image half a turn about its center over 1.5 s, and shows it only
     * while it turns.
     */
    private void spinClockImage(){
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.clockImage);
        RotateAnimation rot = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rot.setDuration(1500);
        imageView.startAnimation(rot);
        rot.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setVisibility(View.INVISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Callback for a weapon use: onAction, from ActionCallback, runs after a successful hit, and
     * onResult runs after error 102.
     */
    private interface ResultCallback extends ActionCallback{
        void onResult();
    }

    /**
     * Single-method callback that runs once a hit succeeds.
     */
    public interface ActionCallback {
        void onAction();
    }
}
