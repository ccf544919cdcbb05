/*
 * Keeps the player's clan membership state on the device and exchanges clan requests with the game
 * server. Each public request method builds a query string and passes it to sendRequest, and a
 * listener reports the answer to a RequestDelegate. A single volatile flag allows only one request
 * in flight: sendRequest sets it before posting work to the OpenGL view's thread, and every
 * listener callback clears it first. Parsed replies with an "error" key go to errorHandling, which
 * turns known codes into localized alerts; other replies may update the stored clan id, leader
 * flag, pending join request, clan points or clan shop purchase ids. Those fields persist through
 * save and load, and the clan shop depends on them: a bought item is granted at once, and its
 * purchase id is kept until clanShopFinishPurchase reports it.
 */
package com.garsanex.android.island.clans;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.boss.BossFaqWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;
import com.garsanex.android.island.ui.clans.ClanInfoWindow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClanManager {
    public static final String TAG = "clanManager";

    public static final String CLAN_LOG_TYPE_START_GAME = "startGame";

    /**
     * Prefix for the achievement counter that numbers clan certificate submissions;
     * requestClanCert appends the certificate id, so certificate "gold" uses the counter
     * "clan_cert_gold".
     */
    public static final String CLAN_CERT_COUNTER_PREFIX = "clan_cert_";

    /**
     * Codes the server returns under the "error" key. errorHandling maps each code in this block
     * to a localized message; any code it does not list, such as ERROR_CLAN_SHOP_NOT_ENOUGH_POINTS
     * below, goes to ErrorHandlerWindow instead.
     */
    public static final int ERROR_CLAN_NOT_EXIST = 9001;
    public static final int ERROR_PLAYER_NOT_IN_THIS_CLAN = 9002;
    public static final int ERROR_CLAN_WITH_NAME_NOT_EXIST = 9003;
    public static final int ERROR_CLANLEADER_ONLY_INFO = 9004;
    public static final int ERROR_INVITE_ALLREADY_SENT = 9005;
    public static final int ERROR_INVITE_NOT_FOUND = 9006;
    public static final int ERROR_CLANREQUEST_ALLREADY_SENT = 9007;
    public static final int ERROR_CLANREQUEST_NOT_FOUND = 9008;
    public static final int ERROR_CLANLEADER_ONLY_ACTION = 9009;
    public static final int ERROR_CLAN_FULL = 9010;
    public static final int ERROR_NEED_REQUEST_TO_JOIN_CLAN = 9011;
    public static final int ERROR_CLANLEADER_CANNOT_LEAVE_CLAN = 9012;
    public static final int ERROR_PLAYER_IN_OTHER_CLAN = 9013;
    public static final int ERROR_CLAN_TOP_EMPTY = 9014;
    public static final int ERROR_PLAYER_SHOULD_DO_IT_HIMSELF = 9015;
    public static final int ERROR_CLANREQUEST_LIMIT_REACHED = 9016;
    public static final int ERROR_PLAYER_ALLREADY_IN_CLAN = 9017;
    public static final int ERROR_REQUEST_ACCEPTED = 9018;
    public static final int ERROR_REQUEST_DECLINED = 9019;
    public static final int ERROR_NOT_ENOUGH_CLAN_POINTS = 9020;

    /**
     * requestClanCert treats APP_REQUEST_ITEM_ALREADY_USED as a submission the server has already
     * counted, and updates local state as it would on success.
     */
    public static final int APP_REQUEST_ITEM_ALREADY_USED = 9022;
    public static final int APP_REQUEST_CLAN_CERT_ONLY_FOR_USERS_IN_CLAN = 9024;

    public static final int ERROR_CLAN_SHOP_NOT_ENOUGH_POINTS = 9999;

    public static final int ERROR_CLAN_NOT_IN_TOP = 11002;
    public static final int ERROR_PLAYER_NOT_IN_TOP = 11001;

    /**
     * Values for clanSearch's showFull argument, sent to the server as the number itself.
     */
    public static final int SEARCH_CLAN_DONT_SHOW_FULL = 1;
    public static final int SEARCH_CLAN_SHOW_FULL = 2;

    /**
     * True from the moment sendRequest accepts a query until the first line of that request's
     * listener callback runs; sendRequest silently drops any query sent while it is true.
     */
    private volatile boolean lockRequest = false;

    /**
     * Null while the player has no clan; in that state sendClanLog sends nothing and save leaves
     * the key out.
     */
    private String mClanId = null;
    private boolean mIsPlayerLeader = false;
    private int mBuildingState = 0;

    /**
     * Holds at most one pending join request as the three keys clanId, clanName and leaderId, or
     * is empty when there is none.
     */
    private HashMap<String, String> mClanRequests = new HashMap<String, String>();
    /**
     * Last clan point total seen from the server, updated by updateUserClanPoints and by the two
     * shop replies that carry playerPoints; save does not store it.
     */
    private long mUserCurrentClanPoints;

    /**
     * Assigned only when the Runnable posted by showBlockWindow runs, so it stays null until the
     * view thread gets to that Runnable.
     */
    private BlockWindow mBlockWindow;
    /**
     * Only read, written and persisted here; no request in this class changes it.
     */
    private int mFailedClanPoints = 0;
    /**
     * Purchase ids whose items were already granted on this device but not yet reported through
     * clanShopFinishPurchase; it is persisted, so clanShopPurchasesInfo can skip these ids after a
     * restart instead of granting them again.
     */
    private ArrayList<String> mClanShopIdPurchase = new ArrayList<String>();

    /**
     * Static, so every instance shares it; holds the time of the last sendClanLog call in seconds
     * since the epoch, and save and load carry it with the instance state.
     */
    private static long mTimeLastClanLogSent;
    private static final long CLAN_LOG_SEND_PERIOD = 900;

    /**
     * ПОКАЗАТЬ ОШИБКИ
     */
    public static void errorHandling(HashMap<String, Object> data) {
        // Stays 0 when the reply has no "error" key, and 0 matches no case below, so such a reply
        // goes to ErrorHandlerWindow.
        int errorCode = 0;


        if (data.containsKey("error")) {
            errorCode = AndroidHelpers.getIntValue(data.get("error"));
        }
        String msg;
        switch (errorCode) {
            case ERROR_CLAN_NOT_EXIST:
                msg = Game.getStringById(R.string.clan_not_exist_error);
                break;
            case ERROR_PLAYER_NOT_IN_THIS_CLAN:
                msg = Game.getStringById(R.string.player_in_other_clan_error);
                break;
            case ERROR_CLAN_WITH_NAME_NOT_EXIST:
                msg = Game.getStringById(R.string.clan_with_name_exists_error);
                break;
            case ERROR_CLANLEADER_ONLY_INFO:
                msg = Game.getStringById(R.string.clan_leader_info_only_error);
                break;
            case ERROR_INVITE_ALLREADY_SENT:
                msg = Game.getStringById(R.string.clan_invite_allready_sent_error);
                break;
            case ERROR_INVITE_NOT_FOUND:
                msg = Game.getStringById(R.string.clan_invite_not_found_error);
                break;
            case ERROR_CLANREQUEST_ALLREADY_SENT:
                msg = Game.getStringById(R.string.clan_request_allready_sent_error);
                break;
            case ERROR_CLANREQUEST_NOT_FOUND:
                msg = Game.getStringById(R.string.clan_request_not_found_error);
                break;
            case ERROR_CLANLEADER_ONLY_ACTION:
                msg = Game.getStringById(R.string.clan_leader_only_action_error);
                break;
            case ERROR_CLAN_FULL:
                msg = Game.getStringById(R.string.clan_full_error);
                break;
            case ERROR_NEED_REQUEST_TO_JOIN_CLAN:
                msg = Game.getStringById(R.string.clan_request_needed_error);
                break;
            case ERROR_CLANLEADER_CANNOT_LEAVE_CLAN:
                msg = Game.getStringById(R.string.clan_remove_error);
                break;
            case ERROR_PLAYER_IN_OTHER_CLAN:
                msg = Game.getStringById(R.string.player_in_other_clan2_error);
                break;
            case ERROR_CLAN_TOP_EMPTY:
                msg = Game.getStringById(R.string.clan_top_empty_error);
                break;
            case ERROR_PLAYER_SHOULD_DO_IT_HIMSELF:
                msg = Game.getStringById(R.string.player_himself_action_error);
                break;
            case ERROR_CLANREQUEST_LIMIT_REACHED:
                msg = Game.getStringById(R.string.clan_request_limit_error);
                break;
            case ERROR_PLAYER_ALLREADY_IN_CLAN:
                msg = Game.getStringById(R.string.player_allready_in_clan_error);
                break;
            case ERROR_REQUEST_ACCEPTED:
                msg = Game.getStringById(R.string.clan_request_accepted_error);
                break;
            case ERROR_REQUEST_DECLINED:
                msg = Game.getStringById(R.string.clan_request_declined_error);
                break;
            case ERROR_NOT_ENOUGH_CLAN_POINTS:
                msg = Game.getStringById(R.string.clan_points_not_enough_error);
                break;
            case ERROR_CLAN_NOT_IN_TOP:
                msg = Game.getStringById(R.string.clan_not_in_top_error);
                break;
            case ERROR_PLAYER_NOT_IN_TOP:
                msg = Game.getStringById(R.string.player_not_in_top_error);
                break;
            case APP_REQUEST_CLAN_CERT_ONLY_FOR_USERS_IN_CLAN:
                msg = Game.getStringById(R.string.error_clan_cert_only_for_users_in_clan);
                break;
            case APP_REQUEST_ITEM_ALREADY_USED:
                msg = Game.getStringById(R.string.error_clan_cert_already_used);
                break;
            // Unlisted codes, including 0, pass the whole reply map to ErrorHandlerWindow and
            // return before the alert below.
            default:
                ErrorHandlerWindow.show(data);
                return;
        }

        // Every listed code ends in the same warning alert with a single OK button and the chosen
        // message.
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), msg, null, null, Game.getStringById(R.string.buttonOkText), null);
    }

    public static void showNetworkError() {
        // The map carries only a "msg" entry, so ErrorHandlerWindow shows the clan connection
        // text; every onFailure callback in this class calls this method.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("msg", Game.getStringById(R.string.clan_connection_error));
        ErrorHandlerWindow.show(params);
    }

    /**
     * FAQ / HELP
     */
    public static void showClanFAQWindow() {
        BossFaqWindow.show("clans.html");
    }

    ////////////////////////////////////////////////////////////////////////
    // Блок окно
    ////////////////////////////////////////////////////////////////////////
    public void showBlockWindow() {
        // Any earlier window is dismissed first, so the field is null afterwards and a new window
        // is always scheduled.
        hideBlockWindow();
        if (mBlockWindow == null) {
            final String text = Game.getStringById(R.string.pleaseWaitText);
            // Creation is posted to the OpenGL view's thread, so blockWindowIsShow returns false
            // until that Runnable has run.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                public void run() {
                    mBlockWindow = new BlockWindow(null, text);
                }
            });
        }
    }

    public void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    public boolean blockWindowIsShow() {
        return mBlockWindow != null;
    }

    ////////////////////////////////////////////////////////////////////////
    // Потеряные очки
    ////////////////////////////////////////////////////////////////////////
    public int getFailedClanPoint() {
        return mFailedClanPoints;
    }

    public void setFailedClanPoint(int value) {
        mFailedClanPoints = value;
    }

    ////////////////////////////////////////////////////////////////////////
    // Сохранение / Загрузка
    ///////////////////////////////////////////////////////////////////////

    public HashMap<String, Object> save() {
        // The live request map and purchase list go into the result, not copies, so later changes
        // by this manager show up in the map until it is written out.
        HashMap<String, Object> retVal = new HashMap<String, Object>();

        if (mClanId != null) {
            retVal.put("mClanId", mClanId);
        }

        retVal.put("mIsPlayerLeader", mIsPlayerLeader);
        retVal.put("mFailedClanPoints", mFailedClanPoints);
        retVal.put("mBuildingState", mBuildingState);
        retVal.put("mTimeLastClanLogSent", mTimeLastClanLogSent);
        retVal.put("mClanShopIdPurchase", mClanShopIdPurchase);

        if (mClanRequests != null) {
            retVal.put("mClanRequests", mClanRequests);
        }
        return retVal;
    }

    /**
     * Each key is read only when present, so a missing key keeps the current value;
     * mTimeLastClanLogSent is the one value read without checking for its key.
     */
    public void load(HashMap<String, Object> values) {
        if (values == null) {
            return;
        }

        if (values.containsKey("mClanId")) {
            mClanId = String.valueOf(values.get("mClanId"));
        }

        if (values.containsKey("mIsPlayerLeader")) {
            mIsPlayerLeader = AndroidHelpers.getBooleanValue(values.get("mIsPlayerLeader"));
        }

        if (values.containsKey("mBuildingState")) {
            mBuildingState = AndroidHelpers.getIntValue(values.get("mBuildingState"));
        }

        if (values.containsKey("mClanRequests")) {
            // The stored map and list are taken by reference through unchecked casts, so the
            // values must have the types that save wrote.
            mClanRequests = (HashMap<String, String>) values.get("mClanRequests");
        }

        mTimeLastClanLogSent = AndroidHelpers.getLongValue(values.get("mTimeLastClanLogSent"));

        if (values.containsKey("mClanShopIdPurchase")) {
            mClanShopIdPurchase = (ArrayList<String>) values.get("mClanShopIdPurchase");
        }

        if (values.containsKey("mFailedClanPoints")) {
            mFailedClanPoints = AndroidHelpers.getIntValue(values.get("mFailedClanPoints"));
        }
    }

    /**
     * Clears membership, leadership, building state and the pending request, but keeps failed
     * points, shop purchase ids and the log timestamp; setPlayerClanId also triggers a game save.
     */
    public void reset() {
        setPlayerClanId(null);
        setIsPlayerLeader(false);
        mBuildingState = 0;

        mClanRequests = new HashMap<String, String>();
    }

    public String getPlayerClanId() {
        return mClanId;
    }


    /**
     * Every change of clan id, including a change to null, triggers a full game save through the
     * game service.
     */
    public void setPlayerClanId(String clanId) {
        mClanId = clanId;
        ServiceLocator.getGameService().saveGame();
    }

    public HashMap<String, String> getClanRequests() {
        return mClanRequests;
    }

    /**
     * The size check counts keys, so once one request's three keys are stored, every further call
     * returns false until resetClanRequests empties the map; clanStatus does that reset before it
     * adds a request.
     */
    public boolean addClanRequests(String clanId, String clanName, String leaderId) {
        // Максимум можно добавить 1 заявку
        if (mClanRequests.size() >= 1) {
            return false;
        }

        mClanRequests.put("clanId", clanId);
        mClanRequests.put("clanName", clanName);
        mClanRequests.put("leaderId", leaderId);
        return true;
    }

    public void resetClanRequests() {
        mClanRequests = new HashMap<String, String>();
    }


    public int getClanBuildingState() {
        return mBuildingState;
    }

    public void setClanBuildingState(int buildingState) {
        mBuildingState = buildingState;
    }

    public boolean isPlayerLeader() {
        return mIsPlayerLeader;
    }

    public void setIsPlayerLeader(boolean isPlayerLeader) {
        mIsPlayerLeader = isPlayerLeader;
    }

    /**
     * РАБОТА С КЛАНАМИ
     */
    public interface RequestDelegate {
        void onSuccess(Object data);

        void onError();
    }

    /**
     * СОЗДАНИЕ КЛАНА
     */
    public void createClan(String clanTitle, String clanEmblem, String clanDescription, RequestDelegate requestDelegate) {
        // Text values go through encodeParam, so spaces and '&' cannot break the query; for
        // example "Sea Wolves" is sent as name=Sea+Wolves. A null or empty description is left
        // out.
        String request = "clanCreate&name=" + encodeParam(clanTitle) + "&icon=" + encodeParam(clanEmblem);
        if (clanDescription != null && clanDescription.length() > 0) {
            request += "&description=" + encodeParam(clanDescription);
        }

        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ОБНОВИТЬ ИНФОРМАЦИЮ О КЛАНЕ
     */
    public void clanUpdateInfo(String clanId, String clanTitle, String clanDescription, String clanEmblem, String clanNotice, RequestDelegate requestDelegate) {
        // The clan id is inserted as given and the text fields are URL-encoded; each null argument
        // leaves that field out, so only the values supplied are sent, with the notice sent as
        // "news".
        String request = "clanUpdateInfo&clanId=" + clanId;
        if (clanTitle != null) {
            request += "&name=" + encodeParam(clanTitle);
        }
        if (clanDescription != null) {
            request += "&description=" + encodeParam(clanDescription);
        }
        if (clanEmblem != null) {
            request += "&icon=" + encodeParam(clanEmblem);
        }
        if (clanNotice != null) {
            request += "&news=" + encodeParam(clanNotice);
        }

        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПРИГЛАСИТЬ ИГРОКА В КЛАН
     */
    public void clanInviteAdd(String clanId, String playerId, final RequestDelegate requestDelegate) {
        String request = "clanInviteAdd&clanId=" + clanId + "&uid=" + playerId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ОТМЕНИТЬ ПРИГЛАШЕНИЕ В КЛАН
     */
    public void clanInviteRemove(String clanId, String playerId, RequestDelegate requestDelegate) {
        String request = "clanInviteRemove&clanId=" + clanId + "&uid=" + playerId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПОДАТЬ ЗАЯВКУ В КЛАН
     */
    public void clanRequestAdd(String clanId, RequestDelegate requestDelegate) {
        // Unlike clanRequestRemove, only the clan id is sent, with no player id.
        String request = "clanRequestAdd&clanId=" + clanId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ОТМЕНИТЬ ЗАЯВКУ В КЛАН
     */
    public void clanRequestRemove(String clanId, String playerId, RequestDelegate requestDelegate) {
        String request = "clanRequestRemove&clanId=" + clanId + "&uid=" + playerId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПОЛУЧИТЬ СПИСОК ЗАЯВОК В КЛАН
     */
    public void clanRequestList(String clanId, RequestDelegate requestDelegate) {
        String request = "clanRequestList&clanId=" + clanId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ДОБАВИТЬ ИГРОКА В КЛАН
     */
    public void clanUserAdd(String clanId, String playerId, RequestDelegate requestDelegate) {
        String request = "clanUserAdd&clanId=" + clanId + "&uid=" + playerId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * УДАЛИТЬ ИГРОКА ИЗ КЛАНА
     */
    public void clanUserDelete(String clanId, String playerId, RequestDelegate requestDelegate) {
        String request = "clanUserDelete&clanId=" + clanId + "&uid=" + playerId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ДОБАВЛЕНИЕ СООБЩЕНИЯ НА ОБЩУЮ СТЕНУ
     */
    public void wallMessageAdd(String clanId, String message, RequestDelegate requestDelegate) {
        // Only the message text is URL-encoded; the clan id is inserted as given.
        String request = "wallMessageAdd&clanId=" + clanId + "&text=" + encodeParam(message);
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПОЛУЧИТЬ СПИСОК СООБЩЕНИЙ ИЗ ОБЩЕЙ СТЕНЫ
     */
    public void wallMessageList(String clanId, RequestDelegate requestDelegate) {
        String request = "wallMessageList&clanId=" + clanId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * УДАЛЕНИЕ СООБЩЕНИЯ НА ОБЩУЮ СТЕНУ
     */
    public void wallMessageDelete(String clanId, String messageId, RequestDelegate requestDelegate) {
        String request = "wallMessageDelete&clanId=" + clanId + "&messageId=" + messageId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПОЛУЧИТЬ ИНФОРМАЦИЮ ПО КЛАНУ
     */
    public void clanInfo(String clanId, RequestDelegate requestDelegate) {
        String request = "clanInfo&clanId=" + clanId;
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПОИСК КЛАНОВ
     */
    public void clanSearch(int showFull, String searchTitle, RequestDelegate requestDelegate) {
        // A null or empty title sends no query parameter, so the search is filtered only by
        // showFull.
        String request = "clanSearch&showFull=" + showFull;
        if (searchTitle != null && !searchTitle.equals("")) {
            request += "&query=" + encodeParam(searchTitle);
        }
        sendRequest(request, getUsualRequestListener(requestDelegate));
    }

    /**
     * ПОЛУЧЕНИЕ СТАТУСА КЛАНА
     */
    public void clanStatus(final RequestDelegate requestDelegate) {


        // Has its own listener so that a successful reply also rewrites local membership state;
        // unlike getRequestListener, it neither updates clan points nor unblocks the
        // ClanInfoWindow tabs.
        RequestManager.RequestListener listener = new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                // The lock is released before any callback, so a delegate can start another
                // request from inside onError or onSuccess.
                lockRequest = false;
                showNetworkError();
                if (requestDelegate != null) {
                    requestDelegate.onError();
                }
                hideBlockWindow();
            }


            @Override
            public void onSuccess(int statusCode, byte[] body) {
                lockRequest = false;
                String r = new String(body);
                final HashMap<String, Object> data = RequestManager.instance().parseJSONResponse(statusCode, r);
                // When parsing yields null, neither delegate method runs and only the block window
                // is hidden.
                if (data != null) {
                    if (data.containsKey("error")) {
                        if (requestDelegate != null) {
                            requestDelegate.onError();
                        }

                        errorHandling(data);
                    }
                    else {
                        // Expects a reply without "error" to carry a "data" map.
                        HashMap<String, Object> info = (HashMap<String, Object>) data.get("data");

                        if (info.containsKey("status")) {
                            int status = AndroidHelpers.getIntValue(info.get("status"));

                            // Одобрен в клан
                            if (status == 1) {
                                // Status 1, approved: the clan id is stored through the
                                // ServiceLocator's clan manager, and the leader flag is raised
                                // only when leaderId equals the player's own id. This branch never
                                // lowers the flag, and it clears the pending request.
                                String clanId = null;
                                if (info.containsKey("clanId")) {
                                    clanId = String.valueOf(info.get("clanId"));
                                }

                                if (clanId != null) {
                                    ServiceLocator.getClanManager().setPlayerClanId(clanId);
                                }

                                if (info.containsKey("leaderId")) {
                                    String leaderId = String.valueOf(info.get("leaderId"));
                                    if (leaderId.equals(ServiceLocator.getSocial().myRealPlayerId())) {
                                        ServiceLocator.getClanManager().setIsPlayerLeader(true);
                                    }
                                }
                                resetClanRequests();
                            }
                            // Нет в клане и заявок
                            else if (status == 0) {
                                // Status 0, no clan and no request: resets the wall message count,
                                // membership, leadership and the pending request.
                                ServiceLocator.getSocial().setClanWallMsgCount(0);
                                setPlayerClanId(null);
                                setIsPlayerLeader(false);
                                resetClanRequests();
                            }
                            // Заявка отправлена
                            else if (status == 2) {
                                // Status 2, join request pending: membership is cleared and the
                                // request map is rebuilt from the reply; a missing field becomes
                                // the text "null" through String.valueOf.
                                ServiceLocator.getSocial().setClanWallMsgCount(0);
                                setPlayerClanId(null);
                                setIsPlayerLeader(false);

                                String clanId = String.valueOf(info.get("clanId"));
                                String clanName = String.valueOf(info.get("clanName"));
                                String leaderId = String.valueOf(info.get("leaderId"));
                                resetClanRequests();
                                addClanRequests(clanId, clanName, leaderId);
                            }
                        }
                        // Any other status, or no status key, leaves local state unchanged but
                        // still reports success with the whole reply.
                        if (requestDelegate != null) {
                            requestDelegate.onSuccess(data);
                        }
                    }
                }
                hideBlockWindow();
            }
        };
        sendRequest("clanStatus", listener);
    }

    ////////////////////////////////////////////////////////////////////////
    // Клановый магазин (покупка вещей)
    ////////////////////////////////////////////////////////////////////////
    public void clanShopPurchase(final String itemUid, final int index, final int cost, final RequestDelegate requestDelegate) {
        // The server identifies the item by its index, while itemUid is used only locally to grant
        // the item; cost is sent as points.
        String request = "clanShopPurchase&itemId=" + index + "&points=" + cost;

        RequestManager.RequestListener listener = new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                lockRequest = false;
                showNetworkError();
                if (requestDelegate != null) {
                    requestDelegate.onError();
                }
                hideBlockWindow();
            }


            @Override
            public void onSuccess(int statusCode, byte[] body) {
                lockRequest = false;
                String r = new String(body);
                final HashMap<String, Object> data = RequestManager.instance().parseJSONResponse(statusCode, r);
                if (data != null) {
                    if (data.containsKey("error")) {
                        if (requestDelegate != null) {
                            requestDelegate.onError();
                        }
                        errorHandling(data);
                    }
                    else {
                        HashMap<String, Object> info = (HashMap<String, Object>) data.get("data");
                        // When the reply carries a purchaseId, the item is granted at once and the
                        // id is recorded for clanShopFinishPurchase to report.
                        if (info.containsKey("purchaseId")) {
                            String purchaseId = String.valueOf(info.get("purchaseId"));
                            applyItem(purchaseId, itemUid);
                        }

                        if (info.containsKey("playerPoints")) {
                            // getIntValue returns an int, which is widened into the long field.
                            mUserCurrentClanPoints = AndroidHelpers.getIntValue(info.get("playerPoints"));
                        }
                        if (requestDelegate != null) {
                            requestDelegate.onSuccess(info);
                        }
                    }

                }
                hideBlockWindow();
            }
        };
        sendRequest(request, listener);
    }

    /////////////////////////////////////////////////////////////////
    // Проверить наличие не завершенных покупок в клановом магазине
    /////////////////////////////////////////////////////////////////
    public void clanShopPurchasesInfo(final RequestDelegate requestDelegate) {
        String request = "clanShopPurchasesInfo";

        RequestManager.RequestListener listener = new RequestManager.RequestAdapter() {

            @Override
            public void onFailure() {
                lockRequest = false;
                showNetworkError();
                if (requestDelegate != null) {
                    requestDelegate.onError();
                }
                hideBlockWindow();
            }


            @Override
            public void onSuccess(int statusCode, byte[] body) {

                lockRequest = false;
                String r = new String(body);
                final HashMap<String, Object> data = RequestManager.instance().parseJSONResponse(statusCode, r);
                if (data != null) {
                    if (data.containsKey("error")) {
                        if (requestDelegate != null) {
                            requestDelegate.onError();
                        }
                        errorHandling(data);
                    }
                    else {
                        HashMap<String, Object> info = (HashMap<String, Object>) data.get("data");

                        // The key is read exactly as spelled here; a reply without it leaves the
                        // local id list untouched.
                        if (info.containsKey("unifnishedPurchases")) {
                            final ArrayList<HashMap<String, ?>> purchases = (ArrayList<HashMap<String, ?>>) info.get("unifnishedPurchases");
                            if (purchases != null) {
                                // Есть незавершенные покупки
                                if (purchases.size() > 0) {
                                    // Each unfinished purchase whose id is not yet recorded is
                                    // granted and recorded, so no item is granted twice; for
                                    // example, with local ids [7] and unfinished purchases 7 and
                                    // 8, only purchase 8 is granted.
                                    for (HashMap<String, ?> applyInfo : purchases) {
                                        String purchaseId = String.valueOf(applyInfo.get("purchaseId"));
                                        String itemId = String.valueOf(applyInfo.get("itemId"));
                                        if (!mClanShopIdPurchase.contains(purchaseId)) {
                                            applyItem(purchaseId, itemId);
                                        }
                                    }
                                }
                                // Незавершенных покупок нет, сотрем старые
                                else {
                                    // An empty server list means no purchase is unfinished, so the
                                    // local ids are dropped and clanShopFinishPurchase then sends
                                    // nothing.
                                    mClanShopIdPurchase.clear();
                                    Log.d(TAG, "clean mClanShopIdPurchase");
                                }
                            }
                        }

                        if (info.containsKey("playerPoints")) {
                            mUserCurrentClanPoints = AndroidHelpers.getIntValue(info.get("playerPoints"));
                        }
                        if (requestDelegate != null) {
                            requestDelegate.onSuccess(info);
                        }
                    }
                }
                hideBlockWindow();
            }
        };
        sendRequest(request, listener);
    }

    /////////////////////////////////////////////////////////////////
    // Отметить покупку как завершенную
    /////////////////////////////////////////////////////////////////
    public void clanShopFinishPurchase(final RequestDelegate requestDelegate) {
        // With no recorded ids, no request is sent and the delegate is not called.
        if (mClanShopIdPurchase.size() == 0) {
            return;
        }

        // Joins the ids with ':'; ids 7, 8 and 12 produce purchaseIds=7:8:12.
        String purchaseIds = "";
        boolean isFirst = true;
        for (String purchaseId : mClanShopIdPurchase) {
            if (isFirst) {
                purchaseIds += purchaseId;
            } else {
                purchaseIds += ":" + purchaseId;
            }
            isFirst = false;
        }
        String request = "clanShopFinishPurchase&purchaseIds=" + purchaseIds;

        RequestManager.RequestListener listener = new RequestManager.RequestAdapter() {

            @Override
            public void onFailure() {
                lockRequest = false;
                showNetworkError();
                if (requestDelegate != null) {
                    requestDelegate.onError();
                }
                hideBlockWindow();
            }


            @Override
            public void onSuccess(int statusCode, byte[] body) {

                lockRequest = false;
                String r = new String(body);
                final HashMap<String, Object> data = RequestManager.instance().parseJSONResponse(statusCode, r);
                if (data != null) {
                    if (data.containsKey("error")) {
                        if (requestDelegate != null) {
                            requestDelegate.onError();
                        }
                        errorHandling(data);
                    }
                    else {
                        // A successful reply clears the whole local list, because the server has
                        // now marked those purchases finished.
                        HashMap<String, Object> info = (HashMap<String, Object>) data.get("data");
                        // Закрыли все покупки
                        mClanShopIdPurchase.clear();
                        if (requestDelegate != null) {
                            requestDelegate.onSuccess(info);
                        }
                    }
                }
                hideBlockWindow();
            }
        };
        sendRequest(request, listener);
    }


    /////////////////////////////////////////////////////////////////
    // Выдача купленной вещи
    /////////////////////////////////////////////////////////////////
    private void applyItem(String purchaseId, String itemUid) {
        // The id is recorded before the grant, and exactly one unit of itemUid is granted through
        // the profile state's applyCommonItem.
        mClanShopIdPurchase.add(purchaseId);

        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("id", itemUid);
        data.put("count", 1);

        ServiceLocator.getProfileState().applyCommonItem(data);
    }

    /**
     * Returns the live list, so a caller's changes alter what clanShopFinishPurchase sends.
     */
    public ArrayList<String> getClanShopIdPurchase() {
        return mClanShopIdPurchase;
    }

    /////////////////////////////////////////////////////////////////
    // Отправка на сервер кланового лога
    /////////////////////////////////////////////////////////////////
    public void sendClanLog(int score, RequestDelegate delegate) {
        // Nothing is sent or timestamped while the player has no clan id.
        if (mClanId == null) {
            return;
        }
        // Logs the seconds since the previous call, then records the current time in seconds; the
        // timestamp is set before the request and whatever its outcome.
        Log.e("cl_logs", "sendClanLog, diff = " + (System.currentTimeMillis() / 1000 - mTimeLastClanLogSent));
        mTimeLastClanLogSent = System.currentTimeMillis() / 1000;

        // Builds a one-element array with score, type and date as strings; a score of 150 yields
        // [{"score":"150","type":"startGame","date":"..."}], with the key order up to JSONObject.
        JSONArray jsonarray = new JSONArray();
        JSONObject jsonobject = new JSONObject();

        try {
            jsonobject.put("score", String.valueOf(score));
            jsonobject.put("type", CLAN_LOG_TYPE_START_GAME);
            jsonobject.put("date", String.valueOf(System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonarray.put(jsonobject);

        String request = "sendClanLog&logs=" + jsonarray;
        // Sent non-blocking with a silent listener: a server error reaches the delegate without an
        // alert, but a network failure still calls showNetworkError.
        sendRequest(false, request, getRequestListener(delegate, true));
    }


    /////////////////////////////////////////////////////////////////
    // Вспомогательные методы
    /////////////////////////////////////////////////////////////////

    /**
     * РЕЕСТРИРАЦИЯ ЛИСТНЕРА В ОТВЕТЕ ОТ СЕРВЕРА
     */
    private RequestManager.RequestListener getUsualRequestListener(final RequestDelegate delegate) {
        // The default for clan actions, in which server errors are shown to the user.
        return getRequestListener(delegate, false);
    }

    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        // Java always supports UTF-8, so the wrapped exception does not occur in practice.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared listener for most requests. Both callbacks release the lock, hide the block window
     * and unblock the ClanInfoWindow tabs when that window exists; isSilent affects only server
     * error replies.
     */
    private RequestManager.RequestListener getRequestListener(final RequestDelegate delegate, final boolean isSilent) {

        return new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                lockRequest = false;
                showNetworkError();

                if (delegate != null) {
                    delegate.onError();
                }
                hideBlockWindow();

                if (ClanInfoWindow.getIntance() != null) {
                    ClanInfoWindow.getIntance().setTabsBlocked(false);
                }
            }


            @Override
            public void onSuccess(int statusCode, byte[] body) {
                lockRequest = false;
                String r = new String(body);

                final HashMap<String, Object> data = RequestManager.instance().parseJSONResponse(statusCode, r);
                if (data != null) {
                    if (!data.containsKey("error")) {
                        // Successful replies are scanned for the player's clan points before the
                        // delegate runs, so the delegate can already read the updated total.
                        updateUserClanPoints(data);

                        if (delegate != null) delegate.onSuccess(data);
                    }
                    else {
                        if (delegate != null) delegate.onError();

                        if (! isSilent) {
                            errorHandling(data);
                        }
                    }
                }

                hideBlockWindow();

                if (ClanInfoWindow.getIntance() != null) {
                    ClanInfoWindow.getIntance().setTabsBlocked(false);
                }
            }
        };
    }

    /**
     * Every request in this class goes through this method or calls the three-argument form
     * directly with blocking false, so none of them shows the block window.
     */
    protected void sendRequest(String query, RequestManager.RequestListener listener) {
        sendRequest(false, query, listener);
    }

    protected void sendRequest(boolean blocking, final String query, final RequestManager.RequestListener listener) {
        // While a request is in flight, any further request is dropped without calling its
        // listener, so its delegate gets no callback at all.
        if (lockRequest == true) return;
        lockRequest = true;

        if (blocking) {
            showBlockWindow();
        }

        // The network call starts from a Runnable on the OpenGL view's thread, and the lock is
        // already held by then, so a second call cannot slip in between.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), query, 7 * 1000, 2, listener);
            }
        });
    }

    /**
     * ВОЗМОЖНО ПОЛЬЗОВАТЕЛЬ ПОЛУЧИЛ ОЧКИ
     */
    public void updateUserClanPoints(final Map<String, Object> serverData) {
        // Requires a "data" value that is a Map, and looks for the "users" list inside it first,
        // then at the top level. For {"data":{"users":[{"uid":own id,"cupPoints":120}]}} the
        // stored total becomes 120; entries for other uids are ignored.
        if ((serverData.containsKey("data") || serverData.containsKey("users")) && serverData.get("data") instanceof Map) {
            HashMap<String, Object> data = (HashMap<String, Object>) serverData.get("data");

            ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
            if (data != null && data.containsKey("users")) {
                users = (ArrayList<HashMap<String, Object>>) data.get("users");
            } else if (serverData.containsKey("users")) {
                users = (ArrayList<HashMap<String, Object>>) serverData.get("users");
            }

            if (users.size() > 0) {
                for (HashMap<String, Object> user : users) {
                    String uid = String.valueOf(user.get("uid"));
                    if (uid.equals(ServiceLocator.getSocial().myRealPlayerId())) {
                        if (user.containsKey("cupPoints")) {
                            mUserCurrentClanPoints = AndroidHelpers.getLongValue(user.get("cupPoints"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Возвращает количество очков
     */
    public int getUserCurrentClanPoints() {
        // The narrowing cast keeps only the low 32 bits of the stored long.
        return (int) mUserCurrentClanPoints;
    }

    /**
     * Отослать очки кланового сертификата
     */
    public void requestClanCert(final String certId, final RequestDelegate certDelegate) {
        // Nothing is sent unless the player holds at least one of this certificate.
        if (ServiceLocator.getProfileState().getResourceManager().resourceCount(certId) <= 0) {
            return;
        }

        int clanCertValue = ServiceLocator.getProfileState().getResourceManager().getClanCertValue(certId);
        final String counterName = CLAN_CERT_COUNTER_PREFIX + certId;
        // The action id is the certificate's counter plus one. It advances only when the server
        // accepts the action or reports it as already used, so a retry after any other error or a
        // network failure sends the same id; with the counter at 4, actionId=5 is sent and 5 is
        // stored on success.
        final long counter = AchievementsLogic.sharedLogic().valueForCounter(counterName) + 1;

        String request = "clanPointsAdd&points=" + clanCertValue + "&actionId=" + counter;

        RequestManager.RequestListener listener = new RequestManager.RequestAdapter() {

            @Override
            public void onFailure() {
                lockRequest = false;
                showNetworkError();
                if (certDelegate != null) {
                    certDelegate.onError();
                }
                hideBlockWindow();
            }


            @Override
            public void onSuccess(int statusCode, byte[] body) {

                lockRequest = false;
                String r = new String(body);
                final HashMap<String, Object> data = RequestManager.instance().parseJSONResponse(statusCode, r);
                if (data != null) {
                    if (data.containsKey("error")) {
                        if (certDelegate != null) {
                            certDelegate.onError();
                        }

                        final int errorCode = AndroidHelpers.getIntValue(data.get("error"));

                        // Сертификат уже учтен сервером: обновляем счетчик и ресурс как при успехе
                        if (errorCode == APP_REQUEST_ITEM_ALREADY_USED) {
                            // Code 9022 means the server already counted this action id, so the
                            // counter and the resource are updated as on success before
                            // errorHandling shows its alert.
                            AchievementsLogic.sharedLogic().setValue(counter, counterName);

                            ServiceLocator.getProfileState().getResourceManager().applyResource(certId, 1);
                        }

                        errorHandling(data);
                    }
                    else {
                        HashMap<String, Object> info = (HashMap<String, Object>) data.get("data");

                        // The all-time total from the reply feeds the
                        // count_player_all_time_clan_points achievement counter.
                        int playerAllTimeClanPoints = AndroidHelpers.getIntValue(info.get("playerAllTimeClanPoints"));
                        AchievementsLogic.sharedLogic().setValue(playerAllTimeClanPoints, "count_player_all_time_clan_points");

                        AchievementsLogic.sharedLogic().setValue(counter, counterName);

                        ServiceLocator.getProfileState().getResourceManager().applyResource(certId, 1);

                        if (certDelegate != null) {
                            // The delegate receives the whole reply, not only its "data" map.
                            certDelegate.onSuccess(data);
                        }
                    }
                }
                hideBlockWindow();
            }
        };
        sendRequest(request, listener);

    }
}
