/*
 * Declares the player profile: login state and identity strings, many long time fields with
 * getters and setters, int and string fields addressed by key, and per-index records, timestamps
 * and durations. Incoming data arrives as a list or a map through applyList and applyMap, which
 * return a boolean, and outgoing data leaves through storeList and storeMap. It hands out pack,
 * gift box, resource, blueprint, buff and boss managers. Lifecycle calls cover init with an
 * Android Context, load, save, sync, refresh, flush, logout and clearing.
 */
package com.garsanex.android.island.services;

import android.content.Context;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.island.BuffManager;
import com.garsanex.android.island.GiftBoxManager;
import com.garsanex.android.island.PackManager;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.boss.BossManager;

import java.util.ArrayList;
import java.util.HashMap;

public interface UserProfile {
    boolean isLoggedIn();

    PackManager getPackManager();

    String getToken();

    String getName();

    String getEmail();

    String getAvatarUrl();

    int getVersion();

    HashMap<String, Object> getAttributes();

    long getLastLogin();

    boolean isNewUser();

    /**
     * getRank is overloaded: this form takes no argument, and the other form takes a long index.
     */
    int getRank();

    boolean isPremium();

    /**
     * getLegacyId is the only member marked deprecated here, so the compiler warns at each of its
     * call sites.
     */
    @Deprecated
    long getLegacyId();

    int getState();

    long getLastSync();

    /**
     * isSynced, isExpired, isOldEnough, isRecent and isOld each test a single long timestamp and
     * return a boolean.
     */
    boolean isSynced(long timestamp);

    boolean isExpired(long timestamp);

    boolean isOldEnough(long timestamp);

    boolean isRecent(long timestamp);

    boolean isOld(long timestamp);

    void logout();

    void clearAll();

    int getRank(long index);

    void refresh();

    void sync();

    void resetSession();

    void saveProfile();

    void loadProfile();

    void clearProfile();

    void resetCache();

    void flush();

    void reload();

    GiftBoxManager getGiftBoxManager();

    int getIntField(String key);

    int getFlags(String key);

    int getCountOf(String key);

    int getIndexOf(String key);

    long getRecordAt(int index);

    long getTimestampAt(int index);

    long getDurationAt(int index);

    void setFieldAt(int offset, String value);

    void setLastLogin(long ts);

    void setDeadline(long value);

    void setTimestamp(long value);

    void setCreatedAt(long value);

    void setRecordTime(long value);

    void markSeen(long now);

    void setTimeFlag(long value, boolean f);

    void setTimestampFlag(long value, boolean f);

    void init(Context ctx);

    void setIntField(String key, int value);

    void setActive(boolean active);

    void setEnabled(boolean enabled);

    void setPremium(boolean value);

    void setAutoSave(boolean value);

    /**
     * Takes a list of string-keyed maps; storeList below takes the same shape but returns nothing.
     */
    boolean applyList(ArrayList<HashMap<String, Object>> data);

    void storeList(ArrayList<HashMap<String, Object>> data);

    boolean applyMap(HashMap<String, Object> data);

    /**
     * Overload of applyMap that adds a forceFullSave flag to the same map argument.
     */
    boolean applyMap(HashMap<String, Object> data, boolean forceFullSave);

    void storeMap(HashMap<String, Object> response);

    boolean validateMap(HashMap<String, Object> data);

    /**
     * Takes a character index and a string to compare at that position.
     */
    boolean matchesField(int charIndex, String c);

    boolean matchesIntField(String base, int rate);

    boolean hasIntField(String tag, int flag);

    long getSessionTime();

    long getBestTime();

    long getPlayTime();

    long getTimestamp();

    long getCreatedAt();

    long getMaxTime();

    long getWaitTime();

    long getSaveTime();

    long getLongField(String key);

    String getStringField(String key);

    void removeKey(String key);

    void clearKey(String key);

    void setName(String name);

    void addKey(String key);

    void markKey(String key);

    float getRatio();

    void setLevelAt(int value);

    void setRank(int value);

    /**
     * Both getIds and getIdList return lists of boxed Integer.
     */
    ArrayList<Integer> getIds();

    ArrayList<Integer> getIdList();

    ResourceManager getResourceManager();

    BlueprintManager getBlueprintManager();

    BuffManager getBuffManager();

    BossManager getBossManager();
}
