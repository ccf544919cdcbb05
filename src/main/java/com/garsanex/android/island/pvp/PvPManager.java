/*
 * Tracks the player's PvP arena fights and runs their server requests. Each fight is a PvP object
 * in a list. The list, together with counters, weapon-offer timing and stela progress, is written
 * out by save and restored by load as plain maps. A one-second timer posts updateFights to the GL
 * view; for each waiting fight whose time has passed, updateFights sends a matchmaking request.
 * Every request goes through sendRequest, which allows only one request at a time through the
 * requestPending flag; each listener clears that flag when a response or a failure arrives. Parsed
 * responses with an "error" key go to handleError, handleKickResult or the error window, and the
 * rest go to the caller's delegate.
 */
package com.garsanex.android.island.pvp;

import android.graphics.Bitmap;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;
import com.garsanex.android.island.ui.pvp.PvPWeaponOfferWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * endFight and handleFightResponse act through the instance that ServiceLocator.getPvPManager
 * returns rather than through this one, so they rely on that instance being the active manager.
 */
public class PvPManager {
    /**
     * Holds at most one fight per id when fights come in through addPvP, because that method
     * checks hasFight first; load rebuilds the whole list from saved data without that check.
     */
    private ArrayList<PvP> fights;
    /**
     * Persisted as "mOldWinsCount". updateStats copies the previous stats "wins" value here before
     * it stores the new one, so this field lags one response behind getWins.
     */
    private int wins;
    /**
     * When true, updateFights skips every fight, so no matchmaking requests start from the timer;
     * stopUpdate sets it and startUpdate or endFight clears it.
     */
    private boolean paused;
    /**
     * Persisted as "mOldFightsCount"; like wins, updateStats fills it with the previous stats
     * "total" before it overwrites that value.
     */
    private int fightsCount;
    /**
     * Set by updateStats and resetDailyTimer and not written by save, so it stays zero after a
     * restart until one of them runs; getDailyTimeLeft counts from this value.
     */
    private long dailyProgressReceived;
    /**
     * Daily counters under the keys "wins", "total" and "isFirst". This map is not part of save,
     * so it starts empty in every process.
     */
    private final HashMap<String, Object> stats;
    /**
     * Wall-clock milliseconds of the last weapon-offer roll or display; showWeaponOffer waits the
     * configured duration past this value before it tries again.
     */
    private long weaponOfferTime;
    /**
     * Stays false until the first weapon offer is shown; after that, each later offer depends on a
     * random roll against the configured chance.
     */
    private boolean weaponOfferNext;
    /**
     * Saved and loaded as the same list object, not a copy; updateImprovementItemsFromBuyArray and
     * setImprovementItems replace it whole.
     */
    private ArrayList<HashMap<String,Object>> improvementItems;
    /**
     * Zero-based locally; requests that carry it send stelaLevel + 1, and the upgrade cost and
     * time formulas below scale with it.
     */
    private int stelaLevel;
    private int upgradePoints;
    /**
     * Set by sendRequest and cleared inside the listeners, which may run on a different thread;
     * volatile makes each write visible to the next read on any thread.
     */
    private volatile boolean requestPending;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Created and dismissed only inside runnables posted to the GL view, so every change to it
     * happens on that view's thread.
     */
    private BlockWindow loadingDialog;
    private static boolean debugEnabled = false;

    public ArrayList<PvP> getPvPs() {
        return fights;
    }

    /**
     * The timer starts as soon as the object exists, so updateFights may run before load has
     * replaced the empty fight list.
     */
    public PvPManager() {
        fights = new ArrayList<PvP>();
        requestPending = false;
        paused = false;
        stats = new HashMap<String, Object>();
        improvementItems = new ArrayList<HashMap<String, Object>>();
        stelaLevel = 0;
        upgradePoints = 0;
        // One core thread is enough because each tick only posts work to the GL view and returns.
        scheduler = new ScheduledThreadPoolExecutor(1);

        // A single-thread timer fires every second after a one-second delay, but the work is
        // posted to the GL view, so updateFights and the fights list are only
        // touched on that handler's thread, not the timer thread. The executor is never shut down
        // here, so the tick runs for the life of the process.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        updateFights();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * improvementItems goes into the result as the live list. The daily stats map,
     * dailyProgressReceived and the paused flag are not included, so they reset on every reload.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        ArrayList<HashMap<String,Object>> fightsArray = new ArrayList<HashMap<String, Object>>();
        // Each fight serializes itself. load later reads "id" from each map to build the PvP
        // before fromMap fills in the rest, so toMap output has to include that key.
        for(PvP fight: fights)
            fightsArray.add(fight.toMap());
        res.put("pvps", fightsArray);

        res.put("mOldWinsCount", wins);
        res.put("mOldFightsCount", fightsCount);
        res.put("mWeaponOfferTime", weaponOfferTime);
        res.put("mWeaponOfferNext", weaponOfferNext);
        res.put("mImprovementItems",improvementItems);
        res.put("mUpgradePoints", upgradePoints);
        res.put("mStelaLevel", stelaLevel);
        return res;
    }

    /**
     * A null map or one without "pvps" returns at once and leaves every field as it was, including
     * wins, counters and stela progress.
     */
    public void load(HashMap<String, Object> data) {
        if(data == null || !data.containsKey("pvps"))
            return;

        // The cast is unchecked, so anything other than a list of maps under "pvps" fails with a
        // ClassCastException in the loop below.
        ArrayList<HashMap<String,Object>> fightsArray = (ArrayList<HashMap<String,Object>>) data.get("pvps");
        fights = new ArrayList<PvP>();
        for(HashMap<String,Object> map: fightsArray) {
            // The id is passed to the constructor first, and fromMap then restores status, times
            // and other state from the same map.
            String Id = (String) map.get("id");
            PvP fight = new PvP(Id);
            fight.fromMap(map);
            fights.add(fight);
        }

        wins = CommonUtils.toInt(data.get("mOldWinsCount"));
        fightsCount = CommonUtils.toInt(data.get("mOldFightsCount"));
        weaponOfferTime = CommonUtils.toLong(data.get("mWeaponOfferTime"));
        weaponOfferNext = CommonUtils.toBoolean(data.get("mWeaponOfferNext"));
        // When the key is absent, the field gets a fresh empty list instead of null, so later code
        // can iterate it without a null check.
        if (data.containsKey("mImprovementItems")) {
            this.improvementItems = (ArrayList<HashMap<String, Object>>)data.get("mImprovementItems");
        } else {
            this.improvementItems = new ArrayList<HashMap<String, Object>>();
        }
        // Both stela values go through CommonUtils conversion, so a missing key yields whatever
        // toInt returns for null.
        stelaLevel = CommonUtils.toInt(data.get("mStelaLevel"));
        upgradePoints = CommonUtils.toInt(data.get("mUpgradePoints"));
    }

