/*
 * Keeps the player's gift data and the social requests around it. There are three lists: gifts
 * received from other players, counted building gifts waiting to be placed, and gift buildings
 * moved off the map with their saved dictionaries. takeGift turns a received gift into resources
 * or a counted building gift. load and the save getters move the lists to and from the saved game,
 * and getGiftList and sendGift talk to the server through SocialManager requests and
 * TransactionManager commits. Placing a stored map gift takes two steps: returnGiftToMap remembers
 * the uniq and posts ActionPlaceBuilding, and the NotifyPlaceBuilding observer removes the entry
 * once the building is put down.
 */
package com.garsanex.android.common.social;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The three gift lists: gifts sent by other players (gifts), building gifts kept by name with a
 * count (stored gifts) and gift buildings taken off the map with their saved state (stored map
 * gifts).
 */
public class GiftManager {

    /**
     * 20 hours in seconds, 72000, the unit it is compared in against TimeSource.timeStatic().
     */
    private static final double FREE_GIFT_PERIOD = 20.0 * 3600.0;

    protected SocialManager mSocial;
    protected ArrayList<HashMap<String, Object>> mGifts = new ArrayList<HashMap<String, Object>>();
    protected ArrayList<HashMap<String, Object>> mStoredGifts = new ArrayList<HashMap<String, Object>>();
    protected ArrayList<HashMap<String, Object>> mStoreMapGifts = new ArrayList<HashMap<String, Object>>();
    protected TransactionManager mTransactions;

    /**
     * Uniq of the stored map gift now being placed; its entry goes only once the building is put
     * down, a cancel keeps it.
     */
    private Long mPendingUniq;
    private NotificationObserver[] mObservers;

    public GiftManager(SocialManager social) {
        mSocial = social;
        mTransactions = new TransactionManager(social);

        mObservers = new NotificationObserver[] {
                new NotificationObserver("NotifyPlaceBuilding") {
                    @Override
                    public void onMessage(Object sender, Object data) {
                        onPlaceBuilding((HashMap<String, Object>) data);
                    }
                },
                new NotificationObserver("NotifyCancelBuilding") {
                    @Override
                    public void onMessage(Object sender, Object data) {
                        // A cancel only forgets the pending uniq, so the stored map gift stays in
                        // its list and can be placed again.
                        mPendingUniq = null;
                    }
                }
        };
        for (NotificationObserver observer : mObservers) {
            NotificationCenter.defaultCenter().addObserver(observer);
        }
    }

    private void onPlaceBuilding(HashMap<String, Object> data) {
        // A placement counts only when "placed" is Boolean true, "state" is 2 and a uniq is
        // pending. While no stored map gift is pending, every NotifyPlaceBuilding is ignored here.
        boolean placed = data.get("placed") instanceof Boolean && (Boolean) data.get("placed");
        if (AndroidHelpers.getIntValue(data.get("state")) == 2 && placed && mPendingUniq != null) {
            Building b = (Building) data.get("building");
            ServiceLocator.getMap().getController().buildingReturnToGame(b, false);
            b.updatePosition();
            removeStoreMapGift(mPendingUniq);
            mPendingUniq = null;
        }
    }

    public TransactionManager getTransactionManager() {
        return mTransactions;
    }

    /**
     * New lists are made instead of clearing the old ones, so lists handed out earlier by save,
     * store_save or the getters keep their old content.
     */
    public void reset() {
        mGifts = new ArrayList<HashMap<String, Object>>();
        mStoredGifts = new ArrayList<HashMap<String, Object>>();
        mStoreMapGifts = new ArrayList<HashMap<String, Object>>();
        mPendingUniq = null;
        NotificationCenter.defaultCenter().postNotification("NotificationGiftCountChanged", null, null);
    }

