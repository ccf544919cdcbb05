/*
 * Keeps three gift collections for the player. gifts holds incoming gift maps, matched to player
 * ids by their "id" string. receivedGifts holds name/count tallies of building gifts that were
 * taken. storeMapGifts holds saved building maps, keyed by "uniq", that wait to be put on the map.
 * Server calls go through SocialManager, with GiftListCallback and GiftSendCallback calling back
 * into mergeGifts, showGiftError and the TransactionManager. Placing a stored building is an
 * EventBus handshake: startPlacingBuilding records pendingBuildingId and fires
 * ActionPlaceBuilding, a later NotifyPlaceBuilding registers the building, and
 * NotifyCancelBuilding drops the pending id.
 */
package com.garsanex.android.common.server;

import android.net.ConnectivityManager;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;

public class GiftManager {

    /**
     * Package-private so GiftListCallback can read it; entries carry "id", "giftCode" and, once
     * taken, "isTaken"; restore may swap in a different list object.
     */
    ArrayList<HashMap<String, Object>> gifts;
    /**
     * Each entry is {"name", "count"}; a missing or non-Integer count is read as 1 everywhere in
     * this class.
     */
    private ArrayList<HashMap<String, Object>> receivedGifts;
    /**
     * Building save maps from Building.toSaveMap, found again by their "uniq" value.
     */
    private ArrayList<HashMap<String, Object>> storeMapGifts;
    protected TransactionManager transactions;
    private EventListener[] listeners;

    private boolean needRefresh = true;
    private boolean loaded = false;
    SocialManager api;

    public static boolean verbose = false;

    /**
     * Non-null only between startPlacingBuilding and a matching place event, a cancel event or
     * reset; placeBuilding does nothing while it is null.
     */
    private volatile Long pendingBuildingId;

    public GiftManager(SocialManager socialManager) {
        super();
        this.api = socialManager;
        gifts = new ArrayList<>();
        receivedGifts = new ArrayList<>();
        storeMapGifts = new ArrayList<>();
        transactions = new TransactionManager(socialManager);

        listeners = new EventListener[2];
        EventBus eventBus = EventBus.getInstance();

        listeners[0] = new EventListener("NotifyPlaceBuilding") {
            @Override
            public void onEvent(Object param, Object sender) {
                // The event data arrives in the sender argument, not in param.
                placeBuilding((HashMap)sender);
            }
        };
        eventBus.addListener(listeners[0]);

        listeners[1] = new EventListener("NotifyCancelBuilding") {
            @Override
            public void onEvent(Object param, Object sender) {
                clearPendingBuilding();
            }
        };
        eventBus.addListener(listeners[1]);

    }

    private void clearPendingBuilding() {
        pendingBuildingId = null;
    }

    /**
     * A missing or non-Boolean "placed" leaves placed false because the cast failure is swallowed,
     * but "state" is unboxed unguarded, so a map without it throws NullPointerException.
     */
    private void placeBuilding(HashMap<String, Object> sender) {

        boolean placed = false;
        try {
            placed = (Boolean) sender.get("placed");
        } catch (Exception ignored){}

        int state = (Integer) sender.get("state");
        // state 2: the building has been put down on the map
        if( state == 2 && placed) {
            Building b =(Building) sender.get("building");
            if (pendingBuildingId != null) {
                // Registration happens only while a placement started here is pending, so place
                // events for buildings from elsewhere leave the store untouched.
                ServiceLocator.getMapController().getBuildingRegistry().register(b, false);
                b.onPlacedOnMap();
                // Also fires NotificationGiftCountChanged, so the UI count drops once the building
                // is down.
                removeGiftByUniq(pendingBuildingId);
                this.pendingBuildingId = null;
            }
        }
    }

