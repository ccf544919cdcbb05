/*
 * Models one boss encounter on the island map: init copies the boss's static config from the
 * StaticInfo bosses table into fields, load and save round-trip the player's progress as a flat
 * map, and syncServerData folds server battle progress into the same fields. openWindow is the
 * user entry point; it checks social registration, then, by mStatus, asks BossRequestManager for
 * the active battle or fight progress and opens the matching event, battle, victory or chest
 * window. Once the boss is dead, setTimeBossToReset derives reset and chest times from config
 * arrays indexed by mRewardLevel and stores them as absolute epoch seconds. setDropInfo and
 * getDropInfo keep a first-in-first-out queue of chest awards inside mBossAward, which save
 * persists.
 */
package com.garsanex.android.island.boss;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Weapon;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BattleVictoryWindow;
import com.garsanex.android.island.ui.boss.BattleWindow;
import com.garsanex.android.island.ui.boss.BossChestAlert;
import com.garsanex.android.island.ui.boss.BossEventWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Boss {
    /**
     * Server battle id; reset sets it to 0, and checkStatusRequest skips the server call and
     * resets the boss locally when it is 0 and the status is not 1.
     */
    protected int mBattleId;

    private String mTitle;
    private String mDescription;
    private String mCreateBattleWindowInfoText;
    private String mShortDescription;

    /**
     * Boxed flag; init sets it to false and load falls back to false when "badgeClicked" is
     * absent, so it is not null after either call.
     */
    private Boolean mBadgeClicked;

    private String mStartBattleText;
    private String mStartBattleResourceText;

    protected ArrayList<Weapon> mWeapons;
    /**
     * Only assigned when the config has "battle_cost", so battleCost() returns null for bosses
     * without it.
     */
    private ArrayList<HashMap<String, Object>> mBattleCost;

    private String mPictureAlive;
    private String mPictureDead;
    private String mPictureSmall;

    protected int mHealth;
    protected int mHealthMax;
    protected int mStatus;
    protected String mObjectType;
    private int mBattleType;
    private String mId;
    /**
     * Restored by load from "uniqId" and written back by save; init itself does not read it.
     */
    protected long mUniqId;
    /**
     * When greater than 0, openWindow clears the "new" mark on the active event with this id.
     */
    protected int mEventId;

    private ArrayList<Object> mInvitedFriendsIds;

    protected int mMapIndex;

    /**
     * Server-provided list of fighter maps, read for "bossDamage" and "user_id"; null after reset
     * until load or syncServerData supplies one.
     */
    protected ArrayList<HashMap<String, Object>> mFighters;
    protected String mFightOwnerId;
    protected int mIsPublic;
    private int mMaxFighters;
    private long mDuration;

    protected int mMaxHitCount;
    protected int mHitsCount;

    /**
     * Both times are absolute Unix seconds, compared in openWindow and checkStatusRequest with
     * System.currentTimeMillis() / 1000; 0 means not scheduled.
     */
    protected long mTimeBossWillReset;
    protected long mTimeChestGeneration;
    protected int mBossChestStatus;

    private static String mName;

    /**
     * Holds "chestId" and "award", a list of award lists used as a queue; persisted by save under
     * the key "mBossAward".
     */
    private HashMap<String, Object> mBossAward;

    private boolean mNeedComplete;

    private String awardPrefix;

    /**
     * Index into the config arrays "rewardDuration" and "rewardInterval"; lookups clamp it with
     * Math.min to the last entry, so 999 selects the last entry of any shorter array.
     */
    private int mRewardLevel = 999;

    /**
     * Status codes shared with the server's "status" field and the saved "status" key; openWindow
     * and checkStatusRequest branch on them.
     */
    public static int BOSS_STATUS_READY = 0;
    public static int BOSS_STATUS_FIGHT = 1;
    public static int BOSS_STATUS_REWARD = 2;
    public static int BOSS_STATUS_WIN = 3;
    public static int BOSS_STATUS_DEAD = 4;

    /**
     * init maps config "action_type" onto these: "attack", "cure", "change" (to MAGIC) and
     * "strip"; any other value leaves mBattleType at its default 0, ATTACK.
     */
    public static int BOSS_BATTLE_TYPE_ATTACK = 0;
    public static int BOSS_BATTLE_TYPE_CURE = 1;
    public static int BOSS_BATTLE_TYPE_STRIP = 2;
    public static int BOSS_BATTLE_TYPE_MAGIC = 3;

    public static int BOSS_CHEST_STATUS_WAIT = 0;
    public static int BOSS_CHEST_STATUS_READY = 1;

    public static int BOSS_STATUS_DISABLE = 99;
    /**
     * Read from the config's "customData" map in init; stays false when that map is absent.
     */
    protected boolean mCanFightUntilEnd;

    /**
     * The name must be a key in StaticInfo's bosses table; the config map is cast, given "id" and
     * "uniqId" entries, and then passed to init.
     */
    public Boss(String name, long vId, boolean initWeapons){
        HashMap<String, Object> params = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(name);
        params.put("id", name);
        params.put("uniqId", vId);
        init(params, initWeapons);
    }

    /**
     * Builds the boss from a config map; every String.valueOf call turns a missing key into the
     * text "null" rather than a null reference.
     */
    public void init(HashMap<String, Object> params, boolean initWeapons){
        mId = String.valueOf(params.get("id"));
        mTitle = String.valueOf(params.get("title"));
        mDescription = String.valueOf(params.get("replica"));
        mCreateBattleWindowInfoText = String.valueOf(params.get("createBattleWindowInfoText"));

        mShortDescription = String.valueOf(params.get("short_desc"));
        mStartBattleText = String.valueOf(params.get("startBattleText"));
        mStartBattleResourceText = String.valueOf(params.get("startBattleResourceText"));

        mObjectType = String.valueOf(params.get("object_type"));
        // The map index comes from whichever map is current when the boss is built, not from the
        // config.
        mMapIndex = ServiceLocator.getGameService().getCurrentMapIndex();

        mPictureAlive = String.valueOf(params.get("picture"));
        mPictureDead = String.valueOf(params.get("picture_victory"));
        mPictureSmall = String.valueOf(params.get("wp_invite_picture"));

        mMaxFighters = AndroidHelpers.getIntValue(params.get("max_fighters"));
        mHealthMax = AndroidHelpers.getIntValue(params.get("hp"));

        mMaxHitCount = AndroidHelpers.getIntValue(params.get("hits_per_day"));

        awardPrefix = String.valueOf(params.get("extra_award"));

        pacifistAward = (ArrayList<HashMap<String, Object>>) params.get("pacifist_award");

        // Defaults to "pacifist" and is replaced only when the config has a "pacifistFarm" map;
        // its "rewardType" is then stringified.
        pacifistFarmType = "pacifist";

        if (params.containsKey("pacifistFarm")) {
            pacifistFarmType = String.valueOf(((HashMap<String, Object>)params.get("pacifistFarm")).get("rewardType"));
        }

        setStatus(BOSS_STATUS_READY);

        String boss_type = String.valueOf(params.get("action_type"));
        if (boss_type.equals("attack")) {
            mBattleType = BOSS_BATTLE_TYPE_ATTACK;
        }
        else if (boss_type.equals("cure")) {
            mBattleType = BOSS_BATTLE_TYPE_CURE;
        }
        else if (boss_type.equals("change")) {
            mBattleType = BOSS_BATTLE_TYPE_MAGIC;
        }
        else if (boss_type.equals("strip")) {
            mBattleType = BOSS_BATTLE_TYPE_STRIP;
        }

        mBossChestStatus = BOSS_CHEST_STATUS_WAIT;
        mBadgeClicked = false;

        // With initWeapons false, mWeapons stays null until load receives "weapons"; reset
        // iterates mWeapons without a null check, so it needs the list present.
        if (initWeapons) {
            mWeapons = new ArrayList<Weapon>();

            ArrayList<HashMap<String, Object>> weapons = (ArrayList<HashMap<String, Object>>) params.get("weapons");
            for (HashMap<String, Object> w_params : weapons) {
                Weapon w = new Weapon(w_params);
                mWeapons.add(w);
            }
        }

        // Left unchanged when "battle_cost" is missing.
        if (params.containsKey("battle_cost")) {
            mBattleCost = (ArrayList<HashMap<String, Object>>) params.get("battle_cost");
        }

        // Starts empty so setDropInfo can put keys without a null check; load may replace it with
        // the saved map.
        mBossAward = new HashMap<>();

        // Stage marker set to -2 at init; no other method shown here reads or changes it.
        mEventBossStage = -2;

        if (params.containsKey("customData")) {
            HashMap<String, Object> customData = (HashMap<String, Object>) params.get("customData");
            mCanFightUntilEnd = AndroidHelpers.getBooleanValue(customData.get("canFightUntilEnd"));
        }
    }

    /**
     * objectType is the key used to find this boss's MapObject in the current map's land objects,
     * so changing it changes which object bossReset and openWindow find.
     */
    public void resetType(String type){
        mObjectType = type;
    }

    public String objectType() {
        return mObjectType;
    }

    public long uniqID(){
        return mUniqId;
    }

    public String id() {
        return mId;
    }

    public int mapIndex(){
        return mMapIndex;
    }

    public void setStatus(int status){
        mStatus = status;
    }
    public int status(){
        return mStatus;
    }

    public void setBattleId(int vId){
        mBattleId = vId;
    }
    public int battleId(){
        return mBattleId;
    }

    public ArrayList<Weapon> weapons() {
        return mWeapons;
    }

    /**
     * Partial update: only keys present in params overwrite fields, so a server reply without
     * "fighters" keeps the previous list.
     */
    public void syncServerData(HashMap<String, Object> params)
    {
        if (params.containsKey("duration")){
            mDuration = AndroidHelpers.getIntValue(params.get("duration"));
        }
        if (params.containsKey("status")) {
            setStatus(AndroidHelpers.getIntValue(params.get("status")));
        }
        if (params.containsKey("health")) {
            mHealth = AndroidHelpers.getIntValue(params.get("health"));
        }
        if (params.containsKey("hitsCount")) {
            mHitsCount = AndroidHelpers.getIntValue(params.get("hitsCount"));
        }
        if (params.containsKey("isPublic")) {
            mIsPublic = AndroidHelpers.getIntValue(params.get("isPublic"));
        }
        if (params.containsKey("fighters")) {
            mFighters = (ArrayList<HashMap<String, Object>>) params.get("fighters");
        }
        if (params.containsKey("uid")) {
            mFightOwnerId = String.valueOf(params.get("uid"));
        }
        // Server weapons only update damage and cooldown of weapons already in mWeapons, matched
        // by id; the list is never grown here.
        if (params.containsKey("weapons")) {
            ArrayList<HashMap<String, Object>> serverWeapons = (ArrayList<HashMap<String, Object>>) params.get("weapons");

            for (Object obj : serverWeapons) {
                HashMap<String, Object> weaponData = (HashMap<String, Object>) obj;
                syncServerWeapon(weaponData);
            }
        }
        if (params.containsKey("maxFighters")) {
            mMaxFighters = AndroidHelpers.getIntValue(params.get("maxFighters"));
        }
    }

    /**
     * Every local weapon whose id equals the server id is updated; ids with no local match are
     * ignored, as is a null mWeapons.
     */
    private void syncServerWeapon(HashMap<String, Object> params)
    {
        String id = String.valueOf(params.get("id"));
        int damage = AndroidHelpers.getIntValue(params.get("damage"));
        long coolDown = AndroidHelpers.getLongValue(params.get("cooldown"));
        if (mWeapons != null) {
            for (Weapon w : mWeapons) {
                if (w.id().equals(id)) {
                    w.setDamage(damage);
                    w.setCoolDown(coolDown);
                }
            }
        }
    }

    /**
     * Returns the boss to a fresh READY state with full health and no battle, fighters or chest
     * timers; mRewardLevel, mBossAward, mEventId and mWinCount are left as they are.
     */
    public void reset(){
        mHealth = mHealthMax;
        setStatus(BOSS_STATUS_READY);
        mBattleId = 0;
        mHitsCount = 0;
        mTimeBossWillReset = 0;
        mTimeChestGeneration = 0;
        mBossChestStatus = BOSS_CHEST_STATUS_WAIT;
        mFighters = null;
        mIsPublic = 0;

        for (Weapon w : mWeapons) {
            w.reset();
        }
    }

    /**
     * Restores persisted state; each key is optional except badgeClicked, which falls back to
     * false, and mWinCount, which is read without a containsKey check.
     */
    public void load(HashMap<String, Object> params){
        if (params.containsKey("health")) {
            mHealth = AndroidHelpers.getIntValue(params.get("health"));
        }
        if (params.containsKey("uniqId")) {
            mUniqId = AndroidHelpers.getLongValue(params.get("uniqId"));
        }
        if (params.containsKey("status")) {
            setStatus(AndroidHelpers.getIntValue(params.get("status")));
        }
        if (params.containsKey("battleId")) {
            mBattleId = AndroidHelpers.getIntValue(params.get("battleId"));
        }
        if (params.containsKey("startGenerationTime")) {
            mTimeChestGeneration = AndroidHelpers.getLongValue(params.get("startGenerationTime"));
        }
        if (params.containsKey("bossChestStatus")) {
            mBossChestStatus = AndroidHelpers.getIntValue(params.get("bossChestStatus"));
        }
        if (params.containsKey("bossWillResetTime")) {
            mTimeBossWillReset = AndroidHelpers.getLongValue(params.get("bossWillResetTime"));
        }
        // Unlike syncServerWeapon, this replaces the whole weapon list with new Weapon objects
        // built from the saved maps.
        if (params.containsKey("weapons")) {
            ArrayList<HashMap<String, Object>> weaponsData = (ArrayList<HashMap<String, Object>>) params.get("weapons");
            mWeapons = new ArrayList<Weapon>();
            for (HashMap<String, Object> w_params : weaponsData) {
                Weapon w = new Weapon(w_params);
                mWeapons.add(w);
            }
        }
        if (params.containsKey("uid")) {
            mFightOwnerId = String.valueOf(params.get("uid"));
        }
        // Key name matches the one save writes.
        if (params.containsKey("mBossAward")) {
            mBossAward = (HashMap<String, Object>) params.get("mBossAward");
        }
        if (params.containsKey("needComplete")) {
            mNeedComplete = AndroidHelpers.getBooleanValue(params.get("needComplete"));
        }
        if (params.containsKey("rewardLevel")) {
            mRewardLevel = AndroidHelpers.getIntValue(params.get("rewardLevel"));
        }
        if (params.containsKey("isPacifistAward")) {
            isPacifistAward = AndroidHelpers.getBooleanValue(params.get("isPacifistAward"));
        }
        if (params.containsKey("badgeClicked")) {
            mBadgeClicked = AndroidHelpers.getBooleanValue(params.get("badgeClicked"));
        }
        else {
            mBadgeClicked = false;
        }
        if (params.containsKey("eventId")) {
            mEventId = AndroidHelpers.getIntValue(params.get("eventId"));
        }
        if (params.containsKey("fighters")) {
            mFighters = (ArrayList<HashMap<String, Object>>) params.get("fighters");
        }
        mWinCount = AndroidHelpers.getIntValue(params.get("mWinCount"));
    }

    /**
     * Writes the keys load reads, plus "id"; "weapons" and "fighters" are omitted when their lists
     * are null, while "uid" is written even when null.
     */
    public HashMap<String, Object> save(){
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("health", mHealth);
        params.put("uniqId", mUniqId);
        params.put("status", mStatus);
        params.put("battleId", mBattleId);
        params.put("id", mId);
        params.put("bossWillResetTime", mTimeBossWillReset);
        params.put("startGenerationTime", mTimeChestGeneration);
        params.put("bossChestStatus", mBossChestStatus);
        params.put("mBossAward", mBossAward);

        if (mWeapons != null) {
            ArrayList<HashMap<String, Object>> weaponsData = new ArrayList<HashMap<String, Object>>();
            for (Weapon w : mWeapons) {
                HashMap<String, Object> weaponData = w.save();
                weaponsData.add(weaponData);
            }
            params.put("weapons", weaponsData);
        }
        params.put("uid", mFightOwnerId);
        params.put("needComplete", mNeedComplete);
        params.put("rewardLevel", mRewardLevel);
        params.put("isPacifistAward", isPacifistAward);
        params.put("badgeClicked", mBadgeClicked);
        params.put("eventId", mEventId);
        if (mFighters != null) {
            params.put("fighters", mFighters);
        }
        params.put("mWinCount", mWinCount);
        return params;
    }

    /**
     * A null id is ignored; otherwise the boss enters FIGHT with the given battle id, converted
     * through getIntValue.
     */
    public void joinToBattle(Object battleId){
        if (battleId == null)
            return;
        mBattleId = AndroidHelpers.getIntValue(battleId);
        setStatus(BOSS_STATUS_FIGHT);
    }

    /**
     * Does nothing for a disabled boss; otherwise clears the linked event's new mark and routes by
     * registration and status.
     */
    public void openWindow()
    {
        if (mStatus == BOSS_STATUS_DISABLE)
            return;

        if (mEventId > 0) {
            Event e = ServiceLocator.getEvents().getActiveEventByID(mEventId);
            if (e != null)
                e.setIsNew(false);
            ServiceLocator.getEvents().notifyEvents();
        }

        // Registered players go by status: READY looks for an existing battle, DEAD shows the
        // chest or scrolls to it, and any other status fetches fight progress.
        if (ServiceLocator.getSocial().isPlayerRegistered()){
            if (status() == BOSS_STATUS_READY){
                checkOldBattlesAndOpenWindow();
            }
            else if (status() == BOSS_STATUS_DEAD){
                // The chest is due when its generation time is set and already past; for example,
                // with generation at 1000 and now at 1200, on map index 0 the view scrolls to the
                // boss object, and on other maps the chest alert is shown.
                if (timeChestGeneration() < System.currentTimeMillis() / 1000 && timeChestGeneration() > 0) {
                    if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
                        MapObject bossObject = ServiceLocator.getGameService().getCurrentMap().getLandObjects().get(objectType());
                        if (bossObject != null)
                            MainScene.instance().getMapLayer().scrollTo(bossObject);
                    }
                    else {
                        BossChestAlert.show(this);
                    }
                }
                else {
                    BossChestAlert.show(this);
                }
            }
            else {
                checkStatusAndOpenWindow();
            }
        }
        else {
            // Unregistered players get an alert whose message can be replaced per boss by
            // "registration_window_text", looked up as a string resource name.
            String title = Game.getStringById(R.string.warningTitleText);
            String message = Game.getStringById(R.string.not_regist_boss_alert_text);
            HashMap<String, Object> params = ServiceLocator.getProfileState().getBossManager().getCustomeWindowsData(id());
            if (params != null && params.containsKey("registration_window")) {
                HashMap<String, Object> regParam = (HashMap<String, Object>) params.get("registration_window");
                if (regParam.containsKey("registration_window_text")) {
                    message = Game.getStringById((String) regParam.get("registration_window_text"));
                }
            }
            String buttonTitle = Game.getStringById(R.string.actionSocReg);
            AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    RegisterWindow.show(new RegisterWindow.RegisterListener() {
                        @Override
                        public void showWindow() {
                            // After registration the status branches run again, but for DEAD the
                            // chest alert appears only while the reset time is still in the
                            // future.
                            if (status() == BOSS_STATUS_READY){
                                checkOldBattlesAndOpenWindow();
                            }
                            else if (status() == BOSS_STATUS_DEAD){
                                if (timeBossWillReset() > System.currentTimeMillis() / 1000){
                                    BossChestAlert.show(Boss.this);
                                }
                            }
                            else {
                                checkStatusAndOpenWindow();
                            }
                        }
                    });
                }
            };
            AlertLayer.showAlert(title, message, buttonTitle, listener, null, null);
        }
    }

    /**
     * Asks the server whether the player already has an active battle with this boss; a blocking
     * wait window is shown first and hidden in both callbacks.
     */
    private void checkOldBattlesAndOpenWindow()
    {
        BossRequestManager.BossRequestDelegate delegate = new BossRequestManager.BossRequestDelegate() {
            @Override
            public void onSuccess(Object data) {
                WindowUtils.hideBlockWindow();

                HashMap<String, Object> result = (HashMap<String, Object>) data;
                if (result == null || result.containsKey("error")) {
                    ServiceLocator.getProfileState().getBossManager().handleError(result);
                }
                else {
                    // A non-empty "data" map means a battle exists; its "bossId" becomes mBattleId
                    // and fight progress is fetched. Otherwise the event window opens with the
                    // seconds left in the boss event.
                    if (result.containsKey("data") && ((HashMap<String, Object>) result.get("data")).size() > 0) {
                        int battleId = AndroidHelpers.getIntValue(((HashMap<String, Object>) result.get("data")).get("bossId"));
                        setBattleId(battleId);
                        checkStatusAndOpenWindow();
                    }
                    else {
                        int leftTime = getLeftTimeForBossEvent();
                        BossEventWindow.show(Boss.this, leftTime);
                    }
                }
            }

            @Override
            public void onError() {
                WindowUtils.hideBlockWindow();

                ServiceLocator.getProfileState().getBossManager().handleError(null);
            }
        };

        WindowUtils.showBlockWindow(Game.getStringById(R.string.pleaseWaitText), null);

        ServiceLocator.getBossRequestManager().requestUserActiveBattle(id(), delegate);
    }

    /**
     * Callback run once the player is registered, either at once or after the registration window.
     */
    private interface onRegisterDelegate {
        public void delegate();
    };

    /**
     * Runs the delegate directly when registered; otherwise shows the registration alert and runs
     * it from the RegisterWindow listener.
     */
    private void isPlayerOpen(final onRegisterDelegate delegate)
    {
        if (ServiceLocator.getSocial().isPlayerRegistered()){
            delegate.delegate();
        }
        else {
            String title = Game.getStringById(R.string.warningTitleText);
            String message = Game.getStringById(R.string.not_regist_boss_alert_text);
            HashMap<String, Object> params = ServiceLocator.getProfileState().getBossManager().getCustomeWindowsData(id());
            if (params!= null && params.containsKey("registration_window")){
                HashMap<String, Object> regParam = (HashMap<String, Object>) params.get("registration_window");
                if (regParam.containsKey("registration_window_text")) {
                    message = Game.getStringById((String) regParam.get("registration_window_text"));
                }
            }

            String buttonTitle = Game.getStringById(R.string.actionSocReg);
            AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    RegisterWindow.show(new RegisterWindow.RegisterListener() {
                        @Override
                        public void showWindow() {
                            delegate.delegate();
                        }
                    });
                }
            };
            AlertLayer.showAlert(title, message, buttonTitle, listener, null, null);
        }
    }

    /**
     * Fetches progress of mBattleId from the server, syncs it into this boss, and opens the window
     * that fits the returned status.
     */
    private void checkStatusRequest()
    {
        // No battle id means nothing to ask for, so the boss is reset locally and its map badge is
        // removed.
        if (battleId() == 0 && status() != BOSS_CHEST_STATUS_READY){
            bossReset();
            return;
        }

        WindowUtils.showBlockWindow(Game.getStringById(R.string.pleaseWaitText), null);

        BossRequestManager.BossRequestDelegate delegate = new BossRequestManager.BossRequestDelegate() {
            @Override
            public void onSuccess(Object data) {
                WindowUtils.hideBlockWindow();

                if (data instanceof HashMap) {
                    HashMap<String, Object> result = (HashMap<String, Object>) data;
                    if (result.containsKey("error") == true) {
                        BossRequestManager.errorHandling(result);
                        return;
                    }

                    // Periodic boss updates stop while a reply is handled; they restart only in
                    // the DEAD branch with an expired reset time and for unlisted statuses.
                    ServiceLocator.getGameService().stopBossUpdate();

                    // syncServerData runs before the status checks below, so they see the status
                    // the server just sent.
                    HashMap<String, Object> battle = (HashMap<String, Object>) result.get("data");
                    syncServerData(battle);

                    if (status() == BOSS_STATUS_FIGHT) {
                        isPlayerOpen(new onRegisterDelegate() {
                            @Override
                            public void delegate() {
                                BattleWindow.show(Boss.this);
                            }
                        });
                    } else if (status() == BOSS_STATUS_READY) {
                        int leftTime = getLeftTimeForBossEvent();
                        BossEventWindow.show(Boss.this, leftTime);
                    } else if (status() == BOSS_STATUS_REWARD) {
                        isPlayerOpen(new onRegisterDelegate() {
                            @Override
                            public void delegate() {
                                BattleVictoryWindow.show(id(), String.valueOf(battleId()), currentHp(), null);
                            }
                        });
                    } else if (status() == BOSS_STATUS_DEAD) {
                        // A dead boss whose reset time is still ahead shows the chest alert; once
                        // that time has passed, boss updates resume.
                        if (timeBossWillReset() > System.currentTimeMillis() / 1000) {
                            BossChestAlert.show(Boss.this);
                        }
                        else {
                            ServiceLocator.getGameService().startBossUpdate();
                        }
                    }
                    else if (status() == BOSS_STATUS_WIN) {
                        isPlayerOpen(new onRegisterDelegate() {
                            @Override
                            public void delegate() {
                                BattleVictoryWindow.show(id(), String.valueOf(battleId()), currentHp(), null);
                            }
                        });
                    }
                    else {
                        ServiceLocator.getGameService().startBossUpdate();
                    }
                }
            }

            @Override
            public void onError() {
                WindowUtils.hideBlockWindow();

                BossRequestManager.showNetworkError();
            }
        };

        ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(battleId(), delegate);
    }

    private void checkStatusAndOpenWindow()
    {
        checkStatusRequest();
    }

    /**
     * Clears state via reset and removes the badge from the map object keyed by objectType, which
     * must be a BossPerson when present.
     */
    public void bossReset(){
        reset();

        MapObject object = ServiceLocator.getGameService().getCurrentMap().getLandObjects().get(objectType());
        if (object != null) {
            ((BossPerson)object).removeBadge();
        }
    }

    public long timeBossWillReset() {
        return mTimeBossWillReset;
    }

    /**
     * Returns each fighter's "bossDamage" in list order; requires mFighters to be non-null.
     */
    public int[] getDamageByAllFighters()
    {
        int count = mFighters.size();
        int damageArray[] = new int[count];
        for (int index = 0; index < count; index++){
            HashMap<String, Object> dtr = mFighters.get(index);
            damageArray[index] = AndroidHelpers.getIntValue(dtr.get("bossDamage"));
        }
        return damageArray;
    }

    /**
     * Sorts the caller's array in place ascending and returns a rank from the top: damages
     * {50,10,30} with myDamage 30 sort to {10,30,50}, index 1, rank 3-1=2. Ties take the first
     * match, giving the larger rank, and a missing value yields length-1.
     */
    public static int myLevel(int []damageByAllFighters, int myDamage){
        Arrays.sort(damageByAllFighters);

        for (int index = 0; index < damageByAllFighters.length; index++){
            if (myDamage == damageByAllFighters[index])
                return damageByAllFighters.length - index;
        }
        return damageByAllFighters.length - 1;
    }

    /**
     * Only acts on a dead boss; mRewardLevel becomes the player's 0-based position in mFighters,
     * matched by "user_id" against myRealPlayerId, and keeps its previous value if the player is
     * not listed.
     */
    public void setTimeBossToReset(){
        if (status() != BOSS_STATUS_DEAD)
            return;

        int index = 0;
        int []damageByAllFighters = new int[mFighters.size()];
        ArrayList<HashMap<String, Object>> fight = mFighters;
        for(HashMap<String, Object> fighter: fight ){
            int damage = AndroidHelpers.getIntValue(fighter.get("bossDamage"));
            if (String.valueOf(fighter.get("user_id")).equals(ServiceLocator.getSocial().myRealPlayerId())) {
                mRewardLevel = index;
            }
            damageByAllFighters[index] = damage;
            index++;
        }

        getDamageByAllFighters();

        Log.e("Boss", String.valueOf(mRewardLevel));

        if(mRewardLevel < 0){
            mRewardLevel = 999;
        }

        // Pacifist awards use the single "rewardDuration" of "pacifistFarm"; otherwise the
        // per-level array is used, e.g. level 1 with {3600,7200,10800} gives 7200 and level 999
        // gives 10800.
        HashMap<String, Object> boss = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(id());
        long timeToReset = 0;
        if (isPacifistAward) {
            HashMap<String, Object> pacifist = (HashMap<String, Object>) boss.get("pacifistFarm");
            if (pacifist != null) {
                timeToReset = AndroidHelpers.getLongValue(pacifist.get("rewardDuration"));
            }
        }
        else {
            ArrayList<Object> bossRewardDuration = (ArrayList<Object>) boss.get("rewardDuration");
            timeToReset = AndroidHelpers.getLongValue(bossRewardDuration.get(Math.min(mRewardLevel, bossRewardDuration.size() - 1)));
        }

        // A zero or missing duration becomes 1 second, so the reset time is always later than now.
        if (timeToReset == 0) {
            timeToReset = 1;
        }

        // The chest time is computed before the reset time, both from the same mRewardLevel and
        // pacifist flag.
        setTimeChestGeneration();

        mTimeBossWillReset = System.currentTimeMillis() / 1000 + timeToReset;
    }

    public long timeChestGeneration(){
        return mTimeChestGeneration;
    }

    /**
     * Sets the chest time to now plus the configured interval, e.g. "rewardInterval" {600,1200}
     * with level 0 gives now+600; zero or missing becomes 5 seconds.
     */
    public void setTimeChestGeneration()
    {
        if(mRewardLevel < 0){
            mRewardLevel = 999;
        }

        HashMap<String, Object> boss = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(id());
        long timeToChestGeneration = 0;
        // With the pacifist flag set but no "pacifistFarm" in config, the interval stays 0 and the
        // 5-second fallback applies.
        if (isPacifistAward) {
            HashMap<String, Object> pacifist = (HashMap<String, Object>) boss.get("pacifistFarm");
            if (pacifist != null) {
                timeToChestGeneration = AndroidHelpers.getLongValue(pacifist.get("rewardInterval"));
            }
        }
        else {
            ArrayList<Object> bossRewardInterval = (ArrayList<Object>) boss.get("rewardInterval");
            timeToChestGeneration = AndroidHelpers.getLongValue(bossRewardInterval.get(Math.min(mRewardLevel, bossRewardInterval.size() - 1)));
        }

        if (timeToChestGeneration == 0) {
            timeToChestGeneration = 5;
        }

        mTimeChestGeneration = System.currentTimeMillis() / 1000 + timeToChestGeneration;
    }

    public int bossChestStatus(){
        return mBossChestStatus;
    }

    public void setBossChestStatus(int status)
    {
        mBossChestStatus = status;
    }

    public ArrayList<HashMap<String, Object>> getFighters() {
        return mFighters;
    }

    public int getMaxHP(){
        return mHealthMax;
    }

    public int isPublic(){
        return mIsPublic;
    }

    protected int mEventBossStage;

    public void setPublic(int type){
        mIsPublic = type;
    }

    public String fightOwnerId() {
        return mFightOwnerId;
    }

    public String getShortDescription(){
        return mShortDescription;
    }

    public String getPictureName()
    {
        return mPictureAlive;
    }

    public String getDeadPictureName()
    {
        return mPictureDead;
    }

    public String getSmallPictureName()
    {
        return mPictureSmall;
    }

    public int getMaxFighters() {
        return mMaxFighters;
    }

    public void setMaxFighters(int count) {
        mMaxFighters = count;
    }

    public String title() {
        return mTitle;
    }

    public String createWindowText() {
        return mCreateBattleWindowInfoText;
    }

    public String startBattleText() {
        return mStartBattleText;
    }

    public String startBattleResourceText() {
        return mStartBattleResourceText;
    }

    public Boolean badgeClicked() {
        return mBadgeClicked;
    }

    public void setBadgeClicked(Boolean clicked) {
        mBadgeClicked = clicked;
    }

    public ArrayList<HashMap<String, Object>> battleCost() {
        return mBattleCost;
    }

    public boolean needComplete() {
        return mNeedComplete;
    }

    public void setNeedComplete(boolean need) {
        mNeedComplete = need;
    }

    public int currentHp(){
        return mHealth;
    }

    public String getAwardPrefix(){
        return awardPrefix;
    }

    protected boolean isPacifistAward = false;

    private ArrayList<HashMap<String, Object>> pacifistAward;
    private String pacifistFarmType;
    protected int mWinCount;

    public ArrayList<HashMap<String, Object>> getPacifistAward(){
        return pacifistAward;
    }

    public String getPacifistFarmType(){
        return pacifistFarmType;
    }

    /**
     * Appends one award list to the queue and overwrites "chestId", so all queued awards share the
     * last chest id given.
     */
    public void setDropInfo(String chestId, ArrayList<HashMap<String, Object>> award){
        mBossAward.put("chestId", chestId);
        ArrayList<ArrayList<HashMap<String, Object>>> awardArray;
        if (mBossAward.get("award") != null){
            awardArray = (ArrayList<ArrayList<HashMap<String, Object>>>)mBossAward.get("award");
            awardArray.add(award);
        }
        else {
            awardArray = new ArrayList<ArrayList<HashMap<String, Object>>>();
            awardArray.add(award);
        }
        mBossAward.put("award", awardArray);
    }

    /**
     * Pops the oldest award as a shallow clone together with the current chestId, and returns null
     * when the queue is empty or missing.
     */
    public HashMap<String, Object> getDropInfo(){
        HashMap<String, Object> dropInfo = new HashMap<>();
        Object award = new Object();
        ArrayList<Object> awardArray;
        awardArray = (ArrayList<Object>)mBossAward.get("award");
        if (awardArray != null && awardArray.size() > 0){
            // If the first entry is not an ArrayList, a bare Object is returned as the award and
            // the queue is left unchanged.
            if (awardArray.get(0) instanceof ArrayList){
                award = ((ArrayList<?>) awardArray.get(0)).clone();
                awardArray.remove(0);
                mBossAward.put("award", awardArray);
            }
            dropInfo.put("award", award);
            dropInfo.put("chestId", mBossAward.get("chestId"));
            return dropInfo;
        }
        return null;
    }

    public void setEventId(int eventId){
        mEventId = eventId;
    }

    public void setIsPacifistAward(boolean isPacifistAward){
        this.isPacifistAward = isPacifistAward;
    }

    public boolean getIsPacifistAward(){
        return this.isPacifistAward;
    }

    /**
     * The base class always reports the event stage as enabled.
     */
    public boolean eventStageEnable(){
        return true;
    }

    /**
     * Seconds until the active "bossBattle" event ends, e.g. timeEnd 5000 at now 4400 gives 600; 0
     * when no such event is active, and negative if timeEnd is already past.
     */
    public int getLeftTimeForBossEvent() {
        Event e = ServiceLocator.getEvents().getActiveEventByType("bossBattle");
        int timeLeft = 0;
        if (e != null){
            timeLeft = (int)(e.timeEnd() - System.currentTimeMillis() / 1000);
        }
        return timeLeft;
    }

    /**
     * The count is persisted by save under "mWinCount".
     */
    public void incWinCount() {
        mWinCount += 1;
    }

    public int getWinCount() {
        return mWinCount;
    }

    public boolean getCanFightUntilEnd() {
        return mCanFightUntilEnd;
    }
}