    /**
     * Stored gifts arriving while some are already kept are added to them, and the game counter
     * "game_counter_forbidden_cells_cleaned" is set so the game checks its cells after the load.
     */
    public void load(HashMap<String, Object> data) {
        // A missing key or a value that is not a list leaves the current list as it is.
        if (data.get("gifts") instanceof ArrayList) {
            mGifts = (ArrayList<HashMap<String, Object>>) data.get("gifts");
        }
        Object stored = data.get("store_gifts");
        if (stored instanceof ArrayList) {
            // Example: with 2 entries kept and 3 loaded, the list grows to 5. Two entries with the
            // same name are not merged, and getStoredGiftCount reads only the first of them.
            if (mStoredGifts.size() == 0) {
                mStoredGifts = (ArrayList<HashMap<String, Object>>) stored;
            } else {
                mStoredGifts.addAll((ArrayList<HashMap<String, Object>>) stored);
                GameCounters.instance().setValue(1, "game_counter_forbidden_cells_cleaned");
            }
        }
        if (data.get("mStoreMapGifts") instanceof ArrayList) {
            mStoreMapGifts = (ArrayList<HashMap<String, Object>>) data.get("mStoreMapGifts");
        }
        // Offline, the saved gift transaction is not restored at all.
        if (isOnline() && data.get("giftTransaction") instanceof HashMap) {
            mTransactions.restore((HashMap<String, Object>) data.get("giftTransaction"));
        }
        NotificationCenter.defaultCenter().postNotification("NotificationGiftCountChanged", null, null);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the manager's state.
     */
    public ArrayList<HashMap<String, Object>> save() {
        return mGifts;
    }

    public ArrayList<HashMap<String, Object>> store_save() {
        return mStoredGifts;
    }

    public ArrayList<HashMap<String, Object>> storeMapGifts() {
        return mStoreMapGifts;
    }

    /**
     * A "gifts" count other than 0 in the status reply means new gifts wait on the server.
     */
    public boolean onGotStatus(java.util.Map<String, Object> response) {
        int count = AndroidHelpers.getIntValue(response.get("gifts"));
        // A negative count also counts as nonzero and posts the notification.
        if (count != 0) {
            NotificationCenter.defaultCenter().postNotification("NotificationGiftCountChanged", count, null);
            return true;
        }
        return false;
    }

    /**
     * Offline the kept list is handed over as it is; online the server's new gifts are added
     * first and pending commits are sent.
     */
    public void getGiftList(final SocialManager.SocialDelegate delegate) {
        if (!isOnline()) {
            delegate.onSuccess(mGifts);
            return;
        }
        // An empty version is sent when the package lookup fails for any reason.
        String ver = "";
        try {
            ver = CCDirector.theApp.getPackageManager().getPackageInfo(CCDirector.theApp.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // The reply's parsed data, mData, is merged into the kept list; a reply that is not a list
        // goes to delegate.onError.
        mSocial.sendRequest(String.format("giftList&remove=1&ver=%s", ver), mSocial.new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (mData instanceof ArrayList) {
                    mergeGifts((ArrayList<HashMap<String, Object>>) mData);
                    if (delegate != null) delegate.onSuccess(mGifts);
                } else if (delegate != null) {
                    delegate.onError();
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (delegate != null) delegate.onError();
            }

            @Override
            public void showError(String errorMessage) {
                // A null message shows the generic networkErrorText through showGiftError's
                // default case.
                if (errorMessage != null) super.showError(errorMessage);
                else showGiftError(0, null);
            }
        });
        // Called as soon as sendRequest returns, without waiting for the listener above.
        mTransactions.commitGifts(0);
    }

    // New gifts are added up to the first one already known.
    protected void mergeGifts(ArrayList<HashMap<String, Object>> newGifts) {
        // Example: kept ids {a} and reply [c, b, a, d]: c and b are appended, and the loop stops
        // at a, so d is never added.
        for (HashMap<String, Object> gift : newGifts) {
            if (findGift(String.valueOf(gift.get("id"))) != null) break;
            mGifts.add(gift);
        }
    }

    public ArrayList<HashMap<String, Object>> getGiftList() {
        return mGifts;
    }

    public int getGiftsCount() {
        return mGifts != null ? mGifts.size() : 0;
    }

    protected HashMap<String, Object> findGift(String id) {
        HashMap<String, Object> result = null;
        // Only String ids match, so a kept gift whose id is a number is never found. With
        // duplicates, the last match wins because the loop does not stop.
        for (HashMap<String, Object> gift : mGifts) {
            if (gift.get("id") instanceof String && gift.get("id").equals(id)) {
                result = gift;
            }
        }
        return result;
    }

    /**
     * A gift is a piastre gift when its config gives money2 above 0.
     */
    public boolean isPiastreGift(String id) {
        HashMap<String, Object> gift = findGift(id);
        if (gift == null) return false;
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) gift.get("giftCode"));
        // Gifts whose code has no config entry are not piastre gifts.
        return info != null && AndroidHelpers.getIntValue(info.get("money2")) > 0;
    }

