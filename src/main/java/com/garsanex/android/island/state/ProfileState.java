/*
 * Holds one player's profile: three currencies, experience and level, action, minigame and
 * per-type PvP energy with their refill timers, a bitmask of status flags, chest-pursuit points,
 * social ids, and the resource, blueprint, warehouse, buff, gift-box and boss managers. Money and
 * experience changes go through apply methods. Each one cross-checks the new value with the shared
 * VarChecker, raises a flag on a mismatch, and feeds achievements and statistics. Crossing an
 * experience threshold runs the level-up path, which pays bonuses, refills energy and saves.
 * Rewards described as maps are classified by name or by an explicit type and sent to the matching
 * manager. dictionary() and loadFromDictionary() turn the state into a map and back, and reset()
 * returns it to new-game values.
 */
package com.garsanex.android.island.state;

import android.content.Context;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.InstallationId;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.VarChecker;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.BuffGiftBoxManager;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.ContentManager;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.NewLevelLayer;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Vars;
import com.garsanex.android.island.Warehouse;
import com.garsanex.android.island.billing.AndroidGoogleAnalyticsManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.buildings.ChristmasTreeP;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ChestsManager;
import com.garsanex.android.island.referrer.ReferalUtil;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.util.ArrayUtil;
import com.garsanex.android.island.util.GIStatHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;

import static com.garsanex.android.common.AndroidHelpers.getBooleanValue;
import static com.garsanex.android.common.AndroidHelpers.getIntValue;
import static com.garsanex.android.common.AndroidHelpers.getLongValue;
import static com.garsanex.android.common.AndroidHelpers.parseStringToNumericArray;

/**
 * Registers itself with ServiceLocator in the constructor and then builds its managers. Maximum
 * energies are read from the global config on each call rather than cached, so a config or buff
 * change alters the caps at once.
 */
