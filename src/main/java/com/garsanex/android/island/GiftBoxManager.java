/*
 * Keeps the player's gift boxes by id, saves and restores them as nested maps, and fires
 * "NotificationGiftBoxChanged" when they change. Box settings come from the "gift_box" settings
 * section. A box's "marathon_buffs" list feeds pickBuff, which chooses a buff from the game
 * controller's marathon buff index and time. A "NotifyBuffComplete" listener removes in-use
 * marathon boxes whose current buff matches the completed one. The constructor reads the user
 * profile from ServiceLocator, so the profile must already exist.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class GiftBoxManager {

    private HashMap<String, GiftBoxItem> boxes;
    private BuffManager buffManager;

    public GiftBoxManager() {
        boxes = new HashMap<String, GiftBoxItem>();
        buffManager = ServiceLocator.getUserProfile().getBuffManager();

        // buffCompleteListener is already set here, because field initializers run before the
        // constructor body.
        EventBus.getInstance().addListener(buffCompleteListener);
    }

    /**
     * Removing an unknown id changes nothing, but it still notifies when notify is true.
     */
    public void removeBox(String boxId, boolean notify) {
        boxes.remove(boxId);
        if (notify) {
            notifyChanged();
        }
    }

    public void reset() {
        boxes = new HashMap<String, GiftBoxItem>();
        notifyChanged();
    }

    public HashMap<String, GiftBoxItem> getBoxes() {
        return boxes;
    }

    public GiftBoxItem getBox(String boxId) {
        return boxes.get(boxId);
    }

    EventListener buffCompleteListener =
            new EventListener("NotifyBuffComplete") {
                @Override
                public void onEvent(Object sender, Object arg) {
                    String buffName = (String)arg;

                    // Iterates over a copy of the keys because removeBox changes boxes inside the
                    // loop, which would otherwise throw ConcurrentModificationException.
                    for (String boxId : new ArrayList<String>(boxes.keySet())) {
                        GiftBoxItem box = boxes.get(boxId);
                        // Only boxes in use (status 1) with a non-empty marathon buff list can
                        // match.
                        if (box.getStatus() != 1 || !hasMarathonBuffs(boxId)) {
                            continue;
                        }
                        String buff = box.getBuffName();
                        if (buff.equals(buffName)) {
                            removeBox(boxId, true);
                            Log.d("GiftBox", "remove box=" + boxId + "with buff=" + buff);
                        }
                    }
                }
            };

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> state = new HashMap<String, Object>();

        for (String boxId : boxes.keySet()) {
            GiftBoxItem item = boxes.get(boxId);
            state.put(boxId, item.toMap());
        }

        return state;
    }

    public void addBox(String boxId) {
        GiftBoxItem box = new GiftBoxItem(boxId);
        // Adding an id that already exists replaces that box with a new one at status 0.
        boxes.put(boxId, box);

        notifyChanged();
    }

    /**
     * Marathon boxes in use are only restored while their buff is still active; the others are dropped.
     * Listeners are notified only if at least one box was kept.
     */
    public void loadBoxes(HashMap<String, Object> state) {
        // boxes is not cleared first, so loaded entries merge over existing ones, and the size
        // check below also counts boxes that were already present.
        for (String boxId : state.keySet()) {
            GiftBoxItem item = new GiftBoxItem((HashMap<String, Object>) state.get(boxId));
            if (item.getStatus() == 1 && hasMarathonBuffs(boxId)) {
                // check if buff is active
                String buff = item.getBuffName();
                if (ServiceLocator.getUserProfile().getBuffManager().hasActiveBuff(buff)) {
                    boxes.put(boxId, item);
                }
            } else {
                boxes.put(boxId, item);
            }
        }

        if (boxes.size() > 0) {
            notifyChanged();
        }
    }

    public static HashMap<String, Object> getBoxData(String boxId) {
        HashMap<String, Object> giftBoxSettings = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSection("gift_box");

        // Returns null for an id missing from the section.
        return (HashMap<String, Object>) giftBoxSettings.get(boxId);
    }

    /**
     * Gives an empty list when the box has no settings, but null when the settings lack
     * "marathon_buffs".
     */
    public static ArrayList<String> getMarathonBuffs(String boxId) {
        ArrayList<String> result = new ArrayList<String>();
        HashMap<String, Object> data = getBoxData(boxId);
        if (data != null)
            result = (ArrayList<String>) data.get("marathon_buffs");
        return result;
    }

    private static boolean hasMarathonBuffs(String boxId) {
        ArrayList<String> buffs = getMarathonBuffs(boxId);
        return buffs != null && !buffs.isEmpty();
    }

    public static String getBoxType(String boxId) {
        HashMap<String, Object> data = getBoxData(boxId);
        return (String) data.get("type");
    }

    /**
     * Sent with null sender and null argument.
     */
    public void notifyChanged() {
        EventBus.getInstance().notifyListeners("NotificationGiftBoxChanged", null, null);
    }

    /**
     * Needs a non-empty marathon buff list, since its size is the divisor. A negative index is
     * clamped to 0 and then wrapped by the list size; with three buffs, index 4 picks buff 1. With
     * recursive set, the index can move one step further and wrap, so 2 becomes 0.
     */
    public String pickBuff(String boxId, boolean recursive) {

        int index = 0;

        int buffTime = ServiceLocator.getGameController().getMarathonBuffTime();
        int buffIndex = ServiceLocator.getGameController().getMarathonBuffIndex();

        if (buffIndex < 0)
            buffIndex = 0;

        index = buffIndex % getMarathonBuffs(boxId).size();

        if ((recursive))
        {
            String buffId = getMarathonBuffs(boxId).get(index);

            // move on to the next buff if this one would run past the 48-hour window
            if ((buffTime + 48 * 3600 -ServiceLocator.getUserProfile().getBuffManager().getBuffDuration(buffId)) < GameTimer.getCurrentTime())
            {
                index++;

                if (index < 0)
                    index = 0;

                index = index % getMarathonBuffs(boxId).size();
            }
        }

        return getMarathonBuffs(boxId).get(index);
    }
}
