/*
 * Runs a reward track for inviting Facebook friends. It records which friends were sent game
 * requests, counts the invites, and hands out the entries of a pursuit list one at a time in index
 * order once enough invites have been sent. The pursuit list comes from the server through
 * getFBInvitesPursuitReward, and it is kept by setPursuitReward or swapped by
 * tryResetPursuitWithNewReward. Server calls go through sendRequest, where the lockRequest flag
 * allows one request at a time; the listener clears that flag and hides the block window. save()
 * and load() persist the sent names, both counters and the pursuit list.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.InvitableFacebookPlayer;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class FacebookInvitesPursuitManager {
    public static final String TAG = "FacebookInvitesPursuitManager";
    /**
     * onSuccess gets the parsed response map when it has no error key; onError runs on an error
     * key or a failed request.
     */
    public interface RequestDelegate {
        void onSuccess(Object object);
        void onError();
    }

    /**
     * Each path through sendFBInviteRequest ends in exactly one of these two calls.
     */
    public interface FBInvitesCallback {
        void onSuccess();
        void onFailure();
    }

    private static final String FB_AVATAR_STORE_LOCATION = "fb_avatars/";
    /**
     * Set by sendRequest and cleared only in the request listener, so further sendRequest calls
     * are dropped while a request is pending; volatile so a write from one thread is seen by
     * others.
     */
    private volatile boolean lockRequest;
    private BlockWindow mBlockWindow;

    /**
     * Full names of friends already invited; used to refuse a second invite to the same friend.
     */
    private ArrayList<String> sentRequestsUserIds;
    /**
     * Kept apart from the name list, so a new pursuit can restart the count at zero while the list
     * stays.
     */
    private int sentRequestsCount;
    /**
     * Number of pursuit rewards claimed; rewards are claimed in index order, so this is also the
     * index of the next one.
     */
    private int rewardsTaken;
    /**
     * Not saved, loaded or reset; it is 0 until setMaxFbInvitesToSend is called.
     */
    private int mMaxFbInvitesToSend;

    /**
     * Ordered reward entries; canTakeReward and takeFacebookPursuitReward read needInvites, count,
     * type and id from each map.
     */
    private ArrayList<HashMap<String, Object>> mPursuitReward;
    public FacebookInvitesPursuitManager() {
        lockRequest = false;
        sentRequestsUserIds = new ArrayList<String>();
        sentRequestsCount = 0;
        rewardsTaken = 0;
        mPursuitReward = new ArrayList<>();
    }

    /**
     * Shows the error window with the whole response map.
     */
    public static void errorHandling(HashMap<String, Object> values) {
        if(values.containsKey("error")) {
            AndroidHelpers.getIntValue(values.get("error"));
        }
        ErrorHandlerWindow.show(values);
    }

    public static void showNetworkError(){
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("msg", Game.getStringById(R.string.clan_connection_error));
        ErrorHandlerWindow.show(values);
    }


    public void showBlockWindow() {
        // hideBlockWindow clears the field, so the null check below passes and a new window is
        // built from a runnable posted to the OpenGL view; mBlockWindow stays null until that
        // runnable runs.
        hideBlockWindow();
        if (mBlockWindow == null) {
            final String text = Game.getStringById(R.string.pleaseWaitText);
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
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

    /**
     * Stores the live lists in the map rather than copies, and skips a list field that is null.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> fbPursuitSave = new HashMap<String, Object>();
        if (sentRequestsUserIds != null) {
            fbPursuitSave.put("sentRequestsUserIds", sentRequestsUserIds);
        }
        fbPursuitSave.put("rewardsTaken", rewardsTaken);
        fbPursuitSave.put("sentRequestsCount", sentRequestsCount);

        if (mPursuitReward != null) {
            fbPursuitSave.put("mPursuitReward", mPursuitReward);
        }

        return fbPursuitSave;
    }

    /**
     * A null map changes nothing. Each field is replaced only when its key is present, and the
     * lists are cast unchecked from the stored objects.
     */
    public void load(HashMap<String, Object> fbPursuitSave) {
        if (fbPursuitSave == null) {
            return;
        }

        if (fbPursuitSave.containsKey("mPursuitReward")) {
            mPursuitReward = (ArrayList<HashMap<String, Object>>) fbPursuitSave.get("mPursuitReward");
        }

        if (fbPursuitSave.containsKey("sentRequestsUserIds")) {
            sentRequestsUserIds = (ArrayList<String>) fbPursuitSave.get("sentRequestsUserIds");
        }

        if (fbPursuitSave.containsKey("rewardsTaken")) {
            rewardsTaken = AndroidHelpers.getIntValue(fbPursuitSave.get("rewardsTaken"));
        }

        if (fbPursuitSave.containsKey("sentRequestsCount")) {
            sentRequestsCount = AndroidHelpers.getIntValue(fbPursuitSave.get("sentRequestsCount"));
        } else {
            // With no saved count, this falls back to the number of stored names, so
            // sentRequestsUserIds must be read before this line, as it is above.
            sentRequestsCount = sentRequestsUserIds.size();
        }
    }

    public void reset() {
        sentRequestsUserIds = new ArrayList<String>();
        rewardsTaken = 0;
        sentRequestsCount = 0;
        mPursuitReward = new ArrayList<>();
    }

    /**
     * Rewards are claimed strictly in order: with rewardsTaken = 2, indices 0 and 1 are taken and
     * index 2 is next.
     */
    public boolean isFacebookRewardTaken(int reward) {
        return reward < rewardsTaken;
    }

    /**
     * Only the index equal to rewardsTaken can pass, and only if its needInvites is at most the
     * invites sent. For example, with rewardsTaken 2, needInvites 10 and 12 sent, index 2 gives
     * true and index 3 gives false.
     */
    public boolean canTakeReward(int reward) {
        boolean isTaken = isFacebookRewardTaken(reward);

        if (isTaken) {
            return false;
        }

        if (reward > rewardsTaken) {
            return false;
        }

        // The list must hold an entry at this index; an index past its end makes ArrayList.get
        // throw.
        HashMap<String, Object> pursuit = mPursuitReward.get(reward);
        int needGrab = AndroidHelpers.getIntValue(pursuit.get("needInvites"));

        if (needGrab <= totalFbInvitesSent()){
            return true;
        } else {
            return false;
        }
    }

    public void takeFacebookPursuitReward(int reward) {
        if (mPursuitReward == null) {
            return;
        }

        boolean canTake = canTakeReward(reward);
        if (!canTake) {
            return;
        }

        HashMap<String, Object> pursuit = mPursuitReward.get(reward);
        int count = AndroidHelpers.getIntValue(pursuit.get("count"));
        String type = String.valueOf(pursuit.get("type"));
        String aid = String.valueOf(pursuit.get("id"));

        // The whole entry goes to the profile, and the rest runs only when the profile reports it
        // applied; otherwise rewardsTaken is unchanged and the same reward can be tried again.
        boolean isResourcePursuitReward = ServiceLocator.getProfileState().applyCommonItem(pursuit, false);
        if (isResourcePursuitReward) {
            Building defaultDropBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
            if (defaultDropBuilding != null) {
                MainScene.instance().getMapLayer().scrollTo(defaultDropBuilding);
            }

            // Currency and experience rewards show a clickable drop at the default drop building
            // when the map has one. Building rewards show an alert whose button opens the
            // warehouse window, and other types only advance the counter.
            if (aid.equals("money1")) {
                if (defaultDropBuilding != null) {
                    ServiceLocator.getMap().showClickableDrop2(count, "dollarsSmall.png", defaultDropBuilding.statusPosition());
                }
            }

            else if (aid.equals("money2")) {
                if (defaultDropBuilding != null) {
                    ServiceLocator.getMap().showClickableDrop2(count, "piastrSmall.png", defaultDropBuilding.statusPosition());
                }
            }

            else if (aid.equals("exp") || aid.equals("xp")) {
                if (defaultDropBuilding != null) {
                    ServiceLocator.getMap().showClickableDrop2(count, "achiv_small_xp.png", defaultDropBuilding.statusPosition());
                }
            }

            else if(type.equals("building")) {
                Activity activity = CCDirector.sharedDirector().getActivity();
                String msg = activity.getString(R.string.fb_reward_moved_to_store);
                String kBtn = activity.getString(R.string.actionWarehouseStoreHint);
                AlertLayer.showAlert(activity.getString(R.string.gratsTitleText), msg, kBtn, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        WarehouseWindow.show(0);
                    }
                }, null);
            }

            // Incrementing rewardsTaken marks this index as taken and unlocks the next one; the
            // game is saved right after.
            ++rewardsTaken;
            ServiceLocator.getGameService().saveGame();

            LogManager.instance().logEvent("event_fb_pursuit_reward_taken", "id", aid);
        }
    }

    /**
     * An avatar is stored at the folder prefix plus its URL. A stored file is decoded and shown at
     * once on the calling thread; otherwise the image is downloaded to that path and shown from
     * the UI thread.
     */
    public void addPlayerAvatarIntoImageView(final InvitableFacebookPlayer player, final ImageView view){
        if (BitmapHelpers.iconExistsInFile(FB_AVATAR_STORE_LOCATION+player.getAvatarURL())) {
            Bitmap bmp = AndroidHelpers.decodeImage(BitmapHelpers.readDownloadedIcon(FB_AVATAR_STORE_LOCATION + player.getAvatarURL()));
            if (bmp != null && view != null) {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(bmp);
            }
        } else {
            BitmapHelpers.downloadIcon(player.getAvatarURL(), FB_AVATAR_STORE_LOCATION + player.getAvatarURL(), new BitmapHelpers.DownloadIconListener() {
            @Override
            public void onSuccess(byte[] data) {

                // Reads the image back from the file just written, not from the data argument.
                final Bitmap bmp = AndroidHelpers.decodeImage(BitmapHelpers.readDownloadedIcon(FB_AVATAR_STORE_LOCATION + player.getAvatarURL()));
                final Activity activity = CCDirector.sharedDirector().getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp != null && view != null) {
                            view.setVisibility(View.VISIBLE);
                            view.setImageBitmap(bmp);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                Activity activity = CCDirector.sharedDirector().getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed download hides the view but keeps its layout space.
                        if(view != null)
                            view.setVisibility(View.INVISIBLE);
                    }
                });
            }
            }, false);
        }
    }

    /**
     * A friend already in the sent list is refused before any dialog opens, with the same network
     * error alert used for an empty result.
     */
    public void sendFBInviteRequest(final InvitableFacebookPlayer friend, final FBInvitesCallback cb) {

        if (isFbRequestForPlayerSent(friend)) {
            SocialHelper.showNetworkError();
            cb.onFailure();
            return;
        }

        Facebook3.postGameRequest(friend.getRequestInviteId(), new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values,
                                   FacebookException error) {
                if (error != null) {
                    // When the user cancels, failure is still reported but no alert is shown.
                    if (!(error instanceof FacebookOperationCanceledException)) {
                        String errorStr = CCDirector.theApp.getString(R.string.errorConnection);
                        String errorText = CCDirector.theApp.getString(R.string.fb_invite_alert_text);
                        String closeBtn = CCDirector.theApp.getString(R.string.buttonOkText);
                        AlertLayer.showAlert(errorStr, errorText, closeBtn, null);
                    }
                    cb.onFailure();
                } else {
                    String request = values.getString("request");
                    // Success is recognised only by a request value in the result bundle; only
                    // then is the friend recorded.
                    if (request != null) {
                        addNewSentRequest(friend);
                        cb.onSuccess();
                    } else {
                        SocialHelper.showNetworkError();
                        cb.onFailure();
                    }
                }
            }
        });
    }
    /**
     * Keyed by full name, the same key isFbRequestForPlayerSent looks up; it also logs the invite
     * and adds one to the achievement counter.
     */
    private void addNewSentRequest(InvitableFacebookPlayer friend) {
        sentRequestsUserIds.add(friend.getFullName());
        sentRequestsCount++;
        LogManager.instance().logEvent("event_fb_pursuit_invite_sent");
        AchievementsLogic.sharedLogic().addValue(1, "count_facebook_invites_sent");
    }
    /**
     * Unlike the private overload, this one stores the string as given and neither logs nor
     * updates achievements.
     */
    @Deprecated
    public void addNewSentRequest(String facebookFriendUserId) {
        sentRequestsUserIds.add(facebookFriendUserId);
        sentRequestsCount++;
    }

    public boolean isFbRequestForPlayerSent(InvitableFacebookPlayer friend) {

        return sentRequestsUserIds.contains(friend.getFullName());
    }

    public int totalFbInvitesSent() {
        return sentRequestsCount;
    }

    public int getMaxFbInvitesToSend() {
        return mMaxFbInvitesToSend;
    }
    public void setMaxFbInvitesToSend(int mMaxFbInvitesToSend) {
        this.mMaxFbInvitesToSend = mMaxFbInvitesToSend;
    }

    public void getFBInvitesPursuitReward(RequestDelegate delegate) {
        sendRequest("fbInvitePursuitRewards", getUsualRequestListener(delegate));
    }

    private RequestManager.RequestListener getUsualRequestListener(RequestDelegate delegateHandler){
        return getRequestListener(delegateHandler, false);
    }

    /**
     * With haltBlockWindow true, server errors reach the delegate but skip the error window. The
     * block window is hidden after every response and failure, and a response that does not parse
     * calls neither delegate method.
     */
    private RequestManager.RequestListener getRequestListener(final RequestDelegate delegateHandler,final boolean haltBlockWindow){
        return new RequestManager.RequestAdapter(){
            @Override
            public void onSuccess(int responseCode, byte[] response) {
                // The lock is released before the delegate runs, so a request started from inside
                // the delegate is not dropped.
                lockRequest = false;
                String responseStr = new String(response);
                HashMap<String, Object> values = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if(values != null) {
                    if(!values.containsKey("error")) {
                        if(delegateHandler != null)
                            delegateHandler.onSuccess(values);
                    }
                    else {
                        if(delegateHandler != null)
                            delegateHandler.onError();
                        if (!haltBlockWindow)
                            errorHandling(values);
                    }
                }
                hideBlockWindow();
            }

            @Override
            public void onFailure() {
                lockRequest = false;
                if(delegateHandler != null)
                    delegateHandler.onError();
                hideBlockWindow();
            }

        };
    }

    /**
     * Sends without showing the block window.
     */
    protected void sendRequest(String request, RequestManager.RequestListener delegate)  {
        sendRequest(false, request, delegate);
    }

    protected void sendRequest(final boolean haltBlockWindow, final String request,
                            final RequestManager.RequestListener delegate)  {
        // While a request is pending, the call is dropped without reaching the listener, so the
        // caller's delegate gets no callback.
        if(!lockRequest) {
            lockRequest = true;
            if (haltBlockWindow) {
                showBlockWindow();
            }
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                public void run() {
                    // The request starts from a runnable posted to the OpenGL view and goes to the
                    // social service's app URL.
                    RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), request, 7000, 2, delegate);
                }
            });
        }
    }

    /**
     * Replaces the pursuit only after at least five rewards are taken and the new list differs in
     * content (ArrayList.equals compares entries). Both counters return to zero, but the name list
     * is kept, so friends invited earlier are still refused.
     */
    public boolean tryResetPursuitWithNewReward(ArrayList<HashMap<String, Object>> newPursuit) {
        if(rewardsTaken >= 5 && !newPursuit.equals(mPursuitReward)) {
            rewardsTaken = 0;
            sentRequestsCount = 0;
            mPursuitReward = newPursuit;
            return true;
        }

        return false;
    }

    public ArrayList<HashMap<String, Object>> getPursuitReward() {
        return mPursuitReward;
    }

    public void setPursuitReward(ArrayList<HashMap<String, Object>> pursuitReward) {
        // Fills the pursuit only while none is loaded; a non-empty list is kept, and replacing it
        // goes through tryResetPursuitWithNewReward.
        if(mPursuitReward == null || mPursuitReward.isEmpty()) {
            mPursuitReward = pursuitReward;
        }
    }
}
