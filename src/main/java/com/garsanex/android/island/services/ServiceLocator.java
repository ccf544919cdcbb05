/*
 * Holds process-wide service instances in private static slots. Callers fill the slots through
 * typed setters or through register, and read them back through static getters. register routes
 * one object into every slot whose type it implements. Some slots (counter, grid state, key-value
 * store, save manager, quest tracker, asset loader and both SettingsReader slots) are filled only
 * by their own setters. Others (map state, config, map object info, regions, bonuses, events,
 * quest, network, graphics, content and windows services) are filled only by register. Every
 * getter returns null until its slot has been filled.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.ContextPurchaseManager;
import com.garsanex.android.island.FabricWarehouseManager;
import com.garsanex.android.island.FacebookInvitesPursuitManager;
import com.garsanex.android.island.ServerRewardManager;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.network.AuctionManager;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.minigame.MiniGameManager;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.TalerShopManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.social.IslandSocialManager;

/**
 * Static-only holder whose fields are plain statics with no locking, so setup on one thread and
 * reads on another depend on the callers' own ordering.
 */
public final class ServiceLocator {

    /**
     * valueProvider and settingsReader share the SettingsReader type but are separate slots, each
     * with its own setter and getter; register fills neither of them.
     */
    private static SettingsReader valueProvider;
    private static Counter counter;
    /**
     * Read through both getUserProfile and getProfileState, and filled by setUserProfile or by
     * register for any ProfileStateSevice.
     */
    private static ProfileStateSevice userProfile;
    private static SettingsReader settingsReader;
    private static GridState gridState;
    /**
     * Holds a WarehouseService despite the field name; getEventLog and getWarehouse both return
     * it, and setEventLog or register fills it.
     */
    private static WarehouseService eventLog;
    private static KeyValueStore keyValueStore;
    /**
     * Holds an EnchantService; getStateStore and getEnchantService both return it.
     */
    private static EnchantService stateStore;
    /**
     * Holds a LogicMap, not the MapController interface declared in this package; getMapController
     * and getMap both return it.
     */
    private static LogicMap mapController;
    private static IslandSocialManager socialManager;
    private static BossRequestManager bossApi;
    private static PvPManager pvpManager;
    private static MiniGameManager minigameProgress;
    private static ClanManager clanManager;
    private static AssetLoader assetLoader;
    private static FacebookInvitesPursuitManager facebookPursuitRewards;
    private static FabricWarehouseManager fabricWarehouse;
    private static AuctionManager auctionPoolClient;
    private static ExpeditionManager expeditionManager;
    private static ServerRewardManager rewardManager;
    /**
     * Holds a GameService, not the GameController interface declared in this package; it is read
     * through getGameController or getGameService.
     */
    private static GameService gameController;
    private static CompetitionsManager competitionManager;
    /**
     * Resolves to the SaveManager interface in this package, not the common package's SaveManager
     * returned by GameController.getSaveManager.
     */
    private static SaveManager saveManager;
    private static QuestTracker questTracker;
    private static ContextPurchaseManager contextPurchaseManager;
    private static ContractsManager contractManager;
    private static TalerShopManager talerShop;
    /**
     * mapState through windowsService have no setters, so register is the only way to fill them,
     * and clearAll leaves them as they are.
     */
    private static MapStateService mapState;
    private static ConfigService config;
    private static MapObjectInfoService mapObjectInfo;
    private static RegionService regions;
    private static BonusService bonuses;
    private static EventService events;
    private static QuestService questService;
    private static NetworkService networkService;
    private static GraphicsService graphicsService;
    private static ContentService contentService;
    private static WindowsService windowsService;

