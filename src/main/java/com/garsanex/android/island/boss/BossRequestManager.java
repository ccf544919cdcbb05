/*
 * Sends boss-battle actions to the game server as query strings and turns the replies into
 * callbacks. Every request goes through sendRequest, which posts the send to the OpenGL view. Each
 * listener converts the answer bytes to a string, parses it as JSON and, where a delegate exists,
 * passes the result to the BossRequestDelegate. Some calls show the shared error window on network
 * failure or on an "error" key in the reply; others only forward to the delegate. Several methods
 * return their listener to the caller.
 */
package com.garsanex.android.island.boss;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BossRequestManager {
    /**
     * Callback pair for the request methods; onSuccess receives the parsed response map, which can
     * be null where it is passed on unchecked.
     */
    public interface BossRequestDelegate {
        public void onSuccess(Object result);
        public void onError();
    }

    private static final int INVITE_FRIEND_MAX_COUNT = 5;

    /**
     * Posting to the OpenGL view moves the send onto that view's queue. The app URL from the
     * social service is the base, and _url carries the action and its parameters.
     */
    protected void sendRequest(final String _url, final RequestManager.RequestListener listener) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() { RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), _url, 15000, 2, listener); }
        });
    }

    /**
     * On failure the network error window is shown and the delegate gets onError. A reply with
     * "error" opens the error window without calling the delegate, and a null parse result calls
     * nothing.
     */
    public void requestCreateBattleWithBoss(final Object bossId, final BossRequestDelegate delegate) {
        String requestString = "bossCreate&tbossId=" + bossId;
        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                showNetworkError();
                if (delegate != null)
                    delegate.onError();
            }


            @Override
            public void onSuccess(int code, byte[] answer) {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                if (response != null) {
                    if (response.containsKey("error")) {
                        errorHandling(response);
                    }
                    else
                        onCreateBattleWithBoss(String.valueOf(bossId), response, delegate);
                }
            }
        });
    }

    /**
     * The fight id is the "bossId" inside "data"; for example, {"data":{"bossId":42}} makes the
     * boss join fight "42" before the delegate is told.
     */
    private void onCreateBattleWithBoss(Object bossId, HashMap<String,Object> response, BossRequestDelegate delegate) {
        if (response != null) {
            if (response.containsKey("error")) {
                errorHandling(response);
            } else {
                HashMap<String,Object> data = (HashMap<String, Object>) response.get("data");
                String fightId = String.valueOf(data.get("bossId"));
                Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(String.valueOf(bossId));
                boss.joinToBattle(fightId);
                if (delegate != null)
                    delegate.onSuccess(response);
            }
        }
    }

    /**
     * On failure, a delegate gets onError and only a missing delegate triggers the window. The
     * parsed reply, null or not, goes to the delegate without an error check.
     */
    public void requestJoinBattleWithBoss(Object tbossId, Object bossId, final BossRequestDelegate delegate) {
        String requestString = "bossJoin&tbossId=" + tbossId+"&bossId="+ bossId;
        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                if (delegate != null)
                    delegate.onError();
                else
                    showNetworkError();
            }
            @Override
            public void onSuccess(int code, byte[] answer) {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                onJoinBossBattleSuccess(response, delegate);
            }
        });
    }

    private void onJoinBossBattleSuccess(HashMap<String, Object> data, BossRequestDelegate delegate) {
        if (delegate != null)
            delegate.onSuccess(data);
    }

    // обновляет статусы для своего боя
    public void requestFightProgressAtBattle(Object bossId,  final BossRequestDelegate delegate) {
        String requestString = "bossStatus&bossId=" + bossId;

        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                showNetworkError();
                if (delegate != null)
                    delegate.onError();
            }
            @Override
            public void onSuccess(int code, byte[] answer) {
                // The blocking window is hidden as soon as any answer arrives, before parsing.
                WindowUtils.hideBlockWindow();
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                if (response != null) {
                    if (response.containsKey("error")) {
                        errorHandling(response);
                    } else {
                        onFightProgressAtBattle(response, delegate);
                    }
                }
            }
        });
    }

    /**
     * Failures reach only the delegate, with no error window. The listener is returned so the
     * caller keeps a reference to it.
     */
    public RequestManager.RequestAdapter requestUserActiveBattle(Object tbossId,  final BossRequestDelegate delegate) {
        String requestString = "bossUserFights&tbossId=" + tbossId;

        RequestManager.RequestAdapter listener = new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                if (delegate != null)
                    delegate.onError();
            }
            @Override
            public void onSuccess(int code, byte[] answer) {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                if (delegate != null) {
                    delegate.onSuccess(response);
                }
            }
        };
        sendRequest(requestString, listener);

        return listener;
    }

    /**
     * Forwards only non-null data, so a failed parse yields no callback at all.
     */
    private void onFightProgressAtBattle(HashMap<String, Object> data, BossRequestDelegate delegate) {
        if (data != null && delegate != null) {
            delegate.onSuccess(data);
        }
    }

    /**
     * The per-weapon kick counter is raised to at least 1 before it is sent as hitId. Example:
     * first kick with weapon "axe" sends hitId=1, and a successful reply bumps the counter to 2
     * for the next kick.
     */
    public void requestKickBossAtBattle(Object boss_id,Object bhitId, final int damage, final String artifact,final BossRequestDelegate delegate) {
        if (AchievementsLogic.sharedLogic().valueForCounter("bosses_kick_" + artifact + "_count") == 0)
            AchievementsLogic.sharedLogic().setValue(1, "bosses_kick_" + artifact + "_count");

        String requestString = "bossHit&bossId=" + bhitId + "&damage=" + String.valueOf(damage)
                + "&weapon=" + artifact + "&hitId=" + String.valueOf(AchievementsLogic.sharedLogic().valueForCounter("bosses_kick_" + artifact + "_count"));
        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                showNetworkError();
                if (delegate != null)
                    delegate.onError();
            }
            @Override
            public void onSuccess(int code, byte[] answer) {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                if (response == null)
                    return;
                if (response.containsKey("error")) {
                    errorHandling(response);
                }
                else {
                    // All four kick counters grow only after a reply without "error"; failures and
                    // error replies leave them unchanged.
                    AchievementsLogic.sharedLogic().addValue(1, "boss_" + String.valueOf(boss_id) + "_kick_" + String.valueOf(artifact) + "_count");
                    AchievementsLogic.sharedLogic().addValue(1, "bosses_kick_" + String.valueOf(artifact) + "_count");
                    AchievementsLogic.sharedLogic().addValue(1, "bosses_kick_count_total");
                    AchievementsLogic.sharedLogic().addValue(1, "boss_" + String.valueOf(boss_id) + "kick_count_total");
                    if (delegate != null)
                        delegate.onSuccess(response);
                }
            }
        });
    }

    /**
     * uid carries boss_id and bossId carries the fight id; a successful reply is ignored.
     */
    public void requestBossInviteFriend(Object boss_id, int fightId) {
        String requestString = "wallBossInviteAdd&uid=" + boss_id + "&bossId=" + fightId;

        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                BossRequestManager.showNetworkError();
            }

            @Override
            public void onSuccess(int code, byte[] answer) {

            }
        });
    }

    /**
     * Fire-and-forget: only a network failure is reported, through the error window.
     */
    public void requestBossInviteDelete(Object inviteId) {
        String requestString = "wallBossInviteDelete&inviteId=" + inviteId;

        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                BossRequestManager.showNetworkError();
            }

            @Override
            public void onSuccess(int code, byte[] answer) {

            }
        });
    }

    /**
     * The reply is ignored; only a network failure shows the error window.
     */
    public void requestBossesFightsWithComplete() {
        String requestString = "bossFightsCount";

        sendRequest(requestString, new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                BossRequestManager.showNetworkError();
            }

            @Override
            public void onSuccess(int code, byte[] answer) {

                }
        });
    }

    /**
     * isPublic is sent as the given int. Failures reach only the delegate, and the listener is
     * returned to the caller.
     */
    public RequestManager.RequestAdapter requestSetFightIsPublic(int isPublic, Object bossId, final BossRequestDelegate delegate) {
        String requestString = "bossSetPublic&bossId=" + bossId + "&isPublic=" + String.valueOf(isPublic);
        RequestManager.RequestAdapter listener = new RequestManager.RequestAdapter() {
            @Override
            public void onFailure()
            {
                if(delegate != null)
                    delegate.onError();
            }

            @Override
            public void onSuccess(int code, byte[] answer)
            {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                if (delegate != null)
                    delegate.onSuccess(response);
            }
        };
        sendRequest(requestString, listener);
        return listener;
    }


    /**
     * "&friendBattles=1" is appended only when friend battles are requested; otherwise the server
     * gets just the boss type id.
     */
    public RequestManager.RequestAdapter requestFightsInfoForBoss(Object tBossId, final BossRequestDelegate delegate, boolean isFriendBattles) {
        String requestString = "bossFightsData&tbossId=" + tBossId;
        if(isFriendBattles){
            requestString += "&friendBattles="+ 1;
        }
        RequestManager.RequestAdapter listener = new RequestManager.RequestAdapter() {
            @Override
            public void onFailure() {
                if (delegate != null)
                    delegate.onError();

            }
            @Override
            public void onSuccess(int code, byte[] answer) {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                onRequestFightsInfoForBossSuccess(response, delegate);
            }
        };
        sendRequest(requestString, listener);
        return listener;
    }

    private void onRequestFightsInfoForBossSuccess(Object data, BossRequestDelegate delegate) {
        if (delegate != null)
            delegate.onSuccess(data);
    }

    /**
     * Passes the whole server response to the error window.
     */
    public static void errorHandling(HashMap<String, Object> response) {
        ErrorHandlerWindow.show(response);
    }

    /**
     * Builds the same map shape as a server error, with the localized network error text under
     * "msg".
     */
    public static void showNetworkError() {
        HashMap<String, Object> paramsTransitApp = new HashMap<>();
        paramsTransitApp.put("msg", CCDirector.theApp.getString(R.string.networkErrorText));
        ErrorHandlerWindow.show(paramsTransitApp);

    }

    /**
     * Asks for the wall messages of type bossInvites for the given uid and forwards the parsed
     * result.
     */
    public RequestManager.RequestAdapter requestInvitesForBoss(Object id, final BossRequestDelegate delegate) {
        String requestString = "wallMessageList&uid=" + id + "&type=bossInvites";
        RequestManager.RequestAdapter listener = new RequestManager.RequestAdapter() {
            @Override
            public void onFailure()
            {
                if(delegate != null)
                    delegate.onError();
            }

            @Override
            public void onSuccess(int code, byte[] answer)
            {
                String answerStr = new String(answer);
                HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(code, answerStr);
                onRequestRequestInvitesForBossSuccess(response, delegate);
            }
        };
        sendRequest(requestString, listener);
        return listener;
    }

    private void onRequestRequestInvitesForBossSuccess(Object data, BossRequestDelegate delegate) {
        if (delegate != null)
            delegate.onSuccess(data);
    }

    /**
     * Holds no state to clear, so it does nothing.
     */
    public void reset() {
    }
}