    public void startPlacingBuilding(Long id) {

        // When no stored map has this uniq, nothing is recorded and no event is fired.
        Building newBuilding = getBuildingByUniq(id);

        if(newBuilding != null) {
            pendingBuildingId = id;

            EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, newBuilding);
        }
    }

    /**
     * Scans the whole list, and the last map whose uniq matches wins. The building is then created
     * fresh by name and loaded from the saved map. Construction is finished so the building is
     * placed complete, and it is prepared for placement. Returns null when nothing matches.
     */
    public Building getBuildingByUniq(Long uniq) {

        HashMap data = null;

        for (HashMap b:storeMapGifts) {
            Long bUniq = CommonUtils.toLong(b.get("uniq"));

            if (bUniq.equals(uniq)) {
                data = b;
            }
        }

        Building newBuilding = null;

        if (data != null) {
            String name = (String) data.get("name");
            newBuilding = ServiceLocator.getMapController().createBuilding(name);
            newBuilding.loadFromMap(data);
            if ( newBuilding.isUnderConstruction()) {
                newBuilding.finishConstruction();
            }
            newBuilding.prepareForPlacement();
        }
        return newBuilding;
    }

    public void removeGiftByUniq(Long uniq) {

        HashMap data = null;
        for (HashMap hashMap:storeMapGifts) {
            // A map without "uniq" is skipped. If several maps match, the last one is removed.
            if (hashMap.containsKey("uniq") && CommonUtils.toLong(hashMap.get("uniq")) == uniq) {
                data = hashMap;
            }
        }

        // The count notification fires only when an entry was actually removed.
        if (data != null) {
            storeMapGifts.remove(data);
            EventBus.getInstance().notifyListeners("NotificationGiftCountChanged", null, null);
        }
    }

    public TransactionManager getTransactions() {
        return transactions;
    }

    /**
     * "gifts" must be a numeric String. A missing, non-String or unparsable value counts as 0 and
     * returns false. For example "3" sets needRefresh, broadcasts 3 and returns true.
     */
    public boolean handleGiftCount(HashMap<String, Object> data) {
        int count = 0;
        try {
            count = Integer.parseInt((String) data.get("gifts"));
        } catch (Exception ignored) {
        }
        if (count != 0) {
            needRefresh = true;
            EventBus.getInstance().notifyListeners("NotificationGiftCountChanged", count, null);
            return true;
        } else {
            return false;
        }
    }

    protected void requestGiftList(SocialManager.Callback delegate)
    {
        // The version stays empty when the package lookup throws.
        String ver = "";
        try {
            ver = org.cocos2d.h.c.a.getPackageManager().getPackageInfo(org.cocos2d.h.c.a.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        String url = String.format("giftList&remove=1&ver=%s", ver);
        GiftListCallback callback = new GiftListCallback(this, Objects.requireNonNull(api), false, delegate);
        // The count notification and commitGifts(0) both run at send time, without waiting for the
        // server reply.
        EventBus.getInstance().notifyListeners("NotificationGiftCountChanged", null, null);
        api.sendRequest(url, callback);

        transactions.commitGifts(0);
    }

    /**
     * Offline, the delegate is called at once with the cached gifts, so it must not be null on
     * that path. Online, needRefresh is cleared before the request goes out.
     */
    public void loadGifts(SocialManager.Callback delegate) {
        if (!isOnline()) {
            delegate.onSuccess(gifts);
            return;
        }
        needRefresh = false;
        requestGiftList(delegate);
    }

    public ArrayList<HashMap<String, Object>> getGifts() {
        return gifts;
    }

    public int getGiftCount() {
        return gifts != null ? gifts.size() : 0;
    }

    /**
     * Money counts only when stored as Integer, and any "resources" entry makes the reward
     * non-empty. For example money1=0 with money2 and resources absent gives true, which marks a
     * free gift for checkSendError.
     */
    public boolean isRewardEmpty(HashMap<String, Object> data) {
        int money1 = 0, money2 = 0;

        Object obj = data.get("money1");
        if(obj instanceof java.lang.Integer) {
            money1 = (int)obj;
        }
        obj = data.get("money2");
        if(obj instanceof java.lang.Integer) {
            money2 = (int)obj;
        }

        Object object = data.get("resources");
        return money1 == 0 && money2 == 0 && object == null;
    }

    /**
     * Looks up the gift from this player, then its configuration by giftCode; true only when the
     * configured money2 is an Integer above 0.
     */
    public boolean hasMoneyGift(String playerId) {
        HashMap<String, Object> gift = findGiftById(playerId);
        if (gift == null) return false;
        HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getGiftInfo((String) gift.get("giftCode"));
        if (data == null) return false;
        if (!data.containsKey("money2")) return false;
        Object obj = data.get("money2");
        int money2 = 0;
        if (obj instanceof java.lang.Integer) {
            money2 = (int)obj;
        }
        return money2 > 0;
    }

    /**
     * Gifts without a String id are skipped; the last match wins and null means none.
     */
    public HashMap<String, Object> findGiftById(String id) {
        HashMap<String,Object> result = null;
        for (int i=0; i<gifts.size(); ++i) {
            HashMap<String,Object> gift = gifts.get(i);
            if (gift.get("id") instanceof String) {
                if (((String)gift.get("id")).equals(id)) {
                    result = gifts.get(i);
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when the stored value is missing or not a Double.
     */
    public double getLastFreeGiftTime(String playerId) {
        double result = 0;
        Object obj = api.getCustomValue(playerId, "lastFreeGiftTime");
        if (obj instanceof java.lang.Double) result = (Double)obj;
        return result;
    }

    /**
     * Counts players whose lastFreeGiftTime lies within the last 20 hours, 72000 in GameTimer
     * units. For example, with a current time of 100000 and a last time of 50000, 50000 + 72000 =
     * 122000 > 100000, so that player is counted.
     */
    public int countFreeGiftsAvailable() {
        int result = 0;
        for (SocialManager.PlayerInfo2 playerInfo2 : api.getPlayers()) {
            double lastFreeGiftTime = ((Number)playerInfo2.getValue("lastFreeGiftTime", Double.valueOf(0))).doubleValue();
            boolean invalid = (lastFreeGiftTime + 20.0*3600.0 > GameTimer.getCurrentTime());
            if (invalid) {
                result += 1;
            }
        }
        return result;
    }

    public int getGiftLevel(HashMap<String, Object> data) {
        int levelNum = CommonUtils.toInt(data.get("level"));
        return levelNum;
    }

    /**
     * Checks run in order: a gift level above the player's gives 5009. Only empty-reward gifts
     * then face the per-player 20-hour cooldown (5010) and the limit of 10 recent free gifts
     * (5006). A result of 0 allows sending. For example a level-12 gift at player level 10 returns
     * 5009.
     */
    public int checkSendError(String playerId, HashMap<String, Object> data, int currentPlayerLevel) {
        int levelNum = getGiftLevel(data);
        int result = 0;
        if (levelNum > currentPlayerLevel) {
            result = 5009;
        } else if (isRewardEmpty(data)) {
            if (verbose) {}
            double lastFreeGiftTime = getLastFreeGiftTime(playerId);
            if (lastFreeGiftTime + 20.0*3600.0 > GameTimer.getCurrentTime())
            {
                result = 5010;
            } else if (countFreeGiftsAvailable() >= 10) {
                result = 5006;
            }
        }
        return result;
    }

    /**
     * Server text takes precedence over the code. Codes not listed, including the 0 passed by the
     * callbacks, fall to networkErrorText. The message map is shown through ActionShowMessage.
     */
    public void showGiftError(int errorCode, String errorMessage) {
        HashMap<String, Object> message = new HashMap<>();

        message.put("titleId", "warningTitleText");

        if (errorMessage != null) {
            message.put("text", errorMessage);
        } else {
            String textId;
            switch (errorCode) {
            case 5001:
                textId = "soc_E_GIFT_USER_NOT_FOUND";
                break;
            case 5002:
                textId = "soc_E_SRV_GIFT_USER_IS_NOT_YOUR_FRIEND";
                break;
            case 5003:
                textId = "soc_E_SRV_GIFT_INVALID_GIFT_CODE";
                break;
            case 5004:
                textId = "soc_E_SRV_GIFT_BLOCKED_BY_USER";
                break;
            case 5005:
                textId = "soc_E_SRV_GIFT_BLOCKED_BY_SYS";
                break;
            case 5006:
                textId = "soc_E_SRV_GIFT_TOO_MANY_GIFTS";
                break;
            case 5007:
                textId = "soc_E_GIFT_INVALID_MESSAGE";
                break;
            case 5008:
                textId = "soc_E_GIFT_MESSAGE_TOO_LONG";
                break;
            case 5009:
                textId = "soc_E_unableSendGiftText1";
                break;

            case 5010:
                textId = "soc_E_GIFT_PLAYER_FREEGIFT_PERIOD";
                break;
            default:
                textId = "networkErrorText";
                break;
            }
            message.put("textId", textId);
        }
        EventBus.getInstance().notifyListeners("ActionShowMessage", null, message);
    }

    public void addStoreMapGift(Building building) {
        // No count notification is sent here, unlike removal.
        HashMap<String, Object> data = building.toSaveMap();
        storeMapGifts.add(data);
    }

    public void addReceivedGift(String name) {
        ArrayList<Object> giftsInfo = ServiceLocator.getKeyValueStore().getGiftsInfo();
        // Stays "" when no configured gift has this name; the last matching entry's group wins.
        Object group = "";
        for (int i=0; i<giftsInfo.size(); ++i) {
            HashMap<String, Object> data = (HashMap)giftsInfo.get(i);
            String name1 = (String)data.get("name");
            if (name1.equals(name)) {
                group = data.get("group");
            }
        }
        // A String group bumps one achievement counter "count_<group>_gifts_received" by 1, and a
        // list of Strings bumps one counter per item.
        if (group != null) {
            if (group instanceof String) {
                AchievementManager.getInstance().increaseCounter(1L, "count_" + ((String)group) + "_gifts_received");
            } else if (group instanceof ArrayList) {
                for (String item : (ArrayList<String>)group) {
                    AchievementManager.getInstance().increaseCounter(1L, "count_" + (item) + "_gifts_received");
                }
            }
        }
        for (HashMap<String, Object> data : receivedGifts) {
            if (data.get("name") instanceof String) {
                if (((String)data.get("name")).equals(name)) {
                    int count;
                    if (data.get("count") instanceof Integer) {
                        count = (Integer) data.get("count");
                    } else {
                        // A tally without a valid count is treated as 1, so it becomes 2 here.
                        count = 1;
                    }
                    count++;
                    data.put("count", count);
                    return;
                }
            }
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("count", new Integer(1));

        receivedGifts.add(data);
    }

    private void addResource(String type, int count) {
        ServiceLocator.getUserProfile().getResourceManager().addResource(type, (long) count);
    }

    /**
     * Only the first entry with this name is touched. A count above 1 is decremented, and a count
     * of 1 or a missing count removes the entry. When no name matches, nothing changes.
     */
    public void removeReceivedGift(String name) {
        for (int i = 0; i < receivedGifts.size(); ++i) {
            HashMap<String, Object> data = receivedGifts.get(i);
            if (data.containsKey("name")) {
                if (data.get("name") instanceof String) {
                    if (((String)data.get("name")).equals(name)) {
                        int count;
                        if (data.get("count") instanceof Integer) {
                            count = (Integer) data.get("count");
                        } else {
                            count = 1;
                        }
                        if (count > 1) {
                            count--;
                            data.put("count", count);
                        } else {
                            receivedGifts.remove(i);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Picks one send-back gift uniformly at random and returns its name; returns null, after
     * logging, when the list is missing or empty.
     */
    private String pickGiftSendBack() {
        String giftType = null;
        ArrayList<Object> giftsSendBack = ServiceLocator.getKeyValueStore().getGiftsSendBack();
        if (giftsSendBack == null || giftsSendBack.size() == 0) {
            android.util.Log.e("", "no giftsSendBack");
        } else {
            int size = giftsSendBack.size();
            int random = new Random().nextInt(size);
            HashMap data = (HashMap) giftsSendBack.get(random);
            giftType = (String) data.get("name");
        }
        return giftType;
    }

    public void takeGift(String playerId) { // действие по подарку

        // Only the first gift whose id equals playerId is handled; the loop always breaks after
        // it.
        for (HashMap<String, Object> data : gifts) {
            String id = null;
            if (data.get("id") instanceof String) {
                id = (String)data.get("id");
            }
            if (id == null || !id.equals(playerId)) {
                continue;
            }
            data.put("isTaken", new Boolean(true));
            String giftCode = (String)data.get("giftCode");
            ArrayList<Object> giftInKeyValueStore;
            // A send-back gift is swapped for a random concrete gift name and looked up in the
            // send-back list instead of the gift info list.
            if (giftCode.equals("gift_send_back")) {
                giftCode = pickGiftSendBack();
                giftInKeyValueStore = ServiceLocator.getKeyValueStore().getGiftsSendBack();
            } else {
                giftInKeyValueStore = ServiceLocator.getKeyValueStore().getGiftsInfo();
            }

            if (giftInKeyValueStore == null || giftInKeyValueStore.size() == 0) {
                android.util.Log.e("", "no giftsSendBack");
                // Leaving here skips removeGift, so the gift stays in the list marked taken and
                // removeTakenGift can clear it later.
                break;
            }

            HashMap giftFromKeyValueStore = null;
            boolean alive = false;
            for (int i=0; i<giftInKeyValueStore.size(); ++i) {
                HashMap gift4 = (HashMap)giftInKeyValueStore.get(i);
                String giftCode2 = (String)gift4.get("name");
                if (giftCode2.equals(giftCode)) {
                    alive = true;
                    giftFromKeyValueStore = gift4;
                }
            }
            // A gift code with no configuration entry or no "type" is still removed, but without
            // any reward.
            if (alive && giftFromKeyValueStore != null && giftFromKeyValueStore.containsKey("type")) {
                String type = (String) giftFromKeyValueStore.get("type");
                if (type.equals("resources")) {
                    int count = ((Number) giftFromKeyValueStore.get("count")).intValue();
                    // The resource added is named by the gift code itself, with the configured
                    // count.
                    addResource(giftCode, count);
                }
                if (type.equals("building")) {
                    addReceivedGift(giftCode);
                }
            }
            removeGift(playerId);
            break;
        }
    }

    public ArrayList<HashMap<String, Object>> getReceivedGifts() {
        return receivedGifts;
    }

    public ArrayList<HashMap<String, Object>> getStoreMapGifts() {
        return storeMapGifts;
    }

    /**
     * Removes only the first gift with this id; gifts without a String id never match.
     */
    public void removeGift(String playerId) {
        for (int i = 0; i < gifts.size(); ++i) {
            HashMap<String, Object> gift = gifts.get(i);
            String id = null;
            if (gift.get("id") instanceof String) {
                id = (String)gift.get("id");
            }
            if (id == null || !id.equals(playerId)) continue;
            gifts.remove(i);
            break;
        }
    }

    /**
     * Removes at most one taken gift per call, the first one found.
     */
    public void removeTakenGift() {
        if (gifts == null) return;
        for (int i = 0; i < gifts.size(); ++i) {
            HashMap<String,Object> gift = gifts.get(i);
            boolean isTaken = false;
            if (gift.get("isTaken") instanceof Boolean) {
                isTaken = ((Boolean) gift.get("isTaken")).booleanValue();
            }
            if (isTaken) {
                gifts.remove(i);
                break;
            }
        }
    }

    /**
     * gifts and storeMapGifts take the lists from data by reference. Received tallies replace the
     * current ones only when those are empty; otherwise the restored entries are appended as
     * separate rows. Transaction attempts are restored only while online.
     */
    public void restore(HashMap<String, Object> data) {
        Object object = data.get("gifts");
        if (object instanceof ArrayList) {
            gifts = (ArrayList<HashMap<String, Object>>)object;
        }
        Object object2 = data.get("store_gifts");
        if (object2 instanceof ArrayList) {
            if (receivedGifts.size() == 0) {
                receivedGifts = (ArrayList<HashMap<String, Object>>)object2;
            } else {
                for (int i=0; i<((ArrayList)object2).size(); ++i) {
                    ((ArrayList)receivedGifts).add(((ArrayList)object2).get(i));
                }
                CounterManager.getInstance().set(1L, "game_counter_forbidden_cells_cleaned");
            }
        }

        if (data.containsKey("mStoreMapGifts")) {
            // The value is cast without a type check, so a non-list value throws
            // ClassCastException.
            storeMapGifts = (ArrayList<HashMap<String, Object>>)data.get("mStoreMapGifts");
        }

        if( isOnline() && data.containsKey("giftTransaction") && data.get("giftTransaction") instanceof HashMap) {
            transactions.restoreAttempts((HashMap<String, Object>)data.get("giftTransaction"));
        }
        android.util.Log.e("GiftManager", "_gifts.size() = " + gifts.size());
        EventBus.getInstance().notifyListeners("NotificationGiftCountChanged", null, null);
    }

    public ArrayList<HashMap<String, Object>> getGiftList() {
        return gifts;
    }

    public ArrayList<HashMap<String, Object>> getReceivedGiftList()
    {
        return receivedGifts;
    }

    public ArrayList<HashMap<String, Object>> getStoreMapGiftList()
    {
        return storeMapGifts;
    }

    /**
     * All three lists are replaced with new objects; only gifts and receivedGifts are cleared
     * first. Clearing the pending id makes later place events do nothing.
     */
    public void reset() {
        if (gifts != null) {
            gifts.clear();
        }
        if (receivedGifts != null) {
            receivedGifts.clear();
        }
        gifts = new ArrayList<>();
        receivedGifts = new ArrayList<>();
        storeMapGifts = new ArrayList<>();
        pendingBuildingId = null;
        EventBus.getInstance().notifyListeners("NotificationGiftCountChanged", null, null);
    }

    // Adds new gifts until the first one that is already known; the rest is skipped.
    protected void mergeGifts(ArrayList<HashMap<String, Object>> newGifts) {
        for (HashMap<String, Object> hashMap : newGifts) {
            boolean found = false;
            final Iterator<HashMap<String, Object>> iterator2 = gifts.iterator();
            while (iterator2.hasNext()) {
                HashMap<String, Object> sent = iterator2.next();
                // A new gift without a String id never matches and is always added. For example,
                // existing ids [a, b] and new [c, d, a, e] append c and d, stop at a and drop e.
                if (hashMap.get("id") instanceof String && sent.get("id") instanceof String) {
                    if (((String)hashMap.get("id")).equals((String)sent.get("id"))) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                gifts.add(hashMap);
            } else {
                break;
            }
        }
    }

    /**
     * Returns 0 when no tally has this name and 1 when the tally has no Integer count.
     */
    public int getReceivedCount(String name) {
        for (HashMap<String, Object> hashMap : receivedGifts) {
            if (hashMap.get("name") instanceof String) {
                if (((String)hashMap.get("name")).equals(name)) {
                    return hashMap.get("count") instanceof Integer ? (Integer)hashMap.get("count") : 1;
                }
            }
        }
        return 0;
    }

    /**
     * Validates locally first. A rejection shows the mapped popup and calls delegate.onFailure
     * without contacting the server. An accepted gift sends giftAdd, and GiftSendCallback reports
     * the outcome and feeds the transaction manager.
     */
    public void sendGift(final String playerId, final String giftCode, final SocialManager.Callback delegate) {
        HashMap<String,Object> params = ServiceLocator.getKeyValueStore().getGiftInfo(giftCode);
        int currentPlayerLevel = ServiceLocator.getUserProfile().getLevel();
        int error = checkSendError(playerId, params, currentPlayerLevel);
        if (error == 0) {
            String ver = "";
            try {
                ver = org.cocos2d.h.c.a.getPackageManager().getPackageInfo(org.cocos2d.h.c.a.getPackageName(), 0).versionName;
            }
            catch (Exception ignored) {}
            String url = String.format("giftAdd&uid=%s&giftCode=%s&", playerId, giftCode);
            GiftSendCallback callback = new GiftSendCallback(this, Objects.requireNonNull(api), false, delegate);
            api.sendRequest(url, callback);
        } else {
            showGiftError(error, null);
            if (delegate != null) {
                delegate.onFailure();
            }
        }
    }

    /**
     * Any exception, including the null NetworkInfo Android returns when no network is active,
     * counts as offline.
     */
    public boolean isOnline() {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager)org.cocos2d.h.c.h().b().getSystemService("connectivity");
            return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        catch (Exception e) {
            return false;
        }
    }

}