    /**
     * Each setter overwrites its slot unconditionally, so passing null empties the slot, whereas
     * register with null changes nothing.
     */
    public static void setQuestTracker(QuestTracker tracker) { questTracker = tracker; }
    public static void setAssetLoader(AssetLoader loader) { assetLoader = loader; }
    public static void setFacebookPursuitRewards(FacebookInvitesPursuitManager loader) { facebookPursuitRewards = loader; }
    public static void setCompetitionManager(CompetitionsManager client) { competitionManager = client; }
    public static void setTalerShop(TalerShopManager client) { talerShop = client; }
    public static void setContextPurchaseManager(ContextPurchaseManager loader) { contextPurchaseManager = loader; }
    /**
     * getCompetitionManager and getCompetitionsService read the same slot, which
     * setCompetitionManager or register fills.
     */
    public static CompetitionsManager getCompetitionManager() { return competitionManager; }
    public static SettingsReader getValueProvider() { return valueProvider; }
    public static void setValueProvider(SettingsReader loader) { valueProvider = loader; }
    public static ContextPurchaseManager getContextPurchaseManager() { return contextPurchaseManager; }
    public static ContractsManager getContractManager() { return contractManager; }
    public static void setContractManager(ContractsManager manager) { contractManager = manager; }
    public static TalerShopManager getTalerShop() { return talerShop; }
    public static QuestTracker getQuestTracker() { return questTracker; }
    public static AssetLoader getAssetLoader() { return assetLoader; }
    public static FacebookInvitesPursuitManager getFacebookPursuitRewards() { return facebookPursuitRewards; }
    /**
     * The counter slot is filled only by this setter; register never assigns it.
     */
    public static void setCounter(Counter c) { counter = c; }
    public static Counter getCounter() { return counter; }
    public static ProfileStateSevice getUserProfile() { return userProfile; }
    public static void setUserProfile(ProfileStateSevice up) { userProfile = up; }
    public static void setSettingsReader(SettingsReader sr) { settingsReader = sr; }
    public static SettingsReader getSettingsReader() { return settingsReader; }
    public static GridState getGridState() { return gridState; }
    public static WarehouseService getEventLog() { return eventLog; }
    public static KeyValueStore getKeyValueStore() { return keyValueStore; }
    public static LogicMap getMapController() { return mapController; }
    public static IslandSocialManager getSocialManager() { return socialManager; }
    public static BossRequestManager getBossApi() { return bossApi; }
    public static PvPManager getPvpManager() { return pvpManager; }
    public static MiniGameManager getMinigameProgress() { return minigameProgress; }
    public static ClanManager getClanManager() { return clanManager; }
    public static FabricWarehouseManager getFabricWarehouse() { return fabricWarehouse; }
    public static AuctionManager getAuctionPoolClient() { return auctionPoolClient; }
    public static ExpeditionManager getExpeditionManager() { return expeditionManager; }
    public static ServerRewardManager getRewardManager() { return rewardManager; }
    public static GameService getGameController() { return gameController; }
    public static SaveManager getSaveManager() { return saveManager; }

    /**
     * This is the same slot that register fills for any EnchantService, so whichever of the two
     * calls runs later decides the stored instance.
     */
    public static void setStateStore(EnchantService d) {
        stateStore = d;
    }
    public static void setGameController(GameService d) { gameController = d; }
    public static void setSaveManager(SaveManager d) { saveManager = d; }
    public static void setExpeditionManager(ExpeditionManager d) { expeditionManager = d; }
    public static void setAuctionPoolClient(AuctionManager d) { auctionPoolClient = d; }
    public static void setFabricWarehouse(FabricWarehouseManager d) { fabricWarehouse = d; }
    public static void setBossApi(BossRequestManager d) { bossApi = d; }
    public static void setRewardManager(ServerRewardManager d) { rewardManager = d; }
    public static void setPvpManager(PvPManager d) { pvpManager = d; }
    public static void setSocialManager(IslandSocialManager d) { socialManager = d; }
    public static void setMinigameProgress(MiniGameManager d) { minigameProgress = d; }
    public static void setKeyValueStore(KeyValueStore d) { keyValueStore = d; }
    public static void setClanManager(ClanManager d) { clanManager = d; }
    /**
     * Takes a LogicMap; the same slot is also filled by register when the object is a LogicMap.
     */
    public static void setMapController(LogicMap d) { mapController = d; }
    public static void setGridState(GridState d) { gridState = d; }
    public static EnchantService getStateStore() { return stateStore; }

    /**
     * Same slot that register fills for a WarehouseService, so a later register call replaces what
     * was set here.
     */
    public static void setEventLog(WarehouseService logEvent) {
        eventLog = logEvent;
    }

