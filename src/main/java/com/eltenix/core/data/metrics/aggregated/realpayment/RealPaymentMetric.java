/*
 * Groups real-payment records by entry name and turns them into one JSON object for reporting. The
 * constructor starts the map with a single record under its entry name. addEntry merges another
 * metric's lists into this one, size counts records across all names, and toJSON writes one object
 * per name holding its records. The result has the shape {"entries":[{"name":...,
 * "entries":[{"orderId","price","currencyCode","timestamp"}]}]}.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {

    /**
     * Maps each entry name to its records. The map itself is a plain HashMap; only the per-name
     * lists are copy-on-write, so iterating a list while it is appended to does not throw.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> entries = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();

    public RealPaymentMetric(String entryName, String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
    	super("Real payment", "rp");
    	entries.put(entryName, new CopyOnWriteArrayList<RealPaymentData>());
    	entries.get(entryName).add(new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode));
    }

    @Override
    public final boolean addEntry(RealPaymentMetric dumpableClass) {
    	if(dumpableClass != null){
    		Iterator<Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>>> iterator = dumpableClass.entries.entrySet().iterator();
    		while(iterator.hasNext()){
    			Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> entry = iterator.next();
    			String entryName = entry.getKey();
    			if(entries.get(entryName) == null){
    				entries.put(entryName, new CopyOnWriteArrayList<RealPaymentData>());
    			}
    			// Appends rather than replaces, so merging "a"→[p1] into "a"→[p2] gives [p2, p1],
    			// and duplicates are kept.
    			entries.get(entryName).addAll(entry.getValue());
    		}
    	}
        return false;
    }

    @Override
    public final int size() {
    	// Counts records, not names: two names holding 2 and 3 records give 5.
    	int size = 0;
    	for(CopyOnWriteArrayList<RealPaymentData> array : entries.values())
    		size += array.size();
    	return size;
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject realPaymentObject = new JSONObject();
        try {
        	JSONArray entriesArray = new JSONArray();        	
        	Iterator<Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>>> itEntries = entries.entrySet().iterator();            
            while(itEntries.hasNext()){ 
            	Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> elem = itEntries.next();
            	
            	JSONObject entryObj = new JSONObject();
            	// Only the name is encoded here; the record fields were already encoded when each
            	// RealPaymentData was built.
            	entryObj.put("name", AppInfoHelper.encode(elem.getKey(), "UTF-8"));
            	
    	        JSONArray purchasesArray = new JSONArray();
    
    	        for ( RealPaymentData entry : elem.getValue() ) {
    	            JSONObject o = new JSONObject();
    	            o.put("orderId", entry.getPaymentId());
    	            o.put("price", entry.getInAppPrice());
    	            o.put("currencyCode", entry.getInAppCurrencyISOCode());
    	            o.put("timestamp", entry.getTimestamp());
    	            purchasesArray.put(o);
    	        }
    	        
    	        entryObj.put("entries", purchasesArray);
    	        entriesArray.put(entryObj);
            }
            
            realPaymentObject.put("entries", entriesArray);
        } catch (Exception e){
            // On a JSON error, the object is still returned, possibly without its "entries" key.
            e.printStackTrace();
        }
        return realPaymentObject;
    }
}