    public void removeGift(String id) {
        HashMap<String, Object> gift = findGift(id);
        // Removes by HashMap equality; an unknown id changes nothing.
        if (gift != null) mGifts.remove(gift);
    }

    public void removeTakenGifts() {
        // Walks backwards so a removal does not shift elements still to be visited.
        for (int i = mGifts.size() - 1; i >= 0; i--) {
            if (mGifts.get(i).get("isTaken") instanceof Boolean && (Boolean) mGifts.get(i).get("isTaken")) {
                mGifts.remove(i);
            }
        }
    }

    /**
     * Marks the gift taken and gives its content: resources go to the profile, buildings to the
     * stored gifts. "gift_send_back" gives a random entry of the send-back gifts. The taken gift
     * stays in the list until removeTakenGifts.
     */
    public void takeGift(String id, String fromPlayer) {
        HashMap<String, Object> gift = findGift(id);
        if (gift == null) return;
        // The gift is marked before the lookup, so a gift with no matching info stays taken but
        // gives nothing.
        gift.put("isTaken", Boolean.TRUE);

        String giftCode = (String) gift.get("giftCode");
        ArrayList<Object> table;
        if ("gift_send_back".equals(giftCode)) {
            table = ServiceLocator.getMapObjectInfo().getAllGiftsSendBack();
            // An empty or missing send-back table leaves giftCode null, which ends in the log
            // below.
            giftCode = (table == null || table.size() == 0) ? null
                    : (String) ((HashMap<String, Object>) table.get(new Random().nextInt(table.size()))).get("name");
        } else {
            table = ServiceLocator.getMapObjectInfo().getAllPresents();
        }
        if (table == null || giftCode == null) {
            Log.e("GiftManager", "no gift info for " + gift.get("giftCode"));
            return;
        }
        // The first entry with the same name decides; types other than "resources" and "building"
        // give nothing.
        for (Object o : table) {
            HashMap<String, Object> info = (HashMap<String, Object>) o;
            if (giftCode.equals(info.get("name"))) {
                if ("resources".equals(info.get("type"))) {
                    ServiceLocator.getProfileState().getResourceManager().addResource(giftCode, AndroidHelpers.getIntValue(info.get("count")));
                } else if ("building".equals(info.get("type"))) {
                    addStoredGift(giftCode);
                }
                break;
            }
        }
    }

    /**
     * Players who got a free gift from us within the last 20 hours.
     */
    public int freeGiftsCount() {
        int result = 0;
        for (SocialManager.PlayerInfo player : mSocial.mPlayers.values()) {
            // A player without lastFreeGiftTime reads as 0, which is far outside the window, so
            // that player is not counted.
            double last = ((Number) player.getCustomData("lastFreeGiftTime", Double.valueOf(0))).doubleValue();
            if (last + FREE_GIFT_PERIOD > TimeSource.timeStatic()) {
                result++;
            }
        }
        return result;
    }

