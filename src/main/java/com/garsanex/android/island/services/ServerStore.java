/*
 * Declares storage of string-keyed records. Lookups return record lists, text, indexes, counts and
 * levels. Change lists are written through saveBatch, saveBatchAt with a long session, updateBatch
 * and deleteBatch. RewardItem objects are saved, removed and listed per BonusTable, optionally
 * filtered by a string. applyUpdate takes a version map together with a BonusCallback.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.bonus2.BonusCallback;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;

import java.util.ArrayList;
import java.util.HashMap;

public interface ServerStore {
    ArrayList<HashMap<String, Object>> loadRecords(String changeSlot);
    String loadText(String id);
    int lookupIndex(String status, String id);
    int countRecords(String id);
    int findRecordIndex(String status, Object id);
    int readLevel(String changeSlot);
    int readCount(String country);
    void putValue(String property, Object value);
    void saveBatchAt(ArrayList<Object> newChangeList, long session);
    void saveBatch(ArrayList<Object> newChangeList);
    void updateBatch(ArrayList<Object> newChangeList);
    void deleteBatch(ArrayList<Object> newChangeList);
    void applyUpdate(HashMap<String, Object> version, BonusCallback delegate);
    void saveItem(RewardItem item);
    void removeRecord(String changeItem);
    void removeItems(ArrayList<RewardItem> records);
    ArrayList<RewardItem> listItemsIn(BonusTable bonusTable, String filterString);
    ArrayList<RewardItem> listItems(BonusTable bonusTable);
}
