/*
 * Models one boss fight on the island. It builds its fixed data from the boss entry in the game
 * config and keeps its live state: health, status, battle id, weapons, fighters and the chest
 * timers. That state is saved through toMap and read back through restore. onClick is the entry
 * point: it checks social registration, then either asks the server to join the fight or fetches
 * the battle state, merges the reply through updateState, and opens a dialog chosen by status.
 * computeRewardTime and updateNextTime set the chest timers from the player's place in the
 * fighters list.
 */
package com.garsanex.android.island.boss;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.WeaponStats;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.BossBattleDialog;
import com.garsanex.android.island.dialogs2.BossChestAlertDialog;
import com.garsanex.android.island.dialogs2.BossInfoDialog;
import com.garsanex.android.island.dialogs2.BossVictoryDialog;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BossBattle {
    /**
     * Value for the "strip" action type; FINISHED_STATE is also 2, so actionType and status
     * numbers must not be compared with each other.
     */
    public static int STRIP = 2;
    /**
     * onClick returns at once while status holds this value; EventBossBattle.reset parks its
     * status here.
     */
    public static int UNKNOWN_STATUS = 99;

    protected String type;
    protected int lastStage = -2;
    protected ArrayList<WeaponStats> weapons;
    private String bossId;
    protected long uniqId;
    private String title;
    private String replica;
    private String createBattleWindowInfoText;
    private String shortDesc;
    private String startBattleText;
    private String startBattleResourceText;
    private int actionType;
    /**
     * Epoch seconds set by updateNextTime; 0 means unset, and onClick requires it to be above 0
     * before the map is focused on the boss.
     */
    protected long startGenerationTime;
    private String picture;
    private String pictureVictory;
    private String wpInvitePicture;
    private int maxFighters;
    protected int hitsCount;
    protected String uid;
    protected int isPublic;
    protected ArrayList<HashMap<String, Object>> fighters;
    private String extraAward;
    private long duration;
    /**
     * Index into the rewardDuration and rewardInterval tables; 999 is clamped by Math.min to the
     * last entry of each table.
     */
    private int rewardLevel = 999;
    private ArrayList<HashMap<String, Object>> battleCost;
    /**
     * Saved and restored under the key "mBossAward"; load replaces it with an empty map.
     */
    private HashMap<String, Object> bossAward;
    /**
     * Epoch seconds; compared against System.currentTimeMillis() / 1000 to decide whether the
     * chest alert is still shown.
     */
    protected long bossWillResetTime;
    private boolean needComplete;
    protected int health;
    /**
     * Boxed, so it can hold null if setBadgeClicked is passed null; load and restore fall back to
     * false.
     */
    private Boolean badgeClicked;
    protected int hitsPerDay;
    protected int eventId=0;//Если бой является частью евента

    /**
     * Maximum health from config; reset copies it into health, which holds the current value.
     */
    protected int hp;
    protected int fightMode;

    protected int status;
    protected int battleId;
    protected int bossChestStatus;
    public static int CURE = 1;
    public static int ATTACK = 0;
    public static int CHANGE = 3;
    public static int NONE = 0;

    public static int WAITING = 1;
    public static int REGISTRATION = 0;
    /**
     * WAITING and BATTLE_STARTED share the value 1, so any check for one status also matches the
     * other.
     */
    public static int BATTLE_STARTED = 1;
    public static int FINISHED_STATE = 2;
    public static int FIGHT = 3;
    public static int BOSS_FIGHT = 4;

    protected boolean skipRewardDelay = false;

    /**
     * The config entry for bossId_ must exist, or the put calls throw; load reads "id" back from
     * the map but never "uniqId", so the uniqId field stays 0 until restore sets it.
     */
    public BossBattle(String bossId_, long uniqId_, boolean makeWeapons) {
        HashMap<String, Object> bossDesc = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(bossId_);
        bossDesc.put("id", bossId_);
        bossDesc.put("uniqId", uniqId_);
        load(bossDesc, makeWeapons);
    }

    /**
     * Text fields go through String.valueOf, so a missing key becomes the text "null" rather than
     * a null reference.
     */
    public void load(HashMap<String, Object> bossDesc, boolean makeWeapons) {
        bossId = String.valueOf(bossDesc.get("id"));
        title = String.valueOf(bossDesc.get("title"));
        replica = String.valueOf(bossDesc.get("replica"));
        createBattleWindowInfoText = String.valueOf(bossDesc.get("createBattleWindowInfoText"));
        shortDesc = String.valueOf(bossDesc.get("short_desc"));
        startBattleText = String.valueOf(bossDesc.get("startBattleText"));
        startBattleResourceText = String.valueOf(bossDesc.get("startBattleResourceText"));
        type = String.valueOf(bossDesc.get("object_type"));
        fightMode = ServiceLocator.getGameController().getTick();
        picture = String.valueOf(bossDesc.get("picture"));
        pictureVictory = String.valueOf(bossDesc.get("picture_victory"));
        wpInvitePicture = String.valueOf(bossDesc.get("wp_invite_picture"));
        maxFighters = CommonUtils.toInt(bossDesc.get("max_fighters"));
        hp = CommonUtils.toInt(bossDesc.get("hp"));
        hitsPerDay = CommonUtils.toInt(bossDesc.get("hits_per_day"));
        extraAward = String.valueOf(bossDesc.get(("extra_award")));
        // Loading always puts the battle back in registration, whatever state it held before.
        setStatus(REGISTRATION);
        String actionTypeStr = String.valueOf(bossDesc.get("action_type"));
        // An unrecognised action_type leaves actionType unchanged, which is 0 (ATTACK) on a new
        // object.
        if (actionTypeStr.equals("attack"))
            actionType = ATTACK;
        else if (actionTypeStr.equals("cure"))
            actionType = CURE;
        else if (actionTypeStr.equals("change"))
            actionType = CHANGE;
        else if (actionTypeStr.equals("strip"))
            actionType = STRIP;
        this.bossChestStatus = NONE;
        badgeClicked = false;

        // With makeWeapons false the weapons list keeps its old value, null on a new object, so
        // the config entry needs a "weapons" list only when this is true.
        if (makeWeapons) {
            weapons = new ArrayList<>();
            ArrayList<HashMap<String, Object>> descs = (ArrayList<HashMap<String, Object>>) bossDesc.get("weapons");
            for (HashMap<String, Object> desc : descs) {
                WeaponStats wpd = new WeaponStats(desc);
                weapons.add(wpd);
            }
        }

        // Without a "battle_cost" key the old cost list is kept, null on a new object.
        if (bossDesc.containsKey("battle_cost")) {
            battleCost = (ArrayList<HashMap<String, Object>>) bossDesc.get("battle_cost");
        }
        bossAward = new HashMap<>();
        lastStage = -2;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return bossId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setBattleId(int bid) {
        this.battleId = bid;
    }

    public int getBattleId() {
        return this.battleId;
    }

    public ArrayList<WeaponStats> getWeapons() {
        return this.weapons;
    }

    /**
     * Merges a partial server state: only keys present in params are applied, so absent fields
     * keep their local values, and battleId and uniqId are never touched here.
     */
    public void updateState(HashMap<String, Object> params) {
        if (params.containsKey("duration"))
            duration = CommonUtils.toInt(params.get("duration"));
        if (params.containsKey("status"))
            setStatus(CommonUtils.toInt(params.get("status")));
        if (params.containsKey("health"))
            this.health = CommonUtils.toInt(params.get("health"));
        if (params.containsKey("hitsCount"))
            this.hitsCount = CommonUtils.toInt(params.get("hitsCount"));
        if (params.containsKey("isPublic"))
            this.isPublic = CommonUtils.toInt(params.get("isPublic"));
        if (params.containsKey("fighters"))
            this.fighters = (ArrayList<HashMap<String, Object>>) params.get("fighters");
        if (params.containsKey("uid"))
            this.uid = String.valueOf(params.get("uid"));
        // Server weapons update matching local ones in place instead of replacing the list; ids
        // unknown locally are ignored.
        if (params.containsKey("weapons")) {
            ArrayList<HashMap<String, Object>> ups = (ArrayList<HashMap<String, Object>>) params.get("weapons");
            for (HashMap<String, Object> up : ups)
                updateWeapon(up);
        }
        if (params.containsKey("maxFighters")) {
            this.maxFighters = CommonUtils.toInt(params.get("maxFighters"));
        }
    }

    /**
     * Every local weapon whose id matches gets the new damage and cooldown; nothing happens when
     * weapons is null.
     */
    private void updateWeapon(HashMap<String, Object> dict) {
        String id = String.valueOf(dict.get("id"));
        int damage = CommonUtils.toInt(dict.get("damage"));
        long cooldown = CommonUtils.toLong(dict.get("cooldown"));
        if (weapons != null) {
            for (WeaponStats w : weapons) {
                if (w.getId().equals(id)) {
                    w.setDamage(damage);
                    w.setCooldown(cooldown);
                }
            }
        }
    }

    /**
     * Returns the boss to full health and registration and clears the battle id, timers, chest
     * status and fighters, but keeps rewardLevel, bossAward, needComplete, uid and eventId.
     */
    public void reset() {
        health = hp;
        setStatus(REGISTRATION);
        battleId = 0;
        hitsCount = 0;
        bossWillResetTime = 0;
        startGenerationTime = 0;
        bossChestStatus = NONE;
        fighters = null;
        isPublic = 0;

        for (WeaponStats w : weapons)
            w.resetUsage();
    }

    /**
     * Reads back what toMap writes, applying only keys present, except badgeClicked, which falls
     * back to false; the saved "id" is not read because bossId comes from the constructor.
     */
    public void restore(HashMap<String, Object> d) {
        if (d.containsKey("health"))
            health = CommonUtils.toInt(d.get("health"));
        if (d.containsKey("uniqId"))
            uniqId = CommonUtils.toLong(d.get("uniqId"));
        if (d.containsKey("status")) {
            setStatus(CommonUtils.toInt(d.get("status")));
        }
        if (d.containsKey("battleId"))
            this.battleId = CommonUtils.toInt(d.get("battleId"));
        if (d.containsKey("startGenerationTime"))
            startGenerationTime = CommonUtils.toLong(d.get("startGenerationTime"));
        if (d.containsKey("bossChestStatus")) {
            bossChestStatus = CommonUtils.toInt(d.get("bossChestStatus"));
        }
        if (d.containsKey("bossWillResetTime")) {
            bossWillResetTime = CommonUtils.toLong(d.get("bossWillResetTime"));
        }
        // Saved weapons replace the config-built list outright rather than being merged into it.
        if (d.containsKey("weapons")) {
            ArrayList<HashMap<String, Object>> weap = (ArrayList<HashMap<String, Object>>) d.get("weapons");
            weapons = new ArrayList<>();
            for (HashMap<String, Object> w : weap) {
                WeaponStats wp = new WeaponStats(w);
                this.weapons.add(wp);
            }
        }
        if (d.containsKey("uid")) {
            this.uid = String.valueOf(d.get("uid"));
        }
        if (d.containsKey("mBossAward"))
            bossAward = (HashMap<String, Object>) d.get("mBossAward");

        if (d.containsKey("needComplete")) {
            needComplete = CommonUtils.toBoolean(d.get("needComplete"));
        }

        if (d.containsKey("rewardLevel")) {
            rewardLevel = CommonUtils.toInt(d.get("rewardLevel"));
        }
        if (d.containsKey("badgeClicked")) {
            badgeClicked = CommonUtils.toBoolean(d.get("badgeClicked"));
        } else {
            badgeClicked = false;
        }
        if (d.containsKey("eventId")) {
            eventId = CommonUtils.toInt(d.get("eventId"));
        }
        if (d.containsKey("fighters")) {
            fighters = (ArrayList<HashMap<String, Object>>) d.get("fighters");
        }
    }

    /**
     * Keys here must match those read by restore; weapons and fighters are written only when
     * non-null, while uid is written even when null.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> res = new HashMap<>();
        res.put("health", health);
        res.put("uniqId", uniqId);
        res.put("status", status);
        res.put("battleId", battleId);
        res.put("id", bossId);
        res.put("bossWillResetTime", bossWillResetTime);
        res.put("startGenerationTime", startGenerationTime);
        res.put("bossChestStatus", bossChestStatus);
        res.put("mBossAward", bossAward);
        if(weapons!=null) {
            ArrayList<HashMap<String, Object>> wpd = new ArrayList<>();

            for (WeaponStats w : weapons) {
                wpd.add(w.toMap());
            }

            res.put("weapons", wpd);
        }
        res.put("uid", uid);
        res.put("needComplete", needComplete);
        res.put("rewardLevel", rewardLevel);
        res.put("badgeClicked", badgeClicked);
        res.put("eventId", eventId);
        if (fighters != null) {
            res.put("fighters", fighters);
        }

        return res;
    }

    /**
     * A null id leaves both battleId and status unchanged; any other value becomes the battle id
     * and the status becomes BATTLE_STARTED.
     */
    public void applyBattleId(Object bid) {
        if (bid == null)
            return;
        battleId = CommonUtils.toInt(bid);
        setStatus(BATTLE_STARTED);
    }

    public void onClick() {
        if(status == UNKNOWN_STATUS){
            return;
        }

        // For an event battle, clicking marks the event as no longer new; listeners are notified
        // even when no active event is found.
        if(eventId > 0){
            GameEvent event = ServiceLocator.getItemRepository().getActiveEvent(eventId);
            if(event != null)
                event.setNew(false);

            ServiceLocator.getItemRepository().notifyEventsChanged();
        }

        if (ServiceLocator.getSocialService().isRegistered()) {
            if (getStatus() == REGISTRATION) {
                joinBoss();
            } else if(getStatus() == BOSS_FIGHT) {
                // Both times are epoch seconds; with startGenerationTime 1000 and the clock at
                // 1200 the chest time has passed, so at tick 0 the map focuses the boss, otherwise
                // the chest alert opens.
                if (getStartGenerationTime() < System.currentTimeMillis() / 1000 && getStartGenerationTime() > 0) {
                    if (ServiceLocator.getGameController().getTick() == 0) {
                        IslandObject sprite = ServiceLocator.getGameController().getPlayerStats().getObjectManager().findObject(getType());
                        if (sprite != null) {
                            IslandScene.getInstance().getMapLayer().focusObject(sprite);
                        }
                    } else {
                        BossChestAlertDialog.show(BossBattle.this);
                    }
                }else{
                    BossChestAlertDialog.show(BossBattle.this);
                }
            } else {
                // Any other status, such as started or finished, is refreshed from the server
                // before a dialog is chosen.
                proceed();
            }
        } else {
            // An unregistered player is asked to register first; a "registration_window_text"
            // entry in the boss's custom windows replaces the default message.
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String message = IslandGameController.getLocalizedStringById(R.string.not_regist_boss_alert_text);
            String okButtonText = IslandGameController.getLocalizedStringById(R.string.actionSocReg);
            CharSequence cancelButtonText = null;

            ServiceLocator.getUserProfile().getErrorReporter();
            HashMap<String, Object> customWindows = BossManager.getCustomWindows(getId());
            if (customWindows != null && customWindows.containsKey("registration_window")) {
                HashMap<String, Object> winData = (HashMap<String, Object>) customWindows.get("registration_window");
                if (winData.containsKey("registration_window_text")) {
                    message = IslandGameController.getLocalizedString((String) winData.get("registration_window_text"));
                }
            }
            MessageDialog.show(title, message, okButtonText, new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                    IslandNameDialog.show(new IslandNameDialog.Callback() {
                        @Override
                        public void onComplete() {

                            // After registration the same status dispatch runs again, except that
                            // in BOSS_FIGHT the chest alert opens only while bossWillResetTime is
                            // still ahead, and nothing opens otherwise.
                            if (getStatus() == REGISTRATION) {
                                joinBoss();
                            } else if(getStatus() == BOSS_FIGHT) {
                                if (getBossWillResetTime() > System.currentTimeMillis() / 1000)
                                    BossChestAlertDialog.show(BossBattle.this);
                            } else {
                                proceed();

                            }
                        }
                    });
                }
            }, cancelButtonText, null);
        }
    }


    /**
     * Shows a wait window and asks the chat service to join this boss; every callback path
     * dismisses that window first.
     */
    private void joinBoss() {

        BossApi.Callback callback = new BossApi.Callback() {
            @Override
            public void onSuccess(Object result) {
                WindowUtils.dismissPendingWindow();
                HashMap<String, Object> dict = (HashMap<String, Object>) result;
                // A null reply or one carrying "error" goes to the error reporter, and the battle
                // id is left unchanged.
                if (dict == null || dict.containsKey("error")) {
                    ServiceLocator.getUserProfile().getErrorReporter().showError(dict);
                    return;
                }
                
                // A non-empty "data" map carries the server battle id under "bossId"; setBattleId
                // keeps the status as it was, so loadBattleState then fetches the real status.
                if(dict.containsKey("data") && ((HashMap<String, Object>)dict.get("data")).size()>0){
                    int bossBattleId = CommonUtils.toInt(((HashMap<String, Object>)dict.get("data")).get("bossId"));
                    setBattleId(bossBattleId);
                    proceed();
                }else{
                    // With no battle data, the info dialog shows the seconds left in the
                    // bossBattle event.
                    int delta = getRemainingTime();
                    BossInfoDialog.show(BossBattle.this, delta);
                }
            }

            @Override
            public void onFailure() {
                WindowUtils.dismissPendingWindow();
                ServiceLocator.getUserProfile().getErrorReporter().showError((HashMap<String, Object>) null);
            }
        };

        WindowUtils.showQueuedWindow(IslandGameController.getLocalizedStringById(R.string.pleaseWaitText), null);
        ServiceLocator.getChatService().requestJoin(getId(), callback);
    }

    /**
     * Runs the action at once for a registered player; otherwise it shows the same registration
     * prompt as onClick and runs the action only after the name dialog completes.
     */
    private void runIfRegistered(Action action) {

        if (ServiceLocator.getSocialService().isRegistered()) {
            action.run();
        } else {
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String message = IslandGameController.getLocalizedStringById(R.string.not_regist_boss_alert_text);
            String okButtonText = IslandGameController.getLocalizedStringById(R.string.actionSocReg);
            CharSequence cancelButtonText = null;

            ServiceLocator.getUserProfile().getErrorReporter();
            HashMap<String, Object> customWindows = BossManager.getCustomWindows(getId());
            if (customWindows != null && customWindows.containsKey("registration_window")) {
                HashMap<String, Object> winData = (HashMap<String, Object>) customWindows.get("registration_window");
                if (winData.containsKey("registration_window_text")) {
                    message = IslandGameController.getLocalizedString((String) winData.get("registration_window_text"));
                }
            }

            MessageDialog.show(title, message, okButtonText, new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                IslandNameDialog.show(new IslandNameDialog.Callback() {
                    @Override
                    public void onComplete() {

                        action.run();
                    }
                });
                }
            }, cancelButtonText, null);
        }
    }

    private void loadBattleState() {
        // With no battle id there is nothing to query, so the boss is reset locally; because
        // WAITING equals BATTLE_STARTED, a battle in either of those states still sends a request
        // with id 0.
        if (getBattleId() == 0 && getStatus() != WAITING) {
            cancelBattle();
            return;
        }

        WindowUtils.showQueuedWindow(IslandGameController.getLocalizedStringById(R.string.pleaseWaitText), null);
        ServiceLocator.getChatService().requestBattleState(getBattleId(), new BossApi.Callback() {

            @Override
            public void onSuccess(Object result) {
                WindowUtils.dismissPendingWindow();
                // A reply that is not a map is dropped once the wait window has been dismissed.
                if (result instanceof HashMap<?, ?>) {
                    HashMap<String, Object> d = (HashMap<String, Object>) result;
                    if (d.containsKey("error")) {
                        BossApi.showError(d);
                    } else {
                        // The useful state sits under "data" and is merged before the status is
                        // read, so the dispatch below sees the server's status.
                        ServiceLocator.getGameController().resumeAll();
                        d = (HashMap<String, Object>) d.get("data");
                        updateState(d);
                        // Started battles open the battle info and finished or FIGHT battles open
                        // the victory dialog, each after registration; registration shows the
                        // event time left, and BOSS_FIGHT shows the chest alert until
                        // bossWillResetTime passes.
                        if (getStatus() == BATTLE_STARTED) {
                            runIfRegistered(new Action() {
                                @Override
                                public void run() {
                                    BossBattleDialog.fetchBossInfo(BossBattle.this);
                                }
                            });
                        } else if (getStatus() == REGISTRATION) {
                            int delta = getRemainingTime();
                            BossInfoDialog.show(BossBattle.this, delta);
                        } else if (getStatus() == FINISHED_STATE) {
                            runIfRegistered(new Action() {
                                @Override
                                public void run() {
                                    BossVictoryDialog.show(getId(), String.valueOf(getBattleId()), getHealth(), null);
                                }
                            });
                        } else if (getStatus() == BOSS_FIGHT) {
                            if (getBossWillResetTime() > System.currentTimeMillis() / 1000)
                                BossChestAlertDialog.show(BossBattle.this);
                            else
                                ServiceLocator.getGameController().saveAll();
                        }else if (getStatus() == FIGHT) {
                            runIfRegistered(new Action() {
                                @Override
                                public void run() {
                                    BossVictoryDialog.show(getId(), String.valueOf(getBattleId()), getHealth(), null);
                                }
                            });
                        } else
                            ServiceLocator.getGameController().saveAll();
                    }
                }
            }

            @Override
            public void onFailure() {
                WindowUtils.dismissPendingWindow();
                BossApi.showNetworkError();
            }
        });
    }

    /**
     * Every path that refreshes from the server goes through here.
     */
    private void proceed() {
        loadBattleState();
    }

    /**
     * Resets the state, then redraws the boss's map object found by type; that object must be a
     * BossSprite or the cast throws.
     */
    public void cancelBattle() {
        reset();
        IslandObject sprite = ServiceLocator.getGameController().getPlayerStats().getObjectManager().findObject(getType());
        if (sprite != null) {
            ((BossSprite) sprite).updateView();
        }
    }

    public long getBossWillResetTime() {
        return bossWillResetTime;
    }

    /**
     * Returns each fighter's "bossDamage" in list order, for example fighters with 50 and 20 give
     * [50, 20]; fighters must be non-null.
     */
    public int[] getDamages() {
        ArrayList<HashMap<String, Object>> castedDataFighters = fighters;
        int damages[] = new int[fighters.size()];
        for (int i = 0; i < damages.length; i++) {
            damages[i] = CommonUtils.toInt(castedDataFighters.get(i).get("bossDamage"));
        }
        return damages;
    }

    /**
     * Only acts in BOSS_FIGHT, and sets both chest timers from the player's position in the
     * fighters list.
     */
    public void computeRewardTime() {
        if (getStatus() == BOSS_FIGHT) {
            int delayMinute = 1;

            int[] damages = new int[fighters.size()];
            int count = 0;

            for (HashMap<String, Object> dict : fighters) {
                int  damage = CommonUtils.toInt(dict.get("bossDamage"));
                // rewardLevel becomes the index of the current user in fighters, the last match
                // winning; if the user is absent it keeps its previous value, 999 by default.
                if (String.valueOf(dict.get("user_id")).equals(ServiceLocator.getSocialService().getUserId()))
                    this.rewardLevel = count;
                damages[count] = damage;
                count += 1;
            }

            int[] damageStat = getDamages();
            Log.e("Boss", String.valueOf(rewardLevel));
            if (this.rewardLevel < 0)
                this.rewardLevel = 999;
            HashMap<String, Object> bossDesc = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(getId());
            ArrayList<Integer> rewardDelays = (ArrayList<Integer>) bossDesc.get("rewardDuration");
            // The index is clamped to the table: with rewardDuration [60, 120, 300] and
            // rewardLevel 999 the index is 2, giving 300.
            int delay = CommonUtils.toInt(rewardDelays.get(Math.min(this.rewardLevel, rewardDelays.size() - 1)));
            // A zero delay or skipRewardDelay falls back to 1, and the value is added straight to
            // a seconds timestamp, so 300 ends 300 seconds from now.
            if (delay != 0 && !skipRewardDelay)
                delayMinute = delay;
            // updateNextTime sets startGenerationTime first, so both timers are measured from the
            // same moment.
            updateNextTime();
            bossWillResetTime = System.currentTimeMillis() / 1000 + delayMinute;
        }
    }

    public long getStartGenerationTime() {
        return startGenerationTime;
    }

    /**
     * Sets when the chest becomes available, using the same clamped rewardLevel index into
     * rewardInterval; with rewardLevel 0 and [30, 90] it is now plus 30 seconds.
     */
    public void updateNextTime() {
        HashMap<String, Object> bossDesc = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(getId());
        ArrayList<Long> rewardIntervals = (ArrayList<Long>) bossDesc.get("rewardInterval");

        if (this.rewardLevel < 0)
            this.rewardLevel = 999;

        long interval = CommonUtils.toLong(rewardIntervals.get(Math.min(this.rewardLevel, rewardIntervals.size() - 1)));

        long intervalMinute = 5;

        // A zero interval or skipRewardDelay falls back to 5 seconds.
        if (interval != 0 && !skipRewardDelay)
            intervalMinute = interval;
        startGenerationTime = System.currentTimeMillis() / 1000 + intervalMinute;
    }

    public int getBossChestStatus() {
        return bossChestStatus;
    }

    public void setBossChestStatus(int bossChestStatus) {
        this.bossChestStatus = bossChestStatus;
    }


    public ArrayList<HashMap<String, Object>> getFighters() {
        return fighters;
    }

    public int getMaxHealth() {
        return hp;
    }

    public String getUid() {
        return uid;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getWpInvitePicture() {
        return wpInvitePicture;
    }

    public int getMaxFighters() {
        return maxFighters;
    }

    public String getTitle() {
        return title;
    }

    public String getCreateBattleWindowInfoText() {
        return createBattleWindowInfoText;
    }

    public String getStartBattleText() {
        return startBattleText;
    }

    public String getStartBattleResourceText() {
        return startBattleResourceText;
    }

    public Boolean getBadgeClicked() {
        return badgeClicked;
    }

    public void setBadgeClicked(Boolean badgeClicked1) {
        this.badgeClicked = badgeClicked1;
    }

    public ArrayList<HashMap<String, Object>> getBattleCost() {
        return battleCost;
    }

    public boolean isNeedComplete() {
        return needComplete;
    }

    public void setNeedComplete(boolean needComplete) {
        this.needComplete = needComplete;
    }

    public int getHealth() {
        return health;
    }

    public String getExtraAward() {
        return extraAward;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setSkipRewardDelay(boolean skip) {
        this.skipRewardDelay = skip;
    }

    /**
     * Seconds until the active bossBattle event ends, or 0 when no such event is found; the long
     * difference is cast to int.
     */
    public int getRemainingTime(){
        int delta = 0;

        GameEvent event = ServiceLocator.getItemRepository().getActiveEventByName("bossBattle");
        if (event != null) {
            delta = (int) (event.getTimeEnd() - System.currentTimeMillis() / 1000);
        }

        return delta;
    }

    /**
     * The base battle is always available; subclasses narrow this and onClick overrides can check
     * it.
     */
    public boolean isAvailable () { return true; };

    /**
     * Deferred step passed to runIfRegistered so it can run after the registration dialogs.
     */
    private interface Action {
        void run();
    }
}
