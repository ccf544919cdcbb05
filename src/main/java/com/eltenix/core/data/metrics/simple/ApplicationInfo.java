/*
 * Collects the app's identifying details at construction: SDK version, package name, code and app
 * versions from AppInfoHelper, and the installer package name when the package manager reports
 * one. toJSON then copies these parameters into a JSON object under the same keys.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationInfo extends Metric {
	
    public ApplicationInfo(Context context) {
    	super("ApplicationInfo", "ai");
    	
    	addParameter("sdkVersion", ElteNix.getSdkVersion());
    	addParameter("bundleId", context.getPackageName());
    	addParameter("codeVersion", AppInfoHelper.getCodeVersion(context));
    	addParameter("appVersion", AppInfoHelper.getAppVersion(context));
    	
        // getInstallerPackageName returns null when the installer is unknown, for example for
        // side-loaded apps, so the parameter is only added when a name exists.
        String installationSource = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installationSource != null) {
        	addParameter("installationSource", installationSource);
        }	  
    }
    
    @Override
    public final JSONObject toJSON(){
        JSONObject applicationInfoObject = new JSONObject();
        try {
        	// These four keys are always set by the constructor and are put directly.
        	// installationSource may be missing, so it goes through addValueIfConsist instead.
        	applicationInfoObject.put("sdkVersion",     getParameter("sdkVersion"));
        	applicationInfoObject.put("appVersion",     getParameter("appVersion"));
        	applicationInfoObject.put("codeVersion",    getParameter("codeVersion"));
        	applicationInfoObject.put("bundleId",       getParameter("bundleId"));
        	addValueIfConsist("installationSource", applicationInfoObject); 
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return applicationInfoObject;
    }
}
