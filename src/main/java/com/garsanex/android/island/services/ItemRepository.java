/*
 * Declares a store of GameEvent items. Each item is added with a type, a key, an expiry time in
 * Unix units, days left, a reward flag, an owner id and a metadata map, optionally with extras and
 * a player-owned flag. Items are read back by numeric id, key, position or type, counted by a type
 * string, and removed per type.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.events.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;

public interface ItemRepository {
    void addItem(int type, String key, long expiryUnix, int daysLeft, boolean reward,
                 String ownerId, HashMap<String, Object> metadata);

    void addItemWithExtras(int type, String key, long expiryUnix, int daysLeft,
                           boolean reward, String ownerId, HashMap<String, Object> metadata,
                           HashMap<String, Object> extra, boolean playerOwned);

    void storeItem(GameEvent item);

    void removeItemsOfType(int type);

    void setItemFlag(int id, boolean playerOwned);

    ArrayList<GameEvent> findItems(String type, boolean needActivation);

    ArrayList<GameEvent> getItemsByType(int type);

    int countItems(String type);

    GameEvent getItemById(int id);

    GameEvent getItemByName(String key);

    GameEvent findItemByKey(String key);

    GameEvent getItemAt(int n);

    void reset();

    void clearSlot(int type);
}
