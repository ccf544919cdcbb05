/*
 * Holds the player's mutable profile: experience and level, three money balances, action, minigame
 * and per-status PvP energy with their refill timers, flag bits, social ids, chest pursuit points,
 * and the resource, warehouse, blueprint, buff, gift box, boss and pack managers. The constructor
 * builds the managers from configuration values, registers the instance with ServiceLocator and
 * subscribes to the "NotifyGameUpdated" event. getSaveData flattens all of it into one map, and
 * load reads the same keys back, filling in defaults where a key is absent. Changes to experience
 * and to the first two balances are passed to the CheatDetector, and crossing a level threshold
 * runs onLevelUp, which pays level bonuses, refills action energy and notifies analytics and game
 * systems. Every energy pool follows one pattern: add a delta, clamp between zero and the maximum,
 * stop the refill timer at the maximum and start it below.
 */
package com.garsanex.android.island.player;

import android.content.Context;
import android.util.Log;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CheatDetector;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.FlurryHelper;
import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.InstallationId;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.BuffManager;
import com.garsanex.android.island.GiftBoxManager;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.LevelUpDialog;
import com.garsanex.android.island.PackManager;
import com.garsanex.android.island.PointSource;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.WarehouseController;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.referrer.ReferrerReporter;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.social.TwitterManager;
import com.garsanex.android.island.social.VkManager;
import com.garsanex.android.island.util.Analytics;
import com.garsanex.android.island.util.CollectionUtils;
import com.tracking.sdk.events.social.LogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlayerState implements UserProfile {
    /**
     * Static, so one value is shared by every PlayerState instance, yet it is still written into
     * and read from each save map under "mEnigmaBoxIsActive". isNewUser clears it whenever bit 1
     * of flags is set.
     */
    public static boolean enigmaBoxActive = false;
    /**
     * Written only by setRecordTime and load and read only by getSaveData; no other logic here
     * uses it.
     */
    public long lastGamerTime;
    /**
     * Total accumulated experience. A level-up does not reset it. load recomputes level from it
     * against expThresholds, and setTimestamp raises level from it.
     */
    private volatile long experience;
    /**
     * Read by getLastLogin and isExpired; changed by setTimestampFlag, which receives level
     * bonuses and social coins as well as ordinary spending.
     */
    private volatile long money1;
    /**
     * Read by getCreatedAt and isRecent; changed by setTimeFlag, which receives piastres level
     * bonuses and social registration coins.
     */
    private volatile long money2;
    /**
     * Only saved, loaded and reset here. A save without it starts from bucksInNewGame.
     */
    private volatile long money3;
    /**
     * Starts at 1 after resetToNewGame. It can reach expThresholds.size(), where getBestTime
     * returns 0 and getRatio returns 1.
     */
    private volatile int level;
    /**
     * Kept between 0 and getPlayTime() by markSeen; energyTimer refills it.
     */
    private volatile long actionEnergy;
    /**
     * Kept between 0 and getStartTime(), which is 15, by setCreatedAt; minigameEnergyTimer refills
     * it.
     */
    private volatile long minigameEnergy;

    /**
     * Current PvP energy for each status key of the pvpEnergy configuration. setIntField writes
     * Integer values, and getIntByName reads them back through CommonUtils.toInt.
     */
    private volatile HashMap<String, Object> pvpEnergyValues = new HashMap<String, Object>();

    private EnergyRefillTimer energyTimer;
    private FixedEnergyTimer minigameEnergyTimer;
    /**
     * One ItemRefillTimer for each key of the pvpEnergy configuration, created in the constructor.
     * load restores only the timers whose keys already exist here.
     */
    private HashMap<String, ItemRefillTimer> pvpEnergyTimers;

    private PackManager content;

    private ResourceManager resources;

    private BlueprintManager blueprints;
    private WarehouseController warehouse;

    /**
     * Bit set read through getFlags and getState. Bits 512, 256 and 2048 mark Facebook, Twitter
     * and VK registration (see sync, refresh and clearProfile). Bits 64, 32 and 16 are set when
     * the CheatDetector rejects an experience, money1 or money2 change. getFlags itself sets bit
     * 1.
     */
    private int flags;
    private BuffManager buffs;
    private GiftBoxManager giftBox;
    private BossManager bosses;

    /**
     * Per-level bonus lists parsed from settings strings. onLevelUp credits bucksBonuses to money1
     * through getTimestampAt and piastresBonuses to money2 through getTimeAt.
     */
    private ArrayList<Integer> bucksBonuses;
    private ArrayList<Integer> piastresBonuses;

    /**
     * Saved, loaded and zeroed on reset, and exposed only by the deprecated getLegacyId. Points
     * kept per key live in chestPursuitPointsMap.
     */
    private volatile long chestPursuitPoints;

    private HashMap<String,Object> chestPursuitPointsMap;

    /**
     * Entry i is the total experience at which level i+1 begins: setTimestamp and getIntAt step
     * the level up while experience is at least the entry at the current level. Every read casts
     * the entry to Integer.
     */
    ArrayList<Object> expThresholds;
    /**
     * loadConfig builds these schedules with ChestScheduleBuilder. load compares the player's
     * experience against them to set the random event collect and repair achievement counters.
     */
    private ArrayList<Integer> randomEventCollectAmounts;
    private ArrayList<Integer> randomEventRepairAmounts;

    /**
     * These checkbox states are only saved and loaded here; setActive additionally writes
     * levelUpTwitterChecked.
     */
    public boolean levelUpFacebookChecked;
    public boolean levelUpTwitterChecked;
    public boolean levelUpVKChecked;

    public boolean congratulationFacebookChecked;
    public boolean congratulationTwitterChecked;

    /**
     * Kept in a field so the listener object registered with the EventBus stays referenced by this
     * profile.
     */
    private EventListener notifyGameUpdatedListener;
    /**
     * Parsed in loadConfig; nothing else in this class reads it.
     */
    private ArrayList<Integer> marathonLevelKoefs;

    public String facebookUserId = null;
    public String twitterUserId = null;
    public String facebookAppUserId = null;
    /**
     * Returned by getAttributes, saved and loaded as a whole, and emptied by resetToNewGame.
     */
    private HashMap<String, Object> socialGroups;

    /**
     * init generates it when a loaded map has no "saveID"; getName returns it.
     */
    private String saveId;
    /**
     * Exposed as isLoggedIn and setEnabled, and saved under "release".
     */
    private boolean releaseFlag;
    /**
     * Exposed as isPremium and setMuted, and saved under "secondIslandValidFlag".
     */
    private volatile boolean secondIslandValid;


    public PlayerState() {
        flags = 0;

        // The cast requires the settings value under "expArray" to be a list whose entries are
        // Integer, because level code casts each entry.
        expThresholds = (ArrayList<Object>) ServiceLocator.getSettingsReader().a("expArray");
        // Registered early because applyMapWithFlag, getStringField and getFlags reach the profile
        // through ServiceLocator.getUserProfile() rather than through this.
        ServiceLocator.setUserProfile(this);

        // Builds the random event schedules and marathon coefficients that load later uses.
        loadConfig();

        chestPursuitPointsMap = new HashMap<String,Object>();
        socialGroups = new HashMap<String, Object>();

        resources = new ResourceManager();

        energyTimer = new EnergyRefillTimer();
        minigameEnergyTimer = new FixedEnergyTimer();

        // Creates one refill timer per PvP status key. The same key set later drives the default
        // and missing values in load and resetToNewGame.
        HashMap<String,Object> pvpEnergy = (HashMap<String,Object>)ServiceLocator.getSettingsReader().a("pvpEnergy");
        Set<String> keys = pvpEnergy.keySet();
        pvpEnergyTimers = new HashMap<String,ItemRefillTimer>();
        for(String key : keys){
            ItemRefillTimer timer = new ItemRefillTimer(key);
            pvpEnergyTimers.put(key, timer);
        }

        blueprints = new BlueprintManager();
        warehouse = new WarehouseController();
        // The warehouse is published through ServiceLocator and starts with two cells.
        ServiceLocator.setWarehouse(warehouse);
        warehouse.setCellCount(2);
        buffs = new BuffManager();
        giftBox = new GiftBoxManager();
        bosses = new BossManager();

        bucksBonuses = CommonUtils.parseIntList((String)ServiceLocator.getSettingsReader().a("bucksBonuses"));
        piastresBonuses = CommonUtils.parseIntList((String)ServiceLocator.getSettingsReader().a("piastresBonuses"));

        content = new PackManager();

        // The anonymous listener forwards every "NotifyGameUpdated" event to onNotifyGameUpdated.
        notifyGameUpdatedListener = new EventListener("NotifyGameUpdated") {
            @Override
            public void onEvent(Object sender, Object data) {
                onNotifyGameUpdated();
            }
        };

        EventBus.getInstance().addListener(notifyGameUpdatedListener);
    }

    /**
     * Grants one roll_energy_20 while the value returned by getGameController().h().e() is below
     * 93. It then raises any negative enchant item count back to zero, calls the controller's J()
     * and d(true), and clears the enchant_energy_increase_1 cert count.
     */
    protected void onNotifyGameUpdated() {
		long level = ServiceLocator.getGameController().h().e();
        if( level < 93 )
            this.resources.addResource("roll_energy_20", 1);

        ArrayList<HashMap<String, Object>> enchantItems = this.resources.getEnchantItems();
        for (HashMap<String, Object> item : enchantItems) {
            // Only the first key of each enchant item map is used, so each map is expected to hold
            // one key. With several keys, the choice depends on HashMap order.
            String key = (String)item.keySet().toArray()[0];
            long cnt = this.resources.getResourceCount(key);
            // A negative count is offset exactly, so a count of -3 receives +3 and ends at 0. Zero
            // and positive counts are left alone.
            if( cnt < 0 )
                this.resources.addResource(key, -cnt);
        }

        ServiceLocator.getGameController().J();
        ServiceLocator.getGameController().d(true);
        resetEnchantEnergyIncrease();
    }

    private void resetEnchantEnergyIncrease(){

        // When the cert count is nonzero, its negated value is passed to removeCert; a count of 2
        // is passed as -2.
        int cnt = (int)this.resources.getCertCount("enchant_energy_increase_1");
        if(cnt != 0)
            this.resources.removeCert("enchant_energy_increase_1", -cnt);
    }

    /**
     * Adds one of each default roll item. resetToNewGame calls it after resources.reset().
     */
    protected void resetDefaultRolls() {
        resources.addResource("roll_profit_1", 1);
        resources.addResource("roll_economy_1", 1);
        resources.addResource("roll_time_1", 1);
        resources.addResource("roll_energy_20", 1);
    }

    /**
     * The key names here must match those read in load. Keys such as "getBosses", "mEnergyTimer"
     * and "saveID" are spelled exactly as load expects, so renaming only one side loses that data
     * on the next load.
     */
    public HashMap<String, Object> getSaveData() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("money1", money1);
        map.put("money2", money2);
        map.put("money3", money3);
        map.put("exp", experience);
        map.put("level", level);
        map.put("actionEnergy", actionEnergy);
        map.put("minigameEnergy", minigameEnergy);
        // The live pvpEnergyValues map is put into the save map itself, not a copy.
        map.put("pvp_energy", pvpEnergyValues);

        map.put("resources", resources.saveState());
        map.put("warehouse", warehouse.save());
        map.put("buffs", buffs.getState());
        map.put("giftBox", giftBox.toMap());
        map.put("getBosses", bosses.getSaveData());

        map.put("flags", flags);
        map.put("secondIslandValidFlag", secondIslandValid);

        map.put( "saveID", saveId );
        map.put("release", this.releaseFlag);

        map.put("levelUpFacebookChecked", levelUpFacebookChecked);
        map.put("levelUpTwitterChecked", levelUpTwitterChecked);
        map.put("levelUpVKChecked", levelUpVKChecked);

        map.put("congratulationFacebookChecked", congratulationFacebookChecked);
        map.put("congratulationTwitterChecked", congratulationTwitterChecked);

        // PvP timers are nested one level deeper, keyed by status, to match the restore loop in
        // load.
        HashMap<String,Object> pvpTimers = new HashMap<String,Object>();
        for(String key : pvpEnergyTimers.keySet())
            pvpTimers.put(key, pvpEnergyTimers.get(key).toMap());
        map.put( "mPvPEnergyTimer", pvpTimers );

        map.put("mEnergyTimer", energyTimer.toMap());
        map.put("mMinigameEnergyTimer", minigameEnergyTimer.toMap());

        map.put("content", content.getPacksState());
        map.put("blueprintParts", blueprints.serializeItems());

        map.put("chestpursuit_points", chestPursuitPoints);
        map.put("mChestPursuitPointsMap",chestPursuitPointsMap);

        map.put("facebookUserId", facebookUserId);
        // The app user id is written only when it is set, so loading such a save leaves
        // facebookAppUserId unchanged.
        if( facebookAppUserId != null )
            map.put("_facebookAppUserID",facebookAppUserId);

        map.put("twitterUserId", twitterUserId);
        map.put("socialGroups",socialGroups);

        map.put("mEnigmaBoxIsActive",enigmaBoxActive);
        map.put("mLastGamerTime", lastGamerTime);

        // GameTimer adds its own entries to the same map, and GameTimer.load reads them back from
        // it.
        GameTimer timer = GameTimer.getInstance();
        timer.save(map);

        return map;
    }

    /**
     * Money is read before experience because loadExperience may call onLevelUp, which adds level
     * bonuses to money1 and money2. Reading money afterwards would overwrite those bonuses.
     */
    public void load(HashMap<String, Object> map) {
        // A save without an id gets a new one from init.
        if( map.containsKey("saveID") ){
            saveId = (String)map.get("saveID");
        }
        else
            init(org.cocos2d.h.c.a);

        loadMoney(map);
        loadExperience(map);

        // actionEnergy is read after loadExperience, so a saved value replaces any refill that a
        // level-up during loading made through clearCache. A save without it starts with full
        // energy from getPlayTime().
        if (map.containsKey("actionEnergy"))
            actionEnergy = CommonUtils.toLong(map.get("actionEnergy"));
        else
            actionEnergy = getPlayTime();

        // A save without minigame energy starts it at getStartTime(), which is 15.
        if (map.containsKey("minigameEnergy"))
            minigameEnergy = CommonUtils.toLong(map.get("minigameEnergy"));
        else
            minigameEnergy = getStartTime();

        HashMap<String,Object> pvpEnergy = (HashMap<String,Object>)ServiceLocator.getSettingsReader().a("pvpEnergy");
        Set<String> keys = pvpEnergy.keySet();
        // Saved values are kept. Statuses added to the configuration since the save get their
        // maximum, and statuses in the save but not in the configuration stay in the map.
        if (map.containsKey("pvp_energy")) {

            pvpEnergyValues = (HashMap<String, Object>) map.get("pvp_energy");

            ArrayList<String> omittedKeys = new ArrayList<String>();
            for(String key : keys){
                if( !pvpEnergyValues.containsKey(key) )
                    omittedKeys.add(key);
            }

            for(int i=0; i<omittedKeys.size(); ++i)
                pvpEnergyValues.put(omittedKeys.get(i), getMaxPvpEnergy(omittedKeys.get(i)));
        }
        else
            pvpEnergyValues = getDefaultPvpEnergy();

        if (map.containsKey("resources"))
            resources.loadState((HashMap<String, Object>) map.get("resources"));
        // Older saves kept the warehouse inside the "map0" instance of the map returned by the
        // game controller's s(). It is loaded from there, and the entry is then removed from that
        // instance.
        if (map.containsKey("warehouse")) {
            warehouse.load((HashMap<String, Object>) map.get("warehouse"));
        } else {
            HashMap<String, HashMap<String, Object>> instancesMap = ServiceLocator.getGameController().s();
            if (instancesMap != null) {
                HashMap<String, Object> instance = instancesMap.get("map0");
                if (instance != null) {
                    if (instance.containsKey("warehouse")) {
                        warehouse.load((HashMap<String, Object>) instance.get("warehouse"));
                        instancesMap.get("map0").remove("warehouse");
                    }
                }
            }
        }

        if (map.containsKey("blueprintParts"))
            blueprints.loadItems((ArrayList<Object>) map.get("blueprintParts"));

        if (map.containsKey("buffs"))
            buffs.loadState((HashMap<String, HashMap<String, Object>>) map.get("buffs"));

        if (map.containsKey("giftBox"))
            giftBox.loadBoxes((HashMap<String, Object>) map.get("giftBox"));

        if (map.containsKey("getBosses")) {
            HashMap<String, Object> save = (HashMap<String, Object>) map.get("getBosses");
            bosses.loadSaveData(save);
        }

        if (map.containsKey("mEnergyTimer")) {
            energyTimer.fromMap((HashMap<String, Object>) map.get("mEnergyTimer"));
        }

        if (map.containsKey("mMinigameEnergyTimer")) {
            minigameEnergyTimer.fromMap((HashMap<String, Object>) map.get("mMinigameEnergyTimer"));
        }

        if( map.containsKey("mPvPEnergyTimer")){
            HashMap<String,Object> times = (HashMap<String, Object>)map.get("mPvPEnergyTimer");
            // Only statuses that already have a timer from the constructor are restored; unknown
            // saved keys are skipped.
            for(String key : times.keySet()){
                ItemRefillTimer timer = pvpEnergyTimers.get(key);
                if( timer != null ){
                    timer.fromMap((HashMap<String, Object>) times.get(key));
                }
            }
        }

        // There is no fallback here: the save must hold an Integer under "flags", because unboxing
        // a missing value throws NullPointerException.
        flags = (Integer) map.get("flags");

        if (map.containsKey("facebookUserId"))
            facebookUserId = (String) map.get("facebookUserId");

        if (map.containsKey("_facebookAppUserID"))
            facebookAppUserId = String.valueOf(map.get("_facebookAppUserID"));

        if (map.containsKey("twitterUserId"))
            twitterUserId = (String) map.get("twitterUserId");

        if (map.containsKey("socialGroups"))
            socialGroups = (HashMap<String, Object>) map.get("socialGroups");

        // random events and achievments
        int eventsCount = CollectionUtils.findInsertIndex(randomEventCollectAmounts, experience);
        // Both counters come from where experience falls in the random event schedules, so every
        // load recomputes them instead of reading saved values.
        AchievementManager.getInstance().setCounter(eventsCount, "counter_random_event_collect");

        int eventsRepairCount = CollectionUtils.findInsertIndex(randomEventRepairAmounts, experience);
        AchievementManager.getInstance().setCounter(eventsRepairCount, "counter_random_event_repair");

        if (map.containsKey("release"))
            releaseFlag = (Boolean) map.get("release");

        if (map.containsKey("levelUpFacebookChecked"))
            levelUpFacebookChecked = (boolean) map.get("levelUpFacebookChecked");
        if (map.containsKey("levelUpVKChecked"))
            levelUpVKChecked = (boolean) map.get("levelUpVKChecked");
        if (map.containsKey("levelUpTwitterChecked"))
            levelUpTwitterChecked = (boolean) map.get("levelUpTwitterChecked");
        if (map.containsKey("congratulationFacebookChecked"))
            congratulationFacebookChecked = (boolean) map.get("congratulationFacebookChecked");
        if (map.containsKey("congratulationTwitterChecked"))
            congratulationTwitterChecked = (boolean) map.get("congratulationTwitterChecked");
        if( map.containsKey("secondIslandValidFlag"))
            secondIslandValid = (boolean)map.get("secondIslandValidFlag");

        // These two keys are read without containsKey checks and converted by CommonUtils.
        enigmaBoxActive = CommonUtils.toBoolean(map.get("mEnigmaBoxIsActive"));
        lastGamerTime = CommonUtils.toLong( map.get("mLastGamerTime"));

        GameTimer timer = GameTimer.getInstance();
        timer.load(map);

        // Saves without a "content" map fall back to the older "buildingPacks" list to unlock city
        // packs.
        HashMap<String,Object> contentMap = (HashMap<String,Object>)map.get("content");
        if( contentMap != null )
            content.loadPacks(contentMap);
        else {
            // обратная совместимость
            ArrayList<String> buildingPacks = (ArrayList<String>) map.get("buildingPacks");
            content.unlockCityPacks(buildingPacks);
        }
    }

    /**
     * The CheatDetector baseline for money1 and money2 is stored only when the detector holds none
     * yet, so a repeated load does not move an existing baseline. Missing money3 becomes
     * bucksInNewGame and missing chest points become 0. When "mChestPursuitPointsMap" is absent,
     * chestPursuitPointsMap keeps its current contents.
     */
    private void loadMoney(HashMap<String, Object> map) {
        CheatDetector detector = ServiceLocator.getGameController().i();
        money1 = CommonUtils.toLong(map.get("money1"));
        if (!detector.hasParam(PointSource.PS_Money1.a()))
            detector.storeParam(PointSource.PS_Money1.a(), money1);

        money2 = CommonUtils.toLong(map.get("money2"));
        if (!detector.hasParam(PointSource.PS_Money2.a()))
            detector.storeParam(PointSource.PS_Money2.a(), money2);

        if (map.containsKey("money3"))
            money3 = CommonUtils.toLong(map.get("money3"));
        else
            money3 = (Integer) ServiceLocator.getSettingsReader().a("bucksInNewGame");

        if( map.containsKey("chestpursuit_points") )
            chestPursuitPoints = CommonUtils.toLong(map.get("chestpursuit_points"));
        else
            chestPursuitPoints = 0;

        if( map.containsKey("mChestPursuitPointsMap"))
            chestPursuitPointsMap = (HashMap<String, Object>)map.get("mChestPursuitPointsMap");
    }

    /**
     * Recomputes level from experience rather than trusting the saved level. The result is the
     * index CollectionUtils.findInsertIndex gives for experience in expThresholds, plus one when
     * experience reaches the last threshold. The saved level only decides the previous level
     * handed to onLevelUp, which acts only when that value is below the recomputed level.
     */
    private void loadExperience(HashMap<String, Object> map) {
        CheatDetector detector = ServiceLocator.getGameController().i();
        experience = CommonUtils.toLong(map.get("exp"));
        if (!detector.hasParam(PointSource.PS_Exp.a()))
            detector.storeParam(PointSource.PS_Exp.a(), experience);

        level = CollectionUtils.findInsertIndex(expThresholds, experience);
        if (experience >= (Integer) expThresholds.get(expThresholds.size() - 1))
            level++;

        // If the saved level is below the computed one, bonuses are paid for every level after the
        // saved one: saved 4 and computed 6 pays levels 5 and 6. If no level is saved, the
        // previous level equals the computed level and nothing is paid, unless the computed level
        // exceeds 61; then levels 62 upward are paid.
        Integer curLevel = (Integer) map.get("level");
        if (curLevel == null || curLevel < level) {
            int newLevel = level;
            if (curLevel == null) {
                if (level > 61) {
                    newLevel = 61;
                }
            } else {
                newLevel = curLevel;
            }
            onLevelUp(newLevel);
        }
    }

    @Override
    public PackManager getUserInfo() {
        return content;
    }

    /**
     * Called from the constructor before load, so the schedules exist when load sets the
     * achievement counters.
     */
    private void loadConfig() {
        randomEventCollectAmounts = ChestScheduleBuilder.buildSchedule("amountRandomEventCollect");
        randomEventRepairAmounts = ChestScheduleBuilder.buildSchedule("amountRandomEventRepair");


        String strMarathonLevelKoefs = (String) ServiceLocator.getSettingsReader().a("marathonLevelKoefs");
        marathonLevelKoefs = CommonUtils.parseIntList(strMarathonLevelKoefs);
    }

    /**
     * Returns the random event collect schedule.
     */
    @Override
    public ArrayList<Integer> getIds() {
        return randomEventCollectAmounts;
    }

    /**
     * Returns the random event repair schedule.
     */
    @Override
    public ArrayList<Integer> getIdList() {
        return randomEventRepairAmounts;
    }

    /**
     * Returns the total experience.
     */
    @Override
    public long getTimestamp() {
        return experience;
    }

    /**
     * Returns the experience still missing for the next level. At level 2, with entry 2 at 250 and
     * experience 175, it returns 75. At or past the end of the list it returns 0.
     */
    @Override
    public long getBestTime() {
        if (level < expThresholds.size())
            return (Integer) expThresholds.get(level) - experience;
        else
            return 0;
    }

    /**
     * Adds the experience still missing for the next level.
     */
    @Override
    public void clearAll() {
        // Passing the missing amount lands experience exactly on the next threshold entry, which
        // the level loop in setTimestamp counts as reached. At the top level, 0 is added.
        setTimestamp(getBestTime());
    }

    /**
     * Adds experience and handles a resulting level-up.
     *
     * @param exp amount of experience to add
     */
    @Override
    public void setTimestamp(long exp) {
        int oldLevel = level;

        // The detector sees the old and new values before the change is applied. A rejected change
        // sets bit 64 in flags, but the experience is still added.
        if (!ServiceLocator.getGameController().i().validateChange(PointSource.PS_Exp.a(), Long.valueOf(experience), Long.valueOf(experience + exp), PointSource.PS_Exp.b()))
            setLevelAt(64);

        experience += exp;

        int newLevel = level;
        // The level rises one threshold at a time, so a large gain can cross several levels. With
        // entries 0, 100, 250 and 500, level 1 and experience 90 plus 200 gives 290; that passes
        // entries 1 and 2, stops at 500 and ends at level 3.
        while ((newLevel < expThresholds.size()) && (experience >= (Integer) expThresholds.get(newLevel)))
            newLevel++;

        if (newLevel != level) {
            // Reaching level 3 or above from below level 3 reports referrer stats once, with the
            // value 5, whether the level rose by one or jumped.
            if (level < 3 && newLevel >= 3) {
                ReferrerReporter.sendStats(org.cocos2d.h.c.a, 5);
            }

            // level is updated before onLevelUp, so the bonus loop there runs from the old level
            // plus one up to the new level.
            oldLevel = level;
            level = newLevel;
            onLevelUp(oldLevel);
        }

        // The achievement counter receives the new total, not the gain.
        AchievementManager.getInstance().setCounter(experience, "count_exp");
    }

    /**
     * @return The progress ratio before the next level
     */
    @Override
    public float getRatio() {
        // At level 2, with entries 1 and 2 of 100 and 250 and experience 175, the ratio is (175 -
        // 100) / (250 - 100) = 0.5. Level 0 yields 0, a level at or past the list length yields 1,
        // and the result is clamped to 0..1 in case experience lies outside the current band.
        float ratio = 0.0f;
        if (level >= 1) {
            if (level >= expThresholds.size())
                ratio = 1.0f;
            else {
                long maxExp = (Integer) expThresholds.get(level);
                long minExp = 0L;
                if (level > 0)
                    minExp = (Integer) expThresholds.get(level - 1);
                ratio = (float) (experience - minExp) / (float) (maxExp - minExp);
                if (ratio < 0) ratio = 0;
                else if (ratio > 1) ratio = 1;
            }
        }
        return ratio;
    }

    @Override
    public int getVersion() {
        // Returns the current level.
        return level;
    }

    @Override
    public long getTimestampAt(int idx) {
        // Returns the bucks bonus for a level. The index is capped at 90 and then at the last list
        // entry: with 50 entries, index 95 becomes 90 and then 49, so later levels repeat the last
        // bonus.
        if (91 <= idx) idx = 90;
        return bucksBonuses.get(Math.min(idx, bucksBonuses.size() - 1));
    }

    @Override
    public long getTimeAt(int idx) {
        // Returns the piastres bonus for a level, with the same index capping as getTimestampAt.
        if (91 <= idx) idx = 90;
        return piastresBonuses.get(Math.min(idx, piastresBonuses.size() - 1));
    }

    /**
     * Does nothing unless prevLevel is below the current level, which the caller must already have
     * raised. On reaching level 5 it calls the shop panel's k(). It reports the level to Google
     * Analytics, Flurry, Analytics and Facebook, pays bonuses, refills action energy, shows the
     * dialog and calls several game controller hooks.
     */
    private void onLevelUp(final int prevLevel) {
        if (prevLevel < level) {
            if (getVersion() == 3 || getVersion() == 5) {
                org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            if (getVersion() == 5)
                IslandScene.getInstance().getShopPanel().k();

            com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackEvent("Events", "LevelUp", "Performed", getVersion());

            HashMap<String,String> par = new HashMap<String, String>();
            par.put("LevelUp", "" + getVersion());
            FlurryHelper.logEvent("LevelUp", par);

            Analytics.trackProgress(level);

            Facebook3.logLevelAchieved(level);

            // Bonuses add up across skipped levels: going from 4 to 6 credits bucks entries 5 and
            // 6 to money1 and piastres entries 5 and 6 to money2. Nothing is credited once the
            // level reaches 91.
            long exp = 0;
            long time = 0;
            for (int idx = prevLevel + 1; idx <= getVersion(); ++idx) {
                exp += getTimestampAt(idx);
                time += getTimeAt(idx);
            }
            if (getVersion() < 91) {
                setLastSeen(exp);
                setDeadline(time);
            }

            // Refills action energy to its current maximum.
            clearCache();

            // The dialog shows only the bonus for the current level, not the total credited above.
            LevelUpDialog.show(getVersion(), getTimestampAt(getVersion()), getTimeAt(getVersion()));

            String stampName = "stamp_level" + getVersion();
            // Stores the current time in whole seconds under a per-level counter name such as
            // stamp_level6.
            int t = (int) (System.currentTimeMillis() * 0.001);
            AchievementManager.getInstance().setCounter(t, stampName);

            ServiceLocator.getGameController().aj();
            FunzayHelper.setPlayerLevel2(level);
            ServiceLocator.getGameController().Y();
            ServiceLocator.getGameController().ah();

            // The business hall is looked up through the map controller, and its cells are
            // refilled when it is present.
            BusinessHall b = (BusinessHall) ServiceLocator.getMapController().s().a("business_hall");
            if( b != null )
                b.fillCells();
			
            EventLogger.getInstance().logEvent("elu", "level", level);
        }
    }

    @Override
    public long getLastLogin() {
        // Returns money1.
        return money1;
    }

    /**
     * Adds to money1 and reports earnings to Analytics; a negative amount spends.
     */
    @Override
    public void setLastSeen(long amount) {
        setTimestampFlag(amount, false);
    }

    /**
     * Adds amount to money1; statIgnore suppresses the Analytics count for earnings. A rejected
     * change sets bit 32, but the amount is still applied, and nothing here stops money1 from
     * going negative. isExpired is the check to make before spending.
     */
    @Override
    public void setTimestampFlag(long amount, boolean statIgnore) {
        if (!ServiceLocator.getGameController().i().validateChange(PointSource.PS_Money1.a(), Long.valueOf(money1), Long.valueOf(money1 + amount), PointSource.PS_Money1.b()))
            setLevelAt(32);

        money1 += amount;
        if (money1 < 0) {
        }
        if (!statIgnore) trackMoneyEarned("money1", amount);
        AchievementManager.getInstance().setCounter(money1, "count_money1");

        // Spending is counted as a positive amount: an amount of -30 adds 30 to
        // count_spend_money1, while earnings add to count_money1_per_session. An amount of zero
        // touches neither counter.
        if (amount < 0)
            CounterManager.getInstance().add(-amount, "count_spend_money1");

        if (amount > 0)
            CounterManager.getInstance().add(+amount, "count_money1_per_session");
    }

    /**
     * Reports only positive amounts; spending is not sent to Analytics from here.
     */
    private void trackMoneyEarned(String currency, long amount) {
        if (amount > 0)
            Analytics.trackCount(currency, amount);
    }

    @Override
    public boolean isExpired(long amount) {
        // True when money1 would stay at or above zero after adding amount, so a cost must be
        // passed as a negative amount. With money1 at 100, an amount of -150 gives false.
        return (money1 + amount) >= 0;
    }

    @Override
    public long getCreatedAt() {
        // Returns money2.
        return money2;
    }

    @Override
    public boolean isRecent(long amount) {
        // The money2 counterpart of isExpired: true when money2 plus amount stays non-negative.
        return (money2 + amount) >= 0;
    }

    /**
     * Adds to money2 and reports earnings to Analytics.
     */
    @Override
    public void setDeadline(long amount) {
        setTimeFlag(amount, false);
    }

    /**
     * Adds amount to money2, setting bit 16 if the detector rejects the change. When a positive
     * balance turns negative, a text with the current stack trace is passed to the game
     * controller's e method, and any exception from that is swallowed. The timer service's d() is
     * then called, and the money2 achievement counter is set to the new total.
     */
    @Override
    public void setTimeFlag(long amount, boolean statIgnore) {
        if (!ServiceLocator.getGameController().i().validateChange(PointSource.PS_Money2.a(), Long.valueOf(money2), Long.valueOf(money2 + amount), PointSource.PS_Money2.b()))
            setLevelAt(16);

        long prevMoney = money2;
        money2 += amount;
        if (prevMoney > 0 && money2 < 0) {
            try {
                String stackTrace = "trying to make negative money2 new format\n";
                for (StackTraceElement el : (new Throwable()).getStackTrace())
                    stackTrace += el.toString() + "\n";

                ServiceLocator.getGameController().e(stackTrace);
            } catch (Exception ex) {
            }
        }
        if (!statIgnore) trackMoneyEarned("money2", amount);
        ServiceLocator.getTimerService().d();

        AchievementManager.getInstance().setCounter(money2, "count_money2");
    }

    /**
     * Each value is stored with the CheatDetector right after it is set, so later validateChange
     * calls compare against the new baseline. The three profile calls below log out of Facebook,
     * Twitter and VK and clear bits 512, 256 and 2048, which lets sync, refresh and clearProfile
     * grant their coins again. Bit 32768 is cleared last.
     */
    public void resetToNewGame() {
        CheatDetector detector = ServiceLocator.getGameController().i();
        money1 = (Integer) ServiceLocator.getSettingsReader().a("bucksInNewGame");
        detector.storeParam(PointSource.PS_Money1.a(), money1);

        experience = 0;
        detector.storeParam(PointSource.PS_Exp.a(), experience);

        level = 1;

        money2 = 0;
        detector.storeParam(PointSource.PS_Money2.a(), money2);
        money3 = (Integer) ServiceLocator.getSettingsReader().a("bucksInNewGame");

        // Action energy starts at the configured maxActionEnergy, without the server buff that
        // getPlayTime adds.
        actionEnergy = (Integer) ServiceLocator.getSettingsReader().a("maxActionEnergy");
        minigameEnergy = getStartTime();

        HashMap<String, Object> pvpEnergyData = (HashMap<String, Object>) ServiceLocator.getSettingsReader().a("pvpEnergy");
        // Every configured PvP status starts at its maxEnergy. The map is not cleared, so entries
        // for statuses outside the configuration keep their old values.
        for (String status : pvpEnergyData.keySet()) {
            HashMap<String, Object> data = (HashMap<String, Object>) pvpEnergyData.get(status);
            int val = CommonUtils.toInt(data.get("maxEnergy"));
            pvpEnergyValues.put(status, val);
        }

        resources.reset();
        blueprints.clearItems();
        warehouse.resetWarehouse();
        buffs.clear();
        giftBox.reset();
        bosses.reset();

        saveProfile();
        loadProfile();
        syncProfile();

        twitterUserId = null;
        facebookUserId = null;
        if( socialGroups != null )
            socialGroups.clear();
        else
            socialGroups = new HashMap<String, Object>();

        // Packs are cleared before the default rolls are added back to the freshly reset
        // resources.
        content.clearPacks();
        resetDefaultRolls();

        chestPursuitPoints = 0;

        setSlot(32768);
    }

    /**
     * @param resources values of needed resources
     * @return <b>true</b> if all needed resources exist
     * and <b>false</b> if one or more resource is missing
     */
    @Override
    public boolean applyMap(HashMap<String, Object> resources) {
        // A null map asks for nothing and passes. Each value is converted with CommonUtils.toInt,
        // and the check stops at the first resource that getGameSettings() reports as short.
        if (resources == null) return true;

        for (String name : resources.keySet()) {
            int needed = CommonUtils.toInt(resources.get(name));
            if (!getGameSettings().hasResourceCount(name, needed))
                return false;
        }

        return true;
    }

    /**
     * Performs the same check as applyMap, for a list of entries that each hold "name" and
     * "count".
     */
    @Override
    public boolean applyList(ArrayList<HashMap<String, Object>> resources) {
        if (resources == null) return true;

        for (HashMap<String, Object> good : resources) {
            int count = CommonUtils.toInt(good.get("count"));
            if (!getGameSettings().hasResourceCount((String) good.get("name"), count))
                return false;
        }

        return true;
    }

    /**
     * Removes resources from user storage, which amount and id are given in resource list
     */
    @Override
    public void storeMap(HashMap<String, Object> resources) {
        // Null does nothing. There is no availability check here; applyMap is the matching check.
        // Each converted count is handed to removeResource.
        if (resources == null) return;

        for (String name : resources.keySet()) {
            int removed = CommonUtils.toInt(resources.get(name));
            getGameSettings().removeResource(name, removed);
        }
    }

    /**
     * List form of storeMap, reading "name" and "count" from each entry.
     */
    @Override
    public void storeList(ArrayList<HashMap<String, Object>> resources) {
        if (resources == null) return;

        for (HashMap<String, Object> good : resources) {
            String name = (String) good.get("name");
            int count = CommonUtils.toInt(good.get("count"));
            getGameSettings().removeResource(name, count);
        }
    }

    /**
     * Clears the given bits in the player's flags
     *
     * @param state bits to clear
     */
    @Override
    public void setSlot(int state) {
        // Flags 0x300 with state 0x100 leave 0x200.
        flags &= ~state;
    }

    /**
     * Sets the given bits in the player's flags
     *
     * @param state bits to set
     */
    @Override
    public void setLevelAt(int state) {
        // grantSocialCoins runs even when the bit was already set, so every call with 512, 256 or
        // 2048 grants coins. sync, refresh and clearProfile test the bit before calling.
        flags |= state;
        grantSocialCoins(state);
    }

    public int getFlags(){
        // Reading the flags can change state: when the game controller's Q() is positive, bit 1 is
        // set and the registered profile's enigma box flag is cleared through setPremium(false).
        if( ServiceLocator.getGameController().Q() > 0 ){
            setLevelAt(1);
            ServiceLocator.getUserProfile().setPremium(false);
        }

        return flags;
    }

    @Override
    public int getState() {
        return getFlags();
    }

    /**
     * Credits money2 only for the exact values 512, 256 and 2048, using coin amounts from the
     * value provider. A combined mask such as 768 grants nothing.
     */
    private void grantSocialCoins(int state) {
        if (state == 512) {
            int coins = (Integer) ServiceLocator.getValueProvider().a("facebookCoins");
            setDeadline(coins);
        }
        else if (state == 256) {
            int coins = (Integer) ServiceLocator.getValueProvider().a("twitterCoins");
            setDeadline(coins);
        }
        else if (state == 2048) {
            int coins = (Integer) ServiceLocator.getValueProvider().a("vkCoins");
            setDeadline(coins);
        }
    }

    /**
     * Returns minimal level for given experience
     *
     * @param value The experience for which the level is returned
     */
    @Override
    public int getIntAt(long value) {
        // Starts at level 1 and never returns less, even for experience below entry 1. With
        // entries 0, 100, 250 and 500, a value of 290 gives 3, and any value at or above the last
        // entry gives the list length.
        int r = 1;
        while ((r < expThresholds.size()) && (value >= (Integer) expThresholds.get(r)))
            r++;
        return r;
    }

    /**
     * Returns number of levels
     *
     * @return The level number
     */
    @Override
    public int getRank() {
        return expThresholds.size();
    }

    /**
     * Returns expirience for given level
     *
     * @param index The level for which the experience level is returned
     */
    @Override
    public long getRecordAt(int index) {
        // Entry index is the total experience at which level index+1 begins. index must lie within
        // the list.
        return (Integer) expThresholds.get(index);
    }

    @Override
    public BuffManager getStatistics() {
        // Returns the buff manager.
        return buffs;
    }

    @Override
    public GiftBoxManager getProgress() {
        return giftBox;
    }

    @Override
    public ResourceManager getGameSettings() {
        // Returns the resource manager that applyMap, storeMap and applyMapWithFlag work against.
        return resources;
    }

    @Override
    public BossManager getInventory() {
        return bosses;
    }

    @Override
    public BlueprintManager getConnectionInfo() {
        return blueprints;
    }

    @Override
    public void sync() {
        // Acts once per registration. Only while bit 0x200 (512) is clear does it set that bit,
        // which grants facebookCoins to money2; it then notifies listeners and tracks the
        // registration.
        if ((flags & 0x200) == 0) {
            setLevelAt(512);
            EventBus.getInstance().notifyListeners("NOTIFICATION_FBREGISTRATION_CHANGED", null, null);
            Analytics.trackEvent(LogEvent.FACEBOOK_REGISTRATION);
        }
    }

    @Override
    public void refresh() {
        // Follows the same one-time pattern for bit 0x100 (256) with twitterCoins, then opens a
        // share link whose variant depends on whether the default locale language is "pt".
        if ((flags & 0x100) == 0) {
            setLevelAt(256);
            EventBus.getInstance().notifyListeners("NOTIFICATION_TWITTERREGISTRATION_CHANGED", null, null);
            Analytics.trackEvent(LogEvent.TWITTER_REGISTRATION);

            if (Locale.getDefault().getLanguage().equals("pt")) {
                SocialSharing.openUrl("http://links.example/action.php?type=post&link=twa_ilha");
            } else {
                SocialSharing.openUrl("http://links.example/action.php?type=post&link=twa_island");
            }

        }
    }

    @Override
    public void clearProfile() {
        // Follows the same one-time pattern for bit 0x800 (2048) with vkCoins; no analytics event
        // is tracked here.
        if ((flags & 0x800) == 0) {
            setLevelAt(2048);
            EventBus.getInstance().notifyListeners(" NOTIFICATION_VKREGISTRATION_CHANGED", null, null);
        }
    }

    @Override
    public void saveProfile() {
        // Logs out of Facebook and clears bit 512, so a later sync grants coins again.
        Facebook3.logout();
        setSlot(512);
    }

    @Override
    public void loadProfile() {
        // Logs out of Twitter and clears bit 256.
        TwitterManager.logout();
        setSlot(256);
    }

    @Override
    public void syncProfile() {
        // Logs out of VK and clears bit 2048.
        VkManager.logoutVk(true);
        setSlot(2048);
    }

    @Override
    public void setActive(boolean active) {
        // Writes levelUpTwitterChecked.
        levelUpTwitterChecked = active;
    }

    @Override
    public long getPlayTime() {
        // Maximum action energy: the configured maxActionEnergy is scaled by the server buff's
        // percentage multiplier, and its flat bonus is added. The compound multiply narrows back
        // to int by truncating, so base 33 with mult 10 gives 36.3, kept as 36, and with add 5 the
        // result is 41.
        int playTime = CommonUtils.toInt(ServiceLocator.getSettingsReader().a("maxActionEnergy"));

        int energyBuff = ServiceLocator.getServerStore().a("global_increase_energy_bar_buff", "add");
        int energyBuffMult = ServiceLocator.getServerStore().a("global_increase_energy_bar_buff", "mult");
        playTime *= (1f + (float) energyBuffMult / 100f);

        return playTime + energyBuff;
    }

    /**
     * Builds a new map with every configured status at its maxEnergy.
     */
    public HashMap<String, Object> getDefaultPvpEnergy() {
        HashMap<String, Object> pvpEnergyData = (HashMap<String, Object>) ServiceLocator.getSettingsReader().a("pvpEnergy");

        Set<String> keys = pvpEnergyData.keySet();
        HashMap<String, Object> res = new HashMap<String, Object>();

        for (String key : keys) {
            HashMap<String, Object> data = (HashMap<String, Object>) pvpEnergyData.get(key);
            res.put(key,CommonUtils.toInt(data.get("maxEnergy")));
        }
        return res;
    }

    @Override
    public int getMaxPvpEnergy(String status) {
        // status must be a key of the pvpEnergy configuration; otherwise data is null and the get
        // call throws NullPointerException.
        HashMap<String, Object> pvpEnergyData = (HashMap<String, Object>) ServiceLocator.getSettingsReader().a("pvpEnergy");

        HashMap<String, Object> data = (HashMap<String, Object>) pvpEnergyData.get(status);
        return CommonUtils.toInt(data.get("maxEnergy"));
    }

    @Override
    public void onLogout() {
        // Lowers action energy that exceeds the current maximum, which changes with the server
        // energy buff; it never raises energy.
        if (actionEnergy > getPlayTime())
            actionEnergy = getPlayTime();
    }

    @Override
    public long getLastSync() {
        // Returns the current action energy.
        return actionEnergy;
    }

    @Override
    public int getIntByName(String st) {
        // Returns the current PvP energy for one status.
        return CommonUtils.toInt(pvpEnergyValues.get(st));
    }

    /**
     * Applies an action energy delta and clamps the result. With a maximum of 125, energy 120 plus
     * 10 stops the refill timer and stores 125; energy 5 minus 8 stores 0 and starts the timer
     * through logout(). Listeners receive NotifyEnergyChanged only for a nonzero delta.
     */
    @Override
    public void markSeen(long delta) {
        actionEnergy += delta;
        if (actionEnergy >= getPlayTime()) {
            stopEnergyTimer();
            actionEnergy = getPlayTime();
        } else {
            if (actionEnergy < 0)
                actionEnergy = 0;

            logout();
        }

        if( delta != 0 )
            EventBus.getInstance().notifyListeners("NotifyEnergyChanged", null, null);
    }

    /**
     * PvP counterpart of markSeen for one status, with the same clamping and a timer per status.
     * Unlike markSeen, it sends NotifyPvPEnergyChanged even when diff is zero.
     */
    @Override
    public void setIntField(String name, int diff) {
        int newval = getIntByName(name);
        int maxval = getMaxPvpEnergy(name);
        newval += diff;

        if (newval >= maxval) {
            stopPvpTimer(name);
            newval = maxval;
        } else {
            if (newval < 0)
                newval = 0;
            startPvpTimer(name);
        }

        pvpEnergyValues.put(name, newval);
        EventBus.getInstance().notifyListeners("NotifyPvPEnergyChanged", null, null);
    }

    @Override
    public boolean isValid(long delta) {
        // Applies the delta only if action energy stays non-negative, and returns whether it was
        // applied.
        if (isOld(delta)) {
            markSeen(delta);
            return true;
        }
        return false;
    }

    @Override
    public boolean matchesIntField(String type, int diff) {
        // Applies the PvP delta only if that status stays non-negative, and returns whether it was
        // applied.
        if (hasIntField(type, diff)) {
            setIntField(type, diff);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasIntField(String type, int diff) {
        // True when the status's energy plus diff stays non-negative.
        return getIntByName(type) + diff >= 0;
    }

    @Override
    public boolean isOld(long delta) {
        // True when action energy plus delta stays non-negative.
        return actionEnergy + delta >= 0;
    }

    @Override
    public void clearCache() {
        // Refills action energy by adding exactly the missing amount, which stops the timer and
        // notifies listeners when that amount is nonzero.
        markSeen(getPlayTime() - actionEnergy);
    }

    @Override
    public void removeField(String name) {
        // Refills one PvP status to its maximum through setIntField.
        int targetEnergy = getMaxPvpEnergy(name);
        int oldValue = getIntByName(name);
        setIntField(name, targetEnergy - oldValue);
    }

    @Override
    public int getIntValue(String type) {
        // Returns the refill_period configured for the status; the key must exist, as in
        // getMaxPvpEnergy.
        HashMap<String, Object> pvpEnergyData = (HashMap<String, Object>) ServiceLocator.getSettingsReader().a("pvpEnergy");
        HashMap<String, Object> data = (HashMap<String, Object>) pvpEnergyData.get(type);
        return CommonUtils.toInt(data.get("refill_period"));
    }

    @Override
    public void logout() {
        // Starts the action energy refill timer; markSeen calls this whenever energy ends below
        // the maximum.
        energyTimer.start();
    }

    public void stopEnergyTimer() {
        energyTimer.stop();
    }

    @Override
    public long getSessionTime() {
        // Seconds until the next action energy refill, or 0 when energy is full.
        if (energyTimer != null && actionEnergy < getPlayTime())
            return energyTimer.getSecondsLeft();
        else
            return 0;
    }

    public void startPvpTimer(String name) {
        // name must have a timer from the constructor; otherwise get returns null and the call
        // throws.
        pvpEnergyTimers.get(name).start();
    }

    public void stopPvpTimer(String name) {
        pvpEnergyTimers.get(name).stop();
    }

    @Override
    public long getLongField(String name) {
        // Returns 0 for an unknown status or one that is already full, and otherwise the seconds
        // left on that status's timer.
        if (!pvpEnergyTimers.containsKey(name) || (pvpEnergyTimers.containsKey(name) && getIntByName(name) >= getMaxPvpEnergy(name)))
            return 0;
        else
            return pvpEnergyTimers.get(name).getSecondsLeft();
    }

    @Override
    public boolean isLoggedIn() {
        return releaseFlag;
    }

    @Override
    public void setEnabled(boolean enable) {
        releaseFlag = enable;
    }

    @Override
    public void setMuted(boolean mute) {
        secondIslandValid = mute;
    }

    @Override
    public boolean isPremium() {
        return secondIslandValid;
    }

    @Override
    public void init(Context context) {
        // The id joins the installation GUID and the current time in milliseconds with an
        // underscore, so two ids made on one installation differ in their time part.
        saveId = InstallationId.getGuid(context) + "_" + String.valueOf(System.currentTimeMillis());
        Log.v("generation new saveID", String.valueOf(saveId));
    }

    @Override
    public String getName() {
        return saveId;
    }

    @Override
    @Deprecated
    public long getLegacyId() {
        // Returns the saved chestPursuitPoints total.
        return chestPursuitPoints;
    }

    @Override
    public void setFieldAt(int value, String key) {
        // Adds value to the points stored under key, counting a missing key as 0, so points 5 plus
        // -2 stores 3. No lower bound is enforced here; matchesField is the check.
        int oldval = getFlags(key);
        int newval = oldval + value;
        chestPursuitPointsMap.put(key, newval);
    }

    @Override
    public boolean matchesField(int value, String key) {
        // True only when key already has an entry and adding value keeps it non-negative. A
        // missing key gives false even for a positive value. removeKey stores 0 rather than
        // removing the key, so a reset key still passes for non-negative values.
        boolean result = false;
        if( chestPursuitPointsMap.containsKey(key) ){
            int oldval = (Integer)chestPursuitPointsMap.get(key);
            result = oldval + value >= 0;
        }

        return result;
    }

    @Override
    public int getFlags(String key) {
        // Returns the points stored under key, or 0 when the key is absent.
        if( chestPursuitPointsMap.containsKey(key) )
            return (Integer)chestPursuitPointsMap.get(key);
        return 0;
    }

    @Override
    public void removeKey(String key) {
        chestPursuitPointsMap.put(key, 0);
    }

    @Override
    public String getEmail() {
        // Returns facebookUserId.
        return facebookUserId;
    }

    @Override
    public String getAvatarUrl() {
        // Returns twitterUserId.
        return twitterUserId;
    }

    @Override
    public void setKey(String key) {
        // Sets facebookUserId.
        facebookUserId = key;
    }

    @Override
    public void setName(String name) {
        // Sets twitterUserId.
        twitterUserId = name;
    }

    /**
     * Determines the reward category of an item key.
     */
    @Override
    public String getStringField(String key) {
        // Classifies an item key in two stages: a blueprint guess from its underscore-separated
        // parts, then lookups that override it. Two parts where the second is "02" or longer than
        // two characters become "blueprint" when the joined key is in the list from
        // getConnectionInfo().a(). Three or more parts, or two parts with a short second part
        // other than "02", become "blueprint_part". The method returns null when nothing matches.
        String section = null;
        String[] keyParts = key.split("_");

        if( keyParts.length > 1 &&
            keyParts.length <= 2 &&
            ( keyParts[1].equals("02") || keyParts[1].length() > 2 ) )
        {
            StringBuilder xkeyBuilder = new StringBuilder();
            xkeyBuilder.append(keyParts[0]).append("_").append(keyParts[1]);
            List<String> notEmptyBlueprints = ServiceLocator.getUserProfile().getConnectionInfo().a();

            if( notEmptyBlueprints.contains(xkeyBuilder.toString())){
                section = "blueprint";
                key = xkeyBuilder.toString();
            }
        }
        else if( keyParts.length > 2 )
                section = "blueprint_part";
        else if( keyParts.length > 1 && keyParts.length <=2 && keyParts[1].length() < 3)
                section = "blueprint_part";

        // Each match below overwrites the blueprint guess. A key in the resource descriptions
        // becomes "cert" when its type is cert and "resources" otherwise. "xp" and any key
        // containing "money" become "stat", and building keys, configured buffs and "totem"
        // follow. A key such as "a_b_c" is first guessed as blueprint_part but becomes "resources"
        // if the descriptions list it.
        HashMap<String, Object> desc = (HashMap<String, Object>) GameConfig.getResourcesMap().get("desc");
        if (desc.containsKey(key)) {
            HashMap<String, Object> resDesc = (HashMap<String, Object>) desc.get(key);
            if (resDesc.containsKey("type") && resDesc.get("type").equals("cert"))
                section = "cert";
            else
                section = "resources";
        } else if (key.equals("xp") || key.contains("money")) {
            section = "stat";
        } else if (ServiceLocator.getKeyValueStore().a().contains(key) || ServiceLocator.getKeyValueStore().c().contains(key)) {
            section = "building";
        } else if (((HashMap<String, Object>) ServiceLocator.getSettingsReader().a("buffs")).containsKey(key)) {
            section = "buff";
        } else if (ServiceLocator.getKeyValueStore().c().contains(key)) {
            section = "monument";
        } else if (key.equals("totem")) {
            section = "building";
        }


        return section;
    }

    @Override
    public boolean hasMap(HashMap< String, Object> object){
        // Grants the item using the category derived from its name.
        return applyMapWithFlag( object, true );
    }

    /**
     * Grants the item described by the map. With the flag set the category is
     * derived from the item name, otherwise it is taken from the "type" entry.
     */
    @Override
    public boolean applyMapWithFlag(HashMap<String, Object> object, boolean flag) {
        String name = null;
        String type;
        String section;

        // The item name comes from "name", or else from "id"; with neither, the grant fails.
        if (object.containsKey("name"))
            name = (String) object.get("name");
        else
            name = (String) object.get("id");

        if (name == null)
            return false;

        // The count is converted by CommonUtils.toInt. The building branches place one building
        // per unit, and the other branches pass the count on as an amount.
        int count = CommonUtils.toInt(object.get("count"));

        // The managers come from the registered profile, which the constructor set to this
        // instance.
        ResourceManager resources = ServiceLocator.getUserProfile().getGameSettings();
        BlueprintManager bp = ServiceLocator.getUserProfile().getConnectionInfo();

        if (flag) {
            section = getStringField(name);

            if (section == null) return false;

            // For each unit, the map controller's b(name) is called, its result is passed to the
            // event log's setEnabledFor with false, and one offer building is counted for
            // achievements. A count of 0 places nothing but still returns true.
            if (section.equals("building") || section.equals("monument")) {
                for (int i = 0; i < count; ++i) {
                    Building b = ServiceLocator.getMapController().b(name);
                    ServiceLocator.getEventLog().setEnabledFor(b, false);
                    AchievementManager.getInstance().increaseCounter(1, "count_buy_building_offer");
                }

                return true;
            }
            else if( section.contains("resource") ||
                     section.contains("invent") ||
                     section.contains("cert") ||
                     section.contains("recipe") ||
                     section.contains("chest_bonus") ||
                     section.equals("box_in_box") ||
                     section.equals("boss_chest_bonus") ||
                     section.equals("bonus_chest"))
            {
                // getStringField yields "resources", which contains "resource", so plain resources
                // land here and are added with addResource. Certs go to removeCert and recipes to
                // addRecipeCount, each with the raw count.
                if( section.equals("box_in_box") ||
                    section.contains("resource") ||
                    section.contains("invent") ||
                    section.equals("chest_bonus") ||
                    section.equals("boss_chest_bonus") ||
                    section.equals("bonus_chest") )
                {
                    resources.addResource(name, count);
                    return true;
                }
                else if( section.contains("cert")){
                    resources.removeCert(name, count);
                    return true;
                }
                else if( section.contains("recipe")){
                    resources.addRecipeCount(name, count);
                    return true;
                }
            }
            else if( section.contains("blueprint")) {
                Integer part = null;
                // A blueprint part takes its index from the "part" entry when one is given.
                // Otherwise, the BlueprintEntry returned by bp.c(name) supplies a replacement name
                // through b() and the part through a().
                if( section.equals("blueprint_part") ) {
                    if (object.containsKey("part")) {
                        part = CommonUtils.toInt(object.get("part"));
                    } else {
                        BlueprintEntry entry = bp.c(name);
                        name = entry.b();
                        part = entry.a();
                    }
                }

                if( !bp.o(name)){
                    for(; count > 0; --count)
                        bp.b();
                }

                if (section.equals("blueprint")) {
                    bp.b(name, count);
                    return true;
                } else if (section.equals("blueprint_part")) {
                    return bp.a(name, part, count);
                }

            }
            else if( section.equals("stat")){
                // Stat names route to the profile's adders for experience (setTimestamp), money1
                // (setLastSeen) and money2 (setDeadline); any other stat name falls through to
                // false.
                if( name.equals("xp") ){
                    ServiceLocator.getUserProfile().setTimestamp(count);
                    return true;
                }
                else if( name.equals("money1") ) {
                    ServiceLocator.getUserProfile().setLastSeen(count);
                    return true;
                }
                else if( name.equals("money2")) {
                    ServiceLocator.getUserProfile().setDeadline(count);
                    return true;
                }

            }
            else if( section.equals("pvp_energy")){
                setIntField(name, count);
                return true;
            }
            else if( section.equals("buff")){
                // The buff is activated with false as the second argument; count is not used.
                ServiceLocator.getUserProfile().getStatistics().activateBuff(name, false);
                return true;
            }
        }
        else {
            // Without the flag, the caller's "type" entry decides the category. A map without a
            // "type" key reaches the final false, and a null value, which String.valueOf turns
            // into "null", returns false at once.
            if (object.containsKey("type")) {
                type = String.valueOf(object.get("type"));
                if( String.valueOf(type).equals("null") )
                    return false;

                if (type.equals("building") || type.equals("monument")) {
                    // Buildings are granted only when the name is among the building or monument
                    // keys of the key-value store.
                    boolean haveKey = ServiceLocator.getKeyValueStore().a().contains(name) || ServiceLocator.getKeyValueStore().c().contains(name);
                    if (haveKey) {
                        for (int i = 0; i < count; ++i) {
                            Building b = ServiceLocator.getMapController().b(name);
                            ServiceLocator.getEventLog().setEnabledFor(b, false);
                            AchievementManager.getInstance().increaseCounter(1, "count_buy_building_offer");
                        }

                        return true;
                    }
                }
                else if (resources.a(name) != null) {
                    // Reached only when resources.a(name) is non-null. For such names, the stat,
                    // blueprint and blueprint_part branches below are skipped whatever the type.
                    if (type.equals("resource")) {
                        resources.addResource(name, count);
                        return true;
                    } else if (type.equals("cert")) {
                        resources.removeCert(name, count);
                        return true;
                    } else if (type.equals("recipe")) {
                        resources.addRecipeCount(name, count);
                        return true;
                    }
                } else if (type.equals("stat")) {
                    // This branch also accepts "exp" as a name for experience.
                    if (name.equals("xp") || name.equals("exp")) {
                        ServiceLocator.getUserProfile().setTimestamp(count);
                        return true;
                    } else if (name.equals("money1")) {
                        ServiceLocator.getUserProfile().setLastSeen(count);
                        return true;
                    } else if (name.equals("money2")) {
                        ServiceLocator.getUserProfile().setDeadline(count);
                        return true;
                    }
                } else if (type.equals("blueprint")) {
                    // Whole blueprints and parts are granted only when the configuration's
                    // blueprint map contains the name, which for a part may be the replaced name.
                    HashMap<String, Object> blueprints = GameConfig.getInstance().getBlueprints();
                    if (blueprints.containsKey(name)) {
                        bp.b(name, count);
                        return true;
                    }
                } else if (type.equals("blueprint_part")) {

                    BlueprintEntry entry = bp.c(name);
                    name = entry.b();
                    int part = entry.a();

                    HashMap<String, Object> blueprints = GameConfig.getInstance().getBlueprints();
                    if (blueprints.containsKey(name)) {
                        return bp.a(name, part, count);
                    }
                }
                // This test follows the chain above instead of joining it, so pvp_energy and buff
                // types are checked whenever no earlier branch has returned.
                if( type.equals("pvp_energy")){
                    setIntField(name, count);
                    return true;
                }
                else if( type.equals("buff") ){
                    HashMap<String,Object> buffs = (HashMap<String, Object>)ServiceLocator.getSettingsReader().a("buffs");
                    if( buffs.containsKey(name) ){
                        ServiceLocator.getUserProfile().getStatistics().activateBuff(name, false);
                        return true;
                    }
                }
            }
        }

        // Reached when no branch granted anything.
        return false;
    }

    @Override
	public HashMap<String, Object> getAttributes() {
		// Returns the socialGroups map itself.
		return socialGroups;
	}

    @Override
	public void clearKey(String key) {
		// Sets facebookAppUserId.
		facebookAppUserId = key;
	}

    @Override
	public String getToken() {
		// Returns facebookAppUserId.
		return facebookAppUserId;
	}

	@Override
	public boolean isNewUser() {
		// Bit 1 forces the static flag off before it is returned, and the getFlags call may itself
		// set bit 1 first.
		if ( (getFlags()&1) > 0 ) {
            enigmaBoxActive = false;
        }

        return enigmaBoxActive;
	}

	@Override
	public void setPremium(boolean value) {
		// Sets the static enigma box flag shared by all instances.
		enigmaBoxActive = value;
	}

    @Override
    public void setRecordTime(long time) {
        // Stores lastGamerTime, which is only saved and loaded.
        lastGamerTime = time;
    }

	@Override
	public long getWaitTime() {
		// Returns the current minigame energy.
		return minigameEnergy;
	}

	@Override
    public void setCreatedAt(long value) {
        // Works like markSeen with a maximum of getStartTime(), which is 15: 12 plus 5 stops
        // minigameEnergyTimer and stores 15, while 3 minus 4 stores 0 and starts the timer.
        minigameEnergy += value;

        if (minigameEnergy >= getStartTime()) {
            stopMinigameTimer();
            minigameEnergy = getStartTime();
        } else {
            if (minigameEnergy < 0)
                minigameEnergy = 0;

            startMinigameTimer();
        }
        if( value != 0 )
            EventBus.getInstance().notifyListeners("NotifyMinigameEnergyChanged", null, null);
    }

    @Override
    public boolean isSynced(long value) {
        // True when minigame energy plus value stays non-negative.
        return ( minigameEnergy + value >= 0 );
    }


    @Override
    public void resetSession() {
         // Refills minigame energy to 15 by adding the missing amount.
         setCreatedAt(getStartTime() - minigameEnergy);
    }

    public void startMinigameTimer() {
        minigameEnergyTimer.start();
    }

    public void stopMinigameTimer() {
        minigameEnergyTimer.stop();
    }

    @Override
    public long getMaxTime() {
        if (minigameEnergyTimer != null && minigameEnergy < getPlayTime())
            return minigameEnergyTimer.getSecondsLeft();
        else
            return 0;
    }
    
    @Override
    public long getStartTime() {
        // Fixed maximum for minigame energy, also used as its default in load and resetToNewGame.
        return 15;
    }

}
