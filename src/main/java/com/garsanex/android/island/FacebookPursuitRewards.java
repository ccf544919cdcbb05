/*
 * Tracks a Facebook invite campaign in which inviting friends unlocks an ordered list of rewards
 * that are claimed one at a time. A successful sendInvite calls recordInvite, which grows the
 * sent-request count. canTakeReward compares that count with each reward's needInvites value, and
 * takeReward applies the reward, shows feedback near an admin building and advances rewardsTaken.
 * Reward lists come from the server through requestInvitePursuitRewards and are installed with
 * initPursuitRewards or updatePursuitRewards. getState and restoreState use matching keys to carry
 * the counters, the invited ids and the reward list across saves.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.FriendInfo;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class FacebookPursuitRewards {
    /**
     * onResult receives the parsed map of a response that has no "error" key; onSuccess is called
     * for responses that do carry "error" and when the listener's getUidList runs.
     */
    public static interface ResultCallback {
        void onSuccess();
        void onResult(Object result);
    }

    public static final String TAG = FacebookPursuitRewards.class.getSimpleName();
    /**
     * Set by postRequest and cleared only inside the response listener, so only one request is
     * outstanding at a time; volatile so a write from whichever thread runs the listener is seen
     * by postRequest.
     */
    private volatile boolean requestInProgress = false;
    /**
     * Ids of friends already invited, checked by isInvited. updatePursuitRewards does not clear
     * it, so a friend invited during an earlier pursuit stays marked.
     */
    private ArrayList<String> sentRequestUserIds = new ArrayList<String>();
    private int sentRequestsCount = 0;
    /**
     * Index of the next claimable reward, which is also the number claimed so far in the current
     * pursuit.
     */
    private int rewardsTaken = 0;

    /**
     * Only stored and returned; getState and restoreState do not include it.
     */
    private int pursuitStep;
    private ArrayList<HashMap<String, Object>> pursuitRewards = new ArrayList<HashMap<String, Object>>();

    /**
     * Hands a response that carries "error" to ErrorDialog; the listener calls this only when it
     * was built with error set to false.
     */
    public static void processResponse(HashMap<String, Object> response) {
        if (response.containsKey("error")) {
            CommonUtils.toInt(response.get("error"));
        }
        ErrorDialog.show(response);
    }

    private WaitDialog loadingDialog;
    /**
     * Because hideLoading runs first, an existing dialog is dismissed and the new WaitDialog is
     * built inside a Runnable posted through c.h().f(), so loadingDialog stays null until that
     * Runnable runs.
     */
    public void showLoading() {
        hideLoading();
        if (loadingDialog == null) {
            final String message = IslandGameController.getString(R.string.pleaseWaitText);
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog = new WaitDialog(null, message);
                }
            });
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Clears invite ids, both counters and the reward list; pursuitStep is left as it is.
     */
    public void reset() {
        sentRequestUserIds = new ArrayList<String>();
        rewardsTaken = 0;
        sentRequestsCount = 0;

        pursuitRewards = new ArrayList<HashMap<String, Object>>();
    }

    public boolean isRewardClaimed(int reward) {
        return reward < rewardsTaken;
    }
    /**
     * Only the reward at index rewardsTaken can qualify. Example: with rewardsTaken 2 and
     * sentRequestsCount 4, reward 2 is takeable when its needInvites is at most 4, reward 1 is
     * already claimed and reward 3 is not yet reachable.
     */
    public boolean canTakeReward(int reward) {
        boolean result = !isRewardClaimed(reward) && reward <= rewardsTaken;
        if (result) {
            int required = CommonUtils.toInt(pursuitRewards.get(reward).get("needInvites"));
            result = required <= getSentRequestsCount();
        }
        return result;
    }
    public void takeReward(int reward) {
        if (pursuitRewards != null && canTakeReward(reward)) {
            HashMap<String, Object> rewardInfo = pursuitRewards.get(reward);
            int count = CommonUtils.toInt(rewardInfo.get("count"));
            String type = String.valueOf(rewardInfo.get("type"));
            String id = String.valueOf(rewardInfo.get("id"));
            // The reward is applied with false as the second argument; all feedback and progress
            // below depend on applyReward returning true.
            boolean result = ServiceLocator.getRewardManager().applyReward(rewardInfo, false);
            if (result) {
                // grats animation
                IslandMap islandMap = ServiceLocator.getGameManager().getIslandMap();
                // Island index 1 switches the lookup to "admin2", which may return null even when
                // "admin" existed.
                Building building = (Building) islandMap.getBuildingManager().findByName("admin");
                if (ServiceLocator.getGameManager().getIslandIndex() == 1)
                    building = (Building) islandMap.getBuildingManager().findByName("admin2");

                if (building != null)
                    IslandScene.getInstance().getMapLayer().focusOn(building);

                // The icon branches use building.getPosition(), so they run only when a building
                // was found.
                if (building != null && id.equals("money1")) {
                    ServiceLocator.getEffectsManager().showRewardIcon(count, "dollarsSmall.png", building.getPosition());
                } else if (building != null && id.equals("money2")) {
                    ServiceLocator.getEffectsManager().showRewardIcon(count, "piastrSmall.png", building.getPosition());
                } else if (building != null && (id.equals("exp") || id.equals("xp"))) {
                    ServiceLocator.getEffectsManager().showRewardIcon(count, "achiv_small_xp.png", building.getPosition());
                } else if (type.equals("building")) {
                    MessageDialog.show(c.h().b().getString(R.string.gratsTitleText), c.h().b().getString(R.string.fb_reward_moved_to_store), c.h().b().getString(R.string.actionWarehouseStoreHint), new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            WarehouseDialog.show(0);
                        }
                    }, null);
                }
                // Advanced only after a successful apply, so a failed apply leaves the same reward
                // claimable; save persists the new index.
                rewardsTaken++;
                ServiceLocator.getGameManager().save();
                EventLogger.getInstance().logEvent("event_fb_pursuit_reward_taken", "id", id);
            }
        }
    }

    public interface InviteListener {
        void onAccepted();
        void onDeclined();
    }

    /**
     * A cached file under fb_avatars/ is decoded directly; otherwise it is downloaded, decoded in
     * onComplete, and the ImageView is updated through runOnUiThread. A null ImageView is
     * tolerated in every path.
     */
    public void loadAvatar(final FriendInfo friend, final ImageView avatar) {
        if (ResourceHelper.internalFileExists("fb_avatars/" + friend.getAvatarId())) {
            final Bitmap image = CommonUtils.decodeBitmap(ResourceHelper.openInternalFile("fb_avatars/" + friend.getAvatarId()));
            if (image != null && avatar != null) {
                avatar.setVisibility(View.VISIBLE);
                avatar.setImageBitmap(image);
            }
        } else {
            // starting download
            ResourceHelper.downloadFile(friend.getAvatarId(), "fb_avatars/" + friend.getAvatarId(), new ResourceHelper.DownloadListener() {
                @Override
                public void onComplete() {
                    final Bitmap image = CommonUtils.decodeBitmap(ResourceHelper.openInternalFile("fb_avatars/" + friend.getAvatarId()));
                    c.h().b().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (image != null && avatar != null) {
                                avatar.setVisibility(View.VISIBLE);
                                avatar.setImageBitmap(image);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    c.h().b().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (avatar != null) {
                                avatar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }, false);
        }
    }

    /**
     * A friend already in sentRequestUserIds is declined without opening the Facebook dialog.
     */
    public void sendInvite(final FriendInfo friend, final InviteListener listener) {
        if (isInvited(friend)) {
            SocialSharing.showNetworkError();
            listener.onDeclined();
        } else {
            Facebook3.sendInviteRequest(friend.getFacebookId(), new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // A user cancellation declines silently; any other error shows a connection
                    // alert first. Both paths call onDeclined.
                    if (error != null) {
                        if (!(error instanceof FacebookOperationCanceledException)) {
                            String errorMessage = c.a.getString(R.string.errorConnection);
                            String error_ok = c.a.getString(R.string.buttonOkText);
                            String alertMessage = c.a.getString(R.string.fb_invite_alert_text);
                            MessageDialog.show(errorMessage, alertMessage,
                                    error_ok, null);
                        }
                        listener.onDeclined();
                    } else {
                        String requestId = values.getString("request");
                        // The invite counts only when the result bundle contains a "request" id;
                        // an empty result is treated as a failure.
                        if (requestId != null) {
                            recordInvite(friend);
                            listener.onAccepted();
                        }
                        else {
                            SocialSharing.showNetworkError();
                            listener.onDeclined();
                        }
                    }
                }
            });
        }
    }

    /**
     * Performs no duplicate check itself and relies on sendInvite having called isInvited first.
     */
    private void recordInvite(FriendInfo friend) {
        sentRequestUserIds.add(friend.getUserId());
        sentRequestsCount++;
        EventLogger.getInstance().logEvent("event_fb_pursuit_invite_sent");
        AchievementManager.getInstance().increaseCounter(1L, "count_facebook_invites_sent");
    }

    public boolean isInvited(FriendInfo friend) {
        return sentRequestUserIds.contains(friend.getUserId());
    }

    public int getSentRequestsCount() {
        return sentRequestsCount;
    }

    public int getPursuitStep() {
        return pursuitStep;
    }
    public void setPursuitStep(int step) {
        pursuitStep = step;
    }

    public void requestInvitePursuitRewards(ResultCallback callback) {
        sendRequest("fbInvitePursuitRewards", buildResponseCallback(callback));
    }

    private RequestManager.RequestListener buildResponseCallback(final ResultCallback callback) {
        return buildResponseListener(callback, false);
    }

    /**
     * With error set to false, as buildResponseCallback passes, error responses are also shown
     * through processResponse after onSuccess.
     */
    private RequestManager.RequestListener buildResponseListener(final ResultCallback callback, final boolean error) {
        return new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int requestId, byte[] response) {
                // The flag is cleared before any callback runs, so a callback can start another
                // request.
                requestInProgress = false;
                String res = new String(response);
                HashMap<String, Object> hashMap = RequestManager.getInstance().parseResponse(requestId, res);
                // If parsing returns null, neither callback is invoked and only the loading dialog
                // is hidden.
                if (hashMap != null) {
                    if (hashMap.containsKey("error")) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        if (!error) {
                            processResponse(hashMap);
                        }
                    } else if (callback != null) {
                        callback.onResult(hashMap);
                    }
                }
                hideLoading();
            }

            @Override
            public void getUidList() {
                requestInProgress = false;
                if (callback != null) {
                    callback.onSuccess();
                }
                hideLoading();
            }
        };
    }

    /**
     * Always posts without the loading dialog.
     */
    protected void sendRequest(String request, RequestManager.RequestListener callback) {
        postRequest(false, request, callback);
    }

    protected void postRequest(boolean showDialog, final String request, final RequestManager.RequestListener callback) {
        // A request made while another is pending is dropped silently and its listener is never
        // called.
        if (requestInProgress)
            return;

        requestInProgress = true;
        if (showDialog)
            showLoading();
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                // The actual post happens inside a Runnable handed to c.h().f().post, not on the
                // calling thread.
                RequestManager.getInstance().requestPost(ServiceLocator.getServerConfig().getServerUrl(),
                        request,
                        7000,
                        2,
                        callback);
            }
        });
    }

    public boolean updatePursuitRewards(ArrayList<HashMap<String, Object>> rewards) {
        boolean newPursuit = false;
        // A new list replaces the current one only after at least five rewards were taken and the
        // lists differ element by element. Example: rewardsTaken 5 with a different list resets
        // both counters and returns true; rewardsTaken 3 keeps the old pursuit and returns false.
        if (rewardsTaken >= 5 && !rewards.equals(pursuitRewards)) {
            rewardsTaken = 0;
            sentRequestsCount = 0;
            pursuitRewards = rewards;
            newPursuit = true;
        }

        return newPursuit;
    }

    public ArrayList<HashMap<String, Object>> getPursuitRewards() {
        return pursuitRewards;
    }

    /**
     * Fills the list only when it is null or empty, so a pursuit already in progress is not
     * overwritten.
     */
    public void initPursuitRewards(ArrayList<HashMap<String, Object>> rewards) {
        if (pursuitRewards == null || pursuitRewards.isEmpty())
            pursuitRewards = rewards;
    }

    /**
     * Keys must match those read by restoreState; the lists are stored as the live references held
     * by this object.
     */
    public HashMap<String, Object> getState() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (sentRequestUserIds != null)
            result.put("sentRequestsUserIds", sentRequestUserIds);
        result.put("rewardsTaken", rewardsTaken);
        result.put("sentRequestsCount", sentRequestsCount);
        if (pursuitRewards != null) {
            result.put("mPursuitReward", pursuitRewards);
        }
        return result;
    }

    /**
     * Any key missing from the state keeps the current value, apart from sentRequestsCount.
     */
    public void restoreState(HashMap<String, Object> state) {
        if (state == null)
            return;

        if (state.containsKey("mPursuitReward")) {
           pursuitRewards = (ArrayList<HashMap<String, Object>>)state.get("mPursuitReward");
        }

        if (state.containsKey("sentRequestsUserIds")) {
            sentRequestUserIds = (ArrayList<String>)state.get("sentRequestsUserIds");
        }
        if (state.containsKey("rewardsTaken")) {
            rewardsTaken = CommonUtils.toInt(state.get("rewardsTaken"));
        }
        if (state.containsKey("sentRequestsCount")) {
            sentRequestsCount = CommonUtils.toInt(state.get("sentRequestsCount"));
        }
        else {
            // Without a saved count, the number of invited ids is used instead; for example, three
            // saved ids give a count of 3.
            sentRequestsCount = sentRequestUserIds.size();
        }
    }
}
