/*
 * Wraps Flurry analytics calls so that each one runs only on API level 10 or higher. Any exception
 * is printed rather than thrown to the caller.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryHelper { 
	public static boolean isFlurrySupported(){
		boolean result = false;
		
		if(android.os.Build.VERSION.SDK_INT >= 10){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Pair this with endSession on the same activity, as Flurry tracks sessions by start and end
	 * calls.
	 */
	public static void startSession(Activity activity){
		try{
			if(isFlurrySupported()){
				final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
				FlurryAgent.onStartSession(activity, FLURRY_ID);
			}
		}catch(Exception e){ e.printStackTrace();} 
	}
	
	public static void endSession(Activity activity){
		try{
			if(isFlurrySupported()){
				FlurryAgent.onEndSession(activity);				
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * The params map is passed unchanged to FlurryAgent.logEvent; below API 10 the event is
	 * dropped.
	 */
	public static void logEvent(String event, Map<String, String> params){
		try{
			if(isFlurrySupported()){
				FlurryAgent.logEvent(event, params);
			}
		}catch(Exception e){e.printStackTrace();}
	}
}
