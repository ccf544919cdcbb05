/*
 * Collects currency accrual amounts grouped by currency name and turns them into JSON. Each
 * currency maps to a list of CurrencyAccrualData. addEntry folds another metric's lists into this
 * one, and entries whose amount and timestamp both match collapse into one entry with a raised
 * count. size counts the stored entries across all currencies. toJSON writes one object per
 * currency with its entries, giving each amount multiplied by its count.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {

    private static final long serialVersionUID = 5L;

    /**
     * Keyed by the raw currency name, which is encoded only in toJSON. Only the two-argument
     * constructor creates this map.
     */
    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> accrualsByName;

    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    /**
     * Starts the metric with a single currency that holds one accrual entry.
     */
    public CurrencyAccrualMetric(final float accrual, final String currencyName) {
        super("Currency Accrual", "ca");
        accrualsByName = new HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>>();
        accrualsByName.put(currencyName, new CopyOnWriteArrayList<CurrencyAccrualData>());
        accrualsByName.get(currencyName).add(new CurrencyAccrualData(accrual));
    }

    @Override
    public final boolean addEntry(final CurrencyAccrualMetric additionalMetric) {
        if (additionalMetric != null) {
            for (final Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyEntry : additionalMetric.accrualsByName.entrySet()) {
                final String currencyName = currencyEntry.getKey();
                // A currency not yet present takes all of the incoming entries as they are, with
                // no duplicate check inside that list.
                if (accrualsByName.get(currencyName) == null) {
                    accrualsByName.put(currencyName, new CopyOnWriteArrayList<CurrencyAccrualData>());
                    accrualsByName.get(currencyName).addAll(currencyEntry.getValue());
                    continue;
                }

                // For a known currency, each incoming entry is matched against the existing ones
                // by exact float amount and timestamp equality. A match raises the count of the
                // existing entry instead of adding a row, so two accruals of 5.0 at the same
                // timestamp become one entry.
                for (final CurrencyAccrualData currencyRecord : currencyEntry.getValue()) {
                    boolean exist = false;
                    for (final CurrencyAccrualData data : accrualsByName.get(currencyName)) {
                        if (data.getAmount() == currencyRecord.getAmount() && data.getTimestamp() == currencyRecord.getTimestamp()) {
                            data.increment();
                            exist = true;
                            break;
                        }
                    }

                    // Unmatched entries are appended, and the incoming object itself is stored, so
                    // the other metric now shares it.
                    if (!exist) {
                        accrualsByName.get(currencyName).add(currencyRecord);
                    }
                }
            }
        }
        // The result is false whether or not anything was merged.
        return false;
    }

    @Override
    public final int size() {
        int size = 0;
        for (final Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyEntry : accrualsByName.entrySet()) {
            size += currencyEntry.getValue().size();
        }
        return size;
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            final JSONArray entries = new JSONArray();

            for (final Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyEntry : accrualsByName.entrySet()) {
                final JSONObject currencyInfo = new JSONObject();
                JSONArray currencyData = new JSONArray();
                currencyInfo.put("name", AppInfoHelper.encode(currencyEntry.getKey(), "UTF-8"));
                for (final CurrencyAccrualData data : currencyEntry.getValue()) {
                    JSONObject currency = new JSONObject();
                    // The stored amount is per occurrence, so the total is amount times count: an
                    // entry of 2.5 with count 4 is written as 10.0.
                    currency.put("amount", data.getAmount() * data.getCount());
                    currency.put("timestamp", data.getTimestamp());
                    currency.put("count", data.getCount());
                    currencyData.put(currency);
                }
                currencyInfo.put("entries", currencyData);
                entries.put(currencyInfo);
            }
            result.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