public class ProfileState
        implements ProfileStateSevice
{
    public static final String MINIGAME_NOTIFY_TASK_NAME = "gamer_notify_task";

    /**
     * Bit values for _flags, each a distinct single bit, so they combine with | and are tested
     * with &. Some call sites pass the same values as decimal literals, e.g. 64 for
     * FLAG_INVALID_EXP, 32 for FLAG_INVALID_MONEY1 and 16 for FLAG_INVALID_MONEY2.
     */
    public static final int FLAG_PAYING = 0x1;
    public static final int FLAG_SAVE_HACKED = 0x2;
    public static final int FLAG_USES_CHEATS = 0x4;
    public static final int FLAG_INVALID_MONEY1 = 0x20;
    public static final int FLAG_USED_TWITTER = 0x100;
    public static final int FLAG_USED_FACEBOOK = 0x200;
    public static final int FLAG_INVALID_EXP = 0x40;
    public static final int FLAG_INVALID_MONEY2 = 0x10;
    public static final int FLAG_USED_VK = 0x800;
    public static final int FLAG_INVALID_SAVE = 0x1000;
    public static final int FLAG_USES_FAKE_PAYS = 0x2000;
    public static final int FLAG_INVALID_SIG = 0x4000;
    public static final int FLAG_USE_TAPJOY = 0x8000;
    public static final int FLAG_USES_BLUESTACK = 0x20000;
    public static final int FLAG_USES_VUNGLE = 0x40000;
    /**
     * Level bonuses are read at most at index LEVEL_BONUSES_COUNT - 1 (100), and onLevelup pays no
     * bonus money at all once the new level reaches 101.
     */
    private static final int LEVEL_BONUSES_COUNT = 101;
    /**
     * The same value appears as a literal in loadExp, where it caps the assumed previous level of
     * saves that store no level.
     */
    private static final int OLD_LEVEL_COUNT = 61;
    /**
     * Social posting checkbox states; dictionary() writes them and loadFromDictionary() restores
     * each one only when its key is present.
     */
    public boolean _levelUpFacebookChecked;
    public boolean _levelUpTwitterChecked;
    public boolean _levelUpVKChecked;
    public boolean _congratulationFacebookChecked;
    public boolean _congratulationTwitterChecked;
    public boolean _congratulationVKChecked;
    /**
     * volatile makes each write visible to other threads, but compound updates such as _money1 +=
     * amount are separate read and write steps and are not atomic.
     */
    private volatile int _level;
    private volatile long _money1;
    private volatile long _money2;
    private volatile long _money3;
    private volatile long _exp;
    private volatile long _actionEnergy;
    private volatile long _minigameEnergy;
    /**
     * Maps each PvP energy type name from the global "pvpEnergy" config to its current amount,
     * stored as Integer and read back through getIntValue. loadFromDictionary may replace the
     * whole map with the saved one.
     */
    private volatile HashMap<String, Object> _pvpEnergy = new HashMap();
    private ResourceManager _resources;
    /**
     * Per-level bonus lists parsed from config strings in the constructor and indexed by the level
     * reached; see levelUpMoney1 and levelUpMoney2 for the index capping.
     */
    private ArrayList<Integer> _bucksBonuses;
    private ArrayList<Integer> _piastresBonuses;
    /**
     * Exp lists built by StateUtil in buildRandomEventsExp. loadFromDictionary uses them with
     * findMinIdx to recompute achievement counters.
     */
    private ArrayList<Integer> _randomEventCollectExp;
    private ArrayList<Integer> _randomEventRepairExp;
    private ArrayList<Integer> _marathonLevelKoefs;
    private boolean _release;
    private ContentManager _contentManager;
    public boolean mVkGroupRewardGet;
    public long mLastGamerTime;
    /**
     * Experience thresholds: entry L is the total exp needed to leave level L, so applyExp can
     * raise the level up to the table size. As a field initializer it runs before the constructor
     * body, so the global config must already be available when the object is created.
     */
    ArrayList<Object> _exptable = (ArrayList)ServiceLocator.getGlobalConfig().get("expArray");
    /**
     * Chest-pursuit points per key, with values stored as Integer. It starts empty in the
     * constructor and is replaced by the saved map when the save has one.
     */
    private HashMap<String, Object> mChestPursuitPointsMap;
    private volatile long _chestpursuit_points;
    /**
     * Timers are built once in the constructor. mPvPEnergyTimers holds one timer per PvP type
     * configured at that moment, so start and stop lookups for any other name find no timer.
     */
    private EnergyTimer mEnergyTimer;
    private MinigameEnergyTimer mMinigameEnergyTimer;
    private HashMap<String, PvPEnergyTimer> mPvPEnergyTimers;
    public String _facebookUserId = null;
    public String _facebookAppUserID = null;
    public String _twitterUserId = null;
    /**
     * Bitmask of the FLAG_ constants. It changes through setFlags and resetFlags, or is replaced
     * whole by loadFromDictionary, and flags() may add FLAG_PAYING as a side effect.
     */
    private int _flags = 0;
    private volatile boolean _isSecondIslandValidFlagSetsFromServer;
    /**
     * Save identifier: installation GUID, an underscore, and the creation time in milliseconds;
     * see generateSaveID.
     */
    private String _saveID;
    private HashMap<String, Object> mSocialGroups;
    private BlueprintsManager _blueprint;
    private Warehouse _warehouse;
    private BuffsManager _buffs;
    private BuffGiftBoxManager _giftBox;
    private BossManager _bosses;
    /**
     * Observer added to NotificationCenter in the constructor; on NotifyGameUpdated it calls
     * onGameUpdated.
     */
    private NotificationObserver mGameUpdatedObserver;
    /**
     * An empty string means no code. dictionary() writes the authCode key only when it is
     * non-empty, and setAuthCode ignores null.
     */
    private String _authCode;

    /**
     * Static, so one switch is shared by every ProfileState instance; loadFromDictionary and
     * setEnigmaBoxEnabled overwrite it class-wide.
     */
    public static boolean mEnigmaBoxIsActive = false;
    private ChestsManager _chests;

    /**
     * Reads the three currencies and the chest-pursuit data from a save map. The VarChecker is
     * seeded only when it has no entry yet for the variable, so an already tracked value is kept
     * and later checkAndUpdateVar calls compare against it.
     */
    private void loadMoney(HashMap<String, Object> dictionary) {

        VarChecker varChecker = ServiceLocator.getGameService().getVarChecker();

        _money1 = getLongValue(dictionary.get("money1"));

        if (!varChecker.hasVariable(Vars.PS_Money1.getCode())) {
            varChecker.putVariable(Vars.PS_Money1.getCode(), _money1);
        }

        _money2 = getLongValue(dictionary.get("money2"));

        if (!varChecker.hasVariable(Vars.PS_Money2.getCode()))
            varChecker.putVariable(Vars.PS_Money2.getCode(), _money2);

        // Saves without money3 start with the new-game amount from the config entry
        // bucksInNewGame.
        if (dictionary.containsKey("money3")) {
            _money3 = getLongValue(dictionary.get("money3"));
        } else
            _money3 = ((Integer) ServiceLocator.getGlobalConfig().get("bucksInNewGame")).intValue();

        if (dictionary.containsKey("chestpursuit_points"))
            _chestpursuit_points = getLongValue(dictionary.get("chestpursuit_points"));
        else {
            _chestpursuit_points = 0L;
        }
        // Without this key the empty map created in the constructor stays in place.
        if (dictionary.containsKey("mChestPursuitPointsMap"))
            mChestPursuitPointsMap = ((HashMap) dictionary.get("mChestPursuitPointsMap"));
    }

    /**
     * Rebuilds exp and level. The level comes from findMinIdx on the threshold table, plus one
     * when exp reaches the last threshold. A level-up is replayed when the save has no level or a
     * lower one, so missed bonuses are paid. loadFromDictionary runs this after loadMoney, so the
     * paid bonus money is not overwritten by the saved balance.
     */
    private void loadExp(HashMap<String, Object> dictionary) {
        VarChecker varChecker = ServiceLocator.getGameService().getVarChecker();

        _exp = getLongValue(dictionary.get("exp"));

        if (!varChecker.hasVariable(Vars.PS_Exp.getCode())) {
            varChecker.putVariable(Vars.PS_Exp.getCode(), _exp);
        }
        _level = ArrayUtil.findMinIdx(_exptable, _exp);

        if (_exp >= ((Integer)_exptable.get(_exptable.size() - 1)).intValue()) {
            _level += 1;
        }
        Integer storedLevel = (Integer)dictionary.get("level");
        // Example: stored level 4 and derived level 6 give onLevelup(4), which pays levels 5 and
        // 6. With no stored level, oldLevel equals the derived level and onLevelup returns at
        // once. The exception is a derived level above 61, where levels 62 and up are paid.
        if ((storedLevel == null) || (storedLevel.intValue() < _level)) {
            int oldLevel = _level;

            if (storedLevel != null)
                oldLevel = storedLevel.intValue();
            else if (_level > 61) {
                oldLevel = 61;
            }

            onLevelup(oldLevel);
        }
    }

    public ContentManager contentManager()
    {
        return _contentManager;
    }

    /**
     * Called from the constructor; each list is built from one global config entry.
     */
    private void buildRandomEventsExp() {
        _randomEventCollectExp = StateUtil.fillRandomEventsExp("amountRandomEventCollect");
        _randomEventRepairExp = StateUtil.fillRandomEventsExp("amountRandomEventRepair");
        _marathonLevelKoefs = parseStringToNumericArray((String) ServiceLocator.getGlobalConfig().get("marathonLevelKoefs"));
    }

    public ArrayList<Integer> getRandomEventCollectExp() {
        return _randomEventCollectExp;
    }

    public ArrayList<Integer> getRandomEventRepairExp() {
        return _randomEventRepairExp;
    }

    public ArrayList<Integer> getMarathonLevelKoefs() {
        return _marathonLevelKoefs;
    }

    public long getExp()
    {
        return _exp;
    }

    /**
     * Example: with thresholds [0, 100, 300], level 2 and 110 exp, the result is 300 - 110 = 190.
     * Once the level reaches the table size there is no next threshold, and 0 is returned.
     */
    public long expToNextLevel() {
        return _level < _exptable.size() ? ((Integer) _exptable.get(_level)).intValue() - _exp : 0L;
    }

    /**
     * Adds exactly the remaining exp, so the threshold is reached and applyExp runs the level-up
     * path; at the top level it adds 0.
     */
    public void applyExpToNextLevel() {
        applyExp(expToNextLevel());
    }

    /**
     * Cross-checks the change with VarChecker and sets FLAG_INVALID_EXP when checkAndUpdateVar
     * returns false, but adds the exp either way. It then moves the level past every threshold
     * already reached. One large grant can therefore skip several levels, and onLevelup pays each
     * of them. The count_exp achievement is updated on every call, even for zero.
     */
    public void applyExp(long amount)
    {
        int newLevel = _level;
        if (!ServiceLocator.getGameService().getVarChecker().checkAndUpdateVar(Vars.PS_Exp.getCode(), Long.valueOf(_exp), _exp + amount, Vars.PS_Exp.getThreshold())) {
            setFlags(64);
        }
        _exp += amount;

        // Example: thresholds [0, 100, 300], level 1, exp 50 plus 60 gives 110. Index 1 (100) is
        // reached, so the level becomes 2; index 2 (300) is not, so the loop stops at 2. A
        // negative amount never lowers the level, because the loop only moves upward.
        for (;newLevel < _exptable.size(); newLevel++)
        {
            long levelupExp = ((Integer)_exptable.get(newLevel)).intValue();
            if (_exp < levelupExp) {
                break;
            }
        }
        if (newLevel != _level) {
            // Sends the referral statistic only on the call that crosses from below level 3 to
            // level 3 or higher.
            if ((_level < 3) && (newLevel >= 3)) {
                ReferalUtil.sendStat(CCDirector.theApp, 5);
            }
            int oldLevel = _level;
            _level = newLevel;
            onLevelup(oldLevel);
        }

        AchievementsLogic.sharedLogic().setValue(_exp, "count_exp");
    }

    /**
     * Progress through the current level, clamped to [0, 1]. A level below 1 gives 0, and a level
     * at or past the table size gives 1. Example: thresholds [0, 100, 300], level 2, exp 110 gives
     * (110 - 100) / (300 - 100) = 0.05.
     */
    public float expPart() {
        if (_level < 1) {
            return 0.0f;
        }
        if (_level >= _exptable.size()) {
            return 1.0f;
        }
        long currentLevelExp = ((Integer) _exptable.get(_level)).intValue();
        long nextLevelExp = _level > 0 ? ((Integer) _exptable.get(_level - 1)).intValue() : 0L;

        float part = (float)(_exp - nextLevelExp) / (float)(currentLevelExp - nextLevelExp);
        return part < 0.0f ? 0.0f : part > 1.0f ? 1.0f : part;
    }

    public int getLevel()
    {
        return _level;
    }

    /**
     * The index is capped at 100 and then at the list's last index, so high levels reuse the last
     * entry. Example: level 150 with a 60-entry list reads index 59. An empty list makes the index
     * -1, and get throws.
     */
    public long levelUpMoney1(int level) {
        int idx = LEVEL_BONUSES_COUNT <= level ? LEVEL_BONUSES_COUNT - 1 : level;
        return _bucksBonuses.get(Math.min(idx, _bucksBonuses.size() - 1)).intValue();
    }

    public long levelUpMoney2(int level) {
        int idx = LEVEL_BONUSES_COUNT <= level ? LEVEL_BONUSES_COUNT - 1 : level;
        return _piastresBonuses.get(Math.min(idx, _piastresBonuses.size() - 1)).intValue();
    }

    /**
     * Called after _level has already been raised; oldLevel is the level before. Returns at once
     * when no level was gained. Otherwise it reports analytics, sums the money bonuses of each
     * level passed, refills action energy, shows the new-level screen, stamps an achievement,
     * saves, and posts NotifyLevelUp with both levels.
     */
    private void onLevelup(int oldLevel)
    {
        if (oldLevel >= _level) {
            return;
        }
        if ((getLevel() == 3) || (getLevel() == 5))
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                }

            };
            CCDirector.sharedDirector().getActivity().runOnUiThread(runnable);
        }

        // Tests for level 5 exactly, so a jump over it, e.g. from 4 to 6, does not show the clan
        // arrow.
        if (getLevel() == 5) {
            MainScene.instance().getMainPanel().showClanArrow();
        }

        AndroidGoogleAnalyticsManager.sendEvent("Events", "LevelUp", "Performed", getLevel());
        GIStatHelper.levelUp(_level);
        Facebook3.logLevelAchieved(_level);

        {
            long money1Bonus = 0L;
            long money2Bonus = 0L;

            // Example: oldLevel 4 and level 6 add levelUpMoney1(5) + levelUpMoney1(6), and the
            // same for money2. The sums are applied only when the new level is below 101, so a
            // jump ending at 101 or higher pays nothing, though energy is still refilled.
            for (int level = oldLevel + 1; level <= getLevel(); level++) {
                money1Bonus += levelUpMoney1(level);
                money2Bonus += levelUpMoney2(level);
            }

            if (getLevel() < LEVEL_BONUSES_COUNT) {
                applyMoney1(money1Bonus);
                applyMoney2(money2Bonus);
            }

            refillEnergy();
        }

        // The screen shows only the final level's bonus, not the summed amount paid above.
        NewLevelLayer.showNewLevel(getLevel(), levelUpMoney1(getLevel()), levelUpMoney2(getLevel()));

        String s = "stamp_level" + getLevel();
        // The stamp is Unix time in seconds (milliseconds times 0.001), truncated to int, stored
        // under a key per level.
        AchievementsLogic.sharedLogic().setValue((int)(System.currentTimeMillis() * 0.001D), s);

        // The saves run after the bonuses and the refill, so the stored state already includes
        // them.
        ServiceLocator.getGameService().onLevelup();
        ServiceLocator.getGameService().uploadMicroSave();
        ServiceLocator.getGameService().saveGame();
        // get returns null when the map has no "business_hall" entry, which the check below guards
        // against.
        BusinessHall bh = (BusinessHall)ServiceLocator.getMap().getBuildings().get("business_hall");

        if (bh != null) {
            bh.checkLevel();
        }

        LogManager.instance().logEvent("elu", "level", Integer.valueOf(_level));

        HashMap paramsNotify = new HashMap();
        paramsNotify.put("level", Integer.valueOf(_level));
        paramsNotify.put("fromLevel", Integer.valueOf(oldLevel));

        NotificationCenter.defaultCenter().postNotification("NotifyLevelUp", null, paramsNotify);
    }

    public long getMoney1()
    {
        return _money1;
    }

    /**
     * Delegates with skipGI false, so a positive amount is also logged as currency inflow.
     */
    public void applyMoney1(long amount) {
        applyMoney1(amount, false);
    }

    /**
     * Cross-checks the change with VarChecker and sets FLAG_INVALID_MONEY1 on a mismatch, but
     * applies the amount regardless. Nothing here prevents a negative balance; canApplyMoney1 is
     * the separate check. skipGI suppresses only the inflow statistic, while the achievement and
     * the spend or per-session counters still update.
     */
    public void applyMoney1(long amount, boolean skipGI) {
        if (!ServiceLocator.getGameService().getVarChecker().checkAndUpdateVar(Vars.PS_Money1.getCode(), Long.valueOf(_money1), _money1 + amount, Vars.PS_Money1.getThreshold())) {
            setFlags(32);
        }
        _money1 += amount;

        if (!skipGI) {
            GIStatHelperMoneyLog("money1", amount);
        }

        AchievementsLogic.sharedLogic().setValue(_money1, "count_money1");

        if (amount < 0L) {
            com.garsanex.android.common.GameCounters.instance().addValue(-amount, "count_spend_money1");
        }
        if (amount > 0L)
            com.garsanex.android.common.GameCounters.instance().addValue(amount, "count_money1_per_session");
    }

    /**
     * Logs only positive amounts; zero and spending are ignored.
     */
    private void GIStatHelperMoneyLog(String money1, long amount)
    {
        if (amount > 0L) {
            GIStatHelper.inFlowGameCurrency(money1, amount);
        }
    }

    /**
     * Example: a balance of 50 with amount -60 gives -10, so the result is false; amount -50 gives
     * 0 and is allowed.
     */
    public boolean canApplyMoney1(long amount)
    {
        return _money1 + amount >= 0L;
    }

    public long getMoney2() {
        return _money2;
    }

    public boolean canApplyMoney2(long amount)
    {
        return _money2 + amount >= 0L;
    }

    public void applyMoney2(long amount) {
        applyMoney2(amount, false);
    }

    /**
     * Like applyMoney1, but sets FLAG_INVALID_MONEY2 on a mismatch. When the balance goes from
     * above zero to below zero, it sends a warning report with the current stack trace. Exceptions
     * from building or sending the report are swallowed, so the money change still completes. The
     * context purchase window is checked after every change.
     */
    public void applyMoney2(long amount, boolean skipGI) {
        if (!ServiceLocator.getGameService().getVarChecker().checkAndUpdateVar(Vars.PS_Money2.getCode(), Long.valueOf(_money2), _money2 + amount, Vars.PS_Money2.getThreshold())) {
            setFlags(16);
        }
        long oldMoney2 = _money2;
        _money2 += amount;

        // A start of exactly 0 does not count; only a positive-to-negative crossing is reported.
        if ((oldMoney2 > 0L) && (_money2 < 0L)) {
            try {
                String s = "trying to make negative money2 new format\n";
                for (StackTraceElement t : new Throwable().getStackTrace()) {
                    s = s + t.toString() + "\n";
                }
                ServiceLocator.getGameService().sendWarningReport(s);
            } catch (Exception excpt) {
            }
        }
        if (!skipGI) {
            GIStatHelperMoneyLog("money2", amount);
        }
        ServiceLocator.getContextPurchaseManager().checkContextPurchaseWindow();

        AchievementsLogic.sharedLogic().setValue(_money2, "count_money2");
    }

    public long getMoney3()
    {
        return _money3;
    }

    /**
     * money3 has no VarChecker entry, no inflow statistic and no lower bound here; canApplyMoney3
     * is the separate check.
     */
    public void applyMoney3(long amount) {
        _money3 += amount;
        AchievementsLogic.sharedLogic().setValue(_money3, "count_money3");
    }

    public boolean canApplyMoney3(long amount) {
        return _money3 + amount >= 0L;
    }

    /**
     * Returns the profile to new-game values: config starting bucks for money1 and money3, zero
     * exp and money2, level 1, and full energies. Unlike loadMoney, it overwrites the VarChecker
     * entries unconditionally, so later checks compare against the reset values. Managers are
     * reset, social accounts are logged out, ids are cleared, and the starting content is added
     * again.
     */
    public void reset()
    {
        VarChecker varChecker = ServiceLocator.getGameService().getVarChecker();

        _money1 = ((Integer) ServiceLocator.getGlobalConfig().get("bucksInNewGame")).intValue();
        varChecker.putVariable(Vars.PS_Money1.getCode(), _money1);

        _exp = 0;
        varChecker.putVariable(Vars.PS_Exp.getCode(), _exp);

        _level = 1;
        _money2 = 0;
        varChecker.putVariable(Vars.PS_Money2.getCode(), _money2);

        _money3 = ((Integer) ServiceLocator.getGlobalConfig().get("bucksInNewGame")).intValue();
        _actionEnergy = ((Integer) ServiceLocator.getGlobalConfig().get("maxActionEnergy")).intValue();
        _minigameEnergy = maxMinigameEnergy();

        HashMap pvpEnergyMap = (HashMap) ServiceLocator.getGlobalConfig().get("pvpEnergy");
        Set<String> pvpNames = pvpEnergyMap.keySet();

        // Only configured names are set to their maximum; an entry for a name no longer in config
        // stays in the map.
        for (String pvpTypeName : pvpNames) {
            HashMap attrMap = (HashMap) pvpEnergyMap.get(pvpTypeName);
            int maxEnergy = AndroidHelpers.getIntValue(attrMap.get("maxEnergy"));
            _pvpEnergy.put(pvpTypeName, Integer.valueOf(maxEnergy));
        }

        _resources.reset();
        _blueprint.reset();
        _warehouse.reset();
        _buffs.reset();
        _giftBox.reset();
        _bosses.reset();

        // facebookLogout also calls Facebook3.logout; each of the three logouts clears its own
        // FLAG_USED_ bit.
        facebookLogout();
        twitterLogout();
        vkLogout();

        _twitterUserId = null;
        _facebookUserId = null;
        if(mSocialGroups != null) {
            mSocialGroups.clear();
        }else{
            mSocialGroups = new HashMap<String, Object>();
        }

        // addInitialContent runs after _resources.reset, so the four starting rolls are not wiped.
        _contentManager.reset();
        addInitialContent();

        _chestpursuit_points = 0L;
        // 32768 is 0x8000, the FLAG_USE_TAPJOY bit. Every other flag, including FLAG_PAYING,
        // survives a reset.
        resetFlags(32768);
        setVkGroupRewardGet(false);
    }

    /**
     * Map form, from resource name to count. Null means nothing to check and returns true. It
     * stops at the first resource the manager refuses and applies nothing itself.
     */
    public boolean canApplyResources(HashMap<String, Object> resources)
    {
        if (resources != null) {
            for (String key : resources.keySet()) {
                int count = AndroidHelpers.getIntValue(resources.get(key));
                if (!getResourceManager().canApplyResource(key, count)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * List form, where each entry has "name" and "count"; it follows the same null and early-exit
     * rules as the map form.
     */
    public boolean canApplyResources(ArrayList<HashMap<String, Object>> resources) {
        if (resources != null) {
            for (HashMap resource : resources) {
                int count = AndroidHelpers.getIntValue(resource.get("count"));
                String name = (String)resource.get("name");
                if (!getResourceManager().canApplyResource(name, count)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies every entry without an affordability check; canApplyResources is the separate check
     * for that.
     */
    public void applyResources(HashMap<String, Object> resources) {
        if (resources == null) {
            return;
        }
        for (String key : resources.keySet()) {
            int count = AndroidHelpers.getIntValue(resources.get(key));
            getResourceManager().applyResource(key, count);
        }
    }

    public void applyResources(ArrayList<HashMap<String, Object>> resources) {
        if (resources == null) {
            return;
        }
        for (HashMap resource : resources) {
            String key = (String)resource.get("name");
            int count = AndroidHelpers.getIntValue(resource.get("count"));
            getResourceManager().applyResource(key, count);
        }
    }

    /**
     * Clears the given bits, because flags ^ 0xFFFFFFFF equals ~flags. Example: _flags 0x301 with
     * flags 0x200 gives 0x101.
     */
    public void resetFlags(int flags)
    {
        _flags = (_flags & (flags ^ 0xFFFFFFFF));
    }

    /**
     * ORs the bits in. checkTotalSocConnect then compares the whole argument with single flags, so
     * coins are granted only when exactly FLAG_USED_FACEBOOK or FLAG_USED_TWITTER is passed, not
     * when either is combined with other bits.
     */
    public void setFlags(int flags) {
        _flags |= flags;
        checkTotalSocConnect(flags);
    }

    /**
     * Not a plain getter. When any payment is recorded, it sets FLAG_PAYING and turns off the
     * enigma box on the profile registered with ServiceLocator before returning the mask. getFlags
     * goes through here too.
     */
    public int flags()
    {
        if (ServiceLocator.getGameService().paymentsCount() > 0) {
            setFlags(FLAG_PAYING);
            ServiceLocator.getProfileState().setEnigmaBoxEnabled(false);
        }

        return _flags;
    }

    public int getFlags() {
        return flags();
    }

    /**
     * The coin amounts come from getConfig, not from the global config, and go through applyMoney2
     * with its checks and statistics.
     */
    private void checkTotalSocConnect(int flag)
    {
        if (flag == FLAG_USED_FACEBOOK)
            applyMoney2(((Integer) ServiceLocator.getConfig().get("facebookCoins")).intValue());
        else if (flag == FLAG_USED_TWITTER)
            applyMoney2(((Integer) ServiceLocator.getConfig().get("twitterCoins")).intValue());
    }

    /**
     * Returns the level that a given exp reaches, at least 1 and at most the table size. Example
     * with thresholds [0, 100, 300]: exp 110 does not satisfy 110 < 100, then stops at 110 < 300,
     * giving 2. Exp of 300 or more gives 3.
     */
    public int expToLevel(long exp)
    {
        int level;
        for (level = 1; level < _exptable.size(); level++) {
            if (exp < ((Integer)_exptable.get(level)).intValue()) {
                break;
            }
        }
        return level;
    }

    public int getLevelCount()
    {
        return _exptable.size();
    }

    /**
     * There is no bounds check, so level must lie between 0 and getLevelCount() - 1.
     */
    public long getExpForLevel(int level) {
        return ((Integer)_exptable.get(level)).intValue();
    }

    public BuffsManager getBuffsManager() {
        return _buffs;
    }

    public BuffGiftBoxManager getGiftBoxManager() {
        return _giftBox;
    }

    public ResourceManager getResourceManager() {
        return _resources;
    }

    public BossManager getBossManager() {
        return _bosses;
    }

    public BlueprintsManager getBlueprintManager() {
        return _blueprint;
    }

    public ChestsManager getChestsManager() {
        return _chests;
    }

    public Warehouse getWarehouse() {
        return _warehouse;
    }

    /**
     * Only when the bit is not yet set does it set it, which pays facebookCoins through setFlags,
     * and post the change notification; a repeated call does nothing. After facebookLogout clears
     * the bit, a later registration passes the test again.
     */
    public void facebookRegistered() {
        if ((_flags & FLAG_USED_FACEBOOK) == 0) {
            setFlags(FLAG_USED_FACEBOOK);

            NotificationCenter.defaultCenter().postNotification("NOTIFICATION_FBREGISTRATION_CHANGED", null, null);
        }
    }

    /**
     * Same pattern as facebookRegistered, with twitterCoins, plus a statistics ping whose link
     * depends on whether the device language is "pt".
     */
    public void twitterRegistered() {
        if ((_flags & FLAG_USED_TWITTER) == 0) {
            setFlags(FLAG_USED_TWITTER);
            NotificationCenter.defaultCenter().postNotification("NOTIFICATION_TWITTERREGISTRATION_CHANGED", null, null);
            if (Locale.getDefault().getLanguage().equals("pt")) {
                SocialHelper.sendStat("http://stats.example/action.php?type=post&link=twa_ilha");
            } else
                SocialHelper.sendStat("http://stats.example/action.php?type=post&link=twa_island");
        }
    }

    /**
     * Sets the VK bit without a coin grant, since checkTotalSocConnect matches only the Facebook
     * and Twitter bits, and without posting a notification.
     */
    public void vkRegistered()
    {
        if ((_flags & FLAG_USED_VK) == 0)
            setFlags(FLAG_USED_VK);
    }

    public void facebookLogout()
    {
        Facebook3.logout();
        resetFlags(FLAG_USED_FACEBOOK);
    }

    public void twitterLogout() {
        resetFlags(FLAG_USED_TWITTER);
    }

    public void vkLogout() {
        resetFlags(FLAG_USED_VK);
    }

    public boolean isLevelUpFacebookChecked()
    {
        return _levelUpFacebookChecked;
    }

    public boolean isLevelUpTwitterChecked() {
        return _levelUpTwitterChecked;
    }

    public void setLevelUpFacebookChecked(boolean value) {
        _levelUpFacebookChecked = value;
    }

    public void setLevelUpTwitterChecked(boolean value) {
        _levelUpTwitterChecked = value;
    }

    public boolean isRelease() {
        return _release;
    }

    public void setRelease(boolean value) {
        _release = value;
    }

    /**
     * Takes the base from config, scales it by the buff's percentage multiplier, truncates, then
     * adds the flat bonus. Example: base 100, mult 20, add 5 gives (int)(100 * 1.2) + 5 = 125.
     * Current energy is not trimmed when the cap drops until checkActionEnergy or applyEnergy
     * runs.
     */
    public long maxEnergy()
    {
        int baseEnergy = getIntValue(ServiceLocator.getGlobalConfig().get("maxActionEnergy"));
        int valAdd = ServiceLocator.getBonuses().valueForBuffParam("global_increase_energy_bar_buff", "add");
        float valMult = ServiceLocator.getBonuses().valueForBuffParam("global_increase_energy_bar_buff", "mult");

        return (int)(baseEnergy * (1.0F + valMult / 100.0F)) + valAdd;
    }

    /**
     * Builds a new map with every configured type at its maxEnergy. loadFromDictionary uses it as
     * the full PvP energy for saves without pvp_energy.
     */
    public HashMap<String, Object> maxPvPEnergy()
    {
        HashMap pvpEnergyMap = (HashMap) ServiceLocator.getGlobalConfig().get("pvpEnergy");
        Set<String> pvpNames = pvpEnergyMap.keySet();

        HashMap result = new HashMap();

        for (String pvpTypeName : pvpNames) {
            HashMap attrMap = (HashMap) pvpEnergyMap.get(pvpTypeName);
            int maxEnergy = AndroidHelpers.getIntValue(attrMap.get("maxEnergy"));
            result.put(pvpTypeName, Integer.valueOf(maxEnergy));
        }

        return result;
    }

    /**
     * The name must be in config; otherwise attrMap is null and the get throws
     * NullPointerException.
     */
    public int maxPvPEnergy(String pvpEnergyName) {
        HashMap pvpEnergyMap = (HashMap) ServiceLocator.getGlobalConfig().get("pvpEnergy");
        HashMap attrMap = (HashMap) pvpEnergyMap.get(pvpEnergyName);
        int maxEnergy = getIntValue(attrMap.get("maxEnergy"));
        return maxEnergy;
    }

    /**
     * Only trims energy down to the current cap, e.g. after a buff ends. It never raises energy
     * and leaves the timer alone.
     */
    public void checkActionEnergy()
    {
        if (_actionEnergy > maxEnergy())
            _actionEnergy = maxEnergy();
    }

    /**
     * Brings the map in line with config: values above the maximum are lowered, and configured
     * names missing from the map are added at the maximum. Extra names are kept.
     */
    public void checkPvPEnergy()
    {
        Set<String> pvpNames = getLocalNameOfPvPEnergy();

        for (String pvpName : pvpNames) {
            int maxEnergy = maxPvPEnergy(pvpName);
            if (_pvpEnergy.containsKey(pvpName)) {
                int currentEnergy = getIntValue(_pvpEnergy.get(pvpName));
                if (currentEnergy > maxEnergy)
                    _pvpEnergy.put(pvpName, Integer.valueOf(maxEnergy));
            }
            else {
                _pvpEnergy.put(pvpName, Integer.valueOf(maxEnergy));
            }
        }
    }

    public Set<String> getLocalNameOfPvPEnergy()
    {
        HashMap<String, Object> pvpEnergyMap = (HashMap)ServiceLocator.getGlobalConfig().get("pvpEnergy");
        return pvpEnergyMap.keySet();
    }

    public long getEnergy()
    {
        return _actionEnergy;
    }

    public HashMap<String, Object> getPvPEnergy()
    {
        return _pvpEnergy;
    }

    public int getPvPEnergy(String pvpEnergyName) {
        return getIntValue(_pvpEnergy.get(pvpEnergyName));
    }

    /**
     * Adds a delta and clamps the result to [0, maxEnergy()]. Reaching the cap stops the refill
     * timer, and anything below starts it, including a drop to zero. Example: cap 125, energy 120,
     * +10 gives 130, which clamps to 125 and stops the timer. The notification is posted only for
     * nonzero deltas.
     */
    public void applyEnergy(long energy)
    {
        _actionEnergy += energy;

        if (_actionEnergy >= maxEnergy())
        {
            stopEnergyTimer();
            _actionEnergy = maxEnergy();
        } else {
            if (_actionEnergy < 0L) {
                _actionEnergy = 0L;
            }
            startEnergyTimer();
        }

        if (energy != 0L)
            NotificationCenter.defaultCenter().postNotification("NotifyEnergyChanged", null, null);
    }

    /**
     * PvP counterpart of applyEnergy, clamped to [0, the type's maximum]. Start and stop look up
     * the type's timer, so the name needs a timer from the constructor. Unlike applyEnergy, it
     * posts the notification even for a zero delta.
     */
    public void applyPvPEnergy(String pvpEnergyName, int energy)
    {
        int energyValue = getPvPEnergy(pvpEnergyName) + energy;
        int maxEnergy = maxPvPEnergy(pvpEnergyName);

        if (energyValue >= maxEnergy)
        {
            energyValue = maxEnergy;
            stopPvPEnergyTimer(pvpEnergyName);
        }
        else {
            energyValue = energyValue < 0 ? 0 : energyValue;

            startPvPEnergyTimer(pvpEnergyName);
        }
        _pvpEnergy.put(pvpEnergyName, Integer.valueOf(energyValue));
        NotificationCenter.defaultCenter().postNotification("NotifyPvPEnergyChanged", null, null);
    }

    /**
     * Applies only when the result would not be negative. A spend bigger than the balance is
     * refused and changes nothing, and a gain is capped later by applyEnergy.
     */
    public boolean tryToApplyEnergy(long energy)
    {
        if (canApplyEnergy(energy)) {
            applyEnergy(energy);
            return true;
        }
        return false;
    }

    public boolean tryToApplyPvPEnergy(String pvpEnergyName, int energy)
    {
        if (canApplyPvPEnergy(pvpEnergyName, energy)) {
            applyPvPEnergy(pvpEnergyName, energy);
            return true;
        }
        return false;
    }

    public boolean canApplyPvPEnergy(String pvpEnergyName, int energy)
    {
        return getPvPEnergy(pvpEnergyName) + energy >= 0;
    }

    public boolean canApplyEnergy(long energy)
    {
        return _actionEnergy + energy >= 0L;
    }

    /**
     * Adds the missing amount, so energy ends exactly at the cap and the timer stops. Energy above
     * the cap gives a negative difference that lowers it to the cap.
     */
    public void refillEnergy()
    {
        applyEnergy(maxEnergy() - _actionEnergy);
    }

    /**
     * Same as refillEnergy for one PvP type, through applyPvPEnergy with its timer and
     * notification.
     */
    public void refillPvPEnergy(String pvpEnergyName)
    {
        applyPvPEnergy(pvpEnergyName, maxPvPEnergy(pvpEnergyName) - getPvPEnergy(pvpEnergyName));
    }

    /**
     * Reads the type's refill_period from config, with the same null rule for unknown names as
     * maxPvPEnergy(String).
     */
    public int refillPvPEnergyPeriod(String pvpEnergyName)
    {
        HashMap pvpEnergyMap = (HashMap) ServiceLocator.getGlobalConfig().get("pvpEnergy");
        HashMap attrMap = (HashMap) pvpEnergyMap.get(pvpEnergyName);
        return getIntValue(attrMap.get("refill_period"));
    }

    /**
     * Starting items; reset() adds them after clearing the resource manager.
     */
    protected void addInitialContent() {
        _resources.addResource("roll_profit_1", 1L);
        _resources.addResource("roll_economy_1", 1L);
        _resources.addResource("roll_time_1", 1L);
        _resources.addResource("roll_energy_20", 1L);
    }

    public void startEnergyTimer()
    {
        mEnergyTimer.start();
    }

    public void stopEnergyTimer()
    {
        mEnergyTimer.stop();
    }

    /**
     * Returns zero when the bar is full or the timer is missing; otherwise it asks the timer.
     */
    public long timeTillRefill()
    {
        if ((mEnergyTimer != null) && (_actionEnergy < maxEnergy())) {
            return mEnergyTimer.timeTillRefill();
        }
        return 0L;
    }

    /**
     * Throws NullPointerException for a name with no timer, i.e. a type not configured when this
     * object was built.
     */
    public void startPvPEnergyTimer(String pvpEnergyName)
    {
        mPvPEnergyTimers.get(pvpEnergyName).start();
    }

    public void stopPvPEnergyTimer(String pvpEnergyName)
    {
        mPvPEnergyTimers.get(pvpEnergyName).stop();
    }

    /**
     * Returns zero for a type with no timer or a full bar; otherwise the timer's remaining time.
     */
    public long timeTillRefillPvPEnergy(String pvpEnergyName) {
        if (!mPvPEnergyTimers.containsKey(pvpEnergyName))
            return 0L;
        if ((mPvPEnergyTimers.containsKey(pvpEnergyName)) && (getPvPEnergy(pvpEnergyName) >= maxPvPEnergy(pvpEnergyName))) {
            return 0L;
        }

        return mPvPEnergyTimers.get(pvpEnergyName).timeTillRefill();
    }

    /**
     * The deprecated raw adders bypass VarChecker, statistics and achievements.
     */
    @Deprecated
    public void addMoney1(long amount)
    {
        _money1 += amount;
    }

    @Deprecated
    public void addMoney2(long amount) {
        _money2 += amount;
    }

    public boolean isLevelUpVKChecked()
    {
        return _levelUpVKChecked;
    }

    public void setLevelUpVKChecked(boolean value)
    {
        _levelUpVKChecked = value;
    }

    public void setSecondIslandValidFlag(boolean flag)
    {
        _isSecondIslandValidFlagSetsFromServer = flag;
    }

    public boolean getSecondIslandValidFlag() {
        return _isSecondIslandValidFlagSetsFromServer;
    }

    /**
     * Builds the id as installation GUID, underscore, current milliseconds. loadFromDictionary
     * calls it for saves without a saveID.
     */
    public void generateSaveID(Context context) {
        _saveID = (InstallationId.getGuid(context) + "_" + String.valueOf(System.currentTimeMillis()));
        Log.v("generation new saveID", String.valueOf(_saveID));
    }

    public String getSaveID() {
        return _saveID;
    }

    /**
     * Returns the older single counter. That counter is only loaded, saved and reset; per-key
     * points live in mChestPursuitPointsMap.
     */
    @Deprecated
    public long getChestPursuitPoints()
    {
        return _chestpursuit_points;
    }

    /**
     * Adds count to the points under key e, starting from 0 for a new key, with no lower bound.
     * itemId must be non-null. "NO_LOG" skips the log event, which otherwise records n as its
     * type.
     */
    public void applyChestPursuitPoints(int count, String e, int n, String itemId)
    {
        int points = getChestPursuitPoints(e);
        points += count;
        mChestPursuitPointsMap.put(e, Integer.valueOf(points));

        if (!itemId.equals("NO_LOG"))
            LogManager.instance().logEvent("event_pursuit", new Object[] { "type", String.valueOf(n), "itemId", itemId, "count", Integer.valueOf(count) });
    }

    /**
     * A missing key returns false even for a positive count, although applyChestPursuitPoints
     * would create the key.
     */
    public boolean canApplyChestPursuitPoints(int count, String e)
    {
        return (mChestPursuitPointsMap.containsKey(e)) && (((Integer)mChestPursuitPointsMap.get(e)).intValue() + count >= 0);
    }

    /**
     * Values must be Integer; the cast fails for other number types, such as Long.
     */
    public int getChestPursuitPoints(String e)
    {
        return mChestPursuitPointsMap.containsKey(e) ? ((Integer)mChestPursuitPointsMap.get(e)).intValue() : 0;
    }

    public void resetChestPursuitPoints(String e)
    {
        mChestPursuitPointsMap.put(e, Integer.valueOf(0));
    }

    public String getFacebookUserId() {
        return _facebookUserId;
    }

    public String getTwitterUserId() {
        return _twitterUserId;
    }

    public void setFacebookUserId(String newID) {
        _facebookUserId = newID;
    }

    public void setTwitterUserId(String newID) {
        _twitterUserId = newID;
    }

    public long getLastGameTime() {
        return mLastGamerTime;
    }

    public void setLastGameTime(long value) {
        mLastGamerTime = value;
    }

    /**
     * Classifies a reward name. A first guess comes from the underscore parts. Two parts with "02"
     * or a suffix longer than two characters give "blueprint" if such a blueprint exists, else
     * null. Any other two-part name, and any name with three or more parts, stays
     * "blueprint_part". Later checks override the guess. A resource description gives "cert" or
     * "resource". "xp", "exp" or any name containing "money" gives "stat". A building, monument or
     * "totem" gives "building", and a configured buff gives "buff".
     */
    public String determineResourceType(String rewardName) {
        String rewardType = "blueprint_part";
        String[] keys = rewardName.split("_");
        // "name_02" or "name_xxx" may be a whole blueprint rather than a part
        if ((keys.length > 1) && (keys.length <= 2) && ((keys[1].equals("02")) || (keys[1].length() > 2))) {
            StringBuilder badgedBlueprintName = new StringBuilder();
            Set blueprintsList = ServiceLocator.getProfileState().getBlueprintManager().getAllNames();
            badgedBlueprintName.append(keys[0]);
            badgedBlueprintName.append("_");
            badgedBlueprintName.append(keys[1]);
            if (blueprintsList.contains(badgedBlueprintName.toString())) {
                rewardType = "blueprint";
                rewardName = badgedBlueprintName.toString();
            } else {
                rewardType = null;
            }
        }
        else if ((keys.length <= 2) && ((keys.length <= 1) || (keys.length > 2) || (keys[1].length() >= 3))) {
            // Reached only for names the first test rejected, so in effect this sets single-part
            // names to null. "ship_3" keeps blueprint_part.
            rewardType = null;
        }

        // The name-based checks win over the first guess, so a described single-part name such as
        // "wood" ends as "resource" even though it started as null.
        if (((HashMap)StaticInfo.resources().get("desc")).containsKey(rewardName)) {
            HashMap stats = (HashMap)((HashMap)StaticInfo.resources().get("desc")).get(rewardName);

            if ((stats.containsKey("type")) && (stats.get("type").equals("cert")))
                rewardType = "cert";
            else
                rewardType = "resource";
        }
        else if ((rewardName.equals("xp")) || (rewardName.contains("money")) || (rewardName.equals("exp")))
        {
            rewardType = "stat";
        }
        else if ((ServiceLocator.getMapObjectInfo().getAllBuildings().contains(rewardName)) || (ServiceLocator.getMapObjectInfo().getAllMonuments().contains(rewardName)) || (rewardName.equals("totem")))
        {
            rewardType = "building";
        }
        else if (((HashMap)ServiceLocator.getGlobalConfig().get("buffs")).containsKey(rewardName))
        {
            rewardType = "buff";
        }
        else if (ServiceLocator.getMapObjectInfo().getAllMonuments().contains(rewardName)) {
            rewardType = "monument";
        }
        return rewardType;
    }

    /**
     * Uses the derived-type format.
     */
    public boolean applyCommonItem(HashMap<String, Object> reward) {
        return applyCommonItem(reward, true);
    }

    /**
     * Grants one reward map and returns whether it was applied. The name is read from "name", or
     * from "id" when there is no "name", and the count from "count". With getNewTypeFormat the
     * type comes from determineResourceType. Otherwise it is taken from the map's "type" entry,
     * and several kinds are checked against static data before being granted. Anything unmatched
     * returns false.
     */
    public boolean applyCommonItem(HashMap<String, Object> reward, boolean getNewTypeFormat)
    {
        String rewardKey = "id";

        if (!reward.containsKey("name"))
            rewardKey = "id";
        else {
            rewardKey = "name";
        }
        String rewardName = (String)reward.get(rewardKey);
        if (rewardName == null)
            return false;
        int rewardCount = getIntValue(reward.get("count"));
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        BlueprintsManager bm = ServiceLocator.getProfileState().getBlueprintManager();

        String rewardType = "blueprint_part";

        if (getNewTypeFormat) {
            rewardType = determineResourceType(rewardName);

            if (rewardType == null) {
                return false;
            }

            // Each unit creates a separate building and stores it in the warehouse, counting once
            // per building for the offer achievement. A count of 0 or less creates nothing but
            // still returns true.
            if ((rewardType.equals("building")) || (rewardType.equals("monument"))) {
                for (int i = 0; i < rewardCount; i++) {
                    Building building = ServiceLocator.getMap().createBuilding(rewardName);
                    ServiceLocator.getWarehouse().storeSpecialBuilding(building, false);
                    AchievementsLogic.sharedLogic().addValue(1L, "count_buy_building_offer");
                }
                return true;
            }
            if ((rewardType.contains("resource")) || (rewardType.contains("invent")) || (rewardType.equals("box_in_box")) || (rewardType.equals("chest_bonus")) || (rewardType.equals("boss_chest_bonus")) || (rewardType.equals("bonus_chest")))
            {
                rm.addResource(rewardName, rewardCount);

                return true;
            }

            if (rewardType.contains("cert")) {
                rm.addCert(rewardName, rewardCount);
                return true;
            }
            if (rewardType.contains("recipe")) {
                rm.addRecipe(rewardName, rewardCount);
                return true;
            }
            // A stat name other than xp, exp, money1 and money2, such as "money3", matches none of
            // the three and ends with false.
            if (rewardType.equals("stat")) {
                if ((rewardName.equals("xp")) || (rewardName.equals("exp")))
                {
                    ServiceLocator.getProfileState().applyExp(rewardCount);
                    return true;
                }
                if (rewardName.equals("money1"))
                {
                    ServiceLocator.getProfileState().applyMoney1(rewardCount);
                    return true;
                }
                if (rewardName.equals("money2"))
                {
                    ServiceLocator.getProfileState().applyMoney2(rewardCount);
                    return true;
                }
            } else {
                if (rewardType.contains("blueprint")) {
                    Integer idx = null;

                    // The part number comes from the reward's "part" entry when given. Otherwise
                    // the name is looked up as a blueprint part, which also supplies the blueprint
                    // name.
                    if (rewardType.equals("blueprint_part")) {
                        if (reward.containsKey("part")) {
                            idx = getIntValue(reward.get("part"));
                        } else {
                            BlueprintPart part = bm.getBlueprintPart(rewardName);
                            rewardName = part.getBlueprintName();
                            idx = Integer.valueOf(part.getNumber());
                        }
                    }

                    // an unknown blueprint is replaced by random ones
                    if (!bm.isBlueprint(rewardName))
                    {
                        while (rewardCount > 0) {
                            bm.addRandomBlueprint();
                            rewardCount--;
                        }
                    }

                    // A whole blueprint returns true; a part returns whatever addBlueprintPart
                    // reports.
                    if (rewardType.equals("blueprint")) {
                        bm.addWholeBlueprint(rewardName, rewardCount);
                        return true;
                    }if (rewardType.equals("blueprint_part")) {
                        return bm.addBlueprintPart(rewardName, idx.intValue(), rewardCount);
                    }
                } else if (rewardType.equals("pvp_energy")) {
                    applyPvPEnergy(rewardName, rewardCount);
                    return true;
                }
                if (rewardType.equals("buff")) {
                    ServiceLocator.getProfileState().getBuffsManager().addBuffs(rewardName, false);
                    return true;
                }
            }
        }
        else {
            // Old format. A missing "type" returns false, and String.valueOf turns a null type
            // into the text "null", which is also refused.
            if (reward.containsKey("type")) {

                rewardType = String.valueOf(reward.get("type"));
                if (rewardType.equals("null")) {
                    return false;
                }

                if ((rewardType.equals("building")) || (rewardType.equals("monument"))) {

                    // Besides known buildings and monuments, the listed xmas_tree names are
                    // accepted. Each such tree is cast to ChristmasTreeP and gets lockFarm before
                    // it is stored.
                    boolean tempCall =  ((ServiceLocator.getMapObjectInfo().getAllBuildings().contains(rewardName)) || (ServiceLocator.getMapObjectInfo().getAllMonuments().contains(rewardName)));

                    tempCall = tempCall || (rewardName.equals("xmas_tree_3")) || (rewardName.equals("xmas_tree_3_12")) || (rewardName.equals("xmas_tree_3_13")) || (rewardName.equals("xmas_tree_3_14")) || (rewardName.equals("xmas_tree_2016"));

                    if (tempCall) {
                        for (int i = 0; i < rewardCount; i++) {
                            Building building = ServiceLocator.getMap().createBuilding(rewardName);
                            if ((rewardName.equals("xmas_tree_3")) || (rewardName.equals("xmas_tree_3_12")) || (rewardName.equals("xmas_tree_3_13")) || (rewardName.equals("xmas_tree_3_14")) || (rewardName.equals("xmas_tree_2016"))) {
                                ChristmasTreeP tree = (ChristmasTreeP)building;
                                tree.lockFarm();
                            }

                            ServiceLocator.getWarehouse().storeSpecialBuilding(building, false);
                            AchievementsLogic.sharedLogic().addValue(1L, "count_buy_building_offer");
                        }
                        return true;
                    }
                } else if (rm.getResourceInfo(rewardName) != null)
                {
                    // Resource, cert and recipe types are granted only when the resource manager
                    // knows the name. An unknown name skips these and reaches only the later
                    // pvp_energy, buff and expedition checks.
                    if (rewardType.equals("resource")) {
                        rm.addResource(rewardName, rewardCount);
                        return true;
                    }
                    if (rewardType.equals("cert")) {
                        rm.addCert(rewardName, rewardCount);
                        return true;
                    }
                    if (rewardType.equals("recipe")) {
                        rm.addRecipe(rewardName, rewardCount);
                        return true;
                    }
                } else if (rewardType.equals("stat")) {
                    if ((rewardName.equals("xp")) || (rewardName.equals("exp")))
                    {
                        ServiceLocator.getProfileState().applyExp(rewardCount);
                        return true;
                    }
                    if (rewardName.equals("money1"))
                    {
                        ServiceLocator.getProfileState().applyMoney1(rewardCount);
                        return true;
                    }
                    if (rewardName.equals("money2"))
                    {
                        ServiceLocator.getProfileState().applyMoney2(rewardCount);
                        return true;
                    }
                } else if ((rewardType.equals("blueprint")) &&
                        (StaticInfo.instance().getBlueprint().containsKey(rewardName))) {
                    // Whole blueprints and parts are granted only when StaticInfo lists the
                    // blueprint.
                    bm.addWholeBlueprint(rewardName, rewardCount);
                    return true;
                } else if (rewardType.equals("blueprint_part")) {
                    BlueprintPart part = bm.getBlueprintPart(rewardName);
                    rewardName = part.getBlueprintName();
                    int idx = part.getNumber();
                    if (StaticInfo.instance().getBlueprint().containsKey(rewardName)) {
                        return bm.addBlueprintPart(rewardName, idx, rewardCount);
                    }
                }
                if (rewardType.equals("pvp_energy")) {
                    applyPvPEnergy(rewardName, rewardCount);
                    return true;
                }
                // Buffs must also exist in the global buff config.
                if ((rewardType.equals("buff")) &&
                        (((HashMap)ServiceLocator.getGlobalConfig().get("buffs")).containsKey(rewardName))) {
                    ServiceLocator.getProfileState().getBuffsManager().addBuffs(rewardName, false);
                    return true;
                }

                if (rewardType.equals("expedition_agent")) {
                    ServiceLocator.getExpeditionManager().addAgents(rewardName, rewardCount);
                }
            }
        }

        return false;
    }

    /**
     * Returns the live map, so caller changes are also saved by dictionary().
     */
    public HashMap<String, Object> getSocialGroups()
    {
        return mSocialGroups;
    }

    public void setFacebookAppUserID(String newID) {
        _facebookAppUserID = newID;
    }

    public String getFacebookAppUserID() {
        return _facebookAppUserID;
    }

    /**
     * Clears the static switch whenever FLAG_PAYING is set, and flags() sets that bit as soon as
     * any payment exists.
     */
    public boolean isEnigmaBoxActive() {
        if ((flags() & FLAG_PAYING) > 0)
            mEnigmaBoxIsActive = false;
        return mEnigmaBoxIsActive;
    }

    public void setEnigmaBoxEnabled(boolean value) {
        mEnigmaBoxIsActive = value;
    }

    /**
     * Runs on NotifyGameUpdated. Saves whose recorded update version code is below 93 get one
     * extra roll_energy_20. Any enchant with a negative count is then raised by the shortfall,
     * e.g. -3 adds 3. Finally all enchant_energy_increase_1 certs are removed.
     */
    protected void onGameUpdated() {
        int savedBuildVersion = ServiceLocator.getGameService().saveManager().updatedVersionCode();
        if (savedBuildVersion < 93)
        {
            _resources.addResource("roll_energy_20", 1L);
        }

        List enchants = _resources.getEnchants();
        for (int i = 0; i < enchants.size(); i++) {
            HashMap e = (HashMap)enchants.get(i);
            // Each enchant entry is a map whose first key is the enchant name.
            String name = (String)e.keySet().toArray()[0];
            long count = _resources.resourceCount(name);
            long diff = count - 0L;

            if (diff < 0L) {
                _resources.addResource(name, -diff);
            }
        }
        checkEnchantEnergyIncrease();
    }

    /**
     * Adding the negative of the current count takes that cert to zero.
     */
    private void checkEnchantEnergyIncrease() {
        String enchantName = "enchant_energy_increase_1";
        int count = (int)_resources.certCount(enchantName);
        if (count != 0)
            _resources.addCert(enchantName, -count);
    }

    /**
     * Registers itself first, then builds every manager and timer from the global config, so the
     * config must be loaded beforehand. The warehouse is also registered with ServiceLocator and
     * starts at capacity 2. Numeric state stays at Java defaults until reset() or
     * loadFromDictionary() fills it.
     */
    public ProfileState()
    {
        ServiceLocator.register(this);

        buildRandomEventsExp();

        mChestPursuitPointsMap = new HashMap();
        mSocialGroups = new HashMap();

        _resources = new ResourceManager();

        mEnergyTimer = new EnergyTimer();
        mMinigameEnergyTimer = new MinigameEnergyTimer();

        HashMap pvpEnergyMap = (HashMap) ServiceLocator.getGlobalConfig().get("pvpEnergy");
        Set<String> pvpNames = pvpEnergyMap.keySet();

        mPvPEnergyTimers = new HashMap();

        // One timer per configured type; a type added to config later gets no timer.
        for (String pvpName : pvpNames) {
            mPvPEnergyTimers.put(pvpName, new PvPEnergyTimer(pvpName));
        }

        _blueprint = new BlueprintsManager();
        _warehouse = new Warehouse();
        ServiceLocator.register(_warehouse);
        _warehouse.setCapacity(2);
        _buffs = new BuffsManager();
        _giftBox = new BuffGiftBoxManager();
        _bosses = new BossManager();

        _bucksBonuses = parseStringToNumericArray((String) ServiceLocator.getGlobalConfig().get("bucksBonuses"));
        _piastresBonuses = parseStringToNumericArray((String) ServiceLocator.getGlobalConfig().get("piastresBonuses"));

        _contentManager = new ContentManager();

        mGameUpdatedObserver = new NotificationObserver("NotifyGameUpdated") {
            public void onMessage(Object sender, Object param) {
                ProfileState.this.onGameUpdated();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mGameUpdatedObserver);

        _authCode = "";
    }

    /**
     * Builds a save snapshot. The nested maps _pvpEnergy, mChestPursuitPointsMap and mSocialGroups
     * are stored by reference, so later changes show in a map the caller still holds.
     * _facebookAppUserID and authCode are written only when set, and TimeSource adds its own
     * entries to the same map.
     */
    public HashMap<String, Object> dictionary() {
        HashMap dictionary = new HashMap();
        dictionary.put("money1", Long.valueOf(_money1));
        dictionary.put("money2", Long.valueOf(_money2));
        dictionary.put("money3", Long.valueOf(_money3));
        dictionary.put("exp", Long.valueOf(_exp));
        dictionary.put("level", Integer.valueOf(_level));
        dictionary.put("actionEnergy", Long.valueOf(_actionEnergy));
        dictionary.put("minigameEnergy", Long.valueOf(_minigameEnergy));
        dictionary.put("pvp_energy", _pvpEnergy);
        dictionary.put("resources", _resources.save());
        dictionary.put("warehouse", _warehouse.save());
        dictionary.put("buffs", _buffs.save());
        dictionary.put("giftBox", _giftBox.save());
        dictionary.put("getBosses", _bosses.getSaveData());
        dictionary.put("flags", Integer.valueOf(_flags));
        dictionary.put("secondIslandValidFlag", Boolean.valueOf(_isSecondIslandValidFlagSetsFromServer));
        dictionary.put("saveID", _saveID);
        dictionary.put("release", Boolean.valueOf(_release));
        dictionary.put("levelUpFacebookChecked", Boolean.valueOf(_levelUpFacebookChecked));
        dictionary.put("levelUpTwitterChecked", Boolean.valueOf(_levelUpTwitterChecked));
        dictionary.put("levelUpVKChecked", Boolean.valueOf(_levelUpVKChecked));
        dictionary.put("congratulationFacebookChecked", Boolean.valueOf(_congratulationFacebookChecked));
        dictionary.put("congratulationTwitterChecked", Boolean.valueOf(_congratulationTwitterChecked));
        HashMap timers = new HashMap();
        for (String energyName : mPvPEnergyTimers.keySet()) {
            timers.put(energyName, mPvPEnergyTimers.get(energyName).save());
        }
        dictionary.put("mPvPEnergyTimer", timers);
        dictionary.put("mEnergyTimer", mEnergyTimer.save());
        dictionary.put("mMinigameEnergyTimer", mMinigameEnergyTimer.save());

        dictionary.put("content", _contentManager.save());

        dictionary.put("blueprintParts", _blueprint.save());

        dictionary.put("chestpursuit_points", Long.valueOf(_chestpursuit_points));
        dictionary.put("mChestPursuitPointsMap", mChestPursuitPointsMap);
        dictionary.put("facebookUserId", _facebookUserId);

        if (_facebookAppUserID != null)
            dictionary.put("_facebookAppUserID", _facebookAppUserID);
        dictionary.put("twitterUserId", _twitterUserId);
        dictionary.put("socialGroups", mSocialGroups);
        dictionary.put("mEnigmaBoxIsActive", Boolean.valueOf(mEnigmaBoxIsActive));
        dictionary.put("mLastGamerTime", Long.valueOf(mLastGamerTime));

        TimeSource.instance().saveToDictionary(dictionary);

        dictionary.put("mVkGroupRewardGet", Boolean.valueOf(mVkGroupRewardGet));

        if (!_authCode.equals("")) {
            dictionary.put("authCode", _authCode);
        }

        return dictionary;
    }

    /**
     * Restores state written by dictionary(). The order matters: saveID first, then money before
     * exp, because loadExp can pay level-up bonuses through the apply methods. Energies, managers,
     * timers, flags and social data follow. Most missing keys keep the current value or fall back
     * to a default, but "flags" must be present, because unboxing a missing entry throws
     * NullPointerException.
     */
    public void loadFromDictionary(HashMap<String, Object> dictionary)
    {
        if (dictionary.containsKey("saveID"))
            _saveID = ((String)dictionary.get("saveID"));
        else {
            generateSaveID(CCDirector.theApp);
        }

        loadMoney(dictionary);
        loadExp(dictionary);

        if (dictionary.containsKey("actionEnergy"))
            _actionEnergy = getLongValue(dictionary.get("actionEnergy"));
        else {
            _actionEnergy = maxEnergy();
        }
        if (dictionary.containsKey("minigameEnergy"))
            _minigameEnergy = getLongValue(dictionary.get("minigameEnergy"));
        else {
            _minigameEnergy = maxMinigameEnergy();
        }
        HashMap pvpEnergyMap = (HashMap) ServiceLocator.getGlobalConfig().get("pvpEnergy");
        Set<String> pvpNames = pvpEnergyMap.keySet();

        if (dictionary.containsKey("pvp_energy")) {
            // The saved map replaces the field. Configured types missing from it are then added at
            // full energy.
            _pvpEnergy = ((HashMap)dictionary.get("pvp_energy"));

            ArrayList nonExistEnergy = new ArrayList();
            for (String pvpName : pvpNames) {
                if (!_pvpEnergy.containsKey(pvpName)) {
                    nonExistEnergy.add(pvpName);
                }
            }
            for (int i = 0; i < nonExistEnergy.size(); i++)
                _pvpEnergy.put((String)nonExistEnergy.get(i), Integer.valueOf(maxPvPEnergy((String)nonExistEnergy.get(i))));
        }
        else {
            _pvpEnergy = maxPvPEnergy();
        }
        if (dictionary.containsKey("resources")) {
            _resources.load((HashMap)dictionary.get("resources"));
        }

        if (dictionary.containsKey("warehouse"))
            _warehouse.load((HashMap)dictionary.get("warehouse"));
        else {
            // Older saves kept the warehouse inside map "map0". It is loaded from there and
            // removed from that map, so it is not found there again.
            HashMap<String, HashMap<String, Object>> maps = ServiceLocator.getGameService().getMapsData();
            if (maps != null) {
                HashMap map = (HashMap)maps.get("map0");

                if ((map != null) && (map.containsKey("warehouse"))) {
                    _warehouse.load((HashMap)map.get("warehouse"));
                    ((HashMap)maps.get("map0")).remove("warehouse");
                }
            }
        }

        if (dictionary.containsKey("blueprintParts")) {
            _blueprint.load((ArrayList)dictionary.get("blueprintParts"));
        }

        if (dictionary.containsKey("buffs")) {
            _buffs.load((HashMap)dictionary.get("buffs"));
        }
        if (dictionary.containsKey("giftBox")) {
            _giftBox.load((HashMap)dictionary.get("giftBox"));
        }
        if (dictionary.containsKey("getBosses")) {
            _bosses.loadSaveData((HashMap)dictionary.get("getBosses"));
        }
        if (dictionary.containsKey("mEnergyTimer")) {
            mEnergyTimer.load((HashMap)dictionary.get("mEnergyTimer"));
        }
        if (dictionary.containsKey("mMinigameEnergyTimer")) {
            mMinigameEnergyTimer.load((HashMap)dictionary.get("mMinigameEnergyTimer"));
        }
        if (dictionary.containsKey("mPvPEnergyTimer")) {
            HashMap timers = (HashMap)dictionary.get("mPvPEnergyTimer");

            // Saved timers for types with no timer in mPvPEnergyTimers are skipped.
            for (String energyName : (Set<String>) timers.keySet()) {
                PvPEnergyTimer t = mPvPEnergyTimers.get(energyName);

                if (t != null) {
                    t.load((HashMap)timers.get(energyName));
                }
            }
        }
        _flags = ((Integer)dictionary.get("flags")).intValue();

        if (dictionary.containsKey("facebookUserId"))
            _facebookUserId = ((String)dictionary.get("facebookUserId"));
        if (dictionary.containsKey("_facebookAppUserID"))
            _facebookAppUserID = String.valueOf(dictionary.get("_facebookAppUserID"));
        if (dictionary.containsKey("twitterUserId")) {
            _twitterUserId = ((String)dictionary.get("twitterUserId"));
        }
        if (dictionary.containsKey("socialGroups")) {
            mSocialGroups = ((HashMap)dictionary.get("socialGroups"));
        }

        // These achievement counters are recomputed from exp on each load rather than stored.
        int collectIndex = ArrayUtil.findMinIdx(getRandomEventCollectExp(), getExp());
        AchievementsLogic.sharedLogic().setValue(collectIndex, "counter_random_event_collect");
        int repairIndex = ArrayUtil.findMinIdx(getRandomEventRepairExp(), getExp());
        AchievementsLogic.sharedLogic().setValue(repairIndex, "counter_random_event_repair");

        if (dictionary.containsKey("release")) {
            _release = ((Boolean)dictionary.get("release")).booleanValue();
        }
        if (dictionary.containsKey("levelUpFacebookChecked")) {
            _levelUpFacebookChecked = ((Boolean)dictionary.get("levelUpFacebookChecked")).booleanValue();
        }
        if (dictionary.containsKey("levelUpVKChecked")) {
            _levelUpVKChecked = ((Boolean)dictionary.get("levelUpVKChecked")).booleanValue();
        }
        if (dictionary.containsKey("levelUpTwitterChecked")) {
            _levelUpTwitterChecked = ((Boolean)dictionary.get("levelUpTwitterChecked")).booleanValue();
        }
        if (dictionary.containsKey("congratulationFacebookChecked")) {
            _congratulationFacebookChecked = ((Boolean)dictionary.get("congratulationFacebookChecked")).booleanValue();
        }
        if (dictionary.containsKey("congratulationTwitterChecked")) {
            _congratulationTwitterChecked = ((Boolean)dictionary.get("congratulationTwitterChecked")).booleanValue();
        }
        if (dictionary.containsKey("secondIslandValidFlag")) {
            _isSecondIslandValidFlagSetsFromServer = ((Boolean)dictionary.get("secondIslandValidFlag")).booleanValue();
        }

        // Overwrites the static enigma-box switch shared by all instances.
        mEnigmaBoxIsActive = getBooleanValue(dictionary.get("mEnigmaBoxIsActive"));

        mLastGamerTime = getLongValue(dictionary.get("mLastGamerTime"));

        TimeSource.instance().loadFromDictionary(dictionary);

        // Without a "content" map, the older "buildingPacks" list, possibly null, is handed to
        // loadOldVersion.
        HashMap contentDictionary = (HashMap)dictionary.get("content");
        if (contentDictionary != null) {
            _contentManager.load(contentDictionary);
        } else {
            ArrayList packs = (ArrayList)dictionary.get("buildingPacks");
            _contentManager.loadOldVersion(packs);
        }

        if (dictionary.containsKey("secondIslandValidFlag")) {
            mVkGroupRewardGet = getBooleanValue(dictionary.get("mVkGroupRewardGet"));
        }

        if (dictionary.containsKey("authCode")) {
            _authCode = (String) dictionary.get("authCode");
        }
    }

    /**
     * For each item with a "type", an "art" type is replaced by determineResourceType of the
     * item's "value" when that gives a result. The type is written back into the same item map, so
     * the caller's reward changes in place.
     */
    public void checkArtType(HashMap<String, Object> currentReward) {
        if (currentReward.containsKey("items")) {
            ArrayList items = (ArrayList) currentReward.get("items");

            for (int i = 0; i < items.size(); i++) {
                HashMap item = (HashMap)items.get(i);
                if (item.containsKey("type")) {
                    String type = (String)item.get("type");
                    String value = (String)item.get("value");
                    if (type.equals("art")) {
                        String tempType = ServiceLocator.getProfileState().determineResourceType(value);
                        if (tempType != null) {
                            type = tempType;
                        }
                    }

                    item.put("type", type);
                }
            }
        }
    }

    public boolean getVkGroupRewardGet() {
        return mVkGroupRewardGet;
    }

    public void setVkGroupRewardGet(boolean vkGroupRewardGet) {
        mVkGroupRewardGet = vkGroupRewardGet;
    }

    /**
     * Null is ignored, so the previous code stays.
     */
    public void setAuthCode(String code){
        if(code == null) return;
        _authCode = code;
    }
    public String getAuthCode(){
        return _authCode;
    }

    public long getMinigameEnergy() {
        return _minigameEnergy;
    }

    /**
     * Uses the same clamping and timer rules as applyEnergy, with the fixed cap of 15. Example: 14
     * + 3 = 17 clamps to 15 and stops the timer, while 2 - 5 = -3 becomes 0 and starts it.
     */
    public void applyMinigameEnergy(long energy) {
        _minigameEnergy += energy;

        if (_minigameEnergy >= maxMinigameEnergy())
        {
            stopMinigameEnergyTimer();
            _minigameEnergy = maxMinigameEnergy();
        } else {
            if (_minigameEnergy < 0L) {
                _minigameEnergy = 0L;
            }
            startMinigameEnergyTimer();
        }

        if (energy != 0L)
            NotificationCenter.defaultCenter().postNotification("NotifyMinigameEnergyChanged", null, null);
    }

    public boolean canApplyMinigameEnergy(long energy) {
        return _minigameEnergy + energy >= 0L;
    }

    public boolean tryToApplyMinigameEnergy(long energy) {
        if (canApplyMinigameEnergy(energy)) {
            applyMinigameEnergy(energy);
            return true;
        }
        return false;
    }

    public void refillMinigameEnergy() {
        applyMinigameEnergy(maxMinigameEnergy() - _minigameEnergy);
    }

    public void startMinigameEnergyTimer() {
        mMinigameEnergyTimer.start();
    }

    public void stopMinigameEnergyTimer() {
        mMinigameEnergyTimer.stop();
    }

    /**
     * Returns zero when the bar is full or the timer is missing; otherwise it asks the timer.
     */
    public long timeTillRefillMinigameEnergy() {
        if ((mMinigameEnergyTimer != null) && (_minigameEnergy < maxMinigameEnergy())) {
            return mMinigameEnergyTimer.timeTillRefill();
        }
        return 0L;
    }

    /**
     * Fixed cap used by reset, by the load default and by the minigame energy clamps and refill.
     */
    public long maxMinigameEnergy() {
        return 15L;
    }
}
