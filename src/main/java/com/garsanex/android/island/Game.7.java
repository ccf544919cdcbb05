package com.garsanex.android.island;

import android.content.res.Resources;
import android.util.Log;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.VarChecker;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.bonuses.BonusManager;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.config.MapFactory;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.enchant.EnchantManager;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ChestsManager;
import com.garsanex.android.island.map.ExpandLabelManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.map.VisitorBoss;
import com.garsanex.android.island.map.WonderGirl;
import com.garsanex.android.island.minigame.GamerPerson;
import com.garsanex.android.island.minigame.MiniGameManager;
import com.garsanex.android.island.network.EventManager;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.treasure.TreasureMapsManager;
import com.garsanex.android.island.ui.WindowUtils;
import java.util.ArrayList;
import java.util.HashMap;
import org.cocos2d.nodes.CCDirector;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {
    int lastMarathon;
    int marathonDay;
    HashMap<String, HashMap<String, Object>> mMarathonReward = new HashMap<String, HashMap<String, Object>>();
    public boolean mWaitNewGameFlagReceived;
    private static int CURRENT_SAVE_VERSION;
    private Map _map;
    boolean _shownUnlockRegionDialog;
    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
    private LogicMap mCurrentMap;
    private ChestsManager _chestsManager;
    private boolean _isGuestMode = false;
    private String _guestId;
    private boolean _needUploadSave;
    MapTouchStaff mPvPStelaWalker = null;
    private Long mNextPvPStelaWalkerTime = 0L;
    private int mMapIndex;
    private int _specialFlags;
    private ProfileState mCommonState;
    private ArrayList<MapFactory> mMapFactories;
    private BonusManager _bonusManager;
    private EnchantManager _enchantManager;
    private EventManager _eventManager;
    private ExpandLabelManager _expandManager;
    private IslandSocialManager _socialManager;
    private PvPManager _pvpManager;
    private MiniGameManager _miniGameManager;
    private ExpeditionManager _expeditionManager;
    private ContractsManager _contractsManager;
    private ContextPurchaseManager mContextPurchaseManager;
    private ClanManager _clanManager;
    private FabricWarehouseManager _fabricWarehouseManager;
    private ServerRewardManager _serverReward;
    private CompetitionsManager _competitionsManager;
    private TalerShopManager _talerShopManager;
    private FacebookInvitesPursuitManager _facebookInvitePursuitManager;
    private QuestsManager mQuestsManager;
    private TreasureMapsManager mTreasureMapsManager;
    private HashMap<String, Object> _eventPiastrePurchases;

    private VarChecker _checker;
    /**
     * Shows a walker leading to the PvP stela only on the main island, only when the player has
     * honor and the stela is not built yet; after the walker is tapped it stays away for a day.
     */
    public void checkPvPStela() {
        if(mMapIndex != 0)
            return;

        // mNextPvPStelaWalkerTime is 0 until the first tap, so the walker may appear right away.
        if ((System.currentTimeMillis() < mNextPvPStelaWalkerTime)) {
            return;
        }

        int honor = 0;
        // A missing or unreadable honor value counts as zero, which suppresses the walker.
        try {
            honor = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().
                    getResourceManager().resourceCount("honor"));
        } catch (Exception e) {
        }
        boolean pvpStelaBuilt = ServiceLocator.getMap().isBuildingExistsByName("pvp_stela", true, true);
        // Any earlier walker is removed before the checks below, so a walker never stays on after
        // the stela is built or honor drops to zero.
        removePvPStelaWalker();

        if (pvpStelaBuilt || honor == 0)
            return;

        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");
        Building admin = buildings.get("admin");


        if (pier != null) {
            mPvPStelaWalker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, 1);
            RoadPath path = pier.getMap().findPathFrom(pier, admin, 3);
            if (path != null) {
                mPvPStelaWalker.setPath(path);
                // A walker that cannot make its first step is never registered with the person
                // controller.
                if (mPvPStelaWalker.step(0.1f)) {
                    mPvPStelaWalker.setBadge("badge_island_medal.png");
                    mPvPStelaWalker.setTag("pvp_stella_walker");
                    MapTouchDelegate delegate = new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            onPvPStelaWalkerClick();
                            // Tapping postpones the next walker by 86400000 ms, which is 24 hours.
                            mNextPvPStelaWalkerTime = System.currentTimeMillis() + 86400000;
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            ServiceLocator.getMap().getPersonController().removeVisitorWithoutEffect(mPvPStelaWalker);
                            // When the walker leaves on its own, the check runs again, so a new
                            // walker appears while the conditions still hold.
                            checkPvPStela();
                        }
                    };
                    mPvPStelaWalker.setDelegate(delegate);
                    ServiceLocator.getMap().getPersonController().addVisitor(mPvPStelaWalker);
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    /**
     * Проверяет нужно ли создавать выход с экспедиций
     * */
    public void checkExpCenter(){
        if(mMapIndex != 0) {
            return;
        }

        Building enterToExpeditions = mCurrentMap.getBuildings().get("expeditionary_center");
        if (enterToExpeditions != null) {
            return;
        }

        clearExpeditionCenterPlace();
        Building building = mCurrentMap.createBuilding("expeditionary_center");
        building.setCoord(60, 75);
        building.setState(2);
        mCurrentMap.addBuilding(building);
    }

    private ArrayList<VisitorBoss> mWalkersWithHpArray;
    /**
     * Spawns the quest's walkers with hit points only when none are alive, so the whole batch of
     * walkers_total_count appears together after the last one is killed.
     */
    private void checkWalkersWithHpBar(final String questName) {
        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        if(mWalkersWithHpArray == null)
            mWalkersWithHpArray = new ArrayList<VisitorBoss>();

        if(mWalkersWithHpArray.size() != 0)
            return;

        Quest quest = ServiceLocator.getQuestService().getActiveQuest(questName);
        if (quest != null) {
            HashMap<String, Object> customParams = quest.getWalkersDict();
            QuestCondition condition = null;
            ArrayList<QuestCondition> conditions = quest.getConditions();
            // If several conditions use buyWalkersWithHp, the last one wins.
            for (QuestCondition cond: conditions) {
                if (cond.getAction().equals("buyWalkersWithHp")) {
                    condition = cond;
                }
            }
            // No walkers appear once the quest condition is already met.
            if (condition != null && !condition.check()) {
                int walkersTotalCount = AndroidHelpers.getIntValue(customParams.get("walkers_total_count"));
                int lackingWalkersCount = walkersTotalCount - mWalkersWithHpArray.size();
                for (int i = 0; i < lackingWalkersCount; i++) {
                    addWalkerWithHp(questName, customParams);
                }
            }
        }
    }

    private void addWalkerWithHp(final String questName, HashMap<String, Object> params ) {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        final int maxHp = AndroidHelpers.getIntValue(params.get("kick_count"));
        final int energy_cost = AndroidHelpers.getIntValue(params.get("energy_cost"));
        String badge = "pharos_walker_badge_invitation.png";
        if (params.containsKey("badge_icon")) {
            badge = String.valueOf(params.get("badge_icon"));
        }

        PierBuilding pier = (PierBuilding) buildings.get("pier");
        Building admin = buildings.get("admin");

        if (pier != null) {
            final PersonController controller = ServiceLocator.getMap().getPersonController();

            // A kill removes the walker from the map and from the tracking list and then checks
            // again, so a fresh batch starts only after the list is empty.
            VisitorBoss.BossHitHandler cl = new VisitorBoss.BossHitHandler() {
                @Override
                public void onKill(VisitorBoss boss) {
                    boss.updateBadge(null, true);
                    AchievementsLogic.sharedLogic().addValue(1, "count_" + questName + "_walkers_clicked");
                    boss.setBadge(null);
                    controller.removeVisitorWithoutEffect(boss);
                    mWalkersWithHpArray.remove(boss);
                    checkWalkersWithHpBar(questName);
                }

                @Override
                public void onDamage(VisitorBoss boss) {
                    boss.updateBadge(null, true);
                }
            };

            final VisitorBoss walkerWithHp = new VisitorBoss(pier.getMap(), Constants.PIER_COORD, false, 4, cl);
            walkerWithHp.setMaxHitPoints(maxHp);
            RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
            if (path != null) {
                walkerWithHp.setPath(path);
                if (walkerWithHp.step(0.1f)) {
                    walkerWithHp.setBadge(badge);
                    MapTouchDelegate delegate = new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            // Each hit costs energy_cost; when energy runs short no damage is done
                            // and an alert is shown instead.
                            if(ServiceLocator.getProfileState().tryToApplyEnergy(-energy_cost)){
                                walkerWithHp.onHit(false);
                            } else {
                                WindowUtils.showNotEnoughActionEnergyAlert();
                            }
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            // A walker that leaves on its own stays in mWalkersWithHpArray, so no
                            // new batch is spawned until the tracked walkers are killed.
                            controller.removeVisitorWithoutEffect(walkerWithHp);
                            checkWalkersWithHpBar(questName);
                        }
                    };
                    walkerWithHp.setDelegate(delegate);
                    controller.addVisitor(walkerWithHp);
                    mWalkersWithHpArray.add(walkerWithHp);
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    /**
     * Places the gamer character on the main island once the tutorial is over and either the
     * bridging quest is finished or the player has reached level 10; not in guest mode.
     */
    public void checkGamePerson() {
        if (_isGuestMode)
            return;

        if (mMapIndex != 0) {
            return;
        }

        if (!TutorialController.sharedController().isOver()) {
            return;
        }

        boolean questEnded = ServiceLocator.getQuestService().isQuestFinished("quest_between_tutor_and_7lvl_4");
        int level = ServiceLocator.getProfileState().getLevel();

        if (!questEnded && level < 10)
            return;

        MapObject obj = mCurrentMap.objectAt(GamerPerson.sPosition);

        // Whatever building stands on the character's tile is moved to gifts or to the warehouse,
        // depending on isPresent, before the character is placed; any other kind of object there
        // blocks placement.
        if (obj != null) {
            if (obj instanceof Building) {
                Building building = (Building) obj;
                if(building.isPresent()) {
                    ServiceLocator.getSocial().gifts().addStoredGift(obj.name());
                    mCurrentMap.removeObject(obj);
                    obj.removeSelf();
                    mCurrentMap.addObject(new GamerPerson(mCurrentMap));
                } else {
                    ServiceLocator.getWarehouse().storeSpecialBuilding(building, true);
                    mCurrentMap.removeObject(obj);
                    obj.removeSelf();
                    mCurrentMap.addObject(new GamerPerson(mCurrentMap));
                }
            }
        } else
            mCurrentMap.addObject(new GamerPerson(mCurrentMap));
    }

    private ArrayList<HashMap<String, Object>> _payments;

    public void checkWonderGirl() {
        if (_isGuestMode)
            return;

        if (mMapIndex != 0) {
            return;
        }

        HashMap<String, Object> wonderGirlInfo = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("world_wonder_girl");
        if (wonderGirlInfo != null) {
            ((Integer) wonderGirlInfo.get("level")).intValue();

            if (TutorialController.sharedController().isOver()) {
                QuestService questService = ServiceLocator.getQuestService();
                boolean questEnded2 = questService.isQuestFinished("quest_world_wonder_stage_1");
                boolean questEnded = questService.isQuestFinished("quest_between_tutor_and_7lvl_" + 4);
                // Being at level 7 or higher with the wonder stage quest active but unfinished, or
                // having that quest finished, counts as completing the bridging quest for the
                // checks below.
                if ((ServiceLocator.getProfileState().getLevel() >= 7 && !questEnded && ServiceLocator.getQuestService().isQuestActive("quest_world_wonder_stage_1") && !ServiceLocator.getQuestService().isQuestFinished("quest_world_wonder_stage_1"))
                        || ServiceLocator.getQuestService().isQuestFinished("quest_world_wonder_stage_1")) {
                    questEnded = true;
                }

                // The girl stands on the map until the bridging quest ends, and again from level 7
                // until the first wonder stage is finished.
                if (!questEnded || (ServiceLocator.getProfileState().getLevel() >= 7 && questEnded && !questEnded2)) {
                    MapObject obj = mCurrentMap.objectAt(WonderGirl.getPosition());

                    if (obj != null) {
                        if (obj instanceof Building) {
                            Building building = (Building) obj;
                            if (building.isPresent()) {
                                mCurrentMap.removeObject(obj);
                                obj.removeSelf();
                                ServiceLocator.getSocial().gifts().addStoredGift(obj.name());
                                mCurrentMap.addObject(new WonderGirl(mCurrentMap));
                            } else {
                                // A building that is not present is left on the tile, and the girl
                                // is added anyway.
                                mCurrentMap.addObject(new WonderGirl(mCurrentMap));
                            }
                        }
                    } else {
                        mCurrentMap.addObject(new WonderGirl(mCurrentMap));
                    }
                }
                if (ServiceLocator.getProfileState().getLevel() < 7 && !questService.isQuestActive("quest_between_tutor_and_7lvl_1") && !questService.isQuestFinished("quest_between_tutor_and_7lvl_1")) {
                    ServiceLocator.getQuestService().activateQuest("quest_between_tutor_and_7lvl_minigame");
                }

                // The first wonder stage starts automatically once the bridging quest counts as
                // done, unless it is already active or finished.
                if (!questEnded2 && !questService.isQuestActive("quest_world_wonder_stage_1") && questEnded) {
                    questService.activateQuest("quest_world_wonder_stage_1");
                }
            }
        }

        // setAlbert runs on every call, even in the cases where the checks above do nothing.
        setAlbert();
    }

    public void loadStateFromDictionary(HashMap<String, Object> dict) {
        // Checker state is restored before anything else so that values loaded afterwards are
        // validated against it.
        HashMap<String, Object> checkerState = (HashMap<String, Object>) dict.get("cd");
        _checker.load(checkerState);

        mCommonState.loadFromDictionary(dict);

        // These two keys are unboxed directly, so a save without them throws a
        // NullPointerException; the optional sections below are guarded by containsKey instead.
        _shownUnlockRegionDialog = (Boolean) dict.get("shownUnlockRegionDialog");
        _needUploadSave = (Boolean) dict.get("needUploadSave");

        _pvpManager.load((HashMap<String, Object>) dict.get("pvp"));
        _miniGameManager.load((HashMap<String, Object>) dict.get("miniGames"));
        _clanManager.load((HashMap<String, Object>) dict.get("clan"));
        _fabricWarehouseManager.load((HashMap<String, Object>) dict.get("fabricWarehouse"));
        _eventManager.load((HashMap<String, Object>) dict.get("events"));
        _socialManager.load((HashMap<String, Object>) dict.get("social"));
        _bonusManager.load((HashMap<String, Object>) dict.get("bonuses"));
        _enchantManager.load((HashMap<String, Object>) dict.get("enchants"));
        _chestsManager.load(dict.get("chests_new"));
        _expandManager.load((HashMap<String, Object>) dict.get("expand"));
        _serverReward.load((HashMap<String, Object>) dict.get("serverReward"));
        _expeditionManager.load((HashMap<String, Object>) dict.get("expeditions"));
        _contractsManager.load((HashMap<String, Object>) dict.get("contracts"));
        _competitionsManager.load((HashMap<String, Object>) dict.get("competitionsManager"));
        _talerShopManager.load((ArrayList<HashMap<String, Object>>) dict.get("talerShopManager"));

        // Sections that older saves may lack are loaded only when present, leaving the managers in
        // their default state otherwise.
        if (dict.containsKey("contextPurchase")) {
            mContextPurchaseManager.load((HashMap<String, Object>) dict.get("contextPurchase"));
        }
        if (dict.containsKey("facebookInvitePursuitManager")) {
            _facebookInvitePursuitManager.load((HashMap<String, Object>) dict.get("facebookInvitePursuitManager"));
        }
        if (dict.containsKey("quests")) {
            mQuestsManager.load((HashMap<String, Object>) dict.get("quests"));
        }
        if (dict.containsKey("treasureMaps")) {
            mTreasureMapsManager.load((HashMap<String, Object>) dict.get("treasureMaps"));
        }

        if (dict.containsKey("needCompleteEventAchievCheck")) {
            dict.remove("needCompleteEventAchievCheck");
        }

        if (dict.containsKey("islandPurchaseManager")) {
            IslandPurchaseManager.getInstance().load((HashMap<String, Object>) dict.get("islandPurchaseManager"));
        }

        if (dict.containsKey("completeIDs")) {
            BonusLinkManager.instance().load((ArrayList<String>) dict.get("completeIDs"));
        }
    }

    public HashMap<String, Object> dictionarySave() {
        HashMap<String, Object> stateDict = dictionaryForProfile();
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("profile", stateDict);
        dict.put("meta", getMetaDict());
        return dict;
    }

    /**
     * Every key written here must have a matching read in loadStateFromDictionary, or the section
     * is silently lost on the next load.
     */
    private void dictionaryForState(HashMap<String, Object> stateDict) {
        stateDict.put("shownUnlockRegionDialog", _shownUnlockRegionDialog);
        stateDict.put("needUploadSave", _needUploadSave);
        stateDict.put("events", _eventManager.save());
        stateDict.put("social", _socialManager.save());
        stateDict.put("quests", mQuestsManager.save());
        stateDict.put("treasureMaps", mTreasureMapsManager.dictionary());
        stateDict.put("bonuses", _bonusManager.save());
        stateDict.put("cd", _checker.save());
        stateDict.put("chests_new", _chestsManager.save());
        stateDict.put("expand", _expandManager.save());
        stateDict.put("pvp", _pvpManager.save());
        stateDict.put("miniGames", _miniGameManager.save());
        stateDict.put("fabricWarehouse", _fabricWarehouseManager.save());
        stateDict.put("clan", _clanManager.save());
        stateDict.put("serverReward", _serverReward.save());
        stateDict.put("expeditions", _expeditionManager.save());
        stateDict.put("contracts", _contractsManager.save());
        stateDict.put("contextPurchase", mContextPurchaseManager.save());
        stateDict.put("islandPurchaseManager", IslandPurchaseManager.getInstance().save());
        stateDict.put("competitionsManager", _competitionsManager.dictionary());
        stateDict.put("talerShopManager", _talerShopManager.dictionary());
        stateDict.put("completeIDs", BonusLinkManager.instance().save());
        stateDict.put("facebookInvitePursuitManager", _facebookInvitePursuitManager.save());
    }


    @Override
    public HashMap<String, Object> dictionaryForProfile() {
        // In guest mode the current map belongs to another player, so it is not written into this
        // player's maps and the previously stored maps are saved as they are.
        if (!_isGuestMode) {
            HashMap<String, Object> mapDict = mCurrentMap.dictionary();

            // The map being saved must belong to the index it is stored under, otherwise one
            // island's data would overwrite another's slot in maps; a mismatch aborts the save
            // with an exception.
            if (this.mMapIndex != this.mCurrentMap.getMapIndex()) {
                String msg = String.format("wrong map idx's: %d != %d", new Object[]{this.mMapIndex, this.mCurrentMap.getMapIndex()});
                throw new InvalidStateException(msg);
            }

            // maps accumulates one entry per visited island; only the current island is refreshed
            // here, the others keep the dictionary stored when they were last current.
            this.maps.put("map" + this.mMapIndex, mapDict);
        }
        HashMap<String, Object> stateDict = mCommonState.dictionary();

        this.dictionaryForState(stateDict);

        HashMap<String, Object> achDict = AchievementsLogic.sharedLogic().dictionary();
        HashMap<String, Object> saveDict = new HashMap<String, Object>();
        saveDict.put("state", stateDict);
        saveDict.put("maps", this.maps);
        saveDict.put("achievements", achDict);
        saveDict.put("gameCounters", GameCounters.instance().dictionary());
        saveDict.put("needUploadSave", _needUploadSave);
        saveDict.put("payments", this._payments);
        saveDict.put("piastrePurchases", this._eventPiastrePurchases);
        saveDict.put("_specialFlags", this._specialFlags);
        saveDict.put("tutorialNew13", TutorialController.sharedController().save());
        saveDict.put("lastMarathon", lastMarathon);
        saveDict.put("marathonDay", marathonDay);
        saveDict.put("marathonReward", mMarathonReward);
        saveDict.put("version", CURRENT_SAVE_VERSION);
        saveDict.put("mWaitNewGameFlagReceived", this.mWaitNewGameFlagReceived);
        return saveDict;
    }

    private void loadMapFromDictionary(HashMap<String, Object> mapDict) {
        this.mCurrentMap.loadFromDictionary(mapDict);
        this.reCalc();
    }

    public void loadProfileFromShortDictionary(HashMap<String, Object> saveDict, int mapIdx) {
        boolean hasTargetMapDict = false;
        HashMap<String, Object> targetDict = null;
        int version = (Integer) saveDict.get("version");
        HashMap container;
        // Saves from version 50 on keep every map under "maps" keyed "map<index>"; older saves
        // hold only a single "map" entry, which can serve index 0 only.
        if (version >= 50) {
            container = (HashMap) saveDict.get("maps");
            if (container.containsKey("map" + mapIdx)) {
                hasTargetMapDict = true;
                targetDict = (HashMap) container.get("map" + mapIdx);
            } else if (version >= 93) {
                LogicMap newMap = mMapFactories.get(mapIdx).createMap(this._map, true);
                HashMap<String, Object> newMapDict = newMap.dictionary();

                saveDict.put("map" + mapIdx, newMapDict);

                targetDict = newMapDict;
                hasTargetMapDict = true;
            }
        } else if (mapIdx == 0) {
            hasTargetMapDict = true;
            targetDict = (HashMap) saveDict.get("map");
        }

        if (hasTargetMapDict) {
            // Resetting the index to -1 first makes setMapIndex see a change even when mapIdx
            // equals the current index, so the map is always rebuilt before the dictionary is
            // loaded into it.
            this.mMapIndex = -1;
            this.setMapIndex(mapIdx, false);
            this.mCurrentMap.loadFromDictionary(targetDict);
            this.reCalc();
        } else {
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();
            String warningTitle = resources.getString(R.string.warningTitleText);
            String buttonName = resources.getString(R.string.buttonCloseText);
            String warningDescription = resources.getString(R.string.noSecondPartWarning);
            AlertLayer.showAlert(warningTitle, warningDescription, buttonName, null);
        }
    }

    @Override
    public HashMap<String, Object> shortDictionaryForProfile() {
        if (!_isGuestMode) {
            HashMap<String, Object> mapDict = mCurrentMap.dictionary();

            if (this.mMapIndex != this.mCurrentMap.getMapIndex()) {
                String msg = String.format("wrong map idx's: %d != %d", new Object[]{this.mMapIndex, this.mCurrentMap.getMapIndex()});
                throw new InvalidStateException(msg);
            }

            this.maps.put("map" + this.mMapIndex, mapDict);
        }

        HashMap<String, Object> saveDict = new HashMap<String, Object>();
        saveDict.put("maps", this.maps);
        saveDict.put("version", CURRENT_SAVE_VERSION);
        return saveDict;
    }

    @Override
    public int friendCleanAvailableCount() {
        // Cleaning is only offered when the visited player's status is 1; any other status yields
        // zero.
        if (_socialManager.playerStatus(_guestId) != 1) {
            return 0;
        }

        // Per-guest allowance is refilled to the maximum once more than guestResetTime has passed
        // since the last refill; otherwise the stored remaining count for this guest is used.
        double lastTime = _socialManager.cleanLastTime(_guestId);
        int maxCount;
        double resetTime = ((Integer) ServiceLocator.getConfig().get("guestResetTime")).intValue();
        if (TimeSource.timeStatic() > lastTime + resetTime) {
            _socialManager.updateLastCleanTime(_guestId);
            maxCount = maxCleanAvailableCount();
            _socialManager.setCleanAvailableCount(_guestId, maxCount);
        } else {
            maxCount = _socialManager.cleanAvailableCount(_guestId);
        }

        // Second, independent reset of the player's total clean counter and every per-day
        // achievement counter, using the same reset interval but the time the cleaning day began
        // rather than the per-guest time.
        lastTime = _socialManager.timeCleanBegan();
        if (TimeSource.timeStatic() > lastTime + resetTime) {
            _socialManager.setTotalCleanCount(0);
            _socialManager.setTimeCleanBegan();
            AchievementsLogic.sharedLogic().setValue(0, "count_today_clean");

            final String[] counters = Restriction.getAllPerDayCounter();
            for (String counter : counters) {
                AchievementsLogic.sharedLogic().setValue(0, counter);
            }
        }

        // Remaining cleans for today are the level-based daily cap minus cleans already done,
        // floored at zero and then limited by the per-guest count; e.g. level 10 gives a cap of
        // 30, 12 done leaves 18, and a guest count of 5 returns 5.
        int limit = this.totalCleenCount() - _socialManager.totalCleanCount();
        if (limit < 0) {
            limit = 0;
        }

        limit = Math.min(limit, maxCount);

        return limit;
    }

    public int totalCleenCount() {
        // Daily clean cap grows by 1.5 per level from a base of 15, truncated toward zero: level 1
        // gives 16, level 2 gives 18, level 10 gives 30.
        return (int) (ServiceLocator.getProfileState().getLevel() * 1.5 + 15.0);
    }


}
