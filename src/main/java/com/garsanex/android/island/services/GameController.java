/*
 * Declares the game-wide facade that the rest of the program calls through. It covers int stats
 * such as energy, health, lives, score, money, gems and experience, each with a getter and a
 * setter; level has only a getter. It adds float view and audio settings, and menu, shop, pause,
 * music, save and load controls. Accessors hand out the island map, activity, request queue, save
 * manager, cheat detector, chest manager and other subsystems. Settings, state, profiles and
 * offers come back as string-keyed HashMaps.
 */
package com.garsanex.android.island.services;

import android.app.Activity;

import com.garsanex.android.common.CheatDetector;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.network.server.SocialManager;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.requests.RequestQueue;
import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.bonus2.ConfiguredBonus;
import com.garsanex.android.island.building2.ChestManager;
import com.garsanex.android.island.building2.ExpandLabel;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.treasure.TreasureMapManager;

import java.util.HashMap;

public interface GameController {

    /**
     * Callback type registered through addListener; its one method receives a NotificationHelper.
     */
    interface Listener {
        void onNotify(NotificationHelper ctx);
    }

    void setEnergy(int v);

    void setHealth(int v);

    void setLives(int v);

    void setScore(int v);

    void setTitle(String text);

    void setSubtitle(String text);

    void hideMenu();

    void showMenu();

    void pauseGame();

    void resumeGame();

    void clearBoard();

    void hideRect();

    void clearEffects();

    void reloadAssets(int unload);

    /**
     * Takes three ints in a fixed order: a wave index, a kind and a delta.
     */
    void addBonus(int waveIdx, int kind, int delta);

    void resetGame();

    void showDialog();

    void restartGame();

    void endGame();

    /**
     * The returned map is keyed by String and holds ConfiguredBonus values; setBuildings below
     * replaces it with a map of the same shape.
     */
    HashMap<String, ConfiguredBonus> getBuildings();

    boolean isReady();

    void setFlag(boolean d, Object base);

    void clearAll();

    boolean isPaused();

    boolean isActive();

    HashMap<String, Object> getHistoryMap();

    boolean isLoaded();

    boolean isUnlocked(int index);

    boolean isMuted();

    boolean isInRange(int power, int phase);

    boolean hasItem(int currency);

    boolean isRunning();

    void clearScreen();

    void setVisible(boolean visible);

    void refreshView();

    HashMap<String, Object> getConfigMap();

    void setBuildings(HashMap<String, ConfiguredBonus> buildings);

    int getEnergy();

    int getHealth();

    int getLives();

    int getScore();

    int getLevel();

    int getMoney();

    int getGems();

    int getExperience();

    float getScale();

    float getZoom();

    float getVolume();

    float getMusicVolume();

    String getTitle();

    String getSubtitle();

    String getLanguage();

    String getVersionName();

    void setScale(float scale);

    void setZoom(float zoom);

    void setVolume(float volume);

    void setMapTouchLayer(MapTouchLayer layer);

    /**
     * Hands a Runnable to the implementation; when and on which thread it runs is the
     * implementation's choice.
     */
    void post(Runnable runnable);

    void addSocialRequest(String name, int type, SocialManager manager);

    /**
     * Listeners are registered under a caller-chosen string name, with a Listener as defined
     * above.
     */
    void addListener(String name, Listener listener);

    void setValue(String key, Object value);

    /**
     * Takes category, action, a long value, label and one extra string, in that order.
     */
    void trackEvent(String category, String action, long value, String label, String extra);

    boolean hasResources(HashMap<String, Object> resources, int count);

    IslandMap getIslandMap();

    Activity getActivity();

    TreasureMapManager getTreasureMapManager();

    RequestQueue getRequestQueue();

    void saveGame();

    void loadGame();

    void showShop();

    void hideShop();

    void updateHud();

    void closePopups();

    void startMusic();

    void stopMusic();

    void reloadMap();

    void showLoading();

    void setMuted(boolean muted);

    void setPaused(boolean paused);

    void setSoundEnabled(boolean enabled);

    boolean hasKey(String key);

    void showMessage(String text);

    void setLanguage(String language);

    int getCount(String key);

    /**
     * Returns the common package's SaveManager, a different type from the SaveManager interface
     * declared in this package.
     */
    SaveManager getSaveManager();

    CheatDetector getCheatDetector();

    ChestManager getChestManager();

    /**
     * Looks up one level's configuration by its int level number and returns it as a string-keyed
     * map.
     */
    HashMap<String, Object> getLevelConfig(int level);

    ExpandLabel getExpandLabel();

    HashMap<String, Object> getSettings();

    void setMoney(int v);

    void setGems(int v);

    void setExperience(int v);

    void setTutorialStep(int step);

    boolean isOnline();

    boolean isTutorialActive();

    boolean isSoundEnabled();

    HashMap<String, HashMap<String, Object>> getProfiles();

    HashMap<String, Object> getState();

    HashMap<String, HashMap<String, Object>> getOffers();
}