    /**
     * Stores a service in every slot whose type it has; the program's own getters below read
     * these slots.
     */
    public static void register(Object service) {
        // The checks are independent ifs, not else-ifs, so one object can fill several slots. For
        // example, an object implementing both GameService and QuestService fills two of the 30
        // slots checked here and leaves the other 28 untouched. Each slot is written by exactly
        // one line, so the order of the checks does not change the result. A null argument fails
        // every instanceof test and changes nothing.
        if (service instanceof ProfileStateSevice) userProfile = (ProfileStateSevice) service;
        if (service instanceof GameService) gameController = (GameService) service;
        if (service instanceof LogicMap) mapController = (LogicMap) service;
        if (service instanceof MapStateService) mapState = (MapStateService) service;
        if (service instanceof ConfigService) config = (ConfigService) service;
        if (service instanceof MapObjectInfoService) mapObjectInfo = (MapObjectInfoService) service;
        if (service instanceof RegionService) regions = (RegionService) service;
        if (service instanceof BonusService) bonuses = (BonusService) service;
        if (service instanceof EventService) events = (EventService) service;
        if (service instanceof EnchantService) stateStore = (EnchantService) service;
        if (service instanceof QuestService) questService = (QuestService) service;
        if (service instanceof NetworkService) networkService = (NetworkService) service;
        if (service instanceof GraphicsService) graphicsService = (GraphicsService) service;
        if (service instanceof ContentService) contentService = (ContentService) service;
        if (service instanceof WindowsService) windowsService = (WindowsService) service;
        // A WarehouseService lands in the eventLog slot, which getEventLog and getWarehouse both
        // read.
        if (service instanceof WarehouseService) eventLog = (WarehouseService) service;
        if (service instanceof IslandSocialManager) socialManager = (IslandSocialManager) service;
        if (service instanceof BossRequestManager) bossApi = (BossRequestManager) service;
        if (service instanceof PvPManager) pvpManager = (PvPManager) service;
        if (service instanceof MiniGameManager) minigameProgress = (MiniGameManager) service;
        if (service instanceof ExpeditionManager) expeditionManager = (ExpeditionManager) service;
        if (service instanceof ContractsManager) contractManager = (ContractsManager) service;
        if (service instanceof ContextPurchaseManager) contextPurchaseManager = (ContextPurchaseManager) service;
        if (service instanceof ClanManager) clanManager = (ClanManager) service;
        if (service instanceof FabricWarehouseManager) fabricWarehouse = (FabricWarehouseManager) service;
        if (service instanceof AuctionManager) auctionPoolClient = (AuctionManager) service;
        if (service instanceof ServerRewardManager) rewardManager = (ServerRewardManager) service;
        if (service instanceof CompetitionsManager) competitionManager = (CompetitionsManager) service;
        if (service instanceof TalerShopManager) talerShop = (TalerShopManager) service;
        // Not covered by this chain: counter, gridState, keyValueStore, saveManager, questTracker,
        // assetLoader, valueProvider and settingsReader, which only their setters fill.
        if (service instanceof FacebookInvitesPursuitManager) facebookPursuitRewards = (FacebookInvitesPursuitManager) service;
    }

    /**
     * Many of these getters return the same field as an earlier getter under another name, for
     * example getProfileState and getUserProfile. The getters for map state, config, map object
     * info, regions, bonuses, events and the quest, network, graphics, content and windows
     * services are the only readers of their slots.
     */
    public static ProfileStateSevice getProfileState() { return userProfile; }
    public static GameService getGameService() { return gameController; }
    public static LogicMap getMap() { return mapController; }
    public static MapStateService getMapState() { return mapState; }
    /**
     * getGlobalConfig and getConfig return the same config slot.
     */
    public static ConfigService getGlobalConfig() { return config; }
    public static ConfigService getConfig() { return config; }
    public static MapObjectInfoService getMapObjectInfo() { return mapObjectInfo; }
    public static RegionService getRegions() { return regions; }
    public static BonusService getBonuses() { return bonuses; }
    public static EventService getEvents() { return events; }
    /**
     * Returns the same EnchantService as getStateStore.
     */
    public static EnchantService getEnchantService() { return stateStore; }
    public static QuestService getQuestService() { return questService; }
    public static NetworkService getNetworkService() { return networkService; }
    public static GraphicsService getGraphicsService() { return graphicsService; }
    public static ContentService getContentService() { return contentService; }
    public static WindowsService getWindowsService() { return windowsService; }
    /**
     * Returns the eventLog slot, the same value that getEventLog returns.
     */
    public static WarehouseService getWarehouse() { return eventLog; }
    public static IslandSocialManager getSocial() { return socialManager; }
    public static BossRequestManager getBossRequestManager() { return bossApi; }
    public static PvPManager getPvPManager() { return pvpManager; }
    public static MiniGameManager getMiniGameManager() { return minigameProgress; }
    public static ContractsManager getContractsManager() { return contractManager; }
    public static FabricWarehouseManager getFabricWarehouseManager() { return fabricWarehouse; }
    public static AuctionManager getAuctionManager() { return auctionPoolClient; }
    public static ServerRewardManager getServerReward() { return rewardManager; }
    public static CompetitionsManager getCompetitionsService() { return competitionManager; }
    public static TalerShopManager getTalerShopService() { return talerShop; }
    public static FacebookInvitesPursuitManager getFacebookInvitePursuitManager() { return facebookPursuitRewards; }

    // Minigame progress, Facebook pursuit rewards, Taler shop and competition manager are kept.
    public static void clearAll() {
        // Nulls 23 of the 38 slots. Besides the four kept ones already named, the 11 slots filled
        // only by register (map state through windows service) also keep their values, so their
        // getters still return the old instances after this call.
        gridState = null;
        userProfile = null;
        settingsReader = null;
        eventLog = null;
        keyValueStore = null;
        stateStore = null;
        mapController = null;
        socialManager = null;
        bossApi = null;
        pvpManager = null;
        expeditionManager = null;
        contractManager = null;
        clanManager = null;
        fabricWarehouse = null;
        auctionPoolClient = null;
        rewardManager = null;
        // After this, both getGameController and getGameService return null until
        // setGameController or register refills the slot.
        gameController = null;
        saveManager = null;
        questTracker = null;
        assetLoader = null;
        counter = null;
        // Both SettingsReader slots end up null, settingsReader cleared above and valueProvider
        // here.
        valueProvider = null;
        contextPurchaseManager = null;
    }

}