    /**
     * 0 when the gift may go; 5009 when its level is above the player's; for a free gift 5010
     * while this player's 20 hours run, or 5006 when 10 players are inside theirs.
     */
    public int checkSendError(String playerId, HashMap<String, Object> info, int playerLevel) {
        // Checks run in this order: level, then this player's window, then the 10-player limit;
        // paid gifts skip the last two. Example: a free gift last sent 10 hours ago gives 36000
        // seconds left in the window, so the result is 5010.
        if (AndroidHelpers.getIntValue(info.get("level")) > playerLevel) {
            return 5009;
        }
        // A gift is free only when both money fields are 0 and it has no "resources" entry.
        boolean free = AndroidHelpers.getIntValue(info.get("money1")) == 0
                && AndroidHelpers.getIntValue(info.get("money2")) == 0 && info.get("resources") == null;
        if (free) {
            Object last = mSocial.playerCustomData(playerId, "lastFreeGiftTime");
            if (last instanceof Number && ((Number) last).doubleValue() + FREE_GIFT_PERIOD > TimeSource.timeStatic()) {
                return 5010;
            }
            if (freeGiftsCount() >= 10) {
                return 5006;
            }
        }
        return 0;
    }

    public void sendGift(String playerId, String giftCode, final SocialManager.SocialDelegate delegate) {
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(giftCode);
        int error = checkSendError(playerId, info, ServiceLocator.getProfileState().getLevel());
        if (error != 0) {
            showGiftError(error, null);
            if (delegate != null) delegate.onError();
            return;
        }
        mSocial.sendRequest(String.format("giftAdd&uid=%s&giftCode=%s&", playerId, giftCode), mSocial.new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (delegate != null) {
                    // Success depends on SocialManager's last error after the base handler ran,
                    // not on the status code.
                    if (mSocial.getLastError() == SocialManager.ERROR_OK) delegate.onSuccess(mData);
                    else delegate.onError();
                }
                // The reply goes to the transaction manager whether or not the gift was accepted.
                mTransactions.handleCommitResponse(status, data, 0);
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (delegate != null) delegate.onError();
            }

            @Override
            public void showError(String errorMessage) {
                if (errorMessage != null) super.showError(errorMessage);
                else showGiftError(0, null);
            }
        });
    }

    public void showGiftError(int errorCode, String errorMessage) {
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("titleId", "warningTitleText");
        // A given message wins over the code; codes outside 5001 to 5010 show networkErrorText.
        if (errorMessage != null) {
            message.put("text", errorMessage);
        } else {
            String textId;
            switch (errorCode) {
                case 5001: textId = "soc_E_GIFT_USER_NOT_FOUND"; break;
                case 5002: textId = "soc_E_SRV_GIFT_USER_IS_NOT_YOUR_FRIEND"; break;
                case 5003: textId = "soc_E_SRV_GIFT_INVALID_GIFT_CODE"; break;
                case 5004: textId = "soc_E_SRV_GIFT_BLOCKED_BY_USER"; break;
                case 5005: textId = "soc_E_SRV_GIFT_BLOCKED_BY_SYS"; break;
                case 5006: textId = "soc_E_SRV_GIFT_TOO_MANY_GIFTS"; break;
                case 5007: textId = "soc_E_GIFT_INVALID_MESSAGE"; break;
                case 5008: textId = "soc_E_GIFT_MESSAGE_TOO_LONG"; break;
                case 5009: textId = "soc_E_unableSendGiftText1"; break;
                case 5010: textId = "soc_E_GIFT_PLAYER_FREEGIFT_PERIOD"; break;
                default: textId = "networkErrorText"; break;
            }
            message.put("textId", textId);
        }
        NotificationCenter.defaultCenter().postNotification(SocialManager.ACTION_SHOW_MESSAGE, null, message);
    }

    /**
     * Counts a building gift received by name; the achievement counters of its gift groups go up.
     */
    public void addStoredGift(String name) {
        // The default group is the empty String, so a name with no matching present still raises
        // "count__gifts_received".
        Object group = "";
        ArrayList<Object> presents = ServiceLocator.getMapObjectInfo().getAllPresents();
        if (presents != null) {
            for (Object o : presents) {
                HashMap<String, Object> info = (HashMap<String, Object>) o;
                // The loop has no break, so the last matching present decides the group.
                if (name.equals(info.get("name"))) {
                    group = info.get("group");
                }
            }
        }
        if (group instanceof String) {
            AchievementsLogic.sharedLogic().addValue(1L, "count_" + group + "_gifts_received");
        } else if (group instanceof ArrayList) {
            for (Object item : (ArrayList<Object>) group) {
                AchievementsLogic.sharedLogic().addValue(1L, "count_" + item + "_gifts_received");
            }
        }
        for (HashMap<String, Object> data : mStoredGifts) {
            if (name.equals(data.get("name"))) {
                // An existing entry rises by one; a count that is not an Integer reads as 1 and so
                // becomes 2.
                data.put("count", getStoredGiftCount(name) + 1);
                return;
            }
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("name", name);
        data.put("count", Integer.valueOf(1));
        mStoredGifts.add(data);
    }

    /**
     * Only the first entry with the name changes; a count of 1 or less removes it, and an unknown
     * name changes nothing.
     */
    public void removeStoredGift(String name) {
        for (int i = 0; i < mStoredGifts.size(); i++) {
            HashMap<String, Object> data = mStoredGifts.get(i);
            if (name.equals(data.get("name"))) {
                int count = getStoredGiftCount(name);
                if (count > 1) {
                    data.put("count", count - 1);
                } else {
                    mStoredGifts.remove(i);
                }
                return;
            }
        }
    }

    public int getStoredGiftCount(String name) {
        for (HashMap<String, Object> data : mStoredGifts) {
            if (name.equals(data.get("name"))) {
                // A count that is not an Integer reads as 1; an unknown name gives 0 below.
                return data.get("count") instanceof Integer ? (Integer) data.get("count") : 1;
            }
        }
        return 0;
    }

    public ArrayList<HashMap<String, Object>> getStoredGifts() {
        return mStoredGifts;
    }

    public ArrayList<HashMap<String, Object>> getStoredMapGifts() {
        return mStoreMapGifts;
    }

    public void moveGiftFromMapToStore(Building building) {
        // Entries are later matched by their "uniq" value in returnGiftToMap and
        // removeStoreMapGift.
        mStoreMapGifts.add(building.dictionary());
    }

    /**
     * Starts placing the stored map gift with this uniq; the entry is removed once it is put down.
     */
    public void returnGiftToMap(long uniq) {
        HashMap<String, Object> data = null;
        // The last entry with this uniq is used; if none matches, nothing changes and no placement
        // starts.
        for (HashMap<String, Object> gift : mStoreMapGifts) {
            if (AndroidHelpers.getLongValue(gift.get("uniq")) == uniq) {
                data = gift;
            }
        }
        if (data == null) return;

        Building building = ServiceLocator.getMap().createBuilding((String) data.get("name"));
        building.loadFromDictionary(data);
        if (building.isSwitched())
            building.switchOrientation();
        building.resetStateTime();

        // Set before the post so the NotifyPlaceBuilding that completes placement can match it; a
        // later call replaces an earlier pending uniq.
        mPendingUniq = uniq;
        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, building);
    }

    /**
     * Only the first match goes, and the count notification is posted only when something was
     * removed.
     */
    protected void removeStoreMapGift(long uniq) {
        for (int i = 0; i < mStoreMapGifts.size(); i++) {
            if (AndroidHelpers.getLongValue(mStoreMapGifts.get(i).get("uniq")) == uniq) {
                mStoreMapGifts.remove(i);
                NotificationCenter.defaultCenter().postNotification("NotificationGiftCountChanged", null, null);
                return;
            }
        }
    }

    public boolean isOnline() {
        // Counts as offline when no network service is registered.
        return ServiceLocator.getNetworkService() != null && ServiceLocator.getNetworkService().isOnline();
    }
}
