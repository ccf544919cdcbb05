/*
 * Declares a store of named state values. They are read as ints with a default, as ratios and
 * scales between two keys, and as dimensions and int ranges. It can also apply a source map
 * through a BonusCallback, restore by resource id, load an Enchant profile from a path, align a
 * raw seconds count, and check and apply effects on a Building.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.bonus2.BonusCallback;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.enchant.Enchant;

import java.util.ArrayList;
import java.util.HashMap;

public interface StateStore {
    void applyState(HashMap<String, Object> source, BonusCallback callback, boolean flag);

    void restore(Object resourceId);

    void setState(String key, Object value);

    int getStateValue(String key, Object defaultValue);

    double getRatio(String first, String second);

    double getScale(String first, String second);

    int[] getDimensions();

    int[] getRange(String rangeId, String index);

    int getIndex(String componentClass, String status);

    ArrayList<String> listKeys(String query);

    Enchant loadProfile(String resourcePath);

    long alignTime(long rawSeconds);

    boolean canApply(Building building, String typeName);

    void applyEffect(Building building, String snapshotName, int offset);
}