    /**
     * Stays true from the moment sendRequest accepts a request until its listener clears the flag;
     * the timer-driven requestPvP is dropped while it is set.
     */
    public boolean isRequestInProgress() {
        return requestPending;
    }

    /**
     * Only fights, improvement items and stela progress are cleared. Wins, fight counts,
     * weapon-offer timing and daily stats keep their values, and no starting weapon is removed,
     * unlike removePvP.
     */
    public void reset() {
        fights = new ArrayList<PvP>();
        improvementItems = new ArrayList<HashMap<String,Object>>();
        upgradePoints = 0;
        stelaLevel = 0;
    }

    /**
     * Reads pvpEnergy, then the entry for Id, then "refillCost" from the global config. Both map
     * levels have to exist, or the lookups throw a NullPointerException.
     */
    public int refillCost(String Id) {
        HashMap<String,Object> settings = (HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("pvpEnergy");
        HashMap<String, Object> energySettings = (HashMap<String, Object>) settings.get(Id);
        return CommonUtils.toInt(energySettings.get("refillCost"));
    }

    /**
     * A duplicate id is ignored completely, including the starting-weapon grant, so calling this
     * twice gives the weapon only once. The arena entry has to exist in StaticInfo.
     */
    public void addPvP(String Id) {
        if(!hasFight(Id)) {
            PvP fight = new PvP(Id);
            fights.add(fight);

            HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
            HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(Id);
            // An arena that lists add_weapon_on_start gets one unit of that resource when the
            // fight is created; removePvP clears the same resource.
            if (arena.containsKey("add_weapon_on_start")) {
                String weapon_name = String.valueOf(arena.get("add_weapon_on_start"));
                ServiceLocator.getProfileState().getResourceManager().addResource(weapon_name, 1);
            }
        }
    }

    /**
     * Removes the last fight whose id matches. The starting weapon is cleared even when no fight
     * with that id was tracked, as long as the arena config names one.
     */
    public void removePvP(String Id) {
        PvP fightToRemove = null;
        for(PvP fight: fights) {
            if(fight.getId().equals(Id)) {
                fightToRemove = fight;
            }
        }

        if(fightToRemove != null) {
            fights.remove(fightToRemove);
        }

        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(Id);
        if (arena.containsKey("add_weapon_on_start")) {
            String weapon_name = String.valueOf(arena.get("add_weapon_on_start"));
            ServiceLocator.getProfileState().getResourceManager().clearResource(weapon_name);
        }
    }

    /**
     * Linear scan with exact string comparison; getPvP instead compares String.valueOf of its
     * argument.
     */
    public boolean hasFight(String Id) {
        for(PvP fight: fights)
            if(fight.getId().equals(Id))
                return true;
        return false;
    }

    /**
     * Id is converted with String.valueOf, so an Integer 7 finds the fight "7" and a null Id
     * searches for the text "null". Returns null when nothing matches.
     */
    public PvP getPvP(Object Id) {
        for(PvP b: fights) {
            if(b.getId().equals(String.valueOf(Id)))
                return b;
        }

        return null;
    }

    /**
     * Returns 0 for an unknown id, so callers cannot tell a missing fight from a stored time of
     * zero.
     */
    public long getPvpTime(String Id) {
        PvP b = getPvP(Id);
        return b != null ? b.getTime() : 0;
    }

    /**
     * An unknown id also reads as status 0, the same status requestUserBattle treats as a finished
     * fight.
     */
    public int getState(String Id) {
        PvP b = getPvP(Id);
        return b != null ? b.getStatus() : 0;
    }

    /**
     * An unknown id is ignored without error.
     */
    public void setFightStatus(Object Id, int status) {
        PvP b = getPvP(Id);
        if(b != null) {
            b.setStatus(status);
        }
    }

    /**
     * Only one request can be in flight. While one is pending, a new call is dropped and its
     * listener is never invoked, so that caller gets neither a response nor a failure callback.
     */
    protected void sendRequest(final String request, final RequestManager.RequestListener callback) {
        if (!requestPending) {
            // The flag is set before the post, not inside the runnable, so a second call made
            // before the runnable runs is rejected as well.
            requestPending = true;

            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    // The target URL is read when the runnable runs, not when the request is
                    // queued.
                    String url = ServiceLocator.getSocial().getAppUrl();

                    RequestManager.getInstance().requestPost(url, request, 15000, 2, callback);
                }
            });
        }
    }

    /**
     * Wraps the localized network-error text under "msg", the same key shape ErrorHandlerWindow
     * receives from server error maps.
     */
    public static void showNetworkError() {
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("msg", Game.getStringById(R.string.networkErrorText));
        ErrorHandlerWindow.show(params);
    }

    public static void errorHandling(HashMap<String, Object> data) {
        ErrorHandlerWindow.show(data);
    }

    /**
     * Delegates with a null kick id; the 101 and 100 branches of handleKickResult do not use it.
     */
    public void handleError(HashMap<String, Object> data, Object Id) {
        handleKickResult(data, Id, null);
    }

    /* returns the server error code, or -1 when the response has none */
    public int getErrorCode(HashMap<String, Object> data) {
        return data.containsKey("error") ? CommonUtils.toInt(data.get("error")) : -1;
    }

    /**
     * Code 101 resets the fight but keeps it in the list, code 100 removes it through endFight,
     * and code 102 counts a kick. The error window is shown afterwards for any map, even one
     * without an "error" key.
     */
    public void handleKickResult(HashMap<String, Object> data, Object Id, Object kickId) {
        if (data.containsKey("error")){
            int error = CommonUtils.toInt(data.get("error"));
            if (error == 101) {
                finishFight(Id);
            } else if (error == 100) {
                endFight(Id);
            } else if (error == 102) {
                // Four counters are raised for code 102: per arena and weapon, per weapon across
                // bosses, total PvP kicks and per-arena total. These are the same four
                // requestHitPvP raises on a successful hit.
                AchievementsLogic.sharedLogic().addValue(1, "pvp_" + Id + "_kick_" + kickId + "_count");
                AchievementsLogic.sharedLogic().addValue(1, "bosses_kick_" + kickId + "_count");

                AchievementsLogic.sharedLogic().addValue(1, "pvp_kick_count_total");
                AchievementsLogic.sharedLogic().addValue(1, "pvp_" + Id + "kick_count_total");
            }
        }
        ErrorHandlerWindow.show(data);
    }

    /**
     * preExecute runs before sendRequest, so an adapter's onPreExecute fires even when the request
     * is then dropped because another one is pending.
     */
    public void requestChestList(final Object Id, final PvPRequestDelegate callback) {
        preExecute(callback);
        String request = "pvpChestList&pvpId="+Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                hideBlockWindow();
                requestPending = false;

                // The bytes are decoded with the platform default charset before parsing.
                String dataString = new String(data);
                HashMap<String,Object> response = RequestManager.getInstance().parseResponse(code, dataString);

                // When parsing returns null, neither callback method is called.
                if (response != null) {
                    if (response.containsKey("error")){
                        // The delegate hears onError before handleError opens the error window or
                        // changes fight state.
                        if (callback != null) callback.onError();
                        handleError(response, Id);
                    } else {
                        // onSuccess runs only when all three keys are present; a response without
                        // one of them ends with no callback.
                        HashMap<String,Object> map = (HashMap<String, Object>)response.get("data");
                        if ((map != null)&&
                                (map.containsKey("possible_award"))&&
                                (map.containsKey("award_text"))&&
                                (map.containsKey("no_select_text"))&&
                                (callback != null)) {
                            callback.onSuccess(map);
                        }
                    }
                }
            }

            // On network failure only the hint window is shown; this delegate is not told about
            // the failure.
            @Override
            public void getUidList() {
                hideBlockWindow();
                requestPending = false;
                PvPManager.showNetworkError();
            }
        });
    }
    /**
     * This method does not call preExecute. It brings the local fight in line with the server's
     * status, stats, duration and arena text before it passes the "data" map on.
     */
    public void requestUserBattle(final Object Id, final PvPRequestDelegate callback) {
        String request = "pvpUserBattle&pvpId=" + Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                hideBlockWindow();
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if (dataMap != null) {
                    if (dataMap.containsKey("error")) {
                        if (callback != null) callback.onError();
                        handleError(dataMap, Id);
                    } else {
                        HashMap<String, Object> battleData = (HashMap<String, Object>) dataMap.get("data");

                        if (battleData != null) {
                            // Status 0 from the server finishes a local fight that is not already
                            // 0. getPvP(Id) may return null here if the fight is not tracked.
                            // Statuses 2, 3 and 4 also carry a battleId, which is stored.
                            int fightStatus = CommonUtils.toInt(battleData.get("status"));
                            if (fightStatus == 0) {
                                PvP fight = getPvP(Id);
                                if (fight != null && fight.getStatus() != 0) {
                                    finishFight(Id);
                                }
                            } else {
                                setFightStatus(Id, fightStatus);
                                if (fightStatus == 2 || fightStatus == 4 || fightStatus == 3) {
                                    int battleId = CommonUtils.toInt(battleData.get("battleId"));
                                    setFightStage(Id, battleId);
                                }
                            }

                            // Every successful reply refreshes the daily stats and
                            // dailyProgressReceived, even when "data" has neither "wins" nor
                            // "total".
                            updateStats(battleData);
                            // The server's "duration" value is stored on the fight through
                            // setDuration; a missing key becomes whatever toLong returns for null.
                            long endTime = CommonUtils.toLong(battleData.get("duration"));
                            setFightEndTime(Id, endTime);

                            // Only a map value under "arena_text" is stored; any other type is
                            // ignored, and the previous extra data is kept.
                            if (battleData.containsKey("arena_text")) {
                                Object extraDataObject = battleData.get("arena_text");
                                if (extraDataObject instanceof HashMap) {
                                    HashMap<String, Object> extraData = (HashMap<String, Object>) extraDataObject;
                                    setFightData(Id, extraData);
                                }
                            }

                        }

                        // onSuccess is called even when "data" was missing, so the delegate can
                        // receive null.
                        if (callback != null) {
                            callback.onSuccess(battleData);
                        }

                    }
                }
            }

            @Override
            public void getUidList() {
                hideBlockWindow();
                requestPending = false;
                PvPManager.showNetworkError();
            }
        });
    }
    /**
     * Matchmaking request driven by updateFights. The block window is not hidden here, and the
     * reset counter of the fight is raised after every response, parsed or not.
     */
    public void requestPvP(final Object Id, final PvPRequestCreateBattleDelegate callback) {
        String request = "pvpRequest&pvpId="+Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                // Cleared before any handling, so a request started from a callback below is not
                // blocked by this one.
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if (dataMap != null) {
                    if (dataMap.containsKey("error")) {
                        handleError(dataMap, Id);
                        // When the server answers with an error, handleError runs first and then
                        // the callback is told onErrorCB.
                        if (callback != null) callback.onErrorCB();
                    } else {
                        // Id is converted to a string here, but getPvP would convert it in the
                        // same way.
                        handleFightResponse(String.valueOf(Id), dataMap, callback);
                    }
                }

                // Runs even when parsing returned null, so an unreadable response still counts
                // toward the reset limit.
                PvP fight = getPvP(Id);
                if (fight != null) {
                    fight.incrementResetCount();
                }

                // A fight still waiting (status 1) whose counter has reached 100 after this
                // increment is reset and the player is shown the request-failed alert.
                if ((fight != null)&&(fight.getStatus() == 1)&&(fight.getResetCount() >= 100)) {
                    fight.reset();
                    showThirdRequestFailedAlert(String.valueOf(Id));
                }

            }

            @Override
            public void getUidList() {
                requestPending = false;

                // onFailure is reported on every network failure before the retry bookkeeping below.
                if (callback != null) callback.onFailure();
                // Looked up after onFailure, so a delegate that removes the fight inside onFailure
                // skips the bookkeeping below.
                PvP battle = getPvP(Id);

                if (battle != null) {
                    // Called on every failure for a tracked fight, before the reset count is
                    // checked.
                    battle.startWaiting();
                    // The alert and onFailureAndDismiss fire when the count is exactly 3 before the increment,
                    // so on the fourth failure in a row; the count keeps rising after that.
                    if (battle.getResetCount() == 3) {
                        showThirdRequestFailedAlert(String.valueOf(Id));
                        if (callback != null) callback.onFailureAndDismiss();
                    }
                    battle.incrementResetCount();
                }


                // Same limit as the response path: a waiting fight whose counter has reached 100
                // is reset, and the delegate hears onFailureAndDismiss before the alert is shown.
                if ((battle != null)&&(battle.getStatus() == 1)&&(battle.getResetCount() >= 100)) {
                    battle.reset();
                    if (callback != null) callback.onFailureAndDismiss();
                    showThirdRequestFailedAlert(String.valueOf(Id));
                }
            }
        });
    }

    /**
     * A "battleId" inside "data" attaches the battle to the fight and reports onSuccessCB. A
     * "data" map without it, or a response without "data", puts the fight back to waiting and
     * reports onSuccessEmpty.
     */
    private void handleFightResponse(Object Id, HashMap<String, Object> dataMap, final PvPRequestCreateBattleDelegate callback) {
        if(dataMap != null) {
            // The fight is looked up through the manager registered in the locator rather than
            // through this instance.
            PvP fight = ServiceLocator.getPvPManager().getPvP(Id);
            if(dataMap.containsKey("error")) {
                handleError(dataMap, Id);
            } else if(dataMap.containsKey("data")) {
                HashMap<String, Object> data = (HashMap<String, Object>) dataMap.get("data");
                // A "data" key that maps to null makes this containsKey call throw a
                // NullPointerException.
                if(data.containsKey("battleId")) {
                    // The battle id is passed on as text whatever type the server used.
                    String battleId = String.valueOf(data.get("battleId"));
                    if(fight != null)
                        fight.setBattleFromObject(battleId);
                    if (callback != null) callback.onSuccessCB(data);
                } else {
                    if(fight != null)
                        fight.startWaiting();
                    if (callback != null) callback.onSuccessEmpty();
                }
            } else {
                if(fight != null)
                    fight.startWaiting();
                if (callback != null) callback.onSuccessEmpty();
            }
        }
    }

    /**
     * The delegate receives the whole parsed response, not its "data" entry as in
     * requestUserBattle.
     */
    public void requestBattleStatus(final Object Id, final Object battleId, final PvPRequestDelegate callback) {
        preExecute(callback);

        String request = "pvpBattleStatus&pvpId="+Id+"&battleId="+battleId;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                hideBlockWindow();
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if (dataMap != null) {
                    if (dataMap.containsKey("error")){
                        if (callback != null) callback.onError();
                        handleError(dataMap, Id);
                    } else {
                        if (callback != null) callback.onSuccess(dataMap);
                    }
                }
            }

            // Unlike requestChestList, a network failure here also reports onError to the delegate
            // after the hint window.
            @Override
            public void getUidList() {
                hideBlockWindow();
                showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }
    /**
     * The value sent as hitId is the per-weapon counter "bosses_kick_<action>_count", which each
     * successful hit raises, so each request for a weapon carries a new number.
     */
    public void requestHitPvP(final Object Id, final Object battleId, int hitId, final String action, String targetId, final PvPRequestDelegate callback) {
        preExecute(callback);

        // Seeds the counter the first time a weapon is used. For example, a counter at 0 becomes
        // 1, so the first hit sends hitId=1, and after that hit succeeds the next one sends 2.
        if (AchievementsLogic.sharedLogic().valueForCounter("bosses_kick_"+action+"_count") == 0) {
            AchievementsLogic.sharedLogic().setValue(1, "bosses_kick_"+action+"_count");
        }
        String request = "pvpBattleHit&pvpId="+Id+"&battleId="+battleId+"&weapon="+action+"&hitId="+AchievementsLogic.sharedLogic().valueForCounter("bosses_kick_"+action+"_count")+"&targetId="+targetId;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if (dataMap != null) {
                    // A server error still reaches the delegate through onSuccess, after
                    // handleKickResult has acted on it, so the delegate has to check for "error"
                    // itself.
                    if (dataMap.containsKey("error")) {
                        handleKickResult(dataMap, Id, action);
                        if (callback != null) callback.onSuccess(dataMap);
                    } else {
                        // The four counters match those handleKickResult raises for code 102, so
                        // either path counts a landed kick once.
                        AchievementsLogic.sharedLogic().addValue(1, "pvp_" + Id + "_kick_" + action + "_count");
                        AchievementsLogic.sharedLogic().addValue(1, "bosses_kick_" + action + "_count");
                        AchievementsLogic.sharedLogic().addValue(1, "pvp_kick_count_total");
                        AchievementsLogic.sharedLogic().addValue(1, "pvp_" + Id + "kick_count_total");

                        if (callback != null) callback.onSuccess(dataMap);
                    }
                } else if (response.equals("Unknown action!")) {
                    if (callback != null) callback.onError();
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }


    /**
     * The map holds lists of fighter entries under each key. Returns the first entry whose
     * "user_id" text matches the player's own id, and only when the player is registered. Every
     * value has to be a list, or the cast throws.
     */
    public HashMap<String, Object> meAtFightersList(HashMap<String, Object> map) {
        if(map != null) {
            for(String key: map.keySet()) {
                ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) map.get(key);
                for(HashMap<String, Object> entry: data) {
                    // Fetched for each entry, so the lookups go to the social service once per
                    // entry.
                    String myId = ServiceLocator.getSocial().myRealPlayerId();
                    String userId = String.valueOf(entry.get("user_id"));
                    if(ServiceLocator.getSocial().isPlayerRegistered() && myId.equals(userId)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches on the string form of "user_id", so a numeric id 42 matches "42". A null Id throws
     * once any entry is reached.
     */
    public HashMap<String, Object> userAtFightersList(HashMap<String, Object> map, String Id) {
        if(map != null) {
            for(String key: map.keySet()) {
                ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) map.get(key);
                for(HashMap<String, Object> entry: data) {
                    String userId = String.valueOf(entry.get("user_id"));
                    if(Id.equals(userId)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called every second from the timer. Only fights with status 1 are checked. Because
     * sendRequest lets one request through at a time, when two fights are due in the same tick
     * only the first sends; the other waits for a later tick after the first response clears the
     * flag.
     */
    public void updateFights() {
        if (!isPaused()) {
            Iterator<PvP> iter = fights.iterator();
            while (iter.hasNext()) {
                PvP fight = iter.next();
                if (fight.getStatus() == 1) {
                    long time = fight.getTime();
                    // Copied into a final local so the anonymous delegate can name this fight's
                    // alert.
                    final String pvpId = fight.getId();
                    // A waiting time at or before now starts a matchmaking request for that fight.
                    if ((time - System.currentTimeMillis()) <= 0) {
                        requestPvP(fight.getId(), new PvPRequestCreateBattleDelegate() {
                            @Override
                            public void onSuccessCB(Object data) {
                                // Only a reply that carries a battle id shows the found alert; the
                                // other outcomes need no action from the timer.
                                showFoundAlert(pvpId);
                            }

                            @Override
                            public void onSuccessEmpty() {
                            }

                            @Override
                            public void onErrorCB() {

                            }

                            @Override
                            public void onFailure() {

                            }

                            @Override
                            public void onFailureAndDismiss() {

                            }
                        });
                    }
                    // waiting time is never allowed to exceed one minute from now
                    else if ((time) > (System.currentTimeMillis() + (60000))) {
                        // For example, a time 90000 ms ahead becomes now + 60000.
                        fight.setTime(System.currentTimeMillis() + (60000));
                    }
                }
            }
        }
    }

    /**
     * Status 0 removes the badge and status 1 shows one. Other values only store the status.
     */
    public boolean setArenaStatus(int arenaStatus, String buildingName) {

        // Priority is the placed building, then the other islands, then the warehouse. Only the
        // first one found is updated, and the result is true when any was found.
        Building building = PvPArena.arenaOnCurrentMap(buildingName);
        HashMap<String, Object> city = PvPArena.arenaOnOtherMap(buildingName);
        HashMap<String, Object> layout = PvPArena.arenaOnWarehouse(buildingName);
        boolean result = false;

        if (building != null) {
            result = true;
            // The building found for an arena name is expected to be a PvPArena; any other type
            // makes this cast throw, outside the try.
            PvPArena arena = (PvPArena) building;
            arena.setArenaStatus(arenaStatus);
            try {
                if (arenaStatus == 0) {
                    arena.removeBadge();
                    arena.setNeedBadge(false);
                }
                if (arenaStatus == 1) {
                    arena.removeBadge();
                    // A permanent arena gets status 1 without a badge, while the map-based copies
                    // below store needBadge true for status 1 without checking permanence.
                    if (!arena.isPermanent()) {
                        arena.addStaticBadge();
                        arena.setNeedBadge(true);
                    } else {
                        arena.setNeedBadge(false);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            if (city != null) {
                result = true;
                city.put("arenaStatus", arenaStatus);
                try {
                    if (arenaStatus == 0) {
                        city.put("needBadge", false);
                    }
                    if (arenaStatus == 1) {
                        city.put("needBadge", true);
                    }
                } catch (Exception e) {
                }
            } else {
                if (layout != null) {
                    result = true;
                    layout.put("arenaStatus", arenaStatus);
                    try
                    {
                        if (arenaStatus == 0)
                        {
                            layout.put("needBadge", false);
                        }
                        if (arenaStatus == 1)
                        {
                            layout.put("needBadge", true);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        return result;
    }
    /**
     * An unregistered player gets onError at once and no request is sent. On a server error only
     * the error window opens and the delegate is not called.
     */
    public void getRanking(final Object Id, int pos, int num, final PvPRequestDelegate callback) {
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            if (callback != null) callback.onError();
            return;
        }

        // pos and num select the slice of the rating list; the whole parsed response is handed to
        // onSuccess.
        String request = "pvpRatings&pos="+String.valueOf(pos)+"&num="+String.valueOf(num)+"&pvpId="+Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        errorHandling(dataMap);
                    } else if (dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }
    /**
     * Same flow as getRanking, but with the "pvpRankList" action.
     */
    public void getNewRanking(final Object Id, int pos, int num, final PvPRequestDelegate callback) {
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            if (callback != null) callback.onError();
            return;
        }

        String request = "pvpRankList&pos="+String.valueOf(pos)+"&num="+String.valueOf(num)+"&pvpId="+Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        errorHandling(dataMap);
                    } else if(dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Asks for the player's own rank in one arena; it follows the same registration check and
     * error handling as the ranking requests.
     */
    public void getPlayerRank(final Object Id, final PvPRequestDelegate callback) {
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            if (callback != null) callback.onError();
            return;
        }

        String request = "pvpUserRank&pvpId="+Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        errorHandling(dataMap);
                    } else if(dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Same flow as getPlayerRank, but with the "pvpRankPos" action.
     */
    public void getNewPlayerRank(final Object Id, final PvPRequestDelegate callback) {
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            if (callback != null) callback.onError();
            return;
        }

        String request = "pvpRankPos&pvpId="+Id;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        errorHandling(dataMap);
                    } else if(dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Sends "pvpMiniTop" with no arena id; it has the same registration check and error handling
     * as the other rating requests.
     */
    public void getSlidingRatingsInfo(final PvPRequestDelegate callback) {
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            if (callback != null) callback.onError();
            return;
        }

        String request = "pvpMiniTop";
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        errorHandling(dataMap);
                    } else if(dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * The caller supplies the whole request text, starting with the action name, in the same
     * action-and-parameters form the other methods build.
     */
    public void sendCommonRequest(String request, final PvPRequestDelegate callback) {
        if(!ServiceLocator.getSocial().isPlayerRegistered())
        {
            if (callback != null) callback.onError();
            return;
        }

        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        errorHandling(dataMap);
                    } else if(dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Ends a fight completely: marks its linked event expired, removes the fight and its starting
     * weapon, sets the arena's status to 0 and clears the pause flag.
     */
    public void endFight(Object id) {
        PvP fight = getPvP(id);
        if(fight != null) {
            int event_id = fight.getEventId();
            // The event is found by the id stored on the fight; no event with that id means
            // nothing to expire.
            Event event = ServiceLocator.getEvents().getActiveEventByID(event_id);
            if(event != null) {
                event.setStatus(Event.EVENT_STATUS_EXPIRED);
            }
        }

        ServiceLocator.getPvPManager().removePvP(String.valueOf(id));
        ServiceLocator.getPvPManager().setArenaStatus(0, PvPManager.getArenaName(String.valueOf(id)));
        // Clears the pause set by stopUpdate, so the timer checks the remaining fights again.
        ServiceLocator.getPvPManager().startUpdate();
    }

    /**
     * Throws when pvpId has no arena entry; a missing "building_name" yields the text "null".
     */
    public static String getArenaName(String pvpId) {
        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(pvpId);
        return String.valueOf(arena.get("building_name"));
    }
    /**
     * Unlike endFight, the fight stays in the list and only its own reset runs.
     */
    public void finishFight(Object id) {
        PvP fight = getPvP(id);
        if(fight != null) {
            fight.reset();
        }
    }
    public void setFightData(Object id, HashMap<String, Object> data) {
        PvP fight = getPvP(id);
        if(fight != null) {
            fight.setExtraData(data);
        }
    }

    public void setFightEndTime(Object Id, long endTime) {
        PvP fight = getPvP(Id);
        if(fight != null) {
            fight.setDuration(endTime);
        }
    }

    /**
     * The stage value is stored as the fight's battle id; requestUserBattle passes the server's
     * battleId here.
     */
    public void setFightStage(Object Id, int fightStage) {
        PvP fight = getPvP(Id);
        if(fight != null) {
            fight.setBattleId(fightStage);
        }
    }

    /**
     * "found_alert" holds the name of a string resource, which getStringById resolves into the
     * alert text.
     */
    public static void showFoundAlert(String pvpId) {
        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(pvpId);
        String alertText = (String) arena.get("found_alert");

        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                Game.getStringById(alertText), null, null,
                Game.getStringById(R.string.buttonOkText), null);
    }

    /**
     * Shown by requestPvP when the retry limits are hit; the text comes from the arena's own
     * config entry.
     */
    public static void showThirdRequestFailedAlert(String pvpId) {
        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(pvpId);
        String alertText = (String) arena.get("third_request_failed_network_error");

        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                Game.getStringById(alertText), null, null,
                Game.getStringById(R.string.buttonOkText), null);
    }

    /**
     * Only stops the timer from starting requests; requests already sent still finish and update
     * fights.
     */
    public void stopUpdate() {
        paused = true;
    }

    public void startUpdate() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * hideBlockWindow and the creation are both posted to the same handler, so the dismissal runs
     * first. The null check here reads the field before either has run, so a dialog still open
     * skips creating a new one on this call.
     */
    public void showBlockWindow() {
        hideBlockWindow();

        if(loadingDialog == null) {
            final String message = Game.getStringById(R.string.pleaseWaitText);

            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL view thread after the dismissal posted by hideBlockWindow, so
                    // that dismissal cannot close this new dialog.
                    loadingDialog = new BlockWindow(null, message);
                }
            });
        }
    }

    /**
     * Dismissal is deferred to the GL view thread; when no dialog is open, the posted runnable
     * does nothing.
     */
    public void hideBlockWindow() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Goes from the pvp id to the building name and then to that building's map-object info, which
     * has to exist.
     */
    public boolean isPermanent(String pvpId) {
        String building_name = getArenaName(pvpId);
        HashMap<String,Object> data = ServiceLocator.getMapObjectInfo().info(building_name);
        return CommonUtils.toBoolean(data.get("permanent"));
    }

    /**
     * Returns the "arena_text" map stored by requestUserBattle, or null for an unknown fight.
     */
    public HashMap<String, Object> getArenaText(String Id) {
        PvP b = getPvP(Id);
        return b != null ? b.getExtraData() : null;
    }

    /**
     * The value goes through String.valueOf, so an arena without "pvp_faq" returns the text
     * "null".
     */
    public static String getPvPFAQ(String id) {
        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(id);
        return String.valueOf(arena.get("pvp_faq"));
    }

    /**
     * "count_pvp_rank_victory" counts every arena victory; saves made before it existed hold fewer
     * than the per-style victory counters together.
     */
    public static boolean isRankVictoryIncorrect() {
        // For example, style counters of 4 and 6 with a rank counter of 9 return true.
        return AchievementsLogic.sharedLogic().valueForCounter("count_pvp_rank_victory") < styleVictories();
    }

    /**
     * Overwrites the rank counter with the sum; with style counters 4 and 6 it becomes 10.
     */
    public static void recalcRankVictory() {
        AchievementsLogic.sharedLogic().setValue(styleVictories(), "count_pvp_rank_victory");
    }

    private static long styleVictories() {
        return AchievementsLogic.sharedLogic().valueForCounter("count_pvp_1_victory")
                + AchievementsLogic.sharedLogic().valueForCounter("count_pvp_2_victory");
    }

    /**
     * Result delegate for most requests; onSuccess gets the parsed response or its "data" part
     * depending on the method.
     */
    public interface PvPRequestDelegate {
        public void onSuccess(Object data);
        public void onError();
    }

    /**
     * Adds an optional hook that preExecute calls before some requests start.
     */
    public static abstract class PvPRequestAdapter implements PvPRequestDelegate {
        public void onPreExecute() {
        }
    }

    /**
     * Only requestChestList, requestBattleStatus, requestHitPvP, requestStelaShop and
     * requestStelaItemBuy call this, so onPreExecute does not run for the other requests.
     */
    private static void preExecute(PvPRequestDelegate callback) {
        if (callback instanceof PvPRequestAdapter) {
            ((PvPRequestAdapter) callback).onPreExecute();
        }
    }

    /**
     * Used by getPlayerPvpStats: onError gets the server error code, or 0 after a network failure.
     */
    public interface PvPRequestStatDelegate {
        public void onSuccess(Object data);
        public void onError(int error);
    }

    /**
     * Outcomes of a matchmaking request: a found battle, no battle yet, a server error, a network
     * failure, and a failure that has hit a retry limit.
     */
    public interface PvPRequestCreateBattleDelegate {
        public void onSuccessCB(Object data);
        public void onSuccessEmpty();
        public void onErrorCB();
        public void onFailure();
        public void onFailureAndDismiss();
    }

    /**
     * Each counter is read before it is replaced. For example, stats wins 3 and a response with
     * wins 5 leave the field wins at 3 and stats wins at 5.
     */
    private void updateStats(HashMap<String, Object> data) {
        dailyProgressReceived = System.currentTimeMillis() / 1000;
        if(data.containsKey("wins")) {
            wins = CommonUtils.toInt(stats.get("wins"));
            stats.put("wins", data.get("wins"));
        }
        if(data.containsKey("total")) {
            int total = CommonUtils.toInt(data.get("total"));
            // isFirst is true only when the server reports zero fights for the day.
            stats.put("isFirst", total == 0);
            fightsCount = CommonUtils.toInt(stats.get("total"));
            stats.put("total", total);
        }
    }

    /**
     * Reads the latest daily wins from stats, not the lagging wins field.
     */
    public int getWins() {
        return CommonUtils.toInt(stats.get("wins"));
    }

    public int getDailyWinsCount() {
        return getWins();
    }

    /* seconds since the epoch when the daily stats came from the server */
    public long getDailyProgressReceived() {
        return dailyProgressReceived;
    }

    /* the daily stats run until the end of the day they were received on */
    public long getDailyTimeLeft() {
        // The calendar uses the device's default time zone. For example, data received at 22:30
        // local time gives midnight next, so 5400 seconds remain.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(dailyProgressReceived * 1000);
        end.add(Calendar.DAY_OF_YEAR, 1);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        return end.getTimeInMillis() / 1000 - dailyProgressReceived;
    }

    /**
     * Starts a fresh day: zero wins and total, isFirst true, with the receive time set to now so
     * getDailyTimeLeft counts to the coming midnight.
     */
    public void resetDailyTimer() {
        stats.put("wins", 0);
        stats.put("total", 0);
        stats.put("isFirst", true);
        dailyProgressReceived = System.currentTimeMillis() / 1000;
    }

    /**
     * True after resetDailyTimer or a reply with total 0.
     */
    public boolean isDailyNoFights() {
        return CommonUtils.toBoolean(stats.get("isFirst"));
    }

    /**
     * Only checks the arena config; the arena entry has to exist, or this throws.
     */
    public boolean hasWeaponOffer(String Id) {
        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(Id);
        return arena.containsKey("weapon_offer");
    }

    public boolean canOfferWeapon(String Id) {
        if(hasWeaponOffer(Id)) {
            HashMap<String, Object> weapon_offer =  arenaWeaponOfferConfig(Id);
            // Checks the keys "com.elravo.pia.pvpweapon", then with suffixes 1, 2 and 3.
            // Owning any listed weapon blocks the offer. Each of the four keys must map to a list,
            // or the loop throws.
            for (int i=0; i<4; i++) {
                String s="com.elravo.pia.pvpweapon";
                if (i>0)  {s+=i;}
                ArrayList<HashMap<String,Object>> weapon_list = (ArrayList<HashMap<String,Object>>) weapon_offer.get(s);
                for (HashMap<String,Object> weapon_item : weapon_list) {
                    String weapon_name = (String) weapon_item.get("name");
                    // Owning at least one unit of a listed weapon counts as owning it.
                    boolean valid = ServiceLocator.getProfileState().getResourceManager().getResourceCount(weapon_name) > 0;
                    if (valid) {return false;}
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns a new empty map when the arena has no offer, so callers can read keys without a null
     * check.
     */
    public HashMap<String,Object> arenaWeaponOfferConfig(String Id) {
        HashMap<String,Object> arenas = StaticInfo.instance().getPvP();
        HashMap<String,Object> arena = (HashMap<String,Object>)arenas.get(Id);
        HashMap<String, Object> res =new HashMap<String, Object>();
        if (arena.containsKey("weapon_offer")) {
            res = (HashMap<String, Object>) arena.get("weapon_offer");
        }
        return res;
    }
    /**
     * The first offer after the waiting time is shown without a roll; each later one is shown only
     * when a roll from 0 to 99 falls below "chance". For example, with chance 30 a roll of 29
     * shows it and 30 does not.
     */
    public void showWeaponOffer(String Id) {
        if(hasWeaponOffer(Id) && canOfferWeapon(Id)) {
            HashMap<String,Object> weapon_offer = arenaWeaponOfferConfig(Id);
            // "duration" is read as seconds and turned into milliseconds below.
            float duration = CommonUtils.toFloat(weapon_offer.get("duration"));
            int chance = CommonUtils.toInt(weapon_offer.get("chance"));
            Random gen = new Random();

            if(weaponOfferTime + (long)(duration*1000.0) < System.currentTimeMillis()) {
                // This check comes before the one below on purpose. On the first offer the flag is
                // still false, so only the lower block runs; in the other order that same call
                // would also roll at once.
                if(weaponOfferNext) {
                    int rand = gen.nextInt(100);
                    if(rand < chance) {
                        PvPWeaponOfferWindow.show(Id);
                        weaponOfferTime = System.currentTimeMillis();
                    } else {
                        // A failed roll also restarts the wait, so the next roll comes one full
                        // duration later.
                        weaponOfferTime = System.currentTimeMillis();
                    }
                }
                if(!weaponOfferNext) {
                    PvPWeaponOfferWindow.show(Id);
                    weaponOfferNext = true;
                    weaponOfferTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * For example, rank 3 loads icons/pvp_ranks/pvp_rank_3.png from the content service.
     */
    public static Bitmap getPvPRankImageBitmap(int rank) {
        return ServiceLocator.getContentService().getImage("icons/pvp_ranks/pvp_rank_"+String.valueOf(rank)+".png");
    }

    /**
     * For example, a level of 0 sends stelaLevel=1. Server errors and normal replies both go to
     * onSuccess, and a network failure reaches the delegate through no callback.
     */
    public void requestStelaShop(int level, final PvPRequestDelegate callback) {
        preExecute(callback);
        String request = "pvpStelaShop&stelaLevel="+(level+1);
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                hideBlockWindow();
                requestPending = false;

                String dataString = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, dataString);

                if(response != null) {
                    // The delegate has to look for "error" in the map itself, because both
                    // branches report the same way.
                    if(response.containsKey("error")) {
                        if(callback != null) callback.onSuccess(response);
                    } else {
                        if(callback != null) callback.onSuccess(response);
                    }
                }
                else {
                    // Only the exact body "Unknown action!" becomes onError; any other body that
                    // does not parse produces no callback.
                    if(dataString.equals("Unknown action!")) {
                        if(callback != null) callback.onError();
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
            }
        });
    }

    /**
     * Follows requestStelaShop: errors and successes both reach onSuccess, and a network failure
     * only shows the hint window.
     */
    public void requestStelaItemBuy(String Id, final PvPRequestDelegate callback) {
        preExecute(callback);
        sendRequest("pvpStelaBuyElement&elementId="+Id, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                hideBlockWindow();
                requestPending = false;

                String dataString = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, dataString);

                if(response != null) {
                    if(response.containsKey("error")) {
                        if(callback != null) callback.onSuccess(response);
                    } else {
                        if(callback != null) callback.onSuccess(response);
                    }
                }
                else {
                    if(dataString.equals("Unknown action!")) {
                        if(callback != null) callback.onError();
                    }
                }
            }

            @Override
            public void getUidList() {
                PvPManager.showNetworkError();
                requestPending = false;
            }
        });
    }

    /**
     * Uses the manager's current stela level plus one and shows the block window itself; the
     * matching response or failure hides it again.
     */
    public void getPlayerPvpStats(String id, final PvPRequestStatDelegate callback) {
        String request = "pvpUserStat&stelaLevel="+(stelaLevel+1)+"&playerId=" + id;

        showBlockWindow();
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] data) {
                hideBlockWindow();
                requestPending = false;

                String response = new String(data);
                HashMap<String, Object> dataMap = RequestManager.getInstance().parseResponse(code, response);
                if(dataMap != null) {
                    if(dataMap.containsKey("error")) {
                        // The server's numeric error code is passed through; no error window is
                        // shown on this path.
                        if(callback != null) callback.onError(CommonUtils.toInt(dataMap.get("error")));
                    } else if(dataMap != null && callback != null) {
                        callback.onSuccess(dataMap);
                    }
                }
            }

            @Override
            public void getUidList() {
                hideBlockWindow();
                showNetworkError();
                requestPending = false;

                if (callback != null) {
                    callback.onError(0);
                }
            }
        });
    }

    /* получить список вещей улучшения, открытый игроком */
    public void updateImprovementItemsFromBuyArray(ArrayList<HashMap<String,Object>> array)
    {
        // Flattens the "items" lists of all entries into one new list, in order; entries without
        // "items" add nothing, and the old list is replaced even when the result is empty.
        ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String,Object> item: array) {
            if (item.containsKey("items")) {
                // The value is read from the same "items" key that was checked.
                result.addAll((ArrayList<HashMap<String,Object>>) item.get("items"));
            }
        }
        setImprovementItems(result);
    }
    public void setImprovementItems(ArrayList<HashMap<String,Object>> improvementItems)
    {
        // The list is stored as given, so later changes by the caller show up here and in save.
        this.improvementItems = improvementItems;
    }

    public void setCurrentStelaLevel(int stelaLevel)
    {
        this.stelaLevel = stelaLevel;
    }
    public int getCurrentUpgradePoint()
    {
        return upgradePoints;
    }
    public void setCurrentUpgradePoints(int pointsCount)
    {
        upgradePoints = pointsCount;
    }

    /**
     * Levels 0 and 1 cost 75 and 150. Higher levels use 150 × 1.055^(level − 1), rounded to the
     * nearest 5; for example, level 2 gives 158.25, which becomes 160, and level 3 gives 166.95,
     * which becomes 165.
     */
    public int getMaxUpgradePointsForStela() {
        int[] costs = {75, 150};
        return (stelaLevel < costs.length) ? CommonUtils.toInt(costs[stelaLevel]) : (int)(Math.round((costs[1] * Math.pow(1.055, stelaLevel-1)) / 5) * 5);
    }

    public int getStelaUpgradeTime() {
        // Grows linearly with the level: level 0 gives 3600 and level 4 gives 18000.
        return (stelaLevel+1) * (60*60);
    }

    public int getStelaUpgradeMedalsCost() {
        // Grows linearly: level 0 costs 5 medals and level 3 costs 20.
        return (stelaLevel+1) * 5;
    }
}
