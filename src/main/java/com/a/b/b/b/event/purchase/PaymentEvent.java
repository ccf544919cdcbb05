/*
 * Collects real-money purchases grouped by item ID, each ID mapping to a CopyOnWriteArrayList of
 * PurchaseEntry records. A new event starts with one entry. isDuplicate folds another
 * PaymentEvent's entries into this one through merge and still returns false. toJson writes an
 * entries array with one object per item, and getValue counts purchase entries across all items.
 */
package com.a.b.b.b.event.purchase;

import com.ixredor.sdk.model.tracking.Event;
import com.a.b.b.b.event.Metric;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentEvent extends Metric {
    /**
     * Raw map from item ID to a list of PurchaseEntry; values are cast at each use.
     */
    private HashMap entries = new HashMap<>();

    public PaymentEvent(String itemID, String orderid, float price, String currencyCode) {
        super("Real payment", "rp");
        // Creates a new list for the item, so a new event holds exactly one entry.
        this.entries.put(itemID, new CopyOnWriteArrayList<>());
        ((CopyOnWriteArrayList) this.entries.get(itemID)).add(new PurchaseEntry(orderid, price, currencyCode));
    }

    /**
     * Appends each of the other event's entry lists to the matching list here, creating lists for
     * new item IDs; for example, merging {A:[p1]} into {A:[p0], B:[q0]} gives {A:[p0,p1], B:[q0]}.
     * A null argument changes nothing, and the result is always false.
     */
    public boolean merge(PaymentEvent paymentEvent) {
        if (paymentEvent != null) {
            Iterator it = paymentEvent.entries.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String itemId = (String) entry.getKey();
                if (this.entries.get(itemId) == null) {
                    this.entries.put(itemId, new CopyOnWriteArrayList<>());
                }
                ((CopyOnWriteArrayList) this.entries.get(itemId)).addAll((Collection) entry.getValue());
            }
        }
        return false;
    }

    @Override
    public boolean isDuplicate(Event e) {
        // Casts without a type check, so passing an event that is not a PaymentEvent throws
        // ClassCastException.
        return merge((PaymentEvent) e);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonEntries = new JSONArray();
            // Items appear in HashMap iteration order, which is not specified.
            for (Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
                String id = (String) entry.getKey();
                JSONObject jsonItemEntry = new JSONObject();
                jsonItemEntry.put("name", id);
                JSONArray entries = new JSONArray();
                for (PurchaseEntry pe : (CopyOnWriteArrayList<PurchaseEntry>) entry.getValue()) {
                    JSONObject jsonEntry = new JSONObject();
                    jsonEntry.put("orderId", pe.getOrderId());
                    jsonEntry.put("price", pe.getPrice());
                    jsonEntry.put("currencyCode", pe.getCurrencyCode());
                    jsonEntry.put("timestamp", pe.getTimestamp());
                    entries.put(jsonEntry);
                }
                jsonItemEntry.put("entries", entries);
                jsonEntries.put(jsonItemEntry);
            }
            json.put("entries", jsonEntries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int getValue() {
        int totalEntries = 0;
        for (CopyOnWriteArrayList secondList : (Collection<CopyOnWriteArrayList>) this.entries.values()) {
            totalEntries += secondList.size();
        }
        return totalEntries;
    }
}
