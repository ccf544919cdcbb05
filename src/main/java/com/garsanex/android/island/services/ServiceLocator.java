package com.garsanex.android.island.services;

import com.garsanex.android.island.competition.CompetitionManager;
import com.garsanex.android.island.ContextPurchaseManager;
import com.garsanex.android.island.FabricWarehouse;
import com.garsanex.android.island.FacebookPursuitRewards;
import com.garsanex.android.island.RewardManager;
import com.garsanex.android.island.boss.BossApi;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.contracts.ContractManager;
import com.garsanex.android.island.events.AuctionPoolClient;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.minigame.MinigameProgress;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.TalerShop;
import com.garsanex.android.island.social.SocialManager;

/**
 * Static registry of services. Every getter returns null until its setter runs, so startup must
 * set each service before first use.
 */
public final class ServiceLocator {

    private static SettingsReader valueProvider;
    private static Counter counter;
    private static UserProfile userProfile;
    private static SettingsReader settingsReader;
    private static ItemRepository itemRepository;
    private static GridState gridState;
    private static EventLog eventLog;
    private static ServerStore serverStore;
    private static KeyValueStore keyValueStore;
    private static StateStore stateStore;
    private static MapController mapController;
    private static SocialManager socialManager;
    private static BossApi bossApi;
    private static PvpManager pvpManager;
    private static MinigameProgress minigameProgress;
    private static ClanManager clanManager;
    private static TextureCache textureCache;
    private static AssetLoader assetLoader;
    private static FacebookPursuitRewards facebookPursuitRewards;
    private static FabricWarehouse fabricWarehouse;
    private static AuctionPoolClient auctionPoolClient;
    private static ExpeditionManager expeditionManager;
    private static RewardManager rewardManager;
    private static GameController gameController;
    private static CompetitionManager competitionManager;
    private static SaveManager saveManager;
    private static QuestTracker questTracker;
    private static AchievementTracker achievementTracker;
    private static ContextPurchaseManager contextPurchaseManager;
    private static ContractManager contractManager;
    private static TalerShop talerShop;

    /**
     * Setters overwrite without any check, so registering a second time replaces the earlier
     * instance.
     */
    public static void setQuestTracker(QuestTracker tracker) { questTracker = tracker; }
    public static void setAchievementTracker(AchievementTracker tracker) { achievementTracker = tracker; }
    public static void setAssetLoader(AssetLoader loader) { assetLoader = loader; }
    public static void setFacebookPursuitRewards(FacebookPursuitRewards loader) { facebookPursuitRewards = loader; }
    public static void setCompetitionManager(CompetitionManager client) { competitionManager = client; }
    public static void setItemRepository(ItemRepository repo) { itemRepository = repo; }
    public static void setTalerShop(TalerShop client) { talerShop = client; }
    public static void setContextPurchaseManager(ContextPurchaseManager loader) { contextPurchaseManager = loader; }
    public static CompetitionManager getCompetitionManager() { return competitionManager; }
    /**
     * The value provider and the settings reader are separate slots of the same type; setting one
     * does not fill the other.
     */
    public static SettingsReader getValueProvider() { return valueProvider; }
    public static void setValueProvider(SettingsReader loader) { valueProvider = loader; }
    public static ContextPurchaseManager getContextPurchaseManager() { return contextPurchaseManager; }
    public static ContractManager getContractManager() { return contractManager; }
    public static void setContractManager(ContractManager manager) { contractManager = manager; }
    public static TalerShop getTalerShop() { return talerShop; }
    public static QuestTracker getQuestTracker() { return questTracker; }
    public static AchievementTracker getAchievementTracker() { return achievementTracker; }
    public static AssetLoader getAssetLoader() { return assetLoader; }
    public static FacebookPursuitRewards getFacebookPursuitRewards() { return facebookPursuitRewards; }
    public static void setCounter(Counter c) { counter = c; }
    public static Counter getCounter() { return counter; }
    public static UserProfile getUserProfile() { return userProfile; }
    public static void setUserProfile(UserProfile up) { userProfile = up; }
    public static void setSettingsReader(SettingsReader sr) { settingsReader = sr; }
    public static SettingsReader getSettingsReader() { return settingsReader; }
    public static ItemRepository getItemRepository() { return itemRepository; }
    public static GridState getGridState() { return gridState; }
    public static EventLog getEventLog() { return eventLog; }
    public static KeyValueStore getKeyValueStore() { return keyValueStore; }
    public static MapController getMapController() { return mapController; }
    public static SocialManager getSocialManager() { return socialManager; }
    public static BossApi getBossApi() { return bossApi; }
    public static PvpManager getPvpManager() { return pvpManager; }
    public static MinigameProgress getMinigameProgress() { return minigameProgress; }
    public static ClanManager getClanManager() { return clanManager; }
    public static TextureCache getTextureCache() { return textureCache; }
    public static FabricWarehouse getFabricWarehouse() { return fabricWarehouse; }
    public static AuctionPoolClient getAuctionPoolClient() { return auctionPoolClient; }
    public static ExpeditionManager getExpeditionManager() { return expeditionManager; }
    public static RewardManager getRewardManager() { return rewardManager; }
    public static GameController getGameController() { return gameController; }
    public static SaveManager getSaveManager() { return saveManager; }

    public static void setServerStore(ServerStore s) {
        serverStore = s;
    }
    public static void setStateStore(StateStore d) {
        stateStore = d;
    }
    public static void setGameController(GameController d) { gameController = d; }
    public static void setSaveManager(SaveManager d) { saveManager = d; }
    public static void setTextureCache(TextureCache d) { textureCache = d; }
    public static void setExpeditionManager(ExpeditionManager d) { expeditionManager = d; }
    public static void setAuctionPoolClient(AuctionPoolClient d) { auctionPoolClient = d; }
    public static void setFabricWarehouse(FabricWarehouse d) { fabricWarehouse = d; }
    public static void setBossApi(BossApi d) { bossApi = d; }
    public static void setRewardManager(RewardManager d) { rewardManager = d; }
    public static void setPvpManager(PvpManager d) { pvpManager = d; }
    public static void setSocialManager(SocialManager d) { socialManager = d; }
    public static void setMinigameProgress(MinigameProgress d) { minigameProgress = d; }
    public static void setKeyValueStore(KeyValueStore d) { keyValueStore = d; }
    public static void setClanManager(ClanManager d) { clanManager = d; }
    public static void setMapController(MapController d) { mapController = d; }
    public static void setGridState(GridState d) { gridState = d; }
    public static StateStore getStateStore() { return stateStore; }
    public static ServerStore getServerStore() { return serverStore; }

    public static void setEventLog(EventLog logEvent) {
        eventLog = logEvent;
    }

    // Minigame progress, Facebook pursuit rewards, Taler shop and competition manager are kept.
    public static void clearAll() {
        gridState = null;
        userProfile = null;
        itemRepository = null;
        settingsReader = null;
        eventLog = null;
        keyValueStore = null;
        stateStore = null;
        mapController = null;
        serverStore = null;
        socialManager = null;
        bossApi = null;
        pvpManager = null;
        expeditionManager = null;
        contractManager = null;
        clanManager = null;
        fabricWarehouse = null;
        auctionPoolClient = null;
        rewardManager = null;
        gameController = null;
        saveManager = null;
        textureCache = null;
        questTracker = null;
        achievementTracker = null;
        assetLoader = null;
        counter = null;
        valueProvider = null;
        contextPurchaseManager = null;
    }

}
