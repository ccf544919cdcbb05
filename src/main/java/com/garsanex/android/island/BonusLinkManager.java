/*
 * Turns pending bonus-link codes into in-game rewards, one server request at a time. The
 * constructor registers the instance as the shared one and subscribes to the game-loaded and
 * game-resumed notifications, and each of them runs checkIds. Once the profile has enough
 * experience and no request is in flight, checkIds requests the first received code not yet
 * completed. A successful reply normalizes and applies each bonus entry, marks the code complete,
 * saves the game and shows the reward window.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusLinkRewardWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BonusLinkManager {
    public static final String TAG = "BonusLinkManager";
    public static BonusLinkManager sInstance;
    /**
     * Minimum profile experience before any bonus request is sent.
     */
    private static final int EXP_TO_START = 361;

    /**
     * Set while a request is in flight so checkIds starts no second one; both the success and
     * failure callbacks clear it.
     */
    private volatile boolean lockRequest = false;
    /**
     * Only the completed list goes through save and load.
     */
    ArrayList<String> mCompleteIDs = new ArrayList<>();
    ArrayList<String> mReceiveIDs = new ArrayList<>();
    NotificationObserver mGameLoaded;
    NotificationObserver mGameResume;

    public BonusLinkManager() {
        super();
        sInstance = this;
        mGameLoaded = new NotificationObserver("NotifyGameLoaded") {
            @Override
            public void onMessage(Object o, Object o1) {
                checkIds();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mGameLoaded);
        mGameResume = new NotificationObserver("NotifyGameResumed") {
            @Override
            public void onMessage(Object o, Object o1) {
                checkIds();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mGameResume);
    }

    public static BonusLinkManager instance() {
        return sInstance;
    }

    public void addReceiveId(String id) {
        if(!mReceiveIDs.contains(id))
            mReceiveIDs.add(id);
    }

    /**
     * Does not check for duplicates; removing the ID from the received list keeps checkIds from
     * picking it again.
     */
    public void addCompleteID(String id) {
        mCompleteIDs.add(id);
        if(mReceiveIDs.contains(id))mReceiveIDs.remove(id);
    }

    /**
     * A null list keeps the current one; otherwise the given list object itself becomes the store,
     * and save later returns that same object.
     */
    public void load(ArrayList<String> data) {
        if(data == null) return;
        mCompleteIDs = data;
    }

    public ArrayList<String> save() {
        return  mCompleteIDs;
    }

    /**
     * Sends at most one request per call; any further pending IDs wait for a later call, such as
     * the next loaded or resumed notification.
     */
    public void checkIds() {
        if(ServiceLocator.getProfileState().getExp() < EXP_TO_START) return;
        if(lockRequest) return;
        for (String id : mReceiveIDs) {
            if(mCompleteIDs.contains(id)) continue;
            lockRequest = true;
            requestBonus(id);
            break;
        }
    }

    public void requestBonus(final String _bonusID) {
        String params = "bonusLink&link_bonus_code=" + _bonusID;
        sendRequest(params, new RequestManager.RequestAdapter(){
            @Override
            public void onSuccess(final int code, final byte[] body) {
                lockRequest = false;
                String str = new String(body);
                HashMap<String, Object> result = RequestManager.instance().parseJSONResponse(code, str);
                if (result != null) {
                    // On an error reply the lock is already released and the ID stays pending, so
                    // the next checkIds sends it again.
                    if(result.containsKey("error"))
                    {
                        errorHandling(result);
                    }
                    else
                    {
                        HashMap<String, Object> resultData = (HashMap<String, Object>) result.get("data");
                        if (resultData != null)
                        {
                            ArrayList<HashMap<String, Object>> bonusList = (ArrayList<HashMap<String, Object>>) resultData.get("bonus");
                            if (bonusList != null) {
                                for (HashMap<String, Object> bonus: bonusList) {
                                    // Each entry is normalized before it is applied. A missing
                                    // name is copied from value, art becomes resource, and skill
                                    // named money1 or money2 becomes that currency. Stat takes its
                                    // name as its type, so {type: stat, value: x} ends as name x,
                                    // type x.
                                    if (bonus.containsKey("value") && !bonus.containsKey("name"))
                                        bonus.put("name", bonus.get("value"));
                                    String type = String.valueOf(bonus.get("type"));
                                    final String name = String.valueOf(bonus.get("name"));
                                    if (type.equals("art"))
                                        type = "resource";
                                    else if (type.equals("skill")) {
                                        if (name.equals("money1"))
                                            type = "money1";
                                        else if (name.equals("money2"))
                                            type = "money2";
                                    } else if (type.equals("stat"))
                                        type = name;
                                    bonus.put("type", type);
                                    ServiceLocator.getProfileState().applyCommonItem(bonus, false);
                                }
                            }

                            // The code is marked complete and the game saved only when the reply
                            // carried a data object.
                            addCompleteID(_bonusID);
                            ServiceLocator.getGameService().saveGame();
                            BonusLinkRewardWindow.show((HashMap<String, Object>) result.get("data"));
                        }
                    }
                }
            }

            @Override
            public void onFailure(){
                lockRequest = false;
            }
        });
    }

    protected void sendRequest(final String request, final RequestManager.RequestListener requestCallback) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(),
                        request, 15000, 2, requestCallback);
            }
        });
    }

    public void errorHandling(HashMap<String, Object> result) {
        ErrorHandlerWindow.show(result);
    }

    public void reset() {
        // New lists are created, so a list handed out earlier by save is left untouched.
        mReceiveIDs = new ArrayList<>();
        mCompleteIDs = new ArrayList<>();
    }
}
