/*
 * Declares one lookup from a string key to an untyped Object, which callers must cast.
 */
package com.garsanex.android.island.services;

public interface SettingsReader {
    Object getSetting(String key);
}
