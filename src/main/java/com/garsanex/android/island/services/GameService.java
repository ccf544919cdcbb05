/*
 * Central game-level contract. It holds the current LogicMap and map index, starts, resets, saves
 * and loads the game, and switches island parts. It also tracks payments, marathon progress,
 * purchase multipliers and special flags. It hands out helper objects such as the
 * NotificationHelper, SaveManager, GpsHelper, chests, treasure-map and expand-label managers, and
 * the Android Activity. Notification work is registered as NotificationTask objects under an
 * identifier and can be dropped again with removeTask.
 */
package com.garsanex.android.island.services;

import android.app.Activity;

import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.VarChecker;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Map;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.map.ChestsManager;
import com.garsanex.android.island.map.ExpandLabelManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.treasure.TreasureMapsManager;

import java.util.HashMap;

public interface GameService {

    LogicMap getCurrentMap();

    void newGame(boolean firstGame);
    void resetGame();
    void reCalcBuildings();

    int friendCleanAvailableCount();

    boolean isGoing();
    void onLevelup();
    void onQuestFinished(String questName);
    void resetMarathon();
    void initRestoreProc(int i);

    /**
     * The three overloads differ only in the last argument: a Game.MapSwitchDelegate, an arbitrary
     * userData Object, or none.
     */
    void switchIslandPartAutoRenewSecondIslandGl(int islandPart, boolean killBuildings, Game.MapSwitchDelegate delegate);
    void switchIslandPartAutoRenewSecondIslandGl(int islandPart, boolean killBuildings, Object userData);
    void switchIslandPartAutoRenewSecondIslandGl(int index, boolean killBuildings);

    void reCalcAllBonuses();
    void recalcStaff();
    /**
     * recalcStaff also exists without the removeBuild flag.
     */
    void recalcStaff(boolean removeBuild);
    void recalcEnergy();

    void showGeneralInfo();
    void setNeedUploadSave();
    void setMap(Map map);
    boolean saveGame();
    /**
     * Both loadGameFromDictionary overloads take the same map and return a boolean; the second
     * also takes an int depth.
     */
    boolean loadGameFromDictionary(HashMap<String, Object> bags);
    boolean loadGameFromDictionary(HashMap<String, Object> bags, int depth);

    long valueForLeaderboard(int type);
    NotificationHelper getNotificationHelper();

    VarChecker getVarChecker();
    GpsHelper getGpsHelper();

    Activity getActivity();

    void makePhoto();
    /**
     * switchIslandPart can be called with or without an explicit part index; both return a
     * boolean.
     */
    boolean switchIslandPart(int islandPart);
    boolean switchIslandPart();
    boolean canSwitchToPart(int islandPart, int id);
    boolean isBossStop();
    void setStopBossUpdate(boolean stop);
    void startBossUpdate();
    void stopBossUpdate();
    void updateAID();
    int getBuildingMapIndex(String key);
    void sendPayments();
    int paymentsCount();
    String calcPaymentsStr();
    int buy();
    void setBuy(int value);
    float speed();
    HashMap<String, HashMap<String, Object>> getMapsData();
    boolean isMapActive(int mapIndex);
    void rateIt();
    void showRateItDialog();

    /**
     * A payment is added either field by field or as a ready-made map, and paymentInList checks by
     * orderId alone.
     */
    void addPaymentToList(String transactionId, String productId, long purchaseTime, String token, String orderId);
    void addPaymentToList(HashMap<String, Object> payment);
    boolean paymentInList(String orderId);
    boolean getWaitNewGameFlag();
    void setWaitNewGameFlag(boolean wait);

    void gotoPlayer(String playerId);
    /**
     * The longer gotoPlayer overload also takes a network code and a SocialManager.SocialDelegate.
     */
    void gotoPlayer(String playerId, int network, SocialManager.SocialDelegate delegate);

    void cancelMarathonBefore5Days();
    void cancelMarathonNoRestore();

    HashMap<String, Object> getEventPiastrePurchase();
    void addNotificationTask(String identifier, NotificationTask task);
    void removeTask(String identifier);

    void removePvPStelaWalker();
    HashMap<String, Object> shortDictionaryForProfile();
    HashMap<String, Object> dictionaryForProfile();

    int getMarathonDay();

    SaveManager saveManager();

    int getCurrentMapIndex();
    TreasureMapsManager getTreasureMapsManager();
    boolean getGameStarter();
    HashMap<String, Object> getMapData(int mapIndex);
    void resetSavedMapPosition(int mapIndex);


    String getAID();
    String getAID_or_AndroidId();
    void addFakePayment(String transactionId);
    boolean getAIDEnable();
    /**
     * Special flags travel as a single int through resetSpecialFlags, setSpecialFlags and
     * specialFlags.
     */
    void resetSpecialFlags(int specialFlags);
    void setSpecialFlags(int specialFlags);
    int specialFlags();
    boolean isGuestMode();
    boolean canMoveBuildings();
    void checkForUnlockRegionDialog();

    HashMap<String, Object> getGuestMapsData();

    /**
     * Work is passed in as a Runnable for the implementation to run.
     */
    void runOnGlThread(Runnable runnable);

    void deactivateWaterRegionsMap(int mapIndex);
    void activateWaterRegionsMap(int mapIndex);
    boolean isWaterRegionMapActive(int mapIndex);
    /**
     * The argument order differs between these two. The setter takes the limit first and then the
     * sign zone and map index; the getter takes the sign zone and then the map id.
     */
    void setMapBuildingsLimit(int buildingsLimit, int signZone, int mapIndex);
    int getMapBuildingsLimit(int signZone, int mapId);

    int getLastMarathon();
    HashMap<String, HashMap<String, Object>> getMarathonReward();
    int getMarathonWeek();
    void applyMarathon();

    HashMap<String, PurchaseBonus> getPurchaseBonuses();
    void setPurchaseBonuses(HashMap<String, PurchaseBonus> to);

    void setMarathonDay(int depth);

    String getLoadedFileName();

    /**
     * Three float multipliers, each with a getter and a matching setter below.
     */
    float purchaseMultMoney1();
    float purchaseMultMoney2();
    float purchaseMult();
    void setPurchaseMult(float price);
    void setPurchaseMultMoney2(float price);
    void setPurchaseMultMoney1(float price);

    ChestsManager getChestsManager();
    boolean getNeedShowErrorMessage();
    void setNeedShowErrorMessage(boolean need);
    void goHome();
    void onVisit(String dict, Object userData);
    void sendWarningReport(String message);

    void setAlbert();
    void activateMap(int mapIndex);
    void deactivateMap(int mapIndex);
    void checkNeedUploadSave();
    void uploadMicroSave();
    ExpandLabelManager getExpandLabelManager();

    void onTutorEnded();

    String guestId();

    /**
     * Single-method callback stored by addNotificationTask. Its schedule method receives a
     * NotificationHelper, the same type that getNotificationHelper returns.
     */
    interface NotificationTask {
        void schedule(NotificationHelper notificationHelper);
    }

}
