/*
 * Describes the user's environment: locale, carrier and network operator, a root check, the HTTP
 * user agent, and an optional cross-app user id and registration time. The values are gathered
 * once in the constructor. toJSON puts locale and userAgent directly and passes the remaining keys
 * through addValueIfConsist, since the constructor adds some of them only conditionally.
 */
package com.eltenix.core.data.metrics.simple;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.RootDetector;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo extends Metric {

	public UserInfo(Context context, String crossuid, long registered) {
    	super("User Info", "ui");
    	
        Locale locale = context.getResources().getConfiguration().locale;
        // A null locale is stored as an empty string, so locale is always present.
        addParameter("locale", (locale == null) ? "" : locale.toString());

        String carrier = "";
        // Without READ_PHONE_STATE the carrier stays empty, and the parameter is not added.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
        if(!carrier.equals(""))
        	addParameter("carrier", carrier);
        
        int networkOperator = AppInfoHelper.getNetworkOperator(context);
        // Zero is treated as no operator, and the parameter is skipped.
        if (networkOperator != 0)
        	addParameter("networkOperator", networkOperator);    
    	
    	// The instance is not kept; the checks below are static calls.
    	new RootDetector();
    	
        // The checks short-circuit: the file and command checks run only if the earlier ones
        // report nothing.
        boolean isRooted = RootDetector.checkRootIndicators() || RootDetector.checkRootFiles() || RootDetector.checkRootCommand();
        // Stored as 1 or 0 rather than a boolean.
        if(isRooted)
        	addParameter("isRooted", 1);
        else
        	addParameter("isRooted", 0);
        
        // System.getProperty returns null when http.agent is unset, and that null is passed on
        // unchanged.
        String uagent = System.getProperty("http.agent");
        addParameter("userAgent", uagent);
                
        if(crossuid != null && !crossuid.equals(""))
        	addParameter("crossUid", crossuid);
        
        // Only positive values are stored, so the one-argument constructor, which passes 0, never
        // sets registered.
        if(registered > 0L) {
        	addParameter("registered", registered);
        }        
    }
	
	public UserInfo(Context context) {
		// Uses the SDK client's user udid as the cross-app id.
		this(context, SDKClient.getInstance().getUserUdid(), 0L);
	}

	@Override
	public final JSONObject toJSON() {
        JSONObject userInfoObject = new JSONObject();

        try {
	        userInfoObject.put("locale",          getParameter("locale"));
	        addValueIfConsist("carrier", userInfoObject);
	        addValueIfConsist("isRooted", userInfoObject);
	        addValueIfConsist("crossUid", userInfoObject);
	        addValueIfConsist("networkOperator", userInfoObject);
	        addValueIfConsist("registered", userInfoObject);
	        userInfoObject.put("userAgent",      getParameter("userAgent"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfoObject;
    }
}
