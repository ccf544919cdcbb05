/*
 * Gathers hardware, OS and identifier details of the device into metric parameters and writes them
 * out as JSON. The two constructors differ only in how the advertising id arrives. One takes it as
 * an argument. The other asks DeviceUtils.getAdvertiserID and adds it from the callback whenever
 * that fires. Both then run addDeviceParameters, which reads build data, the screen, and the Wi-Fi
 * MAC and IMEI when the matching permission is granted. toJSON puts five keys directly and passes
 * the rest through addValueIfConsist.
 */
package com.eltenix.core.data.metrics.simple;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.extensions.udids.UdidProvider;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.OnGetUdid;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends Metric {
	
	/**
	 * Fixed serialization version; changing it makes earlier serialized DeviceInfo objects fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3L;
	
	public DeviceInfo(Context context, String udid) {
    	super("Device Info", "di");
    	
    	// Added as given, even when null or empty, unlike the callback path in the other
    	// constructor.
    	addParameter("advertisingId", udid);
    	
    	addDeviceParameters(context);     	
    }
    
    public DeviceInfo(Context context) {
    	super("Device Info", "di");
    	
        // Captures this instance so the callback can add the advertising id to it.
        final DeviceInfo deviceInfo = this;      
        DeviceUtils.getAdvertiserID(context, new OnGetUdid(){
			@Override
			public final void onGet(String udid) {	
				// A null or empty id from the callback leaves advertisingId unset, so toJSON omits
				// it.
				if(udid != null && !udid.equals(""))
					deviceInfo.addParameter("advertisingId", udid);
			}        	
        });
        
        addDeviceParameters(context);       
    }
    
    private void addDeviceParameters(Context context){
        // Added only when DeviceUtils returns a non-null serial.
        String serialId = DeviceUtils.getSerialId();
        if(serialId != null){        
        	addParameter("serialId", serialId);
        }
    	
        addParameter("deviceVersion", Build.VERSION.RELEASE);
        
        Point screenResolution = DeviceUtils.getScreenResolutionSorted(context);
        // Joined as width and height with an x, for example a Point of (1080, 1920) becomes
        // "1080x1920".
        addParameter("screenResolution", screenResolution.x + "x" + screenResolution.y);
        
        addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
        addParameter("inch", DeviceUtils.getScreenInches(context));        
        
        addParameter("deviceOS", "Android");
        
        // Starts empty so that a missing ACCESS_WIFI_STATE permission or a null MAC from WifiInfo
        // both end as "", and the parameter is then skipped.
        String macWifi = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {            
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiManager.getConnectionInfo();
            macWifi = wifiInf.getMacAddress();
            if(macWifi == null)
            	macWifi = "";
        }    
        if(!macWifi.equals("")){       	
        	addParameter("macWifi", macWifi);
        }
        
        // Read only with READ_PHONE_STATE granted. getDeviceId can return null, so both null and
        // empty skip the parameter.
        String imei = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {            
        	TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mngr.getDeviceId();            
        }
        if(imei != null && !imei.equals("")){
        	addParameter("imei", imei);
        }        	
        
        addParameter("androidId", DeviceUtils.getAndroidID(context));
        
        String odin = AppInfoHelper.getOdin(context);
        addParameter("odin", odin);
        
        addParameter("d2dUdid", UdidProvider.getUdid(context));        
        
        addParameter("manufacturer", DeviceUtils.getManufacturer());
        addParameter("model", DeviceUtils.getModel());
        addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
    }
    
    @Override
    public final JSONObject toJSON()  {
        JSONObject deviceInfoObject = new JSONObject();
        try {
	        deviceInfoObject.put("deviceVersion",    getParameter("deviceVersion"));
	        deviceInfoObject.put("screenResolution", getParameter("screenResolution"));
	        deviceInfoObject.put("screenDpi",        getParameter("screenDpi"));
	        deviceInfoObject.put("androidId",        getParameter("androidId"));
	        deviceInfoObject.put("deviceOS",         getParameter("deviceOS"));
	        addValueIfConsist("macWifi", deviceInfoObject); 
	        addValueIfConsist("imei", deviceInfoObject); 
	        addValueIfConsist("advertisingId", deviceInfoObject); 
	        addValueIfConsist("odin", deviceInfoObject); 
	        addValueIfConsist("openUdid", deviceInfoObject); 
	        addValueIfConsist("d2dUdid", deviceInfoObject); 
	        addValueIfConsist("serialId", deviceInfoObject); 
	        addValueIfConsist("inch", deviceInfoObject); 
	        addValueIfConsist("timeZoneOffset", deviceInfoObject);
	        addValueIfConsist("manufacturer", deviceInfoObject);
	        addValueIfConsist("model", deviceInfoObject);
        } catch (final JSONException e){
            e.printStackTrace();
        }
        return deviceInfoObject;
    }
}
