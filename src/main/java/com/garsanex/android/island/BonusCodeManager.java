/*
 * Collects bonus codes, redeems each with the server once the game has loaded or resumed and the
 * player's experience is high enough, and applies the returned rewards to the user profile. A code
 * waits in pendingCodes until a successful response calls markCodeUsed, which moves it into
 * usedCodes. usedCodes can be read and replaced from outside for saving and restoring. The
 * constructor registers the object as the static instance and subscribes two listeners that both
 * call activatePendingCodes. redeemCode sends its request through sendRequest and, in the response
 * callback, rewrites each bonus type before applyBonus, then saves the game and shows a reward
 * dialog.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.dialogs.BonusLinkRewardDialog;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.h.c;

public class BonusCodeManager {

    /**
     * Set by the constructor, so getInstance returns null until one is built, and the most
     * recently built one after that.
     */
    public static BonusCodeManager instance = null;
    private volatile boolean loading = false;
    public static BonusCodeManager getInstance()
    {
        return instance;
    }

    /**
     * getUsedCodes returns this live list itself, and setUsedCodes can swap it for the caller's
     * list.
     */
    ArrayList<String> usedCodes = new ArrayList<String>();
    ArrayList<String> pendingCodes = new ArrayList<String>();
    EventListener gameLoadedListener;
    EventListener gameResumedListener;

    public BonusCodeManager() {
        instance = this;

        gameLoadedListener = new EventListener("NotifyGameLoaded") {

            @Override
            public void onEvent(Object sender, Object arg) {
                activatePendingCodes();
            }
        };

        EventBus.getInstance().addListener(gameLoadedListener);

        gameResumedListener = new EventListener("NotifyGameResumed") {

            @Override
            public void onEvent(Object sender, Object arg) {
                activatePendingCodes();
            }
        };
        EventBus.getInstance().addListener(gameResumedListener);
    }

    /**
     * Duplicates are ignored, so addPendingCode never lists a code twice.
     */
    public void addPendingCode(String code) {
        if (!pendingCodes.contains(code)) {
            pendingCodes.add(code);
        }
    }

    /**
     * usedCodes is appended without a duplicate check, so a code used twice appears twice.
     */
    public void markCodeUsed(String code) {
        usedCodes.add(code);

        if (pendingCodes.contains(code)) {
            pendingCodes.remove(code);
        }
    }

    /**
     * A null argument keeps the current list; any other list is stored by reference, not copied.
     */
    public void setUsedCodes(ArrayList<String> codes) {
        if (codes != null)
            this.usedCodes = codes;
    }

    public ArrayList<String> getUsedCodes() {
        return usedCodes;
    }


    /**
     * Below 361 experience nothing is sent and codes simply stay pending. A code already in
     * usedCodes is skipped but remains in pendingCodes. Every other code is sent again on each
     * call until a successful response marks it used.
     */
    public void activatePendingCodes() {
        if(ServiceLocator.getUserProfile().getExperience() >= 361L) {
            Iterator<String> it = pendingCodes.iterator();
            while (it.hasNext()) {
                String code = it.next();
                if (!usedCodes.contains(code)) {
                    redeemCode(code);
                }
            }
        }
    }

    public void redeemCode(final String code) {
        // The code is appended as is; for example "ABC" gives "bonusLink&link_bonus_code=ABC".
        String request = "bonusLink&link_bonus_code=" +  code;
        sendRequest(request, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int respCode, byte[] response) {
                loading = false;

                String responseStr = new String(response);
                HashMap<String, Object> responseMap = RequestManager.getInstance().parseResponse(respCode, responseStr);
                if (responseMap != null) {
                    // An error leaves the code pending, so it is retried on the next load or
                    // resume event.
                    if (responseMap.containsKey("error")) {
                        handleError(responseMap);

                    } else {
                        HashMap<String, Object> data = (HashMap<String, Object>) responseMap.get("data");

                        if (data != null) {
                            // accepted bonus to user
                            ArrayList<HashMap<String, Object>> bonusList = (ArrayList<HashMap<String, Object>>) data.get("bonus");
                            if (bonusList != null) {
                                Iterator<HashMap<String, Object>> it = bonusList.iterator();
                                while (it.hasNext()) {
                                    HashMap<String, Object> bonus = it.next();
                                    // Copying value into a missing name lets the type mapping
                                    // below use it.
                                    if (bonus.containsKey("value") && !bonus.containsKey("name"))
                                        bonus.put("name", bonus.get("value"));
                                    String type = String.valueOf(bonus.get("type"));
                                    String name = String.valueOf(bonus.get("name"));
                                    // Type mapping: "art" becomes "resource"; "skill" becomes
                                    // "money1" or "money2" when the name is one of those and
                                    // otherwise stays "skill"; "stat" takes the name, so {type
                                    // "stat", name "exp"} becomes type "exp". A missing type reads
                                    // as the string "null".
                                    if (type.equals("art")) {
                                        type = "resource";
                                    } else if (type.equals("skill")) {
                                        if(name.equals("money1")) {
                                            type = "money1";
                                        } else if(name.equals("money2")) {
                                            type = "money2";
                                        }
                                    } else if (type.equals("stat")) {
                                        type = name;
                                    }

                                    bonus.put("type", type);

                                    ServiceLocator.getUserProfile().applyBonus(bonus, false);
                                }
                            }

                            // Reached only when data is present, so a response without data leaves
                            // the code pending. The code is marked before the save so that the
                            // saved state includes it.
                            markCodeUsed(code);
                            ServiceLocator.getGameController().saveGame();
                            // The dialog receives the same data map whose bonus entries were just
                            // rewritten in place.
                            BonusLinkRewardDialog.show((HashMap<String, Object>) responseMap.get("data"));
                        }
                    }
                }

            }

            @Override
            public void getUidList() {
                loading = false;
            }
        });
    }

    /**
     * The request runs later, inside a Runnable posted to c.h().f(), against the server URL given
     * by the social service. Subclasses can override this method to change how requests go out.
     */
    protected void sendRequest(final String request, final RequestManager.RequestListener listener)
    {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                RequestManager.getInstance().requestPost(ServiceLocator.getSocialService().getServerUrl(), request, 15000,
                        2, listener);
            }
        });
    }

    public void handleError(HashMap<String, Object> responseMap)
    {
        ErrorDialog.show(responseMap);
    }

    /**
     * Both lists are replaced, so a list handed in earlier through setUsedCodes is no longer the
     * one tracked.
     */
    public void reset()
    {
        pendingCodes = new ArrayList<String>();
        usedCodes = new ArrayList<String>();
    }

}
