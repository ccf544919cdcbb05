/*
 * Keeps the player's clan state (clan id, leader flag, one pending join request, building state,
 * unfinished shop purchase ids and cup points) and turns clan actions into server requests. Each
 * action builds an args string, a command name followed by URL-encoded &key=value pairs, and hands
 * it to sendRequestInternal, which lets one request through at a time via requestInFlight. A
 * response goes to a listener that clears the flag, parses the body, calls the ClanCallback and
 * either shows an error or updates local state. Most actions share buildResponseHandler, while the
 * status and shop calls use their own listeners. saveState and loadState round-trip the same keys.
 */
package com.garsanex.android.island.clan2;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.clan.ClanTabsDialog;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClanManager
{
    /**
     * Set when a request is posted and cleared first on every listener path. volatile makes a
     * listener's reset visible to whichever thread sends next.
     */
    private volatile boolean requestInFlight = false;

    private String clanId = null;
    private boolean isLeader = false;
    private int buildingState = 0;
    /**
     * Holds at most one pending join request as three entries, clanId, clanName and leaderId; see
     * addClanRequest.
     */
    private HashMap<String, String> clanRequests = new HashMap();
    private int failedClanPoints = 0;
    /**
     * Purchase ids whose items were already added to the user profile; they are cleared once
     * finishShopPurchases gets a success response.
     */
    private ArrayList<String> shopPurchaseIds = new ArrayList();
    /**
     * Updated from playerPoints in shop responses and from the player's own cupPoints entry in
     * updateCupPoints; reset does not touch it.
     */
    private long playerCupPoints;
    /**
     * Static, so it is shared by all instances. It holds seconds since the epoch of the last
     * sendClanLog and is saved and restored with the state.
     */
    private static long lastLogTime = 0L;
    private WaitDialog progressDialog;

    public static void showClanError(HashMap<String, Object> resultMap)
    {
        // A missing "error" key leaves 0, which, like any code not listed, falls to the default
        // case and hands the whole map to ErrorDialog. A listed code shows its localized text in a
        // warning dialog with an OK button.
        int error = 0;
        if (resultMap.containsKey("error")) {
            error = CommonUtils.toInt(resultMap.get("error"));
        }
        String msg = null;
        switch (error) {
        case 9003:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_with_name_exists_error);
            break;
        case 9007:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_request_allready_sent_error);
            break;
        case 9016:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_request_limit_error);
            break;
        case 9018:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_request_accepted_error);
            break;
        case 9010:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_full_error);
            break;
        case 9002:
            msg = IslandGameController.getLocalizedStringById(R.string.player_in_other_clan_error);
            break;
        case 9013:
            msg = IslandGameController.getLocalizedStringById(R.string.player_in_other_clan2_error);
            break;
        case 9001:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_not_exist_error);
            break;
        case 9015:
            msg = IslandGameController.getLocalizedStringById(R.string.player_himself_action_error);
            break;
        case 9020:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_points_not_enough_error);
            break;
        case 9005:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_invite_allready_sent_error);
            break;
        case 9006:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_invite_not_found_error);
            break;
        case 9004:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_leader_info_only_error);
            break;
        case 9009:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_leader_only_action_error);
            break;
        case 9017:
            msg = IslandGameController.getLocalizedStringById(R.string.player_allready_in_clan_error);
            break;
        case 11001:
            msg = IslandGameController.getLocalizedStringById(R.string.player_not_in_top_error);
            break;
        case 11002:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_not_in_top_error);
            break;
        case 9008:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_request_not_found_error);
            break;
        case 9019:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_request_declined_error);
            break;
        case 9011:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_request_needed_error);
            break;
        case 9014:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_top_empty_error);
            break;
        case 9012:
            msg = IslandGameController.getLocalizedStringById(R.string.clan_remove_error);
            break;
        default:
            ErrorDialog.show(resultMap);
            return;
        }
        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), msg, null, null, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
    }

    public static void showConnectionError() {
        // Puts the localized connection text under "msg", so ErrorDialog shows it the same way as
        // a server error map; every failure path below calls this.
        HashMap resultMap = new HashMap();
        String msg = IslandGameController.getLocalizedStringById(R.string.clan_connection_error);
        resultMap.put("msg", msg);
        ErrorDialog.show(resultMap);
    }

    public static void openClansWeb() {
        FaqDialog.showPage("clans.html");
    }

    public void showWaitDialog() {
        // Any current dialog is dismissed first, so the null check below always passes and a new
        // dialog is created.
        hideWaitDialog();

        if (this.progressDialog == null)
        {
            final String msg = IslandGameController.getLocalizedStringById(R.string.pleaseWaitText);

            org.cocos2d.h.c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The dialog is built inside the posted Runnable, so progressDialog stays null
                    // until that Runnable has run.
                    progressDialog = new WaitDialog(null, msg);
                }
            });
        }
    }

    public void hideWaitDialog() {
        if (this.progressDialog != null)
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public HashMap<String, Object> saveState() {
        HashMap saveMap = new HashMap();
        // mClanId is written only when set, so loading a map without it keeps the current clanId.
        // The purchase list and the request map are stored as the live objects.
        if (this.clanId != null)
            saveMap.put("mClanId", clanId);
        saveMap.put("mIsPlayerLeader", Boolean.valueOf(isLeader));
        saveMap.put("mFailedClanPoints", Integer.valueOf(this.failedClanPoints));

        saveMap.put("mBuildingState", Integer.valueOf(this.buildingState));

        saveMap.put("mTimeLastClanLogSent", Long.valueOf(lastLogTime));

        saveMap.put("mClanShopIdPurchase", this.shopPurchaseIds);

        if (this.clanRequests != null) {
            saveMap.put("mClanRequests", this.clanRequests);
        }
        return saveMap;
    }

    public void loadState(HashMap<String, Object> mapData) {
        if (mapData != null) {
            if (mapData.containsKey("mClanId")) {
                this.clanId = String.valueOf(mapData.get("mClanId"));
            }
            if (mapData.containsKey("mIsPlayerLeader")) {
                this.isLeader = CommonUtils.toBoolean(mapData.get("mIsPlayerLeader"));
            }
            if (mapData.containsKey("mBuildingState")) {
                this.buildingState = CommonUtils.toInt(mapData.get("mBuildingState"));
            }
            if (mapData.containsKey("mClanRequests")) {
                // The loaded map and list become the fields themselves, so later changes here also
                // change the map that was passed in.
                this.clanRequests = ((HashMap)mapData.get("mClanRequests"));
            }
            lastLogTime = CommonUtils.toLong(mapData.get("mTimeLastClanLogSent"));

            if (mapData.containsKey("mClanShopIdPurchase")) {
                this.shopPurchaseIds = ((ArrayList)mapData.get("mClanShopIdPurchase"));
            }

            if (mapData.containsKey("mFailedClanPoints"))
                this.failedClanPoints = CommonUtils.toInt(mapData.get("mFailedClanPoints"));
        }
    }

    public void reset()
    {
        // Clears membership and the pending request. Failed clan points, shop purchase ids, cup
        // points and lastLogTime are kept.
        setClanId(null);
        setPlayerLeader(false);
        this.buildingState = 0;
        this.clanRequests = new HashMap();
    }

    public int getFailedClanPoints() {
        return this.failedClanPoints;
    }

    public void addFailedClanPoints(int points) {
        this.failedClanPoints += points;
    }

    public String getClanId() {
        return this.clanId;
    }

    public void setClanId(String id) {
        this.clanId = id;

        ServiceLocator.getGameController().isRunning();
    }

    public HashMap<String, String> getClanRequests() {
        return this.clanRequests;
    }

    public boolean addClanRequest(String clanId, String clanName, String leaderId)
    {
        boolean res = false;
        // Each stored request takes three entries. After one addClanRequest the size is 3, so
        // every later call returns false until clearClanRequests or reset replaces the map.
        if (this.clanRequests.size() >= 1) {
            res = false;
        }
        else {
            this.clanRequests.put("clanId", clanId);
            this.clanRequests.put("clanName", clanName);
            this.clanRequests.put("leaderId", leaderId);

            res = true;
        }
        return res;
    }

    public void clearClanRequests() {
        this.clanRequests = new HashMap();
    }

    public int getBuildingState() {
        return this.buildingState;
    }

    public void setBuildingState(int state)
    {
        this.buildingState = state;
    }

    public boolean isPlayerLeader() {
        return this.isLeader;
    }

    public void setPlayerLeader(boolean leader) {
        this.isLeader = leader;
    }

    private static String encodeParam(String value) {
        // A null value returns null, which the callers' string concatenation turns into the text
        // "null". Every Java platform must support UTF-8, so the catch only satisfies the checked
        // exception.
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void createClan(String clanName, String iconName, String clanDescription, ClanCallback callback) {
        String args = "clanCreate";
        // For example, name "Sea Dogs" and icon "ic1" give "clanCreate&name=Sea+Dogs&icon=ic1";
        // the description is appended only when non-empty.
        args = args + "&name=" + encodeParam(clanName);
        args = args + "&icon=" + encodeParam(iconName);
        if ((clanDescription != null) && (clanDescription.length() > 0)) {
            args = args + "&description=" + encodeParam(clanDescription);
        }
        sendRequest(args, wrapCallback(callback));
    }

    public void  updateClanInfo(String clanId, String name, String description, String icon, String gameNews, ClanCallback callback) {
        String args = "clanUpdateInfo";
        args = args + "&clanId=" + encodeParam(clanId);
        // Only non-null fields are appended, so an empty string is still sent as an empty value.
        if (name != null) {
            args = args + "&name=" + encodeParam(name);
        }
        if (description != null) {
            args = args + "&description=" + encodeParam(description);
        }
        if (icon != null) {
            args = args + "&icon=" + encodeParam(icon);
        }
        if (gameNews != null) {
            args = args + "&news=" + encodeParam(gameNews);
        }
        sendRequest(args, wrapCallback(callback));
    }

    public void inviteToClan(String clanId, String uid, ClanCallback callback) {
        String args = "clanInviteAdd&clanId=" + encodeParam(clanId) + "&uid=" + encodeParam(uid);
        sendRequest(args, wrapCallback(callback));
    }

    public void cancelInvite(String clanId, String uid, ClanCallback callback) {
        String args = "clanInviteRemove&clanId=" + encodeParam(clanId) + "&uid=" + encodeParam(uid);
        sendRequest(args, wrapCallback(callback));
    }

    public void requestJoinClan(String clanId, ClanCallback callback) {
        String args = "clanRequestAdd&clanId=" + encodeParam(clanId);
        sendRequest(args, wrapCallback(callback));
    }

    public void cancelJoinRequest(String clanId, String uid, ClanCallback callback) {
        String args = "clanRequestRemove&clanId=" + encodeParam(clanId) + "&uid=" + encodeParam(uid);
        sendRequest(args, wrapCallback(callback));
    }

    public void listJoinRequests(String clanId, ClanCallback callback) {
        String args = "clanRequestList&clanId=" + encodeParam(clanId);
        sendRequest(args, wrapCallback(callback));
    }

    public void addClanMember(String clanId, String uid, ClanCallback callback) {
        String args = "clanUserAdd&clanId=" + encodeParam(clanId) + "&uid=" + encodeParam(uid);
        sendRequest(args, wrapCallback(callback));
    }

    public void removeClanMember(String clanId, String uid, ClanCallback callback) {
        String args = "clanUserDelete&clanId=" + encodeParam(clanId) + "&uid=" + encodeParam(uid);
        sendRequest(args, wrapCallback(callback));
    }

    public void addWallMessage(String clanId, String message, ClanCallback callback) {
        String args = "wallMessageAdd&clanId=" + encodeParam(clanId) + "&text=" + encodeParam(message);
        sendRequest(args, wrapCallback(callback));
    }

    public void listWallMessages(String clanId, ClanCallback callback) {
        String args = "wallMessageList&clanId=" + encodeParam(clanId);
        sendRequest(args, wrapCallback(callback));
    }

    public void getClanInfo(String clanId, ClanCallback callback) {
        String args = "clanInfo&clanId=" + encodeParam(clanId);
        sendRequest(args, wrapCallback(callback));
    }

    public void searchClans(int showFull, String clanName, ClanCallback callback) {
        // showFull goes out as a plain integer, and the query is left out for a null or empty
        // name.
        String args = "clanSearch&showFull=" + showFull;
        if ((clanName != null) && (!clanName.equals("")))
            args = args + "&query=" + encodeParam(clanName);
        sendRequest(args, wrapCallback(callback));
    }

    public void fetchClanStatus(final ClanCallback callback) {
        String args = "clanStatus";

        // Unlike buildResponseHandler, this listener passes the whole resultMap to onSuccess, does
        // not update cup points and does not unblock ClanTabsDialog.
        RequestManager.CancellableRequestListener clanStatusListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int rawCode, byte[] rawMessage) {
                ClanManager.this.requestInFlight = false;
                String sessionString = new String(rawMessage);
                HashMap resultMap = RequestManager.getInstance().parseResponse(rawCode, sessionString);
                // A null parse result calls neither callback method; only the wait dialog is
                // hidden.
                if (resultMap != null)
                    if (resultMap.containsKey("error")) {
                        if (callback != null) {
                            callback.onError();
                        }
                        ClanManager.showClanError(resultMap);
                    }
                    else {
                        HashMap dataMap = (HashMap)resultMap.get("data");

                        // Status 0 clears clan points, clan id, leader flag and requests. Status 1
                        // stores clanId, sets the leader flag to true only when leaderId equals
                        // the player's user id, and clears requests. Status 2 clears membership
                        // and stores the returned clan as the single pending request. Any other
                        // value leaves state unchanged but still reports success.
                        if (dataMap.containsKey("status")) {
                            int errorCode = CommonUtils.toInt(dataMap.get("status"));

                            if (errorCode == 0) {
                                ServiceLocator.getSocialService().setClanPoints(0);
                                ClanManager.this.setClanId(null);

                                ClanManager.this.setPlayerLeader(false);
                                ClanManager.this.clearClanRequests();
                            } else if (errorCode == 1) {
                                String clanId = null;
                                if (dataMap.containsKey("clanId")) {
                                    clanId = String.valueOf(dataMap.get("clanId"));
                                }
                                if (clanId != null)
                                    ServiceLocator.getClanManager().setClanId(clanId);
                                if ((dataMap.containsKey("leaderId")) && (String.valueOf(dataMap.get("leaderId")).equals(ServiceLocator.getSocialService().getUserId()))) {
                                    ServiceLocator.getClanManager().setPlayerLeader(true);
                                }
                                ClanManager.this.clearClanRequests();
                            } else if (errorCode == 2) {
                                ServiceLocator.getSocialService().setClanPoints(0);
                                ClanManager.this.setClanId(null);

                                ClanManager.this.setPlayerLeader(false);
                                String clanId = String.valueOf(dataMap.get("clanId"));
                                String clanName = String.valueOf(dataMap.get("clanName"));
                                String leaderId = String.valueOf(dataMap.get("leaderId"));
                                ClanManager.this.clearClanRequests();
                                ClanManager.this.addClanRequest(clanId, clanName, leaderId);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(resultMap);
                        }
                    }
                ClanManager.this.hideWaitDialog();
            }

            @Override
            public void getUidList() {
                // This path clears the flag, shows the connection error, calls onError and hides
                // the wait dialog; the other custom listeners below do the same.
                ClanManager.this.requestInFlight = false;
                ClanManager.showConnectionError();
                if (callback != null) {
                    callback.onError();
                }
                ClanManager.this.hideWaitDialog();
            }
        };
        sendRequest(args, clanStatusListener);
    }

    public void purchaseShopItem(final String itemId, final int shopItemId, int points, final ClanCallback callback)
    {
        String args = "clanShopPurchase";

        // The numeric shopItemId goes to the server, while itemId names the inventory item granted
        // through addShopPurchase.
        args = args + "&itemId=" + shopItemId;
        args = args + "&points=" + points;

        RequestManager.CancellableRequestListener purchaseItemListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int rawCode, byte[] rawMessage) {
                ClanManager.this.requestInFlight = false;
                String sessionString = new String(rawMessage);
                HashMap resultMap = RequestManager.getInstance().parseResponse(rawCode, sessionString);
                if (resultMap != null)
                    if (resultMap.containsKey("error")) {
                        if (callback != null) {
                            callback.onError();
                        }
                        ClanManager.showClanError(resultMap);
                    }
                    else {
                        HashMap dataMap = (HashMap)resultMap.get("data");
                        // A returned purchaseId is recorded and its item is granted at once;
                        // finishShopPurchases later sends the recorded ids.
                        if (dataMap.containsKey("purchaseId")) {
                            String purchaseId = String.valueOf(dataMap.get("purchaseId"));
                            ClanManager.this.addShopPurchase(purchaseId, itemId);
                        }
                        if (dataMap.containsKey("playerPoints")) {
                            // Parsed with toInt and widened into the long field, whereas
                            // updateCupPoints uses toLong.
                            ClanManager.this.playerCupPoints = CommonUtils.toInt(dataMap.get("playerPoints"));
                        }
                        if (callback != null) {
                            // Success passes dataMap, not the whole resultMap as fetchClanStatus
                            // does.
                            callback.onSuccess(dataMap);
                        }
                    }
                ClanManager.this.hideWaitDialog();
            }

            @Override
            public void getUidList() {
                ClanManager.this.requestInFlight = false;
                ClanManager.showConnectionError();
                if (callback != null) {
                    callback.onError();
                }
                ClanManager.this.hideWaitDialog();
            }
        };
        sendRequest(args, purchaseItemListener);
    }

    public void fetchShopPurchases(final ClanCallback callback) {
        String args = "clanShopPurchasesInfo";

        RequestManager.CancellableRequestListener purchasesInfoListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int rawCode, byte[] rawMessage) {
                ClanManager.this.requestInFlight = false;
                String sessionString = new String(rawMessage);
                HashMap resultMap = RequestManager.getInstance().parseResponse(rawCode, sessionString);
                if (resultMap != null)
                    if (resultMap.containsKey("error")) {
                        if (callback != null) {
                            callback.onError();
                        }
                        ClanManager.showClanError(resultMap);
                    }
                    else {
                        HashMap dataMap = (HashMap)resultMap.get("data");

                        // Each listed purchase whose id is not yet recorded is added and its item
                        // granted, so an id seen again does not grant twice. An empty list clears
                        // every recorded id, while a missing key or a null list leaves them as
                        // they are.
                        if (dataMap.containsKey("unifnishedPurchases")) {
                            ArrayList purchaseIds = (ArrayList)dataMap.get("unifnishedPurchases");
                            if (purchaseIds != null) {
                                if (purchaseIds.size() > 0) {
                                    for (Object obj : purchaseIds) {
                                        HashMap idHashMap = (HashMap)obj;
                                        String purchaseId = String.valueOf(idHashMap.get("purchaseId"));
                                        String itemId = String.valueOf(idHashMap.get("itemId"));
                                        if (!ClanManager.this.shopPurchaseIds.contains(purchaseId))
                                            ClanManager.this.addShopPurchase(purchaseId, itemId);
                                    }
                                }
                                else
                                {
                                    ClanManager.this.shopPurchaseIds.clear();
                                    Log.d("clanManager", "clean mClanShopIdPurchase");
                                }
                            }
                        }

                        if (dataMap.containsKey("playerPoints")) {
                            ClanManager.this.playerCupPoints = CommonUtils.toInt(dataMap.get("playerPoints"));
                        }
                        if (callback != null) {
                            callback.onSuccess(dataMap);
                        }
                    }
                ClanManager.this.hideWaitDialog();
            }

            @Override
            public void getUidList() {
                ClanManager.this.requestInFlight = false;
                ClanManager.showConnectionError();
                if (callback != null) {
                    callback.onError();
                }
                ClanManager.this.hideWaitDialog();
            }
        };
        sendRequest(args, purchasesInfoListener);
    }

    public void finishShopPurchases(final ClanCallback callback) {
        // With nothing recorded, no request is sent and the callback is not called.
        if (this.shopPurchaseIds.size() == 0)
            return;
        String args = "clanShopFinishPurchase";

        // purchase ids are sent joined with ':'
        boolean b = true;
        // b marks the first id so that no separator comes before it; ["p1","p2","p3"] gives
        // "p1:p2:p3". The ids are not URL-encoded.
        String str = "";
        for (String purchaseId : this.shopPurchaseIds) {
            if (b)
                str = str + purchaseId;
            else {
                str = str + ":" + purchaseId;
            }
            b = false;
        }
        args = args + "&purchaseIds=" + str;
        RequestManager.CancellableRequestListener finishPurchasesListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int rawCode, byte[] rawMessage) {
                ClanManager.this.requestInFlight = false;
                String sessionString = new String(rawMessage);
                HashMap resultMap = RequestManager.getInstance().parseResponse(rawCode, sessionString);
                if (resultMap != null)
                    if (resultMap.containsKey("error")) {
                        if (callback != null) {
                            callback.onError();
                        }
                        ClanManager.showClanError(resultMap);
                    }
                    else {
                        HashMap dataMap = (HashMap)resultMap.get("data");

                        // Ids are cleared only on a success response. On errors and connection
                        // failures they are kept, so a later call sends them again.
                        ClanManager.this.shopPurchaseIds.clear();
                        if (callback != null) {
                            callback.onSuccess(dataMap);
                        }
                    }
                ClanManager.this.hideWaitDialog();
            }

            @Override
            public void getUidList() {
                ClanManager.this.requestInFlight = false;
                ClanManager.showConnectionError();
                if (callback != null) {
                    callback.onError();
                }
                ClanManager.this.hideWaitDialog();
            }
        };
        sendRequest(args, finishPurchasesListener);
    }

    private void addShopPurchase(String purchaseId, String itemId) {
        // Records the id and adds one unit of itemId to the user profile. Duplicate checks are up
        // to the caller, as fetchShopPurchases does and purchaseShopItem does not.
        this.shopPurchaseIds.add(purchaseId);
        HashMap purchaseMap = new HashMap();
        purchaseMap.put("id", itemId);
        purchaseMap.put("count", Integer.valueOf(1));
        ServiceLocator.getUserProfile().addItem(purchaseMap);
    }

    public ArrayList<String> getShopPurchaseIds() {
        // Returns the live list, so callers that change it also change the saved state.
        return this.shopPurchaseIds;
    }

    public void sendClanLog(int score, ClanCallback callback) {
        // Nothing is sent and the callback is not called when the player has no clan id.
        if (this.clanId != null) {
            Log.e("cl_logs", "sendClanLog, diff = " + (System.currentTimeMillis() / 1000L - lastLogTime));
            // Updated before sending, so it moves even if sendRequestInternal drops the request
            // because another one is in flight.
            lastLogTime = System.currentTimeMillis() / 1000L;
            JSONArray logsArray = new JSONArray();
            JSONObject logEntry = new JSONObject();
            try {
                // One startGame entry holds the score and the current time in seconds, both as
                // strings. The array's JSON text is appended to args without URL encoding.
                logEntry.put("score", String.valueOf(score));
                logEntry.put("type", "startGame");
                logEntry.put("date", String.valueOf(System.currentTimeMillis() / 1000L));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            logsArray.put(logEntry);

            String args = "sendClanLog";
            args = args + "&logs=" + logsArray;
            // In silent mode, server errors reach onError without an error dialog, but connection
            // failures still show one.
            sendRequestInternal(false, args, buildResponseHandler(callback, true));
        }
    }

    private RequestManager.RequestListener wrapCallback(ClanCallback callback) {
        // The non-silent handler used by every simple action, so server errors are shown to the
        // player.
        return buildResponseHandler(callback, false);
    }

    /**
     * On success it first refreshes cup points from the result, then passes the whole resultMap to
     * the callback. Both paths hide the wait dialog and unblock ClanTabsDialog when an instance
     * exists.
     */
    private RequestManager.RequestListener buildResponseHandler(final ClanCallback callback, final boolean silentMode)
    {
        return new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int rawCode, byte[] rawMessage) {
                ClanManager.this.requestInFlight = false;
                String sessionString = new String(rawMessage);
                HashMap resultMap = RequestManager.getInstance().parseResponse(rawCode, sessionString);
                if (resultMap != null)
                    if (resultMap.containsKey("error")) {
                        if (callback != null) {
                            callback.onError();
                        }
                        if (!silentMode)
                            ClanManager.showClanError(resultMap);
                    }
                    else {
                        ClanManager.this.updateCupPoints(resultMap);
                        if (callback != null) {
                            callback.onSuccess(resultMap);
                        }
                    }
                ClanManager.this.hideWaitDialog();
                if (ClanTabsDialog.getInstance() != null)
                    ClanTabsDialog.getInstance().setBlocked(false);
            }

            @Override
            public void getUidList() {
                ClanManager.this.requestInFlight = false;
                ClanManager.showConnectionError();
                if (callback != null) {
                    callback.onError();
                }
                ClanManager.this.hideWaitDialog();
                if (ClanTabsDialog.getInstance() != null)
                    ClanTabsDialog.getInstance().setBlocked(false);
            }
        };
    }

    protected void sendRequest(String args, RequestManager.RequestListener listener)
    {
        // These requests never open a wait dialog; only direct sendRequestInternal callers can ask
        // for one.
        sendRequestInternal(false, args, listener);
    }

    protected void sendRequestInternal(final boolean showProgress, final String args, final RequestManager.RequestListener listener) {
        // A call made while requestInFlight is true is ignored: nothing is sent, its listener
        // never runs, and the flag stays set until the earlier listener clears it.
        if (!this.requestInFlight) {
            this.requestInFlight = true;
            if (showProgress) {
                showWaitDialog();
            }
            org.cocos2d.h.c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The server URL is read when the posted Runnable runs, not when the request
                    // is queued.
                    String host = ServiceLocator.getSocialService().getServerUrl();
                    RequestManager.getInstance().requestPost(host, args, 7000, 2, listener);
                }
            });
        }
    }

    public void updateCupPoints(HashMap<String, Object> resultMap) {
        // Proceeds only when "data" is a HashMap, so a top-level "users" list is read only when
        // data exists but has no users. For example, data {users:[{uid:"42",cupPoints:10}]} with
        // user id "42" sets playerCupPoints to 10; other users and entries without cupPoints are
        // skipped.
        if (((resultMap.containsKey("data")) || (resultMap.containsKey("users"))) &&
                ((resultMap.get("data") instanceof HashMap))) {
            HashMap dataMap = (HashMap)resultMap.get("data");
            ArrayList userList = new ArrayList();
            if ((dataMap != null) && (dataMap.containsKey("users"))) {
                userList = (ArrayList)dataMap.get("users");
            } else if (resultMap.containsKey("users")) {
                userList = (ArrayList)resultMap.get("users");
            }
            if (userList.size() > 0) {
                for (Object obj : userList) {
                    HashMap dataHashMap = (HashMap)obj;
                    if ((String.valueOf(dataHashMap.get("uid")).equals(ServiceLocator.getSocialService().getUserId())) &&
                            (dataHashMap.containsKey("cupPoints")))
                        this.playerCupPoints = CommonUtils.toLong(dataHashMap.get("cupPoints"));
                }
            }
        }
    }

    public long getPlayerCupPoints() {
        return this.playerCupPoints;
    }

    /**
     * onSuccess receives either resultMap or dataMap depending on the request, and onError carries
     * no detail.
     */
    public abstract interface ClanCallback
    {
        public abstract void onSuccess(Object paramObject);

        public abstract void onError();
    }
}
