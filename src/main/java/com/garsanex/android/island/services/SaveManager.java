/*
 * Declares named saves, optionally with a flag and a field list, plus a saving check, dispatch of
 * a list and byte writes at an offset.
 */
package com.garsanex.android.island.services;

import java.util.ArrayList;

public interface SaveManager {
    boolean isSaving();

    void save(String name);

    void saveWithFlag(String name, boolean flag);

    void saveWithFields(String name, boolean flag, ArrayList<String> fields);

    void dispatchAll(ArrayList<Object> target);
    void writeBytes(int offset, byte[] data);
}
