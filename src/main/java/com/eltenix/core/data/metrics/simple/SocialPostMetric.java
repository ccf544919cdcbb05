/*
 * Records one social network post with the network name, a caller-given reason and the current
 * time, and writes them to JSON. It also keeps the network name in a field so getNetworkName can
 * return it directly.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialPostMetric extends Metric {
	
    /**
     * Copy of the network name kept outside the parameter map, read by getNetworkName.
     */
    private String networkName;

    public SocialPostMetric(SocialNetwork network, String postReason) {
    	super("Social post", "sp");
    	
    	this.networkName = network.getNetworkName();
    	
    	addParameter("socialNetwork", network.getNetworkName());
    	addParameter("postReason", postReason);
    	// The time the metric object is created, not the time the post was made.
    	addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    @Override
    public final JSONObject toJSON()
    {
        JSONObject socialPostObject = new JSONObject();
        try {
        	socialPostObject.put("socialNetwork",   getParameter("socialNetwork"));
        	socialPostObject.put("postReason",      getParameter("postReason"));
        	socialPostObject.put("timestamp",       getParameter("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return socialPostObject;
    }

    public final String getNetworkName() {
		return networkName;
	}
}
